/*
 * Runs a beat-timed climbing game on one full-screen Canvas, where the player rises one row per
 * beat and key presses count only near the beat. Each paint advances the beat counters and turns
 * the raw key bits into newly-pressed bits. If nextState differs from state, paint runs the old
 * state's exit code and the new state's entry code, then draws and updates the current state, and
 * finally queues run() with callSerially; run() repaints after waiting about 62 ms. All data lives
 * in static fields shared by the per-state helpers: sprite slots loaded from .spr/.png resources,
 * an 88-entry text table drawn with sprite fonts, level tiles and packed entity ints, a save
 * buffer kept in RMS, and menu tables drawn as a rotating carousel. Nothing changes state except a
 * write to nextState, which the next paint applies.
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

public final class GameCanvas
extends Canvas implements Runnable
{

/**
 * Level of the saved run; eraseSave and a new run set 15, and initMenu only picks main-menu target
 * 6 instead of 13 while this is below 10.
 */
private static int savedLevel;
/**
 * Time of the last accepted press; keyPressed drops any press that arrives within 500 ms of it.
 */
private static long lastKeyTime;
/**
 * Sine lookup with 256 steps per turn; callers multiply an entry by a length and shift right by 8,
 * so entries act as fractions of 256.
 */
private static final short[] sinTable = new short[] { 0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256, 256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239, 237, 234, 231, 229, 226, 223, 220, 216, 213, 209, 206, 202, 198, 194, 190, 185, 181, 177, 172, 167, 162, 157, 152, 147, 142, 137, 132, 126, 121, 115, 109, 104, 98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6, 0, -6, -13, -19, -25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92, -98, -104, -109, -115, -121, -126, -132, -137, -142, -147, -152, -157, -162, -167, -172, -177, -181, -185, -190, -194, -198, -202, -206, -209, -213, -216, -220, -223, -226, -229, -231, -234, -237, -239, -241, -243, -245, -247, -248, -250, -251, -252, -253, -254, -255, -255, -256, -256, -256, -256, -256, -255, -255, -254, -253, -252, -251, -250, -248, -247, -245, -243, -241, -239, -237, -234, -231, -229, -226, -223, -220, -216, -213, -209, -206, -202, -198, -194, -190, -185, -181, -177, -172, -167, -162, -157, -152, -147, -142, -137, -132, -126, -121, -115, -109, -104, -98, -92, -86, -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13, -6 };
/**
 * Slot 0 holds the menu or level music, slot 1 the one-shot tunes of the result and game-over
 * states.
 */
private static final Player[] soundPlayers = new Player[3];
/**
 * Slot of the player last started, or -1; stopSound acts only on this slot.
 */
private static int playingSound = -1;
/**
 * Loop argument of the last playSound call; -1 makes run() restart slot 0 whenever its player is
 * no longer started.
 */
private static int soundLoopCount;
/**
 * Per-slot sheet image; a null image makes every sprite helper return 0 or draw nothing for that
 * slot.
 */
private static final Image[] spriteImages = new Image[9];
/**
 * Per-slot frame table, 7 shorts per frame: source x, source y, width, height, transform, origin
 * x, origin y.
 */
private static final short[][] spriteFrames = new short[9][];
/**
 * Indexed by gameFlags[3]; sets the on-time window in initGameFrame, and in play 16 minus the
 * entry is the minimum number of frames between counted presses.
 */
private static final int[] acceptableFrames = new int[]{ 8, 6, 4 };
/**
 * Frames since the current beat began; 0 is the beat frame on which entities step and the view
 * scrolls.
 */
private static int tickCounter;
/**
 * Frames left in the current beat; paint keeps tickCounter + ticksLeft equal to framesPerBeat - 1.
 */
private static int ticksLeft;
/**
 * 1 on the first and last frame of a beat, otherwise 0; selects the alternate font and icon frames
 * so text pulses with the beat.
 */
private static int animPhase;
/**
 * Stack of menu indexes, four bits each, with the top in the low nibble; the root menu is pushed
 * as its own bottom entry, so a top equal to menuIndex means there is nothing to go back to.
 */
private static int menuStack;
/**
 * Index into menus of the menu the carousel shows.
 */
private static int menuIndex;
/**
 * Screen y of the carousel centre.
 */
private static int carouselY;
/**
 * Glyph text drawn as a heading or footer by the text, result, intro and story states; their exit
 * code clears it.
 */
private static byte[] messageData;
/**
 * Paged layout from layoutText for the text and story screens; null in state 4 means the
 * high-score table is shown instead.
 */
private static short[] textPages;
/**
 * Height of the back buffer ring: 14 tile rows of 16 pixels, one more than the 208-pixel screen
 * needs when scrolled to a partial row.
 */
private static final int wrapHeight = 224;
/**
 * [0] nonzero silences sound, [1] nonzero turns vibration off, [2] picks the text resource, [3]
 * selects object lists, beat window and starting lives, [4] is the current level, [5] records how
 * the run started and what follows a level, [6] picks what state 4 shows.
 */
private static final byte[] gameFlags = new byte[7];
/**
 * Menu item records of four bytes, addressed by item id times 4: text index, icon frame, flags
 * byte, and a gameFlags index or stored value. In the flags byte bits 0x60 choose the action, the
 * low nibble is the option count or target for that action, 0x10 also stores a value and 0x80
 * gives the item a tooltip.
 */
private static final byte[] menuItems = new byte[]{ 55, 14, 86, 5, 30, 15, 90, 85, 47, 16, 66, 0, 31, 17, 69, 0, 49, 18, 65, 0, 46, 39, 96, 0, 62, 23, -84, 0, 50, 12, 2, 0, 57, 32, 2, 1, 41, 31, 68, 0, 29, 38, 67, 0, 22, 21, 96, 0, 62, 23, -76, 54, 35, 7, 112, 2, 36, 6, 112, 18, 37, 8, 112, 34, 40, 9, 112, 50, 38, 10, 112, 66, 39, 11, 112, 82, 33, 37, 52, 22, 20, 36, 52, 38, 45, 19, -41, 5, 23, 20, -75, 21, 32, 22, 52, 6, 25, 28, 58, 3, 26, 29, 58, 19, 27, 30, 58, 35, 23, 15, 96, 0, 44, 51, 73, 0, 62, 23, -93, 0, 54, 15, 37, 0, 24, 28, 3, 3, 53, 40, -127, 4, 52, 12, 50, 0, 51, 13, 50, 16, 2, 7, 92, 2, 3, 6, 92, 18, 4, 8, 92, 34, 7, 9, 92, 50, 5, 10, 92, 66, 6, 11, 92, 82, 12, 35, 52, 70, 19, 15, 58, 101, 44, 51, 78, 0, 62, 23, -70, -123, 18, 18, 79, 0, 62, 23, -70, -107, 10, 34, 52, 86 };
/**
 * Carousel menus: byte 0 is the header text index or -1 for none, the remaining bytes are item ids
 * into menuItems.
 */
private static final byte[][] menus = new byte[][]{ { 44, 0, 1, 2, 3, 4 }, { 49, 5, 6 }, { 47, 7, 8, 9, 10, 11 }, { 29, 5, 12 }, { 41, 13, 14, 15, 16, 17, 18 }, { 31, 19, 20, 11 }, { 55, 22, 21, 23, 11 }, { 45, 24, 25, 26, 11 }, { 48, 27, 7, 8, 28, 4 }, { 44, 5, 29 }, { 30, 32, 30, 23, 11, 31 }, { -1, 35, 36, 37, 38, 39, 40 }, { -1, 33, 34 }, { 55, 21, 23, 11 }, { 44, 5, 44 }, { 18, 5, 46 }, { 44, 41, 42, 2, 3, 4 }, { 44, 0, 1, 47, 2, 3, 4 }, { 44, 41, 42, 47, 2, 3, 4 }, { 48, 27, 7, 8, 43, 45 } };
/**
 * First node of each of the three draw layers in layoutList, or -1 when the layer is empty.
 */
private static final short[] layerHeads = new short[3];
private static int lives;
/**
 * Ammo from 0 to 6; a hit spends one before a life is lost.
 */
private static int energy;
private static int score;
/**
 * Points earned in the current level; the HUD shows them and the result screen moves them into
 * score.
 */
private static int levelScore;
/**
 * levelScore total at which the next extra life is given; raised by 20000 each time it is
 * reached.
 */
private static int nextLifeScore;
/**
 * Lives at the start of a run, indexed by gameFlags[3].
 */
private static final int[] startLives = new int[]{ 4, 2, 0 };
/**
 * Compiled tooltip for the selected carousel item, or null.
 */
private static short[] tooltip;
/**
 * Draw-order nodes of three shorts: bottom y, next node, entity index (-1 marks the player node).
 */
private static short[] layoutList;
/**
 * Compiled help pages shown on the first level, or null.
 */
private static short[] helpText;
/**
 * Frames the current help page stays visible.
 */
private static int helpTimer;
private static int helpIndex;
/**
 * Number of 16-pixel tile rows in the level; every row is 11 tiles wide.
 */
private static int mapHeight;
/**
 * Tile values at or above this hurt the player once it has landed (playerFrame 3).
 */
private static int bgLimitA;
/**
 * Tile values at or above this hurt the player mid-jump and block sideways steps.
 */
private static int bgLimitB;
/**
 * Per-tile Sprite transform, 0 to 7.
 */
private static byte[] tileTransforms;
/**
 * Per-tile value: the 16-pixel column in the background image and the number compared with the two
 * limits.
 */
private static byte[] tiles;
/**
 * Three bytes per entity type: base frame in sprite slot 8, animation byte (high nibble frames per
 * step, low nibble frame count) and attribute flags (0xe0 behaviour, 0x18 layer, 0x04, 0x02 and
 * 0x01 animation modes).
 */
private static byte[] entityTypes;
/**
 * Three ints per entity: packed flags, then x and y in 1/256 pixel. Flags: bit 31 collected, bits
 * 26-30 type, bits 16-25 row, bits 13-15 column, bits 9-12 animation frame, bit 8 animation ended,
 * bits 4-7 movement pattern, bits 0-3 pattern phase.
 */
private static int[] entities;
/**
 * Exclusive end of the window of entities near the screen that are updated, tested and drawn.
 */
private static int entityEnd;
/**
 * Consecutive presses made on an exact beat frame; at five, drawHud switches on the doubled-points
 * mode kept in doublePoints.
 */
private static int comboCount;
/**
 * frameCount of the last counted key press in play.
 */
private static int lastPressFrame;
/**
 * While true, addScore doubles points; a mistimed press or a hit clears it.
 */
private static boolean doublePoints;
/**
 * Frames left after a hit during which damage and blocking tiles are ignored and the player
 * blinks.
 */
private static int invulnTimer;
/**
 * In play, whether the last press was accepted; also picks the HUD top-row frame.
 */
private static boolean pressAccepted;
/**
 * Target column of the player in 32-pixel cells.
 */
private static int playerColumn;
/**
 * Target row of the player; it falls by one each beat as the player climbs.
 */
private static int playerRow;
/**
 * Player x in 1/256 pixel.
 */
private static int playerX;
/**
 * Player y in 1/256 pixel.
 */
private static int playerY;
/**
 * Set by the select keys in play until the player lands again; while set an extra player frame is
 * drawn and more entity behaviours can collide.
 */
private static boolean catching;
private static int animCounter;
/**
 * Player pose 0 to 3, counting up every second frame after each beat; 3 means landed.
 */
private static int playerFrame;
/**
 * Four effect entries of three shorts: progress, x and y.
 */
private static final short[] effectQueue = new short[12];
private static int effectHead;
private static int effectTail;
/**
 * Pickup flash frame 0 to 3; 4 means no flash.
 */
private static int flashTimer;
private static int flashX;
private static int flashY;
/**
 * Colour the logo backdrop fades to, as red, green and blue bytes.
 */
private static final byte[] logoColors = new byte[]{ -100, 0, 16 };
/**
 * Earliest time the level intro may continue to play.
 */
private static long stateDeadline;
/**
 * Top y of the story text block.
 */
private static int storyTextY;
/**
 * Graphics of the current paint call; every draw helper uses it, so they may only run inside
 * paint.
 */
private static Graphics screenGraphics;
private static long lastPaintTime;
/**
 * 176 x 224 image used as the title tile pattern and as the ring of level tile rows.
 */
private static Image backBuffer;
private static Graphics backBufferGraphics;
/**
 * Keys held now, set and cleared from the event thread.
 */
private static int keysDown;
/**
 * Complement of keysDown, taken at the start of each paint.
 */
private static int keysUp;
private static int framesPerSecond;
private static int frameCount;
/**
 * Frames per beat, 16 after initGameFrame.
 */
private static int framesPerBeat;
/**
 * Frames after the beat start that still count as on time.
 */
private static int acceptableAfterBeat;
/**
 * Frames before the next beat that already count as on time.
 */
private static int acceptableBeforeBeat;
/**
 * True in the frames of a beat where a press counts as on time.
 */
private static boolean onBeat;
/**
 * Per-state flag: play is running, the intro was not interrupted, or a screen is waiting for input
 * rather than closing.
 */
private static boolean active;
/**
 * Current y of the title panel, moving toward panelTargetY.
 */
private static int panelY;
private static int panelTargetY;
/**
 * Flags byte of the chosen carousel item while the menu closes; 0 when nothing was chosen.
 */
private static int chosenItemFlags;
/**
 * Index of the selected carousel item.
 */
private static int selectedItem;
/**
 * Rotation of the carousel in sine-table steps.
 */
private static int carouselAngle;
/**
 * Open and close progress: 0 to 256 opens, 256 to 512 closes after a choice.
 */
private static int carouselProgress;
/**
 * Box height the message box starts from and shrinks back to.
 */
private static int boxStartHeight;
/**
 * Box height the message box grows to.
 */
private static int boxTargetHeight;
private static int boxHeight;
/**
 * Position the box returns to when it closes.
 */
private static int boxStartY;
/**
 * Position the box centre moves toward while opening.
 */
private static int boxTargetY;
/**
 * Current y of the box centre.
 */
private static int boxY;
private static Image bgImage;
/**
 * First tile row currently held in the back buffer ring.
 */
private static int lastTileFirst;
/**
 * Exclusive last tile row held in the back buffer ring.
 */
private static int lastTileLast;
/**
 * Row scrolling starts from; help text is only advanced within 30 rows of it.
 */
private static int scrollStartRow;
/**
 * Current view row in 32-pixel units; falls by one each beat.
 */
private static int scrollRow;
/**
 * View top in pixels, interpolated between rows.
 */
private static int scrollOffset;
/**
 * Entity type, shifted into the type bits, that changes when the player comes near.
 */
private static int bossDrumType;
/**
 * Entity type, shifted into the type bits, that bossDrumType entities change into.
 */
private static int bossDisappearType;
/**
 * Start of the window of entities near the screen.
 */
private static int entityStart;
/**
 * End time of the previous run(), used to pace frames.
 */
private static long lastRunTime;
private static int state = -1;
/**
 * Step counter whose meaning belongs to the current state; state 4 and the story also use it as
 * the page or track shown.
 */
private static int stateStep;
/**
 * Save data: bytes 0-6 packed options and saved run, bytes 7-105 the high-score table of
 * three-byte entries.
 */
private static byte[] saveBuffer;
/**
 * tickCounter value at which play resumes after the pause menu.
 */
private static int returnTick;
private static boolean demoMode;
private static MIDlet midlet;
private static int savedDifficulty;
private static int savedLives;
private static int savedScore;
/**
 * State requested for the next paint; -1 never matches a state, so the constructor's 0 starts the
 * logo.
 */
private static int nextState = -1;
private static String demoUrl;
private static String upSellUrl;
/**
 * Result screen counts: [0-2] type offset of each collectible kind or -1, [3-5] totals, [6-8]
 * taken, [9-11] the displayed counters.
 */
private static final byte[] resultCounts = new byte[12];
/**
 * 88 glyph strings loaded by loadStrings; every text index in this class points here.
 */
private static byte[][] textTable;
/**
 * Screen overlay level 0 to 4, where 4 is full black.
 */
private static int fadeStep;
private static boolean debugMode;
/**
 * x, y pairs of cloud sprites in the level intro scene.
 */
private static final int[] cloudPositions = new int[]{ 20, 45, 130, 60, 40, 125 };
/**
 * Keys newly pressed in this frame, valid after paint's mask step.
 */
private static int keysPressed;
/**
 * Keys newly released in this frame.
 */
private static int keysReleased;
/**
 * State before the last change; entry code uses it to tell where it came from.
 */
private static int lastState = -1;
private static Image endImage;

 /**
  * Reads the application properties, picks menu variants and asks for the logo state; nothing is
  * drawn before the first paint applies nextState.
  */
 public GameCanvas(MIDlet app)
 {
  midlet = app;
  String sSpecial = app.getAppProperty("special");
  debugMode = sSpecial != null && sSpecial.equals("debug");
  System.out.println("yo 1");
  String sDemoMode = midlet.getAppProperty("ms-demoMode");
  // Demo mode is considered only when ms-demoUrl is present too: value 2 keeps the URL, value 1
  // turns demo mode on but drops the URL, and a value that does not parse leaves demo mode off.
  if(sDemoMode != null && (demoUrl = midlet.getAppProperty("ms-demoUrl")) != null)
  {
   try
   {
    int iMode = Integer.parseInt(sDemoMode);
    if(iMode == 2)
     demoMode = true;
    else if(iMode == 1)
    {
     demoMode = true;
     demoUrl = null;
    }
   }
   catch(Throwable ex)
   {
    System.err.println("Exception in the cGame constructor: " + ex);
   }
  }
  boolean bUpSell = false;
  String sUpSell = midlet.getAppProperty("ms-upSell");
  // Same rules as demo mode: both properties must exist, 2 keeps the upsell URL and 1 drops it.
  if(sUpSell != null && (upSellUrl = midlet.getAppProperty("ms-upSellUrl")) != null)
  {
   try
   {
    int iMode = Integer.parseInt(sUpSell);
    if(iMode == 2)
     bUpSell = true;
    else if(iMode == 1)
    {
     bUpSell = true;
     upSellUrl = null;
    }
   }
   catch(Throwable ex)
   {
    System.err.println("Exception in the cGame constructor: " + ex);
   }
  }
  // pick the main and options menu variants
  if(demoMode)
  {
   // Only the references are replaced, so menus[0] and the chosen alternate then share one
   // array.
   if(bUpSell)
    menus[0] = menus[18];
   else
    menus[0] = menus[16];
   menus[8] = menus[19];
  } else if(bUpSell)
   menus[0] = menus[17];
  // keysUp starts as all ones and keysPressed as zero, so no key counts as newly pressed in the
  // first frame.
  keysDown = 0;
  keysUp = ~0;
  keysPressed = 0;
  keysReleased = 0;
  // Runs before any save is read, so the beat window uses gameFlags[3] = 0 until play re-runs
  // initGameFrame.
  initGameFrame(60);
  this.setFullScreenMode(true);
  nextState = 0;
 }

 /**
  * Gives each key its own bit so several held keys fit in one int: device codes use the low bits
  * and the digit keys, '#' and '*' bits 9 to 20. Unknown codes give 0 and are ignored. Masks used
  * elsewhere group these bits, e.g. 0x112404 is '1', '4', '7', '*' and code -3, 0xc9008 is '3',
  * '6', '9', '#' and code -4, and 0x24a30 is '0', '2', '5', '8' and codes -5 and -202.
  */
 private static int keyToMask(int keyCode)
 {
  switch(keyCode)
  {
   case -203:
    return 64;
   case -202:
    return 32;
   case -11:
    return 256;
   case -8:
    return 128;
   case -5:
    return 16;
   case -4:
    return 8;
   case -3:
    return 4;
   case -2:
    return 2;
   case -1:
    return 1;
   case '#':
    return 524288;
   case '*':
    return 1048576;
   case '0':
    return 512;
   case '1':
    return 1024;
   case '2':
    return 2048;
   case '3':
    return 4096;
   case '4':
    return 8192;
   case '5':
    return 16384;
   case '6':
    return 32768;
   case '7':
    return 65536;
   case '8':
    return 131072;
   case '9':
    return 262144;
  }
  return 0;
 }

 /**
  * Runs on the event thread and only sets bits in keysDown; paint derives the newly-pressed bits.
  * A press within 500 ms of the last accepted one is dropped, and codes -13 and -14 set no bit but
  * still restart the 500 ms window.
  */
 public final void keyPressed(int keyCode)
 {
  if(System.currentTimeMillis() - GameCanvas.lastKeyTime < 500L)
   return;
  GameCanvas.lastKeyTime = System.currentTimeMillis();
  if(keyCode != -13 && keyCode != -14)
   GameCanvas.keysDown |= keyToMask(keyCode);
 }

 /**
  * Clears the key's bit; a bit set and cleared between two paints is never seen as pressed.
  */
 public final void keyReleased(int keyCode)
 {
  if(keyCode == -13 || keyCode == -14)
   return;
  GameCanvas.keysDown &= ~keyToMask(keyCode);
  try
  {
   Thread.sleep(20L);
  }
  catch(InterruptedException ex)
  {
  }
 }

 private static final int maxOf(int iNum1, int iNum2)
 {
  return iNum1 >= iNum2 ? iNum1 : iNum2;
 }

 /**
  * The mask wraps any int, negatives included, into 0..255; e.g. -1 reads entry 255.
  */
 private static final int sinOf(int iAngle)
 {
  return GameCanvas.sinTable[iAngle & 255];
 }

 /**
  * Adding 64, a quarter of the 256-step turn, turns the sine lookup into cosine; the mask applies
  * after the addition.
  */
 private static final int cosOf(int iAngle)
 {
  return GameCanvas.sinTable[iAngle + 64 & 255];
 }

 /**
  * Creates and prefetches a player for '/<c>.mid' in slot iSlot. Nothing happens while sound is
  * off or while the slot still holds a player, so a slot must be emptied by stopSound or
  * releaseSound before another tune can load into it.
  */
 private static final void loadSound(int iSlot, char cSound)
 {
  if(GameCanvas.gameFlags[0] != 0)
   return;
  if(GameCanvas.soundPlayers[iSlot] != null)
   return;
  InputStream is;
  try
  {
   is = GameMidlet.s_oGame.getClass().getResourceAsStream('/' + String.valueOf(cSound) + ".mid");
   GameCanvas.soundPlayers[iSlot] = Manager.createPlayer(is, "audio/midi");
   GameCanvas.soundPlayers[iSlot].prefetch();
  }
  catch(MediaException ex)
  {
   System.err.println("Exception in cGame.sSoundInitialize: " + ex);
  }
  catch(IOException ex)
  {
   System.err.println("Exception in cGame.sSoundInitialize: " + ex);
  }
 }

 /**
  * Starts the player in iSlot, which loadSound must have filled, and records the slot and its loop
  * argument; with sound off it only clears playingSound.
  */
 private static final void playSound(int iSlot, int iLoop)
 {
  try
  {
   if(GameCanvas.gameFlags[0] != 0 || GameCanvas.soundPlayers[iSlot] == null)
   {
    GameCanvas.playingSound = -1;
    return;
   }
   GameCanvas.playingSound = iSlot;
   GameCanvas.soundLoopCount = iLoop;
   GameCanvas.soundPlayers[iSlot].prefetch();
   GameCanvas.soundPlayers[GameCanvas.playingSound].start();
  }
  catch(MediaException ex)
  {
   System.err.println("Exception in cGame.sSoundPlay: " + ex);
  }
 }

 /**
  * Stops and closes the current player and empties its slot, so a later loadSound for that slot
  * reads the resource again.
  */
 private static final void stopSound()
 {
  try
  {
   if(GameCanvas.playingSound == -1)
    return;
   if(GameCanvas.soundPlayers[GameCanvas.playingSound] == null)
    return;
   GameCanvas.soundPlayers[GameCanvas.playingSound].stop();
   GameCanvas.soundPlayers[GameCanvas.playingSound].close();
   GameCanvas.soundPlayers[GameCanvas.playingSound] = null;
   GameCanvas.playingSound = -1;
  }
  catch(MediaException ex)
  {
   System.err.println("Exception in cGame.sSoundStop: " + ex);
  }
 }

 /**
  * Stops whatever is playing, then closes and drops the player held in iSlot even when that slot
  * was not the one playing.
  */
 private static final void releaseSound(int iSlot)
 {
  stopSound();
  if(GameCanvas.soundPlayers[iSlot] != null)
   GameCanvas.soundPlayers[iSlot].close();
  GameCanvas.soundPlayers[iSlot] = null;
 }

 /**
  * Returns record 1 of the store, or null when the store has no records or cannot be read; the
  * store is created if missing.
  */
 private static final byte[] loadSaveData()
 {
  RecordStore rs;
  byte[] data = null;
  try
  {
   rs = RecordStore.openRecordStore("FBnB", true);
   if(rs.getNumRecords() != 0)
    data = rs.getRecord(1);
   rs.closeRecordStore();
  }
  catch(RecordStoreException ex)
  {
   System.err.println("Exception in cGame.sRMSDataLoad: " + ex);
  }
  return data;
 }

 /**
  * Loads slot iSlot from '/<name>.spr' (a big-endian short count, then that many big-endian
  * shorts, 7 per frame) and '/<name>.png'. Slot 8 is named after the level digit in gameFlags[4],
  * other slots after char(iSlot + 100). Returns false when the slot is already loaded and true
  * otherwise, even if loading failed; drawTitleBackground uses true to know the sheet was just
  * loaded.
  */
 private static final boolean loadSprite(int iSlot)
 {
  if(GameCanvas.spriteImages[iSlot] != null && GameCanvas.spriteFrames[iSlot] != null)
    return false;
  InputStream is;
  try
  {
   char cName;
   if(iSlot == 8)
     cName = (char)(48 + GameCanvas.gameFlags[4]);
   else
     cName = (char)(iSlot + 100);
   is = GameMidlet.s_oGame.getClass().getResourceAsStream('/' + String.valueOf(cName) + ".spr");
   int cnt = (is.read() & 0xff) << 8;
   cnt |= (is.read() & 0xff);
   short[] frames = new short[cnt];
   // The frame table is stored before the image is created, so if createImage fails the frames are
   // set but the image stays null, and the draw helpers, which test the image, skip the slot.
   GameCanvas.spriteFrames[iSlot] = frames;
   for(int i = 0; i < cnt; i++)
   {
    int hi = (is.read() & 0xff) << 8;
    frames[i] = (short)(hi | (is.read() & 0xff));
   }
   GameCanvas.spriteImages[iSlot] = Image.createImage('/' + String.valueOf(cName) + ".png");
   is.close();
  }
  catch(IOException ex)
  {
   System.err.println("Exception in cGame.sSpriteInitialize: " + ex);
  }
  return true;
 }

 /**
  * Width as drawn: Sprite transforms 4 to 7, those with bit 4, turn the region by 90 or 270
  * degrees and swap width and height. Returns 0 when the sheet is not loaded.
  */
 private static final short spriteWidth(int iSlot, int iIndex)
 {
  if(GameCanvas.spriteImages[iSlot] == null)
   return (short)0;
  iIndex *= 7;
  if((GameCanvas.spriteFrames[iSlot][iIndex + 4] & 4) != 0)
   return GameCanvas.spriteFrames[iSlot][iIndex + 3];
  return GameCanvas.spriteFrames[iSlot][iIndex + 2];
 }

 private static final short spriteHeight(int iSlot, int iIndex)
 {
  if(GameCanvas.spriteImages[iSlot] == null)
   return (short)0;
  iIndex *= 7;
  if((GameCanvas.spriteFrames[iSlot][iIndex + 4] & 4) != 0)
   return GameCanvas.spriteFrames[iSlot][iIndex + 2];
  return GameCanvas.spriteFrames[iSlot][iIndex + 3];
 }

 /**
  * Vertical origin of the frame, which drawSprite subtracts from y; sortSprites uses it with
  * spriteHeight to find a sprite's bottom edge.
  */
 private static final short spriteOriginY(int iSlot, int iIndex)
 {
  if(GameCanvas.spriteImages[iSlot] == null)
   return (short)0;
  return GameCanvas.spriteFrames[iSlot][iIndex * 7 + 6];
 }

 /**
  * Draws frame iIndex of slot iSlot so that its stored origin lands on (iX, iY): the region and
  * transform come from the frame table and the top-left corner is offset by the origin.
  */
 private static final void drawSprite(int iSlot, int iIndex, int iX, int iY)
 {
  if(GameCanvas.spriteImages[iSlot] == null)
   return;
  iIndex *= 7;
  GameCanvas.screenGraphics.drawRegion(GameCanvas.spriteImages[iSlot], (int)(GameCanvas.spriteFrames[iSlot][iIndex]), (int)(GameCanvas.spriteFrames[iSlot][iIndex + 1]), (int)(GameCanvas.spriteFrames[iSlot][iIndex + 2]), (int)(GameCanvas.spriteFrames[iSlot][iIndex + 3]), (int)(GameCanvas.spriteFrames[iSlot][iIndex + 4]), iX - (int)(GameCanvas.spriteFrames[iSlot][iIndex + 5]), iY - (int)(GameCanvas.spriteFrames[iSlot][iIndex + 6]), 0x14);
 }

 private static final void unloadSprite(int iSlot)
 {
  GameCanvas.spriteImages[iSlot] = null;
  GameCanvas.spriteFrames[iSlot] = null;
 }

 /**
  * Reads 88 strings, each a big-endian 16-bit length and one byte per glyph, from a text resource
  * whose one-character name lies gameFlags[2] letters before 'z'. The font sheet in slot 1 is
  * loaded first because every text helper measures and draws glyphs from it.
  */
 private static final void loadStrings()
 {
  loadSprite(1);
  InputStream is;
  try
  {
   char cName = (char)(122 - GameCanvas.gameFlags[2]);
   is = GameMidlet.s_oGame.getClass().getResourceAsStream('/' + String.valueOf(cName) + ".txt");
   GameCanvas.textTable = new byte[88][];
   for(int j = 0; j < 88; j++)
   {
    int iStringLength = is.read() & 0xff;
    iStringLength <<= 8;
    iStringLength |= (is.read() & 0xff);
    GameCanvas.textTable[j] = new byte[iStringLength];
    for(int i = 0; i < iStringLength; i++)
    {
     GameCanvas.textTable[j][i] = (byte)is.read();
    }
   }
   is.close();
  }
  catch(IOException ex)
  {
   System.err.println("Exception in cGame.sStringInitialize: " + ex);
  }
 }

 /**
  * Converts a Java string to glyph bytes: digits to 0-9, 'A'-'Z' to 10-35, 'a'-'z' to 36-61, '.'
  * and '\'' to glyphs of their own, anything else to -1, which the text helpers treat as a
  * breakable space. E.g. "v1.2" gives 57, 1, 113, 2.
  */
 private static final byte[] encodeString(String sStr)
 {
  byte[] bArrStr = new byte[sStr.length()];
  for(int j = 0; j < bArrStr.length; j++)
   if((int)sStr.charAt(j) >= 48 && (int)sStr.charAt(j) <= 57)
    bArrStr[j] = (byte)((int)sStr.charAt(j) - 48);
   else if((int)sStr.charAt(j) >= 65 && (int)sStr.charAt(j) <= 90)
    bArrStr[j] = (byte)((int)sStr.charAt(j) - 65 + 10);
   else if((int)sStr.charAt(j) >= 97 && (int)sStr.charAt(j) <= 122)
    bArrStr[j] = (byte)((int)sStr.charAt(j) - 97 + 36);
   else if(sStr.charAt(j) == '.')
    bArrStr[j] = 113;
   else if(sStr.charAt(j) == '\'')
    bArrStr[j] = -128;
   else
    bArrStr[j] = -1;
  return bArrStr;
 }

 /**
  * Returns bArr1, then the one byte bExtra, then bArr2; callers pass -1 for a space or -3, read as
  * 0xfd, for a forced line break.
  */
 private static final byte[] concatBytes(byte[] bArr1, byte[] bArr2, byte bExtra)
 {
  int iLen1 = bArr1.length;
  int iLen2 = bArr2.length;
  byte[] bArrRet = new byte[iLen1 + iLen2 + 1];
  System.arraycopy(bArr1, 0, bArrRet, 0, iLen1);
  bArrRet[iLen1] = bExtra;
  System.arraycopy(bArr2, 0, bArrRet, iLen1 + 1, iLen2);
  return bArrRet;
 }

 private static final byte[] appendString(byte[] bArrTarget, int iIndex, byte bExtra)
 {
  return concatBytes(bArrTarget, GameCanvas.textTable[iIndex], bExtra);
 }

 /**
  * Builds textTable[iStrIdx], a space and the decimal digits of iNumber as glyphs 0-9; e.g. 47
  * adds digit bytes 4 and 7. The do-while counts at least one digit, so 0 prints as a single 0.
  */
 private static final byte[] numberString(int iStrIdx, int iNumber, byte bExtra)
 {
  // the separator is always a space (-1)
  byte[] bArr1 = GameCanvas.textTable[iStrIdx];
  int iNumDigits = 0;
  int iTmp = iNumber;
  do
  {
   iNumDigits++;
  } while((iTmp /= 10) != 0);
  byte[] bArr2 = new byte[iNumDigits];
  for(int i = iNumDigits - 1; i >= 0; i--)
  {
   bArr2[i] = (byte)(iNumber % 10);
   iNumber /= 10;
  }
  byte[] bArrRet = new byte[bArr1.length + 1 + bArr2.length];
  System.arraycopy(bArr1, 0, bArrRet, 0, bArr1.length);
  bArrRet[bArr1.length] = (byte)-1;
  System.arraycopy(bArr2, 0, bArrRet, bArr1.length + 1, bArr2.length);
  return bArrRet;
 }

 /**
  * Builds the digits of iNum1, byte 120 and the digits of iNum2, filling a 21-byte scratch buffer
  * from its end; e.g. (2, 5) gives 2, 120, 5. For non-negative ints, ten digits per number plus
  * the separator always fit.
  */
 private static final byte[] numberStringPadded(int iNum1, int iNum2, byte bExtra)
 {
  byte[] b = new byte[21];
  int i = 21;
  do
  {
   b[--i] = (byte)(iNum2 % 10);
  } while((iNum2 /= 10) != 0);
  b[--i] = 'x';
  do
  {
   b[--i] = (byte)(iNum1 % 10);
  } while((iNum1 /= 10) != 0);
  byte[] bArrRet = new byte[21 - i];
  System.arraycopy(b, i, bArrRet, 0, bArrRet.length);
  return bArrRet;
 }

 /**
  * Lays out and draws glyph text with the slot 1 fonts. Bytes 0xfd and 0xfc force a new line, 0xff
  * is a breakable space, 0xfe a fixed-width gap, and any other byte is a glyph index added to the
  * font offset. A first pass stores (width, frame) pairs and wraps at the last space once a line
  * is wider than iMaxWidth; a second pass pops the pairs backwards. Alignment bits follow the
  * Graphics anchors: 1 centres and 4 left-aligns (otherwise x is the right edge), 2 centres and 16
  * top-aligns (otherwise y is the bottom line's base).
  */
 private static final void drawText(byte[] bArrText, int x, int y, int iMaxWidth, int iAligninFlags, boolean bSmallFont)
 {
  int iSpaceWidth;
  int iFontOffset;
  int iExtra;
  // Small font frames start at 264; the large font has two sets, at 0 and 132, alternated by
  // animPhase, and its glyphs drop by one pixel on every second character.
  if(bSmallFont)
  {
   iSpaceWidth = 4;
   iFontOffset = 264;
   iExtra = 0;
  }
  else if(GameCanvas.animPhase != 0)
  {
   iSpaceWidth = 8;
   iFontOffset = 132;
   iExtra = 1;
  }
  else
  {
   iSpaceWidth = 8;
   iFontOffset = 0;
   iExtra = 1;
  }
  short[] iArrTempA = new short[bArrText.length << 1];
  int iLineHeight = 12;
  // Width 1 is the current line and 2 the part after the last space; 3 and 4 are the same sums
  // measured with the frames at offset 132, so wrapping comes out the same in both animation
  // phases and lines do not jump as the font alternates.
  short iLineWidth1 = 1;
  short iLineWidth2 = 1;
  short iLineWidth3 = 1;
  short iLineWidth4 = 1;
  int idx = 0;
  int idxBreak = -1;
  for(int i = 0; i < bArrText.length; i++)
  {
   char iIter = (char)(bArrText[i] & 0xff);
   if(iIter != 0xfd && iIter != 0xfc)
   {
    if(iIter == 0xff)
    {
     idxBreak = idx;
     iArrTempA[idx++] = (short)iSpaceWidth;
     // A space stores frame -1 so the drawing pass only advances x; idxBreak remembers it as the
     // place a later wrap turns into a line end.
     iArrTempA[idx++] = (short)0xffffffff;
     iLineWidth1 += (short)iSpaceWidth;
     iLineWidth3 += (short)iSpaceWidth;
     iLineWidth2 = (short)1;
     iLineWidth4 = (short)1;
    } else {
     int idxFrame;
     int iWidth;
     int iWidth2;
     if(iIter == 0xfe)
     {
      idxFrame = -1;
      iWidth = iSpaceWidth;
      iWidth2 = iSpaceWidth;
     } else {
      idxFrame = iIter + iFontOffset;
      iWidth = spriteWidth(1, idxFrame) - 1;
      if(iFontOffset != 0)
       iWidth2 = iWidth;
      else
       iWidth2 = spriteWidth(1, idxFrame + 132) - 1;
     }
     iArrTempA[idx++] = (short)iWidth;
     iArrTempA[idx++] = (short)idxFrame;
     iLineWidth1 += (short)iWidth;
     iLineWidth3 += (short)iWidth2;
     iLineWidth2 += (short)iWidth;
     iLineWidth4 += (short)iWidth2;
     if(iLineWidth3 > iMaxWidth && idxBreak != -1)
     {
      // The space pair becomes (width of the line before it, -2): total width minus the space and
      // the part after it, plus 1. E.g. 61 in total with 31 after an 8-pixel space stores 23.
      iArrTempA[idxBreak] = (short)(iLineWidth1 - iSpaceWidth - iLineWidth2 + 1);
      iArrTempA[idxBreak + 1] = (short)0xfffffffe;
      iLineWidth1 = iLineWidth2;
      iLineWidth3 = iLineWidth4;
      idxBreak = -1;
      iLineHeight += 12;
     }
    }
   } else {
    // A forced break stores the finished line's width next to a -2 marker; the drawing pass reads
    // it when it reaches that marker.
    iArrTempA[idx++] = (short)iLineWidth1;
    iArrTempA[idx++] = (short)0xfffffffe;
    iLineWidth1 = (short)1;
    iLineWidth3 = (short)1;
    iLineWidth2 = (short)1;
    iLineWidth4 = (short)1;
    idxBreak = -1;
    iLineHeight += 12;
   }
  }
  if((iAligninFlags & 2) != 0)
   y += iLineHeight >> 1;
  else
   if((iAligninFlags & 16) != 0)
    y += iLineHeight;

  // lines are drawn from the last one upwards, characters right to left
  x--;
  // Popping starts at the end, so iLineWidth1 still holds the last line's width for the first line
  // drawn, and every -2 marker popped yields the width of the line above.
  while(idx != 0)
  {
   int iLineX = x;
   if((iAligninFlags & 1) != 0)
    iLineX += iLineWidth1 >> 1;
   else
    if((iAligninFlags & 4) != 0)
     iLineX += iLineWidth1;
   y -= 12;
   int iCharCount = 0;
   while(idx != 0)
   {
    int iFrameIdx = (int)(iArrTempA[--idx]);
    if(iFrameIdx == 0xfffffffe)
    {
     iLineWidth1 = iArrTempA[--idx];
     break;
    }
    // x is moved left by the glyph's width before drawing, so iLineX is always the glyph's left
    // edge.
    iLineX -= iArrTempA[--idx];
    iCharCount++;
    if(iFrameIdx != 0xffffffff)
     drawSprite(1, iFrameIdx, iLineX, y + (iCharCount & iExtra));
   }
  }
 }

 /**
  * Draws a non-negative number in the same fonts as drawText: the first loop collects digits from
  * the least significant, the second pops them so the most significant comes first, moving right.
  * x is the left edge unless bit 1 centres or bit 8 right-aligns; y is the top unless bit 2
  * centres or bit 32 bottom-aligns. Ten digits fill the 20-slot array.
  */
 private static final void drawNumber(int iNumber, int x, int y, int iAligninFlags, boolean bSmallFont)
 {
  int iFontOffset;
  int iExtra;
  if(bSmallFont)
  {
   iFontOffset = 264;
   iExtra = 0;
  }
  else if(GameCanvas.animPhase != 0)
  {
   iFontOffset = 132;
   iExtra = 1;
  }
  else
  {
   iFontOffset = 0;
   iExtra = 1;
  }
  int[] iArrRect = new int[20];
  int iLineWidth = 1;
  int iTmp = iNumber;
  int idx = 0;
  do
  {
   int iFrameIdx = iTmp % 10 + iFontOffset;
   iTmp /= 10;
   int iWidth = spriteWidth(1, iFrameIdx) - 1;
   iArrRect[idx++] = iWidth;
   iArrRect[idx++] = iFrameIdx;
   iLineWidth += iWidth;
  } while(iTmp != 0);
  if((iAligninFlags & 2) != 0)
   y -= 6;
  else
   if((iAligninFlags & 32) != 0)
    y -= 12;
  if((iAligninFlags & 1) != 0)
   x -= iLineWidth >> 1;
  else
   if((iAligninFlags & 8) != 0)
    x -= iLineWidth;
  int iCharCount = 0;
  while(idx != 0)
  {
   int iFrameIdx = iArrRect[--idx];
   drawSprite(1, iFrameIdx, x, y + (iCharCount & iExtra));
   x += iArrRect[--idx];
   iCharCount++;
  }
 }

 private static final void drawTextIndex(int iTextIdx, int x, int y, int iMaxWidth, int iAlign, boolean bColors)
 {
  drawText(GameCanvas.textTable[iTextIdx], x, y, iMaxWidth, iAlign, bColors);
 }

 /**
  * Draws the light box centred on boxY with height boxHeight, a bar above and below it (20 pixels
  * tall with text, 12 without) and optional arrows beside the top bar. The clip is left set to the
  * box so the caller's content is trimmed while the box animates; callers reset it. Returns the
  * first content row, 18 pixels below the box top.
  */
 private static final int drawMessageBox(byte[] bArrTop, byte[] bArrBot, boolean bLeftIcon, boolean bRightIcon)
 {
  int iBoxTop = GameCanvas.boxY - (GameCanvas.boxHeight >> 1);
  screenGraphics.setColor(0xEEFFDD);
  screenGraphics.fillRect(0, iBoxTop, 176, GameCanvas.boxHeight);
  int iTextY;
  if(bArrBot == null)
  {
   iTextY = iBoxTop + GameCanvas.boxHeight + 6;
   drawBar(iTextY, 12);
  } else {
   iTextY = iBoxTop + GameCanvas.boxHeight + 10;
   drawBar(iTextY, 20);
   drawText(bArrBot, 176 >> 1, iTextY, 176, 3, false);
  }
  if(bArrTop == null)
  {
   iTextY = iBoxTop - 6;
   drawBar(iTextY, 12);
  } else {
   iTextY = iBoxTop - 10;
   drawBar(iTextY, 20);
   drawText(bArrTop, 176 >> 1, iTextY, 176, 3, false);
  }
  if(bLeftIcon)
   drawSprite(3, 2 + (GameCanvas.animPhase << 1), 10, iTextY);
  if(bRightIcon)
   drawSprite(3, 3 + (GameCanvas.animPhase << 1), 176 - 10, iTextY);
  screenGraphics.setClip(0, iBoxTop, 176, GameCanvas.boxHeight);
  return iBoxTop + 18;
 }

 private static final int drawMessageBoxIndex(int iTextIdx, byte[] bArrBot, boolean bLeftIcon, boolean bRightIcon)
 {
  return drawMessageBox(GameCanvas.textTable[iTextIdx], bArrBot, bLeftIcon, bRightIcon);
 }

 /**
  * Lays out small-font text for paged display and returns an array walked by drawTextPage and
  * getPageLineCount. Glyphs are (width, frame) pairs as in drawText; each line ends with a short
  * packing its width in bits 0-9 and its 1-based line number on the page in bits 10-15, then -2
  * when the page continues or -3 when a new page begins. 0xfd breaks the line, or the page once
  * iMaxHeight lines are used; 0xfc always breaks the page.
  */
 private static final short[] layoutText(byte[] bArrText, int iMaxWidth, int iMaxHeight)
 {
  // [0] holds the page count; each page ends in a -3 marker that encodes the offset of the next one
  short[] iArrRLE = new short[(bArrText.length + 2) << 1];
  iArrRLE[0] = 0;
  iArrRLE[1] = (short)0xfffffffd;
  int iLineHeight = 1;
  short iLineWidth1 = 1;
  short iLineWidth2 = 1;
  int idxBreak = 1;
  int idx = 2;
  int idxLastSpace = -1;
  for(int i = 0; i < bArrText.length; i++)
  {
   char iChar = (char)(bArrText[i] & 0xff);
   if(iChar == 0xfd || iChar == 0xfc)
   {
    iArrRLE[idx++] = (short)(iLineWidth1 | iLineHeight << 10);
    if(iLineHeight < iMaxHeight && iChar == 0xfd)
    {
     iArrRLE[idx] = (short)0xfffffffe;
     iLineHeight++;
    } else {
     iArrRLE[0]++;
     iArrRLE[idx] = (short)0xfffffffd;
     // Closes the page: the page's start marker is reduced by this index so it ends as -3 minus
     // it, and readers jump with -value - 3; this marker then starts the next page. E.g. a single
     // page closing at index 9 leaves [1] = -12.
     iArrRLE[idxBreak] -= idx;
     idxBreak = idx;
     iLineHeight = 1;
    }
    idx++;
    iLineWidth1 = (short)1;
    iLineWidth2 = (short)1;
    idxLastSpace = -1;
   } else {
    if(iChar == 0xff)
    {
     idxLastSpace = idx;
     iArrRLE[idx++] = (short)4;
     iArrRLE[idx++] = (short)0xffffffff;
     iLineWidth1 += (short)4;
     iLineWidth2 = (short)1;
    } else {
     int iCharWidth;
     int iCharFrame;
     if(iChar == 0xfe)
     {
      iCharFrame = -1;
      iCharWidth = 4;
     } else {
      iCharFrame = iChar + 264;
      iCharWidth = spriteWidth(1, iCharFrame) - 1;
     }
     iArrRLE[idx++] = (short)iCharWidth;
     iArrRLE[idx++] = (short)iCharFrame;
     iLineWidth1 += (short)iCharWidth;
     iLineWidth2 += (short)iCharWidth;
     if(iLineWidth1 > iMaxWidth && idxLastSpace != -1)
     {
      // Wrap at the last space as in drawText: the space pair becomes the packed width of the line
      // before it and a marker; iLineWidth2 + 4 - 1 removes the space and what follows, e.g. total
      // 80 with 30 after the space stores 47.
      iArrRLE[idxLastSpace++] = (short)((short)(iLineWidth1 - (iLineWidth2 + 4 - 1)) | iLineHeight << 10);
      if(iLineHeight < iMaxHeight)
      {
       iArrRLE[idxLastSpace] = (short)0xfffffffe;
       iLineHeight++;
      } else {
       iArrRLE[0]++;
       iArrRLE[idxLastSpace] = (short)0xfffffffd;
       iArrRLE[idxBreak] -= idxLastSpace;
       idxBreak = idxLastSpace;
       iLineHeight = 1;
      }
      iLineWidth1 = iLineWidth2;
      idxLastSpace = -1;
     }
    }
   }
  }
  // The final line entry and marker always close the last page, so every page has a packed line
  // entry just before its closing marker.
  iArrRLE[idx++] = (short)(iLineWidth1 | iLineHeight << 10);
  iArrRLE[idx] = (short)0xfffffffd;
  iArrRLE[idxBreak] -= idx;
  return iArrRLE;
 }

 private static final short[] layoutTextIndex(int iTextIdx, int iMaxWidth, int iMaxHeight)
 {
  return layoutText(GameCanvas.textTable[iTextIdx], iMaxWidth, iMaxHeight);
 }

 /**
  * Returns the number of lines on page iIndex: starting at index 1 it follows one start-marker
  * offset per page to the page's closing marker and reads the line number packed in the entry
  * before it, which belongs to the page's last line. E.g. with [1] = -12, page 0 closes at 9 and
  * the count comes from [8].
  */
 private static final int getPageLineCount(short[] iArrRLE, int iIndex)
 {
  int idx = 1;
  do
  {
   idx = -iArrRLE[idx] - 3;
  } while(iIndex-- > 0);
  --idx;
  return (iArrRLE[idx] >> 10) & 63;
 }

 /**
  * Draws page iTextIdx of a layoutText layout: it finds the page's closing marker like
  * getPageLineCount, then reads backwards, drawing the last line first and each line right to left. A
  * -2 marker moves to the line above and supplies its width; a start marker ends the page.
  * Alignment bits match drawText, with the line count taken from the packed entry.
  */
 private static final void drawTextPage(short[] iArrRLE, int x, int y, int iTextIdx, int iAligninFlags)
 {
  int iLineWidth1;
  int iLineWidth2;
  int idx = 1;
  do
  {
   idx = -iArrRLE[idx] - 3;
  } while(iTextIdx-- > 0);
  --idx;
  iLineWidth2 = (int)(iArrRLE[idx]);
  iLineWidth1 = (iLineWidth2 >> 10) & 63;
  iLineWidth2 &= 1023;
  if((iAligninFlags & 2) != 0)
   y += iLineWidth1 * 12 >> 1;
  else
   if((iAligninFlags & 16) != 0)
    y += iLineWidth1 * 12;
  x--;
  while(true)
  {
   int iLineX = x;
   if((iAligninFlags & 1) != 0)
    iLineX += iLineWidth2 >> 1;
   else
    if((iAligninFlags & 4) != 0)
     iLineX += iLineWidth2;
   y -= 12;
   while(true)
   {
    iLineWidth1 = (int)(iArrRLE[--idx]);
    if(iLineWidth1 == 0xfffffffe)
    {
     iLineWidth2 = (int)(iArrRLE[--idx]);
     iLineWidth2 &= 1023;
     break;
    }
    // Start markers are -3 minus an index, so always -3 or less, while frames are at least -1 and
    // line markers are -2.
    if(iLineWidth1 <= 0xfffffffd)
     return;
    iLineX -= iArrRLE[--idx];
    if(iLineWidth1 != 0xffffffff)
     drawSprite(1, iLineWidth1, iLineX, y);
   }
  }
 }

 /**
  * Draws overlay level iStep: levels 0 to 3 repeat frame iStep of slot 7 every 2 pixels across the
  * screen width, anything above 3 fills the screen black.
  */
 private static final void drawFade(int iStep)
 {
  if(iStep > 3)
  {
   screenGraphics.setColor(0);
   screenGraphics.fillRect(0, 0, 176, 208);
   return;
  }
  for(int x = 0; x < 176; x += 2)
  {
   drawSprite(7, iStep, x, 0);
  }
 }

 /**
  * Draws the overlay at fadeStep and lowers it by one per call; returns true once it is 0, so
  * revealing a screen from black shows four decreasing overlays.
  */
 private static final boolean fadeOutStep()
 {
  if(GameCanvas.fadeStep == 0)
   return true;
  drawFade(GameCanvas.fadeStep);
  --GameCanvas.fadeStep;
  return false;
 }

 /**
  * Raises fadeStep toward 4, drawing the overlay except at 0; returns true only on the call that
  * draws full black and leaves fadeStep at 4, so the next state's fadeOutStep starts from black.
  * From 0 this takes five calls.
  */
 private static final boolean fadeInStep()
 {
  if(GameCanvas.fadeStep != 0)
  {
   drawFade(GameCanvas.fadeStep);
   if(GameCanvas.fadeStep == 4)
    return true;
  }
  ++GameCanvas.fadeStep;
  return false;
 }

 /**
  * Resets beat timing: framesPerBeat is 960 / 60 = 16 frames per beat, whatever iRefreshRate is,
  * and the thresholds come from acceptableFrames[gameFlags[3]]. E.g. steps 8 give 3 and 3, so frames
  * 0-3 and 12-15 of each beat count as on time; steps 6 give 2 and 2; steps 4 give 1 and 1, frames
  * 0-1 and 14-15.
  */
 private static final void initGameFrame(int iRefreshRate)
 {
  GameCanvas.framesPerSecond = 60;
  GameCanvas.framesPerBeat = 960 / GameCanvas.framesPerSecond;
  GameCanvas.tickCounter = 0;
  GameCanvas.ticksLeft = GameCanvas.framesPerBeat - 1;
  GameCanvas.animPhase = 1;
  GameCanvas.onBeat = true;
  GameCanvas.acceptableAfterBeat = (acceptableFrames[GameCanvas.gameFlags[3]] - 1) >> 1;
  GameCanvas.acceptableBeforeBeat = ((acceptableFrames[GameCanvas.gameFlags[3]] >> 1) - 1);
 }

 /**
  * Packs the options and saved run into bytes 0-6 and writes the whole buffer as record 1, adding
  * it when the store is empty. Byte 0 holds gameFlags[1] in bit 0, gameFlags[3] in bits 1-2,
  * gameFlags[2] in bits 3-5 and savedDifficulty in bits 6-7; byte 1 has savedLives and savedLevel as
  * nibbles; bytes 2-5 hold savedScore big-endian; byte 6 holds item 32's stage value. The
  * high-score bytes from 7 on are written as they stand. The masks cut each field to its width.
  */
 private static final void saveGame()
 {
  GameCanvas.saveBuffer[0] = (byte)(GameCanvas.gameFlags[1] & 1);
  GameCanvas.saveBuffer[0] |= (GameCanvas.gameFlags[3] & 3) << 1;
  GameCanvas.saveBuffer[0] |= (GameCanvas.gameFlags[2] & 7) << 3;
  GameCanvas.saveBuffer[0] |= (GameCanvas.savedDifficulty & 3) << 6;
  GameCanvas.saveBuffer[1] = (byte)((GameCanvas.savedLives & 0xf) | ((GameCanvas.savedLevel & 0xf) << 4));
  GameCanvas.saveBuffer[2] = (byte)(GameCanvas.savedScore >> 24);
  GameCanvas.saveBuffer[3] = (byte)(GameCanvas.savedScore >> 16);
  GameCanvas.saveBuffer[4] = (byte)(GameCanvas.savedScore >> 8);
  GameCanvas.saveBuffer[5] = (byte)GameCanvas.savedScore;
  GameCanvas.saveBuffer[6] = (byte)getSavedStage(32);
  byte[] data = GameCanvas.saveBuffer;
  try
  {
   RecordStore rs = RecordStore.openRecordStore("FBnB", true);
   if(rs.getNumRecords() != 0)
    rs.setRecord(1, data, 0, data.length);
   else
    rs.addRecord(data, 0, data.length);
   rs.closeRecordStore();
  }
  catch(RecordStoreException ex)
  {
   System.err.println("Exception in cGame.sRMSDataSave: " + ex);
  }
 }

 /**
  * Deletes the store and resets the copy in memory: savedLevel 15, stage value 1, no high scores,
  * item 0 pointed at menu 13 and level 0. The store is only written again by a later saveGame.
  */
 private static final void eraseSave()
 {
  try
  {
   RecordStore.deleteRecordStore("FBnB");
  }
  catch(RecordStoreException ex)
  {
   System.err.println("Exception in cGame.sRMSDataErase: " + ex);
  }
  GameCanvas.savedLevel = 15;
  setItemControl(32, 1);
  // Only the high-score bytes are cleared here; bytes 0-6 are rebuilt from the fields on the next
  // save.
  for(int i = 7; i < 106; i++)
   GameCanvas.saveBuffer[i] = 0;
  setItemControl(0, 13);
  GameCanvas.gameFlags[4] = 0;
 }

 /**
  * Reads a three-byte big-endian score. Tracks start at -1 and hold three stages each: track -1
  * stage 0 is at byte 7, track 9 stage 2 at byte 103, the last entry that fits the 106-byte
  * buffer.
  */
 private static final int readHighScore(int iTrackNumber, int iStageNumber)
 {
  int idx = (7 + (((iTrackNumber + 1) * 3 + iStageNumber) * 3));
  return (GameCanvas.saveBuffer[idx] & 0xff) << 16 | (GameCanvas.saveBuffer[idx + 1] & 0xff) << 8 | (GameCanvas.saveBuffer[idx + 2] & 0xff);
 }

 /**
  * When loadSprite reports slot 2 was just loaded, fills the back buffer with the 16 x 32 region
  * whose source x and y are frame 2's first two entries (table indexes 14 and 15). Also sets where
  * the title panel rests, 26 in the main menu and 78 elsewhere, jumping there at once unless the
  * previous state was the title, where it slides.
  */
 private static final void drawTitleBackground()
 {
  if(loadSprite(2))
  {
   Image img = GameCanvas.spriteImages[2];
   short iImgX = GameCanvas.spriteFrames[2][14];
   short iImgY = GameCanvas.spriteFrames[2][15];
   for(int y = 0; y < wrapHeight; y += 32)
    for(int x = 0; x < 176; x += 16)
     GameCanvas.backBufferGraphics.drawRegion(img, iImgX, iImgY, 16, 32, 0, x, y, 0x14);
  }
  
  if(GameCanvas.state != 3)
   GameCanvas.panelTargetY = 78;
  else
   GameCanvas.panelTargetY = 26;
  if(GameCanvas.lastState != 2)
   GameCanvas.panelY = GameCanvas.panelTargetY;
 }

 /**
  * Moves panelY 4 pixels per frame toward its target, snapping within 4, and draws the panel with
  * the frame of the current beat phase; demo builds add a label in the top right corner.
  */
 private static final void updateHudPanel()
 {
  if(GameCanvas.panelY < GameCanvas.panelTargetY - 4)
   GameCanvas.panelY += 4;
  else
   if(GameCanvas.panelY > GameCanvas.panelTargetY + 4)
    GameCanvas.panelY -= 4;
   else
    GameCanvas.panelY = GameCanvas.panelTargetY;
  drawSprite(2, 1 - GameCanvas.animPhase, 88, GameCanvas.panelY);
  if(GameCanvas.demoMode)
   drawTextIndex(16, 176, 0, 176, 24, true);
 }

 /**
  * Tiles the back buffer over the screen with four anchored draws around one moving point: x sways
  * through 0..128 with the sine of frameCount and y scrolls one pixel per frame, wrapping at 224.
  * Each draw covers one quadrant around (x, y), and since the image is the screen's width and
  * taller than it, the four cover the screen. E.g. at sine 0, x is 128.
  */
 private static final void drawScrollBackground()
 {
  int limitY = 208;
  int x = (256 + sinOf(GameCanvas.frameCount) >> 1) % 176;
  int y = GameCanvas.frameCount % wrapHeight;
  int dx = 176 - x;
  int dy = limitY - y;
  if(dy >= 0 && dx >= 0)
   screenGraphics.drawImage(backBuffer, x, y, 20);
  if(dy >= 0)
   screenGraphics.drawImage(backBuffer, x, y, 24);
  if(dx >= 0)
   screenGraphics.drawImage(backBuffer, x, y, 36);
  screenGraphics.drawImage(backBuffer, x, y, 40);
 }

 /**
  * Places the footer pieces relative to the panel: the offset is 0 when panelY is 78 and -20 when
  * it is 26, so they slide in step with it.
  */
 private static final void drawFooter()
 {
  int iOffset = (20 * (GameCanvas.panelY - 78)) / 52;
  drawSprite(2, 3, 88, 208 - iOffset);
  drawSprite(2, 4, 88, 208 - iOffset);
  drawSprite(2, 5, 0, 208 + 10);
  drawSprite(2, 6, 176, 208 + 10);
  for(int x = 0; x < 176; x += 48)
   drawSprite(2, 7, x, iOffset);
 }

 /**
  * Draws a horizontal band of iBarHeight pixels centred on iCenterY: a dark line below, an
  * outline, then inner fills split at the centre. E.g. 12 gives half height 6, a fill of half
  * height 5 and two halves of 3; a 2-pixel bar gets only the line and outline.
  */
 private static final void drawBar(int iCenterY, int iBarHeight)
 {
  iBarHeight >>= 1;
  screenGraphics.setColor(0x222A06);
  screenGraphics.fillRect(0, iCenterY + iBarHeight, 176, 1);
  screenGraphics.setColor(0x447411);
  screenGraphics.drawRect(0 - 1, iCenterY - iBarHeight, 176 + 1, (iBarHeight << 1) - 1);
  iBarHeight--;
  if(iBarHeight <= 0)
   return;
  screenGraphics.setColor(0x55A518);
  screenGraphics.fillRect(0, iCenterY - iBarHeight, 176, iBarHeight << 1);
  iBarHeight -= 2;
  if(iBarHeight <= 0)
   return;
  screenGraphics.setColor(0xEAF536);
  screenGraphics.fillRect(0, iCenterY - iBarHeight, 176, iBarHeight);
  screenGraphics.setColor(0x96CB1E);
  screenGraphics.fillRect(0, iCenterY, 176, iBarHeight);
 }

 /**
  * Prepares the carousel for the current state: state 7 opens menu 8, state 3 the main menu 0, any
  * other state menu 11 when gameFlags[2] is 6 or more (resetting it to 0) and menu 12 otherwise.
  * menuStack starts equal to menuIndex wherever going back must be disabled.
  */
 private static final void initMenu()
 {
  loadSprite(3);
  GameCanvas.chosenItemFlags = 0;
  GameCanvas.selectedItem = 0;
  GameCanvas.carouselAngle = 0;
  GameCanvas.carouselProgress = 0;
  if(GameCanvas.state == 7)
  {
   GameCanvas.carouselY = 208 - 75;
   menuStack = 0;
   GameCanvas.menuIndex = 8;
  } else {
   if(GameCanvas.state == 3)
   {
    // Main-menu item 0 opens menu 6 when a saved level below 10 exists and menu 13 otherwise.
    int idxStage;
    if(GameCanvas.savedLevel < 10)
     idxStage = 6;
    else
     idxStage = 13;
    setItemControl(0, idxStage);
    // A current level at or beyond the unlock limit goes back to level 0.
    if(GameCanvas.gameFlags[4] >= getSavedStage(32))
     GameCanvas.gameFlags[4] = 0;
    GameCanvas.carouselY = 208 - 60;
    menuStack = 0;
    // Coming back from a result or game-over screen reopens the submenu that starts a run: the one
    // chosen above, or menu 10 for runs with gameFlags[5] = 5; the stack still holds 0, so back
    // returns to the main menu.
    if((GameCanvas.lastState == 8 || GameCanvas.lastState == 9))
    {
     if(GameCanvas.gameFlags[5] != 5)
      GameCanvas.menuIndex = idxStage;
     else
      GameCanvas.menuIndex = 10;
    } else
     GameCanvas.menuIndex = 0;
   } else {
    if(GameCanvas.gameFlags[2] >= 6)
    {
     GameCanvas.carouselY = 208 - 87;
     menuStack = 11;
     GameCanvas.menuIndex = 11;
     GameCanvas.gameFlags[2] = 0;
    } else {
     GameCanvas.carouselY = 208 - 87;
     menuStack = 12;
     GameCanvas.menuIndex = 12;
    }
   }
  } 
 }

 /**
  * Returns the low nibble of item 32's flags byte (menuItems index 32 * 4 + 2), where
  * setItemControl(32, ...) keeps the unlock limit that saveGame writes to byte 6.
  */
 private static final int getSavedStage(int num)
 {
  return menuItems[128 + 2] & 15;
 }

 /**
  * Replaces the low nibble of item flagNum's flags byte with value & 15; e.g. setItemControl(32, 17)
  * stores 1. For other items that nibble is the option count or action target, so this changes
  * what the item does.
  */
 private static final void setItemControl(int flagNum, int value)
 {
  flagNum = 2 + (flagNum << 2);
  menuItems[flagNum] = (byte)(menuItems[flagNum] & ~0xf | value & 0xf);
 }
 
 /**
  * Draws and drives the current carousel for one frame and returns true only while it is fully
  * open and settled, the only time it reads keys. Items sit on a circle whose radius grows as
  * carouselProgress goes from 0 to 256 and shrinks from 256 to 512 after a choice; at 512 the chosen
  * action runs: 0x20 sets nextState to the low nibble, 0x40 pushes the menu and opens a submenu,
  * 0x60 goes back, or resumes play from menu 8. Items without 0x60 bits cycle a gameFlags value
  * instead.
  */
 private static final boolean updateCarousel()
 {
  boolean bAnim;
  if(GameCanvas.chosenItemFlags != 0)
  {
   bAnim = false;
   // Closing climbs 16 per frame, so a choice collapses the menu over 16 frames before acting.
   if(GameCanvas.carouselProgress < 512)
    GameCanvas.carouselProgress += 16;
   else
   {
    switch(GameCanvas.chosenItemFlags & 0x60)
    {
     case 0x20:
      nextState = GameCanvas.chosenItemFlags & 15;
      break;

     case 0x40:
      // Push: the current menu moves into the low nibble, so eight levels fit in the int.
      menuStack = menuStack << 4 | GameCanvas.menuIndex;
      GameCanvas.menuIndex = GameCanvas.chosenItemFlags & 15;
      break;

     case 0x60:
      if(GameCanvas.menuIndex == 8)
       nextState = 6;
      else
      {
       GameCanvas.menuIndex = menuStack & 15;
       menuStack >>>= 4;
      }
      break;
    }
    // Cleared for the new menu, which then opens again from radius 0.
    GameCanvas.carouselProgress = 0;
    GameCanvas.selectedItem = 0;
    GameCanvas.carouselAngle = 0;
    GameCanvas.chosenItemFlags = 0;
   }
  } else
   if(GameCanvas.carouselProgress < 256)
   {
    bAnim = false;
    GameCanvas.carouselProgress += 16;
   }
   else
   {
    bAnim = true;
    GameCanvas.carouselProgress = 256;
   }
  byte[] bArr = GameCanvas.menus[GameCanvas.menuIndex];
  int iMenuItems = bArr.length - 1;
  int iAngleStep = 256 / iMenuItems;
  // Radius in pixels: at most 10 plus 5 per item, scaled by the sine of carouselProgress / 4; e.g. 4
  // items at carouselProgress 256 give 30 * 256 >> 8 = 30, and carouselProgress 0 or 512 gives 0.
  int r = (10 + iMenuItems * 5) * GameCanvas.sinOf(GameCanvas.carouselProgress >> 2) >> 8;
  byte bHeader = bArr[0];
  int iHeaderY = GameCanvas.carouselY - r - 22 - 24;
  if(bAnim)
  {
   // rotate the carousel until the selected item sits in front
   int iNudgeStep = iAngleStep / 8;
   // Angle 0 is straight above the centre, where the arrows are drawn, and the selected item sits
   // at carouselAngle + step * selectedItem. Items still away from 0 turn the shorter way by an eighth
   // of a step per frame; one within an eighth of 0 snaps to it and the menu counts as settled.
   // E.g. 4 items, row 1, offset 0: angle 64 falls by 8 per frame and snaps from 8 on the eighth
   // frame.
   int iRotAngle = GameCanvas.carouselAngle + iAngleStep * GameCanvas.selectedItem;
   boolean bBehind = GameCanvas.cosOf(iRotAngle) <= 0;
   if(bBehind && GameCanvas.sinOf(iRotAngle) < 0 || !bBehind && GameCanvas.sinOf(iRotAngle + iNudgeStep) < 0)
   {
    bAnim = false;
    GameCanvas.carouselAngle += iNudgeStep;
   } else if(!bBehind && GameCanvas.sinOf(iRotAngle - iNudgeStep) <= 0)
   {
    GameCanvas.carouselAngle -= iRotAngle;
   } else {
    bAnim = false;
    GameCanvas.carouselAngle -= iNudgeStep;
   }
  } 
  // Menus whose header byte is -1 get no header bar.
  if(bHeader >= 0)
  {
   drawBar(iHeaderY - 6, 20);
   drawTextIndex(bHeader, 88, iHeaderY, 176, 33, false);
  }
  // Item backgrounds alternate with the beat only once settled.
  int iPhase = bAnim ? GameCanvas.animPhase : 0;
  // carouselProgress is added so the items spin while the menu opens; at 256 it is a full turn and
  // changes nothing.
  int iRotAngle = GameCanvas.carouselAngle + GameCanvas.carouselProgress;
  // All backgrounds are drawn before any icon, so no background covers a neighbouring icon.
  for(int i = 0; i < iMenuItems; i++)
  {
   int x = 88 + (r * GameCanvas.sinOf(iRotAngle) >> 8);
   int y = GameCanvas.carouselY - (r * GameCanvas.cosOf(iRotAngle) >> 8);
   drawSprite(3, iPhase, x, y);
   iRotAngle += iAngleStep;
  }
  iRotAngle = GameCanvas.carouselAngle + GameCanvas.carouselProgress;
  for(int i = 0; i < iMenuItems; i++)
  {
   int x = 88 + (r * GameCanvas.sinOf(iRotAngle) >> 8);
   int y = GameCanvas.carouselY - (r * GameCanvas.cosOf(iRotAngle) >> 8);
   int idxFlags = bArr[1 + i] << 2;
   int idxIcon = menuItems[idxFlags + 1] & 0xff;
   // Option items add their current gameFlags value to the icon frame, so each setting shows its
   // own icon.
   if((menuItems[idxFlags + 2] & 0x60) == 0)
    idxIcon += GameCanvas.gameFlags[menuItems[idxFlags + 3] & 0xf];
   drawSprite(3, idxIcon, x, y);
   iRotAngle += iAngleStep;
  }
  // Not settled: no tooltip and no input this frame.
  if(!bAnim)
  {
   tooltip = null;
   return false;
  }
  byte bItem = bArr[1 + GameCanvas.selectedItem];
  int idxItem = bItem << 2;
  byte iItemFlags = menuItems[idxItem + 2];
  byte[] bT;
  // Tooltips are built once when an item with bit 0x80 becomes selected; tooltip is cleared
  // whenever the carousel is moving, so it is rebuilt after each settle.
  if(tooltip == null && (iItemFlags & 0x80) != 0)
   switch(bItem)
   {
    case 6:
    case 46:
     if(GameCanvas.state != 7)
      break;
     bT = textTable[60];
     tooltip = layoutText(bT, 144, 100);
     break;

    case 12:
     bT = textTable[59];
     tooltip = layoutText(bT, 144, 100);
     break;

    case 21:
     if(GameCanvas.savedLevel >= 10)
      break;
     bT = textTable[61];
     tooltip = layoutText(bT, 144, 100);
     break;

    case 22:
     bT = numberString(53, GameCanvas.savedLevel + 1, (byte)0xffffffff);
     bT = appendString(bT, 8, (byte)0xffffffff);
     bT = appendString(bT, 25 + GameCanvas.savedDifficulty, (byte)0xffffffff);
     tooltip = layoutText(bT, 144, 100);
     break;

    case 29:
    case 44:
     bT = textTable[58];
     tooltip = layoutText(bT, 144, 100);
     break;

    // Item 32 shows text 42 with the unlock limit plus one and text 43 only while the limit is
    // below 10 and the chosen level is the last one unlocked.
    case 32:
     int iMaxStage = getSavedStage(32);
     if(iMaxStage < 10 && GameCanvas.gameFlags[4] + 1 >= iMaxStage)
     {
      bT = numberString(42, iMaxStage + 1, (byte)0xffffffff);
      bT = appendString(bT, 43, (byte)0xffffffff);
      tooltip = layoutText(bT, 144, 100);
     }
     break;

    default:
     tooltip = null;
    }
  drawTextIndex(menuItems[idxItem] & 0xff, 88, iHeaderY + 12, 176, 17, true);
  drawSprite(3, 2 + (iPhase << 1), 66, GameCanvas.carouselY - r);
  drawSprite(3, 3 + (iPhase << 1), 110, GameCanvas.carouselY - r);
  // Keys with mask 0x140 go back unless at the root, select keys act on the item, and the left and
  // right groups move the selection with wrap-around.
  if((GameCanvas.keysPressed & 0x140) != 0)
  {
   if(GameCanvas.menuIndex != (menuStack & 0xf))
    GameCanvas.chosenItemFlags = 96;
  } else
   if((GameCanvas.keysPressed & 0x24a30) != 0)
   {
    if((iItemFlags & 0x60) == 0)
    {
     // Option toggle: the value counts up and wraps to 0 at the count in the low nibble, e.g.
     // count 3 cycles 0, 1, 2, 0; with count 1 the value stays as it is and the tooltip is kept.
     int idxFlag = menuItems[idxItem + 3] & 15;
     byte bNextState = (byte)(GameCanvas.gameFlags[idxFlag] + 1);
     if(bNextState == (iItemFlags & 15))
      bNextState = 0;
     if(bNextState != GameCanvas.gameFlags[idxFlag])
     {
      GameCanvas.gameFlags[idxFlag] = bNextState;
      tooltip = null;
     }
    } else {
     // Action items copy their flags into chosenItemFlags, which starts the closing animation on the
     // next frame; with bit 0x10 the high nibble of byte 3 is first written to the gameFlags entry
     // named by its low nibble.
     GameCanvas.chosenItemFlags = iItemFlags;
     if((iItemFlags & 0x10) != 0)
     {
      int iValue = menuItems[idxItem + 3] & 0xff;
      GameCanvas.gameFlags[iValue & 15] = (byte)(iValue >>> 4);
     }
    }
   } else
    if((GameCanvas.keysPressed & 0x112404) != 0)
    {
     if(GameCanvas.selectedItem == 0)
      GameCanvas.selectedItem = iMenuItems;
     GameCanvas.selectedItem--;
    } else
     if((GameCanvas.keysPressed & 0xc9008) != 0)
     {
      if(++GameCanvas.selectedItem == iMenuItems)
       GameCanvas.selectedItem = 0;
      // With two items the target is half a turn away, where the rotation rule turns the same way
      // for either key; nudging the offset by 1 makes a right press turn opposite to a left press.
      if(iMenuItems == 2)
       GameCanvas.carouselAngle++;
     }
  return true;
 }

 /**
  * Draws the prompt in the bottom left corner and, unless at the root, the one in the bottom
  * right, alternating frames with the beat.
  */
 private static final void drawSelectionArrow()
 {
  drawSprite(3, 24 + GameCanvas.animPhase, 10, 208 - 10);
  if(GameCanvas.menuIndex != (menuStack & 0xf))
   drawSprite(3, 26 + GameCanvas.animPhase, 176 - 10, 208 - 10);
 }

 /**
  * Draws page 0 of tooltip in a box ending at y 183 and one line taller than the text: shaded
  * strips every 2 pixels, a white outline, then centred text. E.g. 3 lines give a 48-pixel box
  * starting at 135.
  */
 private static final void drawTooltip()
 {
  if(tooltip == null)
   return;
  int iTextHeight = (getPageLineCount(tooltip, 0) + 1) * 12;
  int buffer = 183 - iTextHeight;
  for(int i = buffer; i < 183; i += 2)
   drawSprite(7, 4, 4, i);
  screenGraphics.setColor(0xFFFFFF);
  screenGraphics.drawRect(3, buffer - 1, 169, iTextHeight + 1);
  drawTextPage(tooltip, 88, 183 - (iTextHeight >> 1), 0, 3);
 }

 /**
  * Sets up the message box: its height grows from boxStartHeight (-20 when bOut, else 0) to (lines
  * + 2) * 12, e.g. 7 lines give 108, and its centre starts at iStartY and moves toward iTargetY;
  * boxStartY keeps the start so closing can return there.
  */
 private static final void initMessageBox(int iLineCount, int iStartY, int iTargetY, boolean bOut)
 {
  if(bOut)
   GameCanvas.boxStartHeight = -20;
  else
   GameCanvas.boxStartHeight = 0;
  GameCanvas.boxTargetHeight = (iLineCount + 2) * 12;
  GameCanvas.boxHeight = GameCanvas.boxStartHeight;
  GameCanvas.boxStartY = iStartY;
  GameCanvas.boxTargetY = iTargetY;
  GameCanvas.boxY = iStartY;
 }

 /**
  * Advances the box one frame, 8 pixels of height and 4 of position toward boxTargetY, snapping
  * when close. Returns true only when both were already at their targets at the start of the call,
  * so callers see true one frame after the box stops.
  */
 private static final boolean animateBox()
 {
  boolean bHeightDone = false;
  if(GameCanvas.boxHeight + 8 < GameCanvas.boxTargetHeight)
   GameCanvas.boxHeight += 8;
  else
   if(GameCanvas.boxHeight != GameCanvas.boxTargetHeight)
    GameCanvas.boxHeight = GameCanvas.boxTargetHeight;
   else
    bHeightDone = true;
  boolean bYDone = false;
  if(boxY + 4 < GameCanvas.boxTargetY)
   GameCanvas.boxY += 4;
  else
   if(GameCanvas.boxY - 4 > GameCanvas.boxTargetY)
    GameCanvas.boxY -= 4;
   else
    if(GameCanvas.boxY != GameCanvas.boxTargetY)
     GameCanvas.boxY = GameCanvas.boxTargetY;
    else
     bYDone = true;
  return bHeightDone & bYDone;
 }

 /**
  * Adds to levelScore, doubled while doublePoints is set; when the total reaches nextLifeScore the
  * threshold rises by 20000 and, below 9 lives, a life is added with an effect beside the lives
  * counter.
  */
 private static final void addScore(int points)
 {
  if(doublePoints)
   levelScore += points << 1;
  else
   levelScore += points;
  if(levelScore >= nextLifeScore)
  {
   nextLifeScore += 20000;
   if(lives < 9)
   {
    ++lives;
    spawnEffect(165, 12);
   }
  }
 }

 private static final void sortSprites()
 {
  // per-layer lists of (bottom y, next node, entity index) nodes, sorted by bottom y; node 0 is the player
  int iObjectCount = (entityEnd - GameCanvas.entityStart + 1) * 3;
  if(layoutList == null || layoutList.length < iObjectCount)
   layoutList = new short[iObjectCount + 10];
  // Node 0 is the player, keyed by its sprite's bottom edge and placed in layer 1; entity nodes
  // follow from index 3.
  int iObjY = (GameCanvas.playerY >> 8) - spriteOriginY(5, GameCanvas.playerFrame) + spriteHeight(5, GameCanvas.playerFrame);
  layerHeads[1] = 0;
  layoutList[0] = (short)iObjY;
  layoutList[1] = (short)0xffffffff;
  layoutList[2] = (short)0xffffffff;
  int idxNode = 3;
  layerHeads[0] = (short)0xffffffff;
  layerHeads[2] = (short)0xffffffff;
  // Entities are walked from the end of the window; each is inserted in front of the first node
  // whose bottom is not lower, so every list stays in ascending y and drawWorld paints nearer
  // objects over farther ones.
  int iObjectIndex = entityEnd;
  while(iObjectIndex > GameCanvas.entityStart)
  {
   iObjectIndex -= 3;
   int iObjectFlags = GameCanvas.entities[iObjectIndex];
   // Collected entities have bit 31 set, so they are negative and left out.
   if(iObjectFlags >= 0)
   {
    int idxData = ((iObjectFlags & 0x7c000000) >> 26) * 3;
    int iType = GameCanvas.entityTypes[idxData + 2] & 0x18;
    int iSubtype = (GameCanvas.entityTypes[idxData] & 0xff) + ((iObjectFlags & 0x1e00) >> 9);
    iObjY = (GameCanvas.entities[2 + iObjectIndex] >> 8);
    iObjY = iObjY - spriteOriginY(8, iSubtype) + spriteHeight(8, iSubtype);
    int layoutIndex;
    // Type bits 0x18 pick the layer: 0 goes to list 0, 16 to list 1 with the player, 8 and 24 to
    // list 2.
    if(iType == 0)
     layoutIndex = 0;
    else
     if(iType == 16)
      layoutIndex = 1;
     else
      layoutIndex = 2;
    short idxBase = layerHeads[layoutIndex];
    // Insert at the head when the list is empty or the key is not greater than the head's;
    // otherwise walk to the last node with a smaller key and link after it. Either way idxBase
    // ends as the node the new one points to.
    if(idxBase != -1 && iObjY > layoutList[idxBase])
    {
     short idxLayoutBase;
     do
     {
      idxLayoutBase = idxBase;
     } while((idxBase = layoutList[1 + idxLayoutBase]) != -1 && iObjY > layoutList[idxBase]);
     layoutList[1 + idxLayoutBase] = (short)idxNode;
    } else {
     layerHeads[layoutIndex] = (short)idxNode;
    }
    layoutList[idxNode++] = (short)iObjY;
    layoutList[idxNode++] = idxBase;
    layoutList[idxNode++] = (short)iObjectIndex;
   }
  }
 }

 /**
  * Updates the tile ring in the back buffer, blits it, then draws the three layers and the pickup
  * flash. Tile rows are 16 pixels; the visible rows run from offset / 16 to (offset + 223) / 16
  * exclusive, at most 14, the ring's height, and row r lives at buffer y (r * 16) % 224.
  */
 private static final void drawWorld()
 {
  int iFirstCluster = GameCanvas.scrollOffset >> 4;
  int iLastCluster = (GameCanvas.scrollOffset + 208 + 16 - 1) >> 4;
  // When the new range overlaps the one held, only the rows entering at the top or bottom are
  // drawn; e.g. held 10..24 and visible 9..23 draws row 9 only. Without overlap the whole range is
  // drawn.
  if(iFirstCluster != GameCanvas.lastTileFirst || iLastCluster != GameCanvas.lastTileLast)
  {
   // only redraw the tile rows that are not in the back buffer yet
   if(iFirstCluster < GameCanvas.lastTileLast && iLastCluster > GameCanvas.lastTileFirst)
    if(iFirstCluster < GameCanvas.lastTileFirst)
     iLastCluster = GameCanvas.lastTileFirst;
    else
     iFirstCluster = GameCanvas.lastTileLast;
   int iOffsetY = ((iFirstCluster << 4) % 224);
   int idxTile = iFirstCluster * 11;
   for(int i = iFirstCluster; i < iLastCluster; ++i)
   {
    for(int x = 0; x < 176; x += 16)
    {
     // tiles gives the 16-pixel column in the background image and tileTransforms the transform.
     backBufferGraphics.drawRegion(bgImage, (GameCanvas.tiles[idxTile] & 0xff) << 4, 0, 16, 16, GameCanvas.tileTransforms[idxTile], x, iOffsetY, 0x14);
     idxTile++;
    }
    iOffsetY += 16;

    if(iOffsetY >= 224)
     iOffsetY -= 224;
   }
   lastTileFirst = iFirstCluster;
   lastTileLast = iLastCluster;
  }
  // The ring is placed so world row offset lands at screen y 0; e.g. offset 300 gives -76, plus
  // 224 is 148. It is drawn once hanging down from that y and once hanging up to it, which covers
  // the wrap.
  int iBufferY = -GameCanvas.scrollOffset % 224;
  if(iBufferY < 0)
   iBufferY += 224;
  screenGraphics.setClip(0, 0, 176, 208);
  // The downward copy is skipped when it would start below the screen.
  if(iBufferY <= 208)
   screenGraphics.drawImage(backBuffer, 0, iBufferY, 20);
  screenGraphics.drawImage(backBuffer, 0, iBufferY, 36);
  for(int i = 0; i < 3; i++)
  {
   for(short idxLayoutBase = layerHeads[i]; idxLayoutBase != -1; idxLayoutBase = layoutList[1 + idxLayoutBase])
   {
    short iLayoutIndex = layoutList[2 + idxLayoutBase];
    if(iLayoutIndex == -1)
    {
     int iFrame;
     // While invulnerable, odd frames show hurt frame 4 while the timer is 32 or more and nothing
     // below that, so the player blinks.
     if(GameCanvas.active && (GameCanvas.invulnTimer & 1) != 0)
     {
      if(GameCanvas.invulnTimer < 0x30 - GameCanvas.framesPerBeat)
       continue;
      iFrame = 4;
     } else {
      iFrame = GameCanvas.playerFrame;
      // While catching is set, frame 5 is drawn under the current pose.
      if(GameCanvas.catching)
       drawSprite(5, 5, GameCanvas.playerX >> 8, (GameCanvas.playerY >> 8) - GameCanvas.scrollOffset);
     }
     drawSprite(5, iFrame, GameCanvas.playerX >> 8, (GameCanvas.playerY >> 8) - GameCanvas.scrollOffset);
    } else {
     int iFlags = GameCanvas.entities[iLayoutIndex];
     if(iFlags >= 0)
     {
      int iSubtype = (GameCanvas.entityTypes[((iFlags & 0x7c000000) >> 26) * 3] & 0xff) + ((iFlags & 0x1e00) >> 9);
      drawSprite(8, iSubtype, GameCanvas.entities[1 + iLayoutIndex] >> 8, (GameCanvas.entities[2 + iLayoutIndex] >> 8) - GameCanvas.scrollOffset);
     }
    }
   }
  }
  // The flash runs through frames 6 to 9 of slot 5 at the last pickup, one per play frame.
  if(GameCanvas.flashTimer < 4)
   drawSprite(5, GameCanvas.flashTimer + 6, GameCanvas.flashX, GameCanvas.flashY);
 }

 /**
  * Shows help page helpIndex at the top of the screen while helpTimer is positive, counting it
  * down once per frame.
  */
 private static final void drawBanner()
 {
  if(helpText != null && helpTimer > 0)
  {
   helpTimer--;
   int iTextHeight = (getPageLineCount(helpText, helpIndex) + 1) * 12;
   for(int i = 4; i < 4 + iTextHeight; i += 2)
    drawSprite(7, 4, 4, i);
   screenGraphics.setColor(0xFFFFFF);
   screenGraphics.drawRect(3, 3, 169, iTextHeight + 1);
   drawTextPage(helpText, 88, 4 + (iTextHeight >> 1), helpIndex, 3);
  }
 }

 private static final int checkCollisions()
 {
  // bit 1: item collected, bit 2: safe platform, bit 4: hazard
  int x = GameCanvas.playerX >> 8;
  // Only one point of the player is tested: its feet for platforms and hazards, and 27 pixels
  // above for items.
  int y = GameCanvas.playerY >> 8;
  int top = y - 27;
  int iResult = 0;
  for(int objectIdx = GameCanvas.entityStart; objectIdx < GameCanvas.entityEnd; objectIdx += 3)
  {
   int attrs = GameCanvas.entities[objectIdx];
   if(attrs >= 0)
   {
    int idxObject = ((attrs & 0x7c000000) >> 26) * 3;
    byte bFlags = GameCanvas.entityTypes[idxObject + 2];
    int behaviour = bFlags & 0xe0;
    // Behaviour 0 never collides, 128 only once the player has landed (pose 3), 160 always, and
    // every other behaviour only while catching is set.
    if(behaviour != 0 && (behaviour != 128 ? (behaviour != 160 ? GameCanvas.catching : true) : GameCanvas.playerFrame == 3))
    {
     int flagIndex = (GameCanvas.entityTypes[idxObject] & 0xff) + ((attrs & 0x1e00) >> 9);
     int objectX = GameCanvas.entities[1 + objectIdx] >> 8;
     int iObjOriginX = objectX - (GameCanvas.spriteImages[8] == null ? 0 : GameCanvas.spriteFrames[8][flagIndex * 7 + 5]);
     int iObjMaxX = iObjOriginX + spriteWidth(8, flagIndex);
     if(x >= iObjOriginX && x <= iObjMaxX)
     {
      int objectY = GameCanvas.entities[2 + objectIdx] >> 8;
      int iObjTop = objectY - spriteOriginY(8, flagIndex);
      int iObjBottom = iObjTop + spriteHeight(8, flagIndex);
      // Layer-16 objects only count over their bottom 16 pixels.
      if((bFlags & 0x18) == 16)
       iObjTop = maxOf(iObjTop, iObjBottom - 16);
      if(behaviour <= 96)
      {
       if(top >= iObjTop && top <= iObjBottom)
       {
        iResult |= 1;
        // Bit 31 removes the entity from updates, sorting, drawing and later tests, while
        // initResult still counts it as taken.
        GameCanvas.entities[objectIdx] |= 0x80000000;
        // Behaviour 32 gives 100 points, 64 gives 500 and one energy up to 6, 96 gives 2500 and
        // refills energy.
        if(behaviour == 32)
        {
         addScore(100);
        } else if(behaviour == 64)
        {
         addScore(500);
         if(energy < 6)
          energy++;
        } else {
         addScore(2500);
         energy = 6;
        }
        GameCanvas.flashTimer = 0;
        GameCanvas.flashX = objectX;
        GameCanvas.flashY = objectY - scrollOffset;
       }
      } else
      {
       // Behaviour 128 reports a platform underfoot, anything else a hazard.
       if(y >= iObjTop && y <= iObjBottom)
        if(behaviour == 128)
         iResult |= 2;
        else
         iResult |= 4;
      }
     }
    }
   }
  }
  return iResult;
 }

 /**
  * Drops the level's tiles, background, entities and their sprites and the music in slot 0; with
  * sMode true the player and HUD sheets (slots 5 and 4) stay loaded for the next level.
  */
 private static final void resetLevelData(boolean sMode)
 {
  tileTransforms = null;
  tiles = null;
  bgImage = null;
  unloadSprite(8);
  entityTypes = null;
  entities = null;
  if(!sMode)
  {
   unloadSprite(5);
   unloadSprite(4);
  }
  releaseSound(0);
  layoutList = null;
 }

 /**
  * Reads '/<level>.frg': a count of entity types, three bytes each, the two type numbers
  * updateEntities swaps, then one entity list per gameFlags[3] value, each a 16-bit big-endian
  * count and four-byte flag words. Only the flag word is read; x and y are set when
  * trimEntityLists brings an entity into the window, which starts empty at the end of the array.
  */
 private static final void loadForeground()
 {
  loadSprite(8);
  InputStream is;
  try
  {
   char cName = (char)(48 + GameCanvas.gameFlags[4]);
   is = GameMidlet.s_oGame.getClass().getResourceAsStream('/' + String.valueOf(cName) + ".frg");
   int iDataCount = (is.read() & 0xff) * 3;
   GameCanvas.entityTypes = new byte[iDataCount];
   for(int j = 0; j < iDataCount; j++)
    GameCanvas.entityTypes[j] = (byte)is.read();
   // Shifted into bits 26-30 so they compare directly with masked flag words.
   GameCanvas.bossDrumType = (is.read() & 0xff) << 26;
   GameCanvas.bossDisappearType = (is.read() & 0xff) << 26;
   // skip the object lists that precede the one for the chosen difficulty
   int iObjectTotal = GameCanvas.gameFlags[3];
   int idxObject;
   while(true)
   {
    idxObject = (is.read() & 0xff) << 8 | (is.read() & 0xff);
    if(iObjectTotal == 0)
     break;
    iObjectTotal--;
    // Each list passed over holds four bytes per entity.
    is.skip(idxObject << 2);
   }
   iDataCount = idxObject * 3;
   GameCanvas.entities = new int[iDataCount];
   for(int iObjectIndex = 0; iObjectIndex < iDataCount; iObjectIndex += 3)
   {
    int iSplit = (is.read() & 0xff) << 24 | (is.read() & 0xff) << 16 | (is.read() & 0xff) << 8 | (is.read() & 0xff);
    GameCanvas.entities[iObjectIndex] = iSplit;
   }
   GameCanvas.entityStart = iDataCount;
   GameCanvas.entityEnd = iDataCount;
   is.close();
  }
  catch(IOException ex)
  {
   System.err.println("Exception in cGame.sForegroundInitialize: " + ex);
  }
 }

 /**
  * Keeps the window matching the rows near the view as scrollRow falls: entries with row at least
  * scrollRow - 1 join at the front with x and y set to their cell, and entries with row scrollRow
  * + 9 or more leave at the back. Both loops stop at the first entry that fails, so they depend on
  * entities being stored in ascending row order.
  */
 private static final void trimEntityLists()
 {
  int x;
  int y;
  while(entityStart > 0 && (entities[entityStart - 3] & 0x03FF0000) >> 16 >= scrollRow - 1)
  {
   GameCanvas.entityStart -= 3;
   x = ((GameCanvas.entities[GameCanvas.entityStart] & 0x0000E000) >> 13);
   // Cell to position: (column << 13) + 6144 is column * 32 + 24 pixels in 1/256 units and (row <<
   // 13) + 2048 is row * 32 + 8; e.g. column 2 becomes 88 pixels, the screen centre.
   x = (x << 13) + 6144;
   y = ((GameCanvas.entities[GameCanvas.entityStart] & 0x03FF0000) >> 16);
   y = (y << 13) + 2048;
   GameCanvas.entities[1 + GameCanvas.entityStart] = x;
   GameCanvas.entities[2 + GameCanvas.entityStart] = y;
  }
  while(entityEnd > 0 && (entities[entityEnd - 3] & 0x03FF0000) >> 16 >= scrollRow + 1 + 8)
  {
   GameCanvas.entityEnd -= 3;
  }
 }

 /**
  * Steps every live entity in the window: on the beat frame its movement pattern changes the
  * packed row, column and phase, then every frame x and y move toward the cell and the animation
  * frame is recomputed.
  */
 private static final void updateEntities()
 {
  for(int objectIndex = GameCanvas.entityStart; objectIndex < GameCanvas.entityEnd; objectIndex += 3)
  {
   int flags = GameCanvas.entities[objectIndex];
   if(flags >= 0)
   {
    int elevationZ;
    if(GameCanvas.tickCounter == 0)
    {
     // step the movement pattern encoded in the low byte
     switch(flags & 0xf0)
     {
      // Pattern 16 shuttles sideways: phase 0 adds 8193 (column + 1, phase + 1) and phase 1
      // subtracts it. These adds move several packed fields at once and hold only while no field
      // passes its limits.
      case 16:
       if((flags & 0xf) != 0)
        flags -= 8193;
       else
        flags += 8193;
       break;

      // Pattern 32 goes one row down and back the same way; 65537 is row + 1 and phase + 1.
      case 32:
       if((flags & 0xf) != 0)
        flags -= 65537;
       else
        flags += 65537;
       break;

      // Pattern 48 moves one row down every beat.
      case 48:
       flags += 65536;
       break;

      // Pattern 64 zig-zags downward: 73729 is row + 1, column + 1, phase + 1, and 57343 is row +
      // 1, column - 1, phase - 1.
      case 64:
       if((flags & 0xf) != 0)
        flags += 57343;
       else
        flags += 73729;
       break;

      // Pattern 80 walks four beats through phases 0 to 3: down-right, down-left, up-left,
      // up-right, ending on its first cell with phase 0. E.g. -57347 is row - 1, column + 1 and
      // phase - 3.
      case 80:
       switch(flags & 0xf)
       {
        case 0:
         flags += 73729;
         break;

        case 1:
         flags += 57345;
         break;

        case 2:
         flags -= 73727;
         break;

        default:
         flags -= 57347;
         break;
       }
       break;
     }
     elevationZ = (flags & 0x03FF0000) >> 16;
     // A bossDrumType entity becomes type bossDisappearType once playerRow exceeds its row by 2 or less.
     if((flags & 0x7c000000) == bossDrumType && GameCanvas.playerRow - elevationZ <= 2)
      flags = flags & 0x83ffffff | bossDisappearType;
     GameCanvas.entities[objectIndex] = flags;
    } else
     elevationZ = (flags & 0x03FF0000) >> 16;
    int x = (flags & 0xe000) >> 13;
    x = (x << 13) + 6144;
    int x2 = GameCanvas.entities[1 + objectIndex];
    // Moves 4 pixels per frame (1024 in 1/256 units) toward the cell and snaps when closer.
    if(x2 + 1024 < x)
     x2 += 1024;
    else
     if(x2 - 1024 > x)
      x2 -= 1024;
     else
      x2 = x;
    GameCanvas.entities[1 + objectIndex] = x2;
    int y = (elevationZ << 13) + 2048;
    int y2 = GameCanvas.entities[2 + objectIndex];
    if(y2 + 1024 < y)
     y2 += 1024;
    else
     if(y2 - 1024 > y)
      y2 -= 1024;
     else
      y2 = y;
    GameCanvas.entities[2 + objectIndex] = y2;
    int iCurrent = GameCanvas.entities[objectIndex];
    // Animation runs only while the entity is neither collected (bit 31) nor finished (bit 8).
    if((iCurrent & 0x80000100) == 0)
    {
     int idxBase = ((iCurrent & 0x7c000000) >> 26) * 3;
     byte attrFlags = GameCanvas.entityTypes[idxBase + 2];
     int frames = GameCanvas.entityTypes[idxBase + 1] & 0xff;
     int phaseDelay = frames >> 4;
     frames &= 0xf;
     int effectSpeed;
     // Ping-pong types with more than 2 frames cycle over (frames - 1) * 2 steps; e.g. 4 frames
     // give 6 steps showing 0, 1, 2, 3, 2, 1.
     if((attrFlags & 0x01) != 0 && frames > 2)
      effectSpeed = frames - 1 << 1;
     else
      effectSpeed = frames;
     int tickInFrame;
     // Without attribute 4 the step follows frameCount, phaseDelay frames per step and wrapping;
     // with it the step restarts every beat from tickCounter and holds at 0 after one cycle.
     if((attrFlags & 0x4) == 0)
      tickInFrame = GameCanvas.frameCount / phaseDelay % effectSpeed;
     else
     {
      tickInFrame = GameCanvas.tickCounter / phaseDelay;
      if(tickInFrame >= effectSpeed)
       tickInFrame = 0;
     }
     int iNewFx;
     // Types without attribute 2 play one cycle: when the step returns to 0 after a nonzero frame,
     // bit 8 stops the animation, and ping-pong types go back to frame 0.
     if((attrFlags & 0x2) == 0 && tickInFrame == 0 && (iCurrent & 0x1E00) != 0)
     {
      iNewFx = iCurrent | 0x100;
      if((attrFlags & 0x1) != 0)
       iNewFx &= ~0x1E00;
     } else
     {
      iNewFx = iCurrent & ~0x1E00;
      if(tickInFrame < frames)
       iNewFx |= tickInFrame << 9;
      else
       iNewFx |= effectSpeed - tickInFrame << 9;
     }
     GameCanvas.entities[objectIndex] = iNewFx;
    }
   }
  }
 }

 /**
  * Runs the level result screen: up to three collectible kinds with counters that tick up one per
  * frame once the box has settled, then levelScore moves into score 511 per frame, then stateStep
  * handles progress and saving, a message, waiting for the key with mask 32, and fading to the
  * state chosen by gameFlags[5].
  */
 private static final void updateResult()
 {
  drawFade(4);
  // Holds the large font still until counting is done.
  if(GameCanvas.stateStep < 2)
   animPhase = 0;
  int y = drawMessageBoxIndex(64, numberString(84, score, (byte)-1), false, false);
  // At most one counter or score step happens per frame; each clears bAnimate so everything after
  // it waits for the next frame.
  boolean bAnimate = animateBox();
  int iCompleteCount = 0;
  for(int idxObject = 0; idxObject < 3; idxObject++, y += 24)
  {
   byte bType = resultCounts[idxObject];
   if(bType != -1)
   {
    int iFrame = entityTypes[bType] & 0xff;
    byte iTotal = resultCounts[3 + idxObject];
    byte iCurrentSize = resultCounts[9 + idxObject];
    byte[] bArrText;
    if(iCurrentSize == iTotal)
    {
     bArrText = textTable[82];
     iCompleteCount++;
    } else {
     bArrText = numberStringPadded(iCurrentSize, iTotal, (byte)120);
     // count up one collected item per finished box animation
     if(bAnimate && iCurrentSize < resultCounts[6 + idxObject])
     {
      byte iNext = (byte)(iCurrentSize + 1);
      resultCounts[9 + idxObject] = iNext;
      bAnimate = false;
      if(iNext == iTotal)
      {
       spawnEffect(113, y);
       // iCompleteCount counts earlier kinds in this pass that are already full, so the reward
       // needs kinds 0 and 1 full as kind 2 fills: 5000 points with gameFlags[5] = 5, otherwise a
       // life below 9.
       if(iCompleteCount == 2)
       {
        if(gameFlags[5] == 5)
        {
         score += 5000;
         spawnEffect(113, y + 24);
        }
        else if(lives < 9)
        {
         lives++;
         spawnEffect(165, y + 24);
        }
       }
      }
     }
    }
    drawSprite(8, iFrame, 63, y);
    drawText(bArrText, 113, y, 88, 3, true);
   }
  }
  drawText(numberString(83, levelScore, (byte)-1), 5, y, 176, 6, true);
  if(gameFlags[5] != 5)
  {
   drawSprite(4, 6, 145, y);
   drawNumber(lives, 165, y, 3, true);
  }
  else if(iCompleteCount == 3)
   drawTextIndex(9, 113, y, 176, 3, true);
  if(bAnimate && levelScore > 0)
  {
   bAnimate = false;
   // At most 511 points move per frame; e.g. 1200 takes three frames of 511, 511 and 178.
   if(levelScore > 511)
   {
    score += 511;
    levelScore -= 511;
   } else
   {
    score += levelScore;
    levelScore = 0;
   }
  }
  
  screenGraphics.setClip(0, 0, 176, 208);
  drawEffects();
  if(!bAnimate)
   return;
  // First settled frame: apart from gameFlags[5] = 5, the run's next level, lives and score become
  // the saved run under track -1; reaching level 10 sets mode 4, which leads to the story text and
  // the ending.
  if(stateStep == 0)
  {
   byte iTrackNumber;
   if(gameFlags[5] == 5)
    iTrackNumber = gameFlags[4];
   else
   {
    iTrackNumber = -1;
    savedDifficulty = gameFlags[3];
    savedLives = lives;
    savedLevel = gameFlags[4];
    savedScore = score;
    // With gameFlags[3] above 0, reaching the unlock limit raises it to the level plus one and
    // sets mode 3, whose intro shows an unlock message.
    if(++savedLevel < 10)
    {
     gameFlags[4] = (byte)savedLevel;
     if(savedDifficulty > 0 && savedLevel >= getSavedStage(32))
     {
      setItemControl(32, savedLevel + 1);
      gameFlags[5] = 3;
     } else
      gameFlags[5] = 2;
    } else
     gameFlags[5] = 4;
   }
   // A new high score for this track and gameFlags[3] goes into the table and is announced;
   // saveGame on the next frame stores it with the progress. Mode 5 runs without a new high score
   // skip saving.
   if(score > readHighScore(iTrackNumber, gameFlags[3]))
   {
    int idxStage = gameFlags[3];
    int iValue = score;
    int idxBase = (7 + (((iTrackNumber + 1) * 3 + idxStage) * 3));
    saveBuffer[idxBase] = (byte)(iValue >> 16);
    saveBuffer[idxBase + 1] = (byte)(iValue >> 8);
    saveBuffer[idxBase + 2] = (byte)iValue;
    messageData = concatBytes(textTable[81], textTable[65], (byte)0xfffffffd);
    stateStep = 1;
    return;
   }
   if(iTrackNumber == -1)
   {
    messageData = textTable[65];
    stateStep = 1;
    return;
   }
   stateStep = 2;
   return;
  }
  if(stateStep == 1)
  {
   saveGame();
   stateStep = 2;
  }
  if(messageData != null)
   drawText(messageData, 88, y + 208 + 18 + 20 >> 1, 176, 3, true);
  // Waits for the key with mask 32 before fading out.
  if(stateStep == 2)
  {
   drawSprite(3, 24 + animPhase, 10, 208 - 10);
   if((keysPressed & 32) == 0)
    return;
   stateStep = 3;
  }
  if(fadeInStep())
  {
   // Mode 5 returns to the main menu, mode 6 becomes 7 and shows the story, mode 4 shows the story
   // before the ending, and other modes go to the next level's intro.
   if(gameFlags[5] == 5)
   {
    nextState = 3;
    return;
   } else if(gameFlags[5] == 6)
   {
    gameFlags[5] = 7;
    nextState = 10;
    return;
   } else if(gameFlags[5] == 4)
   {
    nextState = 10;
    return;
   } else
   {
    nextState = 5;
    return;
   }
  }
 }

 /**
  * The first argument is the x and the second the y at which drawEffects draws the effect.
  * effectHead -1 means empty; when the ring is full the oldest entry at effectTail is dropped.
  */
 private static final void spawnEffect(int x, int y)
 {
  // ring buffer of four effects: frame counter, x and y position
  if(effectHead == -1)
   effectHead = effectTail;
  else if(effectHead == effectTail)
   effectTail = effectTail + 1 & 3;
  int idxSlot = effectHead * 3;
  effectQueue[idxSlot] = 0;
  effectQueue[idxSlot + 1] = (short)x;
  effectQueue[idxSlot + 2] = (short)y;
  effectHead = effectHead + 1 & 3;
 }

 /**
  * Draws each queued effect from oldest to newest for 7 frames, using frames 10 to 13 of slot 5
  * and then 12 back to 10. A finished entry moves effectTail past it, and when the newest finishes
  * the queue becomes empty; all effects last equally long, so they finish oldest first.
  */
 private static final void drawEffects()
 {
  if(effectHead == -1)
   return;
  int idx = effectTail;
  do
  {
   int idxSlot = idx * 3;
   idx = idx + 1 & 3;
   int iProgress = (int)(effectQueue[idxSlot]);
   if(iProgress < 7)
   {
    int iSpriteFrame;
    if(iProgress < 4)
     iSpriteFrame = iProgress + 10;
    else
     iSpriteFrame = 16 - iProgress;
    drawSprite(5, iSpriteFrame, effectQueue[idxSlot + 1], effectQueue[idxSlot + 2]);
    effectQueue[idxSlot] = (short)(iProgress + 1);
   } else {
    if(idx == effectHead)
    {
     effectHead = -1;
     break;
    }
    effectTail = idx;
   }
  } while(idx != effectHead);
 }

 /**
  * Draws the play HUD: six top sprites that use the moving frames after an accepted press or
  * jitter while waiting, the level points, the energy gauge, lives, the streak display at the
  * bottom, then the effect queue.
  */
 private static final void drawHud()
 {
  int iFrame = 0;
  int iOffsetY = 0;
  if(GameCanvas.pressAccepted)
   iFrame = 2 - animPhase;
  else
   if(GameCanvas.state != 7) { iOffsetY = -(GameCanvas.frameCount & 1) << 1; }

  for(int i = 6; i-- > 0;)
  {
   drawSprite(4, iFrame, 8 + (i << 5), iOffsetY);
  }
  
  drawTextIndex(83, 5, 12, 176, 6, false);
  drawNumber(levelScore, 5, 29, 6, false);
  if(GameCanvas.animPhase != 0)
   drawSprite(4, 4, 176 - 5, 25);
  drawSprite(4, 3, 176 - 5, 25);
  // resize the energy bar frame
  short iBarWidth = (short)(48 * (6 - energy) / 6);
  // Entries 37 and 40 are frame 5's width and x origin; the cover is 48 * (6 - energy) / 6 pixels,
  // its origin 2 pixels beyond its width, drawn at x 171. E.g. energy 3 gives 24 pixels covering 145
  // to 169.
  spriteFrames[4][37] = iBarWidth;
  spriteFrames[4][40] = (short)(iBarWidth + 2);
  drawSprite(4, 5, 176 - 5, 25);
  drawSprite(4, 6 + animPhase, 145, 12);
  drawNumber(lives, 165, 12, 3, false);
  int x;
  // Five pips show the streak; once it reaches five and half a beat has passed since the last
  // press, doublePoints is set and a single icon replaces the pips.
  if(!GameCanvas.doublePoints && (GameCanvas.comboCount < 5 || GameCanvas.frameCount - GameCanvas.lastPressFrame <= GameCanvas.framesPerBeat >> 1))
  {
   x = 60;
   for(int i = 0; i < 5; i++)
   {
    if(i >= GameCanvas.comboCount)
     drawSprite(4, 8 + animPhase, x, 208 - 13);
    else
     drawSprite(4, 10 + animPhase, x, 208 - 13);
    x += 14;
   }
  } else
  {
   GameCanvas.doublePoints = true;
   x = 88;
   if(GameCanvas.state != 7)
    x = 88 + (GameCanvas.frameCount & 1);
   drawSprite(4, 12 + animPhase, x, 208 - 13);
  }
  drawSprite(4, 14 + animPhase, 176, 208);
  drawEffects();
 }

 /**
  * Runs the text and score screen: without textPages it lists the high scores of track
  * stateStep for the three gameFlags[3] values, otherwise page stateStep of the compiled text. A
  * back key sets active, after which the box shrinks to its start size and position before
  * returning to the main menu.
  */
 private static final void updateTextScreen()
 {
  drawScrollBackground();
  int y;
  int iFlagSprite;
  int idxCursor;
  if(GameCanvas.textPages == null)
  {
   // Mode 5 browses tracks 0 to 9 with arrows; other modes show track -1, set up on entry.
   boolean bArrowsLR = GameCanvas.gameFlags[5] == 5;
   y = drawMessageBoxIndex(32, null, bArrowsLR, bArrowsLR);
   if(bArrowsLR)
    iFlagSprite = 40 + GameCanvas.stateStep;
   else
    iFlagSprite = 14;
   drawSprite(3, 0, 20, y + 24);
   drawSprite(3, iFlagSprite, 20, y + 24);
   for(idxCursor = 0; idxCursor < 3; idxCursor++)
   {
    drawTextIndex(25 + idxCursor, 50, y, 176, 6, true);
    drawNumber(readHighScore(GameCanvas.stateStep, idxCursor), 176 - 10, y, 10, true);
    y += 24;
   }
  } else
  {
   byte[] bT;
   // The footer shows page and page count only when there is more than one page.
   if((int)GameCanvas.textPages[0] != 0)
    bT = numberStringPadded(GameCanvas.stateStep + 1, (int)GameCanvas.textPages[0] + 1, (byte)0x78);
   else
    bT = null;
   y = drawMessageBox(messageData, bT, GameCanvas.stateStep != 0, GameCanvas.stateStep < (int)GameCanvas.textPages[0]);
   y -= 6;
   drawTextPage(GameCanvas.textPages, 10, y, GameCanvas.stateStep, 20);
  }
  screenGraphics.setClip(0, 0, 176, 208);
  drawFooter();
  updateHudPanel();
  if(GameCanvas.active)
  {
   // closing the box
   boolean bHeightDone = false;
   boolean bYDone = false;
   if(GameCanvas.boxHeight - 8 > GameCanvas.boxStartHeight)
    GameCanvas.boxHeight -= 8;
   else
    if(GameCanvas.boxHeight != GameCanvas.boxStartHeight)
     GameCanvas.boxHeight = GameCanvas.boxStartHeight;
    else
     bHeightDone = true;
   if(GameCanvas.boxY + 4 < GameCanvas.boxStartY)
    GameCanvas.boxY += 4;
   else
    if(GameCanvas.boxY - 4 > GameCanvas.boxStartY)
     GameCanvas.boxY -= 4;
    else
     if(GameCanvas.boxY != GameCanvas.boxStartY)
      GameCanvas.boxY = GameCanvas.boxStartY;
     else
      bYDone = true;
   if(bHeightDone & bYDone)
    GameCanvas.nextState = 3;
   return;
  }
  
  boolean bAnimate = animateBox();
  if(!bAnimate)
   return;
  drawSprite(3, 26 + GameCanvas.animPhase, 176 - 10, 208 - 10);
  if((GameCanvas.keysPressed & 0x140) != 0)
   GameCanvas.active = true;
  else
   if(GameCanvas.textPages != null)
   {
    // Left and right keys turn pages within 0..textPages[0]; in the track view they wrap from 0
    // to 9 and back.
    if((GameCanvas.keysPressed & 0x112404) != 0)
    {
     if(GameCanvas.stateStep > 0)
      GameCanvas.stateStep--;
    } else
     if((GameCanvas.keysPressed & 0xc9008) != 0 && GameCanvas.stateStep < textPages[0])
      GameCanvas.stateStep++;
   } else
    if(gameFlags[5] == 5)
    {
     if((GameCanvas.keysPressed & 0x112404) != 0)
     {
      if(GameCanvas.stateStep == 0)
       GameCanvas.stateStep = 10;
      GameCanvas.stateStep--;
     } else
      if((GameCanvas.keysPressed & 0xc9008) != 0 && ++GameCanvas.stateStep == 10)
       GameCanvas.stateStep = 0;
    }
 }

 /**
  * Runs the level intro: a fixed scene with the level number and title, and, step by step, a fade
  * from black, loading the level, waiting for stateDeadline and a fade to black before play.
  */
 private static final void updateLevelIntro()
 {
  System.gc();
  screenGraphics.setColor(0x88CCFF);
  screenGraphics.fillRect(0, 40, 176, 128);
  // Clouds are read as x, y pairs from the end; the pair at indexes 2-3 uses the two-frame
  // variant.
  for(int idxCloud = cloudPositions.length; idxCloud != 0;)
  {
   int y = cloudPositions[--idxCloud];
   int x = cloudPositions[--idxCloud];
   if((idxCloud & 2) == 0)
    drawSprite(6, 9, x, y);
   else
   {
    drawSprite(6, 10, x, y);
    drawSprite(6, 11, x, y);
   }
  }
  for(int x = 0; x < 176; x += 16)
   drawSprite(6, 8, x, 168);
  for(int i = 0; i < 8; i++)
   drawSprite(6, i, 88, 84);
  drawText(numberString(53, gameFlags[4] + 1, (byte)0xffffffff), 88, 96, 120, 3, true);
  screenGraphics.setColor(0);
  screenGraphics.fillRect(0, 0, 176, 40);
  screenGraphics.fillRect(0, 168, 176, 40);
  drawTextIndex(71 + gameFlags[4], 88, 20, 176, 3, false);
  if(messageData != null)
   drawText(messageData, 88, 188, 176, 3, true);
  switch(GameCanvas.stateStep)
  {
   case 0:
    if(fadeOutStep())
    {
     GameCanvas.stateStep++;
     return;
    }
    break;

   // Loads the level in one frame: '/<level>.bkg' holds a 16-bit big-endian row count, the two
   // limits and two bytes per tile.
   case 1:
    try
    {
     char cName = (char)(48 + gameFlags[4]);
     InputStream is = GameMidlet.s_oGame.getClass().getResourceAsStream('/' + String.valueOf(cName) + ".bkg");
     mapHeight = is.read() & 0xff;
     mapHeight = (mapHeight << 8) | (is.read() & 0xff);
     bgLimitA = is.read() & 0xff;
     bgLimitB = is.read() & 0xff;
     int iSize = 11 * mapHeight;
     GameCanvas.tileTransforms = new byte[iSize];
     GameCanvas.tiles = new byte[iSize];
     for(int idxTile = 0; idxTile < iSize; idxTile++)
     {
      GameCanvas.tileTransforms[idxTile] = (byte)(is.read() & 7);
      GameCanvas.tiles[idxTile] = (byte)is.read();
     }
     GameCanvas.bgImage = Image.createImage('/' + "b" + String.valueOf(cName) + ".png");
     System.out.println("backgroundInit /b" + String.valueOf(cName) + ".png");
     is.close();
    }
    catch(IOException ex)
    {
     System.err.println("Exception in cGame.sBackgroundInitialize: " + ex);
    }
    GameCanvas.lastTileFirst = 0;
    GameCanvas.lastTileLast = 0;
    // scrollRow counts 32-pixel rows and (mapHeight >> 1) is the level height in them, so the view
    // starts 8 rows above the bottom and the player 3.
    GameCanvas.scrollRow = GameCanvas.scrollStartRow = (GameCanvas.mapHeight >> 1) - 8;
    GameCanvas.scrollOffset = GameCanvas.scrollStartRow << 5;
    loadForeground();
    trimEntityLists();
    comboCount = 0;
    doublePoints = false;
    pressAccepted = true;
    GameCanvas.invulnTimer = 0;
    loadSprite(5);
    GameCanvas.catching = false;
    GameCanvas.animCounter = 0;
    GameCanvas.playerFrame = 3;
    GameCanvas.playerColumn = 2;
    GameCanvas.playerRow = (GameCanvas.mapHeight >> 1) - 1 - 2;
    // Column 2 puts the player at x 88 pixels, the screen centre.
    GameCanvas.playerX = (GameCanvas.playerColumn << 13) + 6144;
    GameCanvas.playerY = (GameCanvas.playerRow << 13) + 2048;
    sortSprites();
    loadSprite(4);
    GameCanvas.flashTimer = 4;
    // Empty effect queue and no flash.
    GameCanvas.effectHead = -1;
    loadSound(0, (char)(48 + gameFlags[4]));
    GameCanvas.levelScore = 0;
    GameCanvas.nextLifeScore = 20000;
    GameCanvas.energy = 6;
    System.gc();
    GameCanvas.stateStep++;
    return;

   case 2:
    // The intro lasts at least 2.5 s from entry.
    if(System.currentTimeMillis() >= stateDeadline)
    {
     GameCanvas.stateStep++;
     return;
    }
    break;

   default:
    if(fadeInStep())
    {
     // active is cleared by hideNotify if the application was hidden during the intro; then the
     // pause menu opens instead of play, and fadeStep 0 shows it without a fade.
     if(GameCanvas.active)
     {
      GameCanvas.nextState = 6;
      return;
     }
     GameCanvas.fadeStep = 0;
     GameCanvas.nextState = 7;
    }
   break;
  }
 }

 /**
  * Prepares the result screen: for each collectible behaviour (32, 64, 96) it records the entity
  * type offset, the total and the number taken, resets the displayed counters, opens the box and
  * plays the one-shot tune. Mode 6 starts at step 2, skipping progress and saving.
  */
 private static final void initResult()
 {
  int iCount;
  for(iCount = 0; iCount < 3; iCount++)
  {
   resultCounts[iCount] = (byte)0xffffffff;
   resultCounts[iCount + 3] = 0;
   resultCounts[iCount + 6] = 0;
   resultCounts[iCount + 9] = 0;
  }
  // count the collectible kinds of the level and how many of each were taken
  for(iCount = entities.length; iCount != 0; )
  {
   iCount -= 3;
   int iObjectFlags = entities[iCount];
   int iObjectType = ((iObjectFlags & 0x7c000000) >> 26) * 3;
   int iBehaviour = entityTypes[2 + iObjectType] & 0xe0;
   int iIndex;
   if(iBehaviour == 32)
    iIndex = 0;
   else
    if(iBehaviour == 64)
     iIndex = 1;
    else
     if(iBehaviour == 96)
      iIndex = 2;
     else
      continue;
   resultCounts[iIndex] = (byte)iObjectType;
   resultCounts[iIndex + 3]++;
   if((iObjectFlags & 0x80000000) != 0)
    resultCounts[iIndex + 6]++;
  }
  initMessageBox(7, 104, 104, false);
  if(gameFlags[5] != 6)
   GameCanvas.stateStep = 0;
  else
   GameCanvas.stateStep = 2;
  loadSound(1, 'm');
  playSound(1, 1);
 }

 /**
  * Saves, frees the menu, overlay and font resources and tells the MIDlet to end.
  */
 private static final void exitApp()
 {
  saveGame();
  backBuffer = null;
  backBufferGraphics = null;
  unloadSprite(3);
  tooltip = null;
  unloadSprite(7);
  unloadSprite(1);
  textTable = null;
  midlet.notifyDestroyed();
 }

 /**
  * One frame: beat and key bookkeeping, then any state change (the old state's exit code and the
  * new state's entry code), then the current state's frame code; at the end the key edges are
  * primed for the next frame and run() is queued.
  */
 public final void paint(Graphics g)
 {
  long timeDiff = System.currentTimeMillis() - GameCanvas.lastPaintTime;
  // A gap of more than 1.5 s between paints is handled like the canvas being hidden and shown
  // again, which pauses play and restarts menu music.
  if(timeDiff > 1500L)
  {
   hideNotify();
   showNotify();
  } 
  GameCanvas.lastPaintTime = System.currentTimeMillis();
  
  GameCanvas.screenGraphics = g;
  GameCanvas.frameCount++;
  // The beat stands still in the pause menu.
  if(GameCanvas.state != 7)
  {
   // tickCounter counts 0 to 15 while ticksLeft counts 15 to 0; the frame after ticksLeft reaches
   // 0 restarts both at 0 and 15.
   if(GameCanvas.ticksLeft > 0)
    GameCanvas.tickCounter++;
   else
   {
    GameCanvas.tickCounter = 0;
    GameCanvas.ticksLeft = GameCanvas.framesPerBeat;
   }
   GameCanvas.ticksLeft--;
   if(GameCanvas.tickCounter > 0 && GameCanvas.ticksLeft > 0)
   {
    GameCanvas.animPhase = 0;
    // Inner frames count as on time only within the thresholds at either end of the beat.
    GameCanvas.onBeat = GameCanvas.tickCounter <= GameCanvas.acceptableAfterBeat || GameCanvas.ticksLeft <= GameCanvas.acceptableBeforeBeat;
   } else
   {
    GameCanvas.animPhase = 1;
    GameCanvas.onBeat = true;
   }
  }
  // Edge detection: each paint ends with keysPressed holding the keys up then and keysReleased the
  // keys down then, so masking with the current state leaves the bits newly pressed or newly
  // released since the last frame.
  GameCanvas.keysUp = ~GameCanvas.keysDown;
  GameCanvas.keysPressed &= GameCanvas.keysDown;
  GameCanvas.keysReleased &= GameCanvas.keysUp;

  // Exit and entry code run in the paint that first sees the new nextState; entry code may change
  // state or nextState again.
  if(GameCanvas.nextState != GameCanvas.state)
  {
   // leave the current state
   switch(GameCanvas.state)
   {
    case 0:
     GameCanvas.unloadSprite(0);
     break;

    // State 4 shares the title background and music, so they are kept when going there.
    case 3:
     if(GameCanvas.nextState != 4)
     {
      GameCanvas.unloadSprite(2);
      GameCanvas.releaseSound(0);
     }
     break;

    case 4:
     GameCanvas.messageData = null;
     GameCanvas.textPages = null;
     break;

    case 5:
     GameCanvas.unloadSprite(6);
     GameCanvas.messageData = null;
     GameCanvas.returnTick = 0;
     break;

    // Leaving play while it runs records the beat position, so the resume countdown ends on the
    // same tick.
    case 6:
     GameCanvas.stopSound();
     if(GameCanvas.active)
      GameCanvas.returnTick = GameCanvas.tickCounter;
     GameCanvas.initGameFrame(60);
     GameCanvas.helpText = null;
     break;

    // Going back to play keeps the level loaded; any other target frees it.
    case 7:
     if(GameCanvas.nextState != 6)
      GameCanvas.resetLevelData(false);
     break;

    case 8:
     GameCanvas.releaseSound(1);
     // Going straight to the next level's intro keeps the player and HUD sheets.
     GameCanvas.resetLevelData(GameCanvas.nextState == 5);
     GameCanvas.messageData = null;
     break;

    case 9:
     GameCanvas.releaseSound(1);
     GameCanvas.resetLevelData(false);
     break;

    case 10:
     GameCanvas.messageData = null;
     GameCanvas.textPages = null;
     // Mode 9 with a URL opens the demo link on leaving the story.
     if(GameCanvas.demoUrl != null && GameCanvas.gameFlags[5] == 9)
     {
      try
      {
       midlet.platformRequest(demoUrl);
      }
      catch(Throwable ex)
      {
       System.err.println("Exception in cGame.sStateStageStoryExit: " + ex);
      }
     }
     break;

    case 11:
     GameCanvas.endImage = null;
     break;
   }

   // enter the new state
   GameCanvas.lastState = GameCanvas.state;
   GameCanvas.state = GameCanvas.nextState;
   enter:
   switch(GameCanvas.state)
   {
   case 0:
    GameCanvas.loadSprite(0);
    System.out.println("af spriteInitialize");
    GameCanvas.stateStep = 0;
    break;
    
   case 1:
    // First run or unreadable store: byte 0 = 56 reads back as gameFlags[2] = 7, so initMenu opens
    // menu 11 first; byte 1 = -16 gives savedLives 0 and savedLevel 15; byte 6 = 1 is the unlock
    // limit.
    if((GameCanvas.saveBuffer = GameCanvas.loadSaveData()) == null)
    {
      GameCanvas.saveBuffer = new byte[106];
      GameCanvas.saveBuffer[0] = 56;
      GameCanvas.saveBuffer[1] = -16;
      GameCanvas.saveBuffer[6] = 1;
    }
    // Unpacks the fields saveGame packs; every shift is masked, so sign extension of negative
    // bytes does not leak into them.
    GameCanvas.gameFlags[1] = (byte)(GameCanvas.saveBuffer[0] & 1);
    GameCanvas.gameFlags[3] = (byte)(GameCanvas.saveBuffer[0] >> 1 & 3);
    GameCanvas.gameFlags[2] = (byte)(GameCanvas.saveBuffer[0] >> 3 & 7);
    GameCanvas.savedDifficulty = (GameCanvas.saveBuffer[0] >> 6 & 3);
    GameCanvas.savedLives = (GameCanvas.saveBuffer[1] & 15);
    GameCanvas.savedLevel = (GameCanvas.saveBuffer[1] >> 4 & 15);
    GameCanvas.savedScore = ((GameCanvas.saveBuffer[2] & 255) << 24);
    GameCanvas.savedScore |= ((GameCanvas.saveBuffer[3] & 255) << 16);
    GameCanvas.savedScore |= ((GameCanvas.saveBuffer[4] & 255) << 8);
    GameCanvas.savedScore |= (GameCanvas.saveBuffer[5] & 255);
    GameCanvas.setItemControl(32, GameCanvas.saveBuffer[6]);
    // 176 x 224 so the buffer can hold the 14-row tile ring.
    GameCanvas.backBuffer = Image.createImage(176, 224);
    GameCanvas.backBufferGraphics = GameCanvas.backBuffer.getGraphics();
    GameCanvas.loadSprite(7);
    GameCanvas.drawTitleBackground();
    // initMenu may reset gameFlags[2], so it must run before loadStrings picks the text resource
    // from it.
    GameCanvas.initMenu();
    GameCanvas.loadStrings();
    GameCanvas.loadSound(0, 'n');
    break;

   case 2:
    GameCanvas.loadSound(0, 'n');
    GameCanvas.playSound(0, -1);
    break;

   case 3:
    // Coming back from state 4 keeps the carousel as it was.
    if(GameCanvas.lastState != 4)
    {
     GameCanvas.drawTitleBackground();
     GameCanvas.initMenu();
     if(GameCanvas.playingSound < 0)
     {
      GameCanvas.loadSound(0, 'n');
      GameCanvas.playSound(0, -1);
     }
    }
    break;

   case 4:
    GameCanvas.stateStep = 0;
    int iDisplayItems;
    // gameFlags[6], set by the menu item that opened this state, picks the content.
    switch(GameCanvas.gameFlags[6])
    {
     case 1:
      GameCanvas.messageData = GameCanvas.textTable[33];
      GameCanvas.textPages = GameCanvas.layoutTextIndex(34, 176 - 10 - 10, 7);
      iDisplayItems = 7;
      break;

     case 2:
      GameCanvas.messageData = GameCanvas.textTable[20];
      byte[] bArrTemp = GameCanvas.textTable[56];
      // The application name, version and optional build number are encoded into glyphs and placed
      // around texts 56, 0 and 21.
      bArrTemp = GameCanvas.concatBytes(bArrTemp, GameCanvas.encodeString(GameCanvas.midlet.getAppProperty("MIDlet-Version")), (byte)0xffffffff);
      String sBuildVersionCount = GameCanvas.midlet.getAppProperty("MIDlet-Build");
      if(sBuildVersionCount != null)
      {
       bArrTemp = GameCanvas.appendString(bArrTemp, 0, (byte)0xffffffff);
       byte[] bArrBuild = GameCanvas.encodeString(sBuildVersionCount);
       bArrTemp = GameCanvas.concatBytes(bArrTemp, bArrBuild, (byte)0xffffffff);
      }
      String sAppName = GameCanvas.midlet.getAppProperty("MIDlet-Name");
      bArrTemp = GameCanvas.concatBytes(GameCanvas.encodeString(sAppName), bArrTemp, (byte)0xfffffffd);
      bArrTemp = GameCanvas.appendString(bArrTemp, 21, (byte)0xfffffffd);
      GameCanvas.textPages = GameCanvas.layoutText(bArrTemp, 176 - 10 - 10, 7);
      iDisplayItems = 7;
      break;

     case 3:
      // Erasing returns to the previous menu at once by popping the stack.
      GameCanvas.eraseSave();
      GameCanvas.messageData = GameCanvas.textTable[29];
      GameCanvas.textPages = GameCanvas.layoutTextIndex(28, 176 - 10 - 10, 7);
      iDisplayItems = GameCanvas.getPageLineCount(GameCanvas.textPages, 0);
      GameCanvas.menuIndex = menuStack & 15;
      GameCanvas.menuStack >>>= 4;
      break;

     case 4:
      // With a demo URL the item opens it and ends the application; state 12 is set directly so no
      // state change runs on a later paint.
      if(GameCanvas.demoUrl != null)
      {
       GameCanvas.unloadSprite(2);
       GameCanvas.releaseSound(0);
       try
       {
        GameCanvas.midlet.platformRequest(demoUrl);
       }
       catch(Throwable ex)
       {
        System.err.println("Exception in cGame.sStateMenuTextEnter: " + ex);
       }
       GameCanvas.state = 12;
       GameCanvas.nextState = 12;
       GameCanvas.exitApp();
       // Leaves the entry switch without the initMessageBox below.
       break enter;
      }
      GameCanvas.messageData = GameCanvas.textTable[12];
      GameCanvas.textPages = GameCanvas.layoutTextIndex(13, 176 - 10 - 10, 7);
      iDisplayItems = GameCanvas.getPageLineCount(GameCanvas.textPages, 0);
      break;

     case 5:
      if(GameCanvas.upSellUrl != null)
      {
       System.out.println("yoyoyo");
       GameCanvas.unloadSprite(2);
       GameCanvas.releaseSound(0);
       try
       {
        GameCanvas.midlet.platformRequest(upSellUrl);
       }
       catch(Throwable ex)
       {
        System.err.println("Exception in cGame.sStateMenuTextEnter: " + ex);
       }
       try
       {
        GameCanvas.state = 12;
        GameCanvas.nextState = 12;
        GameCanvas.exitApp();
       }
       catch(Exception exc)
       {
       }
       break enter;
      }
      GameCanvas.messageData = GameCanvas.textTable[10];
      GameCanvas.textPages = GameCanvas.layoutTextIndex(11, 176 - 10 - 10, 7);
      iDisplayItems = GameCanvas.getPageLineCount(GameCanvas.textPages, 0);
      break;

     // High-score view: stateStep -1 selects the track of normal runs, except in mode 5, where
     // tracks 0 to 9 are browsed from 0.
     default:
      iDisplayItems = 5;
      if(GameCanvas.gameFlags[5] != 5)
      {
       GameCanvas.stateStep = -1;
      }
      break;
     }
     GameCanvas.initMessageBox(iDisplayItems, 97, 176 - 46, true);
     GameCanvas.active = false;
     break;

    case 5:
     System.gc();
     // gameFlags[5] says how this intro was reached: 0 starts a run at level 0, 1 continues the
     // saved run, 3 follows an unlock, 5 resets lives and score, 6 forces level 0 and gameFlags[3]
     // = 0; other values keep the current run.
     switch(GameCanvas.gameFlags[5])
     {
      case 0:
       GameCanvas.gameFlags[4] = 0;
       GameCanvas.lives = GameCanvas.startLives[GameCanvas.gameFlags[3]];
       GameCanvas.score = 0;
       GameCanvas.savedLevel = 15;
       // A new run overwrites the save with no saved level.
       GameCanvas.saveGame();
       break;

      case 1:
       GameCanvas.gameFlags[4] = (byte)GameCanvas.savedLevel;
       GameCanvas.gameFlags[3] = (byte)GameCanvas.savedDifficulty;
       GameCanvas.lives = GameCanvas.savedLives;
       GameCanvas.score = GameCanvas.savedScore;
       break;

      case 3:
       GameCanvas.messageData = GameCanvas.numberString(86, GameCanvas.gameFlags[4] + 1, (byte)0xffffffff);
       GameCanvas.messageData = GameCanvas.appendString(GameCanvas.messageData, 87, (byte)0xffffffff);
       break;

      case 5:
       GameCanvas.lives = GameCanvas.startLives[GameCanvas.gameFlags[3]];
       GameCanvas.score = 0;
       break;

      case 6:
       GameCanvas.gameFlags[4] = 0;
       GameCanvas.gameFlags[3] = 0;
       GameCanvas.lives = GameCanvas.startLives[0];
       GameCanvas.score = 0;
       break;

      default:
       break;
     }
     GameCanvas.loadSprite(6);
     GameCanvas.stateStep = 0;
     GameCanvas.stateDeadline = System.currentTimeMillis() + 2500L;
     GameCanvas.active = true;
     break;

    case 6:
     GameCanvas.initGameFrame(60);
     // Play starts with a countdown: stateStep 4 drops once per beat and play becomes active at
     // step 1 when tickCounter matches returnTick.
     GameCanvas.stateStep = 4;
     GameCanvas.active = false;
     GameCanvas.loadSound(0, (char)(48 + GameCanvas.gameFlags[4]));
     GameCanvas.playSound(0, -1);
     // Only the first level shows help pages, advanced by mistimed presses.
     if(GameCanvas.gameFlags[4] == 0)
     {
      GameCanvas.helpText = GameCanvas.layoutTextIndex(85, 144, 100);
      GameCanvas.helpTimer = 0;
     }
     break;

    case 7:
     GameCanvas.initMenu();
     break;

    case 8:
     GameCanvas.initResult();
     break;

    case 9:
     GameCanvas.stateStep = 0;
     GameCanvas.loadSound(1, 'l');
     GameCanvas.playSound(1, 1);
     break;

    case 10:
     {
      int iTextIdx;
      if(GameCanvas.gameFlags[5] == 0)
       iTextIdx = 70;
      else
       if(GameCanvas.gameFlags[5] == 4)
       {
        GameCanvas.messageData = GameCanvas.textTable[67];
        iTextIdx = 68;
       } else
       if(GameCanvas.gameFlags[5] == 6)
       {
        GameCanvas.messageData = GameCanvas.textTable[16];
        iTextIdx = 15;
       } else
       {
        GameCanvas.messageData = GameCanvas.textTable[17];
        // Which text follows depends on whether a demo URL is configured.
        iTextIdx = GameCanvas.demoUrl == null ? 13 : 14;
       }
      GameCanvas.textPages = GameCanvas.layoutTextIndex(iTextIdx, 176 - 10 - 10, 10);
      // Centres the block: (208 - (lines + 4) * 12) >> 1, e.g. 5 lines give 50.
      GameCanvas.storyTextY = 208 - (GameCanvas.getPageLineCount(GameCanvas.textPages, 0) + 4) * 12 >> 1;
      GameCanvas.stateStep = 0;
      GameCanvas.active = true;
      break;
     }

    case 11:
     try
     {
      GameCanvas.endImage = Image.createImage("/o.png");
     }
     catch(IOException ex)
     {
      System.err.println("Exception in cGame.sStateStageEndEnter: " + ex);
     }
     GameCanvas.active = true;
     break;

    case 12:
     GameCanvas.exitApp();
     break;
   }
  }
  
  switch(GameCanvas.state)
  {
    case 0: // logo
    {
     screenGraphics.setColor(0xffffff);
     screenGraphics.fillRect(0, 0, 176, 208);
     int iFrame;
     if(GameCanvas.stateStep < 8)
     {
      // Fades the logo backdrop from white to logoColors over 8 frames: each channel is 255 - (255 -
      // c) * step / 8.
      int red = 255 - ((255 - (GameCanvas.logoColors[0] & 0xff)) * GameCanvas.stateStep >> 3);
      int green = 255 - ((255 - (GameCanvas.logoColors[1] & 0xff)) * GameCanvas.stateStep >> 3);
      int blue = 255 - ((255 - (GameCanvas.logoColors[2] & 0xff)) * GameCanvas.stateStep >> 3);
      screenGraphics.setColor(red << 16 | green << 8 | blue);
      screenGraphics.fillRect(42, 93, 100, 21);
      iFrame = 0;
     } else {
      iFrame = 1 + GameCanvas.animPhase;
     }
     drawSprite(0, iFrame, 92, 104);
     // The logo stays 57 frames before the first menu.
     if(++GameCanvas.stateStep > 56)
      GameCanvas.nextState = 1;
    }
    break;

   case 1:
   {
    byte prevAnim = GameCanvas.gameFlags[2];
    drawScrollBackground();
    // The first-run carousel; an option that changes gameFlags[2] reloads the text table at once.
    boolean begin = updateCarousel();
    drawFooter();
    if(begin)
    {
     drawSelectionArrow();
     drawTooltip();
    }
    if(prevAnim != GameCanvas.gameFlags[2])
     loadStrings();
   }
    break;

   case 2: // title
   {
    drawScrollBackground();
    drawFooter();
    updateHudPanel();
    drawTextIndex(63, 176 / 2, 208 - 80, 176, 17, false);
    drawTextIndex(1, 176 / 2, 202, 152, 33, true);
    // Any newly pressed key continues.
    if(GameCanvas.keysPressed != 0)
     GameCanvas.nextState = 3;
   }
    break;

   case 3: // main menu
   {
    drawScrollBackground();
    boolean begin;
    // The carousel takes input only after the title panel has settled.
    if(GameCanvas.panelY != GameCanvas.panelTargetY)
     begin = false;
    else
    {
     byte gameState = GameCanvas.gameFlags[2];
     byte sound = GameCanvas.gameFlags[0];
     byte vibration = GameCanvas.gameFlags[1];
     begin = updateCarousel();  
     if(gameState != GameCanvas.gameFlags[2])
     {
      loadStrings();
     }
     // gameFlags[0] turning 0 starts the music and turning nonzero stops it; switching vibration
     // on gives a 300 ms buzz.
     if(sound != 0 && GameCanvas.gameFlags[0] == 0)
     {
      loadSound(0, 'n');
      playSound(0, -1);
     } else if(sound == 0 && GameCanvas.gameFlags[0] != 0)
      stopSound();
     if(vibration != 0 && GameCanvas.gameFlags[1] == 0)
      GameMidlet.s_oDisplay.vibrate(300);
    }
    drawFooter();
    if(begin)
    {
     drawSelectionArrow();
     drawTooltip();
    }
    updateHudPanel();
    fadeOutStep();
   }
    break;

   case 4:
    updateTextScreen();
    break;

   case 5:
    updateLevelIntro();
    break;

   case 6: // game
   {
    // Resumes play on the recorded tick as the countdown reaches its last step.
    if(GameCanvas.stateStep == 1 && GameCanvas.tickCounter == GameCanvas.returnTick)
     GameCanvas.active = true;
    if(GameCanvas.active)
    {
     // Enough frames since the last counted press: 16 minus the acceptableFrames entry, e.g. 8 with
     // steps 8.
     boolean bCanTick = GameCanvas.frameCount - GameCanvas.lastPressFrame >= GameCanvas.framesPerBeat - GameCanvas.acceptableFrames[GameCanvas.gameFlags[3]];
     // 0x1ffe1c covers the digit, '#', '*' and direction keys used in play; with none pressed,
     // passing the cooldown just restores the moving pose.
     if((GameCanvas.keysPressed & 0x1ffe1c) == 0)
     {
      GameCanvas.pressAccepted |= bCanTick;
     } else
     {
      GameCanvas.lastPressFrame = GameCanvas.frameCount;
      // A press counts only after the cooldown and inside the beat's window; on an exact beat
      // frame (animPhase 1) it also extends the streak.
      GameCanvas.pressAccepted = bCanTick & GameCanvas.onBeat;
      if(GameCanvas.pressAccepted)
      {
       if(GameCanvas.animPhase != 0)
        GameCanvas.comboCount++;
       // Select keys set catching, left keys move a column left, any other counted key a column
       // right.
       if((GameCanvas.keysPressed & 0x24a10) != 0)
        GameCanvas.catching = true;
       else
       {
        if((GameCanvas.keysPressed & 0x112404) != 0)
         GameCanvas.playerColumn--;
        else
         GameCanvas.playerColumn++;
       }
      } else
      {
       // A mistimed press ends the streak and the doubled mode, vibrates unless turned off and,
       // within 30 rows of the start, moves to the next help page once the current one has timed
       // out.
       GameCanvas.comboCount = 0;
       GameCanvas.doublePoints = false;
       if(GameCanvas.gameFlags[1] == 0)
       {
        GameMidlet.s_oDisplay.vibrate(300);
       }
       if(GameCanvas.helpText != null && GameCanvas.scrollRow >= GameCanvas.scrollStartRow - 30)
       {
        if(GameCanvas.helpTimer <= 0)
        {
         if(GameCanvas.helpIndex < GameCanvas.helpText[0])
          GameCanvas.helpIndex++;
         else
          GameCanvas.helpIndex = 0;
        }
        GameCanvas.helpTimer = 48;
       }
      }
     }
     // Each beat scrolls one 32-pixel row; in between the offset interpolates, e.g. scrollRow 10
     // with ticksLeft 8 gives 320 + 16 = 336.
     if(GameCanvas.tickCounter == 0 && GameCanvas.scrollRow >= 0)
      GameCanvas.scrollRow--;
     GameCanvas.scrollOffset = maxOf(0, (GameCanvas.scrollRow << 5) + (GameCanvas.ticksLeft << 5) / GameCanvas.framesPerBeat);
     trimEntityLists();
     updateEntities();
     // At the frame given by acceptableAfterBeat the player climbs a row and scores 10; the pose
     // then advances every second frame until it lands at 3.
     if(GameCanvas.tickCounter == GameCanvas.acceptableAfterBeat)
     {
      GameCanvas.playerFrame = 0;
      GameCanvas.playerRow--;
      addScore(10);
     } else if(GameCanvas.playerFrame != 3 && ++GameCanvas.animCounter == 2)
     {
      GameCanvas.animCounter = 0;
      if(++GameCanvas.playerFrame == 3)
      {
       GameCanvas.playerFrame = 3;
       GameCanvas.catching = false;
      }
     }
     int iTargetY = (GameCanvas.playerRow << 13) + 2048;
     // 1365 is about a sixth of a 32-pixel row (8192), so a climb takes 6 frames, and sideways
     // steps only happen while the player is still rising.
     if(GameCanvas.playerY - 1365 >= iTargetY)
     {
      GameCanvas.playerY -= 1365;
      int iTargetX = (GameCanvas.playerColumn << 13) + 6144;
      if(GameCanvas.playerX + 1365 < iTargetX)
      {
       // The next tile (16 pixels, 11 per row) must be inside the grid and below bgLimitB unless
       // invulnerable; otherwise the column change is undone.
       int x = GameCanvas.playerX + 1365 >> 12;
       int y = GameCanvas.playerY >> 12;
       if(x < 11 && y >= 0 && (GameCanvas.invulnTimer > 0 || (GameCanvas.tiles[x + y * 11] & 0xff) < GameCanvas.bgLimitB))
        GameCanvas.playerX += 1365;
       else
        GameCanvas.playerColumn--;
      } else if(GameCanvas.playerX - 1365 > iTargetX)
      {
       int x = GameCanvas.playerX - 1365 >> 12;
       int y = GameCanvas.playerY >> 12;
       if(x >= 0 && y >= 0 && (GameCanvas.invulnTimer > 0 || (GameCanvas.tiles[x + y * 11] & 0xff) < GameCanvas.bgLimitB))
        GameCanvas.playerX -= 1365;
       else
        GameCanvas.playerColumn++;
      } else
       GameCanvas.playerX = iTargetX;
     } else
     {
      GameCanvas.playerY = iTargetY;
     }
     if(GameCanvas.flashTimer < 4)
      GameCanvas.flashTimer++;
     hit:
     {
      // Climbing past the top of the level ends it with the result screen.
      if(GameCanvas.playerY < 0)
       GameCanvas.nextState = 8;
      else {
       int iCollision = checkCollisions();
       if(GameCanvas.invulnTimer > 0)
        GameCanvas.invulnTimer--;
       else
       {
        // Without a hazard the player is safe on a platform or on a tile below the limit for its
        // pose; otherwise it is hit.
        if((iCollision & 4) == 0)
        {
         if((iCollision & 2) != 0)
          break hit;
         int iTile = GameCanvas.tiles[(GameCanvas.playerX >> 12) + (GameCanvas.playerY >> 12) * 11] & 0xff;
         int iLimit;
         if(GameCanvas.playerFrame == 3)
          iLimit = GameCanvas.bgLimitA;
         else
          iLimit = GameCanvas.bgLimitB;
         if(iTile < iLimit)
          break hit;
        }
        // A hit gives 48 invulnerable frames and costs, in this order, the doubled mode, one energy,
        // or a life that refills energy; with none left the game is over.
        GameCanvas.invulnTimer = 48;
        GameCanvas.comboCount = 0;
        if(GameCanvas.doublePoints)
         GameCanvas.doublePoints = false;
        else if(GameCanvas.energy > 0)
         GameCanvas.energy--;
        else if(GameCanvas.lives > 0)
        {
         GameCanvas.lives--;
         GameCanvas.energy = 6;
        } else
         GameCanvas.nextState = 9;
       }
      }
     }
     GameCanvas.sortSprites();
    }
    drawWorld();
    drawHud();
    drawBanner();
    // Countdown: steps 4 to 2 show frames 42, 41 and 40 and step 1 frame 50, each for one beat.
    if(GameCanvas.stateStep > 0)
    {
     int iFrameBase;
     if(GameCanvas.stateStep == 1)
      iFrameBase = 50;
     else
      iFrameBase = 38 + GameCanvas.stateStep;
     drawSprite(3, iFrameBase, 88, 104);
     if(GameCanvas.ticksLeft == 0)
      --GameCanvas.stateStep;
    }
    fadeOutStep();
    // Keys with mask 0x140 pause.
    if((GameCanvas.keysPressed & 0x140) != 0)
     GameCanvas.nextState = 7;
    // Only with the "special" property set to "debug": '*' ends the level, '#' empties lives and
    // energy, and holding '0' jumps a row up with invulnerability.
    if(!GameCanvas.debugMode)
     break;
    // debug keys
    if((GameCanvas.keysPressed & 0x100000) != 0)
    {
     GameCanvas.nextState = 8;
     break;
    }
    if((GameCanvas.keysPressed & 0x80000) != 0)
    {
     GameCanvas.lives = 0;
     GameCanvas.energy = 0;
     break;
    }
    if(GameCanvas.active && (GameCanvas.keysDown & 512) != 0)
    {
     GameCanvas.scrollRow--;
     GameCanvas.playerRow--;
     GameCanvas.invulnTimer = 48;
     GameCanvas.playerY -= 8192;
    }
   }
    break;

   case 7: // pause menu
   {
    // The pause carousel is drawn over a black screen.
    drawFade(4);
    boolean begin = updateCarousel();
    if(begin)
    {
     drawSelectionArrow();
     drawTooltip();
    }
   }
    break;

   case 8:
    updateResult();
    break;

   case 9: // game over
    // Game over: step 0 fades the play screen to black, 1 reveals the message, 2 waits for the key
    // with mask 32, then a fade leads to the main menu, or to the story with mode 7 after a mode 6
    // run.
    if(GameCanvas.stateStep == 0)
    {
     drawWorld();
     drawHud();
     if(fadeInStep())
      ++GameCanvas.stateStep;
    } else
    {
     screenGraphics.setColor(0);
     screenGraphics.fillRect(0, 0, 176, 208);
     drawTextIndex(69, 88, 208 / 2, 176, 3, false);
     switch(GameCanvas.stateStep)
     {
      case 1:
       if(fadeOutStep())
       {
        GameCanvas.stateStep++;
       }
       break;

      case 2:
       drawSprite(3, 24 + GameCanvas.animPhase, 10, 208 - 10);
       if((GameCanvas.keysPressed & 32) != 0)
       {
        GameCanvas.stateStep++;
       }
       break;

      default:
       if(fadeInStep())
       {
        if(GameCanvas.gameFlags[5] != 6)
         GameCanvas.nextState = 3;
        else
        {
         GameCanvas.gameFlags[5] = 7;
         GameCanvas.nextState = 10;
        }
       }
       break;
     }
    }
    break;

   case 10: // story text
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 176, 208);
    if(GameCanvas.messageData != null)
     drawText(GameCanvas.messageData, 88, GameCanvas.storyTextY, 176 - 10 - 10, 3, false);
    drawTextPage(GameCanvas.textPages, 88, GameCanvas.storyTextY + 24, GameCanvas.stateStep, 17);
    if(GameCanvas.textPages[0] != 0)
    {
     byte[] bT = numberStringPadded(GameCanvas.stateStep + 1, GameCanvas.textPages[0] + 1, (byte)0x78);
     drawText(bT, 88, 188, 176, 3, true);
     if(GameCanvas.stateStep > 0)
      drawSprite(3, 2 + (GameCanvas.animPhase << 1), 68, 188);
     if(GameCanvas.stateStep < (int)GameCanvas.textPages[0])
      drawSprite(3, 3 + (GameCanvas.animPhase << 1), 108, 188);
    }
    if(GameCanvas.active)
    {
     if(fadeOutStep())
     {
      // After the last page, demo builds in modes above 6 show a two-choice prompt: in mode 9 the
      // key with mask 64 clears the URL and either key closes; otherwise mask 32 switches to mode
      // 9 and either key closes.
      if(GameCanvas.demoUrl != null && GameCanvas.gameFlags[5] > 6)
      {
       int iPopupContent0;
       int iPopupTitle;
       if(GameCanvas.gameFlags[5] == 9)
       {
        iPopupContent0 = 18;
        iPopupTitle = 49;
        if((GameCanvas.keysPressed & 96) != 0)
        {
         GameCanvas.active = false;
         if((GameCanvas.keysPressed & 64) != 0)
          GameCanvas.demoUrl = null;
        }
       } else
       {
        iPopupContent0 = 51;
        iPopupTitle = 44;
        if((GameCanvas.keysPressed & 96) != 0)
        {
         GameCanvas.active = false;
         if((GameCanvas.keysPressed & 32) != 0)
          GameCanvas.gameFlags[5] = 9;
        }
       }
       drawSprite(3, 35, 16, 208 - 16);
       drawTextIndex(12, 4, 208 - 44, 82, 32 | 4, true);
       drawSprite(3, iPopupContent0, 160, 208 - 16);
       drawTextIndex(iPopupTitle, 176 - 4, 208 - 44, 82, 32 | 8, true);
      } else
      {
       drawSprite(3, 24 + GameCanvas.animPhase, 10, 208 - 10);
       if((GameCanvas.keysPressed & 32) != 0)
       {
        GameCanvas.active = false;
       }
      }
      if((GameCanvas.keysPressed & 0x112404) != 0)
      {
       if(GameCanvas.stateStep > 0)
        GameCanvas.stateStep--;
      } else
      {
       if((GameCanvas.keysPressed & 0xc9008) != 0 && GameCanvas.stateStep < (int)GameCanvas.textPages[0])
        GameCanvas.stateStep++;
      }
     }
    } else if(fadeInStep())
    {
     // Mode 4 leads to the ending, 9 ends the application, other values above 6 return to the main
     // menu, the rest go on to the next level's intro.
     if(GameCanvas.gameFlags[5] == 4)
      GameCanvas.nextState = 11;
     else
      if(GameCanvas.gameFlags[5] == 9)
       GameCanvas.nextState = 12;
      else
       if(GameCanvas.gameFlags[5] > 6)
        GameCanvas.nextState = 3;
       else
        GameCanvas.nextState = 5;
    }
    break;

   case 11: // ending
    // Shows the ending image and text until the key with mask 32, then fades back to the main
    // menu.
    screenGraphics.drawImage(GameCanvas.endImage, 0, 0, 20);
    drawTextIndex(66, 88, 79 - 10, 176, 3, false);
    if(GameCanvas.active)
    {
     if(fadeOutStep())
     {
      drawSprite(3, 24 + GameCanvas.animPhase, 10, 208 - 10);
      if((GameCanvas.keysPressed & 32) != 0)
      {
       GameCanvas.active = false;
      }
     }
    } else if(fadeInStep())
     GameCanvas.nextState = 3;
    break;
  }

  // Primes edge detection for the next paint.
  GameCanvas.keysPressed = GameCanvas.keysUp;
  GameCanvas.keysReleased = GameCanvas.keysDown;
  // Queues run() on the event thread after this paint, and run() requests the next paint, which
  // keeps the frame loop going.
  GameMidlet.s_oDisplay.callSerially(this);
  g.setColor(0xff, 0, 0);
 }

 /**
  * Restarts the menu music when the canvas returns in the title, main-menu or text states.
  */
 public final void showNotify()
 {
  if(GameCanvas.state == 2 || GameCanvas.state == 3 || GameCanvas.state == 4)
  {
   loadSound(0, 'n');
   playSound(0, -1);
  }
 }

 /**
  * Stops sound; during play it requests the pause menu, and during the intro it clears active so
  * the intro ends in the pause menu.
  */
 public final void hideNotify()
 {
  stopSound();
  if(GameCanvas.state == 6)
  {
   GameCanvas.nextState = 7;
   return;
  }
  if(GameCanvas.state == 5) {
   GameCanvas.active = false; }
 }

 /**
  * Requests the next paint, then yields until 62 ms have passed since the previous run ended,
  * which caps the frame rate; the first call finds lastRunTime 0 and does not wait.
  */
 public final void run()
 {
  repaint();
  long tmp = GameCanvas.lastRunTime + 62L;
  // 400 is Player.STARTED; a tune started with loop argument -1 that has stopped is started again
  // in slot 0 while sound is on.
  do
  {
   // restart the looping music once it has stopped
   if(GameCanvas.playingSound != -1 && GameCanvas.soundPlayers[GameCanvas.playingSound].getState() != 400 && GameCanvas.gameFlags[0] == 0 && GameCanvas.soundLoopCount == -1)
    playSound(0, -1);   
   Thread.yield();
  } while((GameCanvas.lastRunTime = System.currentTimeMillis()) < tmp);
 }
}
