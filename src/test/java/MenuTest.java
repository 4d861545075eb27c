/*
 * Tests run in name order in one session. They check that answering no to sound turns both flags
 * off and writes them to store "A", that without a save the menu wraps between entries 1 and 5,
 * and that exit asks first and ends the MIDlet only on yes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest {

    @Test
    public void a_soundNoTurnsMusicAndSoundOff() throws Exception {
        toMainMenu(false);
        assertFalse(SlotCanvas.soundOn);
        assertFalse(SlotCanvas.musicOn);
        DataInputStream settings = record("A");
        assertFalse(settings.readBoolean());
        // Skips the byte stored between the two flags.
        settings.readByte();
        assertFalse(settings.readBoolean());
    }

    @Test
    public void b_menuWrapsWithoutContinue() {
        // Without a save, the menu opens on entry 1 and not on continue.
        assertEquals(1, SlotCanvas.menuSelection);
        moveMenu(KEY_2);
        assertEquals(5, SlotCanvas.menuSelection);
        moveMenu(KEY_8);
        assertEquals(1, SlotCanvas.menuSelection);
        moveMenu(KEY_8);
        assertEquals(2, SlotCanvas.menuSelection);
    }

    @Test
    public void c_exitAsksThenNoStaysAndYesEnds() {
        selectMenu(5);
        press(FIRE);
        waitState(16);
        // Key 8 answers no, back to the menu on the exit entry.
        press(KEY_8);
        waitState(3);
        assertEquals(5, SlotCanvas.menuSelection);
        press(FIRE);
        waitState(16);
        // The left soft key confirms the exit.
        press(LEFT_SOFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
        assertNotSame(game, currentScreen());
    }
}
