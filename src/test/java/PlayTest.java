import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Methods run in name order because each starts from the static state the one before leaves: b
 * needs the level a started, and d needs the 2 credits b ends on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTest {

    @Test
    public void a_betSpinAndPay() {
        toMainMenu(false);
        startLevel(0);
        // Level 0 starts with 100 credits and a bet of 1.
        assertEquals(100, SlotCanvas.credits);
        assertEquals(1, SlotCanvas.bet);
        // Bet one step cycles 1, 2, 3, 1; maximum bet is 3.
        hold(KEY_4);
        assertEquals(2, SlotCanvas.bet);
        hold(KEY_4);
        hold(KEY_4);
        assertEquals(1, SlotCanvas.bet);
        // The other key jumps straight to the maximum bet.
        hold(KEY_6);
        assertEquals(3, SlotCanvas.bet);

        spin(5);
        // The bet comes off when the reels start, before any win is paid: 100 - 3 = 97.
        assertEquals(97, SlotCanvas.credits);
        waitState(6);
        for (int reel = 0; reel < 3; ++reel) {
            assertEquals(5, SlotCanvas.reelSymbols[reel][SlotCanvas.reelStops[reel]]);
        }
        // A line of symbol 5 pays 20 times the bet.
        assertEquals(97 + 60, SlotCanvas.credits);
        // 20 × 3 = 60.
        assertEquals(60, SlotCanvas.totalWon);

        // Stops 0, 2, 0: two symbol-0 reels pay 2 times the bet.
        spinSeeded(54);
        waitRoundEnd();
        waitState(6);
        // 157 - 3 + 2 × 3 = 160 credits, and the total won grows by 6 to 66.
        assertEquals(157 - 3 + 6, SlotCanvas.credits);
        assertEquals(66, SlotCanvas.totalWon);
    }

    @Test
    public void b_betsAreCutToTheCredits() {
        // With 2 credits the bets cycle 1, 2 and the maximum is 2.
        SlotCanvas.credits = 2;
        // The bet is still 3 from the previous test; stepping past the maximum of 2 wraps it to 1.
        hold(KEY_4);
        assertEquals(1, SlotCanvas.bet);
        hold(KEY_4);
        assertEquals(2, SlotCanvas.bet);
        hold(KEY_4);
        assertEquals(1, SlotCanvas.bet);
        hold(KEY_6);
        assertEquals(2, SlotCanvas.bet);

        // A bet of 3 on 5 credits leaves 2: play goes on, with the bet cut to 2.
        SlotCanvas.credits = 5;
        hold(KEY_6);
        assertEquals(3, SlotCanvas.bet);
        SlotCanvas.extremeWarned = true;
        spinToLose();
        waitRoundEnd();
        waitState(6);
        // 5 - 3 = 2.
        assertEquals(2, SlotCanvas.credits);
        assertEquals(2, SlotCanvas.bet);

        // Staking all 2 credits on a line of symbol 1 pays 14, and play goes on.
        spin(1);
        waitRoundEnd();
        waitState(6);
        // 2 - 2 + 14: a line of symbol 1 pays 7 times the bet.
        assertEquals(14, SlotCanvas.credits);
        // Test d starts from these 2 credits.
        SlotCanvas.credits = 2;
    }

    @Test
    public void c_paytableOpensScrollsAndCloses() {
        display().keyPressed(KEY_0);
        waitState(26);
        display().keyReleased(KEY_0);
        waitFor("the paytable open", () -> SlotCanvas.slideState == 1);
        press(KEY_8);
        waitFor("a scroll down", () -> SlotCanvas.scrollOffset == SlotCanvas.symbolHeight);
        // These are more presses than there are rows, so the scroll must stop at the last row.
        press(KEY_8, KEY_8, KEY_8, KEY_8, KEY_8, KEY_8, KEY_8, KEY_8, KEY_8, KEY_8, KEY_8);
        // Down stops once the last row is at the bottom of the panel.
        int last = SlotCanvas.maxScroll - (SlotCanvas.scrollHeight - 2 * SlotCanvas.endCapHeight);
        waitFor("the last row", () -> SlotCanvas.scrollOffset == last);
        press(KEY_2);
        waitFor("a scroll up", () -> SlotCanvas.scrollOffset == last - SlotCanvas.symbolHeight);
        press(FIRE);
        waitState(6);
        // 0 is the closed paytable, as 1 was the open one.
        assertEquals(0, SlotCanvas.slideState);
    }

    @Test
    public void d_playEndsAtOneBetStepWithoutScalingPastTheTarget() {
        // 2 credits, bet 1: one credit left ends play. 600 spins exceed the 500 target, so the
        // score is not multiplied.
        hold(KEY_4);
        assertEquals(1, SlotCanvas.bet);
        // This spin makes it 600.
        SlotCanvas.spinTotal = 599;
        SlotCanvas.totalWon = 66;
        spinToLose();
        waitRoundEnd();
        waitState(20);
        // The credit left over is not kept once play ends.
        assertEquals(0, SlotCanvas.credits);
        assertEquals(66, SlotCanvas.totalWon);
        assertTrue(SlotCanvas.spinTotal > 500);
    }
}
