import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MessagesTest extends GameTest {

    /** Plays a spin, and expects the message it leads to, or none (-1), then goes on. */
    private static void spinExpecting(int symbol, int message) {
        if (symbol < 0) {
            spinToLose();
        } else {
            spin(symbol);
        }
        waitRoundEnd();
        // A round ends either in play (6) or on a message (30).
        waitFor("the next round", () -> SlotCanvas.state == 6 || SlotCanvas.state == 30);
        if (message < 0) {
            assertEquals(6, SlotCanvas.state);
            return;
        }
        assertEquals(30, SlotCanvas.state);
        assertEquals(message, SlotCanvas.messageType);
        press(FIRE);
        waitState(6);
    }

    @Test
    public void messagesBetweenSpins() {
        toMainMenu(false);
        startLevel(0);
        // Three wins in a row: the winning streak.
        spinExpecting(1, -1);
        spinExpecting(1, -1);
        spinExpecting(1, 0);
        // Nine losing spins in a row: the losing streak.
        SlotCanvas.streak = 8;
        spinExpecting(-1, 1);
        // Credits above 90 % of the 500 target: near the goal, said once.
        SlotCanvas.credits = 461;
        spinExpecting(-1, 2);
        spinExpecting(-1, -1);
        // Back between 10 % and 80 % the warnings rearm; under 1 %: low credits.
        SlotCanvas.credits = 200;
        spinExpecting(-1, -1);
        assertFalse(SlotCanvas.extremeWarned);
        SlotCanvas.credits = 5;
        spinExpecting(-1, 3);
    }
}
