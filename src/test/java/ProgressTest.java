import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Test b starts on level 3, which test a reaches, with that level's bet of 10.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest extends GameTest {

    /** Wins a line of symbol 5 with credits just under the level's target. */
    private static void reachTarget(int credits, int state) {
        SlotCanvas.credits = credits;
        spin(5);
        waitRoundEnd();
        waitState(state);
    }

    @Test
    public void a_levelCompleteUnlocksKeepsAndStartsTheNextLevel() throws Exception {
        toMainMenu(false);
        startLevel(0);
        // 499 - 1 + 20 × 1 = 518, over the target of 500.
        reachTarget(499, 17);
        press(FIRE);
        waitState(32);
        assertEquals(1, SlotCanvas.unlockedLevel);
        assertEquals(1, SlotCanvas.difficulty);
        DataInputStream settings = record("A");
        // Skips the five sound and vibration bytes: flag, byte, flag, byte, flag.
        settings.skipBytes(5);
        assertEquals(1, settings.readInt());
        // Level 2 starts with its goal and how-to-play pages.
        press(FIRE);
        waitState(18);
        press(FIRE);
        waitState(31);
        assertEquals("Win 5000 credits", game.wrappedLines.elementAt(0).toString().substring(0, 16));
        press(FIRE);
        waitState(6);
        // Level 2 starts with 500 credits.
        assertEquals(500, SlotCanvas.credits);

        // Any bet of at least 1 reaches 5000: 4990 + 19 × bet.
        reachTarget(4990, 17);
        press(FIRE);
        waitState(32);
        assertEquals(2, SlotCanvas.unlockedLevel);
        // Level 3 has no how-to-play pages.
        press(FIRE);
        waitState(18);
        press(FIRE);
        waitState(6);
        // Level 3 starts with 1000 credits.
        assertEquals(1000, SlotCanvas.credits);
    }

    @Test
    public void b_gameWonScalesTheScoreBeforeTheHighScoreCheck() {
        assertEquals(10, SlotCanvas.bet);
        // 9990 - 10 + 200 = 10180, over the target of 10000.
        reachTarget(9990, 19);
        // A line of 5 at bet 10 wins 200; the 10000 target reached in one spin multiplies it
        // by 10000.
        assertEquals(1, SlotCanvas.spinTotal);
        assertEquals(200 * 10000, SlotCanvas.totalWon);
        press(FIRE);
        waitFor("name entry", () -> currentScreen() instanceof SlotMachine);
    }
}
