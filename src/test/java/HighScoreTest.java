/*
 * Tests run in name order in one emulator session, so each picks up the screen and table the one
 * before left. The first opens the table from the main menu and returns. The second plays a
 * level-one round to game over and checks the scaled score. The third enters a name by multi-tap
 * at the prompt that score earns, then checks the table, the store and a fresh load. The fourth
 * fills the store directly to test load order and the high-score threshold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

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
        // The table is a separate Canvas made current on the display, so the wait checks the
        // current screen rather than the state.
        waitFor("the high-score screen", () -> currentScreen() instanceof SlotMachine);
        assertEquals(0, SlotCanvas.state);
        // With an empty store, the bottom row of the starting table is "player" with 1000.
        assertEquals("player", game.highScoreNames.elementAt(4));
        assertEquals(new Integer(1000), game.highScores.elementAt(4));

        // Key 53 is KEY_NUM5, which closes the table while no name is being entered.
        press(FIRE);
        waitFor("the main menu", () -> currentScreen() == game && SlotCanvas.state == 3);
        // The menu comes back on the entry that opened the table.
        assertEquals(4, SlotCanvas.menuSelection);
        // The menu still takes keys.
        moveMenu(KEY_8);
        selectMenu(1);
    }

    @Test
    public void b_gameOverScalesTheScoreBySpins() {
        startLevel(0);
        SlotCanvas.credits = 2;
        // A total of 7 scales to 3500, which beats the bottom score of 1000, so the next test gets
        // name entry.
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
        // Fire on the game-over screen, state 20 left by the test before, leads to the name
        // prompt.
        press(FIRE);
        waitFor("name entry", () -> currentScreen() instanceof SlotMachine);
        // Multi-tap: 2 = a, 6 6 = n, the pause closes it, 6 6 = n, 2 = a, 9 = w, deleted.
        press(KEY_2, KEY_6, KEY_6);
        // 1300 ms is past the 1000 ms letter pause plus one 250 ms tick of the blink thread, so
        // the open n is closed.
        Thread.sleep(1300);
        // 57 is key 9; the right soft key deletes the w, and the left soft key saves because the
        // name is not empty.
        press(KEY_6, KEY_6, KEY_2, 57, RIGHT_SOFT, LEFT_SOFT);
        // saveScore inserts 3500 after the rows scoring at least 3500, so 5000 stays at row 3 and
        // 1000 drops out as the sixth row.
        waitFor("the saved entry", () -> "anna".equals(game.highScoreNames.elementAt(4)));
        assertEquals(new Integer(3500), game.highScores.elementAt(4));
        assertEquals(new Integer(5000), game.highScores.elementAt(3));
        assertEquals(5, game.highScores.size());

        // The entry joins the table first; the store is written after it.
        waitFor("the stored table", () -> {
            try {
                // "B" is the store name that SlotMachine writes.
                RecordStore scores = RecordStore.openRecordStore("B", false);
                int count = scores.getNumRecords();
                scores.closeRecordStore();
                // saveScore deletes the store and adds one record per row, so five records mean
                // the write is complete.
                return count == 5;
            } catch (Exception e) {
                // The store is missing between its deletion and reopening, so the wait tries
                // again.
                return false;
            }
        });
        // A new start of the game loads the table from the store.
        SlotCanvas restarted = new SlotCanvas();
        assertEquals("anna", restarted.highScoreNames.elementAt(4));
        assertEquals(new Integer(3500), restarted.highScores.elementAt(4));
        assertEquals(new Integer(5000), restarted.highScores.elementAt(3));

        // The saved entry shows in the table; back goes to the main menu.
        press(LEFT_SOFT);
        waitFor("the main menu", () -> currentScreen() == game && SlotCanvas.state == 3);
    }

    @Test
    public void d_scoresAreLoadedInTopFiveOrderAndOnlyBetterOnesEnter() throws Exception {
        // Removes the table stored by the previous test, so only the six records below exist.
        RecordStore.deleteRecordStore("B");
        RecordStore scores = RecordStore.openRecordStore("B", true);
        // Six unsorted scores, one more than the table holds, so 100 should drop out.
        int[] values = {300, 900, 100, 700, 500, 800};
        for (int i = 0; i < values.length; ++i) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("p" + values[i]);
            out.writeInt(values[i]);
            scores.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        scores.closeRecordStore();
        SlotCanvas restarted = new SlotCanvas();
        assertEquals(5, restarted.highScores.size());
        int[] expected = {900, 800, 700, 500, 300};
        for (int i = 0; i < 5; ++i) {
            assertEquals(new Integer(expected[i]), restarted.highScores.elementAt(i));
            assertEquals("p" + expected[i], restarted.highScoreNames.elementAt(i));
        }
        // Only a score above the lowest of the five enters the table.
        SlotMachine screen = new SlotMachine("", restarted, SlotCanvas.font, -6, -7, 1, 0, 0, 0, 0, 128, 128);
        // 300 equals the lowest loaded score, and isHighScore needs strictly more.
        assertFalse(screen.isHighScore(300));
        assertTrue(screen.isHighScore(301));
    }
}
