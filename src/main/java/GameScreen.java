/*
 * Runs a beat-timed game on a MIDP Canvas. Each paint call is one frame: it advances a 16-frame
 * beat timer, turns the key bits set asynchronously by the key callbacks into per-frame press
 * edges, runs exit and entry work when nextState differs from currentState, and then updates and
 * draws the current state. After painting, paint queues run through callSerially, and run asks for
 * the next repaint once about 62 ms have passed, so the loop keeps itself going. All data lives in
 * static fields shared by the helpers: sprite sheets, strings, settings and the save record, menu
 * tables, level tiles and a packed object list. Resources come from the jar, and progress is kept
 * in the record store named FBnB.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field and helper is static, so all game state is shared by every instance. The instance
 * methods are only the Canvas and Runnable callbacks, which feed keys and drive the frame loop.
 */
public final class GameScreen extends Canvas implements Runnable
{
    /**
     * The owning MIDlet, used for application properties, platformRequest and notifyDestroyed.
     */
    private static MIDlet midlet;
    /**
     * Set at the start of each paint, and every drawing helper draws through it, so those helpers
     * may only be called from inside paint.
     */
    private static Graphics screenGraphics;
    /**
     * True when ms-demoMode parsed to 1 or 2. It swaps menu rows in the constructor and adds the
     * banner text to the title logo.
     */
    private static boolean demoMode;
    /**
     * Kept only when ms-demoMode is 2. It is opened with platformRequest from text panel 4, or
     * when leaving the story screen in mode 9.
     */
    private static String demoUrl;
    /**
     * Kept only when ms-upSell is 2, and opening it from text panel 5 ends the game.
     */
    private static String upSellUrl;
    /**
     * Counts paint calls. It drives the background sway and scroll, unsynced animations, HUD
     * jitter and the time since the last gameplay input.
     */
    private static int frameCounter;
    /**
     * Time at which run's last wait ended, which is the base of the next 62 ms wait.
     */
    private static long lastFrameTime;
    /**
     * A 242 by 330 image. The menu tiles its background into the top 308 rows, while a level uses
     * all 330 rows as a ring of 15 rows of 22-pixel tiles.
     */
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    private static boolean debugMode;
    /**
     * Bits of the keys currently held, set and cleared by keyPressed and keyReleased, which may
     * run between frames. The bit values come from keyMask.
     */
    private static int keyState;
    /**
     * Complement of keyState, taken at the start of each frame.
     */
    private static int invertedKeyState;
    /**
     * Keys newly pressed this frame. At the end of a frame it is set to ~keyState, and at the
     * start of the next it is ANDed with keyState. A bit therefore survives only for a key that
     * was up at the end of the previous frame and is down now, so holding a key gives a single
     * press.
     */
    private static int pressedKeys;
    /**
     * Keys released since the previous frame, built like pressedKeys with the roles of keyState
     * and its complement swapped.
     */
    private static int releasedKeys;
    /**
     * One full turn in 256 entries, read only through sineValue and cosineValue. Values lie
     * between -256 and 256, so callers multiply by a radius and shift right by 8.
     */
    private static final short[] sineTable = new short[]
    { 
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126, 
        132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 
        213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 
        253, 254, 255, 255, 256, 256, 256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 
        245, 243, 241, 239, 237, 234, 231, 229, 226, 223, 220, 216, 213, 209, 206, 202, 198, 194, 
        190, 185, 181, 177, 172, 167, 162, 157, 152, 147, 142, 137, 132, 126, 121, 115, 109, 104, 
        98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6, 0, -6, -13, -19, -25, -31, -38, 
        -44, -50, -56, -62, -68, -74, -80, -86, -92, -98, -104, -109, -115, -121, -126, -132, -137, 
        -142, -147, -152, -157, -162, -167, -172, -177, -181, -185, -190, -194, -198, -202, -206, 
        -209, -213, -216, -220, -223, -226, -229, -231, -234, -237, -239, -241, -243, -245, -247, 
        -248, -250, -251, -252, -253, -254, -255, -255, -256, -256, -256, -256, -256, -255, -255, 
        -254, -253, -252, -251, -250, -248, -247, -245, -243, -241, -239, -237, -234, -231, -229, 
        -226, -223, -220, -216, -213, -209, -206, -202, -198, -194, -190, -185, -181, -177, -172, 
        -167, -162, -157, -152, -147, -142, -137, -132, -126, -121, -115, -109, -104, -98, -92, -86, 
        -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13, -6 
    };
    /**
     * Slot 0 holds the looping menu or stage music, and slot 1 holds the one-shot jingles of the
     * stage end and game over states.
     */
    private static final Player[] sounds = new Player[2];
    /**
     * Slot currently playing, or -1 when nothing plays. playSound and stopSound close the player
     * in this slot.
     */
    private static int currentSoundIndex = -1;
    /**
     * Sheets as used by the code: 0 splash, 1 text glyphs, 2 menu background and logo, 3 menu
     * icons, 4 HUD, 5 player and effects, 6 stage intro scene, 7 fade strips, and 8 stage objects.
     */
    private static final Image[] sprites = new Image[9];
    /**
     * Frame records of each sheet, seven shorts per frame: source x, source y, width, height,
     * drawRegion transform, anchor x and anchor y. Frame f starts at index f * 7.
     */
    private static final short[][] spriteFrames = new short[9][];
    /**
     * Consecutive load failures, shared by the sprite and background loaders. Both retry while it
     * is below 5 and reset it to 0 after a success.
     */
    private static int loadRetryCount;
    /**
     * Indexed by difficulty (saveBytes[3]): how many frames out of each 16-frame beat accept an
     * input (see resetTimer). It also sets how long a miss blocks input.
     */
    private static final int[] difficultyFrameCounts = new int[] { 8, 6, 4 };
    /**
     * The 88 strings of the current text set, as glyph codes. Codes below 252 are frame numbers in
     * sheet 1 before the style bank is added, and 252 to 255 are reserved for breaks and spaces.
     */
    private static byte[][] textTable;
    /**
     * Fade level from 0 (clear) to 4 (black). fadeIn and fadeOut share it, so a state that ends
     * with fadeOut hands a black screen to the next state's fadeIn.
     */
    private static int fadeStep;
    /**
     * Set to 60 by resetTimer, making framesPerTick 960 / 60 = 16 frames per beat.
     */
    private static int timerLimit;
    private static int framesPerTick;
    /**
     * Frames since the last beat, 0 to 15.
     */
    private static int tickCounter;
    /**
     * Frames left before the next beat, 15 down to 0. Together with tickCounter it places the
     * current frame inside the beat.
     */
    private static int tickCountdown;
    /**
     * 1 on the two frames at each beat boundary and 0 otherwise. It is set in paint, held in the
     * pause state, and selects blinking frames and the alternate glyph bank.
     */
    private static int layoutVariant;
    /**
     * True on frames close enough to a beat for an input to count, computed in paint from the two
     * thresholds.
     */
    private static boolean onBeat;
    /**
     * How many frames after a beat and before the next beat still accept input. upperThreshold is
     * also the frame on which the player hops.
     */
    private static int upperThreshold;
    private static int lowerThreshold;
    /**
     * The 106-byte record kept in the record store: packed settings and progress in bytes 0 to 6,
     * then 33 three-byte high scores.
     */
    private static byte[] saveData;
    /**
     * Campaign snapshot that mode 1 restores: savedDifficulty is the difficulty, savedLives the lives,
     * savedStage the next stage (15 means none), and savedScore the score.
     */
    private static int savedDifficulty;
    private static int savedLives;
    private static int savedStage;
    private static int savedScore;
    /**
     * States: 0 splash, 1 start-up menu, 2 press-a-key screen, 3 main menu, 4 text panel, 5 stage
     * intro, 6 play, 7 pause menu, 8 stage end, 9 game over, 10 story text, 11 logo screen, 12
     * exit. paint switches state whenever nextState differs from currentState.
     */
    private static int previousState = -1;
    private static int currentState = -1;
    private static int nextState = -1;
    /**
     * Per-state step counter: splash frame, intro phase, resume countdown, page or stage shown, or
     * stage end phase.
     */
    private static int subState;
    /**
     * Flag with a per-state meaning: panel closing in state 4, start allowed in 5, game running in
     * 6, and waiting for the player in 10 and 11.
     */
    private static boolean pendingAction;
    /**
     * Header text and compressed paged text, shown by the text panel and the story screen.
     */
    private static byte[] dialogText;
    private static short[] textPages;
    /**
     * Height of the tiled menu background: seven rows of 44-pixel tiles.
     */
    private static final int pageHeight = 308;
    /**
     * Settings bytes that menu items edit by index: [0] sound off, [1] vibration off, [2] text
     * set, [3] difficulty 0 to 2, [4] selected stage, [5] game mode, [6] which text panel state 4
     * shows.
     */
    private static final byte[] saveBytes = new byte[7];
    /**
     * Four bytes per menu item, with item i at i * 4: label string index, icon frame in sheet 3,
     * flags, and setting. In the flags, bits 5-6 choose the action (0 cycles a setting, 32 changes
     * state, 64 opens a row, 96 goes back), bit 4 also writes a setting, bit 7 enables a hint, and
     * the low nibble is the value count or the target. setMenuValue rewrites these low nibbles at
     * run time.
     */
    private static final byte[] menuItems = new byte[]
    {
        55, 14, 86, 5, 30, 15, 90, 85, 47, 16, 66, 0, 31, 17, 69, 0, 49, 18, 65, 0, 46, 39, 96, 0, 62, 
        23, -84, 0, 50, 12, 2, 0, 57, 32, 2, 1, 41, 31, 68, 0, 29, 38, 67, 0, 22, 21, 96, 0, 62, 23, -76, 54, 
        35, 7, 112, 2, 36, 6, 112, 18, 37, 8, 112, 34, 40, 9, 112, 50, 38, 10, 112, 66, 39, 11, 112, 82, 33, 37, 
        52, 22, 20, 36, 52, 38, 45, 19, -41, 5, 23, 20, -75, 21, 32, 22, 52, 6, 25, 28, 58, 3, 26, 29, 58, 19, 
        27, 30, 58, 35, 23, 15, 96, 0, 44, 51, 73, 0, 62, 23, -93, 0, 54, 15, 37, 0, 24, 28, 3, 3, 53, 40, -127, 
        4, 52, 12, 50, 0, 51, 13, 50, 16, 2, 7, 92, 2, 3, 6, 92, 18, 4, 8, 92, 34, 7, 9, 92, 50, 5, 10, 92, 66, 
        6, 11, 92, 82, 12, 35, 52, 70, 19, 15, 58, 101, 44, 51, 78, 0, 62, 23, -70, -123, 18, 18, 79, 0, 62, 23, 
        -70, -107, 10, 34, 52, 86 
    };
    /**
     * Menu rows for the ring. The first byte is the title string index (negative for none), and
     * the rest are item numbers into menuItems. currentRow picks the row on show.
     */
    private static final byte[][] menuRows = new byte[][]
    {
        new byte[] 
        { 
            44, 0, 1, 2, 3, 4 
        }, new byte[] 
        { 
            49, 5, 6 
        }, new byte[] 
        {
            47, 7, 8, 9, 10, 11 
        }, new byte[] 
        { 
            29, 5, 12 
        }, new byte[] 
        {
            41, 13, 14, 15, 16, 17, 18 
        }, new byte[] 
        { 
            31, 19, 20, 11 
        }, new byte[] 
        {
            55, 22, 21, 23, 11 
        }, new byte[] 
        {
            45, 24, 25, 26, 11 
        }, new byte[] 
        {
            48, 27, 7, 8, 28, 4 
        }, new byte[] 
        { 
            44, 5, 29 
        }, new byte[] 
        {
            30, 32, 30, 23, 11, 31 
        }, new byte[] 
        {
            -1, 35, 36, 37, 38, 39, 40 
        }, new byte[] 
        {
            -1, 33, 34 
        }, new byte[] 
        {
            55, 21, 23, 11 
        }, new byte[] 
        {
            44, 5, 44 
        }, new byte[] 
        {
            18, 5, 46 
        }, new byte[] 
        {
            44, 41, 42, 2, 3, 4 
        }, new byte[] 
        {
            44, 0, 1, 47, 2, 3, 4 
        }, new byte[] 
        {
            44, 41, 42, 47, 2, 3, 4 
        }, new byte[] 
        {
            48, 27, 7, 8, 43, 45 
        }
    };
    /**
     * Current and target y of the title logo. panelY moves 4 pixels per frame toward panelTargetY.
     */
    private static int panelY;
    private static int panelTargetY;
    /**
     * Centre y of the menu ring.
     */
    private static int cursorY;
    /**
     * Row of menuRows on show in the ring.
     */
    private static int currentRow;
    /**
     * Stack of parent rows, 4 bits each, with the newest in the low nibble. Going back pops it,
     * and a low nibble equal to currentRow marks the root row, which offers no back.
     */
    private static int rowStack;
    /**
     * Flags of the chosen item, held while the ring closes and then applied; 0 when no action is
     * pending.
     */
    private static int pendingFlags;
    /**
     * Index of the highlighted item within the row.
     */
    private static int highlightedItem;
    /**
     * Extra ring rotation, changed a step at a time until the highlighted item sits at the top.
     */
    private static int ringRotation;
    /**
     * Ring open and close phase: 0 to 256 opens the ring, and 256 to 512 closes it before a
     * pending action is applied.
     */
    private static int ringPhase;
    /**
     * Compressed hint for the highlighted item. It is built once per settled selection and is null
     * when there is none or while the ring moves.
     */
    private static short[] itemHint;
    /**
     * Closed height of the text panel: -20 for a collapsed start, 0 otherwise.
     */
    private static int panelOffset;
    /**
     * Panel animation: the height goes from panelOffset to panelHeightTarget, and the centre y
     * goes from panelTargetYA (closed) to panelTargetYB (open).
     */
    private static int panelHeightTarget;
    private static int panelHeight;
    private static int panelTargetYA;
    private static int panelTargetYB;
    private static int panelCurrentY;
    /**
     * Header and footer banner centres from the last drawPanel call. Their distance shows whether
     * the panel is open far enough to draw content.
     */
    private static int dialogTopY;
    private static int dialogBottomY;
    /**
     * Heads of the three draw-order lists inside sortedList, one per layer; -1 marks an empty
     * list.
     */
    private static final short[] layerHeads = new short[3];
    /**
     * A hit costs one energy; with no energy it costs a life and refills energy to 6; with no lives it
     * ends the game.
     */
    private static int lives;
    private static int energy;
    /**
     * Running score of the game. The stage end screen moves the stage points into it.
     */
    private static int score;
    /**
     * Points earned in the current stage. Every 20000 gives a life, up to 9.
     */
    private static int stagePoints;
    private static int nextLifePoints;
    /**
     * Triples of (bottom edge, next entry, object index or -1 for the player), linked into the
     * lists headed by layerHeads.
     */
    private static short[] sortedList;
    /**
     * Compressed text shown page by page by drawHint; it is built only for stage 0.
     */
    private static short[] hintText;
    /**
     * Frames left to show the current page of hintText; hintIndex is that page.
     */
    private static int hintTimer;
    private static int hintIndex;
    /**
     * Number of 22-pixel tile rows in the stage. Each row is 11 tiles wide.
     */
    private static int backgroundRows;
    /**
     * Tiles whose index is at least backgroundFlagLimit hurt a landed player. backgroundLimit is
     * the bound used during a hop and for blocking sideways moves.
     */
    private static int backgroundFlagLimit;
    private static int backgroundLimit;
    /**
     * Strip of 22-by-22 tiles. A tile's source x is its index times 22.
     */
    private static Image backgroundImage;
    /**
     * Per tile, the drawRegion transform used to draw it.
     */
    private static byte[] backgroundTileTransforms;
    /**
     * Per tile, its index into backgroundImage. It is also compared with the two limits to find
     * blocking and harmful tiles.
     */
    private static byte[] backgroundTiles;
    /**
     * Tile rows from tileRangeStart up to, but not including, tileRangeEnd are already drawn in
     * backBuffer.
     */
    private static int tileRangeStart;
    private static int tileRangeEnd;
    /**
     * Starting value of scrollRow. Stage 0 hints only change within 30 cells of it.
     */
    private static int scrollStartRow;
    /**
     * Scroll position in 44-pixel cells. It counts down by one each beat and bounds the window of
     * objects.
     */
    private static int scrollRow;
    /**
     * Scroll position in pixels, eased between cells within each beat.
     */
    private static int scrollY;
    /**
     * Three bytes per object type: base frame in sheet 8, timing (low nibble frame count, high
     * nibble delay), and flags. In the flags, bit 0 plays back and forth, bit 1 loops, bit 2 syncs
     * with the beat, bits 3-4 choose the draw layer and bits 5-7 the kind used by collisions.
     */
    private static byte[] frameData;
    /**
     * Type values already shifted to bits 26-30. An object of type bossDrumType becomes bossDisappearType
     * once the player comes close.
     */
    private static int bossDrumType;
    private static int bossDisappearType;
    /**
     * Three ints per object: a packed descriptor, then x and y in 1/256 pixel. Descriptor bits: 31
     * removed, 26-30 type, 16-25 row, 13-15 column, 9-12 animation frame, 8 animation stopped, 4-7
     * movement pattern, 0-3 pattern phase. Objects must be stored in ascending row order.
     */
    private static int[] objectData;
    /**
     * Objects from objectStart up to objectEnd may be on screen. Both start at the array end and
     * move down as the view scrolls.
     */
    private static int objectStart;
    private static int objectEnd;
    /**
     * Starting lives per difficulty.
     */
    private static final int[] levelLives = new int[]
    {
        4, 2, 0 
    };
    /**
     * Inputs landing exactly on a beat frame since the last miss or hit. Five light every marker.
     */
    private static int comboCount;
    /**
     * Streak bonus. It turns on after five exact inputs, doubles addScore, and absorbs the next
     * hit.
     */
    private static boolean streakBonus;
    /**
     * Frame of the last gameplay input.
     */
    private static int lastInputFrame;
    /**
     * Whether the next input may count. A miss clears it, and it is set again once enough frames
     * have passed.
     */
    private static boolean inputAllowed;
    /**
     * Frames of invulnerability left after a hit, starting at 48. While it is positive the player
     * also passes blocking tiles.
     */
    private static int invulnerableTimer;
    /**
     * The player's target cell: playerColumn is the column (x) and playerRow the row (y), both in
     * 44-pixel cells.
     */
    private static int playerColumn;
    private static int playerRow;
    /**
     * Player position in 1/256 pixel. Column c maps to x = c * 11264 + 8320 and row r to y = r *
     * 11264 + 2816; for example, column 2 gives 30848, pixel 120.
     */
    private static int playerX;
    private static int playerY;
    /**
     * Set by a select-key input and cleared when the hop animation lands. It draws an extra player
     * frame and lets the player touch kinds other than 128 and 160.
     */
    private static boolean catching;
    private static int animTicks;
    /**
     * Player frame 0 to 3. 0 starts a hop, the frame steps every 2 frames, and 3 is the resting
     * frame.
     */
    private static int playerFrame;
    /**
     * Four effect slots of (age, x, y), used as a ring from effectTail to effectHead.
     */
    private static final short[] effectQueue = new short[12];
    /**
     * Frame of the pickup flash, 0 to 3; 4 hides it.
     */
    private static int flashTimer;
    private static int flashX;
    private static int flashY;
    /**
     * Next slot to fill, or -1 when no effect is live. effectTail is the oldest live slot.
     */
    private static int effectHead;
    private static int effectTail;
    /**
     * RGB of the splash rectangle's final colour, read as unsigned bytes.
     */
    private static final byte[] fadeColors = new byte[]
    {
        -100, 0, 16 
    };
    /**
     * x, y pairs of the scenery sprites on the stage intro.
     */
    private static final int[] sceneryPositions = new int[]
    {
        31, 64, 200, 94, 100, 195 
    };
    /**
     * Time after which the stage intro may go on, set to 2.5 s after entering it.
     */
    private static long waitUntil;
    /**
     * tickCounter value at which play was paused, so that play resumes at the same point of the
     * beat.
     */
    private static int savedTick;
    /**
     * Stage end tallies in groups of three, one per pickup kind (32, 64, 96): type offset for the
     * icon or -1, total, collected, and the count shown so far.
     */
    private static final byte[] stageEndTallies = new byte[12];
    /**
     * Top y of the story text block.
     */
    private static int dialogY;
    private static Image logoImage;

    static
    {
        System.currentTimeMillis();
    }

    /**
     * Reads the application properties, adapts the menu rows to the build, and schedules the
     * splash state for the first paint.
     */
    public GameScreen(MIDlet owner)
    {
         // Set when ms-upSell parsed to 1 or 2.
         int upSellMode = 0; 
        
        midlet = owner;
        String specialProp;
        // Debug keys in play are enabled only when the special property equals debug.
        debugMode = ( specialProp = owner.getAppProperty("special")) != null && specialProp.equals(
                "debug");
        String demoProp;
        // Both properties must be present. The value 2 keeps demoUrl, 1 drops it, another number
        // leaves demoMode false, and a non-number is only logged.
        if (((demoProp = midlet.getAppProperty("ms-demoMode")) != null)
                && (demoUrl = midlet.getAppProperty("ms-demoUrl")) != null)
        {
            try
            {
                int parsed;
                if ((parsed = Integer.parseInt(demoProp)) == 2)
                {
                    demoMode = true;
                }
                else if (parsed == 1)
                {
                    demoMode = true;
                    demoUrl = null;
                }
            }
            catch (Throwable e)
            {
                System.err.println(
                        new StringBuffer().append("Exception in the cGame constructor: ").append(
                                e).toString());
            }
        }
        String upSellProp;
        if (((upSellProp = midlet.getAppProperty("ms-upSell")) != null)
                && (upSellUrl = midlet.getAppProperty("ms-upSellUrl")) != null)
        {
            try
            {
                int parsed;
                if ((parsed = Integer.parseInt(upSellProp)) == 2)
                {
                    upSellMode = 1;
                }
                else if (parsed == 1)
                {
                    upSellMode = 1;
                    upSellUrl = null;
                }
            }
            catch (Throwable e)
            {
                System.err.println(
                        new StringBuffer().append("Exception in the cGame constructor: ").append(
                                e).toString());
            }
        }
        // menuRows is static, so these replacements hold for the rest of the run. Row 0 takes
        // row 18, 16 or 17 depending on the two flags, and the pause row 8 takes row 19 in demo
        // mode.
        if (demoMode)
        {
            if (upSellMode != 0)
            {
                menuRows[0] = menuRows[18];
            }
            else
            {
                menuRows[0] = menuRows[16];
            }
            menuRows[8] = menuRows[19];
        }
        else if (upSellMode != 0)
        {
            menuRows[0] = menuRows[17];
        }
        // Start with no keys held; invertedKeyState matches the cleared keyState.
        keyState = (pressedKeys = releasedKeys = 0);
        invertedKeyState = -1;
        // saveBytes[3] is still 0 here, which is a valid index into difficultyFrameCounts.
        resetTimer(60);
        setFullScreenMode(true);
        // currentState is still -1, so the first paint enters the splash state.
        nextState = 0;
    }

    /**
     * Maps a key code to one bit, or 0 when the code is not mapped. Digits, '*' and '#' take bits
     * 9-20, and the negative device codes take bits 0-8. Callers test groups of bits: 0x140 goes
     * back, 0x24a30 selects, 0x112404 is left (code -2 plus '1', '4', '7', '*'), and 0xc9008 is
     * right (code -5 plus '3', '6', '9', '#').
     */
    private static int keyMask(int keyCode)
    {
        switch (keyCode)
        {
        case -1:
            return 1;
        case -2:
            return 4;
        case -5:
            return 8;
        case -6:
            return 2;
        case -8:
            return 128;
        case -11:
            return 256;
        case 35:
            return 524288;
        case 42:
            return 1048576;
        case 48:
            return 512;
        case 49:
            return 1024;
        case 50:
            return 2048;
        case 51:
            return 4096;
        case 52:
            return 8192;
        case 53:
            return 16384;
        case 54:
            return 32768;
        case 55:
            return 65536;
        case 56:
            return 131072;
        case 57:
            return 262144;
        case -21:
            return 32;
        case -22:
            return 64;
        case -20:
            return 16;
        }
        return 0;
    }

    /**
     * Only sets the bit; the frame logic reads it on the next paint.
     */
    public final void keyPressed(int keyCode)
    {
        keyState |= keyMask(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        // XOR with all ones is the complement, so only this key's bit is cleared.
        keyState &= (keyMask(keyCode) ^ 0xFFFFFFFF);
    }

    private static final int max(int first, int second)
    {
        if (first >= second)
        {
            return first;
        }
        return second;
    }

    /**
     * The angle is in 1/256 of a turn. Masking with 0xFF wraps any int, including negative ones.
     */
    private static final int sineValue(int angle)
    {
        return sineTable[(angle & 0xFF)];
    }

    /**
     * Reads a quarter turn (64 steps) ahead of sine.
     */
    private static final int cosineValue(int angle)
    {
        return sineTable[((angle + 64) & 0xFF)];
    }

    /**
     * Creates and prefetches a MIDI player from /<id>.mid into the given slot. A slot that already
     * holds a player keeps it, and a failure is only logged, leaving the slot null.
     */
    private static final void loadSound(int soundIndex, char soundId)
    {
        // Don't load if sound is disabled
        if (saveBytes[0] != 0)
        {
            return;
        }

        // Don't reload if already loaded
        if (sounds[soundIndex] != null)
        {
            return;
        }
        try
        {
            // The resource is looked up through the class of GameMidlet.s_oGame, and the leading
            // slash makes the path start at the jar root.
            InputStream soundStream = ((Object) GameMidlet.s_oGame).getClass().getResourceAsStream(
                    new StringBuffer().append("/").append(soundId).append(".mid").toString());
            sounds[soundIndex] = Manager.createPlayer(soundStream, "audio/midi");
            sounds[soundIndex].prefetch();
        }
        catch (MediaException me)
        {
            System.err.println(
                    new StringBuffer().append("Exception in cGame.sSoundInitialize: ").append(me).toString());
        }
        catch (IOException ioe)
        {
            System.err.println(
                    new StringBuffer().append("Exception in cGame.sSoundInitialize: ").append(ioe).toString());
        }
    }

    /**
     * Starts the player in soundIndex after setLoopCount(playCount); -1 loops without end. The
     * previously playing player is closed and its slot cleared first, so callers load the slot
     * right before playing it.
     */
    private static final void playSound(int soundIndex, int playCount)
    {
        try
        {
            // Stop any currently playing sound
            if ((currentSoundIndex != -1) && (sounds[currentSoundIndex] != null))
            {
                sounds[currentSoundIndex].stop();
                sounds[currentSoundIndex].deallocate();
                sounds[currentSoundIndex].close();
                sounds[currentSoundIndex] = null;
            }

            // Don't play if sound disabled or the slot failed to load
            if ((saveBytes[0] != 0) || (sounds[soundIndex] == null))
            {
                currentSoundIndex = -1;
                return;
            }

            currentSoundIndex = soundIndex;

            sounds[currentSoundIndex].setLoopCount(playCount);

            sounds[soundIndex].prefetch();
            sounds[currentSoundIndex].start();
        }
        catch (MediaException me)
        {
            System.err.println(
                    new StringBuffer().append("Exception in cGame.sSoundPlay: ").append(me).toString());
        }
    }

    /**
     * Stops, deallocates and closes the current player and empties its slot. It does nothing when
     * no sound is current.
     */
    private static final void stopSound()
    {
        try
        {
            if ((currentSoundIndex != -1) && (sounds[currentSoundIndex] != null))
            {
                sounds[currentSoundIndex].stop();
                sounds[currentSoundIndex].deallocate();
                sounds[currentSoundIndex].close();

                sounds[currentSoundIndex] = null;
                currentSoundIndex = -1;
            }
        }
        catch (MediaException me)
        {
            System.err.println(
                    new StringBuffer().append("Exception in cGame.sSoundStop: ").append(me).toString());
        }
    }

    /**
     * Stops whatever is playing, then closes and drops the player in soundIndex, which may be a
     * player that was loaded but never started.
     */
    private static final void releaseSound(int soundIndex)
    {
        stopSound();
        if (sounds[soundIndex] != null)
        {
            sounds[soundIndex].close();
        }
        sounds[soundIndex] = null;
    }

    /**
     * Returns record 1 of FBnB, creating the store when it is missing. It returns null when the
     * store is empty or cannot be read.
     */
    private static final byte[] loadSaveData()
    {
        byte[] data = null;
        try
        {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("FBnB", true)).getNumRecords() != 0)
            {
                data = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException rse)
        {
            System.err.println(
                    new StringBuffer().append("Exception in cGame.sRMSDataLoad: ").append(rse).toString());
        }
        return data;
    }

    /**
     * Loads /<id>.spr: a 16-bit count of shorts, that many big-endian shorts of frame records,
     * then the image data. It returns false only when the sheet was already loaded, so callers
     * treat true as "just loaded"; a failed load also returns true.
     */
    private static final boolean loadSprite(int spriteIndex)
    {
        // Skip if already loaded
        if ((sprites[spriteIndex] != null) && (spriteFrames[spriteIndex] != null))
        {
            return false;
        }
        try
        {
            // Stage sprites (index 8) are named after the current stage
            char spriteId;
            // Other sheets take letters from 'd' upward; for example, sheet 3 reads /g.spr.
            if (spriteIndex == 8)
            {
                spriteId = (char) ('0' + saveBytes[4]);
            }
            else
            {
                spriteId = (char) (spriteIndex + 'd');
            }

            InputStream spriteStream = ((Object) GameMidlet.s_oGame).getClass().getResourceAsStream(
                    new StringBuffer().append("/").append(spriteId).append(".spr").toString());

            // Read frame data length (16-bit)
            int frameCount;
            int frameDataLength = ((frameCount = spriteStream.read() & 0xFF) << 8)
                    | spriteStream.read() & 0xFF;
            short[] frameData = new short[frameDataLength];
            spriteFrames[spriteIndex] = frameData;

            // Read frame data (7 shorts per frame)
            for (int i = 0; i < frameDataLength; i++)
            {
                frameData[i] = (short) ((spriteStream.read() & 0xFF) << 8 | spriteStream
                        .read() & 0xFF);
            }

            // The rest of the stream is the image itself, which is why the frame table has to be
            // read first.
            sprites[spriteIndex] = Image.createImage(spriteStream);
            spriteStream.close();
            loadRetryCount = 0;
        }
        catch (IOException ioe)
        {
            System.err.println(
                    new StringBuffer().append("Exception in cGame.sSpriteInitialize: ").append(ioe).toString());
            // Retry logic with GC
            if (loadRetryCount++ < 5)
            {
                // Retries by recursion after a GC and a 2 s pause. The counter is shared with the
                // background loader and reset only on success, so a run of failures gets at most
                // five retries.
                System.err.println("Trying again...");
                System.gc();
                try
                {
                    Thread.sleep(2000L);
                }
                catch (Exception e)
                {
                }
                // Clearing both entries lets the recursive call pass the already-loaded check.
                sprites[spriteIndex] = null;
                spriteFrames[spriteIndex] = null;
                loadSprite(spriteIndex);
            }
        }
        return true;
    }

    /**
     * Width of a frame as drawn, or 0 when the sheet is not loaded. Transforms with bit 0x4 set
     * are the 90 and 270 degree rotations of MIDP's transform constants; they swap the axes, so
     * the height field is returned for them.
     */
    private static final short getFrameWidth(int spriteIndex, int frameIndex)
    {
        Image sprite;
        if ((sprite = sprites[spriteIndex]) == null)
        {
            return 0;
        }
        int offset;
        short[] frames;
        // offset points at the transform field, so offset - 2 is the width and offset - 1 the
        // height.
        if (((frames = spriteFrames[spriteIndex])[(offset = (frameIndex = frameIndex * 7)
                + 4)] & 0x4) != 0)
        {
            return frames[(offset - 1)];
        }
        return frames[(offset - 2)];
    }

    /**
     * Height as drawn, with the same axis swap as getFrameWidth.
     */
    private static final short getFrameHeight(int spriteIndex, int frameIndex)
    {
        Image sprite;
        if ((sprite = sprites[spriteIndex]) == null)
        {
            return 0;
        }
        int offset;
        short[] frames;
        if (((frames = spriteFrames[spriteIndex])[(offset = (frameIndex = frameIndex * 7)
                + 4)] & 0x4) != 0)
        {
            return frames[(offset - 2)];
        }
        return frames[(offset - 1)];
    }

    /**
     * Vertical anchor of a frame: the distance from its top edge down to its draw point.
     */
    private static final short getFrameAnchor(int spriteIndex, int frameIndex)
    {
        Image sprite;
        if ((sprite = sprites[spriteIndex]) == null)
        {
            return 0;
        }
        short[] frames;
        return (frames = spriteFrames[spriteIndex])[(frameIndex = frameIndex * 7)
                + 6];
    }

    /**
     * Draws a frame with its top-left corner at (x - anchor x, y - anchor y); anchor 20 is TOP |
     * LEFT. Nothing is drawn while the sheet is not loaded.
     */
    private static final void drawSprite(int spriteIndex, int frameIndex, int x, int y)
    {
        Image sprite;
        if ((sprite = sprites[spriteIndex]) != null)
        {
            int offset;
            short[] frames = spriteFrames[spriteIndex];
            screenGraphics.drawRegion(sprite, frames[offset = frameIndex * 7],
                    frames[(offset + 1)], frames[(offset + 2)], frames[(offset + 3)],
                    frames[(offset + 4)], x - frames[(offset + 5)], y - frames[(offset + 6)], 20);
        }
    }

    /**
     * loadSprite reloads a sheet as soon as either part is null.
     */
    private static final void unloadSprite(int spriteIndex)
    {
        sprites[spriteIndex] = null;
        spriteFrames[spriteIndex] = null;
    }

    /**
     * Loads the glyph sheet, then the 88 length-prefixed strings of text set saveBytes[2] from
     * /<'z' - set>.txt; for example, set 1 reads /y.txt. The table is replaced before reading, so
     * a failure part way leaves the later entries null.
     */
    private static final void loadStrings()
    {
        loadSprite(1);
        try
        {
            char stringId = (char) ('z' - saveBytes[2]);

            InputStream stringStream = ((Object) GameMidlet.s_oGame).getClass().getResourceAsStream(
                    new StringBuffer().append("/").append(stringId).append(".txt").toString());

            // Read 88 strings
            textTable = new byte[88][];
            for (int i = 0; i < 88; i++)
            {
                int stringLength = (stringStream.read() & 0xFF) << 8 | stringStream.read() & 0xFF;
                byte[] stringData = new byte[stringLength];
                textTable[i] = stringData;

                // Read string bytes
                for (int j = 0; j < stringLength; j++)
                {
                    stringData[j] = (byte) stringStream.read();
                }
            }

            stringStream.close();
        }
        catch (IOException ioe)
        {
            System.err.println(
                    new StringBuffer().append("Exception in cGame.sStringInitialize: ").append(ioe).toString());
        }
    }

    // Convert ASCII string to game's custom encoding
    // Digits 0-9 -> 0-9, Letters A-Z -> 10-35, a-z -> 36-61
    // '.' -> 113, ''' -> 128, unknown -> 255
    private static final byte[] encodeText(String inputText)
    {
        int length;
        // A space or any other unmapped character becomes -1, which the text routines read as 255,
        // the breakable space. For example, "v1.2" encodes as 57, 1, 113, 2.
        byte[] encoded = new byte[length = inputText.length()];
        for (int i = 0; i < length; i++)
        {
            char ch;
            if (((ch = inputText.charAt(i)) >= '0') && (ch <= '9'))
            {
                encoded[i] = (byte) (ch - '0');
            }
            else if ((ch >= 'A') && (ch <= 'Z'))
            {
                encoded[i] = (byte) (ch - 'A' + 10);
            }
            else if ((ch >= 'a') && (ch <= 'z'))
            {
                encoded[i] = (byte) (ch - 'a' + 36);
            }
            else if (ch == '.')
            {
                encoded[i] = 113;
            }
            else if (ch == '\'')
            {
                encoded[i] = -128;
            }
            else
            {
                encoded[i] = -1;
            }
        }
        return encoded;
    }

    // Concatenate two byte arrays with a separator byte between them
    private static final byte[] concatBytes(byte[] first, byte[] second, byte separator)
    {
        int firstLength;
        // The result has first.length + 1 + second.length bytes; 3 and 2 bytes give 6, with the
        // separator at index 3. Callers pass -1 (code 255, a breakable space) or -3 (code 253, a
        // line break).
        int secondLength = (firstLength = first.length) + 1 + second.length;
        byte[] result = new byte[secondLength];

        // Copy first array
        System.arraycopy(first, 0, result, 0, firstLength);
        // Add separator byte
        result[firstLength] = separator;
        // Copy second array after separator
        System.arraycopy(second, 0, result, firstLength + 1, second.length);

        return result;
    }

    // Concatenate string from table with the given byte array
    private static final byte[] appendString(byte[] array, int stringIndex, byte separator)
    {
        // String stringIndex goes after array; appendString(x, 8, -1) yields x, a breakable space,
        // then string 8.
        return concatBytes(array, textTable[stringIndex], separator);
    }

    // Build byte array: string + space marker + number digits
    // Used for concatenating text strings with numbers for display
    private static final byte[] buildNumberText(int stringIndex, int number, byte separator)
    {
        // The gap byte written below is always -1, a breakable space.
        byte[] stringData = textTable[stringIndex];

        // Convert number to digit bytes (filled from the end of the buffer)
        int temp = 10;
        int value = number;
        byte[] digits = new byte[10];

        // Extract digits from least to most significant
        do
        {
            temp--;
            digits[temp] = (byte) (value % 10);
            value /= 10;
        }
        while (value != 0);

        // Calculate actual number length (removing unused leading positions)
        int numberLength = 10 - temp;
        byte[] result = new byte[stringData.length + 1 + numberLength];

        // Copy string data
        System.arraycopy(stringData, 0, result, 0, stringData.length);

        // Add a space marker between text and number
        result[stringData.length] = -1;

        // Only the digits actually written are copied. For 305 the loop fills digits[7..9] with 3,
        // 0, 5, temp ends at 7, and numberLength is 3. A number of 0 still yields one digit
        // because the loop body runs at least once.
        System.arraycopy(digits, temp, result, stringData.length + 1, numberLength);

        return result;
    }

    // Build byte array: first number + glyph 120 + second number
    // Used for page counters and collected/total counts
    private static final byte[] buildTwoPartText(int firstNumber, int secondNumber, byte separator)
    {
        // 21 bytes hold two 10-digit numbers and the glyph between them.
        byte[] buffer = new byte[1 + 20];

        int position = 1 + 20;
        int value = secondNumber;
        do
        {
            position--;
            buffer[position] = (byte) (value % 10);
            value /= 10;
        }
        while (value != 0);

        position--;
        buffer[position] = 120;

        value = firstNumber;
        do
        {
            position--;
            buffer[position] = (byte) (value % 10);
            value /= 10;
        }
        while (value != 0);

        // For (3, 10) the buffer ends with 3, 120, 1, 0 and position stops at 17, giving a 4-byte
        // result.
        byte[] result = new byte[1 + 20 - position];

        System.arraycopy(buffer, position, result, 0, result.length);

        return result;
    }

    /**
     * Lays out glyph-coded text with word wrap at maxWidth, then draws it in one pass from the
     * last glyph back to the first. Codes 252 and 253 end a line, 254 is a fixed space, 255 is a
     * space where a line may wrap, and any other code is a frame of sheet 1 plus the style bank.
     * alignment uses the Graphics anchor bits: 1 centres lines on x, 4 starts them at x, otherwise
     * they end at x; 2 centres the block on y, 16 puts its top at y, otherwise its bottom sits at
     * y.
     */
    private static final void drawTextAt(byte[] text, int x, int y, int maxWidth, int alignment,
            boolean highlight)
    {
        // Set text rendering style (normal or highlighted)
        int colorOffset;
        int lineHeight;
        int alternatingOffset;
        // Highlighted text uses bank 264, 4-pixel spaces and no wobble. Plain text uses bank 132
        // on beat frames and bank 0 otherwise, with 8-pixel spaces and every other glyph one pixel
        // lower. Here lineHeight holds the space width.
        if (highlight)
        {
            colorOffset = 264;
            lineHeight = 4;
            alternatingOffset = 0;
        }
        else if (layoutVariant != 0)
        {
            colorOffset = 132;
            lineHeight = 8;
            alternatingOffset = 1;
        }
        else
        {
            colorOffset = 0;
            lineHeight = 8;
            alternatingOffset = 1;
        }

        // Pre-process text into segments: character codes + widths
        // Layout: [width1, char1, width2, char2, ...] for normal chars
        //         [width, -2, ...] for line break markers
        //         [width, -1, ...] for breakable spaces (255)
        int textLength;
        // Each input byte adds exactly one (width, code) pair, so two shorts per byte are enough.
        short[] segments = new short[(textLength = text.length) << 1];
        // totalWidth1 is the line width in the chosen bank. totalWidth2 measures the same line in
        // bank 132 when bank 0 is used, so a wrapped line fits in both blink phases. savedWidth1
        // and savedWidth2 are the widths since the last wrap point. All of them start at 1.
        short totalWidth1 = 1;
        short totalWidth2 = 1;
        short savedWidth1 = 1;
        short savedWidth2 = 1;
        int segIndex = 0;
        int lastSpaceIndex = -1;
        // Height of the whole block, 17 pixels per line.
        int lineHeightAccum = 17;

        for (int i = 0; i < textLength; i++)
        {
            short charCode;
            if (((charCode = (short) (text[i] & 0xFF)) == 253)
                    || (charCode == 252))
            {
                // Line break markers (253, 252)
                segments[segIndex++] = totalWidth1;
                segments[segIndex++] = -2;
                totalWidth1 = 1;
                totalWidth2 = 1;
                savedWidth1 = 1;
                savedWidth2 = 1;
                lastSpaceIndex = -1;
                lineHeightAccum += 17;
            }
            else if (charCode == 255)
            {
                // Breakable space
                lastSpaceIndex = segIndex;
                segments[segIndex++] = (short) lineHeight;
                segments[segIndex++] = -1;
                totalWidth1 = (short) (totalWidth1 + lineHeight);
                totalWidth2 = (short) (totalWidth2 + lineHeight);
                savedWidth1 = 1;
                savedWidth2 = 1;
            }
            else
            {
                // Regular character - calculate sprite width
                short spriteWidth1;
                short spriteWidth2;
                short charId;
                if (charCode == 254)
                {
                    // Space character
                    charId = -1;
                    spriteWidth2 = (spriteWidth1 = (short) lineHeight);
                }
                else
                {
                    charId = (short) (charCode + colorOffset);
                    spriteWidth1 = getFrameWidth(1, charId);
                    // Glyphs advance one pixel less than their frame width.
                    spriteWidth1--;

                    if (colorOffset != 0)
                    {
                        spriteWidth2 = spriteWidth1;
                    }
                    else
                    {
                        spriteWidth2 = getFrameWidth(1, charId + 132);
                        spriteWidth2--;
                    }
                }

                // Store segment and update widths
                segments[segIndex++] = spriteWidth1;
                segments[segIndex++] = charId;
                totalWidth1 += spriteWidth1;
                totalWidth2 += spriteWidth2;
                savedWidth1 = (short) (savedWidth1 + spriteWidth1);
                savedWidth2 = (short) (savedWidth2 + spriteWidth2);

                // Check for word wrap
                if ((totalWidth2 > maxWidth) && (lastSpaceIndex != -1))
                {
                    // Wraps at the last breakable space: its pair becomes the end of the finished
                    // line, whose width is the total minus the space and the word after it. For
                    // example, 1 + 30 + 8 + 20 = 59 gives 59 - 8 - 21 + 1 = 31, and the new line
                    // starts at 21. A line with no space before the overflow is never broken.
                    segments[lastSpaceIndex] = (short) (totalWidth1 - lineHeight
                            - savedWidth1 + 1);
                    segments[lastSpaceIndex + 1] = -2;
                    totalWidth1 = savedWidth1;
                    totalWidth2 = savedWidth2;
                    lastSpaceIndex = -1;
                    lineHeightAccum += 17;
                }
            }
        }

        // Adjust Y position based on vertical alignment
        if ((alignment & 2) != 0)
        {
            y += lineHeightAccum >> 1;
        }
        else if ((alignment & 16) != 0)
        {
            y += lineHeightAccum;
        }

        // Draw segments line by line (working backwards through segments)

        x--;
        // totalWidth1 already holds the width of the last line. Each -2 met while walking back
        // supplies the width of the line above it.
        while (segIndex != 0)
        {
            // currentX starts at the line's right end and moves left by each glyph's advance
            // before that glyph is drawn.
            int currentX = x;

            // Adjust X position based on horizontal alignment
            if ((alignment & 1) != 0)
            {
                currentX += totalWidth1 >> 1;
            }
            // Align right
            else if ((alignment & 4) != 0)
            {
                currentX += totalWidth1;
            }

            // Move back one line (at line end)
            y -= 17;

            // Counts glyphs for the one-pixel wobble of plain text.
            int lineHeightCounter = 0;
            while (segIndex != 0)
            {
                short charSegment;
                // End of line
                if ((charSegment = segments[--segIndex]) == -2)
                {
                    totalWidth1 = segments[--segIndex];
                    break;
                }

                // Draw character
                currentX -= segments[--segIndex];
                lineHeightCounter++;

                // -1 = space, no character to draw. Otherwise draw the sprite
                if (charSegment != -1)
                {
                    drawSprite(1, charSegment, currentX, y
                            + (lineHeightCounter & alternatingOffset));
                }
            }
        }
    }

    // Draw text from string table at position with wrapping
    private static final void drawTextBlockById(int stringIndex, int x, int y, int maxWidth,
            int alignment,
            boolean highlight)
    {
        drawTextAt(textTable[stringIndex], x, y, maxWidth, alignment, highlight);
    }

    /**
     * Draws a number of zero or more in glyph frames 0 to 9 of the chosen bank. Alignment bit 2
     * raises it by 8 and bit 32 by 17, otherwise y is the glyph top; bit 1 centres it on x, bit 8
     * makes it end at x, otherwise it starts at x. Digits are collected least significant first
     * and read back in reverse, so 250 is drawn as 2, 5, 0 from left to right.
     */
    private static final void drawNumber(int number, int x, int y, int alignment, boolean highlight)
    {
        // Set number rendering style
        int colorOffset;
        // lineHeightAccum is the wobble mask here: 1 drops every other digit by a pixel, and
        // highlighted numbers use 0.
        int lineHeightAccum;
        if (highlight)
        {
            colorOffset = 264;
            lineHeightAccum = 0;
        }
        else if (layoutVariant != 0)
        {
            colorOffset = 132;
            lineHeightAccum = 1;
        }
        else
        {
            colorOffset = 0;
            lineHeightAccum = 1;
        }

        // Pre-process number into digit segments
        short[] segments = new short[20];
        int totalWidth = 1;
        int segIndex = 0;
        // Ten (width, frame) pairs fit in the 20 shorts, enough for every digit of an int.
        do
        {
            int digitChar;
            short digitWidth;

            // Convert to sprite ID for digit
            digitChar = ((digitChar = number % 10) + colorOffset | 0);
            number /= 10;
            digitWidth = getFrameWidth(1, digitChar);
            digitWidth--;

            // Store segment: [width, sprite_id]
            segments[segIndex++] = digitWidth;
            segments[segIndex++] = (short) digitChar;
            totalWidth += digitWidth;
        }
        while (number != 0);
        if ((alignment & 2) != 0)
        {
            y -= 8;
        }
        else if ((alignment & 32) != 0)
        {
            y -= 17;
        }
        if ((alignment & 1) != 0)
        {
            x -= totalWidth >> 1;
        }
        else if ((alignment & 8) != 0)
        {
            x -= totalWidth;
        }
        int lineHeightCounter = 0;
        while (segIndex != 0)
        {
            int digitChar;

            // Read pre-processed digit
            digitChar = segments[(--segIndex)];
            drawSprite(1, digitChar, x, y + (lineHeightCounter & lineHeightAccum));
            x += segments[(--segIndex)];
            lineHeightCounter++;
        }
    }

    // Pre-process text into compressed wrapped pages
    // Similar to drawTextAt, but returns data structure
    // Structure: [page count, link, (width, sprite) pairs..., line info, marker, ...]
    // where marker -2 ends a line and -3 ends a page
    private static final short[] layoutText(byte[] text, int maxWidth, int maxLines)
    {
        // Lines here always use the highlighted bank 264 and 4-pixel spaces, whatever the current
        // beat.
        int textLength;
        // One pair per input byte, plus the leading and trailing marker pairs.
        short[] segments = new short[(textLength = text.length) + 2 << 1];
        // segments[0] counts page breaks, so it ends as the index of the last page, which is 0 for
        // a single page. segments[1] is the start marker of page 0.
        segments[0] = 0;
        segments[1] = -3;
        int currentLine = 1;
        short totalWidth1 = 1;
        short totalWidth2 = 1;
        // Index of the marker that opened the current page. When the page ends, that marker
        // becomes -3 minus the index of the page's end marker, so -text[i] - 3 jumps from one page
        // marker to the next.
        int pageStart = 1;
        int segIndex = 2;
        int lastSpaceIndex = -1;
        int spaceWidth = 4;
        int colorOffset = 264;
        for (int i = 0; i < textLength; i++)
        {
            short charCode;
            // A break closes the line with an info value: the width in the low 10 bits and the
            // line number on the page in bits 10-15. The last line's number is therefore the
            // page's line count.
            if (((charCode = (short) (text[i] & 0xFF)) == 253)
                    || (charCode == 252))
            {
                // End of text line
                segments[segIndex++] = (short) (totalWidth1 | currentLine << 10);
                // Start a new page once the line limit is reached or on a page break
                if ((currentLine < maxLines) && (charCode == 253))
                {
                    segments[segIndex] = -2;
                    currentLine++;
                }
                else
                {
                    segments[0]++;
                    segments[segIndex] = -3;
                    segments[pageStart] -= segIndex;
                    pageStart = segIndex;
                    currentLine = 1;
                }
                totalWidth1 = 1;
                totalWidth2 = 1;
                lastSpaceIndex = -1;
                segIndex++;
            }
            else if (charCode == 255)
            {
                lastSpaceIndex = segIndex;
                segments[segIndex++] = (short) spaceWidth;
                segments[segIndex++] = -1;
                totalWidth1 = (short) (totalWidth1 + spaceWidth);
                // totalWidth2 restarts at each space, so it measures the word that follows.
                totalWidth2 = 1;
            }
            else
            {
                short charId;
                short charWidth;
                if (charCode == 254)
                {
                    charId = -1;
                    charWidth = (short) spaceWidth;
                }
                else
                {
                    charId = (short) (charCode + colorOffset);
                    charWidth = getFrameWidth(1, charId);
                    charWidth--;
                }
                segments[segIndex++] = charWidth;
                segments[segIndex++] = charId;
                totalWidth1 = (short) (totalWidth1 + charWidth);
                totalWidth2 = (short) (totalWidth2 + charWidth);
                if ((totalWidth1 > maxWidth) && (lastSpaceIndex != -1))
                {
                    // The space pair at the wrap point becomes (line info, marker). The finished
                    // width is the total minus the space and the current word: 1 + 40 + 4 + 15 =
                    // 60 with totalWidth2 16 gives 60 - (16 + 4 - 1) = 41.
                    segments[lastSpaceIndex++] = (short) (totalWidth1
                            - (totalWidth2 + spaceWidth - 1) | currentLine << 10);
                    if (currentLine < maxLines)
                    {
                        segments[(lastSpaceIndex)] = -2;
                        currentLine++;
                    }
                    else
                    {
                        segments[0]++;
                        segments[(lastSpaceIndex)] = -3;
                        segments[pageStart] -= lastSpaceIndex;
                        pageStart = lastSpaceIndex;
                        currentLine = 1;
                    }
                    totalWidth1 = totalWidth2;
                    lastSpaceIndex = -1;
                }
            }
        }
        // Closes the last line and page. Text ending in a break adds an empty final line.
        segments[(segIndex++)] = (short) (totalWidth1 | currentLine << 10);
        segments[segIndex] = -3;
        segments[pageStart] -= segIndex;
        return segments;
    }

    // Get compressed text from string table
    private static final short[] layoutTextById(int stringIndex, int maxWidth, int maxLines)
    {
        return layoutText(textTable[stringIndex], maxWidth, maxLines);
    }

    // Get the number of lines on a page of compressed text
    private static final int getPageLineCount(short[] text, int page)
    {
        // Starts at page 0's start marker. Each jump lands on the end marker of the next page, and
        // the loop runs page + 1 times.
        int i = 1;

        do
        {
            i = -text[i] - 3;
        }
        while (page-- > 0);
        // The pair before the end marker holds the last line's info, whose bits 10-15 are the
        // page's line count.
        return text[(i - 1)] >> 10 & 0x3F;
    }

    // Draw a page of compressed text with positioning
    private static final void drawWrappedText(short[] text, int x, int y,
            int page,
            int alignment)
    {
        // Same page navigation as getPageLineCount; page must not exceed text[0].
        int index = 1;

        do
        {
            // Navigate to requested page
            index = -text[index] - 3;
        }
        while (page-- > 0);

        short segmentMeta;
        int totalHeight;
        int segmentWidth;
        // The last line's number gives the page height in lines, and its low bits give the width
        // of the line drawn first.
        totalHeight = (segmentMeta = text[(--index)]) >> 10 & 0x3F;
        segmentWidth = segmentMeta & 0x3FF;

        // Vertical alignment works as in drawTextAt with 17-pixel lines.
        if ((alignment & 2) != 0)
        {
            y += totalHeight * 17 >> 1;
        }
        else if ((alignment & 16) != 0)
        {
            y += totalHeight * 17;
        }

        // Draw all characters of this page, last line first
        x--;
        while (true)
        {
            int currentX = x;

            // Adjust X position based on alignment
            if ((alignment & 1) != 0)
            {
                currentX += segmentWidth >> 1;
            }
            else if ((alignment & 4) != 0)
            {
                currentX += segmentWidth;
            }

            // Move up one line
            y -= 17;

            while (true)
            {
                short charSprite;
                // End of current line
                if ((charSprite = text[(--index)]) == -2)
                {
                    // The info before a -2 gives the width of the line above.
                    segmentWidth = text[(--index)] & 0x3FF;
                    break;
                }

                // A value of -3 or below is the marker that opened this page, so the whole page
                // has been drawn.
                if (charSprite <= -3)
                {
                    return;
                }

                // Draw character
                currentX -= text[(--index)];

                // Draw sprite if not empty space
                if (charSprite != -1)
                {
                    drawSprite(1, charSprite, currentX, y);
                }
            }
        }
    }

    /**
     * Levels 0 to 3 draw that frame of sheet 7 along the screen width every 2 pixels at y 0. Level
     * 4 or more fills the 240 by 299 screen with black.
     */
    private static final void drawFade(int level)
    {
        if (level > 3)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 299);
            return;
        }
        for (int x = 0; x < 240; x += 2)
        {
            drawSprite(7, level, x, 0);
        }
    }

    // Returns true once the fade has fully cleared
    private static final boolean fadeIn()
    {
        // Draws the current level, then lowers it. From 4 it draws 4, 3, 2 and 1 on four frames
        // and returns true on the fifth.
        if (fadeStep == 0)
        {
            return true;
        }
        drawFade(fadeStep);
        fadeStep--;
        return false;
    }

    // Returns true once the screen is fully faded out
    private static final boolean fadeOut()
    {
        // From 0 the first call only raises the level. Later calls draw 1, 2 and 3, then draw 4
        // and return true. fadeStep stays at 4, ready for the next fadeIn.
        if (fadeStep != 0)
        {
            drawFade(fadeStep);
            if (fadeStep == 4)
            {
                return true;
            }
        }
        fadeStep++;
        return false;
    }

    /**
     * Restarts the beat at tickCounter 0 with tickCountdown 15. The thresholds use (count - 1) >>
     * 1 and (count >> 1) - 1. Difficulty 0 (8 frames) sets both to 3, so counters 0-3 and 12-15
     * accept input, 8 frames in all. Difficulty 2 (4 frames) sets both to 1, leaving counters 0,
     * 1, 14 and 15.
     */
    private static final void resetTimer(int rate)
    {
        // timerLimit is set to 60, making framesPerTick 960 / 60 = 16.
        timerLimit = 60;
        framesPerTick = 960 / timerLimit;
        tickCounter = 0;
        tickCountdown = framesPerTick - 1;
        layoutVariant = 1;
        onBeat = true;
        int frameCount;
        upperThreshold = (frameCount = difficultyFrameCounts[saveBytes[3]]) - 1 >> 1;
        lowerThreshold = (frameCount >> 1) - 1;
    }

    /**
     * Packs settings and progress into bytes 0 to 6 of saveData and writes it as record 1, adding
     * the record on the first save. Byte 0 holds vibration in bit 0, difficulty in bits 1-2, text
     * set in bits 3-5 and savedDifficulty in bits 6-7. Byte 1 is savedLives and savedStage as nibbles,
     * bytes 2-5 savedScore big-endian, and byte 6 the unlocked stage count. saveData must exist,
     * which state 1 ensures.
     */
    private static final void saveSettings()
    {
        saveData[0] = (byte) (saveBytes[1] & 1);
        saveData[0] |= (saveBytes[3] & 3) << 1;
        saveData[0] |= (saveBytes[2] & 7) << 3;
        saveData[0] |= (savedDifficulty & 3) << 6;
        // Four bits each, so savedStage 15 survives a round trip as the "no campaign" value.
        saveData[1] = (byte) (savedLives & 0xf | (savedStage & 0xf) << 4);
        saveData[2] = (byte) (savedScore >> 24);
        saveData[3] = (byte) (savedScore >> 16);
        saveData[4] = (byte) (savedScore >> 8);
        saveData[5] = (byte) savedScore;
        saveData[6] = (byte) getUnlockedLevel(32);
        byte[] record = saveData;
        try
        {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("FBnB", true)).getNumRecords() != 0)
            {
                recordStore.setRecord(1, record, 0, record.length);
            }
            else
            {
                recordStore.addRecord(record, 0, record.length);
            }
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException rse)
        {
            System.err.println(
                    new StringBuffer().append("Exception in cGame.sRMSDataSave: ").append(rse).toString());
        }
    }

    /**
     * Deletes the stored record and resets progress in memory: no saved campaign, one unlocked
     * stage, all high scores zero, and stage selection 0. Menu item 0 is pointed at row 13, the
     * row initMenu uses when savedStage is 10 or more.
     */
    private static final void eraseSaveData()
    {
        try
        {
            RecordStore.deleteRecordStore("FBnB");
        }
        catch (RecordStoreException rse)
        {
            System.err.println(
                    new StringBuffer().append("Exception in cGame.sRMSDataErase: ").append(rse).toString());
        }
        savedStage = 15;
        setMenuValue(32, 1);
        for (int i = 7; i < 106; i++)
        {
            saveData[i] = 0;
        }
        setMenuValue(0, 13);
        saveBytes[4] = 0;
    }

    // High scores are stored as 24-bit values per stage and difficulty
    private static final int getHighScore(int stage, int difficulty)
    {
        // Stage -1 is the campaign, and stage s uses the block after it. The campaign on
        // difficulty 2 reads bytes 13-15, and stage 9 on difficulty 2 reads bytes 103-105, the
        // last three of the record.
        int offset = 7 + ((stage + 1) * 3 + difficulty) * 3;
        return (saveData[offset] & 0xff) << 16 | (saveData[offset + 1] & 0xff) << 8
                | saveData[offset + 2] & 0xff;
    }

    /**
     * Tiles frame 2 of sheet 2 into backBuffer, but only when the sheet was just loaded, then sets
     * the logo target: 36 in the main menu, 113 elsewhere. Coming from state 2 the logo keeps its
     * position, so drawTitleLogo slides it; otherwise it jumps to the target.
     */
    private static final void drawMenuBackground()
    {
        if (loadSprite(2))
        {
            Image image = sprites[2];
            short[] frames;
            // Indexes 14 and 15 are the source x and y of frame 2 (2 * 7).
            short sourceX = (frames = spriteFrames[2])[14];
            short sourceY = frames[15];
            for (int y = 0; y < pageHeight; y += 44)
            {
                for (int x = 0; x < 242; x += 22)
                {
                    backBufferGraphics.drawRegion(image, sourceX, sourceY, 22, 44, 0, x, y, 20);
                }
            }
        }
        if (currentState != 3)
        {
            panelTargetY = 113;
        }
        else
        {
            panelTargetY = 36;
        }
        if (previousState != 2)
        {
            panelY = panelTargetY;
        }
    }

    /**
     * Moves the logo 4 pixels per frame and snaps within 4, so 113 to 36 takes about 20 frames.
     * The logo frame alternates with the beat.
     */
    private static final void drawTitleLogo()
    {
        if (panelY < panelTargetY - 4)
        {
            panelY += 4;
        }
        else if (panelY > panelTargetY + 4)
        {
            panelY -= 4;
        }
        else
        {
            panelY = panelTargetY;
        }
        drawSprite(2, 1 - layoutVariant, 120, panelY);
        if (demoMode)
        {
            // Alignment 24 (TOP | RIGHT) puts the demo text in the top-right corner.
            drawTextBlockById(16, 240, 0, 240, 24, true);
        }
    }

    // Draws the tiled back buffer with a wrapping scroll offset
    private static final void drawScrollingBackground()
    {
        // offsetX sways between 0 and 128 with the sine of frameCounter, while offsetY scrolls one
        // pixel per frame through the 308-pixel pattern.
        int offsetX = (256 + sineValue(frameCounter) >> 1) % 242;
        int offsetY = frameCounter % pageHeight;
        int leftWidth = 240 - offsetX;
        int topHeight = 299 - offsetY;
        int sourceX = 242 - offsetX;
        int sourceY = pageHeight - offsetY;
        // Four quadrants meet at (offsetX, offsetY), each anchored with TOP or BOTTOM and LEFT or
        // RIGHT so that it grows away from that point. Their sources start at 242 - offsetX and
        // 308 - offsetY, so the pattern continues across the seams.
        if (topHeight >= 0)
        {
            if (leftWidth >= 0)
            {
                screenGraphics.drawRegion(backBuffer, 0, 0, leftWidth, topHeight, 0, offsetX, offsetY, 20);
            }
            screenGraphics.drawRegion(backBuffer, sourceX, 0, offsetX, topHeight, 0, offsetX, offsetY, 24);
        }
        if (leftWidth >= 0)
        {
            screenGraphics.drawRegion(backBuffer, 0, sourceY, leftWidth, offsetY, 0, offsetX, offsetY, 36);
        }
        screenGraphics.drawRegion(backBuffer, sourceX, sourceY, offsetX, offsetY, 0, offsetX, offsetY, 40);
    }

    /**
     * The frame pieces follow the logo: offset is 0 at panelY 113 and -20 at 36, so the bottom
     * pieces sink 20 pixels and the top border rises 20 pixels as the logo moves up.
     */
    private static final void drawMenuFrame()
    {
        int offset = 20 * (panelY - 113) / 77;
        drawSprite(2, 3, 120, 299 - offset);
        drawSprite(2, 4, 120, 299 - offset);
        drawSprite(2, 5, 0, 299);
        drawSprite(2, 6, 240, 299);
        for (int x = 0; x < 240; x += 66)
        {
            drawSprite(2, 7, x, offset - 25);
        }
    }

    /**
     * Draws a full-width band centred on y: a line under it, an outline, a fill and two inner
     * halves. For height 20 the outline spans y-10 to y+9, the line is at y+10, the fill covers
     * y-9 to y+8, and the halves are 7 pixels each above and below y.
     */
    private static final void drawBanner(int y, int height)
    {
        int half = height >> 1;
        screenGraphics.setColor(2238982);
        screenGraphics.fillRect(0, y + half, 240, 1);
        screenGraphics.setColor(4486161);
        screenGraphics.drawRect(-1, y - half, 241, (half << 1) - 1);
        if (--half > 0)
        {
            screenGraphics.setColor(5612824);
            screenGraphics.fillRect(0, y - half, 240, half << 1);
            half -= 2;
            if (half > 0)
            {
                screenGraphics.setColor(15398198);
                screenGraphics.fillRect(0, y - half, 240, half);
                screenGraphics.setColor(9882398);
                screenGraphics.fillRect(0, y, 240, half);
            }
        }
    }

    /**
     * Chooses the ring's centre, root and starting row for the current state, and zeroes the
     * animation so the ring opens from nothing.
     */
    private static final void initMenu()
    {
        loadSprite(3);
        pendingFlags = 0;
        highlightedItem = 0;
        ringRotation = 0;
        ringPhase = 0;
        // Pause menu: row 8, centred lower on the screen.
        if (currentState == 7)
        {
            cursorY = 192;
            rowStack = 0;
            currentRow = 8;
            return;
        }
        if (currentState == 3)
        {
            int menuValue;
            // Menu item 0 opens row 6 when a saved campaign exists (savedStage below 10) and row
            // 13 otherwise.
            if (savedStage < 10)
            {
                menuValue = 6;
            }
            else
            {
                menuValue = 13;
            }
            setMenuValue(0, menuValue);
            // Keeps the stage selection below the unlocked count.
            if (saveBytes[4] >= getUnlockedLevel(32))
            {
                saveBytes[4] = 0;
            }
            cursorY = 211;
            rowStack = 0;
            // Coming back from stage end or game over, the ring reopens the row that started play,
            // or row 10 in mode 5. The stack stays empty, so going back leads to row 0.
            if (previousState != 8 && previousState != 9)
            {
                currentRow = 0;
            }
            else
            {
                if (saveBytes[5] != 5)
                {
                    currentRow = menuValue;
                    return;
                }
                currentRow = 10;
            }
        }
        else
        {
            // Start-up menu: a text set below 6 opens row 12; otherwise row 11 opens and the text
            // set resets to 0. A fresh record stores 7 here, so a first run gets row 11. The row
            // is also the stack bottom, which makes it the root.
            if (saveBytes[2] < 6)
            {
                cursorY = 165;
                rowStack = 12;
                currentRow = 12;
                return;
            }
            cursorY = 165;
            rowStack = 11;
            currentRow = 11;
            saveBytes[2] = 0;
        }
    }

    /**
     * The unlocked stage count lives in the low nibble of item 32's flags byte (32 * 4 + 2 = 130),
     * whatever item is passed.
     */
    private static final int getUnlockedLevel(int item)
    {
        return menuItems[130] & 0xf;
    }

    // Stores a value in the low nibble of a menu item's data
    private static final void setMenuValue(int item, int value)
    {
        // Item 32 maps to byte 130 and item 0 to byte 2. Only the low nibble changes, so values
        // wrap modulo 16.
        int offset = (item << 2) + 2;
        menuItems[offset] = (byte) (menuItems[offset] & ~0xf | value & 0xf);
    }

    /**
     * Animates, draws and handles input for the ring of the current row. It returns true only when
     * the ring is open and settled, which is when the label, hint and softkeys appear. A chosen
     * action waits in pendingFlags while the ring closes and is applied once it has, after which the
     * new row opens from nothing.
     */
    private static final boolean updateMenu()
    {
        int ready;
        if (pendingFlags != 0)
        {
            ready = 0;
            // Closing: ringPhase runs on toward 512 at 16 per frame. The radius follows
            // sin(ringPhase / 4), which peaks at 256 and falls back to 0 at 512.
            if (ringPhase < 512)
            {
                ringPhase += 16;
            }
            else
            {
                // Apply the pending menu action once the close animation ends
                switch (pendingFlags & 0x60)
                {
                // 32 switches to the state in the low nibble, and 64 pushes the current row and
                // opens the target row. 96 goes back: from the pause row it resumes play,
                // otherwise it pops the parent row.
                case 32:
                    nextState = pendingFlags & 0xf;
                    break;
                case 64:
                    rowStack = rowStack << 4 | currentRow;
                    currentRow = pendingFlags & 0xf;
                    break;
                case 96:
                    if (currentRow == 8)
                    {
                        nextState = 6;
                        break;
                    }
                    currentRow = rowStack & 0xf;
                    rowStack >>>= 4;
                    break;
                default:
                    break;
                }
                // Restarts the animation with the first item of the new row highlighted.
                ringPhase = 0;
                highlightedItem = 0;
                ringRotation = 0;
                pendingFlags = 0;
            }
        }
        else if (ringPhase < 256)
        {
            ready = 0;
            ringPhase += 16;
        }
        else
        {
            ready = 1;
            ringPhase = 256;
        }
        byte[] menu;
        // angleStep spreads the items evenly, so 5 items are 51 apart out of 256. At full size the
        // radius is 20 plus 8 per item.
        int itemCount = (menu = menuRows[currentRow]).length - 1;
        int angleStep = 256 / itemCount;
        int radius = (20 + itemCount * 8) * sineValue(ringPhase >> 2) >> 8;
        byte title = menu[0];
        int titleY;
        // The title sits above the ring and, outside the pause menu, is kept at y 90 or lower.
        if ((titleY = cursorY - radius - 34 - 34) < 90 && title >= 0 && currentState != 7)
        {
            titleY = 90;
        }
        if (ready != 0)
        {
            // Rotate the ring until the selected item settles at the top
            int snapStep = angleStep / 8;
            int angle;
            int facingDown;
            // The highlighted item is at the top when its angle is 0. The ring turns by snapStep
            // the shorter way and lands exactly on the last step. With 4 items (step 64, snap 8),
            // moving to the next item starts at angle 64 and takes eight frames back to 0, and
            // input waits until then.
            if ((facingDown = cosineValue(angle = ringRotation + angleStep * highlightedItem) <= 0 ? 1 : 0) != 0
                    && sineValue(angle) < 0 || facingDown == 0 && sineValue(angle + snapStep) < 0)
            {
                ready = 0;
                ringRotation += snapStep;
            }
            else if (facingDown == 0 && sineValue(angle - snapStep) <= 0)
            {
                ringRotation -= angle;
            }
            else
            {
                ready = 0;
                ringRotation -= snapStep;
            }
        }
        if (title >= 0)
        {
            drawBanner(titleY - 8, 20);
            drawTextBlockById(title, 120, titleY, 240, 33, false);
        }
        int blink;
        if (ready != 0)
        {
            blink = layoutVariant;
        }
        else
        {
            blink = 0;
        }
        // Items are placed clockwise from the top at x = 120 + r sin a and y = cursorY - r cos a,
        // with both products shifted right by 8.
        int ringAngle = ringRotation + ringPhase;
        for (int i = 0; i < itemCount; i++)
        {
            drawSprite(3, blink, 120 + (radius * sineValue(ringAngle) >> 8),
                    cursorY - (radius * cosineValue(ringAngle) >> 8));
            ringAngle += angleStep;
        }
        int iconAngle = ringRotation + ringPhase;
        for (int i = 0; i < itemCount; i++)
        {
            int x = 120 + (radius * sineValue(iconAngle) >> 8);
            int y = cursorY - (radius * cosineValue(iconAngle) >> 8);
            int itemOffset = menu[i + 1] << 2;
            int frame = menuItems[itemOffset + 1] & 0xff;
            // Setting items show their current value by adding it to the icon frame.
            if ((menuItems[itemOffset + 2] & 0x60) == 0)
            {
                frame += saveBytes[menuItems[itemOffset + 3] & 0xf];
            }
            drawSprite(3, frame, x, y);
            iconAngle += angleStep;
        }
        if (ready == 0)
        {
            itemHint = null;
            return false;
        }
        byte item;
        int itemOffset = (item = menuRows[currentRow][1 + highlightedItem]) << 2;
        byte itemFlags = menuItems[itemOffset + 2];
        // The hint is built once per settled selection. itemHint returns to null while the ring
        // moves or after a setting changes.
        if (itemHint == null && (itemFlags & 0x80) != 0)
        {
            short[] hint;
            byte[] text;
            switch (item)
            {
            case 6:
            case 46:
                if (currentState != 7)
                {
                    hint = null;
                    break;
                }
                text = textTable[60];
                hint = layoutText(text, 182, 100);
                break;
            case 12:
                text = textTable[59];
                hint = layoutText(text, 182, 100);
                break;
            case 21:
                if (savedStage >= 10)
                {
                    hint = null;
                    break;
                }
                text = textTable[61];
                hint = layoutText(text, 182, 100);
                break;
            case 22:
                // String 53 with the saved stage number, then string 8 and the difficulty name (25
                // + savedDifficulty), joined by breakable spaces.
                text = appendString(appendString(buildNumberText(53, savedStage + 1, (byte) -1), 8, (byte) -1),
                        25 + savedDifficulty, (byte) -1);
                hint = layoutText(text, 182, 100);
                break;
            case 29:
            case 44:
                text = textTable[58];
                hint = layoutText(text, 182, 100);
                break;
            case 32:
            {
                int unlocked;
                // Shown only while fewer than 10 stages are unlocked and the selection is on or
                // past the last unlocked one.
                if ((unlocked = getUnlockedLevel(32)) < 10 && saveBytes[4] + 1 >= unlocked)
                {
                    text = appendString(buildNumberText(42, unlocked + 1, (byte) -1), 43, (byte) -1);
                    hint = layoutText(text, 182, 100);
                    break;
                }
                hint = null;
                break;
            }
            default:
                hint = null;
                break;
            }
            itemHint = hint;
        }
        // Rows of six or more items lift the label 7 pixels unless it already sits near the top.
        if (titleY + 17 > 50 && itemCount >= 6)
        {
            titleY -= 7;
        }
        drawTextBlockById(menuItems[itemOffset] & 0xff, 120, titleY + 17, 240, 17, true);
        drawSprite(3, 2 + (blink << 1), 86, cursorY - radius);
        drawSprite(3, 3 + (blink << 1), 154, cursorY - radius);
        // Going back is ignored on the root row, where the stack's low nibble equals
        // currentRow.
        if ((pressedKeys & 0x140) != 0)
        {
            if (currentRow != (rowStack & 0xf))
            {
                pendingFlags = 96;
            }
        }
        else if ((pressedKeys & 0x24a30) != 0)
        {
            if ((itemFlags & 0x60) == 0)
            {
                // Cycle a setting value
                int settingIndex = menuItems[itemOffset + 3] & 0xf;
                byte newValue;
                // The flags' low nibble is the number of values, so 3 cycles 0, 1, 2, 0.
                if ((newValue = (byte) (saveBytes[settingIndex] + 1)) == (itemFlags & 0xf))
                {
                    newValue = 0;
                }
                if (newValue != saveBytes[settingIndex])
                {
                    saveBytes[settingIndex] = newValue;
                    itemHint = null;
                }
            }
            else
            {
                pendingFlags = itemFlags;
                // Bit 4 also stores a setting: the setting byte's high nibble goes into saveBytes
                // at its low nibble, so 0x35 would store 3 into saveBytes[5].
                if ((itemFlags & 0x10) != 0)
                {
                    int setting = menuItems[itemOffset + 3] & 0xff;
                    saveBytes[setting & 0xf] = (byte) (setting >>> 4);
                }
            }
        }
        else if ((pressedKeys & 0x112404) != 0)
        {
            // Left moves the highlight back with wrap-around, and the ring turns to follow once it
            // is settled again.
            if (highlightedItem == 0)
            {
                highlightedItem = itemCount;
            }
            highlightedItem--;
        }
        else if ((pressedKeys & 0xc9008) != 0)
        {
            if (++highlightedItem == itemCount)
            {
                highlightedItem = 0;
            }
            // In a two-item row the other item is exactly half a turn away. The extra offset makes
            // right turn the ring the opposite way to left.
            if (itemCount == 2)
            {
                ringRotation++;
            }
        }
        return true;
    }

    /**
     * The left softkey icon is always drawn; the back icon appears only below the root row. Both
     * alternate with the beat.
     */
    private static final void drawMenuSoftkeys()
    {
        drawSprite(3, 24 + layoutVariant, 15, 284);
        if (currentRow != (rowStack & 0xf))
        {
            drawSprite(3, 26 + layoutVariant, 225, 284);
        }
    }

    /**
     * Draws the hint's first page in a box whose bottom is at 266 and whose height is (lines + 1)
     * * 17, so 3 lines give 68.
     */
    private static final void drawMenuHint()
    {
        if (itemHint == null)
        {
            return;
        }
        int height = (getPageLineCount(itemHint, 0) + 1) * 17;
        // Frame 4 of sheet 7 is drawn on every other row, starting on an odd y.
        for (int y = 266 - height | 1; y < 266; y += 2)
        {
            drawSprite(7, 4, 10, y);
        }
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(9, 266 - height - 1, 221, height + 1);
        drawWrappedText(itemHint, 120, 266 - (height >> 1), 0, 3);
    }

    /**
     * Prepares the panel animation: the height goes from panelOffset to (lineCount + 2) * 17 (6
     * lines give 136), and the centre goes from closedY to openY.
     */
    private static final void openPanel(int lineCount, int closedY, int openY, boolean collapsed)
    {
        if (collapsed)
        {
            panelOffset = -20;
        }
        else
        {
            panelOffset = 0;
        }
        panelHeightTarget = (lineCount + 2) * 17;
        panelHeight = panelOffset;
        panelTargetYA = closedY;
        panelTargetYB = openY;
        panelCurrentY = closedY;
    }

    /**
     * Draws the panel body centred on panelCurrentY, with a footer banner below and a header
     * banner above (20 pixels with text, 12 without) and optional page arrows by the header. It
     * leaves the clip set to the body, so the caller's content is cut to it; the caller has to
     * restore the full clip. It returns the first content line's y, 25 below the body's top.
     */
    private static final int drawPanel(byte[] header, byte[] footer, boolean showLeft, boolean showRight)
    {
        int top = panelCurrentY - (panelHeight >> 1);
        screenGraphics.setColor(15663069);
        screenGraphics.fillRect(0, top, 240, panelHeight);
        // While the height is negative the body draws nothing and the banners cross. At -20 with
        // no texts the footer sits 8 pixels above the header, so callers that check the banner
        // distance hide the content.
        if (footer == null)
        {
            dialogBottomY = top + panelHeight + 6;
            drawBanner(top + panelHeight + 6, 12);
        }
        else
        {
            int footerY;
            dialogBottomY = footerY = top + panelHeight + 10;
            drawBanner(footerY, 20);
            drawTextAt(footer, 120, footerY, 240, 3, false);
        }
        int headerY;
        if (header == null)
        {
            dialogTopY = headerY = top - 6;
            drawBanner(headerY, 12);
        }
        else
        {
            dialogTopY = headerY = top - 10;
            drawBanner(headerY, 20);
            drawTextAt(header, 120, headerY, 240, 3, false);
        }
        if (showLeft)
        {
            drawSprite(3, 2 + (layoutVariant << 1), 15, headerY);
        }
        if (showRight)
        {
            drawSprite(3, 3 + (layoutVariant << 1), 225, headerY);
        }
        screenGraphics.setClip(0, top, 240, panelHeight);
        return top + 25;
    }

    private static final int drawPanelById(int headerIndex, byte[] footer, boolean showLeft, boolean showRight)
    {
        return drawPanel(textTable[headerIndex], footer, showLeft, showRight);
    }

    // Returns true once the panel is fully open and in place
    private static final boolean animatePanelOpen()
    {
        // The height grows 8 pixels and the centre moves 4 pixels per frame, each snapping on its
        // last step. It returns true only on a frame where neither changed, one frame after both
        // arrive.
        boolean heightDone = false;
        if (panelHeight + 8 < panelHeightTarget)
        {
            panelHeight += 8;
        }
        else if (panelHeight != panelHeightTarget)
        {
            panelHeight = panelHeightTarget;
        }
        else
        {
            heightDone = true;
        }
        boolean positionDone = false;
        if (panelCurrentY + 4 < panelTargetYB)
        {
            panelCurrentY += 4;
        }
        else if (panelCurrentY - 4 > panelTargetYB)
        {
            panelCurrentY -= 4;
        }
        else if (panelCurrentY != panelTargetYB)
        {
            panelCurrentY = panelTargetYB;
        }
        else
        {
            positionDone = true;
        }
        return heightDone & positionDone;
    }

    /**
     * Adds stage points, doubled while the streak bonus is on. Crossing 20000, 40000 and so on
     * gives a life, up to 9, with an effect by the lives counter; the threshold moves on even when
     * lives are full.
     */
    private static final void addScore(int points)
    {
        if (streakBonus)
        {
            stagePoints += points << 1;
        }
        else
        {
            stagePoints += points;
        }
        if (stagePoints >= nextLifePoints)
        {
            nextLifePoints += 20000;
            if (lives < 9)
            {
                lives++;
                addEffect(226, 15);
            }
        }
    }

    // Builds per-layer linked lists of visible objects sorted by their bottom edge
    private static final void sortObjects()
    {
        // sortedList grows when too small, with 10 spare entries, and is not shrunk while the
        // level is loaded.
        int needed = (objectEnd - objectStart + 1) * 3;
        if (sortedList == null || sortedList.length < needed)
        {
            sortedList = new short[needed + 10];
        }
        // The player is the first triple and heads list 1, keyed by its bottom edge. Lists 0 and 2
        // start empty.
        int playerBottom = (playerY >> 8) - getFrameAnchor(5, playerFrame) + getFrameHeight(5, playerFrame);
        layerHeads[1] = 0;
        sortedList[0] = (short) playerBottom;
        sortedList[1] = -1;
        short next = 3;
        sortedList[2] = -1;
        layerHeads[0] = -1;
        layerHeads[2] = -1;
        int index = objectEnd;
        while (index > objectStart)
        {
            index -= 3;
            int object;
            // Removed objects (bit 31) are left out.
            if (((object = objectData[index]) & 0x80000000) == 0)
            {
                int typeOffset = ((object & 0x7c000000) >> 26) * 3;
                int layer = frameData[typeOffset + 2] & 0x18;
                int frame = (frameData[typeOffset] & 0xff) + ((object & 0x1e00) >> 9);
                int bottom = (objectData[index + 2] >> 8) - getFrameAnchor(8, frame) + getFrameHeight(8, frame);
                int slot;
                // Layer 0 goes to list 0, drawn first. Layer 16 shares list 1 with the player.
                // Layers 8 and 24 go to list 2, drawn last.
                if (layer == 0)
                {
                    slot = 0;
                }
                else if (layer == 16)
                {
                    slot = 1;
                }
                else
                {
                    slot = 2;
                }
                short current;
                // Each list stays ascending by bottom edge, so lower objects are drawn later over
                // higher ones. An equal bottom goes before the existing entry.
                if ((current = layerHeads[slot]) != -1 && bottom > sortedList[current])
                {
                    short previous;
                    do
                    {
                        previous = current;
                    }
                    while ((current = sortedList[previous + 1]) != -1 && bottom > sortedList[current]);
                    sortedList[previous + 1] = next;
                }
                else
                {
                    layerHeads[slot] = next;
                }
                // The new triple holds the bottom edge, the entry it precedes (or -1), and the
                // object's index in objectData.
                sortedList[next++] = (short) bottom;
                sortedList[next++] = current;
                sortedList[next++] = (short) index;
            }
        }
    }

    /**
     * Draws the visible tile rows through backBuffer used as a ring of 15 rows, then objects and
     * the player in layer order, then the pickup flash. Only rows that scrolled into view since
     * the last call are drawn into the buffer.
     */
    private static final void drawLevel()
    {
        int firstRow = scrollY / 22;
        // Rows covering scrollY to scrollY + 299, rounded outwards; scrollY 1848 gives rows 84 to
        // 98.
        int lastRow = (scrollY + 299 + 22 - 1) / 22;
        if (firstRow != tileRangeStart || lastRow != tileRangeEnd)
        {
            // Only redraw rows that are not already in the back buffer
            if (firstRow < tileRangeEnd && lastRow > tileRangeStart)
            {
                // Scrolling up draws rows from firstRow up to tileRangeStart, and scrolling down
                // draws from tileRangeEnd.
                if (firstRow < tileRangeStart)
                {
                    lastRow = tileRangeStart;
                }
                else
                {
                    firstRow = tileRangeEnd;
                }
            }
            // Row r sits at r * 22 mod 330 in the buffer, as 11 tiles starting at x -1.
            int bufferY = firstRow * 22 % 330;
            int tile = firstRow * 11;
            for (int row = firstRow; row < lastRow; row++)
            {
                for (int x = -1; x < 241; x += 22)
                {
                    backBufferGraphics.drawRegion(backgroundImage, (backgroundTiles[tile] & 0xff) * 22, 0, 22, 22,
                            backgroundTileTransforms[tile], x, bufferY, 20);
                    tile++;
                }
                bufferY += 22;
                if (bufferY >= 330)
                {
                    bufferY -= 330;
                }
            }
            tileRangeStart = firstRow;
            tileRangeEnd = lastRow;
        }
        int offset;
        // offset is where buffer row 0 shows on screen. For scrollY 1848, 1848 mod 330 = 198 gives
        // offset 132, so buffer y 0-166 fills screen y 132-298 and buffer y 198-329 fills screen y
        // 0-131.
        if ((offset = -scrollY % 330) < 0)
        {
            offset += 330;
        }
        if (offset <= 299)
        {
            screenGraphics.drawRegion(backBuffer, 0, 0, 240, 299 - offset, 0, 0, offset, 20);
        }
        screenGraphics.drawRegion(backBuffer, 0, 330 - offset, 240, offset, 0, 0, offset, 36);
        for (int slot = 0; slot < 3; slot++)
        {
            for (short entry = layerHeads[slot]; entry != -1; entry = sortedList[entry + 1])
            {
                short objectIndex;
                if ((objectIndex = sortedList[entry + 2]) == -1)
                {
                    // The player entry
                    int frame;
                    // During the invulnerability after a hit, odd invulnerableTimer frames show the hurt
                    // frame 4 for the first 16 frames and nothing afterwards, which makes the
                    // player blink.
                    if (pendingAction && (invulnerableTimer & 1) != 0)
                    {
                        if (invulnerableTimer < 48 - framesPerTick)
                        {
                            continue;
                        }
                        frame = 4;
                    }
                    else
                    {
                        frame = playerFrame;
                        if (catching)
                        {
                            // Frame 5 is drawn under the player while catching is set.
                            drawSprite(5, 5, playerX >> 8, (playerY >> 8) - scrollY);
                        }
                    }
                    drawSprite(5, frame, playerX >> 8, (playerY >> 8) - scrollY);
                }
                else
                {
                    int object;
                    if (((object = objectData[objectIndex]) & 0x80000000) == 0)
                    {
                        drawSprite(8, (frameData[((object & 0x7c000000) >> 26) * 3] & 0xff)
                                + ((object & 0x1e00) >> 9), objectData[objectIndex + 1] >> 8,
                                (objectData[objectIndex + 2] >> 8) - scrollY);
                    }
                }
            }
        }
        // Flash frames 6 to 9 of sheet 5, at the screen position of the last pickup.
        if (flashTimer < 4)
        {
            drawSprite(5, flashTimer + 6, flashX, flashY);
        }
    }

    /**
     * Shows the current hint page at the top while hintTimer counts down. The box height is (lines
     * + 1) * 17.
     */
    private static final void drawHint()
    {
        if (hintText != null && hintTimer > 0)
        {
            hintTimer--;
            int height = (getPageLineCount(hintText, hintIndex) + 1) * 17;
            for (int y = 10; y < height + 10; y += 2)
            {
                drawSprite(7, 4, 10, y);
            }
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(9, 9, 221, height + 1);
            drawWrappedText(hintText, 120, 10 + (height >> 1), hintIndex, 3);
        }
    }

    // Returns bit 1 for a collected item, bit 2 and bit 4 for hits by obstacles
    private static final int checkCollisions()
    {
        int pixelX = playerX >> 8;
        int pixelY;
        // Pickups are tested against a point 37 pixels above the player's draw position; other
        // kinds are tested against the draw position itself.
        int headY = (pixelY = playerY >> 8) - 37;
        int result = 0;
        for (int index = objectStart; index < objectEnd; index += 3)
        {
            int object;
            if (((object = objectData[index]) & 0x80000000) == 0)
            {
                int typeOffset = ((object & 0x7c000000) >> 26) * 3;
                byte flags;
                int kind;
                // Kind 128 counts only when the player has landed (playerFrame 3), kind 160 always, and
                // other nonzero kinds only while catching is set.
                if ((kind = (flags = frameData[typeOffset + 2]) & 0xe0) != 0
                        && (kind == 128 ? playerFrame == 3 : kind == 160 || catching))
                {
                    int frame = (frameData[typeOffset] & 0xff) + ((object & 0x1e00) >> 9);
                    int objectX = objectData[index + 1] >> 8;
                    // The horizontal test uses the frame's left edge (x minus anchor x) and its
                    // drawn width.
                    int left = objectX - (sprites[8] == null ? 0 : spriteFrames[8][frame * 7 + 5]);
                    int right = left + getFrameWidth(8, frame);
                    if (pixelX >= left && pixelX <= right)
                    {
                        int objectY;
                        int top = (objectY = objectData[index + 2] >> 8) - getFrameAnchor(8, frame);
                        int bottom = top + getFrameHeight(8, frame);
                        // Layer-16 objects count only in their bottom 22 pixels.
                        if ((flags & 0x18) == 16)
                        {
                            top = max(top, bottom - 22);
                        }
                        // Kinds 32, 64 and 96 are pickups, removed on contact. They score 100, 500
                        // (plus one energy, up to 6) and 2500 (energy refilled).
                        if (kind <= 96)
                        {
                            if (headY >= top && headY <= bottom)
                            {
                                result |= 1;
                                objectData[index] |= 0x80000000;
                                if (kind == 32)
                                {
                                    addScore(100);
                                }
                                else if (kind == 64)
                                {
                                    addScore(500);
                                    if (energy < 6)
                                    {
                                        energy++;
                                    }
                                }
                                else
                                {
                                    addScore(2500);
                                    energy = 6;
                                }
                                flashTimer = 0;
                                flashX = objectX;
                                flashY = objectY - scrollY;
                            }
                        }
                        else if (pixelY >= top && pixelY <= bottom)
                        {
                            // Other kinds only report: bit 2 for kind 128 and bit 4 for the rest.
                            // The caller decides what a hit costs.
                            if (kind == 128)
                            {
                                result |= 2;
                            }
                            else
                            {
                                result |= 4;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Frees the level tiles, objects and stage music. keepPlayer keeps the player and HUD sheets
     * for the next stage.
     */
    private static final void unloadLevel(boolean keepPlayer)
    {
        backgroundTileTransforms = null;
        backgroundTiles = null;
        backgroundImage = null;
        unloadSprite(8);
        frameData = null;
        objectData = null;
        if (!keepPlayer)
        {
            unloadSprite(5);
            unloadSprite(4);
        }
        releaseSound(0);
        sortedList = null;
    }

    /**
     * Reads /<stage>.frg: a type count and three bytes per type, the two flip types, then one
     * object list per difficulty, each a 16-bit count of 4-byte descriptors. Lists for lower
     * difficulties are skipped. Positions are filled in only when an object enters the window.
     */
    private static final void loadForeground()
    {
        loadSprite(8);
        try
        {
            char stageId = (char) ('0' + saveBytes[4]);
            InputStream foregroundStream = ((Object) GameMidlet.s_oGame).getClass().getResourceAsStream(
                    new StringBuffer().append("/").append(stageId).append(".frg").toString());
            int length = (foregroundStream.read() & 0xff) * 3;
            frameData = new byte[length];
            for (int i = 0; i < length; i++)
            {
                frameData[i] = (byte) foregroundStream.read();
            }
            bossDrumType = (foregroundStream.read() & 0xff) << 26;
            bossDisappearType = (foregroundStream.read() & 0xff) << 26;

            // Skip the object lists of the lower difficulties
            int skip = saveBytes[3];
            int count;
            while (true)
            {
                count = (foregroundStream.read() & 0xff) << 8 | foregroundStream.read() & 0xff;
                if (skip == 0)
                {
                    break;
                }
                skip--;
                // count << 2 bytes skip one whole list.
                foregroundStream.skip(count << 2);
            }
            int total;
            objectData = new int[total = count * 3];
            for (int i = 0; i < total; i += 3)
            {
                objectData[i] = (foregroundStream.read() & 0xff) << 24 | (foregroundStream.read() & 0xff) << 16
                        | (foregroundStream.read() & 0xff) << 8 | foregroundStream.read() & 0xff;
            }
            // The window starts empty at the array end, and updateVisibleObjects opens it.
            objectStart = total;
            objectEnd = total;
            foregroundStream.close();
        }
        catch (IOException ioe)
        {
            System.err.println(
                    new StringBuffer().append("Exception in cGame.sForegroundInitialize: ").append(ioe).toString());
        }
    }

    /**
     * Keeps the window on objects in rows scrollRow to scrollRow + 7. With rows ascending, objects
     * enter at objectStart as the view scrolls up, and objectEnd drops those 8 or more rows down.
     * Joining objects get x and y set straight to their cell, so they appear without sliding.
     */
    private static final void updateVisibleObjects()
    {
        int object;
        int row;
        while (objectStart > 0 && (row = ((object = objectData[objectStart - 3]) & 0x3ff0000) >> 16) >= scrollRow)
        {
            objectStart -= 3;
            // Column c and row r give pixel 44c + 32.5 and 44r + 11, stored in 1/256 pixel.
            int x = (((object & 0xe000) >> 13) << 9) * 22 + 8320;
            int y = (row << 9) * 22 + 2816;
            objectData[objectStart + 1] = x;
            objectData[objectStart + 2] = y;
        }
        while (objectEnd > 0 && ((objectData[objectEnd - 3] & 0x3ff0000) >> 16) >= scrollRow + 8)
        {
            objectEnd -= 3;
        }
    }

    /**
     * Once per beat (tickCounter 0) steps each moving object by its pattern. Every frame it slides
     * x and y by 1408 units (5.5 pixels) toward the cell, so a 44-pixel step takes 8 frames, and
     * it advances the animation frame.
     */
    private static final void updateObjects()
    {
        for (int index = objectStart; index < objectEnd; index += 3)
        {
            int object;
            if (((object = objectData[index]) & 0x80000000) == 0)
            {
                int row;
                // A single add changes row (bit 16), column (bit 13) and phase (bit 0) together.
                // Pattern 16 swings a column right and back, 32 a row down and back, 48 moves down
                // every beat, and 64 zigzags down. Pattern 80 circles: +73729 (row+1, column+1),
                // +57345 (row+1, column-1), -73727 (row-1, column-1), then -57347 (row-1,
                // column+1, phase back to 0).
                if (tickCounter == 0)
                {
                    // Step moving objects by their movement pattern
                    switch (object & 0xf0)
                    {
                    case 16:
                        if ((object & 0xf) != 0)
                        {
                            object -= 8193;
                            break;
                        }
                        object += 8193;
                        break;
                    case 32:
                        if ((object & 0xf) != 0)
                        {
                            object -= 65537;
                            break;
                        }
                        object += 65537;
                        break;
                    case 48:
                        object += 65536;
                        break;
                    case 64:
                        if ((object & 0xf) != 0)
                        {
                            object += 57343;
                            break;
                        }
                        object += 73729;
                        break;
                    case 80:
                        switch (object & 0xf)
                        {
                        case 0:
                            object += 73729;
                            break;
                        case 1:
                            object += 57345;
                            break;
                        case 2:
                            object -= 73727;
                            break;
                        default:
                            object -= 57347;
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                    row = (object & 0x3ff0000) >> 16;
                    // An object of type bossDrumType takes type bossDisappearType once it is no more than two
                    // rows above the player's row. Bit 31 and the other fields are kept.
                    if ((object & 0x7c000000) == bossDrumType && playerRow - row <= 2)
                    {
                        object = object & 0x83ffffff | bossDisappearType;
                    }
                    objectData[index] = object;
                }
                else
                {
                    row = (object & 0x3ff0000) >> 16;
                }
                int targetX = (((object & 0xe000) >> 13) << 9) * 22 + 8320;
                int x;
                if ((x = objectData[index + 1]) + 1408 < targetX)
                {
                    x += 1408;
                }
                else if (x - 1408 > targetX)
                {
                    x -= 1408;
                }
                else
                {
                    x = targetX;
                }
                objectData[index + 1] = x;
                int targetY = (row << 9) * 22 + 2816;
                int y;
                if ((y = objectData[index + 2]) + 1408 < targetY)
                {
                    y += 1408;
                }
                else if (y - 1408 > targetY)
                {
                    y -= 1408;
                }
                else
                {
                    y = targetY;
                }
                objectData[index + 2] = y;
                int current;
                // Removed or stopped objects keep their frame.
                if (((current = objectData[index]) & 0x80000100) == 0)
                {
                    // Advance the animation frame
                    int typeOffset = ((current & 0x7c000000) >> 26) * 3;
                    byte flags = frameData[typeOffset + 2];
                    int timing;
                    int frameCount = (timing = frameData[typeOffset + 1] & 0xff) & 0xf;
                    int frameDelay = timing >> 4;
                    int cycleLength;
                    // Back-and-forth animations cycle through 2 * (frames - 1) steps, so 4 frames
                    // play 0, 1, 2, 3, 2, 1.
                    if ((flags & 1) != 0 && frameCount > 2)
                    {
                        cycleLength = frameCount - 1 << 1;
                    }
                    else
                    {
                        cycleLength = frameCount;
                    }
                    int step;
                    // Unsynced animations run on frameCounter. Beat-synced ones restart each beat
                    // and rest on step 0 once past their cycle. The delay nibble must not be 0.
                    if ((flags & 4) == 0)
                    {
                        step = frameCounter / frameDelay % cycleLength;
                    }
                    else if ((step = tickCounter / frameDelay) >= cycleLength)
                    {
                        step = 0;
                    }
                    int updated;
                    // Without the loop flag, the animation stops by setting the stop bit once the
                    // step comes back to 0; back-and-forth animations also return to frame 0.
                    if ((flags & 2) == 0 && step == 0 && (current & 0x1e00) != 0)
                    {
                        updated = current | 0x100;
                        if ((flags & 1) != 0)
                        {
                            updated &= ~0x1e00;
                        }
                    }
                    else
                    {
                        int cleared = current & ~0x1e00;
                        if (step < frameCount)
                        {
                            updated = cleared | step << 9;
                        }
                        else
                        {
                            // Steps past the last frame mirror back, so step 5 of a 6-step cycle
                            // shows frame 1.
                            updated = cleared | cycleLength - step << 9;
                        }
                    }
                    objectData[index] = updated;
                }
            }
        }
    }

    /**
     * Draws the top strip, stage points, energy bar, lives, streak markers and effects.
     */
    private static final void drawHud()
    {
        int frame;
        int offsetY;
        if (inputAllowed)
        {
            frame = 2 - layoutVariant;
            offsetY = 0;
        }
        else if (currentState != 7)
        {
            frame = 0;
            // When inputAllowed is clear, the strip alternates between 0 and 2 pixels up each frame; the
            // minus applies before the shift.
            offsetY = -(frameCounter & 1) << 1;
        }
        else
        {
            frame = 0;
            offsetY = 0;
        }
        int i = 6;
        while (i-- > 0)
        {
            drawSprite(4, frame, 10 + (i << 1) * 22, offsetY);
        }
        drawTextBlockById(83, 5, 15, 240, 6, false);
        drawNumber(stagePoints, 5, 37, 6, false);
        if (layoutVariant != 0)
        {
            drawSprite(4, 4, 235, 31);
        }
        drawSprite(4, 3, 235, 31);

        // Resize the energy bar frame to the remaining energy
        short barHeight = (short) (75 * (6 - energy) / 6);
        // Overwrites frame 5's width (index 35 + 2) and x anchor (35 + 5) in the shared table. The
        // bar ends 2 pixels left of x 235 and grows leftwards as energy drops: energy 3 gives width
        // 37.
        spriteFrames[4][37] = barHeight;
        spriteFrames[4][40] = (short) (barHeight + 2);
        drawSprite(4, 5, 235, 31);
        drawSprite(4, 6 + layoutVariant, 198, 15);
        drawNumber(lives, 226, 15, 3, false);
        // Markers show the streak while it is under 5. Once it reaches 5, half a beat after the
        // last input the bonus turns on and a single icon replaces the markers, shaking by one
        // pixel outside the pause menu.
        if (!streakBonus && (comboCount < 5 || frameCounter - lastInputFrame <= framesPerTick >> 1))
        {
            int x = 76;
            for (int j = 0; j < 5; j++)
            {
                if (j >= comboCount)
                {
                    drawSprite(4, 8 + layoutVariant, x, 283);
                }
                else
                {
                    drawSprite(4, 10 + layoutVariant, x, 283);
                }
                x += 22;
            }
        }
        else
        {
            streakBonus = true;
            int x = 120;
            if (currentState != 7)
            {
                x = 120 + (frameCounter & 1);
            }
            drawSprite(4, 12 + layoutVariant, x, 283);
        }
        drawSprite(4, 14 + layoutVariant, 240, 299);
        drawEffects();
    }

    // Queues a short effect animation in a ring of four slots
    private static final void addEffect(int x, int y)
    {
        // An empty ring starts at the tail. A full ring, with head caught up to tail, drops its
        // oldest entry by moving the tail.
        if (effectHead == -1)
        {
            effectHead = effectTail;
        }
        else if (effectHead == effectTail)
        {
            effectTail = effectTail + 1 & 3;
        }
        int offset = effectHead * 3;
        effectQueue[offset] = 0;
        effectQueue[offset + 1] = (short) x;
        effectQueue[offset + 2] = (short) y;
        effectHead = effectHead + 1 & 3;
    }

    /**
     * Draws and ages live effects from oldest to newest, showing frames 10, 11, 12, 13, 12, 11, 10
     * over seven calls. An expired entry moves the tail past it, and when the last one expires the
     * ring is marked empty.
     */
    private static final void drawEffects()
    {
        if (effectHead == -1)
        {
            return;
        }
        int index = effectTail;
        do
        {
            int offset = index * 3;
            index = index + 1 & 3;
            short age;
            if ((age = effectQueue[offset]) < 7)
            {
                int frame;
                if (age < 4)
                {
                    frame = age + 10;
                }
                else
                {
                    frame = 16 - age;
                }
                drawSprite(5, frame, effectQueue[offset + 1], effectQueue[offset + 2]);
                effectQueue[offset] = (short) (age + 1);
            }
            else
            {
                if (index == effectHead)
                {
                    effectHead = -1;
                    return;
                }
                effectTail = index;
            }
        }
        while (index != effectHead);
    }

    private static final void updateTextScreen()
    {
        drawScrollingBackground();
        if (textPages == null)
        {
            // High score table
            boolean selectable = saveBytes[5] == 5;
            int y = drawPanelById(32, null, selectable, selectable);
            int icon;
            if (selectable)
            {
                icon = 40 + subState;
            }
            else
            {
                icon = 14;
            }
            if (dialogBottomY - dialogTopY > 15)
            {
                drawSprite(3, 0, 20, y + 34);
                drawSprite(3, icon, 20, y + 34);
            }
            for (int i = 0; i < 3; i++)
            {
                if (dialogBottomY - dialogTopY > 15)
                {
                    drawTextBlockById(i + 25, 50, y, 240, 6, true);
                    drawNumber(getHighScore(subState, i), 230, y, 10, true);
                    y += 34;
                }
            }
        }
        else
        {
            byte[] footer;
            if (textPages[0] == 0)
            {
                footer = null;
            }
            else
            {
                footer = buildTwoPartText(subState + 1, textPages[0] + 1, (byte) 120);
            }
            int y = drawPanel(dialogText, footer, subState != 0, subState < textPages[0]) - 8;
            if (dialogBottomY - dialogTopY > 16)
            {
                drawWrappedText(textPages, 10, y - 3, subState, 20);
            }
        }
        screenGraphics.setClip(0, 0, 240, 299);
        drawMenuFrame();
        drawTitleLogo();
        if (pendingAction)
        {
            // Close the panel, then return to the menu
            int heightDone = 0;
            if (panelHeight - 8 > panelOffset)
            {
                panelHeight -= 8;
            }
            else if (panelHeight != panelOffset)
            {
                panelHeight = panelOffset;
            }
            else
            {
                heightDone = 1;
            }
            int positionDone = 0;
            if (panelCurrentY + 4 < panelTargetYA)
            {
                panelCurrentY += 4;
            }
            else if (panelCurrentY - 4 > panelTargetYA)
            {
                panelCurrentY -= 4;
            }
            else if (panelCurrentY != panelTargetYA)
            {
                panelCurrentY = panelTargetYA;
            }
            else
            {
                positionDone = 1;
            }
            if ((heightDone & positionDone) != 0)
            {
                nextState = 3;
            }
            return;
        }
        if (!animatePanelOpen())
        {
            return;
        }
        drawSprite(3, 26 + layoutVariant, 225, 284);
        if ((pressedKeys & 0x140) != 0)
        {
            pendingAction = true;
            return;
        }
        if (textPages != null)
        {
            if ((pressedKeys & 0x112404) != 0)
            {
                if (subState > 0)
                {
                    subState--;
                    return;
                }
            }
            else if ((pressedKeys & 0xc9008) != 0 && subState < textPages[0])
            {
                subState++;
                return;
            }
        }
        else if (saveBytes[5] == 5)
        {
            if ((pressedKeys & 0x112404) != 0)
            {
                if (subState == 0)
                {
                    subState = 10;
                }
                subState--;
                return;
            }
            if ((pressedKeys & 0xc9008) != 0 && ++subState == 10)
            {
                subState = 0;
            }
        }
    }

    private static final void updateStageIntro()
    {
        System.gc();
        screenGraphics.setColor(8965375);
        screenGraphics.fillRect(0, 50, 240, 199);
        int index = sceneryPositions.length;
        while (index != 0)
        {
            int y = sceneryPositions[--index];
            int x = sceneryPositions[--index];
            if ((index & 2) == 0)
            {
                drawSprite(6, 9, x, y);
                continue;
            }
            drawSprite(6, 10, x, y);
            drawSprite(6, 11, x, y);
        }
        for (int x = 0; x < 240; x += 22)
        {
            drawSprite(6, 8, x, 249);
        }
        for (int i = 0; i < 8; i++)
        {
            drawSprite(6, i, 120, 129);
        }
        drawTextAt(buildNumberText(53, saveBytes[4] + 1, (byte) -1), 120, 146, 166, 3, true);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 50);
        screenGraphics.fillRect(0, 249, 240, 50);
        drawTextBlockById(71 + saveBytes[4], 120, 25, 240, 3, false);
        if (dialogText != null)
        {
            drawTextAt(dialogText, 120, 274, 240, 3, true);
        }
        switch (subState)
        {
        case 0:
            if (fadeIn())
            {
                subState++;
                return;
            }
            break;
        case 1:
        {
            // Load the stage background, retrying on failure
            while (loadRetryCount < 5)
            {
                try
                {
                    char stageId = (char) ('0' + saveBytes[4]);
                    InputStream backgroundStream = ((Object) GameMidlet.s_oGame).getClass().getResourceAsStream(
                            new StringBuffer().append("/").append(stageId).append(".bkg").toString());
                    backgroundRows = (backgroundStream.read() & 0xff) << 8 | backgroundStream.read() & 0xff;
                    backgroundFlagLimit = backgroundStream.read() & 0xff;
                    backgroundLimit = backgroundStream.read() & 0xff;
                    int tileCount;
                    backgroundTileTransforms = new byte[tileCount = 11 * backgroundRows];
                    backgroundTiles = new byte[tileCount];
                    for (int i = 0; i < tileCount; i++)
                    {
                        backgroundTileTransforms[i] = (byte) (backgroundStream.read() & 7);
                        backgroundTiles[i] = (byte) backgroundStream.read();
                    }
                    backgroundImage = Image.createImage(backgroundStream);
                    backgroundStream.close();
                    loadRetryCount = 0;
                }
                catch (IOException ioe)
                {
                    System.err.println(new StringBuffer().append("Exception in cGame.sBackgroundInitialize: ")
                            .append(ioe).toString());
                    if (loadRetryCount++ < 5)
                    {
                        System.err.println("Trying again...");
                        System.gc();
                        try
                        {
                            Thread.sleep(2000L);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    continue;
                }
                break;
            }
            tileRangeStart = 0;
            tileRangeEnd = 0;
            scrollRow = scrollStartRow = (backgroundRows >> 1) - 8;
            scrollY = (scrollStartRow << 1) * 22;
            loadForeground();
            updateVisibleObjects();
            comboCount = 0;
            streakBonus = false;
            inputAllowed = true;
            invulnerableTimer = 0;
            loadSprite(5);
            catching = false;
            animTicks = 0;
            playerFrame = 3;
            playerColumn = 2;
            playerRow = (backgroundRows >> 1) - 1 - 2;
            playerX = (playerColumn << 9) * 22 + 8320;
            playerY = (playerRow << 9) * 22 + 2816;
            sortObjects();
            loadSprite(4);
            flashTimer = 4;
            effectHead = -1;
            loadSound(0, (char) ('0' + saveBytes[4]));
            stagePoints = 0;
            nextLifePoints = 20000;
            energy = 6;
            System.gc();
            subState++;
            return;
        }
        case 2:
            if (System.currentTimeMillis() >= waitUntil)
            {
                subState++;
                return;
            }
            break;
        default:
            if (fadeOut())
            {
                if (pendingAction)
                {
                    nextState = 6;
                    return;
                }
                fadeStep = 0;
                nextState = 7;
            }
            break;
        }
    }

    // Counts collectable objects of each kind for the stage results
    private static final void initStageEnd()
    {
        for (int i = 0; i < 3; i++)
        {
            stageEndTallies[i] = -1;
            stageEndTallies[i + 3] = 0;
            stageEndTallies[i + 6] = 0;
            stageEndTallies[i + 9] = 0;
        }
        int index = objectData.length;
        while (index != 0)
        {
            index -= 3;
            int object;
            int typeOffset = (((object = objectData[index]) & 0x7c000000) >> 26) * 3;
            int kind;
            int slot;
            if ((kind = frameData[typeOffset + 2] & 0xe0) == 32)
            {
                slot = 0;
            }
            else if (kind == 64)
            {
                slot = 1;
            }
            else
            {
                if (kind != 96)
                {
                    continue;
                }
                slot = 2;
            }
            stageEndTallies[slot] = (byte) typeOffset;
            stageEndTallies[slot + 3]++;
            if ((object & 0x80000000) != 0)
            {
                stageEndTallies[slot + 6]++;
            }
        }
        openPanel(7, 149, 149, false);
        if (saveBytes[5] != 6)
        {
            subState = 0;
        }
        else
        {
            subState = 2;
        }
        loadSound(1, 'm');
        playSound(1, 1);
    }

    private static final void updateStageEnd()
    {
        drawFade(4);
        if (subState < 2)
        {
            layoutVariant = 0;
        }
        int y = drawPanelById(64, buildNumberText(84, score, (byte) -1), false, false);
        boolean ready = animatePanelOpen();
        int completed = 0;
        int i = 0;
        while (i < 3)
        {
            byte typeOffset;
            if ((typeOffset = stageEndTallies[i]) != -1)
            {
                int frame = frameData[typeOffset] & 0xff;
                byte total = stageEndTallies[i + 3];
                byte shown;
                byte[] text;
                if ((shown = stageEndTallies[i + 9]) == total)
                {
                    text = textTable[82];
                    completed++;
                }
                else
                {
                    text = buildTwoPartText(shown, total, (byte) 120);
                    if (ready && shown < stageEndTallies[i + 6])
                    {
                        byte counted = (byte) (shown + 1);
                        stageEndTallies[i + 9] = counted;
                        ready = false;
                        if (counted == total)
                        {
                            addEffect(145, y);
                            if (completed == 2)
                            {
                                if (saveBytes[5] == 5)
                                {
                                    score += 5000;
                                    addEffect(145, y + 34);
                                }
                                else if (lives < 9)
                                {
                                    lives++;
                                    addEffect(226, y + 34);
                                }
                            }
                        }
                    }
                }
                drawSprite(8, frame, 90, y);
                drawTextAt(text, 150, y, 120, 3, true);
            }
            i++;
            y += 34;
        }
        drawTextAt(buildNumberText(83, stagePoints, (byte) -1), 5, y, 240, 6, true);
        if (saveBytes[5] != 5)
        {
            drawSprite(4, 6, 198, y);
            drawNumber(lives, 226, y, 3, true);
        }
        else if (completed == 3)
        {
            drawTextBlockById(9, 145, y, 240, 3, true);
        }
        if (ready && stagePoints > 0)
        {
            // Transfer the stage points to the score in steps
            ready = false;
            if (stagePoints > 511)
            {
                score += 511;
                stagePoints -= 511;
            }
            else
            {
                score += stagePoints;
                stagePoints = 0;
            }
        }
        screenGraphics.setClip(0, 0, 240, 299);
        drawEffects();
        if (!ready)
        {
            return;
        }
        if (subState == 0)
        {
            byte stage;
            if (saveBytes[5] == 5)
            {
                stage = saveBytes[4];
            }
            else
            {
                stage = -1;
                savedDifficulty = saveBytes[3];
                savedLives = lives;
                savedStage = saveBytes[4];
                savedScore = score;
                if (++savedStage < 10)
                {
                    saveBytes[4] = (byte) savedStage;
                    if (savedDifficulty > 0 && savedStage >= getUnlockedLevel(32))
                    {
                        setMenuValue(32, savedStage + 1);
                        saveBytes[5] = 3;
                    }
                    else
                    {
                        saveBytes[5] = 2;
                    }
                }
                else
                {
                    saveBytes[5] = 4;
                }
            }
            if (score > getHighScore(stage, saveBytes[3]))
            {
                byte difficulty = saveBytes[3];
                int newScore = score;
                int offset = 7 + ((stage + 1) * 3 + difficulty) * 3;
                saveData[offset] = (byte) (newScore >> 16);
                saveData[offset + 1] = (byte) (newScore >> 8);
                saveData[offset + 2] = (byte) newScore;
                dialogText = concatBytes(textTable[81], textTable[65], (byte) -3);
                subState = 1;
                return;
            }
            if (stage == -1)
            {
                dialogText = textTable[65];
                subState = 1;
                return;
            }
            subState = 2;
            return;
        }
        if (subState == 1)
        {
            saveSettings();
            subState = 2;
        }
        if (dialogText != null)
        {
            drawTextAt(dialogText, 120, y + 299 + 25 + 20 >> 1, 240, 3, true);
        }
        if (subState == 2)
        {
            drawSprite(3, 24 + layoutVariant, 15, 284);
            if ((pressedKeys & 0x20) == 0)
            {
                return;
            }
            subState = 3;
        }
        if (fadeOut())
        {
            if (saveBytes[5] == 5)
            {
                nextState = 3;
                return;
            }
            if (saveBytes[5] == 6)
            {
                saveBytes[5] = 7;
                nextState = 10;
                return;
            }
            if (saveBytes[5] == 4)
            {
                nextState = 10;
                return;
            }
            nextState = 5;
        }
    }

    private static final void exitGame()
    {
        saveSettings();
        backBuffer = null;
        backBufferGraphics = null;
        unloadSprite(3);
        itemHint = null;
        unloadSprite(7);
        unloadSprite(1);
        textTable = null;
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics)
    {
        screenGraphics = graphics;
        frameCounter++;
        if (currentState != 7)
        {
            if (tickCountdown > 0)
            {
                tickCounter++;
            }
            else
            {
                tickCounter = 0;
                tickCountdown = framesPerTick;
            }
            tickCountdown--;
            boolean redraw;
            if (tickCounter > 0 && tickCountdown > 0)
            {
                layoutVariant = 0;
                redraw = tickCounter <= upperThreshold || tickCountdown <= lowerThreshold;
            }
            else
            {
                layoutVariant = 1;
                redraw = true;
            }
            onBeat = redraw;
        }
        invertedKeyState = ~keyState;
        pressedKeys &= keyState;
        releasedKeys &= invertedKeyState;
        if (nextState != currentState)
        {
            // Leave the current state
            switch (currentState)
            {
            case 0:
                unloadSprite(0);
                break;
            case 3:
                if (nextState != 4)
                {
                    unloadSprite(2);
                    releaseSound(0);
                }
                break;
            case 4:
                dialogText = null;
                textPages = null;
                break;
            case 5:
                unloadSprite(6);
                dialogText = null;
                savedTick = 0;
                break;
            case 6:
                stopSound();
                if (pendingAction)
                {
                    savedTick = tickCounter;
                }
                resetTimer(60);
                hintText = null;
                break;
            case 7:
                if (nextState != 6)
                {
                    unloadLevel(false);
                }
                break;
            case 8:
                releaseSound(1);
                unloadLevel(nextState == 5);
                dialogText = null;
                break;
            case 9:
                releaseSound(1);
                unloadLevel(false);
                break;
            case 10:
                dialogText = null;
                textPages = null;
                if (demoUrl != null && saveBytes[5] == 9)
                {
                    try
                    {
                        midlet.platformRequest(demoUrl);
                    }
                    catch (Throwable e)
                    {
                        System.err.println(new StringBuffer().append("Exception in cGame.sStateStageStoryExit: ")
                                .append(e).toString());
                    }
                }
                break;
            case 11:
                logoImage = null;
                break;
            default:
                break;
            }
            previousState = currentState;

            // Enter the new state
            enterState:
            switch (currentState = nextState)
            {
            case 0:
                loadSprite(0);
                subState = 0;
                break;
            case 1:
                if ((saveData = loadSaveData()) == null)
                {
                    (saveData = new byte[106])[0] = 56;
                    saveData[1] = -16;
                    saveData[6] = 1;
                }
                saveBytes[1] = (byte) (saveData[0] & 1);
                saveBytes[3] = (byte) (saveData[0] >> 1 & 3);
                saveBytes[2] = (byte) (saveData[0] >> 3 & 7);
                savedDifficulty = saveData[0] >> 6 & 3;
                savedLives = saveData[1] & 0xf;
                savedStage = saveData[1] >> 4 & 0xf;
                savedScore = (saveData[2] & 0xff) << 24 | (saveData[3] & 0xff) << 16 | (saveData[4] & 0xff) << 8
                        | saveData[5] & 0xff;
                setMenuValue(32, saveData[6]);
                backBufferGraphics = (backBuffer = Image.createImage(242, 330)).getGraphics();
                loadSprite(7);
                drawMenuBackground();
                initMenu();
                loadStrings();
                loadSound(0, 'n');
                break;
            case 2:
                loadSound(0, 'n');
                playSound(0, -1);
                break;
            case 3:
                if (previousState != 4)
                {
                    drawMenuBackground();
                    initMenu();
                    if (currentSoundIndex < 0)
                    {
                        loadSound(0, 'n');
                        playSound(0, -1);
                    }
                }
                break;
            case 4:
            {
                subState = 0;
                int lineCount;
                switch (saveBytes[6])
                {
                case 1:
                    dialogText = textTable[33];
                    textPages = layoutTextById(34, 220, 6);
                    lineCount = 6;
                    break;
                case 2:
                {
                    dialogText = textTable[20];
                    byte[] version = encodeText(midlet.getAppProperty("MIDlet-Version"));
                    byte[] info = concatBytes(textTable[56], version, (byte) -1);
                    String build;
                    if ((build = midlet.getAppProperty("MIDlet-Build")) != null)
                    {
                        info = concatBytes(appendString(info, 0, (byte) -1), encodeText(build), (byte) -1);
                    }
                    textPages = layoutText(appendString(concatBytes(
                            encodeText(midlet.getAppProperty("MIDlet-Name")), info, (byte) -3), 21, (byte) -3),
                            220, 6);
                    lineCount = 6;
                    break;
                }
                case 3:
                    eraseSaveData();
                    dialogText = textTable[29];
                    lineCount = getPageLineCount(textPages = layoutTextById(28, 220, 6), 0);
                    currentRow = rowStack & 0xf;
                    rowStack >>>= 4;
                    break;
                case 4:
                    if (demoUrl != null)
                    {
                        unloadSprite(2);
                        releaseSound(0);
                        try
                        {
                            midlet.platformRequest(demoUrl);
                        }
                        catch (Throwable e)
                        {
                            System.err.println(new StringBuffer()
                                    .append("Exception in cGame.sStateMenuTextEnter: ").append(e).toString());
                        }
                        currentState = 12;
                        nextState = 12;
                        exitGame();
                        break enterState;
                    }
                    dialogText = textTable[12];
                    lineCount = getPageLineCount(textPages = layoutTextById(13, 220, 6), 0);
                    break;
                case 5:
                    if (upSellUrl != null)
                    {
                        unloadSprite(2);
                        releaseSound(0);
                        try
                        {
                            midlet.platformRequest(upSellUrl);
                        }
                        catch (Throwable e)
                        {
                            System.err.println(new StringBuffer()
                                    .append("Exception in cGame.sStateMenuTextEnter: ").append(e).toString());
                        }
                        currentState = 12;
                        nextState = 12;
                        exitGame();
                        break enterState;
                    }
                    dialogText = textTable[10];
                    lineCount = getPageLineCount(textPages = layoutTextById(11, 220, 6), 0);
                    break;
                default:
                    lineCount = 5;
                    if (saveBytes[5] != 5)
                    {
                        subState = -1;
                    }
                    break;
                }
                openPanel(lineCount, 145, 185, true);
                pendingAction = false;
                break;
            }
            case 5:
            {
                System.gc();
                switch (saveBytes[5])
                {
                case 0:
                    saveBytes[4] = 0;
                    lives = levelLives[saveBytes[3]];
                    score = 0;
                    savedStage = 15;
                    saveSettings();
                    break;
                case 1:
                    saveBytes[4] = (byte) savedStage;
                    saveBytes[3] = (byte) savedDifficulty;
                    lives = savedLives;
                    score = savedScore;
                    break;
                case 3:
                    dialogText = appendString(buildNumberText(86, saveBytes[4] + 1, (byte) -1), 87, (byte) -1);
                    break;
                case 5:
                    lives = levelLives[saveBytes[3]];
                    score = 0;
                    break;
                case 6:
                    saveBytes[4] = 0;
                    saveBytes[3] = 0;
                    lives = levelLives[0];
                    score = 0;
                    break;
                default:
                    break;
                }
                loadSprite(6);
                subState = 0;
                waitUntil = System.currentTimeMillis() + 2500L;
                pendingAction = true;
                break;
            }
            case 6:
                resetTimer(60);
                subState = 4;
                pendingAction = false;
                loadSound(0, (char) ('0' + saveBytes[4]));
                playSound(0, -1);
                if (saveBytes[4] == 0)
                {
                    hintText = layoutTextById(85, 182, 100);
                    hintTimer = 0;
                }
                break;
            case 7:
                initMenu();
                break;
            case 8:
                initStageEnd();
                break;
            case 9:
                subState = 0;
                loadSound(1, 'l');
                playSound(1, 1);
                break;
            case 10:
            {
                int textIndex;
                if (saveBytes[5] == 0)
                {
                    textIndex = 70;
                }
                else if (saveBytes[5] == 4)
                {
                    dialogText = textTable[67];
                    textIndex = 68;
                }
                else if (saveBytes[5] == 6)
                {
                    dialogText = textTable[16];
                    textIndex = 15;
                }
                else
                {
                    dialogText = textTable[17];
                    if (demoUrl == null)
                    {
                        textIndex = 13;
                    }
                    else
                    {
                        textIndex = 14;
                    }
                }
                textPages = layoutTextById(textIndex, 220, 10);
                dialogY = 299 - (getPageLineCount(textPages, 0) + 4) * 17 >> 1;
                subState = 0;
                pendingAction = true;
                break;
            }
            case 11:
                try
                {
                    logoImage = Image.createImage("/o.png");
                }
                catch (IOException ioe)
                {
                    System.err.println(new StringBuffer().append("Exception in cGame.sStateStageEndEnter: ")
                            .append(ioe).toString());
                }
                pendingAction = true;
                break;
            case 12:
                exitGame();
                break;
            default:
                break;
            }
        }

        // Update and draw the current state
        switch (currentState)
        {
        case 0:
        {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 240, 299);
            int frame;
            if (subState < 8)
            {
                int red = 255 - ((255 - (fadeColors[0] & 0xff)) * subState >> 3);
                int green = 255 - ((255 - (fadeColors[1] & 0xff)) * subState >> 3);
                int blue = 255 - ((255 - (fadeColors[2] & 0xff)) * subState >> 3);
                screenGraphics.setColor(red << 16 | green << 8 | blue);
                screenGraphics.fillRect(45, 132, 162, 34);
                frame = 0;
            }
            else
            {
                frame = layoutVariant + 1;
            }
            drawSprite(0, frame, 126, 149);
            if (++subState > 56)
            {
                nextState = 1;
            }
            break;
        }
        case 1:
        {
            byte textSet = saveBytes[2];
            drawScrollingBackground();
            boolean menuReady = updateMenu();
            drawMenuFrame();
            if (menuReady)
            {
                drawMenuSoftkeys();
                drawMenuHint();
            }
            if (textSet != saveBytes[2])
            {
                loadStrings();
            }
            break;
        }
        case 2:
            drawScrollingBackground();
            drawMenuFrame();
            drawTitleLogo();
            drawTextBlockById(63, 120, 183, 240, 17, false);
            drawTextBlockById(1, 120, 291, 202, 33, true);
            if (pressedKeys != 0)
            {
                nextState = 3;
            }
            break;
        case 3:
        {
            drawScrollingBackground();
            boolean menuReady;
            if (panelY != panelTargetY)
            {
                menuReady = false;
            }
            else
            {
                byte textSet = saveBytes[2];
                byte soundOff = saveBytes[0];
                byte vibrationOff = saveBytes[1];
                menuReady = updateMenu();
                if (textSet != saveBytes[2])
                {
                    loadStrings();
                }
                if (soundOff != 0 && saveBytes[0] == 0)
                {
                    loadSound(0, 'n');
                    playSound(0, -1);
                }
                else if (soundOff == 0 && saveBytes[0] != 0)
                {
                    stopSound();
                }
                if (vibrationOff != 0 && saveBytes[1] == 0)
                {
                    GameMidlet.s_oDisplay.vibrate(250);
                }
            }
            drawMenuFrame();
            if (menuReady)
            {
                drawMenuSoftkeys();
                drawMenuHint();
            }
            drawTitleLogo();
            fadeIn();
            break;
        }
        case 4:
            updateTextScreen();
            break;
        case 5:
            updateStageIntro();
            break;
        case 6:
        {
            if (subState == 1 && tickCounter == savedTick)
            {
                pendingAction = true;
            }
            if (pendingAction)
            {
                inputAllowed |= frameCounter - lastInputFrame >= framesPerTick - difficultyFrameCounts[saveBytes[3]];
                if ((pressedKeys & 0x1ffe1c) != 0)
                {
                    lastInputFrame = frameCounter;
                    if (!(inputAllowed &= onBeat))
                    {
                        // Input off the beat
                        comboCount = 0;
                        streakBonus = false;
                        if (saveBytes[1] == 0)
                        {
                            GameMidlet.s_oDisplay.vibrate(250);
                        }
                        if (hintText != null && scrollRow >= scrollStartRow - 30)
                        {
                            if (hintTimer <= 0)
                            {
                                if (hintIndex < hintText[0])
                                {
                                    hintIndex++;
                                }
                                else
                                {
                                    hintIndex = 0;
                                }
                            }
                            hintTimer = 48;
                        }
                    }
                    else
                    {
                        if (layoutVariant != 0)
                        {
                            comboCount++;
                        }
                        if ((pressedKeys & 0x24a10) != 0)
                        {
                            catching = true;
                        }
                        else if ((pressedKeys & 0x112404) != 0)
                        {
                            playerColumn--;
                        }
                        else
                        {
                            playerColumn++;
                        }
                    }
                }
                if (tickCounter == 0 && scrollRow >= 0)
                {
                    scrollRow--;
                }
                scrollY = max(0, (scrollRow << 1) * 22 + tickCountdown * 44 / framesPerTick);
                updateVisibleObjects();
                updateObjects();
                if (tickCounter == upperThreshold)
                {
                    playerFrame = 0;
                    playerRow--;
                    addScore(10);
                }
                else if (playerFrame != 3 && ++animTicks == 2)
                {
                    animTicks = 0;
                    if (++playerFrame == 3)
                    {
                        playerFrame = 3;
                        catching = false;
                    }
                }

                // Move the player towards its target cell unless a tile blocks it
                int targetY = (playerRow << 9) * 22 + 2816;
                if (playerY - 1877 >= targetY)
                {
                    playerY -= 1877;
                    int targetX = (playerColumn << 9) * 22 + 8320;
                    if (playerX + 1877 < targetX)
                    {
                        int column = (playerX + 1877 >> 8) / 22;
                        int row = (playerY >> 8) / 22;
                        if (column < 11 && row >= 0
                                && (invulnerableTimer > 0 || (backgroundTiles[column + row * 11] & 0xff) < backgroundLimit))
                        {
                            playerX += 1877;
                        }
                        else
                        {
                            playerColumn--;
                        }
                    }
                    else if (playerX - 1877 > targetX)
                    {
                        int pixelX;
                        int column = (pixelX = playerX - 1877 >> 8) / 22;
                        int row = (playerY >> 8) / 22;
                        if (pixelX >= 0 && row >= 0
                                && (invulnerableTimer > 0 || (backgroundTiles[column + row * 11] & 0xff) < backgroundLimit))
                        {
                            playerX -= 1877;
                        }
                        else
                        {
                            playerColumn++;
                        }
                    }
                    else
                    {
                        playerX = targetX;
                    }
                }
                else
                {
                    playerY = targetY;
                }
                if (flashTimer < 4)
                {
                    flashTimer++;
                }
                checkHit:
                {
                    if (playerY < 0)
                    {
                        nextState = 8;
                    }
                    else
                    {
                        int hits = checkCollisions();
                        if (invulnerableTimer > 0)
                        {
                            invulnerableTimer--;
                        }
                        else
                        {
                            if ((hits & 4) == 0)
                            {
                                if ((hits & 2) != 0)
                                {
                                    break checkHit;
                                }
                                int column = (playerX >> 8) / 22;
                                int row = (playerY >> 8) / 22;
                                int tile = backgroundTiles[column + row * 11] & 0xff;
                                int limit;
                                if (playerFrame == 3)
                                {
                                    limit = backgroundFlagLimit;
                                }
                                else
                                {
                                    limit = backgroundLimit;
                                }
                                if (tile < limit)
                                {
                                    break checkHit;
                                }
                            }
                            invulnerableTimer = 48;
                            comboCount = 0;
                            if (streakBonus)
                            {
                                streakBonus = false;
                            }
                            else if (energy > 0)
                            {
                                energy--;
                            }
                            else if (lives > 0)
                            {
                                lives--;
                                energy = 6;
                            }
                            else
                            {
                                nextState = 9;
                            }
                        }
                    }
                }
                sortObjects();
            }
            drawLevel();
            drawHud();
            drawHint();
            if (subState > 0)
            {
                int frame;
                if (subState == 1)
                {
                    frame = 50;
                }
                else
                {
                    frame = 38 + subState;
                }
                drawSprite(3, frame, 120, 149);
                if (tickCountdown == 0)
                {
                    subState--;
                }
            }
            fadeIn();
            if ((pressedKeys & 0x140) != 0)
            {
                nextState = 7;
            }
            if (debugMode)
            {
                if ((pressedKeys & 0x100000) != 0)
                {
                    nextState = 8;
                    break;
                }
                if ((pressedKeys & 0x80000) != 0)
                {
                    lives = 0;
                    energy = 0;
                    break;
                }
                if (pendingAction && (keyState & 0x200) != 0)
                {
                    scrollRow--;
                    playerRow--;
                    invulnerableTimer = 48;
                    playerY -= 11264;
                }
            }
            break;
        }
        case 7:
            drawFade(4);
            if (updateMenu())
            {
                drawMenuSoftkeys();
                drawMenuHint();
            }
            break;
        case 8:
            updateStageEnd();
            break;
        case 9:
            if (subState == 0)
            {
                drawLevel();
                drawHud();
                if (fadeOut())
                {
                    subState++;
                }
                break;
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 299);
            drawTextBlockById(69, 120, 149, 240, 3, false);
            switch (subState)
            {
            case 1:
                if (fadeIn())
                {
                    subState++;
                }
                break;
            case 2:
                drawSprite(3, 24 + layoutVariant, 15, 284);
                if ((pressedKeys & 0x20) != 0)
                {
                    subState++;
                }
                break;
            default:
                if (fadeOut())
                {
                    if (saveBytes[5] != 6)
                    {
                        nextState = 3;
                    }
                    else
                    {
                        saveBytes[5] = 7;
                        nextState = 10;
                    }
                }
                break;
            }
            break;
        case 10:
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 299);
            if (dialogText != null)
            {
                drawTextAt(dialogText, 120, dialogY, 220, 3, false);
            }
            drawWrappedText(textPages, 120, dialogY + 34, subState, 17);
            if (textPages[0] != 0)
            {
                drawTextAt(buildTwoPartText(subState + 1, textPages[0] + 1, (byte) 120), 120, 268, 240, 3, true);
                if (subState > 0)
                {
                    drawSprite(3, 2 + (layoutVariant << 1), 100, 268);
                }
                if (subState < textPages[0])
                {
                    drawSprite(3, 3 + (layoutVariant << 1), 140, 268);
                }
            }
            if (pendingAction)
            {
                if (fadeIn())
                {
                    if (demoUrl != null && saveBytes[5] > 6)
                    {
                        int rightIcon;
                        int rightText;
                        if (saveBytes[5] == 9)
                        {
                            rightIcon = 18;
                            rightText = 49;
                            if ((pressedKeys & 0x60) != 0)
                            {
                                pendingAction = false;
                                if ((pressedKeys & 0x40) != 0)
                                {
                                    demoUrl = null;
                                }
                            }
                        }
                        else
                        {
                            rightIcon = 51;
                            rightText = 44;
                            if ((pressedKeys & 0x60) != 0)
                            {
                                pendingAction = false;
                                if ((pressedKeys & 0x20) != 0)
                                {
                                    saveBytes[5] = 9;
                                }
                            }
                        }
                        drawSprite(3, 35, 21, 278);
                        drawTextBlockById(12, 4, 240, 114, 36, true);
                        drawSprite(3, rightIcon, 219, 278);
                        drawTextBlockById(rightText, 236, 240, 114, 40, true);
                    }
                    else
                    {
                        drawSprite(3, 24 + layoutVariant, 15, 284);
                        if ((pressedKeys & 0x20) != 0)
                        {
                            pendingAction = false;
                        }
                    }
                    if ((pressedKeys & 0x112404) != 0)
                    {
                        if (subState > 0)
                        {
                            subState--;
                        }
                        break;
                    }
                    if ((pressedKeys & 0xc9008) != 0 && subState < textPages[0])
                    {
                        subState++;
                    }
                }
                break;
            }
            if (fadeOut())
            {
                if (saveBytes[5] == 4)
                {
                    nextState = 11;
                    break;
                }
                if (saveBytes[5] == 9)
                {
                    nextState = 12;
                    break;
                }
                if (saveBytes[5] > 6)
                {
                    nextState = 3;
                    break;
                }
                nextState = 5;
            }
            break;
        case 11:
            screenGraphics.drawImage(logoImage, 0, 0, 20);
            drawTextBlockById(66, 120, 99, 240, 3, false);
            if (pendingAction)
            {
                if (fadeIn())
                {
                    drawSprite(3, 24 + layoutVariant, 15, 284);
                    if ((pressedKeys & 0x20) != 0)
                    {
                        pendingAction = false;
                    }
                }
                break;
            }
            if (fadeOut())
            {
                nextState = 3;
            }
            break;
        default:
            break;
        }
        pressedKeys = invertedKeyState;
        releasedKeys = keyState;
        GameMidlet.s_oDisplay.callSerially(this);
        graphics.setColor(255, 0, 0);
    }

    public final void showNotify()
    {
        if (currentState == 2 || currentState == 3 || currentState == 4)
        {
            loadSound(0, 'n');
            playSound(0, -1);
        }
    }

    public final void hideNotify()
    {
        stopSound();
        if (currentState == 6)
        {
            nextState = 7;
            return;
        }
        if (currentState == 5)
        {
            pendingAction = false;
        }
    }

    public final void run()
    {
        repaint();
        // Wait until at least 62 ms have passed since the last frame
        long deadline = lastFrameTime + 62L;
        do
        {
            Thread.yield();
        }
        while ((lastFrameTime = System.currentTimeMillis()) < deadline);
    }
}
