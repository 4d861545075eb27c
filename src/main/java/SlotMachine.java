import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The high-score screen. It shows the table of the five best runs, or, after setScore, asks for a
 * name for a new high score by keypad multi-tap. It draws through callbacks of its owner canvas
 * and hands the display back with returnToMenu.
 */
public final class SlotMachine extends Canvas implements Runnable {

    private static final String RECORD_SCORES = "B";
    /** A multi-tap letter closes after this many ms without a key. */
    private static final int LETTER_PAUSE = 1000;

    public int top;
    public int bodyTop;
    public int textColor;
    public int highlightColor;
    public int inputX;
    public int inputTop;
    public int inputWidth;
    public int inputColor;

    private final SlotCanvas owner;
    private final Font font;
    private final int leftSoftKey;
    private final int rightSoftKey;
    private final int x;
    private final int width;
    private int titleX;
    private int bodyX;
    private int footerY;

    /** True while the name of a new high score is typed. */
    private boolean entering;
    private int score;
    private final StringBuffer name = new StringBuffer();
    /** Table row of the entry saved last, or -1. */
    private int markedRow = -1;
    /** Key code of the open multi-tap letter, or -1 when no letter is open. */
    private int letterKey = -1;
    private int letterIndex;
    private long lastKeyTime;
    private boolean caretOn;
    private volatile boolean running;

    public SlotMachine(String title, SlotCanvas owner, Font font, int leftSoftKey, int rightSoftKey, int mode,
            int x, int top, int width, int height, int screenWidth, int screenHeight) {
        this.owner = owner;
        this.font = font;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.x = x;
        this.top = top;
        this.width = width;
        setFullScreenMode(true);
    }

    public void setTitleX(int titleX) {
        this.titleX = titleX;
    }

    public void setBodyX(int bodyX) {
        this.bodyX = bodyX;
    }

    public void setBodyY(int bodyY) {
        this.bodyTop = bodyY;
    }

    public void setFooterY(int footerY) {
        this.footerY = footerY;
    }

    /**
     * A score is a high score when it beats the lowest of the five table entries.
     */
    public boolean isHighScore(int score) {
        // The table is kept in descending order, so the last entry is the lowest. A score equal to
        // it does not count, and an empty table throws here.
        int lowest = ((Integer) owner.highScores.elementAt(owner.highScores.size() - 1)).intValue();
        return score > lowest;
    }

    /**
     * Opens the screen on name entry for this score.
     */
    public void setScore(int score) {
        this.score = score;
        entering = true;
        name.setLength(0);
        letterKey = -1;
        markedRow = -1;
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Blinks the caret and closes a multi-tap letter after the pause, until the screen hands back.
     */
    public void run() {
        while (running) {
            // This closes the open letter after the pause, so the caret can show again.
            if (letterKey != -1 && System.currentTimeMillis() - lastKeyTime >= LETTER_PAUSE) {
                letterKey = -1;
            }
            caretOn = !caretOn;
            repaint();
            try {
                // The caret toggles every 250 ms, a 500 ms blink. A letter can close up to 250 ms
                // after the pause runs out.
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == leftSoftKey) {
            if (!entering) {
                close();
            } else if (name.length() > 0) {
                saveScore();
            }
        } else if (entering && keyCode == rightSoftKey) {
            if (name.length() > 0) {
                name.setLength(name.length() - 1);
            }
            // Deleting closes any open letter, so the same key next starts a new letter instead of
            // overwriting the character now last.
            letterKey = -1;
        } else if (entering && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            typeKey(keyCode);
        } else if (!entering && keyCode != rightSoftKey && (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE)) {
            close();
        }
        repaint();
    }

    /**
     * Multi-tap: the same key again within the pause steps the open letter through the key's
     * characters; any other key, or the pause, closes it and starts a new letter.
     */
    private void typeKey(int keyCode) {
        // The key's characters come from the owner's label for its digit. The label must not be
        // empty, since charAt(0) and the modulo below need a character.
        String chars = owner.getMenuLabel(keyCode - KEY_NUM0);
        long now = System.currentTimeMillis();
        if (keyCode == letterKey && now - lastKeyTime < LETTER_PAUSE) {
            // The step wraps: on a key of "abc", four presses give a, b, c, then a again.
            letterIndex = (letterIndex + 1) % chars.length();
            name.setCharAt(name.length() - 1, chars.charAt(letterIndex));
        } else if (font.stringWidth(name.toString() + chars.charAt(0) + "|") <= inputWidth - 20) {
            letterIndex = 0;
            name.append(chars.charAt(0));
        } else {
            letterKey = -1;
            return;
        }
        letterKey = keyCode;
        // The pause counts from the latest press, not from the letter's first one.
        lastKeyTime = now;
    }

    /**
     * Puts the new entry into the owner's table in score order, keeps five, writes them to the
     * score store in place of what it held, and shows the table with the entry marked.
     */
    private void saveScore() {
        String entry = name.toString();
        int row = 0;
        // With >=, the new score goes below any equal scores already in the table.
        while (row < owner.highScores.size() && ((Integer) owner.highScores.elementAt(row)).intValue() >= score) {
            ++row;
        }
        owner.highScores.insertElementAt(new Integer(score), row);
        owner.highScoreNames.insertElementAt(entry, row);
        // Only five are kept. An entry placed at row five is dropped again, and markedRow then
        // marks no row.
        if (owner.highScores.size() > 5) {
            owner.highScores.removeElementAt(5);
            owner.highScoreNames.removeElementAt(5);
        }
        try {
            try {
                // Deleting first leaves the store holding just the rows written below. A store
                // that does not exist yet makes this throw, and that is ignored.
                RecordStore.deleteRecordStore(RECORD_SCORES);
            } catch (Exception e) {
            }
            RecordStore rs = RecordStore.openRecordStore(RECORD_SCORES, true);
            for (int i = 0; i < owner.highScores.size(); ++i) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // Each record is the name as UTF, then the score as an int, written in table
                // order.
                dos.writeUTF((String) owner.highScoreNames.elementAt(i));
                dos.writeInt(((Integer) owner.highScores.elementAt(i)).intValue());
                rs.addRecord(bos.toByteArray(), 0, bos.size());
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        entering = false;
        markedRow = row;
    }

    private void close() {
        // The run loop stops at its next tick, within 250 ms.
        running = false;
        owner.returnToMenu();
    }

    protected void paint(Graphics g) {
        owner.drawHighScorePanel(g);
        g.setFont(font);
        int rowHeight = font.getHeight();
        if (entering) {
            owner.drawSelectBox(g, x, footerY, width, rowHeight + 3, false, true);
            g.setColor(highlightColor);
            g.drawString(String.valueOf(score), titleX, footerY, Graphics.TOP | Graphics.LEFT);

            owner.drawFrameBox(g, inputX, inputTop, inputWidth, rowHeight + 4);
            g.setColor(inputColor);
            g.fillRect(inputX + 1, inputTop + 2, inputWidth - 16, rowHeight + 1);
            g.setColor(textColor);
            String text = name.toString();
            // No caret is drawn while a letter is open, so the letter being cycled shows as the
            // last character.
            if (caretOn && letterKey == -1) {
                text += "|";
            }
            g.drawString(text, inputX + 2, inputTop + 2, Graphics.TOP | Graphics.LEFT);

            owner.drawLeftButton(g, owner.getMenuLabel(11));
            owner.drawRightButton(g, owner.getMenuLabel(12));
            return;
        }
        for (int i = 0; i < owner.highScores.size(); ++i) {
            // Rows stack one font height apart, and each select box is 3 px taller than a row.
            int y = bodyTop + i * rowHeight;
            owner.drawSelectBox(g, x, y, width, rowHeight + 3, false, i == markedRow);
            g.setColor(i == markedRow ? highlightColor : textColor);
            g.drawString((String) owner.highScoreNames.elementAt(i), bodyX, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(owner.highScores.elementAt(i).toString(), x + width - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
        owner.drawLeftButton(g, owner.getMenuLabel(10));
    }
}
