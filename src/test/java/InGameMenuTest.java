import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest extends GameTest {

    @Test
    public void resumeRestartSettingsSaveAndHideWhileSpinning() {
        toMainMenu(false);
        startLevel(0);
        // The right soft key also opens the in-game menu, and fire on its first entry resumes.
        press(RIGHT_SOFT);
        waitState(22);
        press(FIRE);
        waitState(6);

        // Restart the level: credits back to the start.
        SlotCanvas.credits = 77;
        press(LEFT_SOFT);
        waitState(22);
        selectMenu(1);
        press(FIRE);
        waitState(18);
        press(FIRE);
        waitState(31);
        press(FIRE);
        waitState(6);
        // Restarting sets the credits back to level 1's starting 100.
        assertEquals(100, SlotCanvas.credits);

        // Settings inside the game come back to the in-game menu.
        press(LEFT_SOFT);
        waitState(22);
        selectMenu(2);
        press(FIRE);
        waitState(24);
        press(RIGHT_SOFT);
        waitState(22);

        // The host hiding the game while the reels spin opens the menu. Continue finishes that
        // round, which charged the bet once.
        press(FIRE);
        waitState(6);
        int credits = SlotCanvas.credits;
        int bet = SlotCanvas.bet;
        spin(4);
        // Hiding is called straight after the spin starts, while the reels still run.
        game.hideNotify();
        assertEquals(22, SlotCanvas.state);
        assertEquals(0, SlotCanvas.menuSelection);
        press(FIRE);
        waitState(6);
        // Three 4s pay 15 times the bet: at a bet of 5, credits go down by 5 and up by 75.
        assertEquals(credits - bet + 15 * bet, SlotCanvas.credits);

        // Save and leave: the main menu, on continue.
        press(LEFT_SOFT);
        waitState(22);
        selectMenu(3);
        press(FIRE);
        waitFor("continue", () -> SlotCanvas.state == 3 && SlotCanvas.menuSelection == 0);
        assertTrue(SlotCanvas.hasSave);
        // With a save, the main menu wraps over continue.
        moveMenu(KEY_2);
        assertEquals(5, SlotCanvas.menuSelection);
        moveMenu(KEY_8);
        assertEquals(0, SlotCanvas.menuSelection);
    }
}
