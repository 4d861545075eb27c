import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless emulator, once per test class (each class runs in
 * a JVM of its own, with empty in-memory stores), and drives it through the host's key events.
 */
public abstract class GameTest {

    /**
     * The digit codes are the characters '0' to '9'. FIRE is key 5, which the game takes as fire.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int KEY_0 = 48;
    static final int KEY_1 = 49;
    static final int KEY_2 = 50;
    static final int KEY_3 = 51;
    static final int KEY_4 = 52;
    static final int FIRE = 53;
    static final int KEY_6 = 54;
    static final int KEY_8 = 56;

    static SlotCanvas game;

    @BeforeClass
    public static void startMidlet() {
        // The system class loader makes the MIDlet's SlotCanvas the class whose static fields the
        // tests read and set.
        Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        waitFor("the sound prompt", () -> GameMidlet.screen != null && SlotCanvas.state == 25);
        game = GameMidlet.screen;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
        // The key is released at once, so a game key read once per tick can be missed; hold is for
        // those.
        display().keyReleased(keyCode);
    }

    /**
     * Holds a game key (state 6) until the game loop has read it, as a player's press lasts
     * longer than a tick.
     */
    static void hold(int keyCode) {
        display().keyPressed(keyCode);
        long end = System.currentTimeMillis() + 300;
        // This waits up to 300 ms for the loop to take the key. If it never does, the wait below
        // ends at once.
        while (SlotCanvas.keyFlags == 0 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        waitFor("the key to be read", () -> SlotCanvas.keyFlags == 0);
        display().keyReleased(keyCode);
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Waits give up after 20 s, checking every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + SlotCanvas.state + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> SlotCanvas.state == state);
    }

    /** Moves a menu (main or in-game) by one entry with a key, and waits for it to settle. */
    static void moveMenu(int key) {
        int from = SlotCanvas.menuSelection;
        int idle = SlotCanvas.state;
        press(key);
        // The menu is settled only when the selection has moved and the state is back to its idle
        // value.
        waitFor("the menu to move", () -> SlotCanvas.menuSelection != from && SlotCanvas.state == idle);
    }

    /** Moves a menu down to an entry. */
    static void selectMenu(int index) {
        while (SlotCanvas.menuSelection != index) {
            // This only moves down, so entries above the current one are reached by the menu
            // wrapping.
            moveMenu(KEY_8);
        }
    }

    /** Answers the sound prompt and skips the splash screens with fire, up to the main menu. */
    static void toMainMenu(boolean sound) {
        // Left soft answers yes to sound, right soft no.
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitState(1);
        press(FIRE);
        waitState(2);
        press(FIRE);
        waitState(21);
        press(FIRE);
        waitState(3);
    }

    /**
     * From the main menu, chooses new game and starts a level, through its goal message and
     * how-to-play pages, up to play (state 6).
     */
    static void startLevel(int difficulty) {
        press(FIRE);
        waitState(8);
        while (SlotCanvas.difficulty != difficulty) {
            int from = SlotCanvas.difficulty;
            press(KEY_6);
            waitFor("the next level column", () -> SlotCanvas.difficulty != from);
        }
        press(FIRE);
        waitState(18);
        press(FIRE);
        // Levels 0 and 1 show how-to-play pages (state 31) after the goal; level 2 goes straight
        // to play.
        if (difficulty < 2) {
            waitState(31);
            press(FIRE);
        }
        waitState(6);
    }

    /** Spins, and once the reels run, forces the symbol they stop on, as rollForcedSymbol does. */
    static void spin(int symbol) {
        hold(FIRE);
        waitFor("the reels to spin", () -> SlotCanvas.subState == 2);
        SlotCanvas.pendingSymbol = symbol;
    }

    /** Spins to a loss: random stops from seed 5, which are 5, 2 and 7 (3 on a fourth reel). */
    static void spinToLose() {
        spinSeeded(5);
    }

    /** Spins to random stops from a seed, on strips in their unshuffled order (stop = symbol). */
    static void spinSeeded(long seed) {
        // No symbol is forced, so the stops come from random with the seed set below.
        spin(-1979);
        for (int reel = 0; reel < 4; ++reel) {
            for (int slot = 0; slot < 9; ++slot) {
                // Strips in identity order make each stop equal to its symbol.
                SlotCanvas.reelSymbols[reel][slot] = slot;
            }
        }
        SlotCanvas.random.setSeed(seed);
    }

    /** Waits for the end of the spin's round: back to play, or on to another screen. */
    static void waitRoundEnd() {
        waitFor("the end of the round", () -> SlotCanvas.state != 5);
    }

    static Object currentScreen() {
        return display().getCurrent();
    }

    /** The first record of a store, to read. */
    static DataInputStream record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // Only the first record is read. Without a comparator the enumeration order is not
            // defined, so this suits stores of one record.
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId())));
        } finally {
            rs.closeRecordStore();
        }
    }
}
