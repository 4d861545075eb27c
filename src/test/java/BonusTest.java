import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusTest extends GameTest {

    /**
     * A losing spin after a dry spell of nine, whose seed goes on to offer a bonus game of one
     * kind with two attempts.
     */
    private static void spinToOffer(long seed, int kind) {
        // These seeds are bound to the game's order of random draws; a change to that order calls
        // for new seeds.
        SlotCanvas.spinsSinceBonus = 9;
        spinSeeded(seed);
        waitRoundEnd();
        waitState(27);
        assertEquals(kind, SlotCanvas.gameKind);
        assertEquals(2, SlotCanvas.attempts);
    }

    /** Closes the result screen and waits for its amount to be counted into the credits. */
    private static void takeResult() {
        press(FIRE);
        waitFor("the credits counted", () -> SlotCanvas.state == 6 && SlotCanvas.winAmount == 0);
        // This is the same kind value a declined offer leaves.
        assertEquals(-1979, SlotCanvas.gameKind);
    }

    @Test
    public void offersDeclinedLostAndWon() {
        toMainMenu(false);
        SlotCanvas.unlockedLevel = 1;
        startLevel(1);

        spinToOffer(166, 0);
        // The right soft key declines the offer.
        press(RIGHT_SOFT);
        waitState(6);
        assertEquals(-1979, SlotCanvas.gameKind);

        // Kind 1, win an amount: two losing spins lose it, and the penalty is taken.
        spinToOffer(36, 1);
        press(LEFT_SOFT);
        waitState(6);
        spinToLose();
        waitRoundEnd();
        waitState(6);
        spinToLose();
        waitRoundEnd();
        // Two losing spins use up both attempts and lead to the result screen.
        waitState(29);
        assertFalse(SlotCanvas.gameWon);
        int credits = SlotCanvas.credits;
        int totalWon = SlotCanvas.totalWon;
        takeResult();
        // The penalty comes out of the credits, and totalWon is left as it was.
        assertEquals(credits - SlotCanvas.lostMoney, SlotCanvas.credits);
        assertEquals(totalWon, SlotCanvas.totalWon);

        // Kind 2, line up three of a symbol: done on the first spin, the bonus is paid.
        spinToOffer(332, 2);
        press(LEFT_SOFT);
        waitState(6);
        // Forcing the target symbol lines it up on the first attempt.
        spin(SlotCanvas.fruitIndex);
        waitRoundEnd();
        waitFor("the result", () -> SlotCanvas.state == 29);
        assertTrue(SlotCanvas.gameWon);
        credits = SlotCanvas.credits;
        totalWon = SlotCanvas.totalWon;
        takeResult();
        assertEquals(credits + SlotCanvas.bonus, SlotCanvas.credits);
        assertEquals(totalWon + SlotCanvas.bonus, SlotCanvas.totalWon);
    }
}
