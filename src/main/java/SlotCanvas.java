/*
 * Runs a three-level fruit-machine game on a 128 by 128 canvas, with its splash screens, menus,
 * settings, help pages, mini-games and saved game. Control flows through one integer, state: the
 * key callbacks and the run loop both switch on it, and Display.callSerially reschedules the loop
 * every 40 ms tick. In play, updateTick calls updateTransitions, updateGameState (a subState
 * machine that spins, stops, scores and pays), handleInput, updateSlide and updateParticles, in
 * that order. Nearly all data sits in static fields shared by these methods, and settings, saved
 * game and high scores go to three record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Extends GameCanvas for full-screen drawing and key callbacks, and implements Runnable so that
 * Display.callSerially can run it as the game loop. The loop only keeps going while some branch
 * calls callSerially again.
 */
public final class SlotCanvas extends GameCanvas implements Runnable {

    private static final String IMAGE_EXT = ".png";
    /**
     * Resource that holds every short text. loadText reads it as an int count followed by that
     * many pairs of UTF strings, key first and then text.
     */
    private static final String TEXT_RESOURCE = "/s.b";

    /**
     * endRound loads the first two as the mini-game end screen, won or lost. TEXT_INSTRUCTIONS
     * holds the page text for the main menu's instructions entry.
     */
    private static final String TEXT_RESULT_WIN = "/aw.d";
    private static final String TEXT_RESULT_LOSE = "/al.d";
    private static final String TEXT_INSTRUCTIONS = "/ins.d";

    /**
     * Markers in the mini-game texts. startBonusGame and endRound swap them for numbers or a fruit
     * name with replaceAll.
     */
    private static final String TEXT_PLACEHOLDER_BONUS = "[bonus]";
    private static final String TEXT_PLACEHOLDER_LOST = "[lostMoney]";
    private static final String TEXT_PLACEHOLDER_ATTEMPTS = "[attempts]";
    private static final String TEXT_PLACEHOLDER_COUNT_TO_WIN = "[countToWin]";
    private static final String TEXT_PLACEHOLDER_MONEY_TO_WIN = "[moneyToWin]";
    private static final String TEXT_PLACEHOLDER_FRUIT_NAME = "[fruitName]";

    /**
     * MIDI resources for playMusic. The menu track loops, and the game-over and level tracks play
     * once.
     */
    private static final String MUSIC_MENU = "/mm.mid";
    private static final String MUSIC_GAME_OVER = "/mgo.mid";
    private static final String MUSIC_LEVEL = "/mlc.mid";

    /**
     * Record-store names. A holds one settings record, B the high-score records, and C the single
     * saved-game record.
     */
    private static final String RECORD_SETTINGS = "A";
    private static final String RECORD_SCORES = "B";
    private static final String RECORD_SAVE = "C";
    /**
     * Main-menu indexes. MENU_CONTINUE can be reached only while hasSave is true; otherwise the
     * menu wraps round from MENU_NEW_GAME.
     */
    private static final int MENU_CONTINUE = 0;
    private static final int MENU_NEW_GAME = 1;

    /**
     * Each reel strip holds SYMBOL_COUNT symbols, which are frames 0..8 of sprites[1] and
     * sprites[2]. getPayMultiplier rises from symbol 0 to symbol 8.
     */
    private static final int SYMBOL_COUNT = 9;
    /**
     * Size of the particle pool, that is, the most strips or squares that can be on screen at
     * once.
     */
    private static final int PARTICLE_COUNT = 200;

    private static final int COLOR_BLACK = 0x000000;
    private static final int COLOR_WHITE = 0xffffff;
    private static final int COLOR_RED = 0xff0000;
    private static final int COLOR_GRAY = 0x5B5B5B;
    private static final int COLOR_DARK_GRAY = 0x2B2B2B;
    private static final int COLOR_DARK_CYAN = 0x2D6964;
    private static final int COLOR_DARK_RED = 0x9A0000;
    private static final int COLOR_ORANGE = 0xFF4300;
    private static final int COLOR_GREEN = 0xF000;

    /**
     * Full-screen picture drawn centered by the splash states, the title and loading screen and
     * drawBackground. run replaces it as the splash sequence moves on.
     */
    public static Image splashImage;
    /**
     * Selected level, 0..2. It picks the machine images, bet steps, credit targets and reel count.
     * lastDifficulty tells loadLevel whether images[8..11] must be reloaded. unlockedLevel is the
     * highest level that may be started, and it is stored with the settings.
     */
    public static int difficulty = 0;
    public static int lastDifficulty = -1;
    public static int unlockedLevel = 0;
    /**
     * Shared scratch buffer. Text loaders leave their result here, and drawing code rebuilds
     * labels in it, so any caller must use the contents before the next user overwrites them.
     */
    public static final StringBuffer textBuffer = new StringBuffer();
    /**
     * Indexed by image id. loadImages fills ids 0..7 at start and loadLevelImages fills 8..11 for
     * each level. sprites uses the same indexes for the frames cut from these images.
     */
    public static Image[] images = new Image[12];
    public static Sprite[] sprites = null;
    /**
     * Progress of loadImages. paintOverlay reads it to size the loading bar on the title screen.
     */
    public int loadTotal = 0;
    public int loadIndex = 0;
    /**
     * Size of one digit frame of sprites[0]. drawReelStrip uses it to center numbers vertically
     * against a symbol row.
     */
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Results of getText by key, so repeated lookups skip rescanning the text resource.
     */
    public Hashtable textCache = new Hashtable();

    /**
     * Tone data passed to Sound in FORMAT_TONE by playSound. getSoundData picks one array per
     * effect id.
     */
    private static final byte[] soundDataA = {2, 74, 58, (byte) 128, 64, 0, -13, 72, 34, -61, 76, 53, 2, -84, 34, (byte) 192, 0};
    private static final byte[] soundDataB = {2, 74, 58, (byte) 128, 64, 1, 82, 72, 45, 2, 113, 73, 24, 32, -44, 18, 114, 0, 0};
    private static final byte[] soundDataC = {2, 74, 58, (byte) 128, 64, 0, -46, -56, 49, 3, -112, 35, 18, -80, 0};

    /**
     * lineHeight is the font baseline plus 2 px. Most layouts below are built from it.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = font.getBaselinePosition() + 2;
    /**
     * Current screen or phase; run, paint, the key handlers and the update methods all switch on
     * it. nextState is a pending state that updateTransitions applies once no slide animation
     * runs, and -1979 there means none.
     */
    public static int state;
    public static int nextState;
    /**
     * Milliseconds left on the current splash or title screen. Each run tick lowers it by 40, and
     * a fire release sets it to 0 to skip the screen.
     */
    public static int splashTimer = 3000;
    /**
     * Time the last working tick ended. run reschedules itself without doing anything until 40 ms
     * have passed since then.
     */
    private static long lastTickTime = 0L;
    /**
     * Game action of the last key, or 9999 when there is none. It also stays 9999 for codes whose
     * absolute value is 6 or 7, because those are not passed to getGameAction.
     */
    public static int lastAction = 9999;
    /**
     * Bit set of play keys, built by handleKeyPress and cleared by keyReleased. handleInput reads
     * bit 2 as hold, 4 as bet one, 32 as bet max and 256 as spin, then clears all bits.
     */
    public static int keyFlags = 0;
    /**
     * True between keyPressed and keyReleased. updateKeyFlags sets action flags only while it is
     * true.
     */
    public static boolean anyKeyDown = false;
    public static int lastKeyCode = 0;
    /**
     * Per-press action flags, computed by updateKeyFlags from the raw key code or its game action.
     * They are all false after resetKeys or a release.
     */
    public static boolean keyLeftSoft;
    public static boolean keyRightSoft;
    public static boolean keyFire;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyUp;
    public static boolean keyDownArrow;
    public static boolean keyZero;
    /**
     * Left edge and total horizontal margin of menu rows and message boxes. drawBackground sets
     * them to 25 and 50, which makes rows 78 px wide.
     */
    public int menuX = 0;
    public int menuPad = 0;
    public int textWidth = 120;
    /**
     * Handles for stores A and C. Each method that uses one opens it and closes it again before
     * returning.
     */
    public static RecordStore settingsStore = null;
    public static RecordStore saveStore = null;
    /**
     * Parallel vectors: the name at index i belongs to the Integer score at the same index.
     * sortScores keeps them in step, highest score first, with at most five entries.
     */
    public Vector highScoreNames = new Vector();
    public Vector highScores = new Vector();

    /**
     * scrollSpeed is how many pixels the slide panel moves per tick. bounceLimit is the depth at
     * which a stopping reel's bounce turns back in updateGameState subState 2.
     */
    public static int scrollSpeed = 20;
    public static int bounceLimit = 3;
    /**
     * Screen positions of reels, buttons and bet text for each level's machine image. The first
     * reel's x and the first button's position on each level are written inline in drawReels and
     * drawBets.
     */
    public static int level0Reel1X = 52;
    public static int level0Reel2X = 81;
    public static int level1Reel1X = 53;
    public static int level1Reel2X = 87;
    public static int level2Reel1X = 38;
    public static int level2Reel2X = 67;
    public static int level2Reel3X = 97;
    public static int level0Slot1X = 48;
    public static int level0Slot1Y = 83;
    public static int level0Slot2X = 81;
    public static int level0Slot2Y = 83;
    public static int level1Slot1X = 53;
    public static int level1Slot1Y = 79;
    public static int level1Slot2X = 73;
    public static int level1Slot2Y = 76;
    public static int level1Slot3X = 8;
    public static int level1Slot3Y = 94;
    public static int level1Slot4X = 39;
    public static int level1Slot4Y = 98;
    public static int level1Slot5X = 80;
    public static int level1Slot5Y = 94;
    public static int level2Slot2X = 35;
    public static int level2Slot2Y = 70;
    public static int level2Slot3X = 94;
    public static int level2Slot3Y = 70;
    public static int level2Slot1X = 8;
    public static int level2Slot1Y = 86;
    public static int level2Slot4X = 35;
    public static int level2Slot4Y = 86;
    public static int level2Slot5X = 90;
    public static int level2Slot5Y = 86;
    public static int betTextX0 = 78;
    public static int betTextY0 = 5;
    public static int betTextX1 = 90;
    public static int betTextY1 = 6;
    public static int betTextX2 = 81;
    public static int betTextY2 = 3;
    public static final Random random = new Random();

    /**
     * Audio and vibration settings, stored in the settings record. Volumes are percentages changed
     * in steps of 5 between 0 and 100.
     */
    public static boolean soundOn;
    public static byte sfxVolume;
    /**
     * At most one effect Sound and one music Player are held at a time, because playSound and
     * playMusic release the previous one first.
     */
    private Sound sfxPlayer = null;
    public static boolean musicOn;
    public static byte musicVolume;
    private Player musicPlayer = null;
    public static boolean vibrationOn;
    /**
     * Screen built by initSlotMachine and shown for high scores. returnToMenu and the game-over
     * handler set it back to null.
     */
    public SlotMachine slotMachine = null;

    /**
     * Horizontal layout of the high-score screen: a 96 px panel with 16 px on each side.
     */
    public int marginX = 16;
    public int panelWidth = 128 - 2 * marginX;

    /**
     * Running mini-game kind 0..2, or -1979 when none runs. Kind 0 counts reels that show a named
     * fruit, kind 1 adds up winnings, and kind 2 waits for a full line of one fruit.
     */
    public static int gameKind;
    public static boolean gameWon;
    /**
     * Mini-game parameters set by startBonusGame. attempts is the number of rounds allowed,
     * countToWin and moneyToWin are the goals of kinds 0 and 1, fruitIndex is the named symbol,
     * bonus is the prize and lostMoney is the charge on failure.
     */
    public static int attempts;
    public static int countToWin;
    public static int moneyToWin;
    public static int fruitIndex;
    public static int bonus;
    public static int lostMoney;
    /**
     * Mini-game progress. startBonusGame resets it; endRound, countMatch, addWinPoints and
     * markWinSymbol advance it.
     */
    public static int spinCount;
    public static int matchCount;
    public static int gameOneTotal;
    public static int matchedSymbol;
    /**
     * Geometry of the panel that slides in from the left: the paytable, or a single paying row
     * after a win. scrollX runs from -scrollWidth to 0, scrollOffset is the vertical scroll of the
     * rows, and maxScroll is the full height of the rows.
     */
    public static boolean slideOpening;
    public static int scrollX;
    public static int scrollY;
    public static int scrollWidth;
    public static int scrollHeight;
    public static int scrollOffset;
    public static int endCapWidth;
    public static int endCapHeight;
    public static int symbolWidth;
    public static int symbolHeight;
    public static int maxScroll;
    public static int reelCount;
    /**
     * Symbol shown as the only row when the panel opens after a win, or -1979 for the full
     * scrollable paytable.
     */
    public static int fixedSymbol;
    /**
     * Index of the copy within a row that is drawn highlighted, or -1 for none. updateSlide
     * advances it every 160 ms.
     */
    public static int selectedIndex;
    public static int animTimer;
    /**
     * Panel state: 0 hidden, 1 fully open, 2 moving. slideOpening says which way it moves.
     */
    public static int slideState;
    /**
     * Millisecond countdown shared by several round phases: time to the next reel stop, the win
     * pause, the pace of the credit count, and the pause of state 7.
     */
    public static int spinTimer;
    /**
     * Cycles from 320 ms down to 0. drawMachine blinks won symbols and buttons while it is under
     * 160.
     */
    public static int blinkTimer;
    /**
     * Credits still to move into credits during subState 5. It is negative after a lost mini-game,
     * and the same count then takes credits away.
     */
    public static int winAmount;
    /**
     * Spins played on this level. updateTransitions uses it to scale totalWon when the game ends.
     */
    public static int spinTotal;
    /**
     * Vertical offset in pixels of the reel that stopped last. drawReel uses its absolute value.
     */
    public static int bounceOffset;
    /**
     * Phase of a round in updateGameState: 0 prepare, 1 start spin, 2 reels turning, 3 score, 4
     * win pause, 5 count credits, 6 start a mini-game. It is saved with the game.
     */
    public static byte subState;
    /**
     * Reels used on the current level: 3 on levels 0 and 1, and 4 on level 2.
     */
    public static int reelsInPlay;
    /**
     * Per reel, the strip index shown in the middle row when it is 0 or more. While spinning it is
     * -1, -2 or -3, which drawReel turns into frames 0..2 of sprites[9].
     */
    public static int[] reelStops = new int[4];
    /**
     * Each reel's strip of symbol ids. resetReels builds it as a shuffled permutation of 0..8.
     */
    public static int[][] reelSymbols = new int[4][SYMBOL_COUNT];
    /**
     * Reels whose middle symbol paid in the last round. drawReel highlights them during the blink.
     */
    public static boolean[] reelWin = new boolean[4];
    /**
     * Reels kept still on the next spin. holdMode says whether holds may be toggled now.
     */
    public static boolean[] heldReels = new boolean[4];
    public static boolean holdMode;
    /**
     * Reel that stopped last, which drawReel bounces. resetRound sets it to -1.
     */
    public static int highlightedReel;
    /**
     * Size of one spinning-reel frame of sprites[9]. drawReel lays its three symbol rows out
     * inside this size.
     */
    public static int reelCellWidth;
    public static int reelCellHeight;
    /**
     * Symbol that every spinning reel stops on this round, from rollForcedSymbol, or -1979 for
     * random stops.
     */
    public static int pendingSymbol;
    /**
     * Button pressed in handleInput: 1 bet one, 2 spin, 3 bet max. drawBets draws it lit for one
     * frame and then resets it to -1979.
     */
    public static int highlightedBet;
    /**
     * Rounds since the last mini-game. Past 8, each round has a chance to start a new one.
     */
    public static int spinsSinceBonus;
    /**
     * Milliseconds of screen shake left. updateGameState lowers it by 40 per tick.
     */
    public static int shakeAmount;
    /**
     * A positive value counts losing rounds in a row and a negative one counts winning rounds.
     * updateGameState shows a message when it reaches 9 or -3.
     */
    public static int streak;
    /**
     * Which text drawSpinMessage shows in state 30.
     */
    public static int messageType;
    /**
     * Set once a near-target or nearly-broke message has been shown, so that message does not
     * repeat each round.
     */
    public static boolean extremeWarned;
    /**
     * Snapshot of keyFlags that handleInput takes for one tick.
     */
    public static boolean betOneKey;
    public static boolean betMaxKey;
    public static boolean holdKey;
    public static boolean spinKey;
    /**
     * credits is the player's balance, bet is the stake taken at each spin, and totalWon is the
     * sum of winnings that becomes the score.
     */
    public static int credits;
    public static int totalWon;
    public static int bet;

    /**
     * Particle pool in parallel arrays indexed by slot; a particleX of -1979 marks a free slot.
     * Positions are in pixels, velocities in tenths of a pixel per tick, and life counts ticks. An
     * image, when set, is drawn instead of a colored square.
     */
    public static int[] particleX = new int[PARTICLE_COUNT];
    public static int[] particleY = new int[PARTICLE_COUNT];
    public static int[] particleVx = new int[PARTICLE_COUNT];
    public static int[] particleVy = new int[PARTICLE_COUNT];
    public static int[] particleAccX = new int[PARTICLE_COUNT];
    public static int[] particleAccY = new int[PARTICLE_COUNT];
    public static int[] particleColor = new int[PARTICLE_COUNT];
    public static int[] particleSize = new int[PARTICLE_COUNT];
    public static int[] particleLife = new int[PARTICLE_COUNT];
    public static Image[] particleImages = new Image[PARTICLE_COUNT];

    /**
     * assetsLoaded guards the one-time load in the title state. hasSave is refreshed by showMenu
     * and decides whether Continue is offered.
     */
    public static boolean assetsLoaded = false;
    public static boolean hasSave;
    /**
     * Lines and paging of whichever text page view is showing: instructions, help or mini-game
     * text. drawMessageBox also overwrites wrappedLines with the lines of its own message.
     */
    public Vector wrappedLines;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    /**
     * Index into the main or in-game menu. buttonIndex is the selected settings row: 0 vibration,
     * 1 music, 2 sound.
     */
    public static int menuSelection;
    public static int buttonIndex;
    /**
     * Labels of the main menu (six entries) and the in-game menu (four entries), built in the
     * constructor.
     */
    private Vector menuItems = null;
    private Vector submenuItems = null;
    /**
     * x and width of the red outline around the chosen level column. State 11 grows it to the full
     * screen.
     */
    private int slideX;
    private int slideCellWidth;
    /**
     * Ticks spent in state 10. It is also the blink phase of the level outline.
     */
    private int frameCounter;
    /**
     * Pixel offset of the menu labels during the scroll animation. It starts at plus or minus one
     * row and moves 4 px per tick toward 0.
     */
    public static int menuScroll;

    /**
     * Replaces the sprite table with an empty one. initGraphics fills it right after, so any
     * earlier sprites are dropped.
     */
    private static void initSprites() {
        sprites = new Sprite[12];
    }

    /**
     * Load the listed images while the loading bar is repainted.
     *
     * @param imageIds image indexes loaded in this pass
     */
    private void loadImages(byte[] imageIds) {
        // Each pass first repaints and services the repaint, so the loading bar in paintOverlay
        // shows loadIndex before the slower load. Then it frees memory and loads. Id 7 comes from
        // its own file name, while the other ids are used as the name, as in "/4.png".
        int count = imageIds.length;
        loadTotal = count;
        for (int i = 0; i < count; i++) {
            loadIndex = i;
            repaint();
            serviceRepaints();
            System.gc();
            if (imageIds[i] == 7) {
                images[imageIds[i]] = loadImage("/3m.png");
            } else {
                images[imageIds[i]] = loadImage("/" + imageIds[i] + IMAGE_EXT);
            }
        }
    }

    /**
     * Start the menu music, load the shared images and cut them into sprites.
     */
    private void initGraphics() {
        // The menu music starts before the images load, so it plays during the loading bar.
        playMenuMusic();
        loadImages(new byte[]{0, 1, 2, 6, 3, 7, 4, 5});

        initSprites();

        // Digit strip of 12 frames, matching the 12 characters drawNumber knows. Its frame size
        // becomes cellWidth and cellHeight.
        sprites[0] = createSprite(images[0], 12, 1);
        cellWidth = sprites[0].getWidth();
        cellHeight = sprites[0].getHeight();

        // Normal and highlighted symbol strips, one frame per symbol. sprites[6] holds the two
        // indicators drawn when rows or pages lie below or above, sprites[7] the six level columns
        // (0..2 bright, 3..5 dim), and sprites[4] the eight pieces of the panel frame.
        sprites[1] = createSprite(images[1], SYMBOL_COUNT, 1);
        sprites[2] = createSprite(images[2], SYMBOL_COUNT, 1);
        sprites[6] = createSprite(images[6], 2, 1);
        sprites[7] = createSprite(images[7], 6, 1);
        sprites[4] = createSprite(images[4], 8, 1);
        sprites[5] = createSprite(images[5], 2, 1);

        // run checks this flag so the title state loads assets only once.
        assetsLoaded = true;
    }

    /**
     * Load the machine background, spinning reel frames, buttons and paytable frame of a level.
     *
     * @param level selected difficulty, used as the file suffix
     */
    private static void loadLevelImages(int level) {
        // Each image is loaded only when its slot is empty. loadLevel empties all four slots when
        // the level changes, so the sprites built here come from the new files. File names use
        // level + 1, so level 0 reads "/m1.png", "/l1.png", "/b1.png" and "/t1.png".
        if (images[8] == null) {
            images[8] = loadImage("/m" + (level + 1) + IMAGE_EXT);
        }

        if (images[9] == null) {
            images[9] = loadImage("/l" + (level + 1) + IMAGE_EXT);
        }

        // Three spinning frames. drawReel picks one from the negative reel stop.
        sprites[9] = createSprite(images[9], 3, 1);

        if (images[10] == null) {
            images[10] = loadImage("/b" + (level + 1) + IMAGE_EXT);
            // Level 0 has three button frames and levels 1 and 2 have six, matching the frames
            // drawBets uses on each level.
            switch (level) {
                case 0:
                    sprites[10] = createSprite(images[10], 3, 1);
                    break;
                case 1:
                    sprites[10] = createSprite(images[10], 6, 1);
                    break;
                case 2:
                    sprites[10] = createSprite(images[10], 6, 1);
                    break;
                default:
                    break;
            }
        }

        if (images[11] == null) {
            images[11] = loadImage("/t" + (level + 1) + IMAGE_EXT);
            // Six pieces of the slide panel: top edge, top-right corner, right edge, bottom-right
            // corner, bottom edge and body. drawSlideLayer uses frames 0..5 in that order.
            sprites[11] = createSprite(images[11], 6, 1);
        }
    }

    /**
     * Look up a text by key in the text resource file.
     *
     * @param key text-resource key to load
     * @return trimmed text, or null
     */
    private String loadText(String key) {
        // Opens the text resource anew on every call and scans it in order until the key matches,
        // so a key further down costs more; getText caches results. A missing resource, a read
        // failure or an absent key returns null.
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(TEXT_RESOURCE);
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                String id = dis.readUTF();
                String text = dis.readUTF();
                if (id.equals(key)) {
                    return text.trim();
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Return text from cache when available.
     * Otherwise load, cache, and return the text.
     *
     * @param key text table key
     * @return text value or null
     */
    private String getText(String key) {
        // Cached form of loadText, used by getMenuLabel. The paint methods call loadText directly
        // instead.
        if (textCache.containsKey(key)) {
            return (String) textCache.get(key);
        }
        String text = loadText(key);
        textCache.put(key, text);
        return text;
    }

    /**
     * Return embedded sound data for a sound effect ID.
     *
     * @param id sound effect index
     * @return sound data bytes, or null
     */
    private static byte[] getSoundData(int id) {
        // Ids 0 and 3 share the same tone data. Any other id gives null.
        if (id == 0 || id == 3) {
            return soundDataA;
        } else if (id == 1) {
            return soundDataB;
        } else if (id == 2) {
            return soundDataC;
        }
        return null;
    }

    /**
     * Stop the music and play the key sound at the current effect volume.
     */
    private void restartSound() {
        // The settings screen calls this after an effect-volume change, so the effect can be heard
        // at the new level with the music stopped.
        stopMusic();
        playSound(0);
    }

    /**
     * Play the level-complete music once.
     */
    private void playLevelMusic() {
        // A loop count of 1 plays the track once. playMusic stops any other track first.
        playMusic(MUSIC_LEVEL, 1);
    }

    /**
     * Play the game-over music once.
     */
    private void playGameOverMusic() {
        playMusic(MUSIC_GAME_OVER, 1);
    }

    /**
     * Loop the main-menu music.
     * Does nothing if music is already playing.
     */
    private void playMenuMusic() {
        // Checks first, so returning to a menu does not restart a track that is already playing.
        if (!isMusicPlaying()) {
            playMusic(MUSIC_MENU, -1);
        }
    }

    /**
     * Draw a string centered inside the current clipping area.
     *
     * @param text text to draw
     * @param y drawing y
     * @param g target graphics
     */
    private static void drawCenteredText(String text, int y, Graphics g) {
        // Centers inside the current clip rather than the screen, so callers set the clip to a
        // panel or row first. For a 78 px clip starting at x 25 and a 40 px text, x is 25 + 19 =
        // 44.
        int x = g.getClipX() + (g.getClipWidth() - font.stringWidth(text)) / 2;
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw text aligned left with a small padding.
     *
     * @param text text to draw
     * @param y drawing y
     * @param g target graphics
     */
    private static void drawLeftText(String text, int y, Graphics g) {
        // Starts 3 px inside the clip's left edge.
        int x = g.getClipX() + 3;
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw text aligned right with a small padding.
     *
     * @param text text to draw
     * @param y drawing y
     * @param g target graphics
     */
    private static void drawRightText(String text, int y, Graphics g) {
        // Ends 3 px inside the clip's right edge, measured with the same font as drawCenteredText.
        int x = g.getClipX() + (g.getClipWidth() - font.stringWidth(text) - 3);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw digits, '$' and 'x' with the digit sprite frames.
     *
     * @param value text drawn with digit sprites
     * @param x left drawing x
     * @param y top drawing y
     * @param g target graphics
     */
    private static void drawNumber(String value, int x, int y, Graphics g) {
        // Each character's position in "1234567890$x" is its frame: '1' is frame 0, '0' frame 9,
        // '$' 10 and 'x' 11, so "$45" draws frames 10, 3, 4. Characters outside that set draw
        // nothing but still take a cell. Cells are one frame wide plus 1 px.
        int cellW = sprites[0].getWidth();
        for(int i = 0; i < value.length(); ++i) {
            int frame = "1234567890$x".indexOf(value.charAt(i));
            if(frame >= 0) {
                sprites[0].setFrame(frame);
                sprites[0].setPosition(x + i * (cellW + 1), y);
                sprites[0].paint(g);
            }
        }
    }

    /**
     * Decode UTF-8 bytes into a string, skipping byte order marks.
     *
     * @param bytes UTF-8 byte array
     * @return decoded string
     */
    private static String decodeUtf8(byte[] bytes) {
        // Handles one-, two- and three-byte sequences. Bytes under 128 pass through, lead bytes
        // under 224 take one continuation byte, and the rest take two. For bytes C3 A9, the
        // two-byte branch gives (3 << 6) | 0x29 = 0xE9. The array is sized for one char per byte,
        // and only the first n chars are used.
        char[] chars = new char[bytes.length];
        int i = 0, n = 0;
        while (i < bytes.length) {
            int c = bytes[i++] & 0xff;
            if (c < 128) {
                chars[n++] = (char) c;
            } else if (c < 224) {
                chars[n++] = (char) (((c & 0x1f) << 6) | (bytes[i++] & 0x3f));
            } else {
                c = ((c & 0x0f) << 12) | ((bytes[i++] & 0x3f) << 6)
                        | (bytes[i++] & 0x3f);
                if (c != 0xfeff) { // skip BOM
                    chars[n++] = (char) c;
                }
            }
        }
        return new String(chars, 0, n);
    }

    /**
     * One step of the game loop, scheduled again through Display.callSerially.
     * Handles the timed splash screens, menu animations and in-game updates.
     */
    public final void run() {
        // Gives other threads, such as key delivery, a chance to run before the tick.
        Thread.yield();
        // If called too early, the tick is rescheduled without doing anything. This paces updates
        // at one per 40 ms, and every timer in the game counts down in 40 ms steps on that basis.
        if (System.currentTimeMillis() - lastTickTime < 40L) {
            Display.getDisplay(GameMidlet.instance).callSerially(this);
            return;
        }
        // The loop stops while another screen is showing. showNotify restarts it when the canvas
        // comes back.
        if (Display.getDisplay(GameMidlet.instance).getCurrent() != this) {
            return;
        }
        switch (state) {
            // Splash sequence. State 1 shows its picture for 3000 ms and then loads "/p.png" for
            // state 2, which after another 3000 ms loads "/s.png" for the title state 21.
            case 1:
                if (splashTimer > 0) {
                    splashTimer -= 40;
                } else {
                    // The old picture is dropped and memory collected before the next one is
                    // loaded, so the two need not be held together.
                    splashImage = null;
                    System.gc();
                    splashImage = loadImage("/p.png");
                    state = 2;
                    splashTimer = 3000;
                    repaint();
                }
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            case 2:
                if (splashTimer > 0) {
                    splashTimer -= 40;
                } else {
                    splashImage = null;
                    System.gc();
                    splashImage = loadImage("/s.png");
                    state = 21;
                    splashTimer = 3000;
                    repaint();
                }
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            // Menu scrolls, the level intro and the in-game menu scroll need only updateAnimations
            // and a repaint.
            case 4:
            case 10:
            case 11:
            case 23:
                updateAnimations();
                repaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            // Play states update the game first and then fall through to the repaint shared with
            // states 9 and 18, which only redraw.
            case 5:
            case 6:
            case 7:
            case 26:
                updateTick();
            case 9:
            case 18:
                repaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            // Title state. On its first tick it loads all shared assets, and the loading bar draws
            // through the repaints in loadImages. It then waits out splashTimer and opens the main
            // menu; showMenu schedules the next tick itself, hence the return.
            case 21:
                if (!assetsLoaded) {
                    playMenuMusic();
                    initGraphics();
                }
                if (splashTimer > 0) {
                    splashTimer -= 40;
                    Display.getDisplay(GameMidlet.instance).callSerially(this);
                    break;
                }
                showMenu();
                return;
            // States not listed here, such as prompts and message screens, do not reschedule. The
            // loop idles until a key handler calls callSerially again.
            default:
                break;
        }
        // Only ticks that did work get here, so the 40 ms gap is measured from the end of the last
        // working tick.
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Converts raw platform key codes into game-action booleans.
     *
     * @param keyCode direct platform key code
     */
    private static void updateKeyFlags(int keyCode) {
        // Each flag is true only while a key is down and either the raw code matches or the game
        // action found in keyPressed does. Codes 53, 52, 54, 50, 56 and 48 are the keypad digits
        // 5, 4, 6, 2, 8 and 0. The soft-key flags match the absolute code 6 or 7, so either sign
        // counts.
        keyLeftSoft = anyKeyDown && Math.abs(keyCode) == 6;
        keyRightSoft = anyKeyDown && Math.abs(keyCode) == 7;
        keyFire = anyKeyDown && (keyCode == 53 || lastAction == Canvas.FIRE);
        keyLeft = anyKeyDown && (keyCode == 52 || lastAction == Canvas.LEFT);
        keyRight = anyKeyDown && (keyCode == 54 || lastAction == Canvas.RIGHT);
        keyUp = anyKeyDown && (keyCode == 50 || lastAction == Canvas.UP);
        keyDownArrow = anyKeyDown && (keyCode == 56 || lastAction == Canvas.DOWN);
        keyZero = anyKeyDown && keyCode == 48;
    }

    /**
     * Clear the last key and all key action flags.
     */
    private void resetKeys() {
        // 9999 matches none of the codes or actions tested, so every flag comes out false.
        lastKeyCode = 9999;
        lastAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Clear active input, repaint and schedule the game loop.
     */
    private void refreshScreen() {
        // Clears lastAction and the action flags, so code that runs later for the same event sees
        // only what the raw key code sets by itself. Then it repaints and restarts the loop.
        resetKeys();
        repaint();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    /**
     * Handles per-state keypad input in the game and its message screens.
     *
     * @param keyCode direct platform key code
     */
    private void handleKeyPress(int keyCode) {
        updateKeyFlags(keyCode);
        switch (state) {
            case 5:
            case 6:
                // Digit keys combine bits. 9 sets bet max plus bit 64, 3 sets hold plus bet max, 7
                // sets bet one plus bit 64, and 1 sets hold plus bet one; each clears the opposite
                // bits. handleInput reads hold with a bet key as a reel hold, so 1 holds the first
                // reel and 3 the last.
                if (keyCode == 57) {
                    keyFlags = keyFlags | 64 | 32;
                    keyFlags &= ~(2 | 4);
                } else if (keyCode == 51) {
                    keyFlags = keyFlags | 2 | 32;
                    keyFlags &= ~(64 | 4);
                } else if (keyCode == 55) {
                    keyFlags = keyFlags | 64 | 4;
                    keyFlags &= ~(2 | 32);
                } else if (keyCode == 49) {
                    keyFlags = keyFlags | 2 | 4;
                    keyFlags &= ~(64 | 32);
                } else if (keyCode == 56 || lastAction == Canvas.DOWN) {
                    keyFlags |= 64;
                } else if (keyCode == 50 || lastAction == Canvas.UP) {
                    keyFlags |= 2;
                } else if (keyCode == 52 || lastAction == Canvas.LEFT) {
                    keyFlags |= 4;
                    keyFlags &= ~32;
                } else if (keyCode == 54 || lastAction == Canvas.RIGHT) {
                    keyFlags |= 32;
                    keyFlags &= ~4;
                } else if (keyCode == 53 || lastAction == Canvas.FIRE) {
                    keyFlags += 256;
                }
                // A soft key opens the in-game menu only while waiting for input (state 6), not
                // while a round runs in state 5.
                if ((keyLeftSoft || keyRightSoft) && state == 6) {
                    openGameMenu();
                    return;
                }
                break;

            // Level complete. A right soft or fire press moves to the next level, unlocks it if
            // needed, stores the unlock with the settings, and shows the level columns in state
            // 32, where fire starts the level.
            case 17:

                if (keyRightSoft || keyFire) {
                    ++difficulty;
                    if (unlockedLevel < difficulty) {
                        ++unlockedLevel;
                    }

                    state = 32;
                    saveSettings();
                    frameCounter = 0;

                    // The red outline starts on the new level's column.
                    slideCellWidth = sprites[7].getWidth();
                    slideX = difficulty * slideCellWidth;

                    repaint();
                    Display.getDisplay(GameMidlet.instance).callSerially(this);
                    return;
                }
                break;
            // Level goal shown. Levels 0 and 1 next show a help text, "/htp0.d" or "/htp1.d",
            // paged in state 31; level 2 goes straight to play.
            case 18:
                if (keyFire) {
                    if (difficulty < 2) {
                        wrappedLines = null;
                        System.gc();
                        loadTextFile("/htp" + difficulty + ".d");

                        // Lines per page come from the screen height minus the frame, title and
                        // label space. For example, with lineHeight 12 and an 8 px frame piece, lh
                        // is 13 and (128 - 34 - 24) / 13 - 1 = 5 - 1 = 4 lines.
                        int lh = lineHeight + 1;
                        int frameW = 2 * sprites[4].getWidth();
                        linesPerPage = (128 - (sprites[4].getHeight() + 2 * lh) - (lineHeight + sprites[4].getHeight() + 4)) / lh - 1;
                        wrappedLines = wrapText(textBuffer.toString(), 122 - frameW);
                        // Ceiling division. With 4 lines per page, 9 wrapped lines give 9 / 4 = 2
                        // full pages plus one for the remainder, so 3 pages.
                        pageCount = wrappedLines.size() / linesPerPage + (wrappedLines.size() % linesPerPage > 0 ? 1 : 0);
                        pageIndex = 0;
                        state = 31; // help pages
                    } else {
                        state = 5; // game
                    }
                    refreshScreen();
                    return;
                }
        
                break;
            // Game won or over. The saved game is removed, and the high-score screen takes over
            // when slotMachine accepts totalWon. Either way the main menu is set up underneath,
            // and the selection is set after showMenu because showMenu may change it.
            case 19:
            case 20:
                if (keyRightSoft || keyFire) {
                    deleteSaveStore();
                    initSlotMachine();
                    if (slotMachine.isHighScore(totalWon)) {
                        state = 0;
                        slotMachine.setScore(totalWon);
                        Display.getDisplay(GameMidlet.instance).setCurrent(slotMachine);
                        slotMachine.start();
                        Thread.yield();
                    } else {
                        slotMachine = null;
                        collectGarbage();
                    }
                    showMenu();
                            
                    menuSelection = hasSave ? MENU_CONTINUE : MENU_NEW_GAME;
                    return;
                }
                break;
            // Help pages. Up and down turn pages; fire or the right soft key starts play.
            case 31:
                if (keyDownArrow) {
                    if (pageIndex < pageCount - 1) {
                        ++pageIndex;
                    }
                } else if (keyUp) {
                    if (pageIndex > 0) {
                        --pageIndex;
                    }
                } else if (keyFire || keyRightSoft) {
                    state = 5;
                }

                refreshScreen();
                // falls through to the paytable scrolling
            case 26:
                if (keyDownArrow) {
                    scrollOffset += symbolHeight;
                    if (scrollOffset > maxScroll - (scrollHeight - 2 * endCapHeight)) {
                        scrollOffset = maxScroll - (scrollHeight - 2 * endCapHeight);
                    }
                } else if (keyUp) {
                    scrollOffset -= symbolHeight;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                } else if (keyFire || keyZero) {
                    stopSlide();
                }

                refreshScreen();
                return;
            // Mini-game offer. Up and down page the text. The left soft key returns to play with
            // the mini-game set; the right soft key drops it through endGameKind.
            case 27:
                if (keyDownArrow) {
                    if (pageIndex < pageCount - 1) {
                        ++pageIndex;
                        refreshScreen();
                        return;
                    }
                    break;
                } else if (keyUp) {
                    if (pageIndex > 0) {
                        --pageIndex;
                        refreshScreen();
                        return;
                    }
                    break;
                } else if (keyLeftSoft) {
                    state = 5;

                    refreshScreen();
                    return;
                } else if (keyRightSoft) {
                    endGameKind();
                    state = 5;
                    refreshScreen();
                    return;
                }
                break;
            // Mini-game result. getPayout gives bonus or minus lostMoney. Only a positive amount
            // is added to totalWon, while subStates 4 and then 5 move the whole winAmount, of
            // either sign, into credits.
            case 29:
                if (keyRightSoft || keyFire) {
                    winAmount = getPayout();
                    if (winAmount > 0) {
                        addWinnings(winAmount);
                    }
                    subState = 4;
                    endGameKind();
                    state = 5; // game
                    refreshScreen();
                    return;
                }
                break;
            // Spin message. Any key redraws, and fire returns to play.
            case 30:
                if (keyFire) {
                    state = 5; // game
                }

                refreshScreen();
                return;
            default:
                break;
        }
    }

    /**
     * anyKeyDown is already false here, so this clears every action flag.
     */
    private void handleKeyRelease(int keyCode) {
        updateKeyFlags(keyCode);
    }

     /**
      * Codes whose absolute value is 6 or 7 are not passed to getGameAction, which leaves
      * lastAction at 9999. The menu handler runs before the play handler, so a state it changes is
      * the one handleKeyPress sees for the same press.
      */
     public final void keyPressed(int keyCode) {
        anyKeyDown = true;
        lastKeyCode = keyCode;
        lastAction = 9999;
        if (Math.abs(lastKeyCode) != 6 && Math.abs(lastKeyCode) != 7) {
            lastAction = getGameAction(lastKeyCode);
        }
        handleMenuKey(lastKeyCode);
        handleKeyPress(lastKeyCode);

    }

    /**
     * Handle key releases on the splash screens and the sound prompt.
     *
     * @param keyCode direct platform key code
     */
    private void handleSoundMenuKey(int keyCode) {
        // Runs on release, before handleKeyRelease clears the flags, so keyFire still holds its
        // value from the press.
        switch (state) {
            // Fire on a splash or title screen ends its timer, and run moves on at its next tick.
            case 1:
            case 2:
            case 21:
                if (keyFire) {
                    splashTimer = 0;
                    return;
                }
                break;
            // Sound prompt. The code-6 soft key turns music and effects on, and code 7 turns them
            // off. Both save the choice and start the splash sequence.
            case 25:
                if (Math.abs(keyCode) == 6) {
                    musicOn = true;
                    soundOn = true;
                    saveSettings();
                    state = 1;
                    splashTimer = 3000;
                }
                if (Math.abs(keyCode) == 7) {
                    musicOn = false;
                    soundOn = false;
                    saveSettings();
                    state = 1;
                    splashTimer = 3000;
                }

                refreshScreen();
                return;
            default:
                break;
        }

    }

    /**
     * Run the selected main menu action: continue the saved game, level
     * selection, instructions, settings, high scores or exit.
     */
    private void handleMainMenuKey() {
        // Continue loads the saved game, which ends in state 6. menuSelection stays at
        // MENU_CONTINUE, so none of the later checks match.
        if (menuSelection == MENU_CONTINUE) {
            stopMusic();
            loadGame();
        }
        // New game shows the level columns in state 8, with the outline on the last level chosen.
        if (menuSelection == MENU_NEW_GAME) {
            frameCounter = 0;
            slideCellWidth = sprites[7].getWidth();
            slideX = difficulty * slideCellWidth;
            state = 8;
            return;
        }

        // Instructions use the same page layout as the help and mini-game texts, shown in state
        // 15.
        if (menuSelection == 2) {
            wrappedLines = null;
            System.gc();
            loadTextFile(TEXT_INSTRUCTIONS);
            int lh = lineHeight + 1;
            int frameW = 2 * sprites[4].getWidth();
            linesPerPage = (128 - (sprites[4].getHeight() + 2 * lh) - (lineHeight + sprites[4].getHeight() + 4)) / lh - 1;
            wrappedLines = wrapText(textBuffer.toString(), 122 - frameW);
            pageCount = wrappedLines.size() / linesPerPage + (wrappedLines.size() % linesPerPage > 0 ? 1 : 0);
            pageIndex = 0;
            state = 15;
            return;
        }
        if (menuSelection == 3) {
            state = 12;
            return;
        }
        // High scores. In state 0 the loop stays idle while slotMachine has the display;
        // returnToMenu is the way back to this canvas.
        if (menuSelection == 4) {
            state = 0;
            initSlotMachine();
            Display.getDisplay(GameMidlet.instance).setCurrent(slotMachine);
            slotMachine.start();
            Thread.yield();
            return;
        }
        // Exit shows the prompt of state 16.
        if (menuSelection == 5) {
            state = 16;
        }

    }

    /**
     * Run the selected in-game menu action: resume, restart the level,
     * settings, or save and return to the main menu.
     */
    private void handleSubmenuSelect() {
        if (menuSelection == 0) {
            // Back to play, or, when the menu interrupted a round (substate 1 waits for a spin),
            // on with that round.
            state = subState == 1 ? 6 : 5;
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        // Restart sets the level up from scratch and runs the level intro of state 10 again.
        if (menuSelection == 1) {
            prepareLevel();
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }

        // Settings during play use state 24, drawn over the machine.
        if (menuSelection == 2) {
            state = 24;
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }

        // Save and quit stores the round, stops the music and returns to the main menu, with
        // Continue selected when the save was written.
        if (menuSelection == 3) {
            saveGame();
            stopMusic();
            showMenu();
            menuSelection = hasSave ? MENU_CONTINUE : MENU_NEW_GAME;
        }
    }

    /**
     * Handle menu navigation and selection inputs.
     *
     * @param keyCode direct platform key code
     */
    private void handleMenuKey(int keyCode) {
        updateKeyFlags(keyCode);
        switch (state) {
            // Main menu. Up/left and down/right wrap between the first available item and the
            // last, then start the 4 px per tick scroll of state 4. Fire runs the item, and the
            // screen is refreshed unless the item handed over to the high-score screen (state 0).
            case 3:
                if (keyUp || keyLeft) {
                    if (menuSelection > (hasSave ? MENU_CONTINUE : MENU_NEW_GAME)) {
                        --menuSelection;
                    } else {
                        menuSelection = menuItems.size() - 1;
                    }
                    menuScroll = -(lineHeight + 4);
                    state = 4;
                    refreshScreen();
                    return;
                }
                if (keyDownArrow || keyRight) {
                    menuSelection = menuSelection < menuItems.size() - 1 ? menuSelection + 1 : (hasSave ? MENU_CONTINUE : MENU_NEW_GAME);
                    menuScroll = lineHeight + 4;
                    state = 4;
                    refreshScreen();
                    return;
                }
                if (keyFire) {
                    handleMainMenuKey();
                    if (state != 0) {
                        refreshScreen();
                    }
                }
                return;
            // Level columns. Left and right wrap over all three levels for viewing, while up and
            // down wrap only over unlocked ones. For example, with unlockedLevel 1, up from level
            // 0 gives level 1. Fire starts a level only when it is unlocked, and the left soft key
            // goes back.
            case 8:
                if (keyRight) {
                    ++difficulty;
                    if (difficulty > 2) {
                        difficulty = 0;
                    }

                    refreshScreen();
                } else if (keyLeft) {
                    --difficulty;
                    if (difficulty < 0) {
                        difficulty = 2;
                    }

                    refreshScreen();
                } else if (keyUp) {
                    --difficulty;
                    if (difficulty < 0) {
                        difficulty = unlockedLevel;
                    }

                    refreshScreen();
                } else if (keyDownArrow) {
                    ++difficulty;
                    if (difficulty > unlockedLevel) {
                        difficulty = 0;
                    }
                    refreshScreen();
                } else if (keyFire) {
                    if (difficulty <= unlockedLevel) {
                        stopMusic();
                        restartLevel();
                    }

                    refreshScreen();
                } else if (keyLeftSoft) {
                    state = 3;

                    refreshScreen();
                }
                break;
            // Settings from either menu. Rows 1 and 2 change volume in steps of 5, up to 100 and
            // down to 0, but only while that channel is on. Row 0 toggles vibration on left, right
            // or fire; right and fire also buzz for 200 ms when they turn it on.
            case 12:
            case 24:
                if (keyUp) {
                    if (buttonIndex > 0) {
                        --buttonIndex;
                    } else {
                        buttonIndex = 2;
                    }
                    refreshScreen();
                }
                if (keyDownArrow) {
                    if (buttonIndex < 2) {
                        ++buttonIndex;
                    } else {
                        buttonIndex = 0;
                    }
                    refreshScreen();
                }
                if (keyRight) {
                    if (buttonIndex == 1 && musicOn) {
                        if (musicVolume < 100) {
                            musicVolume += 5;
                        }
                        // Applies the new level to music that is already playing.
                        setVolume(musicVolume);
                    }
                    if (buttonIndex == 2 && soundOn) {
                        if (sfxVolume < 100) {
                            sfxVolume += 5;
                        }

                        // Plays an effect at the new level so the change can be heard.
                        restartSound();
                    }
                    if (buttonIndex == 0) {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            vibrate(200);
                        }
                    }

                    refreshScreen();
                }
                if (keyLeft) {
                    if (buttonIndex == 1 && musicOn) {
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }
                        setVolume(musicVolume);
                    }
                    if (buttonIndex == 2 && soundOn) {
                        if (sfxVolume > 0) {
                            sfxVolume -= 5;
                        }

                        restartSound();
                    }
                    if (buttonIndex == 0) {
                        vibrationOn = !vibrationOn;
                    }
                    refreshScreen();
                }
                if (keyFire) {
                    if (buttonIndex == 0) {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            vibrate(200);
                        }
                    }
                    if (buttonIndex == 1) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else if (state == 12) {
                            playMenuMusic();
                        }
                    }
                    if (buttonIndex == 2) {
                        soundOn = !soundOn;
                    }
                    refreshScreen();
                }
                if (keyLeftSoft) {
                    // cancel: drop the changes by reloading the stored settings
                    stopMusic();
                    loadSettings();
                    if (state == 12) {
                        menuSelection = 3;
                        showMenu();
                    }
                    if (state == 24) {
                        openGameMenu();
                    }
                    refreshScreen();
                }
                // Saving keeps the new values, and state 24 goes back to the in-game menu.
                if (keyRightSoft) {
                    saveSettings();
                    if (state == 12) {
                        menuSelection = 3;
                        showMenu();
                    }
                    if (state == 24) {
                        openGameMenu();
                        return;
                    }
                }
                return;
            case 13:
                // Any key in state 13 opens the high-score screen.
                state = 0;
                initSlotMachine();
                Display.getDisplay(GameMidlet.instance).setCurrent(slotMachine);
                slotMachine.start();
                Thread.yield();
                return;
            case 22:
                // In-game menu. It wraps and scrolls like the main menu, but over all four items,
                // with state 23 as its scroll phase.
                if (keyUp || keyLeft) {
                    if (menuSelection > 0) {
                        --menuSelection;
                    } else {
                        menuSelection = submenuItems.size() - 1;
                    }
                    menuScroll = -(lineHeight + 4);
                    state = 23;
                    refreshScreen();
                }
                if (keyDownArrow || keyRight) {
                    if (menuSelection < submenuItems.size() - 1) {
                        ++menuSelection;
                    } else {
                        menuSelection = 0;
                    }
                    menuScroll = lineHeight + 4;
                    state = 23;
                    refreshScreen();
                }
                if (keyFire) {
                    handleSubmenuSelect();
                    refreshScreen();
                    return;
                }
                return;
            case 15:
                // Instruction pages. Fire or the left soft key goes back with the instructions
                // entry still selected.
                if (keyDownArrow) {
                    if (pageIndex < pageCount - 1) {
                        ++pageIndex;
                        refreshScreen();
                    }
                    return;
                } else if (keyUp) {
                    if (pageIndex > 0) {
                        --pageIndex;
                        refreshScreen();
                    }
                    return;
                } else if (keyFire || keyLeftSoft) {
                    menuSelection = 2;
                    showMenu();

                    refreshScreen();
                    return;
                }
                return;
            case 16:
                // Exit prompt. The left soft key saves settings and quits; any other key returns
                // to the main menu.
                if (keyLeftSoft) {
                    saveSettings();
                    state = 0;

                    GameMidlet.exit();
                    return;
                }

                state = 3;
                refreshScreen();
                return;
            case 32:
                // Fire starts the level that state 17 just unlocked.
                if (keyFire) {
                    stopMusic();
                    restartLevel();
                    refreshScreen();

                    return;
                }
                return;
            default:
                return;
        }

    }

    /**
     * Update action flags released by the player.
     *
     * @param keyCode direct platform key code
     */
    public final void keyReleased(int keyCode) {
        // Releasing a key clears the keyFlags bits that key set in handleKeyPress. handleInput
        // also clears all bits after reading them once.
        lastAction = 9999;
        if (Math.abs(keyCode) != 6 && Math.abs(keyCode) != 7) {
            lastAction = getGameAction(keyCode);
        }
        if (keyCode == 57) {
            keyFlags &= ~(64 | 32);
        } else if (keyCode == 51) {
            keyFlags &= ~(2 | 32);
        } else if (keyCode == 55) {
            keyFlags &= ~(64 | 4);
        } else if (keyCode == 49) {
            keyFlags &= ~(2 | 4);
        } else if (keyCode == 56 || lastAction == Canvas.DOWN) {
            keyFlags &= ~64;
        } else if (keyCode == 50 || lastAction == Canvas.UP) {
            keyFlags &= ~2;
        } else if (keyCode == 52 || lastAction == Canvas.LEFT) {
            keyFlags &= ~4;
        } else if (keyCode == 54 || lastAction == Canvas.RIGHT) {
            keyFlags &= ~32;
        } else if (keyCode == 53 || lastAction == Canvas.FIRE) {
            keyFlags &= ~256;
        }
        anyKeyDown = false;
        handleSoundMenuKey(keyCode);
        handleKeyRelease(keyCode);

    }

    /**
     * Fill a rectangle by repeating one sprite frame across it.
     */
    private static void tileSprite(Graphics g, int id, int frame, int x, int y, int width, int height) {
        // Repeats the frame in whole cells from the rectangle's top-left corner; the clip trims
        // the last row and column. Afterwards the clip is the full 128 by 128 screen again,
        // whatever it was before.
        int cellW = sprites[id].getWidth();
        int cellH = sprites[id].getHeight();
        
        g.setClip(x, y, width, height);
        for (int drawY = y; drawY < y + height; drawY += cellH) {
            for (int drawX = x; drawX < x + width; drawX += cellW) {
                sprites[id].setFrame(frame);
                sprites[id].setPosition(drawX, drawY);
                sprites[id].paint(g);
            }
        } g.setClip(0, 0, 128, 128);
    }

    /**
     * Top layer of paint, drawn after paintState and paintScreen. It handles only the splash
     * states, the title with its loading bar and the sound prompt, and each of these clears the
     * whole screen first.
     */
    private void paintOverlay(Graphics g) {
        switch (state) {
            case 1:
            case 2:
                g.setColor(COLOR_BLACK);
                g.fillRect(0, 0, 128, 128);
                if (splashImage != null) {
                    g.drawImage(splashImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                    return;
                }
                break;
            case 21:
                g.setColor(COLOR_BLACK);
                g.fillRect(0, 0, 128, 128);
                if (splashImage != null) {
                    g.drawImage(splashImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                }

                // The bar shows while images load, up to the second-to-last one.
                if (loadTotal > 0 && loadIndex < loadTotal - 1) {
                    g.setColor(COLOR_BLACK);
                    g.drawLine(13, 111, 115, 111);
                    g.drawLine(13, 120, 115, 120);
                    g.drawLine(12, 112, 12, 120);
                    g.drawLine(115, 112, 115, 120);
                    g.setColor(COLOR_WHITE);
                    g.fillRect(13, 112, 102, 8);
                    // Fixed point with 8 fraction bits: the load ratio scaled to 256 is multiplied
                    // by 96 * 256 and shifted back, giving a width of 0..96 px. With 8 images at
                    // index 3: 196608 / 1792 = 109, then 109 * 24576 >> 16 = 40 px.
                    int progressValue = (loadIndex << 8 << 8) / (loadTotal - 1 << 8) * 24576 >> 8 >> 8;
                    g.setColor(COLOR_DARK_RED);
                    g.fillRect(16, 113, progressValue, 6);
                    g.setColor(COLOR_ORANGE);
                    g.fillRect(16, 114, progressValue, 2);
                    g.setColor(COLOR_BLACK);
                    g.fillRect(16 + progressValue, 113, 96 - progressValue, 2);
                    g.setColor(COLOR_DARK_GRAY);
                    g.fillRect(16 + progressValue, 114, 96 - progressValue, 5);
                }
                break;
            // Sound prompt. Text "54" is centered on the screen, and texts "55" and "56" label the
            // left and right soft keys on the bottom line.
            case 25:
                // Sound on/off prompt
                
                g.setColor(COLOR_BLACK);
                g.fillRect(0, 0, 128, 128);

                g.setColor(COLOR_WHITE);
                drawCenteredText(loadText("54"), (128 - lineHeight) / 2, g);

                textBuffer.setLength(0);
                textBuffer.append(loadText("55"));
                drawLeftText(textBuffer.toString(), 128 - lineHeight - 1, g);

                textBuffer.setLength(0);
                textBuffer.append(loadText("56"));
                drawRightText(textBuffer.toString(), 128 - lineHeight - 1, g);
                return;
            default:
                break;
        }
    }

    /**
     * Middle layer for menus and for screens without the machine. States 22 and 23 draw the
     * machine again below the in-game menu, and state 24 draws only the settings, over the machine
     * that paintState already drew.
     */
    private void paintScreen(Graphics g) {
        switch (state) {
            case 3:
            case 4:
                drawBackground(g);
                drawMenuList(g);
                return;
            case 8:
            case 10:
            case 32:
                drawBackground(g);
                drawLevelColumns(g);
                return;
            case 11:
                drawGameBackground(g);
                drawParticles(g);
                drawHighlight(g);
                return;
            case 12:
                drawBackground(g);
                drawSettings(g);
                return;
            case 15:
                drawBackground(g);
                drawMessagePages(g);
                return;
            case 16:
                drawBackground(g);
                drawExitPrompt(g);
                break;
            case 22:
            case 23:
                drawGameBackground(g);
                drawSubmenuList(g);
                return;
            case 24:
                drawSettings(g);
                return;
            default:
                break;
        }
    }

    /**
     * Draws a 50 px wide label box in a bottom corner, at x 0 when left is true and at x 78
     * otherwise; it serves as a soft-key label. Its height is one text line plus 2 px plus half a
     * frame piece. Corner and edge pieces of sprites[4] frame the inner side, and the text is
     * centered in a clip set to the box.
     */
    private void drawTitleBox(Graphics g, String title, boolean left) {
        int boxW = sprites[4].getWidth();
        int boxH = sprites[4].getHeight();
        int uiHeight = lineHeight + 2 + boxH / 2;
        int boxX = left ? 0 : 78;
        g.setClip(0, 0, 128, 128);
        g.setColor(COLOR_BLACK);
        if (left) {
            g.fillRect(boxX, 128 - uiHeight + boxH, 50 - boxW, uiHeight - boxH);
            tileSprite(g, 4, 3, boxX, 128 - uiHeight, 50 - boxW, boxH);
            tileSprite(g, 4, 6, boxX + 50 - boxW, 128 - uiHeight + boxH, boxW, uiHeight - boxH);
            sprites[4].setFrame(4);
            sprites[4].setPosition(boxX + 50 - boxW, 128 - uiHeight);
            sprites[4].paint(g);
            // Clip to the box, less half a frame piece on its inner side, so drawCenteredText
            // centers the label on the visible part.
            g.setClip(boxX, 0, 50 - boxW / 2, 128);
        } else {
            g.fillRect(boxX + boxW, 128 - uiHeight, 50 - boxW, uiHeight);
            tileSprite(g, 4, 3, boxX + boxW, 128 - uiHeight, 50, boxH);
            tileSprite(g, 4, 2, boxX, 128 - uiHeight + boxH, boxW, uiHeight - boxH);
            sprites[4].setFrame(0);
            sprites[4].setPosition(boxX, 128 - uiHeight);
            sprites[4].paint(g);
            g.setClip(boxX + boxW / 2, 0, 50 - boxW / 2, 128);
        }
        g.setColor(COLOR_WHITE);
        drawCenteredText(title.toLowerCase(), 128 - uiHeight + boxH / 2 + 1, g);
        g.setClip(0, 0, 128, 128);
    }

    private void drawBackLabel(Graphics g) {
        // Label of the left soft key on page screens, from text "44".
        drawTitleBox(g, loadText("44"), true);
    }

    private void drawMessageBox(Graphics g, String message) {
        // Message box. It starts with the menu row's position and width, widens to fit a one-line
        // message, and is capped at the screen minus the frame. For example, with a 4 px frame
        // piece, an 80 px message gives 88 > 78, so the box is 88 wide at x 20. A 150 px message
        // gives 158 > 120, so the box becomes 120 wide at x 4.
        int boxX = menuX;
        int boxW = 128 - menuPad;
        int lh = lineHeight + 2;
        int edgeW = sprites[4].getWidth();
        int edgeH = sprites[4].getHeight();

        // Overwrites the shared wrappedLines, which page views also use.
        wrappedLines = wrapText(message, 122 - 2 * edgeW);

        int msgWidth = font.stringWidth(message) + 2 * edgeW;
        if (msgWidth > 128 - 2 * edgeW) { // Ширина сообщения больше ширины экрана
            boxX = edgeW;
            boxW = 128 - 2 * edgeW;
        } else if (msgWidth > boxW) { // Ширина сообщения превышает размер текстового поля
            boxX = (128 - msgWidth) / 2;
            boxW = msgWidth;
        }

        // Centered vertically by line count: 3 lines of 14 px give 42 px at y 43.
        int msgHeight = wrappedLines.size() * lh;
        int boxY = (128 - msgHeight) / 2;

        g.setClip(0, 0, 128, 128);

        g.setColor(COLOR_BLACK);
        g.fillRect(boxX, boxY, boxW, msgHeight);
        sprites[4].setFrame(0);
        // Corner pieces of sprites[4] sit just outside each corner, and the edges are tiled
        // between them.
        sprites[4].setPosition(boxX - edgeW, boxY - edgeH);
        sprites[4].paint(g);
        sprites[4].setFrame(4);
        sprites[4].setPosition(boxX + boxW, boxY - edgeH);
        sprites[4].paint(g);
        sprites[4].setFrame(1);
        sprites[4].setPosition(boxX - edgeW, boxY + msgHeight);
        sprites[4].paint(g);
        sprites[4].setFrame(5);
        sprites[4].setPosition(boxX + boxW, boxY + msgHeight);
        sprites[4].paint(g);

        tileSprite(g, 4, 3, boxX, boxY - edgeH, boxW, edgeH);
        tileSprite(g, 4, 7, boxX, boxY + msgHeight, boxW, edgeH);
        tileSprite(g, 4, 2, boxX - edgeW, boxY, edgeW, msgHeight);
        tileSprite(g, 4, 6, boxX + boxW, boxY, edgeW, msgHeight);

        g.setColor(COLOR_WHITE);
        String line;
        for (int i = 0, size = wrappedLines.size(); i < size; ++i) {
            line = (String) wrappedLines.elementAt(i);
            drawCenteredText(line, boxY + i * lh, g);
        }
    }

    private void drawBackground(Graphics g) {
        // Also sets menuX and menuPad, which drawRow, drawMessageBox and the menu lists read later
        // in the same paint.
        menuX = 25;
        menuPad = menuX * 2;
        g.setClip(0, 0, 128, 128);
        g.setColor(COLOR_BLACK);
        g.fillRect(0, 0, 128, 128);
        if (splashImage != null) {
            g.drawImage(splashImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Frames the rectangle from outside. Corner frames 0, 4, 1 and 5 of sprites[4] sit just beyond
     * each corner, and frames 3, 7, 2 and 6 are tiled along the top, bottom, left and right, so
     * the inner area stays width by height. With a title, a dark bar one row tall goes at the top
     * and the clip is left on the panel's columns.
     */
    private void drawPanel(Graphics g, String title, boolean hasTitle, int x, int y, int width, int height) {
        g.setClip(0, 0, 128, 128);
        g.setColor(COLOR_BLACK);
        g.fillRect(x, y, width, height);

        int boxW = sprites[4].getWidth();
        int boxH = sprites[4].getHeight();

        sprites[4].setFrame(0);
        sprites[4].setPosition(x - boxW, y - boxH);
        sprites[4].paint(g);
        sprites[4].setFrame(4);
        sprites[4].setPosition(x + width, y - boxH);
        sprites[4].paint(g);
        sprites[4].setFrame(1);
        sprites[4].setPosition(x - boxW, y + height);
        sprites[4].paint(g);
        sprites[4].setFrame(5);
        sprites[4].setPosition(x + width, y + height);
        sprites[4].paint(g);

        tileSprite(g, 4, 3, x, y - boxH, width, boxH);
        tileSprite(g, 4, 7, x, y + height, width, boxH);
        tileSprite(g, 4, 2, x - boxW, y, boxW, height);
        tileSprite(g, 4, 6, x + width, y, boxW, height);

        if (hasTitle) {
            g.setColor(COLOR_DARK_GRAY);
            g.fillRect(x, y, width, lineHeight + 4);
            g.setClip(x, 0, width, 128);

            textBuffer.setLength(0);
            textBuffer.append(title.toLowerCase());
            g.setColor(COLOR_WHITE);
            drawCenteredText(textBuffer.toString(), y + 2, g);
        }
    }

    private void drawRow(Graphics g, String left, String right, int yPos, boolean selected) {
        // Draws the left text flush left and the right text flush right in one row. A selected row
        // gets a dark fill with white lines above and below it.
        int rowStart = menuX;
        int rowWidth = 128 - menuPad;
        int rowHeight = lineHeight + 4;

        g.setClip(rowStart, 0, rowWidth, 128);
        g.setColor(COLOR_GRAY);

        if (selected) {
            g.setColor(COLOR_DARK_GRAY);
            g.fillRect(rowStart, yPos, rowWidth, rowHeight);
            g.setColor(COLOR_WHITE);
            g.drawLine(rowStart, yPos, rowStart + rowWidth, yPos);
            g.drawLine(rowStart, yPos + rowHeight, rowStart + rowWidth, yPos + rowHeight);
        }

        g.setClip(rowStart, 0, rowWidth, 128);
        drawLeftText(left, yPos + 2, g);
        drawRightText(right, yPos + 2, g);
    }

    private void drawLowerRow(Graphics g, String left, String right, int yPos, boolean selected) {
        drawRow(g, left.toLowerCase(), right.toLowerCase(), yPos, selected);
    }

    /**
     * Shows the current item in a one-row window with its neighbours above and below, drawn twice.
     * First they are drawn gray in a clip that reaches half a frame piece past the window, so the
     * neighbours peek out; then white, clipped to the window, so only the part inside is bright.
     * menuScroll shifts all three during the scroll animation.
     */
    private void drawMenuList(Graphics g) {
        Vector items = menuItems;
        int count = items.size();

        int rowHeight = lineHeight + 4;
        int menuHeight = rowHeight;
        int startY = (128 - menuHeight) / 2;
        drawPanel(g, loadText("30"), false, menuX, startY, 128 - menuPad, menuHeight);
        g.setColor(COLOR_DARK_GRAY);
        g.fillRect(menuX, startY, 128 - menuPad, menuHeight);

        // Neighbours wrap the same way as the key handling, skipping Continue when there is no
        // save.
        int next = menuSelection + 1;
        if (next >= count) {
            next = hasSave ? MENU_CONTINUE : MENU_NEW_GAME;
        }

        int prev = menuSelection - 1;
        int prevStart = hasSave ? MENU_CONTINUE : MENU_NEW_GAME;
        if (prev < prevStart) {
            prev = count - 1;
        }

        g.setClip(menuX, startY - sprites[4].getHeight() / 2, 128 - menuPad, menuHeight + sprites[4].getHeight());
        g.setColor(COLOR_GRAY);
        drawCenteredText(items.elementAt(prev).toString().toLowerCase(), startY + 2 + menuScroll - rowHeight, g);
        drawCenteredText(items.elementAt(next).toString().toLowerCase(), startY + 2 + menuScroll + rowHeight, g);
        drawCenteredText(items.elementAt(menuSelection).toString().toLowerCase(), startY + 2 + menuScroll, g);

        g.setClip(menuX, startY, 128 - menuPad, menuHeight);
        g.setColor(COLOR_WHITE);
        drawCenteredText(items.elementAt(prev).toString().toLowerCase(), startY + 2 + menuScroll - rowHeight, g);
        drawCenteredText(items.elementAt(next).toString().toLowerCase(), startY + 2 + menuScroll + rowHeight, g);
        drawCenteredText(items.elementAt(menuSelection).toString().toLowerCase(), startY + 2 + menuScroll, g);

        g.setClip(0, 0, 128, 128);
    }

    /**
     * Same drawing as drawMenuList, for the in-game menu, wrapping over all its items.
     */
    private void drawSubmenuList(Graphics g) {
        Vector items = submenuItems;
        int count = items.size();
        int rowHeight = lineHeight + 4;
        int menuHeight = rowHeight;
        int startY = (128 - menuHeight) / 2;
        drawPanel(g, loadText("30"), false, menuX, startY, 128 - menuPad, menuHeight);
        g.setColor(COLOR_DARK_GRAY);
        g.fillRect(menuX, startY, 128 - menuPad, menuHeight);

        int next = menuSelection + 1;
        if (next >= count) {
            next = 0;
        }

        int prev = menuSelection - 1;
        if (prev < 0) {
            prev = count - 1;
        }

        g.setClip(menuX, startY - sprites[4].getHeight() / 2, 128 - menuPad, menuHeight + sprites[4].getHeight());
        g.setColor(COLOR_GRAY);
        drawCenteredText(items.elementAt(prev).toString().toLowerCase(), startY + 2 + menuScroll - rowHeight, g);
        drawCenteredText(items.elementAt(next).toString().toLowerCase(), startY + 2 + menuScroll + rowHeight, g);
        drawCenteredText(items.elementAt(menuSelection).toString().toLowerCase(), startY + 2 + menuScroll, g);

        g.setClip(menuX, startY, 128 - menuPad, menuHeight);
        g.setColor(COLOR_WHITE);
        drawCenteredText(items.elementAt(prev).toString().toLowerCase(), startY + 2 + menuScroll - rowHeight, g);
        drawCenteredText(items.elementAt(next).toString().toLowerCase(), startY + 2 + menuScroll + rowHeight, g);
        drawCenteredText(items.elementAt(menuSelection).toString().toLowerCase(), startY + 2 + menuScroll, g);

        g.setClip(0, 0, 128, 128);
    }

    private void drawMessagePages(Graphics g) {
        int startIndex = pageIndex * linesPerPage;
        int count = wrappedLines.size();
        int lh = lineHeight + 1;
        int remaining = count - startIndex;
        int boxY = sprites[4].getHeight() + 2;
        int boxX = sprites[4].getWidth() + 2;
        int textH = linesPerPage * lh + 2;
        if (remaining < linesPerPage) {
            textH = remaining * lh;
        }
        textH += 4;
        int titleH = 4 + (lineHeight + 4);
        int boxH = textH + titleH;

        g.setClip(0, 0, 128, 128);
        g.setColor(COLOR_BLACK);
        g.fillRect(boxX, boxY, 128 - 2 * boxX, boxH);
        drawPanel(g, loadText("35"), true, boxX, boxY, 128 - 2 * boxX, boxH);

        g.setClip(boxX, 0, 128 - 2 * boxX, 128);
        g.setColor(COLOR_WHITE);
        String line;
        for (int i = startIndex, end = startIndex + linesPerPage; i < count && i < end; ++i) {
            line = (String) wrappedLines.elementAt(i);
            drawCenteredText(line, boxY + titleH + (i - startIndex) * lh, g);
        }

        drawBackLabel(g);
        // A counter such as "2/3" appears in the right corner only when there is more than one
        // page.
        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawTitleBox(g, textBuffer.toString(), false);
        }
    }

    /**
     * Three settings rows (vibration, music, sound) in a titled panel, centered vertically, with
     * soft-key labels "44" and "43" below.
     */
    private void drawSettings(Graphics g) {
        int rowHeight = lineHeight + 4;
        drawBackLabel(g);
        drawTitleBox(g, loadText("43"), false);

        g.setClip(menuX, 0, 128 - menuX, 128);
        int rowsHeight = 3 * rowHeight;
        int titleH = 4 + lineHeight + 4;
        int menuHeight = rowsHeight + (titleH + 4);
        int startY = (128 - menuHeight) / 2;
        drawPanel(g, loadText("34"), true, menuX, startY, 128 - menuPad, menuHeight);
        startY += titleH;

        g.setColor(COLOR_GREEN);
        // A row is selected when its y lies in curY..curY + rowHeight. Since curY is one pixel
        // above row buttonIndex, only that row qualifies; the next row starts one pixel past the
        // range.
        int curY = startY + buttonIndex * rowHeight - 1;
        g.setColor(COLOR_GRAY);
        String vibration = vibrationOn ? loadText("45") : loadText("46");
        drawLowerRow(g, loadText("40"), vibration, startY, startY >= curY && startY <= curY + rowHeight);
        startY += rowHeight;

        if (musicOn) {
            drawLowerRow(g, loadText("41"), musicVolume + "%", startY, startY >= curY && startY <= curY + rowHeight);
        } else {
            drawLowerRow(g, loadText("41"), loadText("46"), startY, startY >= curY && startY <= curY + rowHeight);
        }
        startY += rowHeight;

        if (soundOn) {
            drawLowerRow(g, loadText("42"), sfxVolume + "%", startY, startY >= curY && startY <= curY + rowHeight);
            return;
        }
        drawLowerRow(g, loadText("42"), loadText("46"), startY, startY >= curY && startY <= curY + rowHeight);
    }

    private void drawHighlight(Graphics g) {
        // Two nested red rectangles mark the chosen column while it grows in state 11.
        g.setColor(COLOR_RED);
        g.drawRect(slideX, 0, slideCellWidth - 1, 127);
        g.drawRect(slideX + 1, 1, slideCellWidth - 3, 125);
    }

    private void drawLevelColumns(Graphics g) {
        // Frame i shows column i bright and frame i + 3 shows it dim, so only the chosen level's
        // column is bright. A column above unlockedLevel gets images[3] centered over it. The
        // outline blinks 5 ticks on and 5 off while frameCounter advances in state 10; elsewhere
        // it stays as frameCounter left it.
        g.setClip(0, 0, 128, 128);
        g.setColor(COLOR_BLACK);
        g.fillRect(0, 0, 128, 128);

        if (difficulty == 0) {
            sprites[7].setFrame(0);
        } else {
            sprites[7].setFrame(3);
        }
        sprites[7].setPosition(0, 0);
        sprites[7].paint(g);

        if (difficulty == 1) {
            sprites[7].setFrame(1);
        } else {
            sprites[7].setFrame(4);
        }
        sprites[7].setPosition(slideCellWidth, 0);
        sprites[7].paint(g);

        if (difficulty == 2) {
            sprites[7].setFrame(2);
        } else {
            sprites[7].setFrame(5);
        }
        sprites[7].setPosition(slideCellWidth * 2, 0);
        sprites[7].paint(g);

        if (difficulty == 1 && unlockedLevel < 1) {
            g.drawImage(images[3], slideCellWidth + slideCellWidth / 2, 64, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (difficulty == 2 && unlockedLevel < 2) {
            g.drawImage(images[3], 2 * slideCellWidth + slideCellWidth / 2, 64, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (frameCounter % 10 < 5) {
            g.setColor(COLOR_RED);
            g.drawRect(difficulty * slideCellWidth, 0, slideCellWidth - 1, 127);
            g.drawRect(difficulty * slideCellWidth + 1, 1, slideCellWidth - 3, 125);
        }
    }

    private void drawExitPrompt(Graphics g) {
        // Quit question from text "6", with the two soft keys labelled by "55" and "56".
        drawMessageBox(g, loadText("6"));
        drawTitleBox(g, loadText("55"), true);

        drawTitleBox(g, loadText("56"), false);
    }

    /**
     * Bottom layer of paint. Every play-related state draws the machine, then the message or page
     * of that state.
     */
    private void paintState(Graphics g) {
        switch (state) {
            case 5:
            case 6:
            case 7:
            case 22:
            case 24:
            case 26:
                drawGameBackground(g);
                return;
            case 17:
                drawGameBackground(g);
                drawLevelComplete(g);
                return;
            case 18:
                drawGameBackground(g);
                drawLevelGoal(g);
                return;
            case 19:
                drawGameWon(g);
                return;
            case 20:
                drawGameBackground(g);
                drawGameOver(g);
                return;
            case 27:
                drawGameBackground(g);
                drawBonusOffer(g);
                return;
            case 29:
                drawGameBackground(g);
                drawBonusResult(g);
                return;
            case 30:
                drawGameBackground(g);
                drawSpinMessage(g);
                break;
            case 31:
                drawGameBackground(g);
                drawHelpPages(g);
                return;
            default:
                break;
        }

    }

    private void drawGameBackground(Graphics g) {
        // Machine first, then the slide panel while it is not hidden, then particles on top.
        g.setClip(0, 0, 128, 128);
        drawMachine(g);
        if (slideState != 0) {
            drawSlideLayer(g);
        }
        drawParticles(g);
    }

    private void drawLevelComplete(Graphics g) {
        g.setColor(COLOR_GRAY);
        drawMessageBox(g, loadText("52"));
    }

    private void drawLevelGoal(Graphics g) {
        // Text "1" followed by the level's target, for example 500 on level 0.
        g.setColor(COLOR_GRAY);

        int points = getTargetCredits();
        drawMessageBox(g, loadText("1") + " " + points + "!");
    }

    /**
     * Same paging as drawMessagePages but without a title. The page counter sits in the left
     * corner, and the right corner shows label "33".
     */
    private void drawHelpPages(Graphics g) {
        int startIndex = pageIndex * linesPerPage;
        int count = wrappedLines.size();
        int lh = lineHeight + 1;
        int remaining = count - startIndex;
        int boxY = sprites[4].getHeight() + 2;
        int boxX = sprites[4].getWidth() + 2;
        int textH = linesPerPage * lh + 2;
        if (remaining < linesPerPage) {
            textH = remaining * lh;
        }
        textH += 4;

        g.setClip(0, 0, 128, 128);
        g.setColor(COLOR_BLACK);
        g.fillRect(boxX, boxY, 128 - boxX - boxX, textH);
        drawPanel(g, "", false, boxX, boxY, 128 - boxX - boxX, textH);

        g.setClip(boxX, 0, 128 - boxX - boxX, 128);
        g.setColor(COLOR_WHITE);
        String line;
        for (int i = startIndex, end = startIndex + linesPerPage; i < count && i < end; ++i) {
            line = (String) wrappedLines.elementAt(i);
            drawCenteredText(line, boxY + 4 + (i - startIndex) * lh, g);
        }

        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawTitleBox(g, textBuffer.toString(), true);
        }

        drawTitleBox(g, loadText("33"), false);
    }

    /**
     * Won screen over the title background, with a right-corner label to leave.
     */
    private void drawGameWon(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, 128, 128);
        drawMessageBox(g, loadText("53").toLowerCase());

        textBuffer.setLength(0);
        textBuffer.append(loadText("33"));
        drawTitleBox(g, textBuffer.toString().toLowerCase(), false);
    }

    /**
     * Game-over message over the machine, with a right-corner label to leave.
     */
    private void drawGameOver(Graphics g) {
        g.setClip(0, 0, 128, 128);
        drawMessageBox(g, loadText("51").toLowerCase());

        textBuffer.setLength(0);
        textBuffer.append(loadText("33"));
        drawTitleBox(g, textBuffer.toString().toLowerCase(), false);
    }

    private void drawSpinMessage(Graphics g) {
        // messageType 0..3 picks texts "5", "4", "3" and "2". updateGameState subState 0 sets them
        // for a winning streak, a losing streak, credits near the target and credits nearly gone.
        g.setColor(COLOR_GRAY);
        switch (messageType) {
            case 0:
                drawMessageBox(g, loadText("5"));
                return;
            case 1:
                drawMessageBox(g, loadText("4"));
                return;
            case 2:
                drawMessageBox(g, loadText("3"));
                return;
            case 3:
                drawMessageBox(g, loadText("2"));
                break;
            default:
                break;
        }
    }


    /**
     * The three layers each switch on state and draw nothing for states they do not handle. Their
     * order matters only where two of them draw, as in states 22 and 24.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        paintState(g);
        paintScreen(g);
        paintOverlay(g);
    }

    /**
     * Values used when no stored settings can be read: sound and music on at 25% and 50%,
     * vibration on, only level 0 unlocked.
     */
    private static void loadSettingsDefaults() {
        soundOn = true;
        sfxVolume = 25;
        musicOn = true;
        musicVolume = 50;
        vibrationOn = true;
        unlockedLevel = 0;
    }

    private static void openSettingsStore() {
        // Creates store A if needed and, when it is empty, writes one record with the current
        // values, which gets id 1. The layout is sound on, effect volume byte, music on, music
        // volume byte, vibration on, then unlockedLevel as an int; loadSettings and saveSettings
        // use the same order.
        try {
            settingsStore = RecordStore.openRecordStore(RECORD_SETTINGS, true);
            if (settingsStore.getNumRecords() == 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeBoolean(soundOn);
                dos.writeByte(sfxVolume);
                dos.writeBoolean(musicOn);
                dos.writeByte(musicVolume);
                dos.writeBoolean(vibrationOn);
                dos.writeInt(unlockedLevel);
                settingsStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            }
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void loadSettings() {
        // Reads the first record found. If the store is missing or the read fails, defaults are
        // applied and written to a new store.
        boolean loadStatus = true;
        try {
            settingsStore = RecordStore.openRecordStore(RECORD_SETTINGS, false);
            RecordEnumeration os = settingsStore.enumerateRecords(null, null, false);
            int id = os.nextRecordId();
            byte[] data = settingsStore.getRecord(id);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            soundOn = dis.readBoolean();
            sfxVolume = dis.readByte();
            musicOn = dis.readBoolean();
            musicVolume = dis.readByte();
            vibrationOn = dis.readBoolean();
            unlockedLevel = dis.readInt();
            settingsStore.closeRecordStore();
        } catch (Exception e) {
            loadStatus = false;
        }
        if (!loadStatus) {
            loadSettingsDefaults();
            openSettingsStore();
        }
    }

    private static void saveSettings() {
        // Overwrites record 1. It does nothing when store A does not exist yet, because the store
        // is opened without creating it.
        try {
            settingsStore = RecordStore.openRecordStore(RECORD_SETTINGS, false);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(soundOn);
            dos.writeByte(sfxVolume);
            dos.writeBoolean(musicOn);
            dos.writeByte(musicVolume);
            dos.writeBoolean(vibrationOn);
            dos.writeInt(unlockedLevel);
            settingsStore.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void writeGameState(DataOutputStream dos) throws IOException {
        // Order must match readGameState field by field: difficulty, subState, four reel stops, 4
        // x 9 reel symbols, four hold flags, credits, totalWon and bet.
        dos.writeInt(difficulty);
        dos.writeByte(subState);
        for (int i = 0; i < 4; ++i) {
            dos.writeInt(reelStops[i]);
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < SYMBOL_COUNT; ++j) {
                dos.writeInt(reelSymbols[i][j]);
            }
        }
        for (int i = 0; i < 4; ++i) {
            dos.writeBoolean(heldReels[i]);
        }
        dos.writeInt(credits);
        dos.writeInt(totalWon);
        dos.writeInt(bet);
    }

    private void saveGame() {
        // Deleting first keeps at most one record in store C. If writing fails, the half-made
        // store is deleted, so hasSavedGame reports no save.
        deleteSaveStore();
        try {
            saveStore = RecordStore.openRecordStore(RECORD_SAVE, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            writeGameState(dos);
            saveStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            deleteSaveStore();
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    private static void deleteSaveStore() {
        try {
            RecordStore.deleteRecordStore(RECORD_SAVE);
        } catch (Exception e) {
        }
    }

    private void readGameState(DataInputStream dis) throws IOException {
        // loadLevel runs as soon as the difficulty is known. It loads that level's images and
        // calls initGame, which resets credits, reels and holds, so the saved values must be read
        // after it to survive. Play resumes waiting for input in state 6.
        difficulty = dis.readInt();
        loadLevel();
        subState = dis.readByte();
        for (int i = 0; i < 4; ++i) {
            reelStops[i] = dis.readInt();
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < SYMBOL_COUNT; ++j) {
                reelSymbols[i][j] = dis.readInt();
            }
        }
        for (int i = 0; i < 4; ++i) {
            heldReels[i] = dis.readBoolean();
        }
        credits = dis.readInt();
        totalWon = dis.readInt();
        bet = dis.readInt();
        state = 6;
    }

    private void loadGame() {
        // prepareLevel stops the music and sets up the current level first, and readGameState then
        // sets up the saved one. If reading fails, the freshly prepared level remains, in state
        // 10.
        prepareLevel();
        try {
            saveStore = RecordStore.openRecordStore(RECORD_SAVE, false);
            RecordEnumeration os = saveStore.enumerateRecords(null, null, false);
            int id = os.nextRecordId();
            byte[] data = saveStore.getRecord(id);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            readGameState(dis);
            saveStore.closeRecordStore();
        } catch (Exception ex) {
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    private static boolean hasSavedGame() {
        // Opening without create throws when store C does not exist, which counts as no save.
        boolean result;
        try {
            saveStore = RecordStore.openRecordStore(RECORD_SAVE, false);
            result = (saveStore.enumerateRecords(null, null, false).numRecords() > 0);
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        } catch (Exception ex) {
            result = false;
        }
        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        saveStore = null;
        System.gc();
        return result;
    }

    private void clearHighScores() {
        highScoreNames.removeAllElements();
        highScores.removeAllElements();
    }

    private void loadDefaultScores() {
        // Five placeholder entries. loadHighScores replaces them when store B has records.
        clearHighScores();
        addHighScore("player", 1000);
        addHighScore("player", 5000);
        addHighScore("player", 10000);
        addHighScore("player", 15000);
        addHighScore("player", 20000);
        sortScores(highScores, highScoreNames);
    }

    private void addHighScore(String name, int score) {
        highScoreNames.addElement(name);
        highScores.addElement(new Integer(score));
    }

    private static void swapScores(Vector s, Vector n, int sIndex1, int sIndex2) {
        // Exchanges the entries at both indexes in the score and name vectors together, so pairs
        // stay matched.
        Integer scoreObj1 = (Integer) s.elementAt(sIndex1),
                scoreObj2 = (Integer) s.elementAt(sIndex2);
        String nameStr1 = (String) n.elementAt(sIndex1),
                nameStr2 = (String) n.elementAt(sIndex2);
        scoreObj1 = new Integer(scoreObj1.intValue());
        nameStr1 = new String(nameStr1);
        s.setElementAt(scoreObj2, sIndex1);
        n.setElementAt(nameStr2, sIndex1);
        s.setElementAt(scoreObj1, sIndex2);
        n.setElementAt(nameStr1, sIndex2);
        System.gc();
    }

    private void sortScores(Vector scoreList, Vector nameList) {
        // Exchange sort, highest score first: each later entry larger than position i is swapped
        // into it, with its name. [1000, 5000, 20000] becomes [5000, 1000, 20000], then [20000,
        // 1000, 5000], and finally [20000, 5000, 1000]. Entries past the fifth are then dropped.
        for (int i = 0; i < scoreList.size() - 1; ++i) {
            for (int j = i + 1; j < scoreList.size(); ++j) {
                Integer o1 = (Integer) scoreList.elementAt(i),
                        o2 = (Integer) scoreList.elementAt(j);
                if (o2.intValue() > o1.intValue()) {
                    swapScores(scoreList, nameList, i, j);
                }
            }
        }
        if (scoreList.size() > 5) {
            do {
                scoreList.removeElementAt(5);
                nameList.removeElementAt(5);
            } while (scoreList.size() > 5);
        }
    }

    private void loadHighScores() {
        // Each record holds a UTF name followed by an int score. The defaults are cleared only
        // when the store has records, so a missing or empty store leaves them in place.
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore(RECORD_SCORES, false);
            if (rs.getNumRecords() > 0) {
                clearHighScores();
                try {
                    RecordEnumeration os = rs.enumerateRecords(null, null, false);
                    do {
                        int id = os.nextRecordId();
                        byte[] data = rs.getRecord(id);
                        bais = new ByteArrayInputStream(data);
                        dis = new DataInputStream(bais);
                        dis.reset();
                        String scoreName = dis.readUTF();
                        int scoreValue = dis.readInt();
                        addHighScore(scoreName, scoreValue);
                        bais = null;
                        dis = null;
                    } while (os.hasNextElement());
                    System.gc();
                    sortScores(highScores, highScoreNames);
                } catch (RecordStoreNotOpenException e) {
                }
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ignored) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ignored) {
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
    }

    private static void clearArray(Object[] arr) {
        // Nulls every slot, here the particle images, so their memory can be reclaimed.
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = null;
        }
    }

    private static void clearSlots(int[] arr) {
        // Marks every slot free with -1979, the value countFilledSlots and spawnParticle test for.
        for (int i = 0, n = arr.length; i < n; ++i) {
            arr[i] = -1979;
        }
    }

    private static int countFilledSlots(int[] arr) {
        // Counts slots that do not hold -1979.
        int count = 0;
        for (int i : arr) {
            if (i != -1979) {
                ++count;
            }
        }
        return count;
    }

    private static int indexOfValue(int[] arr, int value) {
        // Returns the first index holding value, or -1979 when no slot holds it.
        for (int i = 0, n = arr.length; i < n; ++i) {
            if (arr[i] == value) {
                return i;
            }
        }
        return -1979;
    }

    private static void swapInts(int[] arr, int indexA, int indexB) {
        int tmp = arr[indexA];
        arr[indexA] = arr[indexB];
        arr[indexB] = tmp;
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static Image loadImage(String name) {
        // Collects garbage around the load and returns null when the image cannot be created, so a
        // missing file shows up as a null slot.
        Image img = null;
        collectGarbage();
        try {
            img = Image.createImage(name);
        } catch (Throwable t) {
        }
        collectGarbage();
        return img;
    }

    private static Sprite createSprite(Image srcImage, int framesX, int framesY) {
        // Splits the image into equal frames; for example, a 108 px wide strip with 9 frames gives
        // 12 px frames. A null image or a failing Sprite gives null.
        Sprite sprite = null;
        try {
            int frameWidth = srcImage.getWidth() / framesX;
            int frameHeight = srcImage.getHeight() / framesY;
            sprite = new Sprite(srcImage, frameWidth, frameHeight);
        } catch (Exception e) {
        }
        return sprite;
    }

    private static Vector wrapText(String text, int width) {
        // Greedy wrap on spaces. A trailing space ensures the last word is measured. A line is
        // emitted when the next word would pass width, or when a token is exactly "\n". For width
        // 100 and words 40, 40 and 30 px wide, the running width goes 47, 94, and then 94 + 30 >
        // 100 breaks before the third word.
        Vector lines = new Vector();
        text = text.concat(" ");
        int start = 0;
        int end = 0;
        int lineWidth = 0;
        int index;
        while ((index = text.indexOf(" ", start)) != -1) {
            int wWidth = font.stringWidth(text.substring(start, index));
            if (lineWidth + wWidth > width || text.substring(start, index).equals("\n")) {
                if (!text.substring(end, start).trim().equals("")) {
                    lines.addElement(text.substring(end, start));
                }
                if (text.substring(start, index).equals("\n")) {
                    end = index;
                } else {
                    end = start;
                }
                lineWidth = 0;
            }
            start = index + 1;
            // Each word counts its own width plus 7 px for the space after it.
            lineWidth += wWidth + 7;
        }
        // Whatever remains after the last break becomes the final line, unless it is blank.
        if (!text.substring(end, start).trim().equals("")) {
            lines.addElement(text.substring(end, start));
        }
        return lines;
    }

    private boolean loadTextFile(String resourceName) {
        // Reads the resource char by char with the platform default encoding, turns it back into
        // bytes with the same encoding, and decodes those bytes as UTF-8 with decodeUtf8.
        // textBuffer holds the decoded text, which is empty when reading failed; the return value
        // tells the two cases apart.
        boolean result = false;
        textBuffer.setLength(0);
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(resourceName);
            InputStreamReader isr = new InputStreamReader(is);
            int ch;
            while ((ch = isr.read()) != -1) {
                textBuffer.append((char) ch);
            }
            result = true;
            collectGarbage();
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        String tmp = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(tmp);
        collectGarbage();
        return result;
    }

    private static String replaceAll(String source, String oldString, String newString) {
        // Replaces every occurrence from left to right. Inserted text is not searched again,
        // because the search continues after each match.
        StringBuffer sb = new StringBuffer();
        int index;
        while ((index = source.indexOf(oldString)) != -1) {
            sb.append(source.substring(0, index)).append(newString);
            source = source.substring(index + oldString.length());
        }
        sb.append(source);
        return sb.toString();
    }

    private static int randomInt(int max) {
        // nextInt() may be negative, so the result lies in -(max - 1)..max - 1. randomInt(2) gives
        // -1, 0 or 1 for the shake offset.
        return random.nextInt() % max;
    }

    private static int randomBelow(int max) {
        // Result lies in 0..max - 1, so max must be at least 1.
        return Math.abs(random.nextInt() % max);
    }

    private void playSound(int index) {
        // The previous effect is stopped and released before the new one starts. Gain uses integer
        // division first: a volume of 25 gives 2 * 25 = 50, 45 gives 100, and 100 gives 250.
        if (!soundOn) {
            return;
        }
        byte[] sound = getSoundData(index);
        try {
            if (sfxPlayer != null) {
                sfxPlayer.stop();
                sfxPlayer.release();
                sfxPlayer = null;
            }
            sfxPlayer = new Sound(sound, Sound.FORMAT_TONE);
            sfxPlayer.init(sound, Sound.FORMAT_TONE);
            sfxPlayer.setGain(sfxVolume / 10 * 25);
            sfxPlayer.play(1);
        } catch (Exception e) {
        }
    }

    private void playMusic(String name, int loopCount) {
        // Does nothing with music off. A loop count of -1 repeats the track until stopped, and any
        // failure leaves no music playing.
        if (!musicOn) {
            return;
        }
        stopMusic();
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            setVolume(musicVolume);
            musicPlayer.setLoopCount(loopCount);
            musicPlayer.start();
        } catch (Exception e) {
        }
    }

    private void setVolume(int value) {
        // Applies a 0..100 level to the current player, if there is one.
        if (musicPlayer != null) {
            VolumeControl volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(value);
        }
    }

    private boolean isMusicPlaying() {
        // For the defined Player states, only STARTED (400) keeps every bit of 400, so this is
        // true only while music is playing.
        if (musicPlayer == null) {
            return false;
        }
        int playerState = musicPlayer.getState();
        return (playerState & 400) == 400;
    }

    private static void vibrate(int ms) {
        // Buzzes at intensity 100 for ms milliseconds when vibration is on. Failures are ignored.
        if (vibrationOn) {
            try {
                DeviceControl.startVibra(100, ms);
            } catch (Exception e) {
            }
        }

    }

    public final void stopMusic() {
        // Stops, frees and closes the player and then drops it, so the next playMusic starts from
        // a fresh player.
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                collectGarbage();
            }

        } catch (Exception ignore) {
        }

    }

    private void initSlotMachine() {
        // Builds the high-score screen sized to the font. machineHeight is 74 rounded down to
        // whole lines (72 for a 12 px line) and is centered vertically inside the 96 px panel
        // column. The setters place its title, body, footer and input box relative to that area.
        panelWidth = 128 - 2 * marginX;

        int machineHeight = 74 / lineHeight * lineHeight;
        slotMachine = new SlotMachine("SlotMachine",
                this,
                font,
                -6,
                -7,
                1,
                marginX,
                (128 - machineHeight) / 2,
                panelWidth,
                machineHeight,
                getWidth(),
                getHeight());

        slotMachine.setTitleX(marginX + 2);
        slotMachine.setBodyY(slotMachine.top + lineHeight + 3 + 1);
        slotMachine.setBodyX(marginX + 2);
        slotMachine.setFooterY(slotMachine.bodyTop + (getReelCount() << 1) + font.getHeight() + 2);
        slotMachine.textColor = COLOR_WHITE;
        slotMachine.highlightColor = COLOR_WHITE;
        slotMachine.inputX = marginX + 10;
        slotMachine.inputTop = (128 - machineHeight) / 2 + 3 * font.getHeight() + lineHeight + 3;
        slotMachine.inputWidth = panelWidth - 20;
        slotMachine.inputColor = COLOR_DARK_GRAY;
    }

    public final void drawHighScorePanel(Graphics g) {
        // Background and a titled panel sized to the same machineHeight as initSlotMachine, plus 4
        // px and a title row. White is left as the current color.
        int machineHeight = 74 / lineHeight * lineHeight;
        machineHeight += 4;

        int menuHeight = machineHeight + (4 + (lineHeight + 4));
        int menuTop = (128 - menuHeight - (lineHeight + 2)) / 2;

        drawBackground(g);
        drawPanel(g, loadText("47"), true, marginX, menuTop, panelWidth, menuHeight);

        g.setColor(COLOR_WHITE);
        g.setClip(0, 0, 128, 128);
    }

    public final void drawFrameBox(Graphics g, int x, int y, int width, int height) {
        // Filled box with a gray outline, both 15 px narrower than width. White is left as the
        // current color.
        g.setColor(COLOR_DARK_GRAY);
        g.fillRect(x + 1, y + 2, width - 16, height - 3);
        g.setColor(COLOR_GRAY);
        g.drawRect(x, y + 1, width - 15, height - 2);
        g.setColor(COLOR_WHITE);
    }



    public final void drawLeftButton(Graphics g, String label) {
        // Left and right soft-key labels, the same corner boxes as on this canvas's screens.
        drawTitleBox(g, label, true);
    }

    public final void drawRightButton(Graphics g, String label) {
        drawTitleBox(g, label, false);
    }

    public final void drawSelectBox(Graphics g, int x, int y, int width, int height, boolean hasSelection, boolean isSelected) {
        // Fill color shows the row's status: dark gray when selected, cyan when only hasSelection
        // is true, black otherwise. A selected row also gets white lines. The color left for the
        // caller's text is gray for a plain row and white otherwise.
        if (isSelected) {
            g.setColor(COLOR_DARK_GRAY);
        } else if (hasSelection) {
            g.setColor(COLOR_DARK_CYAN);
        } else {
            g.setColor(COLOR_BLACK);
        }

        g.fillRect(x, y, width, height - 3);

        if (isSelected) {
            g.setColor(COLOR_WHITE);
            g.drawLine(x, y, x + width, y);
            g.drawLine(x, y + height - 3, x + width, y + height - 3);
        }

        if (!hasSelection && !isSelected) {
            g.setColor(COLOR_GRAY);
            return;
        }
        g.setColor(COLOR_WHITE);

    }

    public final int getReelCount() {
        // Fixed counts of 3. initSlotMachine uses getReelCount to place the footer.
        return 3;
    }

    public final int getPaylineCount() {
        return 3;
    }

    public final int getSpinCount() {
        return 3;
    }

    public final String getMenuLabel(int index) {
        // Maps indexes 0..12 to text keys through the cached getText. Any other index gives null.
        switch (index) {
            case 0:
                return getText("29");
            case 1:
                return getText("28");
            case 2:
                return getText("27");
            case 3:
                return getText("26");
            case 4:
                return getText("25");
            case 5:
                return getText("24");
            case 6:
                return getText("23");
            case 7:
                return getText("22");
            case 8:
                return getText("21");
            case 9:
                return getText("20");
            case 10:
                return getText("44");
            case 11:
                return getText("19");
            case 12:
                return getText("18");
            default:
                return null;
        }
    }

    public final void returnToMenu() {
        // Shows this canvas again, drops the high-score screen, and opens the main menu on its
        // high-score entry.
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        slotMachine = null;
        collectGarbage();
        menuSelection = 4;
        showMenu();
    }

    private static void clearGameKind() {
        // -1979 is the "no mini-game" value tested by isBonusGameRunning and startBonusGame.
        gameKind = -1979;
    }

    private void startBonusGame(int gameType) {
        // A new mini-game is ignored while one runs. Otherwise it loads that kind's text
        // "/q0.d".."/q2.d", rolls its goal and prize, fills the placeholders, and pages the text
        // for state 27.
        if (gameKind != -1979) {
            return; // Another game is currently running
        }
        gameKind = gameType;
        // Game kind 2 is not used on the easy machine
        if (difficulty == 0 && gameKind == 2) {
            gameKind = 0;
        }
        gameWon = false;
        wrappedLines = null;
        System.gc();
        loadTextFile("/q" + gameKind + ".d");
        spinCount = 0;
        matchCount = 0;
        gameOneTotal = 0;
        matchedSymbol = -1;

        // Determine number of spins
        attempts = randomBelow(10 / (difficulty == 0 ? 2 : 1)) + 2;
        countToWin = 0;
        moneyToWin = 0;
        fruitIndex = 0;
        bonus = 0;
        lostMoney = 0;
        switch (gameKind) {
            case 0:
                // Kind 0. With attempts 6, countToWin is 1..3, say 2. The bonus is 4 times (maxBet
                // + 0..4); with maxBet 3 and a roll of 1 that is 16, and lostMoney is 16 / 3 or 16
                // / 4, so 5 or 4. On level 0 the goal becomes 2 / 3 = 0, raised to 1, and the loss
                // is halved.
                countToWin = randomBelow(attempts / 2) + 1;
                fruitIndex = randomBelow(SYMBOL_COUNT);
                bonus = countToWin << 1;
                bonus *= getMaxBet() + randomBelow(5);
                lostMoney = bonus / (randomBelow(2) + 3);
                if (difficulty == 0) {
                    countToWin = countToWin / 3 + (countToWin / 3 == 0 ? 1 : 0);

                    lostMoney /= 2;
                }
                break;
            case 1:
                // Kind 1. On level 1 (step 5) with 4 attempts and a roll of 3, moneyToWin is 5 * 4
                // * 3 = 60. The bonus is 120 or 180, and lostMoney is that bonus divided by 4 or
                // 5.
                moneyToWin = getBetStep();
                moneyToWin *= attempts;
                moneyToWin *= randomBelow(10) + 1;
                bonus = moneyToWin * (randomBelow(2) + 2);
                lostMoney = bonus / (randomBelow(2) + 4);
                if (difficulty == 0) {
                    moneyToWin = moneyToWin / 3 + (moneyToWin / 3 == 0 ? 1 : 0);

                    lostMoney /= 2;
                }
                break;
            case 2:
                // Kind 2. On level 2 with maxBet 30 and fruit 4 (multiplier 15), the bonus is 30 *
                // 3 * 15 = 1350, and lostMoney is 1350 / 30 or 1350 / 31, so 45 or 43.
                fruitIndex = randomBelow(SYMBOL_COUNT);
                bonus = getMaxBet();
                bonus *= 3;
                bonus *= getPayMultiplier(fruitIndex);
                lostMoney = bonus / (randomBelow(2) + getMaxBet());
                break;
            default:
                break;
        }
        // The charge is at least 1, so failing a mini-game takes credits.
        if (lostMoney <= 0) {
            lostMoney = 1;
        }
        String message = textBuffer.toString();
        message = replaceAll(message, TEXT_PLACEHOLDER_ATTEMPTS, "" + attempts);
        message = replaceAll(message, TEXT_PLACEHOLDER_COUNT_TO_WIN, "" + countToWin);
        message = replaceAll(message, TEXT_PLACEHOLDER_MONEY_TO_WIN, "" + moneyToWin);
        message = replaceAll(message, TEXT_PLACEHOLDER_FRUIT_NAME, getFruitName(fruitIndex));
        message = replaceAll(message, TEXT_PLACEHOLDER_BONUS, "" + bonus);
        message = replaceAll(message, TEXT_PLACEHOLDER_LOST, "" + lostMoney);
        textBuffer.setLength(0);
        textBuffer.append(message);

        int lh = lineHeight + 1;
        int frameW = 2 * sprites[4].getWidth();
        linesPerPage = (128 - (sprites[4].getHeight() + 2 * lh) - (lineHeight + sprites[4].getHeight() + 4)) / lh - 1;
        wrappedLines = wrapText(textBuffer.toString(), 122 - frameW);
        pageCount = wrappedLines.size() / linesPerPage + (wrappedLines.size() % linesPerPage > 0 ? 1 : 0);
        pageIndex = 0;
        // The offer appears through updateTransitions once no slide animation is running.
        nextState = 27; // mini-game intro
    }

    private static void endGameKind() {
        gameKind = -1979;
    }

    private static boolean isBonusGameRunning() {
        if (gameKind != -1979) {
            return true;
        }
        return false;
    }

    private static void countMatch(int symbolIndex) {
        // Kind 0 progress: each reel that lands on the named fruit counts once.
        if (gameKind == 0 && fruitIndex == symbolIndex) {
            ++matchCount;
        }
    }

    private static void addWinPoints(int amount) {
        // Kind 1 progress: the winnings of each paying round add up.
        if (gameKind == 1) {
            gameOneTotal += amount;
        }
    }

    private static void markWinSymbol(int symbolIndex) {
        // Kind 2 progress: set only when a full line of the named fruit lands.
        if (gameKind == 2 && fruitIndex == symbolIndex) {
            matchedSymbol = symbolIndex;
        }
    }

    private static int getPayout() {
        // Prize when won, or the negative charge when lost.
        if (gameWon) {
            return bonus;
        } else {
            return -lostMoney;
        }
    }

    private void endRound() {
        // Called after each round ends. It counts the round and checks the kind's goal. When the
        // goal is met or the rounds run out, it loads the won or lost text with the bonus and loss
        // filled in, and queues the result screen, state 29.
        if (gameKind == -1979) {
            return; // No game running
        }
        ++spinCount;
        // Check if game is won
        if (gameKind == 0 && matchCount >= countToWin) {
            gameWon = true;
        }
        if (gameKind == 1 && gameOneTotal >= moneyToWin) {
            gameWon = true;
        }
        // matchedSymbol is -1 until markWinSymbol stores fruitIndex, so this passes once a full
        // line of that fruit has landed.
        if (gameKind == 2 && matchedSymbol >= fruitIndex) {
            gameWon = true;
        }
        if (spinCount < attempts && !gameWon) {
            return;
        }
        // Show the end screen
        wrappedLines = null;
        System.gc();
        if (gameWon) {
            loadTextFile(TEXT_RESULT_WIN);
        } else {
            loadTextFile(TEXT_RESULT_LOSE);
        }
        String message = textBuffer.toString();
        message = replaceAll(message, TEXT_PLACEHOLDER_BONUS, "" + bonus);
        message = replaceAll(message, TEXT_PLACEHOLDER_LOST, "" + lostMoney);
        textBuffer.setLength(0);
        textBuffer.append(message);

        int lh = lineHeight + 1;
        int frameW = 2 * sprites[4].getWidth();
        linesPerPage = (128 - (sprites[4].getHeight() + 2 * lh) - (lineHeight + sprites[4].getHeight() + 4)) / lh - 1;
        wrappedLines = wrapText(textBuffer.toString(), 122 - frameW);
        pageCount = wrappedLines.size() / linesPerPage + (wrappedLines.size() % linesPerPage > 0 ? 1 : 0);
        pageIndex = 0;
        nextState = 29; // mini-game result
    }

    private void drawBonusPages(Graphics g) {
        // Same page layout as drawMessagePages, titled with text "16". An indicator below the
        // panel shows that more pages follow.
        int startIndex = pageIndex * linesPerPage;
        int count = wrappedLines.size();
        int lh = lineHeight + 1;
        int remaining = count - startIndex;
        int topY = sprites[4].getHeight() + 2;
        int leftX = sprites[4].getWidth() + 2;
        int padH = linesPerPage * lh + 2;
        if (remaining < linesPerPage) {
            padH = remaining * lh;
        }
        padH += 4;
        int titleH = 4 + (lineHeight + 4);
        int boxH = padH + titleH;

        g.setClip(0, 0, 128, 128);
        g.setColor(COLOR_BLACK);
        g.fillRect(leftX, topY, 128 - 2 * leftX, boxH);
        drawPanel(g, loadText("16"), true, leftX, topY, 128 - 2 * leftX, boxH);

        g.setClip(leftX, 0, 128 - 2 * leftX, 128);
        g.setColor(COLOR_WHITE);
        String line;
        for (int i = startIndex, end = startIndex + linesPerPage; i < count && i < end; ++i) {
            line = (String) wrappedLines.elementAt(i);
            drawCenteredText(line, topY + titleH + (i - startIndex) * lh, g);
        }

        if (pageIndex + 1 < pageCount) {
            sprites[6].setFrame(0);
            sprites[6].setPosition((128 - sprites[6].getWidth()) / 2, topY + boxH);
            sprites[6].paint(g);
        }
    }

    /**
     * Offer page with the two soft-key labels "55" and "56".
     */
    private void drawBonusOffer(Graphics g) {
        drawBonusPages(g);
        textBuffer.setLength(0);
        textBuffer.append(loadText("55"));
        drawTitleBox(g, textBuffer.toString(), true);

        textBuffer.setLength(0);
        textBuffer.append(loadText("56"));
        drawTitleBox(g, textBuffer.toString(), false);
    }

    private void drawBonusResult(Graphics g) {
        // Result page with a single right-corner label.
        drawBonusPages(g);

        textBuffer.setLength(0);
        textBuffer.append(loadText("33"));
        drawTitleBox(g, textBuffer.toString(), false);
    }

    private static void initSymbolSizes() {
        // Reads sizes from sprites[1] and sprites[11], so it must run after loadLevelImages. It
        // also hides the slide panel.
        symbolWidth = sprites[1].getWidth();
        symbolHeight = sprites[1].getHeight();
        endCapWidth = sprites[11].getWidth();
        endCapHeight = sprites[11].getHeight();
        slideState = 0;
        selectedIndex = -1;
    }

    private static void startSlide(int targetSymbol) {
        // Opens the panel, or leaves it as it is when it is already fully open. reelCount copies
        // the level's reel count, 4 on level 2 and 3 otherwise.
        if (slideState == 1) {
            return; // Panel is already open
        }

        fixedSymbol = targetSymbol;
        scrollOffset = 0;
        reelCount = (difficulty == 2) ? 4 : 3;

        // Width is a 10 px margin, reelCount symbols overlapping by two thirds, a third-symbol
        // gap, room for three digit cells, 10 px more, and the right end cap.
        scrollWidth = 10 + (reelCount - 1) * (symbolWidth / 3) + symbolWidth + symbolWidth / 3 + cellWidth * 3 + 10 + endCapWidth;
        slideOpening = true;
        scrollX = -scrollWidth;

        if (fixedSymbol != -1979) {
            // After a win: one row between top and bottom caps, placed so its lower edge is at y
            // 123.
            scrollHeight = symbolHeight + (endCapHeight << 1);
            maxScroll = scrollHeight;
            scrollY = 123 - maxScroll;
            selectedIndex = 0;
        } else {
            // Full paytable: rows between y 20 and y 108. maxScroll holds 11 rows on level 2 and
            // 10 otherwise, and the scroll keys work in state 26.
            scrollY = 20;
            scrollHeight = 128 - (scrollY << 1);
            maxScroll = (difficulty == 2 ? 11 : 10) * symbolHeight;
            selectedIndex = -1;
            state = 26; // paytable
        }

        slideState = 2;
        animTimer = 160;
    }

    private static void stopSlide() {
        // Starts closing if the panel is shown. updateSlide hides it when done.
        if (slideState == 0) {
            return; // Not visible
        }

        slideOpening = false;
        slideState = 2; // Animation in progress
    }

    private static boolean isSliding() {
        if (slideState == 1 || slideState == 2) {
            return true;
        }
        return false;
    }

    private static void updateSlide() {
        // Runs each play tick. It cycles the highlighted copy every 160 ms and moves the panel
        // scrollSpeed px per tick. Opening a 100 px wide panel takes 5 ticks from -100 to 0. When
        // closing ends in the paytable state, play returns to waiting for input.
        if (slideState == 0) {
            return; // Panel is not visible, nothing to do
        }

        animTimer -= 40;

        // animTimer reaches exactly 0 because it starts at 160 and falls by 40. The highlight then
        // steps to the next copy and wraps after the last.
        if (selectedIndex >= 0 && animTimer == 0) {
            selectedIndex = (selectedIndex + 1) % reelCount;
            animTimer = 160;
        }

        // only move the panel while it is sliding
        if (slideState != 2) {
            return;
        }

        if (slideOpening) {
            scrollX += scrollSpeed;
            if (scrollX >= 0) {
                scrollX = 0;
                slideState = 1; // Fully open
                return;
            }
        } else {
            scrollX -= scrollSpeed;
            if (scrollX <= -scrollWidth) {
                scrollX = -scrollWidth;
                slideState = 0; // Closing finished, panel is now hidden

                if (state == 26) {
                    state = 6; // game
                }
            }
        }
    }

    private void drawReelStrip(Graphics g, int x, int y, int symbolId, int reelNumber, int multiplier) {
        // Draws reelNumber copies of the symbol, each a third of a symbol apart, with the copy at
        // selectedIndex taken from the highlighted strip. The "x" multiplier text goes at a fixed
        // column after room for reelCount copies, centered on the row.
        int cellStep = symbolWidth / 3;
        for (int i = 0, pos = x; i < reelNumber; ++i, pos += cellStep) {
            if (i == selectedIndex) {
                sprites[2].setFrame(symbolId);
                sprites[2].setPosition(pos, y);
                sprites[2].paint(g);
            } else {
                sprites[1].setFrame(symbolId);
                sprites[1].setPosition(pos, y);
                sprites[1].paint(g);
            }
        }

        // draw the payout number after the symbols
        textBuffer.setLength(0);
        textBuffer.append("x" + multiplier);
        drawNumber(textBuffer.toString(), x + (reelCount - 1) * cellStep + symbolWidth + cellStep, y + (symbolHeight - cellHeight) / 2, g);
    }

    /**
     * Draws the frame pieces, then the up and down indicators, then the rows clipped to the body
     * area.
     */
    private void drawSlideLayer(Graphics g) {
        // top edge
        tileSprite(g, 11, 0, scrollX, scrollY, scrollWidth - endCapWidth, endCapHeight);
        // bottom edge
        tileSprite(g, 11, 4, scrollX, scrollY + scrollHeight - endCapHeight, scrollWidth - endCapWidth, endCapHeight);
        // right edge
        tileSprite(g, 11, 2, scrollX + scrollWidth - endCapWidth, scrollY + endCapHeight, endCapWidth, scrollHeight - (endCapHeight << 1));
        // body
        tileSprite(g, 11, 5, scrollX, scrollY + endCapHeight, scrollWidth - endCapWidth, scrollHeight - (endCapHeight << 1));
        // top-right border
        sprites[11].setFrame(1);
        sprites[11].setPosition(scrollX + scrollWidth - endCapWidth, scrollY);
        sprites[11].paint(g);
        // bottom-right border
        sprites[11].setFrame(3);
        sprites[11].setPosition(scrollX + scrollWidth - endCapWidth, scrollY + scrollHeight - endCapHeight);
        sprites[11].paint(g);
        if (scrollOffset > 0) {
            sprites[6].setFrame(1);
            sprites[6].setPosition(scrollX + (scrollWidth - sprites[6].getWidth()) / 2, scrollY + endCapHeight / 2);
            sprites[6].paint(g);
        }
        // The down indicator shows only while rows remain below the visible area.
        if (maxScroll > scrollHeight && scrollOffset < maxScroll - (scrollHeight - (endCapHeight << 1))) {
            sprites[6].setFrame(0);
            sprites[6].setPosition(scrollX + (scrollWidth - sprites[6].getWidth()) / 2, scrollY + scrollHeight - endCapHeight + endCapHeight / 3);
            sprites[6].paint(g);
        }
        g.setClip(scrollX, scrollY + endCapHeight, scrollWidth - endCapWidth, scrollHeight - (endCapHeight << 1));
        if (fixedSymbol != -1979) {
            drawReelStrip(g, scrollX + 10, scrollY + endCapHeight, fixedSymbol, reelCount, getPayMultiplier(fixedSymbol));
        } else {
            // Full paytable: nine rows from symbol 8 down to symbol 0, each with its multiplier,
            // moved up by scrollOffset.
            for (int i = 0; i < SYMBOL_COUNT; ++i) {
                drawReelStrip(g, scrollX + 10, scrollY + endCapHeight + i * symbolHeight - scrollOffset, 8 - i, reelCount, getPayMultiplier(8 - i));
            }
            // Then rows of symbol 0 repeated count times with multiplier count, for count from
            // reelCount down to 2, matching the zero-symbol payout in updateGameState.
            int count = reelCount;
            while (count > 1) {
                drawReelStrip(g, scrollX + 10, scrollY + endCapHeight + (reelCount - count + 8) * symbolHeight - scrollOffset, 0, count, count);
                --count;
            }
        }

        g.setClip(0, 0, 128, 128);
    }

    private String getFruitName(int symbolId) {
        // Maps symbol ids 0..8 to their name texts. Any other id gives an empty string.
        String result = "";
        switch (symbolId) {
            case 0:
                result = loadText("7").toString();
                break;
            case 1:
                result = loadText("8").toString();
                break;
            case 2:
                result = loadText("9").toString();
                break;
            case 3:
                result = loadText("10").toString();
                break;
            case 4:
                result = loadText("11").toString();
                break;
            case 5:
                result = loadText("12").toString();
                break;
            case 6:
                result = loadText("13").toString();
                break;
            case 7:
                result = loadText("15").toString();
                break;
            case 8:
                result = loadText("14").toString();
                break;
            default:
                break;
        }
        return result;
    }

    private static void shuffleReels() {
        // Twenty random swaps per reel. Swapping only permutes the strip, so each symbol stays on
        // each reel exactly once.
        for (int reel = 0; reel < 4; ++reel) {
            for (int k = 0; k < 20; ++k) {
                int randomA = randomBelow(SYMBOL_COUNT);
                int randomB = randomBelow(SYMBOL_COUNT);
                swapInts(reelSymbols[reel], randomA, randomB);
            }
        }
    }

    private void resetReels() {
        // Fills each reel with 0..8 in order before shuffling, which is what lets indexOfValue
        // find any symbol on a reel.
        for (int reel = 0; reel < 4; ++reel) {
            for (int slot = 0; slot < SYMBOL_COUNT; ++slot) {
                reelSymbols[reel][slot] = slot;
            }
        }
        shuffleReels();
    }

    private static int getPayMultiplier(int symbolId) {
        // Payout per unit of bet for a full line of each symbol, from 5 for symbol 0 to 50 for
        // symbol 8. Unknown ids give 0.
        int result = 0;
        switch (symbolId) {
            case 0:
                result = 5;
                break;
            case 1:
                result = 7;
                break;
            case 2:
                result = 9;
                break;
            case 3:
                result = 12;
                break;
            case 4:
                result = 15;
                break;
            case 5:
                result = 20;
                break;
            case 6:
                result = 25;
                break;
            case 7:
                result = 30;
                break;
            case 8:
                result = 50;
                break;
            default:
                break;
        }
        return result;
    }

    private static int allSameSymbol() {
        // Returns the symbol that every reel in play shows in its middle row, or -1979 when they
        // differ.
        int symbol = reelSymbols[0][reelStops[0]];
        for (int reel = 1; reel < reelsInPlay; ++reel) {
            if (reelSymbols[reel][reelStops[reel]] != symbol) {
                symbol = -1979;
                break;
            }
        }
        return symbol;
    }

    private static int countZeroReels() {
        // Counts middle rows showing symbol 0 and marks those reels as winners.
        int count = 0;
        for (int reel = 0; reel < reelsInPlay; ++reel) {
            if (reelSymbols[reel][reelStops[reel]] == 0) {
                reelWin[reel] = true;
                ++count;
            }
        }
        return count;
    }

    // pick a symbol all reels are forced to stop on, or -1979 for random stops
    private static int rollForcedSymbol() {
        // Tries the symbols from rarest to commonest, and each test runs only if the earlier ones
        // failed. On levels 1 and 2, symbol 8 comes up about once in 480 and symbol 1 about once
        // in 20. On level 0 every range is divided by 3, so symbol 1 comes up about once in 6.
        int d = 1;
        if (difficulty == 0) {
            d = 3;
        }
        if (randomBelow(480 / d) == 121) {
            return 8;
        } else if (randomBelow(320 / d) == 81 / d) {
            return 7;
        } else if (randomBelow(240 / d) == 61 / d) {
            return 6;
        } else if (randomBelow(120 / d) == 31 / d) {
            return 5;
        } else if (randomBelow(80 / d) == 21 / d) {
            return 4;
        } else if (randomBelow(40 / d) == 11 / d) {
            return 3;
        } else if (randomBelow(30 / d) == 8 / d) {
            return 2;
        } else if (randomBelow(20 / d) == 6 / d) {
            return 1;
        }
        return -1979;
    }

    private static boolean anyHeld() {
        // True when any of the four hold flags is set.
        for (int i = 0; i < 4; ++i) {
            if (heldReels[i]) {
                return true;
            }
        }
        return false;
    }

    private static void clearHeld() {
        // Clears all four hold flags.
        for (int i = 0; i < 4; ++i) {
            heldReels[i] = false;
        }
    }

    private static int countUnheld() {
        // Reels in play that will spin. For example, with 3 reels and one held, this gives 2.
        int count = reelsInPlay;
        for (int i = 0; i < reelsInPlay; ++i) {
            if (heldReels[i]) {
                --count;
            }
        }
        return count;
    }

    private void toggleHold(int reel) {
        // On levels 1 and 2 between spins, flips a reel's hold, but refuses to hold the last free
        // reel. With 3 reels and two held, the third cannot be held, though either held reel can
        // be released.
        if (difficulty == 0) {
            return; // EASY mode does not support holds
        }
        if (!holdMode) {
            return; // Holds are only offered between spins
        }
        if (countUnheld() <= 1 && !heldReels[reel]) {
            return; // At least one free reel must remain
        }
        heldReels[reel] = !heldReels[reel];
    }

    private static boolean allReelsStopped() {
        // A negative stop means the reel is still turning.
        for (int i = 0; i < reelsInPlay; ++i) {
            if (reelStops[i] < 0) {
                return false; // At least one reel is still moving
            }
        }
        return true;
    }

    private static int getTargetCredits() {
        // Credits that complete each level: 500, 5000 and 10000, five times, ten times and ten
        // times the start credits.
        switch (difficulty) {
            case 0:
                return 500;
            case 1:
                return 5000;
            case 2:
                return 10000;
            default:
                return 0;
        }
    }

    private void resetGame() {
        // Fresh level: shuffled reels, all stopped at index 0, no holds, counters cleared. Reads
        // sprites[9], so the level images must be loaded first.
        subState = 0;
        reelsInPlay = (difficulty == 2 ? 4 : 3);
        resetReels();
        for (int reel = 0; reel < reelsInPlay; ++reel) {
            reelStops[reel] = 0; // Reel is stopped
        }
        holdMode = false;
        clearHeld();
        spinTotal = 0;
        reelCellWidth = sprites[9].getWidth();
        reelCellHeight = sprites[9].getHeight();
        shakeAmount = 0;
        spinsSinceBonus = 0;
        streak = 0;
        extremeWarned = false;
    }

    private static void resetRound() {
        // Clears the last round's win display before the next round.
        winAmount = 0;
        bounceOffset = 0;
        highlightedReel = -1;
        for (int i = 0; i < 4; ++i) {
            reelWin[i] = false;
        }
        shakeAmount = 0;
        highlightedBet = -1979;
    }

    // state machine: spin, stop, symbol roll, payout, and state transitions
    private void updateGameState() {
        // State 7 is a timed pause that returns to play when spinTimer runs out.
        if (state == 7) {
            spinTimer -= 40;
            if (spinTimer <= 0) {
                state = 5; // game
            }
        }
        if (state != 5) {
            return; // Not in game
        }
        // The shake counts down in ms at 40 per tick. drawMachine shakes while it is positive.
        if (shakeAmount > 0) {
            shakeAmount -= 40;
        }
        if (shakeAmount < 0) {
            shakeAmount = 0;
        }


        switch (subState) {
            case 0:
                
                // A new round waits until the slide panel has finished moving.
                if (isSliding()) {
                    return;
                }
                resetRound();
                // Messages take priority, in this order: streak limits, then credits above 90% of
                // the target, then credits under 1% of it. With a 500 target these thresholds are
                // above 450 and below 5.
                int targetCredits = getTargetCredits();
                if (streak >= 9) {
                    streak = 0;
                    messageType = 1;
                    state = 30; // message
                } else if (streak <= -3) {
                    streak = 0;
                    messageType = 0;
                    state = 30; // message
                } else if (credits > targetCredits - targetCredits / 10
                        && !extremeWarned) {
                    extremeWarned = true;
                    messageType = 2;
                    state = 30; // message
                } else if (credits < targetCredits / 100
                        && !extremeWarned) {
                    extremeWarned = true;
                    messageType = 3;
                    state = 30; // message
                } else {
                    // The warning can be shown again once credits are back between 10% and 80% of
                    // the target, 50 and 400 for a 500 target.
                    if (credits > targetCredits / 10
                            && credits < targetCredits - targetCredits / 5) {
                        extremeWarned = false;
                    }
                    if (isBonusGameRunning()) {
                        spinsSinceBonus = 0;
                    }
                    // bonus game chance after long dry spells
                    if (spinsSinceBonus > 8
                            && randomBelow(8) == 1) {
                        subState = 6;
                        return;
                    }
                    // chooseNextBet moves to state 6, where handleInput waits for the spin key.
                    chooseNextBet();
                    subState = 1;
                }
                return;
            case 1:
                // Non-held reels start on a random spinning frame, and the round's forced symbol
                // is rolled now.
                ++spinsSinceBonus;
                ++spinTotal;
                subState = 2;
                spinTimer = 1600;
                pendingSymbol = rollForcedSymbol();
                for (int reel = 0; reel < reelsInPlay; ++reel) {
                    if (!heldReels[reel]) {
                        reelStops[reel] = -(randomBelow(3) + 1); // Reel starts spinning
                    }
                }

                break;
            case 2:
                for (int reel = 0; reel < reelsInPlay; ++reel) {
                    if (reelStops[reel] < 0) {
                        // cycle the spinning frames
                        reelStops[reel] = ((reelStops[reel] - 1) % 4);
                        // From -1 the cycle goes to -2 and -3, then (-4) % 4 = 0, which is turned
                        // back into -1, so frames 0, 1 and 2 repeat.
                        if (reelStops[reel] == 0) {
                            reelStops[reel] = -1;
                        }
                    }
                }
                // Bounce of the last stopped reel. Starting at -2 it goes to -4, flips to 4
                // because 4 reaches bounceLimit 3, then falls 3, 2, 1, 0, so the reel dips and
                // settles.
                if (bounceOffset != 0) {
                    bounceOffset -= ((bounceOffset < 0 ? 2 : 1));
                    if (bounceOffset * -1 >= bounceLimit) {
                        bounceOffset *= -1;
                    }
                }
                spinTimer -= 40;
                // The first stop comes 1600 ms after the spin, and each timeout stops only the
                // first reel still turning. A forced symbol stops the reel at that symbol's index
                // on its own strip.
                if (spinTimer <= 0) {
                    for (int reel = 0; reel < reelsInPlay; ++reel) {
                        if (reelStops[reel] < 0) {
                            playSound(2);
                            highlightedReel = reel;
                            if (pendingSymbol == -1979) {
                                // no forced symbol, stop at a random position
                                reelStops[reel] = randomBelow(SYMBOL_COUNT);
                            } else {
                                // stop on the forced symbol
                                reelStops[reel] = indexOfValue(reelSymbols[reel], pendingSymbol);
                            }
                            // Next reel stops about 533 ms later, roughly 14 ticks.
                            spinTimer = 533;
                            bounceOffset = -2;
                            break;
                        }
                    }
                }
                // Scoring waits until every reel has stopped and the bounce has ended.
                if (allReelsStopped() && bounceOffset == 0) {
                    subState = 3;
                    return;
                }
                break;
            case 3:
                // Counts for kind 0 come from reels that actually spun.
                for (int reel = 0; reel < reelsInPlay; ++reel) {
                    if (!heldReels[reel]) {
                        countMatch(reelSymbols[reel][reelStops[reel]]);
                    }
                }

                // On levels 1 and 2, holds are offered after a spin. They stay offered until a
                // spin uses them; that spin then clears them and closes holds for the next one.
                if (difficulty != 0) {
                    if ((!holdMode || anyHeld())) {
                        holdMode = !holdMode;
                        if (!holdMode) {
                            clearHeld();
                        }
                    }
                }
                int matchSymbol;
                // No full line: two or more symbol-0 reels pay their count times the bet, so two
                // of them at bet 3 pay 6. A full line pays its multiplier times the bet, so symbol
                // 4 at bet 3 pays 45. A full line also opens that row of the paytable, unless the
                // symbol is 0.
                if ((matchSymbol = allSameSymbol()) == -1979) {
                    int count = countZeroReels();
                    winAmount = count > 1 ? count : 0;
                    winAmount *= bet;
                } else {
                    markWinSymbol(matchSymbol);
                    if (matchSymbol > 0) {
                        startSlide(matchSymbol);
                    }
                    winAmount = getPayMultiplier(matchSymbol) * bet;
                    for (int reel = 0; reel < 4; ++reel) {
                        reelWin[reel] = true;
                    }
                    // Vibration lasts 100 ms per symbol id, and symbols above 3 shake the screen
                    // for the same time, 500 ms for symbol 5.
                    vibrate(matchSymbol * 100); // vibration feedback based on symbol strength
                    playSound(3);
                    if (matchSymbol > 3) {
                        shakeAmount = matchSymbol * 100; // screen shake for high symbols
                    }
                    // Sets the streak so that, after the decrement below, the next round shows the
                    // winning-streak message.
                    if (matchSymbol >= 7) {
                        streak = -3;
                    }
                }
                // A win moves to the pause of subState 4 and then the credit count. The streak
                // goes negative for wins in a row, or resets to 0 after losses.
                if (winAmount > 0) {
                    addWinnings(winAmount);
                    if (streak > 0) {
                        streak = 0;
                    } else {
                        --streak;
                    }
                    addWinPoints(winAmount);
                    subState = 4;
                    blinkTimer = 320;
                    spinTimer = 800;
                    return;
                }
                if (streak < 0) {
                    streak = 0;
                } else {
                    ++streak;
                }

                // Loss: ending at or below one bet step ends the game. On level 1, 5 credits left
                // is enough to end it.
                if (credits <= getBetStep()) {
                    credits = 0;
                    nextState = 20; // game over, through updateTransitions
                    return;
                }
                subState = 0;
                endRound();
                return;
            case 4:
                // A win on levels 1 and 2 cancels hold mode for the next spin.
                if (difficulty != 0) {
                    holdMode = false;
                    if (!holdMode) {
                        clearHeld();
                    }
                }
                spinTimer -= 40;
                if (spinTimer < 0) {
                    subState = 5;
                }
                if (winAmount > 0) {
                    // blinkTimer restarts every 320 ms. drawMachine blinks during its lower half.
                    blinkTimer -= 40;
                    if (blinkTimer < 0) {
                        blinkTimer = 320;
                        return;
                    }
                }
                break;
            case 5:
                // Moves one bet step per transfer, clipped to what is left, about every 80 ms.
                // With step 5, a win of 12 moves 5, 5, then 2.
                spinTimer -= 40;
                if (spinTimer < 0) {
                    spinTimer = 40;
                    int step = getBetStep();
                    if (winAmount > 0) {
                        if (winAmount < step) {
                            step = winAmount;
                        }
                        winAmount -= step;
                        credits += step;
                    } else {
                        if (winAmount * -1 < step) {
                            step = winAmount * -1;
                        }
                        winAmount += step;
                        credits -= step;
                    }
                    // Only a count-down can end play here. A win being paid out can start at 0
                    // credits, after a bet of all of them.
                    if (winAmount <= 0 && credits <= getBetStep()) {
                        credits = 0;
                        nextState = 20; // game over, through updateTransitions
                        return;
                    }
                    // When the count finishes, the panel closes. Reaching the target queues level
                    // complete, or game won on level 2, shown once the panel is hidden.
                    if (winAmount == 0) {
                        stopSlide();
                        
                        if (credits >= getTargetCredits()) {
                            vibrate(300);
                            if (difficulty < 2) {
                                nextState = 17; // level complete
                            } else {
                                nextState = 19; // game won
                            }
                        }
                        subState = 0;
                        endRound();
                    }
                }
                if (winAmount > 0) {
                    blinkTimer -= 40;
                    if (blinkTimer < 0) {
                        blinkTimer = 320;
                    }
                }
                break;
            case 6:
                // Picks a mini-game kind 0..2; startBonusGame turns kind 2 into 0 on difficulty 0.
                spinsSinceBonus = 0;

                // Picks a mini-game kind 0..2. startBonusGame turns kind 2 into 0 on difficulty 0.
                startBonusGame(randomBelow(3));
                subState = 0;
                return;
            default:
                break;
        }
    }

    private static void drawReel(Graphics g, int x, int y, int reel, boolean highlight) {
        // A spinning reel shows frame -stop - 1 of sprites[9].
        if (reelStops[reel] < 0) {
            sprites[9].setFrame((reelStops[reel] * -1) - 1);
            sprites[9].setPosition(x, y);
            sprites[9].paint(g);
            return;
        }
        // Three rows are visible; symbols that do not fit are pushed apart and clipped
        int maxFruitH = sprites[1].getHeight();
        int rowHeight = reelCellHeight / 3;
        int fruitOffsetX = (reelCellWidth - sprites[1].getWidth()) / 2;
        int fruitOffsetY = (reelCellHeight / 3 - maxFruitH) / 2;
        int ty = y;
        if (reel == highlightedReel) {
            y += Math.abs(bounceOffset);
        }
        // When the cell is shorter than three and a half symbol heights, the top and bottom rows
        // are pushed out by half the shortfall. For 20 px symbols in a 60 px cell, that is (70 -
        // 60) / 2 = 5 px.
        int hiddenTop = 0;
        if (reelCellHeight < 3 * maxFruitH + maxFruitH / 2) {
            hiddenTop = (3 * maxFruitH + maxFruitH / 2 - reelCellHeight) / 2;
        }
        // Clips 3 px off the cell's top and bottom, so the pushed-out rows are cut by the reel
        // window.
        g.setClip(x, ty + 3, reelCellWidth, reelCellHeight - 6);

        // Row above the middle wraps to strip index 8 when the stop is 0, and the row below wraps
        // with % SYMBOL_COUNT.
        int prevStop = reelStops[reel] - 1;
        sprites[1].setFrame(reelSymbols[reel][prevStop < 0 ? 8 : prevStop]);
        sprites[1].setPosition(x + fruitOffsetX, y + fruitOffsetY - hiddenTop);
        sprites[1].paint(g);

        int symbolSprite = highlight && reelWin[reel] ? 2 : 1;

        // draw middle row symbol
        sprites[symbolSprite]
                .setFrame(reelSymbols[reel][reelStops[reel]]);
        sprites[symbolSprite]
                .setPosition(x + fruitOffsetX, y + fruitOffsetY + rowHeight);
        sprites[symbolSprite].paint(g);
        // draw lower row symbol
        sprites[1]
                .setFrame(reelSymbols[reel][(reelStops[reel] + 1) % SYMBOL_COUNT]);
        sprites[1].setPosition(x + fruitOffsetX, y + fruitOffsetY + 2 * rowHeight + hiddenTop);
        sprites[1].paint(g);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Places each reel in its window on the level's machine image, shifted by the shake offset.
     */
    private void drawReels(Graphics g, boolean highlight, int ox, int oy) {
        switch (difficulty) {
            case 0:
                drawReel(g, 23 + ox, 31 + oy, 0, highlight);
                drawReel(g, level0Reel1X + ox, 31 + oy, 1, highlight);
                drawReel(g, level0Reel2X + ox, 31 + oy, 2, highlight);
                return;
            case 1:
                drawReel(g, 19 + ox, 26 + oy, 0, highlight);
                drawReel(g, level1Reel1X + ox, 26 + oy, 1, highlight);
                drawReel(g, level1Reel2X + ox, 26 + oy, 2, highlight);
                return;
            case 2:
                drawReel(g, 9 + ox, 37 + oy, 0, highlight);
                drawReel(g, level2Reel1X + ox, 37 + oy, 1, highlight);
                drawReel(g, level2Reel2X + ox, 37 + oy, 2, highlight);
                drawReel(g, level2Reel3X + ox, 37 + oy, 3, highlight);
                break;
            default:
                break;
        }
        
    }

    /**
     * During the win blink, every button frame is lit. Otherwise only the pressed bet button and,
     * on levels 1 and 2, the held reels' buttons are lit. highlightedBet is reset after drawing,
     * so a press lights its button for one frame.
     */
    private static void drawBets(Graphics g, boolean blink, int ox, int oy) {
        switch (difficulty) {
            case 0:
                if (blink || highlightedBet == 1) {
                    sprites[10].setFrame(0);
                    sprites[10].setPosition(22 + ox, 83 + oy);
                    sprites[10].paint(g);
                }
                if (blink || highlightedBet == 2) {
                    sprites[10].setFrame(1);
                    sprites[10].setPosition(level0Slot1X + ox, level0Slot1Y + oy);
                    sprites[10].paint(g);
                }
                if (blink || highlightedBet == 3) {
                    sprites[10].setFrame(2);
                    sprites[10].setPosition(level0Slot2X + ox, level0Slot2Y + oy);
                    sprites[10].paint(g);
                }
                break;
            case 1:
                if (blink || heldReels[0]) {
                    sprites[10].setFrame(0);
                    sprites[10].setPosition(12 + ox, 76 + oy);
                    sprites[10].paint(g);
                }
                if (blink || heldReels[1]) {
                    sprites[10].setFrame(1);
                    sprites[10].setPosition(level1Slot1X + ox, level1Slot1Y + oy);
                    sprites[10].paint(g);
                }
                if (blink || heldReels[2]) {
                    sprites[10].setFrame(2);
                    sprites[10].setPosition(level1Slot2X + ox, level1Slot2Y + oy);
                    sprites[10].paint(g);
                }
                if (blink || highlightedBet == 1) {
                    sprites[10].setFrame(3);
                    sprites[10].setPosition(level1Slot3X + ox, level1Slot3Y + oy);
                    sprites[10].paint(g);
                }
                if (blink || highlightedBet == 2) {
                    sprites[10].setFrame(4);
                    sprites[10].setPosition(level1Slot4X + ox, level1Slot4Y + oy);
                    sprites[10].paint(g);
                }
                if (blink || highlightedBet == 3) {
                    sprites[10].setFrame(5);
                    sprites[10].setPosition(level1Slot5X + ox, level1Slot5Y + oy);
                    sprites[10].paint(g);
                }
                break;
            case 2:
                if (blink || heldReels[0]) {
                    sprites[10].setFrame(3);
                    sprites[10].setPosition(6 + ox, 70 + oy);
                    sprites[10].paint(g);
                }
                if (blink || heldReels[1]) {
                    sprites[10].setFrame(4);
                    sprites[10].setPosition(level2Slot2X + ox, level2Slot2Y + oy);
                    sprites[10].paint(g);
                }
                if (blink || heldReels[3]) {
                    sprites[10].setFrame(5);
                    sprites[10].setPosition(level2Slot3X + ox, level2Slot3Y + oy);
                    sprites[10].paint(g);
                }
                if (blink || highlightedBet == 1) {
                    sprites[10].setFrame(0);
                    sprites[10].setPosition(level2Slot1X + ox, level2Slot1Y + oy);
                    sprites[10].paint(g);
                }
                if (blink || highlightedBet == 2) {
                    sprites[10].setFrame(1);
                    sprites[10].setPosition(level2Slot4X + ox, level2Slot4Y + oy);
                    sprites[10].paint(g);
                }
                if (blink || highlightedBet == 3) {
                    sprites[10].setFrame(2);
                    sprites[10].setPosition(level2Slot5X + ox, level2Slot5Y + oy);
                    sprites[10].paint(g);
                }
                break;
            default:
                break;
        }

        highlightedBet = -1979;
    }

    /**
     * Blink is on during the win phases while blinkTimer is under 160. A shake moves the whole
     * machine by -1..1 px each frame.
     */
    private void drawMachine(Graphics g) {
        boolean blink = false;
        if ((subState == 4
                || subState == 5)
                && blinkTimer < 160) {
            blink = true;
        }
        int vx = 0, vy = 0;
        if (shakeAmount > 0) {
            vx = randomInt(2);
            vy = randomInt(2);
        }
        g.drawImage(images[8], vx, vy, Graphics.TOP | Graphics.LEFT);
        drawReels(g, blink, vx, vy);
        drawBets(g, blink, vx, vy);
        drawCreditsText(g, vx, vy);
        drawBetText(g, vx, vy);
    }



    /**
     * Bet step and smallest bet: 1, 5 and 10 on levels 0, 1 and 2.
     */
    private static int getBetStep() {
        int step;
        switch (difficulty) {
            case 1:
                step = 5;
                break;
            case 2:
                step = 10;
                break;
            default:
                step = 1;
                break;
        }
        return step;
    }

    /**
     * Cycles the bet through the level's steps, skipping any above credits. On level 1 it goes 5,
     * 10, 15, then back to 5, because 15 % 15 + 5 = 5.
     */
    private static int chooseBet() {
        int next = bet;
        switch (difficulty) {
            case 1:
                do {
                    next = (next % 15) + 5;
                } while (next > credits);
                break;
            case 2:
                do {
                    next = (next % 30) + 10;
                } while (next > credits);
                break;
            default:
                do {
                    next = (next % 3) + 1;
                } while (next > credits);
                break;
        }
        return next;
    }

    /**
     * Largest step multiple up to the level's cap that credits cover, or 0 when none is. On level
     * 2 with 25 credits, 30 drops to 20.
     */
    private static int getMaxBet() {
        int result;
        switch (difficulty) {
            case 1:
                result = 15;
                while (result > 0 && result > credits) {
                    result -= 5;
                }
                break;
            case 2:
                result = 30;
                while (result > 0 && result > credits) {
                    result -= 10;
                }
                break;
            default:
                result = 3;
                while (result > 0 && result > credits) {
                    --result;
                }
                break;
        }
        return result;
    }

    /**
     * Starting credits for a level. getTargetCredits is the target that completes it. For example,
     * difficulty 0 starts at 100 and ends at 500.
     */
    private static int getStartCredits() {
        switch (difficulty) {
            case 0:
                return 100;
            case 1:
                return 500;
            case 2:
                return 1000;
            default:
                return 0;
        }
    }

    private static void deductCredits(int amount) {
        // Called at the spin press, so the bet leaves credits before the reels turn.
        credits -= amount;
    }

    private void resetCredits() {
        // Start credits, with the first bet of the cycle: 1, 5 or 10.
        credits = getStartCredits();
        bet = 0;
        bet = chooseBet();
        totalWon = 0;
    }

    private static void addWinnings(int amount) {
        // Adds to the score only; credits change separately in the counting phase.
        totalWon += amount;
    }

    private void multiplyWinnings(int factor) {
        // Scales the score by the target divided by spins. On level 2, 200 spins give 10000 / 200
        // = 50. When the spins exceed the target the division gives 0 and the score stays as it
        // is.
        if (factor == 0) {
            return;
        }
        int targetCredits = getTargetCredits();
        int div = targetCredits / factor;
        if (div > 0) {
            totalWon *= div;
        }
    }

    private void chooseNextBet() {
        // Waits for input, lowering the bet to the maximum when credits no longer cover it.
        state = 6;
        if (bet > credits) {
            bet = getMaxBet();
        }
    }

    /**
     * Reads the held play keys once per tick while waiting in state 6. Hold alone toggles the
     * middle reels (reel 1, and reel 2 too on level 2). Hold with bet one toggles the first reel,
     * and hold with bet max the last. Bet keys without hold change the bet, and the spin key pays
     * the bet and starts the round. The 0 key opens the paytable.
     */
    private void handleInput() {
        if (state != 6) {
            return; // Not accepting input
        }
        betOneKey = (keyFlags & 4) != 0;
        betMaxKey = (keyFlags & 32) != 0;
        holdKey = (keyFlags & 2) != 0;
        spinKey = (keyFlags & 256) != 0;
        keyFlags = 0;
        if (holdKey
                && !betOneKey
                && !betMaxKey) {
            playSound(0);
            toggleHold(1);
            if (difficulty == 2) {
                toggleHold(2);
            }
        }
        if (betOneKey) {
            playSound(0);
            if (holdKey) {
                toggleHold(0);
            } else {
                bet = chooseBet();
                highlightedBet = 1; // Play the bet animation
            }
        }
        if (betMaxKey) {
            playSound(0);
            if (holdKey) {
                if (difficulty == 2) {
                    toggleHold(3);
                } else {
                    toggleHold(2);
                }
            } else {
                bet = getMaxBet();
                highlightedBet = 3; // Play the bet animation
            }
        }
        if (spinKey) {
            playSound(1);
            deductCredits(bet);
            state = 5; // game
            highlightedBet = 2; // Play the bet animation
        }
        if (keyZero) {
            startSlide(-1979);
        }
    }

    /**
     * Balance shown as "$" and digits at the level's credit position, shifted by the shake.
     */
    private void drawCreditsText(Graphics g, int ox, int oy) {
        textBuffer.setLength(0);
        textBuffer.append("$" + credits);
        int textX = 0;
        int textY = 0;
        switch (difficulty) {
            case 0:
                textX = 30;
                textY = 5;
                break;
            case 1:

                textX = 35;
                textY = 6;
                break;
            case 2:
                textX = 19;
                textY = 3;
                break;
            default:
                break;
        }
        drawNumber(textBuffer.toString(), textX + ox, textY + oy, g);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Bet shown the same way at the level's bet position.
     */
    private void drawBetText(Graphics g, int ox, int oy) {
        textBuffer.setLength(0);
        textBuffer.append("$" + bet);
        int textX = 0;
        int textY = 0;
        switch (difficulty) {
            case 0:
                textX = betTextX0;
                textY = betTextY0;
                break;
            case 1:

                textX = betTextX1;
                textY = betTextY1;
                break;
            case 2:
                textX = betTextX2;
                textY = betTextY2;
                break;
            default:
                break;
        }
        drawNumber(textBuffer.toString(), textX + ox, textY + oy, g);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Frees every particle slot and drops any strip images.
     */
    private static void initParticles() {
        clearSlots(particleX);
        clearArray(particleImages);
        collectGarbage();
    }

    private static int spawnParticle(int x, int y, int vx, int vy, int ax, int ay, int size, int color) {
        // Takes the highest free slot. It returns -1 when all slots are taken, and
        // buildStripParticles uses the returned index as it is.
        for (int i = particleX.length - 1; i >= 0; --i) {
            if (particleX[i] == -1979) {
                particleX[i] = x;
                particleY[i] = y;
                particleVx[i] = vx;
                particleVy[i] = vy;
                particleAccX[i] = ax;
                particleAccY[i] = ay;
                particleSize[i] = size;
                particleColor[i] = color;
                particleImages[i] = null;
                return i;
            }
        }
        return -1;
    }

    private static void updateParticles() {
        // A particle with life L moves L times and is freed on the next tick. It moves before its
        // velocity changes. Velocity is in tenths with integer division, so a speed of 25 moves 2
        // px per tick.
        for (int i = particleX.length - 1; i >= 0; --i) {
            if (particleX[i] != -1979) {
                if (particleLife[i] <= 0) {
                    particleX[i] = -1979;
                    continue;
                }
                --particleLife[i];
                particleX[i] += (particleVx[i] / 10);
                particleY[i] += (particleVy[i] / 10);
                particleVx[i] += particleAccX[i];
                particleVy[i] += particleAccY[i];
            }

        }
    }

    private static void drawParticles(Graphics g) {
        // Images are drawn centered on particleX + half size, which puts their top-left corner at
        // particleX.
        for (int i = particleX.length - 1; i >= 0; --i) {
            if (particleX[i] != -1979) {
                int halfSize = particleSize[i] / 2;
                if (particleImages[i] != null) {
                    g.drawImage(particleImages[i], particleX[i] + halfSize, particleY[i] + halfSize, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.setColor(particleColor[i]);
                    g.fillRect(particleX[i] - halfSize, particleY[i] - halfSize, particleSize[i], particleSize[i]);
                }
            }

        }
    }

    private static int countParticles() {
        return countFilledSlots(particleX);
    }

    /**
     * super(false) keeps key events coming to keyPressed and keyReleased. Stored settings
     * overwrite the defaults when they load, the menu labels come from the text resource, and the
     * first screen is the sound prompt, state 25.
     */
    public SlotCanvas() {
        super(false);
        setFullScreenMode(true);
        menuSelection = 0;
        buttonIndex = 0;
        loadSettingsDefaults();
        loadSettings(); 
        menuItems = new Vector();
        menuItems.addElement(loadText("33"));
        menuItems.addElement(loadText("32"));
        menuItems.addElement(loadText("35"));
        menuItems.addElement(loadText("34"));
        menuItems.addElement(loadText("36"));
        menuItems.addElement(loadText("37"));
        submenuItems = new Vector();
        submenuItems.addElement(loadText("33"));
        submenuItems.addElement(loadText("38"));
        submenuItems.addElement(loadText("34"));
        submenuItems.addElement(loadText("39"));
        menuScroll = 0;

        loadDefaultScores();
        loadHighScores();

        state = 25;

    }

    /**
     * Repaints and restarts the loop, which stops while the canvas is hidden.
     */
    public final void showNotify() {        
        repaint();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    /**
     * Being hidden mid-round opens the in-game menu, so play does not go on unseen.
     */
    public final void hideNotify() {
        if (state == 5) {
            openGameMenu();
        }
    }

    // cut the two unselected level columns into strips that slide off the screen
    private static void buildStripParticles() {
        // Draws each unselected level column into a 128 by 128 image and cuts it into square
        // tiles, one column wide, stacked down the screen. Each tile becomes a particle that moves
        // 2 px per tick away from the chosen column until it is off screen. For a 42 px column
        // moving right from x 42, life is (128 - 42) / 2 = 43 ticks, or 86 px.
        int cellSize = sprites[7].getWidth();
        int startX = 0;
        int speedX = 0;

        Image tmp = Image.createImage(128, 128);
        Graphics g = tmp.getGraphics();
        switch (difficulty) {
            case 0:
                startX = cellSize;
                speedX = 25;
                sprites[7].setFrame(4);
                break;
            case 1:
                startX = 0;
                speedX = -25;
                sprites[7].setFrame(3);
                break;
            case 2:
                startX = 0;
                speedX = -25;
                sprites[7].setFrame(3);
                break;
            default:
                break;
        }
        sprites[7].setPosition(0, 0);
        sprites[7].paint(g);
        // 128 / cellSize + 1 tiles, so the last one covers any remainder at the bottom.
        for (int i = 0; i <= 128 / cellSize; ++i) {
            int index = spawnParticle(startX, i * cellSize, speedX, 0, 0, 0, cellSize, COLOR_WHITE);
            particleImages[index] = Image.createImage(cellSize, cellSize);
            Graphics ig = particleImages[index].getGraphics();
            ig.setColor(COLOR_BLACK);
            ig.fillRect(0, 0, cellSize, cellSize);
            ig.drawImage(tmp, 0, -i * cellSize, Graphics.TOP | Graphics.LEFT);
            if (speedX < 0) {
                // Life is how many 2 px steps it takes for the tile to leave the screen: past the
                // left edge when moving left, past x 128 when moving right.
                particleLife[index] = (startX + cellSize) / 2;
            } else {
                particleLife[index] = (128 - startX) / 2;
            }
        }
        switch (difficulty) {
            case 0:
                startX = cellSize * 2;
                speedX = 25;
                sprites[7].setFrame(5);
                break;
            case 1:
                startX = cellSize * 2;
                speedX = 25;
                sprites[7].setFrame(5);
                break;
            case 2:
                startX = cellSize;
                speedX = -25;
                sprites[7].setFrame(4);
                break;
            default:
                break;
        }

        sprites[7].setPosition(0, 0);
        sprites[7].paint(g);
        for (int i = 0; i <= 128 / cellSize; ++i) {
            int index = spawnParticle(startX, i * cellSize, speedX, 0, 0, 0, cellSize, COLOR_WHITE);
            particleImages[index] = Image.createImage(cellSize, cellSize);
            Graphics ig = particleImages[index].getGraphics();
            ig.setColor(COLOR_BLACK);
            ig.fillRect(0, 0, cellSize, cellSize);
            ig.drawImage(tmp, 0, -i * cellSize, Graphics.TOP | Graphics.LEFT);
            if (speedX < 0) {
                particleLife[index] = (startX + cellSize) / 2;
            } else {
                particleLife[index] = (128 - startX) / 2;
            }
        }
        collectGarbage();
    }


    private void restartLevel() {
        // Stops the music and sets up the current level, ending in the intro of state 10.
        prepareLevel();
    }

    private void prepareLevel() {
        stopMusic();
        loadLevel();
    }

    private void loadLevel() {
        // Level images are reloaded only when the level differs from the one last loaded, and the
        // four slots are emptied first so loadLevelImages fills them again.
        if (lastDifficulty != difficulty) {
            images[8] = null;
            images[9] = null;
            images[10] = null;
            images[11] = null;
            System.gc();
            loadLevelImages(difficulty);
            lastDifficulty = difficulty;
        }

        initGame();
        frameCounter = 0;
        slideCellWidth = sprites[7].getWidth();
        slideX = difficulty * slideCellWidth;
        state = 10;

    }

    private void showMenu() {
        // Recomputes hasSave, moving the selection off Continue when there is no save, and forces
        // a paint before restarting the loop.
        hasSave = hasSavedGame();
        if (menuSelection == 0 && !hasSave) {
            menuSelection = 1;
        }
        playMenuMusic();
        state = 3;
        repaint();
        serviceRepaints();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    private void openGameMenu() {
        // In-game menu on its first item, state 22.
        menuSelection = 0;
        state = 22;
        repaint();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    private static void resetLevel() {
        // No pending state, and an empty particle pool.
        nextState = -1979;
        initParticles();
    }

    private void initGame() {
        // Order matters: resetGame reads sprites[9], resetCredits needs the difficulty, and
        // initSymbolSizes needs sprites[1] and sprites[11].
        resetGame();
        resetCredits();
        initSymbolSizes();
        clearGameKind();
        resetLevel();
    }

    private void updateTransitions() {
        // Applies a queued state only while no slide animation runs. Level complete and game won
        // start the level music, and game won and game over scale the score by spins. These run
        // once, because run stops scheduling ticks in those states.
        if (!isSliding() && nextState != -1979) {
            state = nextState;
            nextState = -1979;
        }
        if (state == 17 || state == 19) {
            playLevelMusic();
            if (state == 19) {
                multiplyWinnings(spinTotal);
            }
            return;
        }
        if (state == 20) {
            multiplyWinnings(spinTotal);
            playGameOverMusic();
        }
    }

    private void updateTick() {
        // Order per play tick: pending state first, then round logic, then the player's keys, then
        // the panel and particles.
        updateTransitions();
        updateGameState();
        handleInput();
        updateSlide();
        updateParticles();
    }

    private void updateAnimations() {
        // Menu scrolls finish when menuScroll crosses 0, going back to the still menu state. State
        // 10 waits 31 ticks, about 1.2 s, then builds the strips and enters state 11. State 11
        // ends in the level goal, state 18, once every strip has left.
        updateParticles();
        switch (state) {
            case 4:
            case 23:
                if (menuScroll > 0) {
                    menuScroll -= 4;
                    if (menuScroll <= 0) {
                        state = state == 4 ? 3 : 22;
                        menuScroll = 0;
                        repaint();
                        Display.getDisplay(GameMidlet.instance).callSerially(this);
                    }
                }
                if (menuScroll < 0) {
                    menuScroll += 4;
                    if (menuScroll >= 0) {
                        state = state == 4 ? 3 : 22;
                        menuScroll = 0;
                        repaint();
                        Display.getDisplay(GameMidlet.instance).callSerially(this);
                    }
                }
                break;
            case 10:
                if (frameCounter <= 30) {
                    ++frameCounter;
                    return;
                }
                buildStripParticles();
                state = 11;
                return;
            case 11:
                if (countParticles() == 0) {
                    state = 18;
                    return;
                }
                // The outline widens by 4 px per tick while its column is clear of both edges, and
                // by 2 px once it touches one, and it moves left by 2 px until it reaches x 0.
                if (slideCellWidth < 128) {
                    slideCellWidth += 2 * ((slideX > 0 && slideX + slideCellWidth < 128) ? 2 : 1);
                }
                if (slideX > 0) {
                    slideX -= 2;
                    return;
                }
                break;
            default:
                break;
        }

    }

}
