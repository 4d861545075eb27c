import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class SettingsTest extends GameTest {

    private static void pressTimes(int key, int times) {
        for (int i = 0; i < times; ++i) {
            press(key);
        }
    }

    @Test
    public void changedSavedWithRightSoftDroppedWithLeft() throws Exception {
        toMainMenu(true);
        selectMenu(3);
        press(FIRE);
        waitState(12);
        // Vibration: fire and right toggle it.
        press(FIRE);
        waitFor("vibration off", () -> !SlotCanvas.vibrationOn);
        press(KEY_6);
        waitFor("vibration on", () -> SlotCanvas.vibrationOn);
        // Music volume 50 goes up in steps of 5 to 100 and stops there; fire turns music off.
        press(KEY_8);
        // Ten steps reach 100; the eleventh shows the volume stops there.
        pressTimes(KEY_6, 11);
        waitFor("music at 100", () -> SlotCanvas.musicVolume == 100);
        press(KEY_4);
        waitFor("music at 95", () -> SlotCanvas.musicVolume == 95);
        press(FIRE);
        waitFor("music off", () -> !SlotCanvas.musicOn);
        // Sound volume 25 goes down to 0 and stops there.
        press(KEY_8);
        // Five steps reach 0; the sixth shows it stops there.
        pressTimes(KEY_4, 6);
        // Down from the last row wraps to the first.
        press(KEY_8);
        waitFor("back on the first row", () -> SlotCanvas.buttonIndex == 0);
        assertEquals(0, SlotCanvas.sfxVolume);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> SlotCanvas.state == 3 && SlotCanvas.menuSelection == 3);

        DataInputStream settings = record("A");
        // Layout: sound on, sound volume, music on, music volume, vibration on.
        assertTrue(settings.readBoolean());
        assertEquals(0, settings.readByte());
        assertFalse(settings.readBoolean());
        assertEquals(95, settings.readByte());
        assertTrue(settings.readBoolean());

        // In a game: sound turned off, then dropped with the left soft key.
        selectMenu(1);
        startLevel(0);
        press(LEFT_SOFT);
        waitState(22);
        selectMenu(2);
        press(FIRE);
        waitState(24);
        press(KEY_2, FIRE);
        waitFor("sound off", () -> !SlotCanvas.soundOn);
        // Leaving with the left soft key keeps nothing changed since opening: sound is on again
        // and music keeps the saved 95.
        press(LEFT_SOFT);
        waitState(22);
        assertTrue(SlotCanvas.soundOn);
        assertEquals(95, SlotCanvas.musicVolume);
    }
}
