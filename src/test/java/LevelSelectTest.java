import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest extends GameTest {

    @Test
    public void onlyUnlockedLevelsStartAfterGoalAndHowToPlay() {
        toMainMenu(false);
        press(FIRE);
        waitState(8);
        // The left soft key goes back from level select to the main menu.
        press(LEFT_SOFT);
        waitState(3);
        press(FIRE);
        waitState(8);
        // Left and right preview the locked levels; fire does not start them.
        press(KEY_6);
        waitFor("level 2", () -> SlotCanvas.difficulty == 1);
        // Fire on a locked level is ignored, and key 6 wraps from level 3 to level 1.
        press(FIRE, KEY_6);
        waitFor("level 3", () -> SlotCanvas.difficulty == 2);
        press(FIRE, KEY_6);
        waitFor("level 1", () -> SlotCanvas.difficulty == 0);
        assertEquals(8, SlotCanvas.state);
        // Key 4 wraps from level 1 to level 3.
        press(KEY_4);
        waitFor("level 3", () -> SlotCanvas.difficulty == 2);
        press(KEY_6);
        waitFor("level 1", () -> SlotCanvas.difficulty == 0);
        // Up and down keep to the unlocked level.
        press(KEY_2, KEY_8, KEY_8);
        press(FIRE);
        waitState(18);
        assertEquals(0, SlotCanvas.difficulty);
        // The goal, then the how-to-play pages of level 1, then play.
        press(FIRE);
        waitState(31);
        // The goal page of level 1 opens on its target.
        assertEquals("Win 500 credits", game.wrappedLines.elementAt(0).toString().substring(0, 15));
        press(FIRE);
        waitState(6);
        assertEquals(100, SlotCanvas.credits);
    }
}
