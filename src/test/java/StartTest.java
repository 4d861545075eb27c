import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void soundYesThenSplashesToMainMenu() throws Exception {
        // True answers yes to sound, which turns music on too.
        toMainMenu(true);
        assertTrue(SlotCanvas.soundOn);
        assertTrue(SlotCanvas.musicOn);
        assertTrue(SlotCanvas.assetsLoaded);
        // The choice is kept in the settings store: sound, effect volume, music.
        DataInputStream settings = record("A");
        assertTrue(settings.readBoolean());
        // The volume is read only to reach the music flag after it.
        settings.readByte();
        assertTrue(settings.readBoolean());
        // No game is saved, so the menu opens on new game, not continue.
        assertEquals(1, SlotCanvas.menuSelection);
    }
}
