/*
 * Opens the instructions from main-menu entry 2 and checks how the text is wrapped into lines and
 * pages. It then pages down past the end and back one, and leaves with fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionsTest extends GameTest {

    @Test
    public void pagesOfWrappedTextThenBack() {
        toMainMenu(false);
        selectMenu(2);
        press(FIRE);
        waitState(15);
        int lines = game.wrappedLines.size();
        int perPage = game.linesPerPage;
        assertTrue(game.pageCount > 1);
        // Page count is rounded up; for example, 25 lines at 6 per page give 5 pages.
        assertEquals((lines + perPage - 1) / perPage, game.pageCount);
        // Each line fits the panel, and a lone \n starts a new line.
        int width = 122 - 2 * SlotCanvas.sprites[4].getWidth();
        boolean breakFound = false;
        for (int i = 0; i < lines; ++i) {
            String line = game.wrappedLines.elementAt(i).toString();
            assertTrue(line, SlotCanvas.font.stringWidth(line.trim()) <= width);
            assertFalse(line.trim().length() == 0 || line.indexOf('\n') >= 0);
            breakFound |= line.trim().startsWith("Keys:");
        }
        assertTrue(breakFound);

        press(KEY_2);
        for (int page = 1; page < game.pageCount; ++page) {
            press(KEY_8);
        }
        // One extra press on the last page must not move past it.
        press(KEY_8);
        waitFor("the last page", () -> game.pageIndex == game.pageCount - 1);
        press(KEY_2);
        waitFor("the page before", () -> game.pageIndex == game.pageCount - 2);
        press(FIRE);
        waitState(3);
        // The menu comes back on the instructions entry.
        assertEquals(2, SlotCanvas.menuSelection);
    }
}
