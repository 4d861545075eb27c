import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest extends GameTest {

    @Test
    public void a_tableFromMainMenuAndBack() {
        toMainMenu(false);
        selectMenu(4);
        press(FIRE);
        waitFor("the high-score screen", () -> currentScreen() instanceof SlotMachine);
        assertEquals(0, SlotCanvas.state);
        assertEquals("player", game.highScoreNames.elementAt(4));
        assertEquals(new Integer(1000), game.highScores.elementAt(4));

        press(FIRE);
        waitFor("the main menu", () -> currentScreen() == game && SlotCanvas.state == 3);
        assertEquals(4, SlotCanvas.menuSelection);
        // The menu still takes keys.
        moveMenu(KEY_8);
        selectMenu(1);
    }

    @Test
    public void b_gameOverScalesTheScoreBySpins() {
        startLevel(0);
        SlotCanvas.credits = 2;
        SlotCanvas.totalWon = 7;
        spinToLose();
        waitRoundEnd();
        waitState(20);
        assertEquals(0, SlotCanvas.credits);
        assertEquals(1, SlotCanvas.spinTotal);
        // Target 500 reached in one spin: the score is multiplied by 500 / 1.
        assertEquals(3500, SlotCanvas.totalWon);
    }

    @Test
    public void c_highScoreNameIsSavedAndLoadedAgain() throws Exception {
        press(FIRE);
        waitFor("name entry", () -> currentScreen() instanceof SlotMachine);
        // Multi-tap: 2 = a, 6 6 = n, the pause closes it, 6 6 = n, 2 = a, 9 = w, deleted.
        press(KEY_2, KEY_6, KEY_6);
        Thread.sleep(1300);
        press(KEY_6, KEY_6, KEY_2, 57, RIGHT_SOFT, LEFT_SOFT);
        waitFor("the saved entry", () -> "anna".equals(game.highScoreNames.elementAt(4)));
        assertEquals(new Integer(3500), game.highScores.elementAt(4));
        assertEquals(new Integer(5000), game.highScores.elementAt(3));
        assertEquals(5, game.highScores.size());

        RecordStore scores = RecordStore.openRecordStore("B", false);
        assertEquals(5, scores.getNumRecords());
        scores.closeRecordStore();
        // A new start of the game loads the table from the store.
        SlotCanvas restarted = new SlotCanvas();
        assertEquals("anna", restarted.highScoreNames.elementAt(4));
        assertEquals(new Integer(3500), restarted.highScores.elementAt(4));
        assertEquals(new Integer(5000), restarted.highScores.elementAt(3));

        // The saved entry shows in the table; back goes to the main menu.
        press(LEFT_SOFT);
        waitFor("the main menu", () -> currentScreen() == game && SlotCanvas.state == 3);
    }
}
