/*
 * Tests run in name order and carry state between them. At level two, the first checks bet steps
 * and which holds are allowed after a loss, then keeps copies of the reel stops and strips. The
 * second saves and leaves through the in-game menu, clears some fields, continues, and compares
 * everything with those copies. The third spins with a forced symbol to check that held reels keep
 * their symbols.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HoldTest extends GameTest {

    /**
     * Static, because JUnit makes a new instance for each test method.
     */
    private static int[] savedStops;
    private static int[][] savedSymbols;

    @Test
    public void a_levelTwoBetsAndHolds() {
        toMainMenu(false);
        // Unlocks level two, the difficulty-1 column, which a fresh game would refuse to start.
        SlotCanvas.unlockedLevel = 1;
        startLevel(1);
        assertEquals(500, SlotCanvas.credits);
        assertEquals(5, SlotCanvas.bet);
        // hold rather than press, because in play the game loop reads keys only on its tick.
        hold(KEY_4);
        assertEquals(10, SlotCanvas.bet);
        hold(KEY_6);
        assertEquals(15, SlotCanvas.bet);
        // With 12 credits the largest bet is 10, and bet one step skips 15.
        SlotCanvas.credits = 12;
        hold(KEY_6);
        assertEquals(10, SlotCanvas.bet);
        hold(KEY_4);
        assertEquals(5, SlotCanvas.bet);
        // Restores credits so the following spins can pay a bet.
        SlotCanvas.credits = 500;

        // No holds before the first spin; after a losing one they are offered.
        hold(KEY_2);
        // Keys 1, 2 and 3 map to reels 0, 1 and 2.
        assertFalse(SlotCanvas.heldReels[1]);
        spinToLose();
        waitRoundEnd();
        waitState(6);
        assertTrue(SlotCanvas.holdMode);
        hold(KEY_2);
        hold(KEY_1);
        assertTrue(SlotCanvas.heldReels[1]);
        assertTrue(SlotCanvas.heldReels[0]);
        // Holding the right reel too would leave no free reel.
        hold(KEY_3);
        assertFalse(SlotCanvas.heldReels[2]);
        // Copies are taken so later spins cannot change the saved values.
        savedStops = SlotCanvas.reelStops.clone();
        savedSymbols = new int[4][];
        for (int reel = 0; reel < 4; ++reel) {
            savedSymbols[reel] = SlotCanvas.reelSymbols[reel].clone();
        }
    }

    @Test
    public void b_savedGameContinuesWithCreditsBetReelsAndHolds() {
        int credits = SlotCanvas.credits;
        press(LEFT_SOFT);
        waitState(22);
        selectMenu(3);
        press(FIRE);
        // The main menu opens on continue.
        waitFor("continue", () -> SlotCanvas.state == 3 && SlotCanvas.menuSelection == 0);
        // Cleared so the assertions prove these values came from the save and not from memory.
        SlotCanvas.credits = 0;
        SlotCanvas.heldReels[0] = false;
        press(FIRE);
        waitState(6);
        assertEquals(credits, SlotCanvas.credits);
        assertEquals(5, SlotCanvas.bet);
        assertEquals(1, SlotCanvas.difficulty);
        assertArrayEquals(savedStops, SlotCanvas.reelStops);
        for (int reel = 0; reel < 4; ++reel) {
            assertArrayEquals(savedSymbols[reel], SlotCanvas.reelSymbols[reel]);
        }
        // True again although it was cleared before continuing.
        assertTrue(SlotCanvas.heldReels[0]);
        assertTrue(SlotCanvas.heldReels[1]);
        assertFalse(SlotCanvas.heldReels[2]);
    }

    @Test
    public void c_heldReelsKeepTheirSymbolsAndFreeReelsTakeTheForcedOne() {
        spin(6);
        waitRoundEnd();
        waitFor("the next round", () -> SlotCanvas.state == 6);
        // Stops 5 and 2 on held reels 0 and 1 are those of the losing spin in the first test, on
        // strips where stop equals symbol.
        assertEquals(5, SlotCanvas.reelSymbols[0][SlotCanvas.reelStops[0]]);
        assertEquals(2, SlotCanvas.reelSymbols[1][SlotCanvas.reelStops[1]]);
        assertEquals(6, SlotCanvas.reelSymbols[2][SlotCanvas.reelStops[2]]);
    }
}
