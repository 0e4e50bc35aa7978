/*
 * Runs a complete rhythm game on one full-screen canvas. Each paint advances a frame counter, a
 * beat clock and a state machine, then queues run, which asks for the next paint once about 71 ms
 * have passed, so drawing and game logic share one loop. Nearly all state is static. Each screen
 * is a state with enter, execute and exit handlers that load and free sprite boards, text, sounds
 * and stage data through matching initialize and finalize helpers. Key callbacks only set bits,
 * which the state machine turns into per-frame edge flags, and the beat clock decides which
 * presses count. Settings, story progress and high scores live in one packed record-store record
 * that the menus read and write.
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
 * Constants not declared here, such as the screen size, platform key codes, glyph and string
 * indices and sprite frame sizes, come from the implemented interfaces. Runnable is implemented so
 * the display can call run serially after each paint, which keeps the frame loop going.
 */
public final class cGame extends Canvas implements iConstantsDevice, iConstantsSprite, iConstantsString, Runnable {

// Member variables ------------------------------------------------------------

	private static final byte[] sf_a_i8MenuDataVariable		= new byte[7];

// Static members --------------------------------------------------------------

	private static MIDlet s_oGameMIDlet;
	/**
	 * Reassigned at the start of every paint call to the graphics the platform passes in. All
	 * drawing helpers draw through this field rather than taking a graphics argument, and several
	 * of them leave its clip changed.
	 */
	private static Graphics s_oGameGraphics;

// Game Glu menu ---------------------------------------------------------------

	private static boolean s_bGameGluDemo;
	/**
	 * Stays null when demo mode is off or its mode value is 1. When set, the get-the-game menu
	 * item and the demo story screens hand it to platformRequest.
	 */
	private static String s_sGameGluDemoUrl;

// Game Glu up-sell ------------------------------------------------------------

	private static String s_sGameGluUpSellUrl;

// Game loop -------------------------------------------------------------------

	private final static int sf_iGameFpsExpected			= 14;
	/**
	 * Milliseconds passed to Display.vibrate. Callers keep buzzes more than 275 ms apart by
	 * checking s_lPreviousVibrationTime before each one.
	 */
	private final static int sf_iGameVibrationDuration		= 250;
	private static long s_lPreviousVibrationTime;
	private final static int sf_iGameSleepDuration			= 100;
	/**
	 * Incremented once per paint, before any logic runs. Animation timing, background swing, HUD
	 * shaking and the spacing check on presses all count frames from it.
	 */
	private static int s_iGameFrameCount;
	/**
	 * Time stamp taken when the last frame wait in run ended. The next wait targets this value
	 * plus 1000 / 14 ms.
	 */
	private static long s_lGameTime;
	
// Pictures management ---------------------------------------------------------

	private final static int sf_iGameTileSize				= 12;
	/**
	 * Background tiles are 12 by 12 pixels, and one stage row is two tiles, or 24 pixels. The 132
	 * by 168 back buffer holds 11 tile columns and 14 tile rows, and the stage background wraps
	 * vertically inside it.
	 */
	private final static int sf_iGameBackBufferWidth		= 132;
	private final static int sf_iGameBackBufferHeight		= 168;
	/**
	 * Created when the config menu is entered and kept until exit. Menus tile the title pattern
	 * into it, and stages reuse it as a wrapping strip of background rows, redrawing only rows
	 * that scroll in.
	 */
	private static Image s_oGameBackBufferImage;
	private static Graphics s_oGameBackBufferGraphics;

// Debug information -----------------------------------------------------------

	private final static boolean sf_bDebugInformation		= false;
	private final static boolean sf_bDebugCheat				= true;
	private final static boolean sf_bDebugGluDemo			= false;
	private final static boolean sf_bDebugGluUpSell			= false;

// Constructor ------------------------------------------------------------------

	public cGame
	(
		MIDlet af_oMIDlet
	)
	{
		// The MIDlet is kept statically because app properties, platformRequest and
		// notifyDestroyed are all reached through it from static code.
		s_oGameMIDlet = af_oMIDlet;

		// Must follow the assignment above, because it reads the 'special' app property through
		// the stored MIDlet.
		sDebugInitialize();

		// Game Glu menu
		{
			// Demo mode is considered only when both the mode property and the URL property exist.
			// The mode must parse as an integer, and only the values 1 and 2 turn the demo on.
			String l_sGluMode = s_oGameMIDlet.getAppProperty("ms-demoMode");

			if (l_sGluMode != null)
			{
				s_sGameGluDemoUrl = s_oGameMIDlet.getAppProperty("ms-demoUrl");

				if (s_sGameGluDemoUrl != null)
				{
					try
					{
						// A non-numeric mode throws here. The throw is caught and printed below,
						// and s_bGameDemo stays false.
						int lf_iGameDemoMode = Integer.parseInt(l_sGluMode);

						// Mode 2 keeps the URL for later requests. Mode 1 turns the demo on but
						// clears the URL, so screens that offer the URL fall back to text only.
						if (lf_iGameDemoMode == 2)
						{
							// Enabled with URL
							s_bGameGluDemo = true;
						}
						else
						{
							if (lf_iGameDemoMode == 1)
							{
								// Enabled without URL
								s_bGameGluDemo = true;
								s_sGameGluDemoUrl = null;
							}
						}
					}
					catch (Throwable lf_eError)
					{
						System.err.println("Exception in the cGame constructor: " + lf_eError);
					}
				}
			}
		}

		// Game Glu full version
		{
			// Up-sell is parsed the same way as demo mode, but only its URL is kept as a field.
			// The flag lives just long enough to pick the ring layout below.
			boolean l_bGameGluUpSell = false;

			String l_sGluMode = s_oGameMIDlet.getAppProperty("ms-upSell");

			if (l_sGluMode != null)
			{
				s_sGameGluUpSellUrl = s_oGameMIDlet.getAppProperty("ms-upSellUrl");

				if (s_sGameGluUpSellUrl != null)
				{
					try
					{
						int lf_iGameUpSellMode = Integer.parseInt(l_sGluMode);

						if (lf_iGameUpSellMode == 2)
						{
							// Enabled with URL
							l_bGameGluUpSell = true;
						}
						else
						{
							if (lf_iGameUpSellMode == 1)
							{
								// Enabled without URL
								l_bGameGluUpSell = true;
								s_sGameGluUpSellUrl = null;
							}
						}
					}
					catch (Throwable lf_eError)
					{
						System.err.println("Exception in the cGame constructor: " + lf_eError);
					}
				}
			}

			// Swap in the menu ring variants for demo / up-sell
			if (s_bGameGluDemo)
			{
				// Whole rows of the shared ring table are overwritten here. With demo mode on,
				// ring 0 takes row 18 when up-sell is also on, or row 16 otherwise, and ring 8
				// always takes row 19. Without demo mode, only up-sell replaces ring 0, using row
				// 17.
				if (l_bGameGluUpSell)
				{
					sf_a2_i8MenuDataRingDefinition[0] = sf_a2_i8MenuDataRingDefinition[18];
				}
				else
				{
					sf_a2_i8MenuDataRingDefinition[0] = sf_a2_i8MenuDataRingDefinition[16];
				}

				sf_a2_i8MenuDataRingDefinition[8] = sf_a2_i8MenuDataRingDefinition[19];
			}
			else
			{
				if (l_bGameGluUpSell)
				{
					sf_a2_i8MenuDataRingDefinition[0] = sf_a2_i8MenuDataRingDefinition[17];
				}
			}
		}

		// Clears all key bits, so no press is reported before the first real key event.
		sKeyInitialize();

		// Starts the beat clock at the menu rate so beat-synchronized flashing works from the logo
		// on. It reads the difficulty variable, which is still 0 here, so the easy window applies
		// until play reinitializes it.
		sBeatInitialize(sf_iBeatRateMenu);

		setFullScreenMode(true);

		// Only queues the logo state. Its enter handler runs on the first paint, when the state
		// machine sees that the next state differs from the current one, which is -1.
		sStateMachineStateChange(sf_iStateLogo);
	}

// Debug information ------------------------------------------------------------------

	// GlueDemo
	private final static String sf_sDebugGluUrl = null;
	// Debug
	private static boolean s_bDebug;
	private static long s_lDebugFPS;
	private static long s_lDebugFPSCounter;
	private static long s_lDebugFPSMeasureTime;
	private static long s_lDebugMemoryTotal;
	private static long s_lDebugMemoryFree;
	private static long s_lDebugMemoryCleanUpTime = System.currentTimeMillis();
	private static long s_lDebugMemoryCleanUpPeriodSecond;
	private static long s_lDebugMemoryCleanUpPeriodDecimal;
	private static long s_lDebugMemoryCleanUpValue;
	
	/**
	 * Debug mode is on only when the 'special' app property equals 'debug' exactly. During play it
	 * enables the star, pound and 0 cheat keys.
	 */
	private final static void sDebugInitialize ()
	{
		String l_sDebug;

		l_sDebug = s_oGameMIDlet.getAppProperty("special");

		s_bDebug = (l_sDebug != null) && l_sDebug.equals("debug");
	}

	private final static void sDebugDisplay ()
	{
	}

// Key management ---------------------------------------------------------------------

	private final static int sf_iKeyCodeNum0				= '0';
	private final static int sf_iKeyCodeNum1				= '1';
	private final static int sf_iKeyCodeNum2				= '2';
	private final static int sf_iKeyCodeNum3				= '3';
	private final static int sf_iKeyCodeNum4				= '4';
	private final static int sf_iKeyCodeNum5				= '5';
	private final static int sf_iKeyCodeNum6				= '6';
	private final static int sf_iKeyCodeNum7				= '7';
	private final static int sf_iKeyCodeNum8				= '8';
	private final static int sf_iKeyCodeNum9				= '9';

	/**
	 * Each key maps to one bit, so the held state of every key fits in one int and whole groups
	 * can be tested with a single mask.
	 */
	private final static int sf_iKeyFlagUp					= 1 << 0;
	private final static int sf_iKeyFlagDown				= 1 << 1;
	private final static int sf_iKeyFlagLeft				= 1 << 2;
	private final static int sf_iKeyFlagRight				= 1 << 3;
	private final static int sf_iKeyFlagFire				= 1 << 4;
	private final static int sf_iKeyFlagSoftLeft			= 1 << 5;
	private final static int sf_iKeyFlagSoftRight			= 1 << 6;
	private final static int sf_iKeyFlagClear				= 1 << 7;
	private final static int sf_iKeyFlagBack				= 1 << 8;
	private final static int sf_iKeyFlagNum0				= 1 << 9;
	private final static int sf_iKeyFlagNum1				= 1 << 10;
	private final static int sf_iKeyFlagNum2				= 1 << 11;
	private final static int sf_iKeyFlagNum3				= 1 << 12;
	private final static int sf_iKeyFlagNum4				= 1 << 13;
	private final static int sf_iKeyFlagNum5				= 1 << 14;
	private final static int sf_iKeyFlagNum6				= 1 << 15;
	private final static int sf_iKeyFlagNum7				= 1 << 16;
	private final static int sf_iKeyFlagNum8				= 1 << 17;
	private final static int sf_iKeyFlagNum9				= 1 << 18;
	private final static int sf_iKeyFlagPound				= 1 << 19;
	private final static int sf_iKeyFlagStar				= 1 << 20;

	/**
	 * Master masks group keys by role: fire and the digits 0, 2, 5 and 8 act, the left keypad
	 * column and star move left, and the right column and pound move right. Game logic tests these
	 * masks rather than single keys, so any key of a group works.
	 */
	private final static int sf_iKeyMasterFlagAction		= sf_iKeyFlagFire	| sf_iKeyFlagNum0	| sf_iKeyFlagNum2	| sf_iKeyFlagNum5	| sf_iKeyFlagNum8;
	private final static int sf_iKeyMasterFlagLeft			= sf_iKeyFlagLeft	| sf_iKeyFlagNum1	| sf_iKeyFlagNum4	| sf_iKeyFlagNum7	| sf_iKeyFlagStar;
	private final static int sf_iKeyMasterFlagRight			= sf_iKeyFlagRight	| sf_iKeyFlagNum3	| sf_iKeyFlagNum6	| sf_iKeyFlagNum9	| sf_iKeyFlagPound;

	/**
	 * The left soft key confirms. The right soft key or a dedicated back key cancels.
	 */
	private final static int sf_iKeyMasterFlagOk			= sf_iKeyFlagSoftLeft;
	private final static int sf_iKeyMasterFlagBack			= sf_iKeyFlagSoftRight	| sf_iKeyFlagBack;

	/**
	 * Bits of the keys currently held. The key callbacks set and clear them and may run between
	 * frames.
	 */
	private static int s_iKeyPressed;
	/**
	 * Soft-key bits captured at the start of a frame so the end step can remove them from the held
	 * bits.
	 */
	private static int s_iSoftkeyPressed;
	/**
	 * The released bits are the complement of the held bits at frame start. The just-pressed and
	 * just-released bits are edges measured against the previous frame.
	 */
	private static int s_iKeyReleased;
	private static int s_iKeyJustPressed;
	private static int s_iKeyJustReleased;

	/**
	 * Starts with nothing held and everything released, and with no edges, so the first frame
	 * reports no presses.
	 */
	private final static void sKeyInitialize ()
	{
		s_iKeyPressed			= 0;
		s_iKeyReleased			= ~s_iKeyPressed;
		s_iKeyJustPressed		= 0;
		s_iKeyJustReleased		= 0;
	}

	/**
	 * Runs first in every state-machine update. Just-pressed keeps only the keys that were not
	 * held at the end of the last frame and are held now, and just-released does the opposite.
	 * Example: fire held since the last frame yields no just-pressed bit, while fire pressed after
	 * the last frame yields one for this frame only.
	 */
	private final static void sKeyUpdateBegin ()
	{
		// Soft keys are captured now and removed from the held bits at frame end. Each soft-key
		// press therefore registers for one frame, even when the key stays down and no release
		// event comes.
		s_iSoftkeyPressed		= s_iKeyPressed & (sf_iKeyFlagSoftLeft | sf_iKeyFlagSoftRight);
		s_iKeyReleased			= ~s_iKeyPressed;
		s_iKeyJustPressed		&= s_iKeyPressed;
		s_iKeyJustReleased		&= s_iKeyReleased;
	}

	/**
	 * Runs last in every update, after the state handlers have read the edge bits. It stores the
	 * values the next frame's begin step compares against: keys not held now become candidates for
	 * just-pressed, and keys held now become candidates for just-released.
	 */
	private final static void sKeyUpdateEnd ()
	{
		s_iKeyPressed			&= ~s_iSoftkeyPressed;	// soft-keys behavior
		s_iKeyJustPressed		= s_iKeyReleased;		// emulation
		s_iKeyJustReleased		= s_iKeyPressed;		// emulation
	}

	/**
	 * Maps a platform key code to one flag bit. Unknown codes give 0, so the press and release
	 * callbacks leave the state unchanged for them. The arrow, soft, clear and back codes are
	 * device constants, and Java requires every case label here to be distinct.
	 */
	private final int mKeyConvert (int af_iKeyCode)
	{
		switch (af_iKeyCode)
		{
			// Numeric
			case sf_iKeyCodeNum0:
				return sf_iKeyFlagNum0;

			case sf_iKeyCodeNum1:
				return sf_iKeyFlagNum1;

			case sf_iKeyCodeNum2:
				return sf_iKeyFlagNum2;

			case sf_iKeyCodeNum3:
				return sf_iKeyFlagNum3;

			case sf_iKeyCodeNum4:
				return sf_iKeyFlagNum4;

			case sf_iKeyCodeNum5:
				return sf_iKeyFlagNum5;

			case sf_iKeyCodeNum6:
				return sf_iKeyFlagNum6;

			case sf_iKeyCodeNum7:
				return sf_iKeyFlagNum7;

			case sf_iKeyCodeNum8:
				return sf_iKeyFlagNum8;

			case sf_iKeyCodeNum9:
				return sf_iKeyFlagNum9;

			// Arrows
			case sf_iKeyCodeLeft:
				return sf_iKeyFlagLeft;

			case sf_iKeyCodeRight:
				return sf_iKeyFlagRight;

			case sf_iKeyCodeUp:
				return sf_iKeyFlagUp;

			case sf_iKeyCodeDown:
				return sf_iKeyFlagDown;

			case sf_iKeyCodeFire:
				return sf_iKeyFlagFire;

			// Immediate
			case sf_iKeyCodePound:
				return sf_iKeyFlagPound;

			case sf_iKeyCodeStar:
				return sf_iKeyFlagStar;

			// Navigation
			case sf_iKeyCodeSoftLeft:
				return sf_iKeyFlagSoftLeft;

			case sf_iKeyCodeSoftRight:
				return sf_iKeyFlagSoftRight;

			case sf_iKeyCodeClear:
				return sf_iKeyFlagClear;

			case sf_iKeyCodeBack:
				return sf_iKeyFlagBack;
		
			default:
				return 0;
		}
	}

	public final void keyPressed (int af_iKeyCode)
	{
		// Called by the platform on a key-down event. It only sets a bit, so repeated events for a
		// held key change nothing.
		s_iKeyPressed |= mKeyConvert(af_iKeyCode);
	}

	public final void keyReleased (int af_iKeyCode)
	{
		// Clears only the released key's bit, and other held keys stay set. A release for an
		// unknown code clears nothing.
		s_iKeyPressed &= ~(mKeyConvert(af_iKeyCode));
	}

// Math -----------------------------------------------------------------------------------

	private final static int sf_iMathFixedPointShift	= 8;
	/**
	 * Angles use 8 bits, so 256 is a full turn, sf_iMathPi is 128 and a quarter turn is 64.
	 * Fixed-point values also use 8 fractional bits, so 256 stands for 1.0.
	 */
	private final static int sf_iMathTrigoShift			= 8;
	private final static int sf_iMathPi					= 1 << (sf_iMathFixedPointShift - 1);

	/**
	 * One period of sine in 256 steps, scaled so the peak is 256. sMathSin(64) returns 256,
	 * sMathSin(128) returns 0 and sMathSin(192) returns -256.
	 */
	private final static short sf_a_i16MathSine[] = {0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98,
		104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209,
		213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255,
		256, 256, 256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239, 237, 234, 231, 229,
		226, 223, 220, 216, 213, 209, 206, 202, 198, 194, 190, 185, 181, 177, 172, 167, 162, 157, 152, 147, 142, 137,
		132, 126, 121, 115, 109, 104, 98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6, 0, -6, -13, -19,
		-25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92, -98, -104, -109, -115, -121, -126, -132, -137, -142,
		-147, -152, -157, -162, -167, -172, -177, -181, -185, -190, -194, -198, -202, -206, -209, -213, -216, -220, -223,
		-226, -229, -231, -234, -237, -239, -241, -243, -245, -247, -248, -250, -251, -252, -253, -254, -255, -255, -256,
		-256, -256, -256, -256, -255, -255, -254, -253, -252, -251, -250, -248, -247, -245, -243, -241, -239, -237, -234,
		-231, -229, -226, -223, -220, -216, -213, -209, -206, -202, -198, -194, -190, -185, -181, -177, -172, -167, -162,
		-157, -152, -147, -142, -137, -132, -126, -121, -115, -109, -104, -98, -92, -86, -80, -74, -68, -62, -56, -50,
		-44, -38, -31, -25, -19, -13, -6};

	private final static int sMathMax (int af_iV1, int af_iV2)
	{
		if (af_iV1 >= af_iV2)
			return af_iV1;

		return af_iV2;
	}

	private final static int sMathMin (int af_iV1, int af_iV2)
	{
		if (af_iV1 < af_iV2)
			return af_iV1;

		return af_iV2;
	}

	/**
	 * Masks the angle to 0..255 first, so any int, negative ones included, wraps into one turn:
	 * -64 becomes 192. With both shift constants at 8, the final shift is by 0.
	 */
	private final static int sMathSin (int a_iA)
	{
		a_iA &= (1 << sf_iMathTrigoShift) - 1;

		return sf_a_i16MathSine[a_iA] << (sf_iMathFixedPointShift - 8);
	}

	/**
	 * Cosine is sine a quarter turn ahead. The angle is advanced by 64 before masking, so cos(0)
	 * reads table entry 64, which is 256, and cos(128) reads entry 192, which is -256.
	 */
	private final static int sMathCos (int a_iA)
	{
		a_iA = (a_iA + sf_iMathPi / 2) & ((1 << sf_iMathTrigoShift) - 1);

		return sf_a_i16MathSine[a_iA] << (sf_iMathFixedPointShift - 8);
	}

/**
 * The single MIDI player in use. Every sound call works on it, so loading any sound first tears
 * down the one before.
 */
private static Player one_player = null;
/**
 * Index and resource name of the last sound loaded successfully. sSoundPlay uses them to rebuild
 * the same player each time it starts playback.
 */
private static int loaded_sound = -1;
private static char name_of_loaded_sound;

// Initialize and finalize ------------------------------------------------------------

	private final static int sf_iSoundCount			= 3;

	private final static Player sf_a_oSoundPlayers[]	= new Player [sf_iSoundCount];
	/**
	 * Index of the sound started last, or -1 when nothing plays. sSoundGetStatus returns it, and
	 * the main menu starts its music only when the value is negative.
	 */
	private static int							s_iSoundIndex		= -1;

    /* Loads and prefetches one MIDI resource, releasing the previous player */
	private final static void sSoundInitialize
	(
		int		af_iSoundIndex,
		char	af_cResourceName
	)
	{
// Any nonzero sound setting skips sound loading entirely.
if(sf_a_i8MenuDataVariable[sf_iMenuDataVariableSound]!=0) return;
		// Check if the sound was not allocated already
		if(one_player!=null){
		    // A started player is stopped before it is deallocated and closed. stop can throw
		    // MediaException, which is only printed so the teardown still goes ahead.
		    if (one_player.getState() == Player.STARTED) {
				try{
				    one_player.stop();
				}catch(MediaException e){
				    System.err.println("Exception in cGame.sSoundInitialize: " + e);
				}
			}

		    one_player.deallocate();
		    one_player.close();
		    one_player=null;
		}

		try{
	    	// The resource is one character plus '.mid' at the jar root, so the char argument
	    	// picks the file: 'n' loads /n.mid. A stage's music uses the stage digit.
	    	InputStream oAudioIn = Main.s_oGame.getClass().getResourceAsStream("/"+af_cResourceName+".mid");
	    	one_player = Manager.createPlayer(oAudioIn, "audio/midi");
			// Repeats prefetch until the player reports PREFETCHED. The index and name are
			// recorded only if no exception came first, so a failed load leaves the previous
			// values in place.
			while(one_player.getState() != Player.PREFETCHED){
			    one_player.prefetch();
			}
			loaded_sound = af_iSoundIndex;
			name_of_loaded_sound = af_cResourceName;
	    }catch(MediaException e){
			System.err.println("Exception in cGame.sSoundInitialize: " + e);
	    }catch(IOException e){
			System.err.println("Exception in cGame.sSoundInitialize: " + e);
	    }
	}

    /* Reloads the current sound and starts it with the given loop count */
	private final static void sSoundPlay
	(
		int		af_iSoundIndex,
		int		af_iLoopCount
	)
	{
		try {
		    // Every play request pauses the calling thread for 200 ms first, which is the paint
		    // thread when called from state handlers. Interruption is ignored.
		    Thread.sleep(200);
		}catch(Exception lf_eError){}
		// Prints a console message when asked to play an index other than the one loaded, but
		// still goes on with the loaded sound.
		if(af_iSoundIndex !=loaded_sound)
		    System.out.println("jakies nieporozumienie");

		// When sound is turned off in the settings, the status is reset to "not playing" and
		// nothing starts.
		if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableSound] != 0)
		{
			s_iSoundIndex = -1;

			return;
		}
		// The reload stops and closes whatever was playing, because sSoundInitialize always tears
		// down the previous player, so playback restarts from the beginning.
		sSoundInitialize(loaded_sound, name_of_loaded_sound);
        try{
		    // In MMAPI a loop count of -1 repeats forever and 1 plays once. Any failure is printed
		    // with its class and stack trace, and s_iSoundIndex then keeps its old value.
		    one_player.setLoopCount(af_iLoopCount);
		    one_player.prefetch();
		    one_player.start();
		    s_iSoundIndex = af_iSoundIndex;
        }catch(Exception e){
			System.err.println("Exception in cGame.sSoundPlay: " + e);
			System.err.println("Exception in cGame.sSoundPlay: " + e.getClass());
			System.err.println("Exception in cGame.sSoundPlay: " + e.getMessage());
			e.printStackTrace();
        }
	}

	/**
	 * Stops, deallocates and closes the player, then marks that nothing is playing. Every
	 * exception is swallowed, so callers such as hideNotify and the menu's sound toggle never
	 * receive one.
	 */
	private final static void sSoundStop ()
	{
		    try{
		    if(one_player!=null){
		    if (one_player.getState() == Player.STARTED) {
			try{
			    one_player.stop();
			}catch(Exception ex){
			}
		    }
		    one_player.deallocate();
		    one_player.close();
		    one_player=null;
		    s_iSoundIndex = -1;
		}
		}catch (Exception lf_eError){

		}
	}

	private final static int sSoundGetStatus ()
	{
		return s_iSoundIndex;
	}

	/**
	 * Called when a state that owns a sound leaves. It stops whatever plays, whatever index is
	 * passed. The index must be 0 to 2, the size of sf_a_oSoundPlayers, or the array store throws.
	 */
	private final static void sSoundFinalize
	(
		int af_iSoundIndex
	)
	{
		sSoundStop();

		sf_a_oSoundPlayers[af_iSoundIndex] = null;
	}

// RMS management ---------------------------------------------------------------------

	private final static String sf_sRMSSettingsName			= "FBnB";

	/**
	 * Returns record 1 of the settings store, or null when the store is empty or any record-store
	 * call fails. Opening with true creates the store on first use.
	 */
	private final static byte[] sRMSDataLoad ()
	{
		byte[] l_a_i8Data = null;

		try
		{
			RecordStore lf_oRecordStore = RecordStore.openRecordStore(sf_sRMSSettingsName, true );

			// Record ids start at 1, so a store with any records is taken to hold the save in
			// record 1.
			if (lf_oRecordStore.getNumRecords() != 0)
				l_a_i8Data = lf_oRecordStore.getRecord(1);

			lf_oRecordStore.closeRecordStore();
		}
		catch (RecordStoreException lf_eError)
		{
			System.err.println("Exception in cGame.sRMSDataLoad: " + lf_eError);
		}

		return l_a_i8Data;
	}

	/**
	 * Overwrites record 1 when the store has records and adds one otherwise, so repeated saves
	 * keep a single record. Failures are only printed, and the caller is not told.
	 */
	private final static void sRMSDataSave
	(
		byte[] af_a_i8Data
	)
	{
		try
		{
			RecordStore lf_oRecordStore = RecordStore.openRecordStore(sf_sRMSSettingsName, true );

			if (lf_oRecordStore.getNumRecords() != 0)
				lf_oRecordStore.setRecord(1, af_a_i8Data, 0, af_a_i8Data.length);
			else
				lf_oRecordStore.addRecord(af_a_i8Data, 0, af_a_i8Data.length);

			lf_oRecordStore.closeRecordStore();
		}
		catch (RecordStoreException lf_eError)
		{
			System.err.println("Exception in cGame.sRMSDataSave: " + lf_eError);
		}
	}

	/**
	 * Deletes the whole store, and the next save recreates it and adds record 1 again. Deleting a
	 * store that does not exist throws, and that is only printed.
	 */
	private final static void sRMSDataErase ()
	{
		try
		{
			RecordStore.deleteRecordStore(sf_sRMSSettingsName);
		}
		catch (RecordStoreException lf_eError)
		{
			System.err.println("Exception in cGame.sRMSDataErase: " + lf_eError);
		}
	}

// Sprites management ---------------------------------------------------------------------

	private final static int sf_iSpriteDataIndexX			= 0;
	/**
	 * The seven shorts of each sprite are laid out in this order, so sprite n starts at n * 7 in
	 * its board's data.
	 */
	private final static int sf_iSpriteDataIndexY			= sf_iSpriteDataIndexX + 1;
	private final static int sf_iSpriteDataIndexWidth		= sf_iSpriteDataIndexY + 1;
	private final static int sf_iSpriteDataIndexHeight		= sf_iSpriteDataIndexWidth + 1;
	private final static int sf_iSpriteDataIndexTransform	= sf_iSpriteDataIndexHeight + 1;
	private final static int sf_iSpriteDataIndexAnchorX		= sf_iSpriteDataIndexTransform + 1;
	private final static int sf_iSpriteDataIndexAnchorY		= sf_iSpriteDataIndexAnchorX + 1;

	private final static int sf_iSpriteDataCount			= sf_iSpriteDataIndexAnchorY + 1;

	/**
	 * Each board is an image plus its sprite table, loaded from its own resource. These indices
	 * also decide the resource name used by sSpriteInitialize.
	 */
	private final static int sf_iSpriteBoardIndexLogo		= 0;
	private final static int sf_iSpriteBoardIndexFonts		= sf_iSpriteBoardIndexLogo + 1;
	private final static int sf_iSpriteBoardIndexTitle		= sf_iSpriteBoardIndexFonts + 1;
	private final static int sf_iSpriteBoardIndexMenu		= sf_iSpriteBoardIndexTitle + 1;
	private final static int sf_iSpriteBoardIndexHUD		= sf_iSpriteBoardIndexMenu + 1;
	private final static int sf_iSpriteBoardIndexFrogger	= sf_iSpriteBoardIndexHUD + 1;
	private final static int sf_iSpriteBoardIndexShutter	= sf_iSpriteBoardIndexFrogger + 1;
	private final static int sf_iSpriteBoardIndexForeground	= sf_iSpriteBoardIndexShutter + 1;

	private final static int sf_iSpriteBoardCount			= sf_iSpriteBoardIndexForeground + 1;

	/**
	 * A board counts as loaded only when both its image and its data are non-null, and finalize
	 * clears both together.
	 */
	private final static Image sf_a_oSpriteBoardImage[]		= new Image [sf_iSpriteBoardCount];
	private final static short sf_a2_i16SpriteBoardData[][]	= new short [sf_iSpriteBoardCount][];

// Save clip ------------------------------------------------------------------------------

	public static long savedClip;

// Strings --------------------------------------------------------------------------------

	private final static int sf_iStringFontSpaceBig			= 8;
	/**
	 * Widths in pixels of a blank in the big and small fonts. The layout routines add them for
	 * blanks and unbreakable spaces.
	 */
	private final static int sf_iStringFontSpaceSmall		= 4;
	private final static int sf_iStringFontAverageWidth		= 6;
	private final static int sf_iStringFontAverageHeight	= 10;

	/**
	 * Strings of the current language as glyph-code byte arrays, indexed by the string constants.
	 * The whole table is replaced when the language changes.
	 */
	private static byte[][] s_a2_i8Strings;

// Shutter --------------------------------------------------------------------------------

	private static int s_iShutterStatus;

// Beat -----------------------------------------------------------------------------------

	private final static int sf_iBeatRateMenu								= 60;
	/**
	 * Rates are beats per minute. The frame loop aims at 14 frames a second and 840 / 60 gives a
	 * 14-frame beat, so 60 means one beat per second.
	 */
	private final static int sf_iBeatRateGame								= 60;
	private final static int sf_iBeatDurationPerfectMilliSeconds			= 125;
	private final static int sf_iBeatDurationPerfectFrames					= 1;
	private final static int sf_iBeatDurationAcceptableMilliSecondsEasy		= 500;
	private final static int sf_iBeatDurationAcceptableMilliSecondsNormal	= 375;
	private final static int sf_iBeatDurationAcceptableMilliSecondsHard		= 250;

	// Packs the clip rectangle into one long, 16 bits per value
	protected static long saveClip(Graphics g){
		// Each value is masked to 16 bits, so coordinates must lie in -32768..32767. restoreClip
		// sign-extends them back. Example: clip x -3 is stored as 0xFFFD in the top 16 bits and
		// comes back as -3.
		long l_lClip = ((long)g.getClipX()<<48)&0xffff000000000000L;
		l_lClip |= ((long)g.getClipY()<<32)&0x0000ffff00000000L;
		l_lClip |= ((long)g.getClipWidth()<<16)&0x00000000ffff0000L;
		l_lClip |= ((long)g.getClipHeight())&0x000000000000ffffL;

		return l_lClip;
	}

	/**
	 * Each shift pair moves one 16-bit field to the top of the long and shifts it down
	 * arithmetically. This recovers x, y, width and height in the order saveClip packed them, with
	 * their signs.
	 */
	protected static void restoreClip(Graphics g, long clip){
	g.setClip((int)(clip>>48),
		  (int)(clip<<16>>48),
		  (int)(clip<<32>>48),
		  (int)(clip<<48>>48));
	}

// Initialize and finalize ------------------------------------------------------------

	private final static boolean sSpriteInitialize
	(
		int af_iBoardIndex
	)
	{
		// Returns false without reading anything when the board is already loaded. Otherwise it
		// returns true, even when reading failed. Callers use true to run one-time setup such as
		// tiling the title pattern.
		if ((sf_a_oSpriteBoardImage[af_iBoardIndex] != null) && (sf_a2_i16SpriteBoardData[af_iBoardIndex] != null)) return false;

		try
		{
			char lf_cBoardFile;

			if(af_iBoardIndex==sf_iSpriteBoardIndexForeground) // the foreground board file is picked by a menu setting
				lf_cBoardFile = (char)('0'+sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage]);
			else
				lf_cBoardFile = (char)(100 + af_iBoardIndex);

			// Board files are named after the board index plus 100, taken as one character, except
			// the foreground board, which is named after the stage digit. The format is a two-byte
			// big-endian word count, that many big-endian 16-bit words, then the image bytes.
			InputStream lf_oStream = Main.s_oGame.getClass().getResourceAsStream("/" + lf_cBoardFile + ".spr");

			// Retrieve the length of the sprite data
			int l_iWordCount = (lf_oStream.read() & 0xff) << 8;
				l_iWordCount |= lf_oStream.read() & 0xff;

			short[] lf_a_i16SpriteData = new short [l_iWordCount];
			sf_a2_i16SpriteBoardData[af_iBoardIndex] = lf_a_i16SpriteData;

			for(int l_iWordIndex = 0; l_iWordIndex < l_iWordCount; l_iWordIndex++)
			{
				// There is no unsigned short value in java
				int l_iWord = (lf_oStream.read() & 0xff) << 8;
					l_iWord |= lf_oStream.read() & 0xff;
				lf_a_i16SpriteData[l_iWordIndex] = (short) l_iWord;
			}

			// Load the image board
			sf_a_oSpriteBoardImage[af_iBoardIndex] = Image.createImage(lf_oStream);

			lf_oStream.close();
		}
		catch (IOException lf_eError)
		{
			System.err.println("Exception in cGame.sSpriteInitialize: " + lf_eError);
		}

		return true;

	}

    /**
     * 1 only on the frame where the beat lands, when the beat count-up is 0, and 0 otherwise. Many
     * draw calls add it to a sprite or font index so graphics flash on the beat.
     */
    private static int s_iBeatLatchPerfect;


    // Each sprite takes 7 shorts: board x, board y, width, height, flags, anchor x, anchor y.
    // Flag 4 swaps the reported width and height.
    private static final short sSpriteGetWidth(
        final int af_iBoardIndex,
        final int a_iIndex
    )
    {
        // Returns 0 while the board image is not loaded, so text measured before the fonts load
        // gets zero widths rather than an error. a_iIndex is not range-checked against the table.
        final Image lf_oBoardImage =
            sf_a_oSpriteBoardImage[af_iBoardIndex];
        if (lf_oBoardImage != null)
        {
            final int lf_iIndex =
                a_iIndex*sf_iSpriteDataCount;
            final short[] lf_a_i16SpriteData =
                sf_a2_i16SpriteBoardData[af_iBoardIndex];
            if ((lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexTransform] & 4) != 0)
            {
                return lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexHeight];
            }
            else
            {
                return lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexWidth];
            }
        }
        else
        {
            return 0;
        }
    }

    private static final short sSpriteGetHeight(
        final int af_iBoardIndex,
        final int a_iIndex
    )
    {
        // Also returns 0 for an unloaded board. Together with the anchor y it gives a sprite's
        // bottom edge, which depth sorting and collisions use.
        final Image lf_oBoardImage =
            sf_a_oSpriteBoardImage[af_iBoardIndex];
        if (lf_oBoardImage != null)
        {
            final int lf_iIndex =
                a_iIndex*sf_iSpriteDataCount;
            final short[] lf_a_i16SpriteData =
                sf_a2_i16SpriteBoardData[af_iBoardIndex];
            if ((lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexTransform] & 4) != 0)
            {
                return lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexWidth];
            }
            else
            {
                return lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexHeight];
            }
        }
        else
        {
            return 0;
        }
    }

    private static final short sSpriteGetAnchorX(
        final int af_iBoardIndex,
        final int a_iIndex
    )
    {
        final Image lf_oBoardImage =
            sf_a_oSpriteBoardImage[af_iBoardIndex];
        // The anchor is the offset from a sprite's left edge to the point passed as its position.
        // Collisions subtract it to find the left edge of an instance.
        if (lf_oBoardImage != null)
        {
            final int lf_iIndex =
                a_iIndex*sf_iSpriteDataCount;
            final short[] lf_a_i16SpriteData =
                sf_a2_i16SpriteBoardData[af_iBoardIndex];
            return lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexAnchorX];
        }
        else
        {
            return 0;
        }
    }

    private static final short sSpriteGetAnchorY(
        final int af_iBoardIndex,
        final int a_iIndex
    )
    {
        final Image lf_oBoardImage =
            sf_a_oSpriteBoardImage[af_iBoardIndex];
        // The vertical anchor, the offset from the sprite's top edge to its position point.
        // Subtracting it from a y gives the sprite's top.
        if (lf_oBoardImage != null)
        {
            final int lf_iIndex =
                a_iIndex*sf_iSpriteDataCount;
            final short[] lf_a_i16SpriteData =
                sf_a2_i16SpriteBoardData[af_iBoardIndex];
            return lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexAnchorY];
        }
        else
        {
            return 0;
        }
    }

    private static final void sSpriteDisplay(
        final int af_iBoardIndex,
        final int a_iIndex,
        final int af_iX,
        final int af_iY
    )
    {
        final Image lf_oBoardImage =
            sf_a_oSpriteBoardImage[af_iBoardIndex];
        // Draws nothing when the board image is null. The clip is set to the sprite's rectangle,
        // replacing any clip already present rather than intersecting with it.
        if (lf_oBoardImage != null)
        {
            final int lf_iIndex =
                a_iIndex*sf_iSpriteDataCount;
            final short[] lf_a_i16SpriteData =
                sf_a2_i16SpriteBoardData[af_iBoardIndex];
            // In play the current clip is neither saved nor restored, so the sprite's clip
            // stays set afterwards.
            if (s_iStateCurrent != sf_iStateStagePlay)
            {
                savedClip =
                    saveClip(s_oGameGraphics);
            }
            s_oGameGraphics.setClip(
                af_iX - lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexAnchorX],
                af_iY - lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexAnchorY],
                lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexWidth],
                lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexHeight]
            );
            // The whole board is drawn offset so that the sprite's sheet position lands on its
            // clip corner, and only that rectangle shows. Example: with anchor (5, 3) and sheet
            // position (20, 10), drawing at (64, 75) puts the clip corner at (59, 72) and the
            // board at (39, 62), so sheet pixel (20, 10) lands on (59, 72).
            s_oGameGraphics.drawImage(
                lf_oBoardImage,
                af_iX
                    - lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexAnchorX]
                    - lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexX],
                af_iY
                    - lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexAnchorY]
                    - lf_a_i16SpriteData[lf_iIndex+sf_iSpriteDataIndexY],
                Graphics.TOP | Graphics.LEFT
            );
            if (s_iStateCurrent != sf_iStateStagePlay)
            {
                restoreClip(
                    s_oGameGraphics,
                    savedClip
                );
            }
        }
    }

    /**
     * Drops both references, so the next sSpriteInitialize for this board reads the file again.
     */
    private static final void sSpriteFinalize(
        final int af_iBoardIndex
    )
    {
        sf_a_oSpriteBoardImage[af_iBoardIndex] = null;
        sf_a2_i16SpriteBoardData[af_iBoardIndex] = null;
    }

    /**
     * Loads the fonts board if needed and replaces the whole string table for the current
     * language. Calling it again after a language change reloads only the text, because the fonts
     * board is already loaded.
     */
    private static final void sStringInitialize()
    {
        // The fonts board holds the glyphs that all text routines draw.
        sSpriteInitialize(sf_iSpriteBoardIndexFonts);
        try
        {
            // The string file name is a single letter chosen by a menu setting.
            final char lf_cFile =
                (char)(122 - sf_a_i8MenuDataVariable[sf_iMenuDataVariableLanguage]);
            // The file holds sf_iStringCount strings, each a two-byte big-endian length followed
            // by that many glyph-code bytes. The count comes from the constant and is not read
            // from the file, so the file must match it.
            final InputStream lf_oStream =
                Main.s_oGame.getClass().getResourceAsStream("/" + lf_cFile + ".txt");
            s_a2_i8Strings =
                new byte[sf_iStringCount][];
            for (int l_iString = 0; l_iString < sf_iStringCount; l_iString++)
            {
                int l_iSize =
                    (lf_oStream.read() & 0xff) << 8;
                l_iSize |=
                    lf_oStream.read() & 0xff;
                final byte[] lf_a_i8String =
                    new byte[l_iSize];
                s_a2_i8Strings[l_iString] =
                    lf_a_i8String;
                for (int l_iChar = 0; l_iChar < l_iSize; l_iChar++)
                {
                    lf_a_i8String[l_iChar] =
                        (byte)(lf_oStream.read() & 0xff);
                }
            }
            lf_oStream.close();
        }
        catch (IOException lf_eError)
        {
            System.err.println("Exception in cGame.sStringInitialize: " + lf_eError);
        }
    }

    /**
     * Converts platform text, such as app properties, into glyph codes so it can be joined with
     * stored strings. The output has one byte per input char, so it has the same length as the
     * input.
     */
    private static final byte[] sStringConvertAscii(
        final String af_sText
    )
    {
        final int lf_iLength =
            af_sText.length();
        final byte[] lf_a_i8Text =
            new byte[lf_iLength];
        for (int l_iChar = 0; l_iChar < lf_iLength; l_iChar++)
        {
            final char lf_cChar =
                af_sText.charAt(l_iChar);
            // Maps characters to glyph indices: digits to 0 to 9, A to Z to 10 to 35, a to z to 36
            // to 61. Everything else, a blank included, becomes the space code, so such characters
            // act as word spaces.
            if ((lf_cChar >= '0') && (lf_cChar <= '9'))
            {
                lf_a_i8Text[l_iChar] =
                    (byte)(lf_cChar - '0');
            }
            else if ((lf_cChar >= 'A') && (lf_cChar <= 'Z'))
            {
                lf_a_i8Text[l_iChar] =
                    (byte)(lf_cChar - 'A' + sf_iStringCodeAUpper);
            }
            else if ((lf_cChar >= 'a') && (lf_cChar <= 'z'))
            {
                lf_a_i8Text[l_iChar] =
                    (byte)(lf_cChar - 'a' + sf_iStringCodeALower);
            }
            else if (lf_cChar == '.')
            {
                lf_a_i8Text[l_iChar] =
                    sf_iStringCodeDot;
            }
            else if (lf_cChar == '\'')
            {
                lf_a_i8Text[l_iChar] =
                    (byte) sf_iStringCodeQuote;
            }
            else
            {
                lf_a_i8Text[l_iChar] =
                    (byte) sf_iStringCodeSpace;
            }
        }
        return lf_a_i8Text;
    }

    /**
     * Always inserts exactly one separator byte between the two parts, so the result is left
     * length + 1 + right length. Example: a 3-byte text and a 2-byte text joined with the space
     * code give 6 bytes, with the space at index 3.
     */
    private static final byte[] sStringConcatTextText(
        final byte[] af_a_i8TextLeft,
        final byte[] af_a_i8TextRight,
        final byte af_i8Separator
    )
    {
        final int lf_iTextLeftLength =
            af_a_i8TextLeft.length;
        final int lf_iTextRightLength =
            af_a_i8TextRight.length;
        final byte[] lf_a_i8Text =
            new byte[lf_iTextLeftLength + 1 + lf_iTextRightLength];
        System.arraycopy(af_a_i8TextLeft,  0, lf_a_i8Text, 0, lf_iTextLeftLength);
        lf_a_i8Text[lf_iTextLeftLength] = af_i8Separator;
        System.arraycopy(af_a_i8TextRight, 0, lf_a_i8Text, lf_iTextLeftLength + 1, lf_iTextRightLength);
        return lf_a_i8Text;
    }

    /**
     * The overloads accept string-table indices in place of either text and resolve them against
     * the current language's table.
     */
    private static final byte[] sStringConcatTextText(
        final byte[] af_a_i8TextLeft,
        final int af_iStringRightIndex,
        final byte af_i8Separator
    )
    {
        return sStringConcatTextText(
            af_a_i8TextLeft,
            s_a2_i8Strings[af_iStringRightIndex],
            af_i8Separator
        );
    }

    private static final byte[] sStringConcatTextText(
        final int af_iStringLeftIndex,
        final byte[] af_a_i8TextRight,
        final byte af_i8Separator
    )
    {
        return sStringConcatTextText(
            s_a2_i8Strings[af_iStringLeftIndex],
            af_a_i8TextRight,
            af_i8Separator
        );
    }

    private static final byte[] sStringConcatTextText(
        final int af_iStringLeftIndex,
        final int af_iStringRightIndex,
        final byte af_i8Separator
    )
    {
        return sStringConcatTextText(
            s_a2_i8Strings[af_iStringLeftIndex],
            s_a2_i8Strings[af_iStringRightIndex],
            af_i8Separator
        );
    }

    /**
     * Converts the number to digit values 0 to 9, which are also the glyph codes for digits. It
     * fills a 10-byte buffer from its end, and ten digits hold any non-negative int.
     */
    private static final byte[] sStringConcatTextNumber(
        final byte[] af_a_i8Text,
        int a_iNumber,
        final byte af_i8Separator
    )
    {
        final byte[] lf_a_i8Number =
            new byte[11 - 1];
        int l_iData =
            11 - 1;
        // The do-while writes at least one digit, so 0 becomes the single digit 0. Example: 305
        // writes 5, 0 and 3 into slots 9, 8 and 7, which leaves l_iData at 7 and a length of 3.
        do
        {
            l_iData--;
            lf_a_i8Number[l_iData] =
                (byte)(a_iNumber % 10);
            a_iNumber /= 10;
        }
        while (a_iNumber != 0);
        final int lf_iNumberLength =
            11 - 1 - l_iData;
        final int lf_iTextLength =
            af_a_i8Text.length;
        final byte[] lf_a_i8Text =
            new byte[lf_iTextLength + 1 + lf_iNumberLength];
        System.arraycopy(af_a_i8Text, 0, lf_a_i8Text, 0, lf_iTextLength);
        lf_a_i8Text[lf_iTextLength] = af_i8Separator;
        System.arraycopy(lf_a_i8Number, l_iData, lf_a_i8Text, lf_iTextLength + 1, lf_iNumberLength);
        return lf_a_i8Text;
    }

    private static final byte[] sStringConcatTextNumber(
        final int af_iStringIndex,
        final int af_iNumber,
        final byte af_i8Separator
    )
    {
        return sStringConcatTextNumber(
            s_a2_i8Strings[af_iStringIndex],
            af_iNumber,
            af_i8Separator
        );
    }

    /**
     * Builds the right number, the separator, then the left number backwards in one 21-byte buffer
     * (10 digits, 1 separator, 10 digits), then copies only the used tail. Example: 2 and 5 with
     * the slash code give the three bytes 2, slash, 5, as used for page counters.
     */
    private static final byte[] sStringConcatNumberNumber(
        int a_iNumberLeft,
        int a_iNumberRight,
        final byte af_i8Separator
    )
    {
        final byte[] lf_a_i8Number =
            new byte[11 - 1 + 1 + 11 - 1];
        int l_iData =
            11 - 1 + 1 + 11 - 1;
        do
        {
            l_iData--;
            lf_a_i8Number[l_iData] =
                (byte)(a_iNumberRight % 10);
            a_iNumberRight /= 10;
        }
        while (a_iNumberRight != 0);
        l_iData--;
        lf_a_i8Number[l_iData] =
            af_i8Separator;
        do
        {
            l_iData--;
            lf_a_i8Number[l_iData] =
                (byte)(a_iNumberLeft % 10);
            a_iNumberLeft /= 10;
        }
        while (a_iNumberLeft != 0);
        final int lf_iNumberLength =
            11 - 1 + 1 + 11 - 1 - l_iData;
        final byte[] lf_a_i8Text =
            new byte[lf_iNumberLength];
        System.arraycopy(lf_a_i8Number, l_iData, lf_a_i8Text, 0, lf_iNumberLength);
        return lf_a_i8Text;
    }

    /**
     * Lays text out in two passes. The first builds pairs of (advance width, glyph) with word wrap
     * against af_iWidth. The second draws the pairs backwards, from the last line up, ten pixels
     * per line. Anchor bits choose which edge (x, y) refers to, and with none set (x, y) is the
     * bottom-right corner.
     */
    private static final void sStringDisplayText(
        final byte[] af_a_i8Text,
        int a_iX,
        int a_iY,
        final int af_iWidth,
        final int af_iAnchor,
        final boolean af_bSmallFont
    )
    {
        short lf_i16FontIndex;
        final short lf_i16CharSpace;
        final int lf_iCharYModifier;
        // Small-font glyphs start at twice the glyph count in the fonts board. The big font uses
        // the first glyph set, or the second on the beat frame, and drops every other glyph by one
        // pixel.
        if (af_bSmallFont != false)
        {
            lf_i16FontIndex =
                sf_iFontCharacterCount * 2;
            lf_i16CharSpace =
                sf_iStringFontSpaceSmall;
            lf_iCharYModifier =
                0;
        }
        else
        {
            if (s_iBeatLatchPerfect != 0)
            {
                lf_i16FontIndex =
                    sf_iFontCharacterCount;
            }
            else
            {
                lf_i16FontIndex =
                    0;
            }
            lf_i16CharSpace =
                sf_iStringFontSpaceBig;
            lf_iCharYModifier =
                1;
        }
        final int lf_iCharCount =
            af_a_i8Text.length;
        // Two shorts per character. The first is an advance width and the second a glyph index, -1
        // for a blank or -2 for a line break. For a line break, the width slot instead holds the
        // length of the line that ends there.
        final short[] lf_a_i16CharInfo =
            new short[lf_iCharCount << 1];
        int l_iHeight =
            10;
        // Lengths start at 1, not 0, and the wrap arithmetic below relies on that offset. Real
        // lengths use the glyphs drawn now, and split lengths use the widths that decide wrapping.
        short
                l_i16LengthLineReal         = 1,
                l_i16LengthLineSplit        = 1,
                l_i16LengthWordReal         = 1,
                l_i16LengthWordSplit        = 1;
        int     l_iDataText = 0,
                l_iDataWord = -1;
        for (int l_iCharIndex = 0; l_iCharIndex < lf_iCharCount; l_iCharIndex++)
        {
            short l_i16CharCode =
                (short)(af_a_i8Text[l_iCharIndex] & 0xff);
            // A carriage return or paragraph marker ends the line, stores the line's length for
            // the drawing pass, and adds 10 pixels to the total height.
            if ((l_i16CharCode == sf_iStringCodeCarriageReturn) || (l_i16CharCode == sf_iStringCodeParagraphMarker))
            {
                lf_a_i16CharInfo[l_iDataText++] =
                    l_i16LengthLineReal;
                lf_a_i16CharInfo[l_iDataText++] =
                    -2;
                l_i16LengthLineReal =
                l_i16LengthLineSplit =
                l_i16LengthWordReal =
                l_i16LengthWordSplit =
                    1;
                l_iDataWord = -1;
                l_iHeight += 10;
            }
            else if (l_i16CharCode == sf_iStringCodeSpace)
            {
                // Remembers where the last blank of the line sits. A later wrap turns that blank's
                // pair into the line break, so the break falls between words.
                l_iDataWord = l_iDataText;
                lf_a_i16CharInfo[l_iDataText++] =
                    lf_i16CharSpace;
                lf_a_i16CharInfo[l_iDataText++] =
                    -1;
                l_i16LengthLineReal += lf_i16CharSpace;
                l_i16LengthLineSplit += lf_i16CharSpace;
                l_i16LengthWordReal =
                l_i16LengthWordSplit =
                    1;
            }
            else
            {
                short
                        lf_i16CharWidthReal,
                        lf_i16CharWidthSplit;
                // An unbreakable space takes a space's width but is not recorded as a wrap point,
                // so words joined by it stay on one line.
                if (l_i16CharCode == sf_iStringCodeUnbreakableSpace)
                {
                    l_i16CharCode =
                        -1;
                    lf_i16CharWidthReal =
                    lf_i16CharWidthSplit =
                        lf_i16CharSpace;
                }
                else
                {
                    l_i16CharCode += lf_i16FontIndex;
                    lf_i16CharWidthReal =
                    lf_i16CharWidthSplit =
                        (short)(sSpriteGetWidth(sf_iSpriteBoardIndexFonts, l_i16CharCode) - 1);
                    // With the first big-font set, the split width comes from the same glyph in
                    // the second set. With the second set, split equals real. Either way wrapping
                    // uses second-set widths, so lines break at the same places on beat and
                    // off-beat frames.
                    if (lf_i16FontIndex == 0)
                    {
                        lf_i16CharWidthSplit =
                            (short)(sSpriteGetWidth(
                                sf_iSpriteBoardIndexFonts,
                                l_i16CharCode + sf_iFontCharacterCount
                            ) - 1);
                    }
                }
                lf_a_i16CharInfo[l_iDataText++] =
                    lf_i16CharWidthReal;
                lf_a_i16CharInfo[l_iDataText++] =
                    l_i16CharCode;
                l_i16LengthLineReal += lf_i16CharWidthReal;
                l_i16LengthLineSplit += lf_i16CharWidthSplit;
                l_i16LengthWordReal += lf_i16CharWidthReal;
                l_i16LengthWordSplit += lf_i16CharWidthSplit;
                // Wraps only if a blank was seen on this line, so a single word wider than the
                // width stays unbroken. Example, with a space 8 wide, glyphs 5 wide and width 25:
                // after 'ab cd' the split length is 29 > 25, so the blank's slot gets 29 - 8 - 11
                // + 1 = 11, the length of 'ab', and the new line starts at 11, the length of 'cd'.
                if ((l_i16LengthLineSplit > af_iWidth) && (l_iDataWord != -1))
                {
                    lf_a_i16CharInfo[l_iDataWord] =
                        (short)(l_i16LengthLineReal - lf_i16CharSpace - l_i16LengthWordReal + 1);
                    lf_a_i16CharInfo[l_iDataWord + 1] =
                        -2;
                    l_i16LengthLineReal =
                        l_i16LengthWordReal;
                    l_i16LengthLineSplit =
                        l_i16LengthWordSplit;
                    l_iDataWord = -1;
                    l_iHeight += 10;
                }
            }
        }
        // Moves y from the anchor to the bottom of the last line. VCENTER adds half the total
        // height, TOP adds all of it, and BOTTOM or no flag keeps y. The height started at 10 for
        // the first line.
        if ((af_iAnchor & Graphics.VCENTER) != 0)
        {
            a_iY += l_iHeight >> 1;
        }
        else if ((af_iAnchor & Graphics.TOP) != 0)
        {
            a_iY += l_iHeight;
        }
        // x moves one pixel left. Each line then starts from its right edge, and glyphs are placed
        // right to left by subtracting their widths.
        a_iX--;
        // Lines and characters are drawn backwards, from the last one to the first.
        while (l_iDataText != 0)
        {
            int l_iX =
                a_iX;
            // After the first pass, l_i16LengthLineReal still holds the last line's length, which
            // this first row uses. Each later row's length comes from the slot just before its -2
            // marker.
            if ((af_iAnchor & Graphics.HCENTER) != 0)
            {
                l_iX += l_i16LengthLineReal >> 1;
            }
            else if ((af_iAnchor & Graphics.LEFT) != 0)
            {
                l_iX += l_i16LengthLineReal;
            }
            a_iY -= 10;
            int l_iChar = 0;
            while (l_iDataText != 0)
            {
                final int lf_iSprite;
                l_iDataText--;
                lf_iSprite =
                    lf_a_i16CharInfo[l_iDataText];
                if (lf_iSprite == -2)
                {
                    l_iDataText--;
                    l_i16LengthLineReal =
                        lf_a_i16CharInfo[l_iDataText];
                    break;
                }
                l_iDataText--;
                l_iX -=
                    lf_a_i16CharInfo[l_iDataText];
                // The per-line glyph counter's low bit, masked by the modifier, drops alternate
                // big-font glyphs by one pixel. The modifier is 0 for the small font, which keeps
                // it flat.
                l_iChar++;
                if (lf_iSprite != -1)
                {
                    sSpriteDisplay(
                        sf_iSpriteBoardIndexFonts,
                        lf_iSprite,
                        l_iX,
                        a_iY + (l_iChar & lf_iCharYModifier)
                    );
                }
            }
        }
    }

    /**
     * Draws a string-table entry of the current language with the same layout rules.
     */
    private static final void sStringDisplayText(
        final int af_iStringIndex,
        final int af_iX,
        final int af_iY,
        final int af_iWidth,
        final int af_iAnchor,
        final boolean af_bSmallFont
    )
    {
        sStringDisplayText(
            s_a2_i8Strings[af_iStringIndex],
            af_iX,
            af_iY,
            af_iWidth,
            af_iAnchor,
            af_bSmallFont
        );
    }

    /**
     * Draws a non-negative int on one line without wrapping. With no anchor flag, (x, y) is the
     * top-left corner here, unlike sStringDisplayText. Digits are collected least significant
     * first and drawn from the most significant, moving right.
     */
    private static final void sStringDisplayNumber(
        int a_iNumber,
        int a_iX,
        int a_iY,
        final int af_iAnchor,
        final boolean af_bSmallFont
    )
    {
        final int lf_iFontIndex;
        final int lf_iCharYModifier;
        if (af_bSmallFont != false)
        {
            lf_iFontIndex =
                sf_iFontCharacterCount * 2;
            lf_iCharYModifier =
                0;
        }
        else
        {
            if (s_iBeatLatchPerfect != 0)
            {
                lf_iFontIndex =
                    sf_iFontCharacterCount;
            }
            else
            {
                lf_iFontIndex =
                    0;
            }
            lf_iCharYModifier =
                1;
        }
        // 20 shorts hold ten digits as (width, glyph) pairs, enough for any non-negative int.
        final short[] lf_a_i16CharInfo =
            new short[20];
        short
                l_i16Width,
                l_i16Length         = 1;
        int     l_iData             = 0;
        do
        {
            final int lf_iFigure =
                (a_iNumber % 10) + lf_iFontIndex;
            a_iNumber /= 10;
            l_i16Width =
                (short)(sSpriteGetWidth(sf_iSpriteBoardIndexFonts, lf_iFigure) - 1);
            lf_a_i16CharInfo[l_iData++] =
                l_i16Width;
            lf_a_i16CharInfo[l_iData++] =
                (short)lf_iFigure;
            l_i16Length += l_i16Width;
        }
        while (a_iNumber != 0);
        // The line height is fixed at 10: VCENTER lifts y by 5 and BOTTOM by 10.
        if ((af_iAnchor & Graphics.VCENTER) != 0)
        {
            a_iY -= 5;
        }
        else if ((af_iAnchor & Graphics.BOTTOM) != 0)
        {
            a_iY -= 10;
        }
        if ((af_iAnchor & Graphics.HCENTER) != 0)
        {
            a_iX -= l_i16Length >> 1;
        }
        else if ((af_iAnchor & Graphics.RIGHT) != 0)
        {
            a_iX -= l_i16Length;
        }
        int l_iChar = 0;
        // Reads the glyph, draws it, then reads its width and advances. Pairs were stored width
        // first, so reading backwards meets the glyph first. Example: 42 stores (w2, 2) and then
        // (w4, 4), so 4 is drawn first, at the left.
        do
        {
            l_iData--;
            final int lf_iSprite =
                lf_a_i16CharInfo[l_iData];
            sSpriteDisplay(
                    sf_iSpriteBoardIndexFonts,
                    lf_iSprite,
                    a_iX,
                    a_iY + (l_iChar & lf_iCharYModifier)
                );
            l_iData--;
            a_iX +=
                lf_a_i16CharInfo[l_iData];
            l_iChar++;
        }
        while (l_iData != 0);
    }

    /**
     * Prepares small-font text for paged display within a width and at most af_iHeight lines per
     * page. Slot 0 holds the page count minus one, and slot 1 and each page end hold negative
     * links to the next page end. Each line ends with a packed value, the length in the low 10
     * bits and the line number within its page above them, followed by -2 for a line break or -3
     * for a page break.
     */
    private static final short[] sStringLongTextAnalyze(
        final byte[] af_a_i8Text,
        final int af_iWidth,
        final int af_iHeight
    )
    {
        final int lf_iCharCount =
            af_a_i8Text.length;
        // Two slots per character plus two spare pairs for the header and the final line. Every
        // character adds at most one pair, so the array cannot overflow.
        final short[] lf_a_i16CharInfo =
            new short[lf_iCharCount + 2 << 1];
        lf_a_i16CharInfo[0] =
            0;
        lf_a_i16CharInfo[1] =
            -3;
        int     l_iHeight           = 1,
                l_iDataPage         = 1,
                l_iDataText         = 1 + 1,
                l_iDataWord         = -1;
        short
                l_i16LengthLine     = 1,
                l_i16LengthWord     = 1;
        for (int l_iCharIndex = 0; l_iCharIndex < lf_iCharCount; l_iCharIndex++)
        {
            short l_i16CharCode =
                (short)(af_a_i8Text[l_iCharIndex] & 0xff);
            // A carriage return breaks the page only when the page is already full. A paragraph
            // marker always starts a new page.
            if ((l_i16CharCode == sf_iStringCodeCarriageReturn) || (l_i16CharCode == sf_iStringCodeParagraphMarker))
            {
                lf_a_i16CharInfo[l_iDataText++] =
                    (short)(l_i16LengthLine | (l_iHeight << 10));
                if ((l_iHeight >= af_iHeight) || (l_i16CharCode != sf_iStringCodeCarriageReturn))
                {
                    lf_a_i16CharInfo[0]++;
                    lf_a_i16CharInfo[l_iDataText] =
                        -3;
                    // Turns the open header into -3 minus this position, so -value - 3 leads from
                    // the page start to this marker. The marker then serves as the next page's
                    // header.
                    lf_a_i16CharInfo[l_iDataPage] -= l_iDataText;
                    l_iDataPage = l_iDataText;
                    l_iHeight = 1;
                }
                else
                {
                    lf_a_i16CharInfo[l_iDataText] =
                        -2;
                    l_iHeight++;
                }
                l_iDataText++;
                l_i16LengthLine =
                l_i16LengthWord =
                    1;
                l_iDataWord = -1;
            }
            else if (l_i16CharCode == sf_iStringCodeSpace)
            {
                l_iDataWord = l_iDataText;
                lf_a_i16CharInfo[l_iDataText++] =
                    sf_iStringFontSpaceSmall;
                lf_a_i16CharInfo[l_iDataText++] =
                    -1;
                l_i16LengthLine += sf_iStringFontSpaceSmall;
                l_i16LengthWord =
                    1;
            }
            else
            {
                final short lf_i16CharWidth;
                if (l_i16CharCode == sf_iStringCodeUnbreakableSpace)
                {
                    l_i16CharCode =
                        -1;
                    lf_i16CharWidth =
                        sf_iStringFontSpaceSmall;
                }
                else
                {
                    l_i16CharCode += sf_iFontCharacterCount * 2;
                    lf_i16CharWidth =
                        (short)(sSpriteGetWidth(sf_iSpriteBoardIndexFonts, l_i16CharCode) - 1);
                }
                lf_a_i16CharInfo[l_iDataText++] =
                    lf_i16CharWidth;
                lf_a_i16CharInfo[l_iDataText++] =
                    l_i16CharCode;
                l_i16LengthLine += lf_i16CharWidth;
                l_i16LengthWord += lf_i16CharWidth;
                if ((l_i16LengthLine > af_iWidth) && (l_iDataWord != -1))
                {
                    // Removes the blank and the last word from the line length, leaving the length
                    // of the line that ends at the blank. Lengths start at 1 here, as in
                    // sStringDisplayText.
                    l_i16LengthLine -= sf_iStringFontSpaceSmall + l_i16LengthWord - 1;
                    lf_a_i16CharInfo[l_iDataWord++] =
                        (short)(l_i16LengthLine | (l_iHeight << 10));
                    // The wrapped line ends with a line break if the page has room, or with a page
                    // break otherwise. The moved word then starts the next line or page.
                    if (l_iHeight < af_iHeight)
                    {
                        lf_a_i16CharInfo[l_iDataWord] =
                            -2;
                        l_iHeight++;
                    }
                    else
                    {
                        lf_a_i16CharInfo[0]++;
                        lf_a_i16CharInfo[l_iDataWord] =
                            -3;
                        lf_a_i16CharInfo[l_iDataPage] -= l_iDataWord;
                        l_iDataPage = l_iDataWord;
                        l_iHeight = 1;
                    }
                    l_i16LengthLine = l_i16LengthWord;
                    l_iDataWord = -1;
                }
            }
        }
        // Closes the last line and page. The terminating -3 stays as written, and the last page's
        // header is linked to it.
        lf_a_i16CharInfo[l_iDataText++] =
            (short)(l_i16LengthLine | (l_iHeight << 10));
        lf_a_i16CharInfo[l_iDataText] =
            -3;
        lf_a_i16CharInfo[l_iDataPage] -= l_iDataText;
        return lf_a_i16CharInfo;
    }

    
    private static final short[] sStringLongTextAnalyze( int af_iStringIndex, final int af_iWidth, final int af_iHeight )
    { return sStringLongTextAnalyze( s_a2_i8Strings[af_iStringIndex], af_iWidth, af_iHeight ); }
    /**
     * Follows page links from slot 1 a_iPage + 1 times to reach the marker that ends the page,
     * then reads the page's line count from the packed value just before it. Example: page 0 of a
     * one-page, three-line text gives 3.
     */
    private static final int sStringLongTextGetHeight( final short[] af_a_i16CharInfo, int a_iPage ){
    	int l_iCharInfoIndex = 1;
        // Each page header links to the next one through a negative index
        do { l_iCharInfoIndex = -af_a_i16CharInfo[ l_iCharInfoIndex ] - 3;
        } while ( a_iPage-- > 0 );
        return ( (af_a_i16CharInfo[ l_iCharInfoIndex - 1 ] >> 10) & 0x3F );
    }
    
    /**
     * Draws one page of an analysed text with the fonts board. Lines go from the bottom up, 10
     * pixels each, and each line is drawn right to left. With no anchor bit set, the text's
     * bottom-right corner sits at (x, y).
     */
    private static final void sStringLongTextDisplay( short[] af_a_i16CharInfo, int a_iX, int a_iY, int a_iPage, final int af_iAnchor ){
        // Finds the page's end marker the same way sStringLongTextGetHeight does, then steps
        // backwards from it through the page.
        int l_iCharInfoIndex = 1;
        do { l_iCharInfoIndex = -af_a_i16CharInfo[ l_iCharInfoIndex ] - 3;
        } while ( a_iPage-- > 0 );
        // The packed value before the end marker gives both the page's line count, used for
        // vertical anchoring, and the last line's length, used for horizontal anchoring.
        final short lf_i16CharInfo = af_a_i16CharInfo[ l_iCharInfoIndex -= 1 ];
        final int lf_iHeight = (lf_i16CharInfo >> 10) & 0x3F;
        int l_iLength = lf_i16CharInfo & 0x3FF;
        
        if ( (af_iAnchor & Graphics.VCENTER) != 0 ) {
            a_iY += (lf_iHeight * 10) >> 1;
        } else if ( (af_iAnchor & Graphics.TOP) != 0 ) {
            a_iY += lf_iHeight * 10;
        }
        --a_iX;
        do {
            int l_iX = a_iX;
            if ( (af_iAnchor & Graphics.HCENTER) != 0 ) {
                l_iX += l_iLength >> 1;
            } else if ( (af_iAnchor & Graphics.LEFT) != 0 ) {
                l_iX += l_iLength;
            }
            a_iY -= 10;
            // Characters are read backwards: -2 ends a line, -3 or less ends the page, -1 is a blank
            do {
                final int lf_iSprite = af_a_i16CharInfo[ --l_iCharInfoIndex ];
                if ( lf_iSprite == -2 ) {
                    // The packed value before a -2 marker gives the length of the line above. The
                    // mask drops the line-count bits.
                    l_iLength = af_a_i16CharInfo[ --l_iCharInfoIndex ] & 0x3FF;
                    break;
                } else if ( lf_iSprite <= -3 ) {
                    // Reaching the page's header ends drawing. Headers are -3 or less because
                    // links are stored as -3 minus an index.
                    return;
                } else {
                    l_iX -= af_a_i16CharInfo[ --l_iCharInfoIndex ];
                    if ( lf_iSprite != -1 ) {
                        sSpriteDisplay( sf_iSpriteBoardIndexFonts, lf_iSprite, l_iX, a_iY );
                    }
                }
            } while ( true );
        } while ( true );
    }
    /**
     * Frees the fonts board and the text table. No text routine may run again until
     * sStringInitialize reloads them.
     */
    private static final void sStringFinalize(){
        sSpriteFinalize( sf_iSpriteBoardIndexFonts );
        s_a2_i8Strings = null;
    }
    
    
    private static final void sShutterInitialize(){
        sSpriteInitialize( sf_iSpriteBoardIndexShutter );
    }
    /**
     * Styles 0 to 3 repeat that shutter sprite every two pixels across the top of the screen. Any
     * higher style fills the whole screen black, which most transitions use with style 4.
     */
    private static final void sShutterDisplay( int af_iStyle ) {
        if ( af_iStyle > 3 ) {
            s_oGameGraphics.setColor( 0 );
            s_oGameGraphics.fillRect( 0, 0, sf_iDeviceScreenWidth, sf_iDeviceScreenHeight );
        } else {
            for ( int l_iX = 0; l_iX < sf_iDeviceScreenWidth; l_iX += 2 )
                sSpriteDisplay( sf_iSpriteBoardIndexShutter, af_iStyle, l_iX, 0 );
        }
    }
    /**
     * Uses s_iShutterStatus, which runs from 0 (open) to 4 (closed). This draws the current step
     * and moves one step toward open, and once the status is 0 it returns true and draws nothing.
     * From 4 it takes four calls to draw steps 4 to 1 and a fifth to return true.
     */
    private static final boolean sShutterDisplayOpen(){
        if ( s_iShutterStatus == 0 )
            return true;
        sShutterDisplay( s_iShutterStatus );
        --s_iShutterStatus;
        return false;
    }
    /**
     * Moves one step toward closed per call and returns true once step 4 has been drawn, without
     * going past 4. From 0 the first call only raises the status to 1. Calls two to four draw
     * steps 1 to 3, and the fifth draws step 4 and returns true.
     */
    private static final boolean sShutterDisplayClose(){
        if ( s_iShutterStatus != 0 ) {
            sShutterDisplay( s_iShutterStatus );
            if ( s_iShutterStatus == 4 ) return true;
        }
        ++s_iShutterStatus;
        return false;
    }
    private static final void sShutterFinalize() {
        sSpriteFinalize( sf_iSpriteBoardIndexShutter );
    }
    
    
    /**
     * Frames in the acceptable press window for difficulties 0, 1 and 2. The difficulty variable
     * indexes this array directly, so it must stay in 0..2.
     */
    private static final int sf_a_iBeatDurationAcceptableFrames[] = { 7, 5, 3 };
    /**
     * The perfect window is only the beat frame itself. A count-up above 0 together with a
     * count-down above -1 means the frame is off the beat.
     */
    private static final int sf_iBeatLimitPerfectUp = 0;
    private static final int sf_iBeatLimitPerfectDown = -1;
    /**
     * s_iBeatCountUp counts frames since the beat and s_iBeatCountDown the frames left before the
     * next one. With a 14-frame beat they always add up to 13.
     */
    private static int s_iBeatRate;
    private static int s_iBeatDuration;
    private static int s_iBeatCountUp;
    private static int s_iBeatCountDown;
    private static boolean s_bBeatLatchAcceptable;
    /**
     * Window edges: a frame counts as on time when its count-up is at most the first value or its
     * count-down at most the second.
     */
    private static int s_iBeatLimitAcceptableUp, s_iBeatLimitAcceptableDown;
    /**
     * Clamps the rate to 1..840 so the duration is at least one frame. 840 / 60 gives 14 frames.
     * The counters restart as if a beat had just landed, with the perfect latch set.
     */
    private static final void sBeatInitialize( final int af_iBeatRate ){
        
        if ( af_iBeatRate <= 0 ) {
            s_iBeatRate = 1;
        } else if ( af_iBeatRate > 840 ) {
            s_iBeatRate = 840;
        } else {
            s_iBeatRate = af_iBeatRate;
        }
        
        s_iBeatDuration = 840 / s_iBeatRate;
        s_iBeatCountUp = 0;
        s_iBeatCountDown = s_iBeatDuration - 1;
        s_iBeatLatchPerfect = s_iBeatCountUp - sf_iBeatLimitPerfectDown;
        s_bBeatLatchAcceptable = true;
        
        // Splits the window around the beat. A 7-frame window gives limits 3 and 2: the beat
        // frame, the 3 frames after it and the 3 frames before the next beat, with count-downs 2,
        // 1 and 0. A 5-frame window gives 2 and 1, and a 3-frame window gives 1 and 0.
        final int lf_iBeatDurationAcceptableFrames = sf_a_iBeatDurationAcceptableFrames[ sf_a_i8MenuDataVariable[sf_iMenuDataVariableDifficulty] ];
        s_iBeatLimitAcceptableUp = (lf_iBeatDurationAcceptableFrames - 1) >> 1;
        s_iBeatLimitAcceptableDown = (lf_iBeatDurationAcceptableFrames >> 1) - 1;
    }
    /**
     * Called once per paint before the state handlers, and frozen while paused. When the
     * count-down has reached 0, the next call starts a new beat. With duration 14, the count-up
     * runs 0, 1, ..., 13, 0 and the count-down 13, 12, ..., 0, 13.
     */
    private static final void sBeatUpdate(){
        if ( s_iStateCurrent == sf_iStateStagePause ) return;
        if ( s_iBeatCountDown > 0 ) {
            ++s_iBeatCountUp;
        } else {
            s_iBeatCountUp = sf_iBeatLimitPerfectUp;
            s_iBeatCountDown = s_iBeatDuration;
        }
        --s_iBeatCountDown;
        if ( s_iBeatCountUp > sf_iBeatLimitPerfectUp && s_iBeatCountDown > sf_iBeatLimitPerfectDown ) {
            s_iBeatLatchPerfect = 0;
            // Off the beat, acceptability depends on distance to a beat. With the 7-frame window,
            // count-ups 1 to 3 and 11 to 13 are accepted, and the beat frame itself goes through
            // the other branch.
            s_bBeatLatchAcceptable = s_iBeatCountUp <= s_iBeatLimitAcceptableUp || s_iBeatCountDown <= s_iBeatLimitAcceptableDown;
        } else {
            s_iBeatLatchPerfect = 1;
            s_bBeatLatchAcceptable = true;
        }
    }
    
    
    /**
     * The packed 106-byte save. Byte 0 holds settings bits, byte 1 the story lives in its low
     * nibble and the story stage in its high nibble, and bytes 2 to 5 the story score total,
     * big-endian. Byte 6 holds the unlocked-stage count kept in menu entry 32, and bytes 7 to 105
     * hold 33 three-byte high scores.
     */
    private static byte[] s_a_i8SaveData;
    private static int s_iSaveStoryDifficulty;
    private static int s_iSaveStoryLifeCounter;
    private static int s_iSaveStoryStage;
    private static int s_iSaveStoryScoreTotal;
    /**
     * A missing or unreadable store gives a fresh array whose defaults unpack to language 7, story
     * stage 15 and an unlock value of 1. Language 7 makes the config menu open on the language
     * ring, and stage 15, above the last stage, means there is no story to continue.
     */
    private static final void sSaveDataLoad(){
        s_a_i8SaveData = sRMSDataLoad();
        if ( s_a_i8SaveData == null ) {
            s_a_i8SaveData = new byte[ 106 ];
            
            s_a_i8SaveData[ 0 ] = 56;
            s_a_i8SaveData[ 1 ] = -16;
            s_a_i8SaveData[ 6 ] = 1;
        }
        // Byte 0: vibration (bit 0), difficulty (bits 1-2), language (bits 3-5), story difficulty (bits 6-7)
        sf_a_i8MenuDataVariable[ sf_iMenuDataVariableVibration ] = (byte)(s_a_i8SaveData[ 0 ] & 1);
        sf_a_i8MenuDataVariable[ sf_iMenuDataVariableDifficulty ] = (byte)((s_a_i8SaveData[ 0 ] >> 1) & 3);
        sf_a_i8MenuDataVariable[ sf_iMenuDataVariableLanguage ] = (byte)((s_a_i8SaveData[ 0 ] >> 3) & 7);
        s_iSaveStoryDifficulty = (s_a_i8SaveData[ 0 ] >> 6) & 3;
        // The stage nibble is read with an arithmetic shift and then masked, so a negative byte
        // such as -16 still yields 15.
        s_iSaveStoryLifeCounter = s_a_i8SaveData[ 1 ] & 0xF;
        s_iSaveStoryStage = (s_a_i8SaveData[ 1 ] >> 4) & 0xF;
        s_iSaveStoryScoreTotal = ((s_a_i8SaveData[ 2 + 0 ]) & 0xFF) << 24;
        s_iSaveStoryScoreTotal |= ((s_a_i8SaveData[ 2 + 1 ]) & 0xFF) << 16;
        s_iSaveStoryScoreTotal |= ((s_a_i8SaveData[ 2 + 2 ]) & 0xFF) << 8;
        s_iSaveStoryScoreTotal |= ((s_a_i8SaveData[ 2 + 3 ]) & 0xFF);
        // The unlock count is kept in the control nibble of menu entry 32, where the menu and
        // stage-clear code read it.
        sMenuRingSetEntryControl( 32, s_a_i8SaveData[ 6 ] );
    }
    /**
     * Packs the live settings and story fields back into the array and writes the whole array,
     * high scores included, as record 1. Each field is masked to its bit width, so a story stage
     * above 15 or a language above 7 would not be kept.
     */
    private static final void sSaveDataSave(){
        s_a_i8SaveData[ 0 ] = (byte)(sf_a_i8MenuDataVariable[ sf_iMenuDataVariableVibration ] & 1);
        s_a_i8SaveData[ 0 ] |= (sf_a_i8MenuDataVariable[ sf_iMenuDataVariableDifficulty ] & 3) << 1;
        s_a_i8SaveData[ 0 ] |= (sf_a_i8MenuDataVariable[ sf_iMenuDataVariableLanguage ] & 7) << 3;
        s_a_i8SaveData[ 0 ] |= (s_iSaveStoryDifficulty & 3) << 6;
        s_a_i8SaveData[ 1 ] = (byte)(s_iSaveStoryLifeCounter & 0xF);
        s_a_i8SaveData[ 1 ] |= (s_iSaveStoryStage & 0xF) << 4;
        s_a_i8SaveData[ 2 + 0 ] = (byte)((s_iSaveStoryScoreTotal >> 24) & 0xFF);
        s_a_i8SaveData[ 2 + 1 ] = (byte)((s_iSaveStoryScoreTotal >> 16) & 0xFF);
        s_a_i8SaveData[ 2 + 2 ] = (byte)((s_iSaveStoryScoreTotal >> 8) & 0xFF);
        s_a_i8SaveData[ 2 + 3 ] = (byte)((s_iSaveStoryScoreTotal) & 0xFF);
        s_a_i8SaveData[ 6 ] = (byte)sMenuRingGetEntryControl( 32 );
        sRMSDataSave( s_a_i8SaveData );
    }
    /**
     * Deletes the store and resets progress in memory: no story to continue (stage 15), one
     * unlocked stage, all high scores zero, and menu entry 0 linked to ring 13. Bytes 0 to 6 are
     * left alone and are rebuilt from the live fields on the next save.
     */
    private static final void sSaveDataErase() {
        sRMSDataErase();
        s_iSaveStoryStage = 15;
        sMenuRingSetEntryControl( 32, 1 );
        for ( int l_iAddress = 7; l_iAddress < 106; ++l_iAddress ) s_a_i8SaveData[l_iAddress] = 0;
        sMenuRingSetEntryControl( 0, 13 );
        sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage] = 0;
    }
    
    // High scores are stored on 3 bytes each, 3 difficulties per stage
    private static final int sSaveHighScoreGet( final int af_iStage, final int af_iDifficulty ){
        // Stage -1 is the story slot, with one block of three difficulties per stage after it. The
        // address is 7 + ((stage + 1) * 3 + difficulty) * 3: story on difficulty 1 is at 10, and
        // stage 9 on difficulty 2 is at 103, whose three bytes end at 105, the last byte of the
        // array.
        final int lf_iAddress = 7 + ((af_iStage + 1) * 3 + af_iDifficulty) * 3;
        return  ((s_a_i8SaveData[ lf_iAddress + 0 ]) & 0xFF) << 16 |
                ((s_a_i8SaveData[ lf_iAddress + 1 ]) & 0xFF) << 8 |
                ((s_a_i8SaveData[ lf_iAddress + 2 ]) & 0xFF);
    }
    /**
     * Keeps only the low 24 bits, so a score above 16777215 loses its top byte.
     */
    private static final void sSaveHighScoreSet( final int af_iStage, final int af_iDifficulty, final int af_iHighScore ) {
        final int lf_iAddress = 7 + ((af_iStage + 1) * 3 + af_iDifficulty) * 3;
        s_a_i8SaveData[ lf_iAddress + 0 ] = (byte)((af_iHighScore >> 16) & 0xFF);
        s_a_i8SaveData[ lf_iAddress + 1 ] = (byte)((af_iHighScore >> 8) & 0xFF);
        s_a_i8SaveData[ lf_iAddress + 2 ] = (byte)((af_iHighScore) & 0xFF);
    }
    
    /**
     * State ids. The exit state has only an enter handler. paint compares ranges of these ids to
     * decide when to restart music, so renumbering changes that behaviour.
     */
    private static final int sf_iStateLogo = 0;
    private static final int sf_iStateMenuConfig = 1;
    private static final int sf_iStateMenuSplash = 2;
    private static final int sf_iStateMenuMain = 3;
    private static final int sf_iStateMenuText = 4;
    private static final int sf_iStateStageLoad = 5;
    private static final int sf_iStateStagePlay = 6;
    private static final int sf_iStateStagePause = 7;
    private static final int sf_iStateStageCompleted = 8;
    private static final int sf_iStateStageGameOver = 9;
    private static final int sf_iStateStageStory = 10;
    private static final int sf_iStateStageEnd = 11;
    private static final int sf_iStateExit = 12;
    /**
     * The previous state is set before the new state's enter handler runs, so enter handlers can
     * branch on where they came from. -1 means no state yet.
     */
    private static int s_iStatePrevious = -1, s_iStateCurrent = -1, s_iStateNext = -1;
    /**
     * Scratch fields shared by every state. Each enter handler resets what it uses, and their
     * meaning changes per state: a sub-step, a page number, a count-down or a running flag.
     */
    private static int s_iStateAllPurposeInteger;
    private static boolean s_bStateAllPurposeBoolean;
    private static byte[] s_a_i8StateAllPurposeText;
    private static short[] s_a_i16StateAllPurposeTextAnalysis;
    /**
     * Only records the request, and the switch happens at the next sStateMachineUpdate, so a
     * handler finishes its frame in the old state. A later request in the same frame replaces an
     * earlier one.
     */
    private static final void sStateMachineStateChange( final int af_iState ) {
        s_iStateNext = af_iState;
    }
    /**
     * Each frame: refresh the key edges, run the old state's exit and the new state's enter if a
     * change is pending, run the current state's execute, then finish the key bookkeeping.
     * Requests made by enter or execute handlers take effect on the next frame.
     */
    private static final void sStateMachineUpdate(){
        sKeyUpdateBegin();
        if ( s_iStateNext != s_iStateCurrent ) {
            switch ( s_iStateCurrent ) {
                case sf_iStateLogo:
                    sStateLogoExit();
                    break;
                case sf_iStateMenuConfig:
                    sStateMenuConfigExit();
                    break;
                case sf_iStateMenuSplash:
                    sStateMenuSplashExit();
                    break;
                case sf_iStateMenuMain:
                    sStateMenuMainExit();
                    break;
                case sf_iStateMenuText:
                    sStateMenuTextExit();
                    break;
                case sf_iStateStageLoad:
                    sStateStageLoadExit();
                    break;
                case sf_iStateStagePlay:
                    sStateStagePlayExit();
                    break;
                case sf_iStateStagePause:
                    sStateStagePauseExit();
                    break;
                case sf_iStateStageCompleted:
                    sStateStageCompletedExit();
                    break;
                case sf_iStateStageGameOver:
                    sStateStageGameOverExit();
                    break;
                case sf_iStateStageStory:
                    sStateStageStoryExit();
                    break;
                case sf_iStateStageEnd:
                    sStateStageEndExit();
                    break;
                default:
                    break;
            }
            // Exit handlers can still read s_iStateNext to see where the game is going, as the
            // main-menu, pause and stage-clear exits do.
            s_iStatePrevious = s_iStateCurrent;
            s_iStateCurrent = s_iStateNext;
            switch ( s_iStateCurrent ) {
                case sf_iStateLogo:
                    sStateLogoEnter();
                    break;
                case sf_iStateMenuConfig:
                    sStateMenuConfigEnter();
                    break;
                case sf_iStateMenuSplash:
                    sStateMenuSplashEnter();
                    break;
                case sf_iStateMenuMain:
                    sStateMenuMainEnter();
                    break;
                case sf_iStateMenuText:
                    sStateMenuTextEnter();
                    break;
                case sf_iStateStageLoad:
                    sStateStageLoadEnter();
                    break;
                case sf_iStateStagePlay:
                    sStateStagePlayEnter();
                    break;
                case sf_iStateStagePause:
                    sStateStagePauseEnter();
                    break;
                case sf_iStateStageCompleted:
                    sStateStageCompletedEnter();
                    break;
                case sf_iStateStageGameOver:
                    sStateStageGameOverEnter();
                    break;
                case sf_iStateStageStory:
                    sStateStageStoryEnter();
                    break;
                case sf_iStateStageEnd:
                    sStateStageEndEnter();
                    break;
                case sf_iStateExit:
                    sStateExitEnter();
                    break;
                default:
                    break;
            }
        }
        switch ( s_iStateCurrent ) {
            case sf_iStateLogo:
                sStateLogoExecute();
                break;
            case sf_iStateMenuConfig:
                sStateMenuConfigExecute();
                break;
            case sf_iStateMenuSplash:
                sStateMenuSplashExecute();
                break;
            case sf_iStateMenuMain:
                sStateMenuMainExecute();
                break;
            case sf_iStateMenuText:
                sStateMenuTextExecute();
                break;
            case sf_iStateStageLoad:
                sStateStageLoadExecute();
                break;
            case sf_iStateStagePlay:
                sStateStagePlayExecute();
                break;
            case sf_iStateStagePause:
                sStateStagePauseExecute();
                break;
            case sf_iStateStageCompleted:
                sStateStageCompletedExecute();
                break;
            case sf_iStateStageGameOver:
                sStateStageGameOverExecute();
                break;
            case sf_iStateStageStory:
                sStateStageStoryExecute();
                break;
            case sf_iStateStageEnd:
                sStateStageEndExecute();
                break;
            default:
                break;
        }
        sKeyUpdateEnd();
    }
    
    
    /**
     * Title heights: 56 on the splash and 19 in the menu, with the title moving 4 pixels per frame
     * between them. Bars are 14 pixels tall with text and 8 without.
     */
    private static final int sf_iMenuTitleHeight = 38;
    private static final int sf_iMenuTitleYSplash = 56;
    private static final int sf_iMenuTitleYMenu = 19;
    private static final int sf_iMenuTitleSpeedY = 4;
    private static final int sf_iMenuTitleBarHeightText = 14;
    private static final int sf_iMenuTitleBarHeightEmpty = 8;
    
    /**
     * 192 pixels, the back buffer height plus 24. The title background pattern scrolls vertically
     * with this period.
     */
    private static final int sf_iMenuBackgroundHeight = sMathMin( 168, 168 ) + 24;
    private static final int sf_iMenuBackgroundBorderHideOffset = 13;
    /**
     * Bar and ring colours, from the outer edge to the body, plus the shadow line drawn under
     * bars.
     */
    private static final int sf_iMenuRingBackgroundColorBorderOuter = 0x447411;
    private static final int sf_iMenuRingBackgroundColorBorderInner = 0x55A518;
    private static final int sf_iMenuRingBackgroundColorBodyTop = 0xEAF536;
    private static final int sf_iMenuRingBackgroundColorBodyBottom = 0x96CB1E;
    private static final int sf_iMenuRingBackgroundColorShadow = 0x222A06;
    /**
     * The ring radius grows with the entry count, 6 plus 5 per entry, so five entries give 31
     * pixels.
     */
    private static final int sf_iMenuRingRadiusMin = 6;
    private static final int sf_iMenuRingRadiusAdd = 5;
    private static final int sf_iMenuRingEntryMargin = 16;
    private static final int sf_iMenuRingSoftKeyMargin = 10;
    private static final int sf_iMenuRingYMenuConfigSound = 88;
    private static final int sf_iMenuRingYMenuConfigLanguage = 134;
    private static final int sf_iMenuRingYMenuMain = 142;
    private static final int sf_iMenuRingYStagePause = 98;
    private static final int sf_iMenuRingYStagePauseBinaryChoice = 108;
    /**
     * Added to the appear angle each frame. The ring is fully open at 256 and fully closed again
     * at 512.
     */
    private static final int sf_iMenuRingApparitionSpeed = 18;
    /**
     * Rotation per frame is the angle between entries divided by 7, so turning by one entry takes
     * about seven frames.
     */
    private static final int sf_iMenuRingRotateSteps = 7;
    private static final int sf_iMenuRingMessageLeft = 6;
    private static final int sf_iMenuRingMessageTop = 1;
    
    /**
     * Offsets within a four-byte menu entry.
     */
    private static final int sf_iMenuDataEntryIndexString = 0;
    private static final int sf_iMenuDataEntryIndexSprite = 1;
    private static final int sf_iMenuDataEntryIndexControl = 2;
    private static final int sf_iMenuDataEntryIndexVariable = 3;
    private static final int sf_iMenuDataEntryCount = 4;
    /**
     * Control byte layout: bit 7 asks for a message, bits 5 and 6 give the type, and bit 4 asks
     * for a variable write. The low nibble is the type's argument: a state id, a ring index, or
     * for a self-modifying entry the number of values it cycles through.
     */
    private static final int sf_iMenuDataEntryControlTypeSelfModifying = 0x00;
    private static final int sf_iMenuDataEntryControlTypeLinkState = 0x20;
    private static final int sf_iMenuDataEntryControlTypeLinkMenuNext = 0x40;
    private static final int sf_iMenuDataEntryControlTypeLinkMenuBack = 0x60;
    private static final int sf_iMenuDataEntryControlMaskMessage = 0x80;
    private static final int sf_iMenuDataEntryControlMaskType = 0x60;
    private static final int sf_iMenuDataEntryControlMaskUpdate = 0x10;
    private static final int sf_iMenuDataEntryControlMaskInfo = 0xF;
    /**
     * Variable byte: the low nibble picks a menu variable, and for entries with the update bit the
     * high nibble is the value written.
     */
    private static final int sf_iMenuDataEntryVariableShiftValue = 4;
    private static final int sf_iMenuDataEntryVariableMaskIndex = 0xF;
    /**
     * Menu variable indices into sf_a_i8MenuDataVariable. For sound and vibration, 0 means on:
     * sound loads only when the value is 0, and vibration fires only when it is 0.
     */
    private static final int sf_iMenuDataVariableSound = 0;
    private static final int sf_iMenuDataVariableVibration = 1;
    private static final int sf_iMenuDataVariableLanguage = 2;
    private static final int sf_iMenuDataVariableDifficulty = 3;
    private static final int sf_iMenuDataVariableStage = 4;
    private static final int sf_iMenuDataVariableGameType = 5;
    private static final int sf_iMenuDataVariableText = 6;
    private static final int sf_iMenuDataVariableCount = 7;
    /**
     * Game types decide what stage loading, stage clear, game over and the story screen do next.
     * The story screen treats every type above demo start as a demo ending.
     */
    private static final int sf_iMenuGameTypeStoryStart = 0;
    private static final int sf_iMenuGameTypeStoryContinue = 1;
    private static final int sf_iMenuGameTypeStoryNextNormal = 2;
    private static final int sf_iMenuGameTypeStoryNextUnlock = 3;
    private static final int sf_iMenuGameTypeStoryEnd = 4;
    private static final int sf_iMenuGameTypeFree = 5;
    private static final int sf_iMenuGameTypeDemoStart = 6;
    private static final int sf_iMenuGameTypeDemoEnd = 7;
    private static final int sf_iMenuGameTypeDemoGiveUp = 8;
    private static final int sf_iMenuGameTypeDemoQuit = 9;
    /**
     * Which report the text state shows, read from the text menu variable. Any other value shows
     * high scores.
     */
    private static final int sf_iMenuTextHighScores = 0;
    private static final int sf_iMenuTextInstructions = 1;
    private static final int sf_iMenuTextAbout = 2;
    private static final int sf_iMenuTextEraseData = 3;
    private static final int sf_iMenuTextGetTheGame = 4;
    private static final int sf_iMenuTextGetMoreGames = 5;
    // Entries of 4 bytes: string, sprite, control, variable
    private static final byte[] sf_a_i8MenuDataEntryDefinition = {
        55, 14, 86, 5, 30, 15, 90, 85, 47, 16, 66, 0, 31, 17,
        69, 0, 49, 18, 65, 0, 46, 39, 96, 0, 62, 23, -84, 0, 50, 12, 2, 0, 57, 32, 2, 1, 41, 31, 68, 0, 29, 38, 67,
        0, 22, 21, 96, 0, 62, 23, -76, 54, 35, 7, 112, 2, 36, 6, 112, 18, 37, 8, 112, 34, 40, 9, 112, 50, 38, 10,
        112, 66, 39, 11, 112, 82, 33, 37, 52, 22, 20, 36, 52, 38, 45, 19, -41, 5, 23, 20, -75, 21, 32, 22, 52, 6,
        25, 28, 58, 3, 26, 29, 58, 19, 27, 30, 58, 35, 23, 15, 96, 0, 44, 51, 73, 0, 62, 23, -93, 0, 54, 15, 37, 0,
        24, 28, 3, 3, 53, 40, -127, 4, 52, 12, 50, 0, 51, 13, 50, 16, 2, 7, 92, 2, 3, 6, 92, 18, 4, 8, 92, 34, 7, 9,
        92, 50, 5, 10, 92, 66, 6, 11, 92, 82, 12, 35, 52, 70, 19, 15, 58, 101, 44, 51, 78, 0, 62, 23, -70, -123, 18,
        18, 79, 0, 62, 23, -70, -107, 10, 34, 52, 86,
    };
    /**
     * Ring rows hold a title string index first, -1 for none, and then the numbers of their
     * entries.
     */
    private static final int sf_iMenuDataRingIndexString = 0;
    private static final int sf_iMenuDataRingOffsetEntry = 1;
    // Rings: title string, then entry indices
    private static final byte[][] sf_a2_i8MenuDataRingDefinition = {
        {44, 0, 1, 2, 3, 4}, {49, 5, 6},
        {47, 7, 8, 9, 10, 11}, {29, 5, 12}, {41, 13, 14, 15, 16, 17, 18}, {31, 19, 20, 11}, {55, 22, 21, 23, 11},
        {45, 24, 25, 26, 11}, {48, 27, 7, 8, 28, 4}, {44, 5, 29}, {30, 32, 30, 23, 11, 31},
        {-1, 35, 36, 37, 38, 39, 40}, {-1, 33, 34}, {55, 21, 23, 11}, {44, 5, 44}, {18, 5, 46},
        {44, 41, 42, 2, 3, 4}, {44, 0, 1, 47, 2, 3, 4}, {44, 41, 42, 47, 2, 3, 4}, {48, 27, 7, 8, 43, 45},
    };
    private static final int sf_iMenuReportColor = 0x8F00;
    /**
     * The report panel grows 8 pixels and its centre moves 4 pixels per call while opening.
     */
    private static final int sf_iMenuReportSpeedOpen = 8;
    private static final int sf_iMenuReportSpeedMove = 4;
    
    // Variables
    private static int s_iMenuTitleYCurrent, s_iMenuTitleYExpected;
    /**
     * Y of the ring's centre. The top entry sits at this value minus the radius.
     */
    private static int s_iMenuRingY;
    private static int s_iMenuRingCurrent;
    /**
     * Earlier rings packed four bits each, with the newest in the low nibble. A ring is the root
     * when it equals that nibble, and back is then refused.
     */
    private static int s_iMenuRingPreviousStack;
    /**
     * Control byte of the chosen entry while the ring closes. 0 means no action is pending.
     */
    private static int s_iMenuRingControl;
    /**
     * Selected position within the current ring's entry list.
     */
    private static int s_iMenuRingEntry;

    /* MENU PARAMETERS */

    // Menu ring.

    private static int s_iMenuRingAngle;
    /**
     * Rises from 0 to 256 while the ring opens and holds at 256 while it is open. It then climbs
     * to 512 as the ring closes, and only then is the pending control applied.
     */
    private static int s_fMenuRingApparitionAngle;
    /**
     * Analysed message box for the selected entry, or null. It is cleared while the ring moves and
     * rebuilt when the ring stops on an entry that asks for one.
     */
    private static short[] s_a_i16MenuRingMessageAnalysis;
    // Menu report.

    private static int s_iMenuReportHeightInitial;
    /**
     * Panel height and centre: initial values, targets, and the values drawn this frame.
     */
    private static int s_iMenuReportHeightTarget;
    private static int s_iMenuReportHeightCurrent;
    private static int s_iMenuReportCenterInitial;
    private static int s_iMenuReportCenterTarget;
    private static int s_iMenuReportCenterCurrent;
    /* STRINGS PARAMETERS */

    // Menu strings.

    private static final int sf_iStringMenuItemOffset = 0;
    /**
     * Ten stages, numbered 0 to 9. This count also bounds the story stage and the unlock count.
     */
    private static final int sf_iStageCount = 10;
    private static final int sf_iStageColumnCount = 5;
    private static final int sf_iStageColumnWidthFactor = 1;
    private static final int sf_iStageRowHeightFactor = 1;
    private static final int sf_iStageRowHeight = 24;
    /**
     * Sprite centre offsets in 8.8 fixed point, 16.5 pixels and 6 pixels, added to a column or a
     * row times 24.
     */
    private static final int sf_fStageSpriteCenterX = 4224;
    private static final int sf_fStageSpriteCenterY = 1536;

    /**
     * Tiles the background pattern into the back buffer only when the title board was just loaded,
     * then sets where the title should sit for the current state.
     */
    private static final void sMenuTitleInitialize() {
        if (sSpriteInitialize(sf_iSpriteBoardIndexTitle)) {
            // Tile the background pattern into the back buffer.
            Image lf_oBoardImage = sf_a_oSpriteBoardImage[sf_iSpriteBoardIndexTitle];
            short[] lf_a_i16BoardData = sf_a2_i16SpriteBoardData[sf_iSpriteBoardIndexTitle];
            int lf_iTileX = lf_a_i16BoardData[2 * sf_iSpriteDataCount + sf_iSpriteDataIndexX];
            int lf_iTileY = lf_a_i16BoardData[2 * sf_iSpriteDataCount + sf_iSpriteDataIndexY];
            // Fills a 132 by 192 buffer with 12 by 24 tiles. The x and y of title frame 2 offset
            // the pattern inside the sprite sheet.
            for (int l_iY = 0; l_iY < sf_iMenuBackgroundHeight; l_iY += sf_iSpriteBoardInfoTitle2Height) {
                for (int l_iX = 0; l_iX < sf_iGameBackBufferWidth; l_iX += sf_iSpriteBoardInfoTitle2Width) {
                    savedClip = saveClip(s_oGameGraphics);
                    s_oGameBackBufferGraphics.setClip(l_iX, l_iY, sf_iSpriteBoardInfoTitle2Width, sf_iSpriteBoardInfoTitle2Height);
                    s_oGameBackBufferGraphics.drawImage(lf_oBoardImage, l_iX - lf_iTileX, l_iY - lf_iTileY, Graphics.TOP | Graphics.LEFT);
                    restoreClip(s_oGameGraphics, savedClip);
                }
            }
        }
        // Any state other than the main menu uses the splash height.
        if (s_iStateCurrent != sf_iStateMenuMain) {
            s_iMenuTitleYExpected = sf_iMenuTitleYSplash;
        } else {
            s_iMenuTitleYExpected = sf_iMenuTitleYMenu;
        }
        // Coming from the splash the title slides to its new height. Otherwise it starts there.
        if (s_iStatePrevious != sf_iStateMenuSplash) {
            s_iMenuTitleYCurrent = s_iMenuTitleYExpected;
        }
    }

    /**
     * Moves 4 pixels per frame until within 4 of the target, then snaps. From 56 down to 19 this
     * is nine moves of 4 followed by a final snap of 1.
     */
    private static final void sMenuTitleDisplayName() {
        // Slide the title towards its expected position.
        if (s_iMenuTitleYCurrent < s_iMenuTitleYExpected - sf_iMenuTitleSpeedY) {
            s_iMenuTitleYCurrent += sf_iMenuTitleSpeedY;
        } else if (s_iMenuTitleYCurrent > s_iMenuTitleYExpected + sf_iMenuTitleSpeedY) {
            s_iMenuTitleYCurrent -= sf_iMenuTitleSpeedY;
        } else {
            s_iMenuTitleYCurrent = s_iMenuTitleYExpected;
        }
        // Draws title frame 1 normally and frame 0 on the beat frame.
        sSpriteDisplay(sf_iSpriteBoardIndexTitle, 1 - s_iBeatLatchPerfect, 64, s_iMenuTitleYCurrent);
        if (s_bGameGluDemo) {
            sStringDisplayText(sf_iStringGluTrialNotice, sf_iDeviceScreenWidth, 0, sf_iDeviceScreenWidth, Graphics.TOP | Graphics.RIGHT, true);
        }
    }

    private static final void sMenuTitleDisplayBackground() {
        // x swings with the sine of the frame count: (256 + sin) / 2 runs from 0 to 256 and then
        // wraps at 132. y scrolls one pixel per frame and wraps at 192. Frame 0 gives x 128 and y
        // 0.
        int lf_iX = (256 + sMathSin(s_iGameFrameCount) >> 1) % sf_iGameBackBufferWidth;
        int lf_iY = s_iGameFrameCount % sf_iMenuBackgroundHeight;
        int lf_iWidth = sf_iDeviceScreenWidth - lf_iX;
        int lf_iHeight = sf_iDeviceScreenHeight - lf_iY;
        if (lf_iHeight >= 0) {
            if (lf_iWidth >= 0) {
                // Four copies meet at (x, y) so the scrolling pattern always covers the view. The
                // width and height tests skip copies lying past the right or bottom edge.
                s_oGameGraphics.drawImage(s_oGameBackBufferImage, lf_iX, lf_iY, Graphics.TOP | Graphics.LEFT);
            }
            s_oGameGraphics.drawImage(s_oGameBackBufferImage, lf_iX, lf_iY, Graphics.TOP | Graphics.RIGHT);
        }
        if (lf_iWidth >= 0) {
            s_oGameGraphics.drawImage(s_oGameBackBufferImage, lf_iX, lf_iY, Graphics.BOTTOM | Graphics.LEFT);
        }
        s_oGameGraphics.drawImage(s_oGameBackBufferImage, lf_iX, lf_iY, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static final void sMenuTitleDisplayBorder() {
        // The border slides with the title: the offset is 0 at the splash height and 13 × (19 -
        // 56) / 37 = -13 at the menu height. That pushes the bottom pieces 13 pixels down and the
        // top row 13 pixels up.
        int lf_iOffsetY = sf_iMenuBackgroundBorderHideOffset * (s_iMenuTitleYCurrent - sf_iMenuTitleYSplash) / (sf_iMenuTitleYSplash - sf_iMenuTitleYMenu);
        sSpriteDisplay(sf_iSpriteBoardIndexTitle, 3, 64, sf_iDeviceScreenHeight - lf_iOffsetY);
        sSpriteDisplay(sf_iSpriteBoardIndexTitle, 4, 64, sf_iDeviceScreenHeight - lf_iOffsetY);
        sSpriteDisplay(sf_iSpriteBoardIndexTitle, 5, 0, sf_iDeviceScreenHeight);
        sSpriteDisplay(sf_iSpriteBoardIndexTitle, 6, sf_iDeviceScreenWidth, sf_iDeviceScreenHeight);
        for (int l_iX = 0; l_iX < sf_iDeviceScreenWidth; l_iX += sf_iSpriteBoardInfoTitle7Width) {
            sSpriteDisplay(sf_iSpriteBoardIndexTitle, 7, l_iX, lf_iOffsetY);
        }
    }

    /**
     * Draws a full-width horizontal bar centred on af_iCenterY. Example, height 14: a shadow line
     * at +7, an outer frame covering rows -7 to +6, an inner fill from -6 to +5, the top body
     * colour from -4 to -1 and the bottom body colour from 0 to 3.
     */
    private static final void sMenuTitleDisplayBar(int af_iCenterY, int a_iHeight) {
        a_iHeight >>= 1;
        s_oGameGraphics.setColor(sf_iMenuRingBackgroundColorShadow);
        s_oGameGraphics.fillRect(0, af_iCenterY + a_iHeight, sf_iDeviceScreenWidth, 1);
        s_oGameGraphics.setColor(sf_iMenuRingBackgroundColorBorderOuter);
        s_oGameGraphics.drawRect(-1, af_iCenterY - a_iHeight, sf_iDeviceScreenWidth + 1, (a_iHeight << 1) - 1);
        if (--a_iHeight > 0) {
            s_oGameGraphics.setColor(sf_iMenuRingBackgroundColorBorderInner);
            s_oGameGraphics.fillRect(0, af_iCenterY - a_iHeight, sf_iDeviceScreenWidth, a_iHeight << 1);
            a_iHeight -= 2;
            if (a_iHeight > 0) {
                s_oGameGraphics.setColor(sf_iMenuRingBackgroundColorBodyTop);
                s_oGameGraphics.fillRect(0, af_iCenterY - a_iHeight, sf_iDeviceScreenWidth, a_iHeight);
                s_oGameGraphics.setColor(sf_iMenuRingBackgroundColorBodyBottom);
                s_oGameGraphics.fillRect(0, af_iCenterY, sf_iDeviceScreenWidth, a_iHeight);
            }
        }
    }

    private static final void sMenuTitleFinalize() {
        sSpriteFinalize(sf_iSpriteBoardIndexTitle);
    }

    /**
     * Resets selection, rotation and animation, then picks the ring, its Y and the stack root from
     * the current state. Pause opens ring 8 over an empty stack. The main menu opens ring 0, or
     * after a stage the ring that led there. Config opens ring 12, or ring 11 depending on the
     * language value.
     */
    private static final void sMenuRingInitialize() {
        sSpriteInitialize(sf_iSpriteBoardIndexMenu);
        s_iMenuRingControl = 0;
        s_iMenuRingEntry = 0;
        s_iMenuRingAngle = 0;
        s_fMenuRingApparitionAngle = 0;
        if (s_iStateCurrent == sf_iStateStagePause) {
            s_iMenuRingY = sf_iMenuRingYStagePause;
            s_iMenuRingPreviousStack = 0;
            s_iMenuRingCurrent = 8;
        } else if (s_iStateCurrent == sf_iStateMenuMain) {
            int lf_iMenuRingStory;
            // Entry 0 is linked to ring 6 when a story stage below 10 is saved, and to ring 13
            // otherwise.
            if (s_iSaveStoryStage < sf_iStageCount) {
                lf_iMenuRingStory = 6;
            } else {
                lf_iMenuRingStory = 13;
            }
            sMenuRingSetEntryControl(0, lf_iMenuRingStory);
            // A selected stage at or beyond the unlocked count falls back to stage 0.
            if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage] >= sMenuRingGetEntryControl(32)) {
                sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage] = 0;
            }
            s_iMenuRingY = sf_iMenuRingYMenuMain;
            s_iMenuRingPreviousStack = 0;
            // Coming back from stage clear or game over reopens the ring that was left, with 0
            // still on the stack, so going back leads to ring 0.
            if (s_iStatePrevious != sf_iStateStageCompleted && s_iStatePrevious != sf_iStateStageGameOver) {
                s_iMenuRingCurrent = 0;
            } else if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeFree) {
                s_iMenuRingCurrent = 10;
            } else {
                s_iMenuRingCurrent = lf_iMenuRingStory;
            }
        } else if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableLanguage] < 6) {
            // Language values of 6 or more, such as the default 7 from an empty save, open ring 11
            // instead and reset the language to 0.
            s_iMenuRingY = sf_iMenuRingYMenuConfigSound;
            s_iMenuRingPreviousStack = 12;
            s_iMenuRingCurrent = 12;
        } else {
            s_iMenuRingY = sf_iMenuRingYMenuConfigLanguage;
            s_iMenuRingPreviousStack = 11;
            s_iMenuRingCurrent = 11;
            sf_a_i8MenuDataVariable[sf_iMenuDataVariableLanguage] = 0;
        }
    }

    // Each menu entry is four bytes: name, sprite, control, variable.
    private static final int sMenuRingGetEntryControl(int af_iEntryIndex) {
        // Only the low nibble is returned, so stored values range from 0 to 15.
        int lf_iEntryAddress = sf_iMenuDataEntryCount * af_iEntryIndex + sf_iMenuDataEntryIndexControl;
        return sf_a_i8MenuDataEntryDefinition[lf_iEntryAddress] & sf_iMenuDataEntryControlMaskInfo;
    }

    /**
     * Changes the static entry table in place, so the value holds for the rest of the run. The
     * upper control bits are kept.
     */
    private static final void sMenuRingSetEntryControl(int af_iEntryIndex, int af_iControlInformation) {
        int lf_iEntryAddress = sf_iMenuDataEntryCount * af_iEntryIndex + sf_iMenuDataEntryIndexControl;
        sf_a_i8MenuDataEntryDefinition[lf_iEntryAddress] &= ~sf_iMenuDataEntryControlMaskInfo;
        sf_a_i8MenuDataEntryDefinition[lf_iEntryAddress] |= af_iControlInformation & sf_iMenuDataEntryControlMaskInfo;
    }

    /**
     * Returns the analysed message for an entry, or null when it has none in the current
     * situation. Messages are laid out 104 pixels wide.
     */
    private static final short[] sMenuRingSetMessage(int af_iEntryIndex) {
        byte[] l_a_i8Message;
        switch (af_iEntryIndex) {
            // These two entries warn only when the ring was opened from pause.
            case 6:
            case 46:
                if (s_iStateCurrent != sf_iStateStagePause)
                    return null;
                l_a_i8Message = s_a2_i8Strings[sf_iStringMenuWarningQuit];
                break;
            case 12:
                l_a_i8Message = s_a2_i8Strings[sf_iStringMenuWarningErase];
                break;
            case 21:
                if (s_iSaveStoryStage >= sf_iStageCount)
                    return null;
                l_a_i8Message = s_a2_i8Strings[sf_iStringMenuWarningStoryNew];
                break;
            case 22:
                // Joins the stage string with the saved stage number plus one, the separator
                // string and the saved difficulty's name, with spaces between.
                l_a_i8Message = sStringConcatTextNumber(sf_iStringMenuStage, s_iSaveStoryStage + 1, (byte) sf_iStringCodeSpace);
                l_a_i8Message = sStringConcatTextText(l_a_i8Message, sf_iStringCommonMenuSeparator, (byte) sf_iStringCodeSpace);
                // Difficulty names are consecutive strings.
                l_a_i8Message = sStringConcatTextText(l_a_i8Message, sf_iStringMenuDifficulty00 + s_iSaveStoryDifficulty, (byte) sf_iStringCodeSpace);
                break;
            case 29:
            case 44:
                l_a_i8Message = s_a2_i8Strings[sf_iStringMenuWarningBackMain];
                break;
            case 32: {
                int lf_iStageUnlocked = sMenuRingGetEntryControl(32);
                // No lock message once every stage is unlocked, or when the selection lies below
                // the last unlocked stage.
                if (lf_iStageUnlocked >= sf_iStageCount
                        || (sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage] + 1) < lf_iStageUnlocked)
                    return null;
                l_a_i8Message = sStringConcatTextNumber(sf_iStringMenuLockedPart1, lf_iStageUnlocked + 1, (byte) sf_iStringCodeSpace);
                l_a_i8Message = sStringConcatTextText(l_a_i8Message, sf_iStringMenuLockedPart2, (byte) sf_iStringCodeSpace);
                break;
            }
            default:
                return null;
        }
        return sStringLongTextAnalyze(l_a_i8Message, 104, 100);
    }

    /**
     * Animates and draws the current ring and handles its keys. It returns true only on frames
     * where the ring is open and still, the only frames in which keys are read and the entry name
     * is shown.
     */
    private static final boolean sMenuRingDisplayEntries() {
        boolean l_bMenuRingLocked;
        // With no pending control the ring opens to angle 256 and locks. With one, it keeps
        // turning toward 512, then applies the control and restarts at angle 0, which opens the
        // next ring.
        if (s_iMenuRingControl == 0) {
            if (s_fMenuRingApparitionAngle < 256) {
                s_fMenuRingApparitionAngle += sf_iMenuRingApparitionSpeed;
                l_bMenuRingLocked = false;
            } else {
                s_fMenuRingApparitionAngle = 256;
                l_bMenuRingLocked = true;
            }
        } else {
            l_bMenuRingLocked = false;
            if (s_fMenuRingApparitionAngle < 512) {
                s_fMenuRingApparitionAngle += sf_iMenuRingApparitionSpeed;
            } else {
                // The ring has vanished: apply the pending control.
                switch (s_iMenuRingControl & sf_iMenuDataEntryControlMaskType) {
                    case sf_iMenuDataEntryControlTypeLinkMenuNext:
                        // Pushes the current ring onto the nibble stack and opens the entry's
                        // target ring.
                        s_iMenuRingPreviousStack = (s_iMenuRingPreviousStack << 4) | s_iMenuRingCurrent;
                        s_iMenuRingCurrent = s_iMenuRingControl & sf_iMenuDataEntryControlMaskInfo;
                        break;
                    case sf_iMenuDataEntryControlTypeLinkMenuBack:
                        // Ring 8 has an empty stack when it is opened from pause, so going back
                        // from it returns to play instead of popping.
                        if (s_iMenuRingCurrent == 8) {
                            sStateMachineStateChange(sf_iStateStagePlay);
                            break;
                        }
                        s_iMenuRingCurrent = s_iMenuRingPreviousStack & 0xF;
                        s_iMenuRingPreviousStack >>>= 4;
                        break;
                    case sf_iMenuDataEntryControlTypeLinkState:
                        // A state link queues the state whose id is in the low nibble.
                        sStateMachineStateChange(s_iMenuRingControl & sf_iMenuDataEntryControlMaskInfo);
                        break;
                }
                s_fMenuRingApparitionAngle = 0;
                s_iMenuRingEntry = 0;
                s_iMenuRingAngle = 0;
                s_iMenuRingControl = 0;
            }
        }

        byte[] lf_a_i8MenuRingData = sf_a2_i8MenuDataRingDefinition[s_iMenuRingCurrent];
        int lf_iMenuEntryCount = lf_a_i8MenuRingData.length - sf_iMenuDataRingOffsetEntry;
        // Entries are spread evenly, 256 / count apart: 51 for five entries and 128 for two.
        int lf_iMenuRingAngleIncrement = 256 / lf_iMenuEntryCount;
        // The radius follows sin(angle / 4): 0 at angle 0, full at 256 and 0 again at 512, so the
        // ring grows and shrinks. Five entries give 31 pixels when fully open.
        int lf_iMenuRingRadius = ((sf_iMenuRingRadiusMin + sf_iMenuRingRadiusAdd * lf_iMenuEntryCount) * sMathSin(s_fMenuRingApparitionAngle >> 2)) >> 8;
        int lf_iMenuRingNameString = lf_a_i8MenuRingData[sf_iMenuDataRingIndexString];
        // The ring title sits 36 pixels above the ring's top: 16 pixels of margin plus 20 for the
        // text.
        int lf_iMenuRingNameY = (s_iMenuRingY - lf_iMenuRingRadius) - sf_iMenuRingEntryMargin - 20;
        // Turning happens only while locked, and each turning frame unlocks for that frame, so
        // keys are ignored until the selected entry reaches the top. The top is angle 0, where x
        // is 64 and y is the ring's top.
        if (l_bMenuRingLocked) {
            // Rotate the ring until the selected entry sits on top.
            int lf_iMenuRingRotateSpeed = lf_iMenuRingAngleIncrement / sf_iMenuRingRotateSteps;
            int lf_iMenuRingAngle = s_iMenuRingAngle + lf_iMenuRingAngleIncrement * s_iMenuRingEntry;
            boolean lf_bMenuEntryOpposite = sMathCos(lf_iMenuRingAngle) <= 0;
            if ((lf_bMenuEntryOpposite && (sMathSin(lf_iMenuRingAngle) < 0))
                    || ((!lf_bMenuEntryOpposite) && (sMathSin(lf_iMenuRingAngle + lf_iMenuRingRotateSpeed) < 0))) {
                s_iMenuRingAngle += lf_iMenuRingRotateSpeed;
                l_bMenuRingLocked = false;
            } else if ((!lf_bMenuEntryOpposite) && (sMathSin(lf_iMenuRingAngle - lf_iMenuRingRotateSpeed) <= 0)) {
                // One more step would pass the top, so the ring angle is set so that the selected
                // entry sits exactly at 0, and the ring stays locked.
                s_iMenuRingAngle -= lf_iMenuRingAngle;
            } else {
                s_iMenuRingAngle -= lf_iMenuRingRotateSpeed;
                l_bMenuRingLocked = false;
            }
        }
        if (lf_iMenuRingNameString >= 0) {
            sMenuTitleDisplayBar(lf_iMenuRingNameY - 5, sf_iMenuTitleBarHeightText);
            sStringDisplayText(lf_iMenuRingNameString, 64, lf_iMenuRingNameY, sf_iDeviceScreenWidth, Graphics.BOTTOM | Graphics.HCENTER, false);
        }
        int lf_iSpriteIndex;
        if (l_bMenuRingLocked) {
            lf_iSpriteIndex = s_iBeatLatchPerfect;
        } else {
            lf_iSpriteIndex = 0;
        }
        // The first pass draws the base sprite under every entry, flashing on the beat only when
        // locked. The second pass draws the entries on top.
        int l_iMenuRingAngle = s_iMenuRingAngle + s_fMenuRingApparitionAngle;
        for (int l_iIndex = 0; l_iIndex < lf_iMenuEntryCount; ++l_iIndex) {
            // Angle 0 is straight up from the ring centre: sine gives the x offset and negated
            // cosine the y offset.
            int lf_iX = 64 + ((lf_iMenuRingRadius * sMathSin(l_iMenuRingAngle)) >> 8);
            int lf_iY = s_iMenuRingY - ((lf_iMenuRingRadius * sMathCos(l_iMenuRingAngle)) >> 8);
            sSpriteDisplay(sf_iSpriteBoardIndexMenu, lf_iSpriteIndex, lf_iX, lf_iY);
            l_iMenuRingAngle += lf_iMenuRingAngleIncrement;
        }
        l_iMenuRingAngle = s_iMenuRingAngle + s_fMenuRingApparitionAngle;
        for (int l_iIndex = 0; l_iIndex < lf_iMenuEntryCount; ++l_iIndex) {
            int lf_iX = 64 + ((lf_iMenuRingRadius * sMathSin(l_iMenuRingAngle)) >> 8);
            int lf_iY = s_iMenuRingY - ((lf_iMenuRingRadius * sMathCos(l_iMenuRingAngle)) >> 8);
            int lf_iMenuEntryAddress = sf_iMenuDataEntryCount * lf_a_i8MenuRingData[sf_iMenuDataRingOffsetEntry + l_iIndex];
            int l_iMenuEntrySprite = sf_a_i8MenuDataEntryDefinition[sf_iMenuDataEntryIndexSprite + lf_iMenuEntryAddress] & 0xff;
            // Self-modifying entries show their current value. The variable's value is added to
            // the sprite index, so value 1 draws the next sprite.
            if ((sf_a_i8MenuDataEntryDefinition[sf_iMenuDataEntryIndexControl + lf_iMenuEntryAddress] & sf_iMenuDataEntryControlMaskType) == 0) {
                l_iMenuEntrySprite += sf_a_i8MenuDataVariable[sf_a_i8MenuDataEntryDefinition[lf_iMenuEntryAddress + sf_iMenuDataEntryIndexVariable] & sf_iMenuDataEntryVariableMaskIndex];
            }
            sSpriteDisplay(sf_iSpriteBoardIndexMenu, l_iMenuEntrySprite, lf_iX, lf_iY);
            l_iMenuRingAngle += lf_iMenuRingAngleIncrement;
        }
        if (!l_bMenuRingLocked) {
            s_a_i16MenuRingMessageAnalysis = null;
            return false;
        }
        int lf_iMenuEntryCurrentIndex = sf_a2_i8MenuDataRingDefinition[s_iMenuRingCurrent][sf_iMenuDataRingOffsetEntry + s_iMenuRingEntry];
        int lf_iMenuEntryCurrentAddress = sf_iMenuDataEntryCount * lf_iMenuEntryCurrentIndex;
        int lf_iMenuEntryControl = sf_a_i8MenuDataEntryDefinition[sf_iMenuDataEntryIndexControl + lf_iMenuEntryCurrentAddress];
        // A message is built once per selection and then reused until something clears it.
        if ((s_a_i16MenuRingMessageAnalysis == null) && ((lf_iMenuEntryControl & sf_iMenuDataEntryControlMaskMessage) != 0)) {
            s_a_i16MenuRingMessageAnalysis = sMenuRingSetMessage(lf_iMenuEntryCurrentIndex);
        }
        sStringDisplayText(sf_a_i8MenuDataEntryDefinition[sf_iMenuDataEntryIndexString + lf_iMenuEntryCurrentAddress] & 0xff,
                64, lf_iMenuRingNameY + 10, sf_iDeviceScreenWidth,
                Graphics.TOP | Graphics.HCENTER, true);
        // Arrow sprites either side of the top entry, at x 48 and 80. Frames 2 and 3 are drawn
        // normally and 4 and 5 on the beat.
        sSpriteDisplay(sf_iSpriteBoardIndexMenu, 2 + (lf_iSpriteIndex << 1), 48,
                s_iMenuRingY - lf_iMenuRingRadius);
        sSpriteDisplay(sf_iSpriteBoardIndexMenu, 3 + (lf_iSpriteIndex << 1), 80,
                s_iMenuRingY - lf_iMenuRingRadius);
        // Back is refused on a root ring, so the root cannot pop an empty stack.
        if ((s_iKeyJustPressed & sf_iKeyMasterFlagBack) != 0) {
            if (s_iMenuRingCurrent != (s_iMenuRingPreviousStack & 0xF)) {
                s_iMenuRingControl = sf_iMenuDataEntryControlTypeLinkMenuBack;
            }
        } else if ((s_iKeyJustPressed & (sf_iKeyMasterFlagAction | sf_iKeyMasterFlagOk)) != 0) {
            // Link entries start the closing animation, and their action runs once the ring has
            // vanished. With the update bit, the variable is written at once, before the ring
            // closes.
            if ((lf_iMenuEntryControl & sf_iMenuDataEntryControlMaskType) != 0) {
                s_iMenuRingControl = lf_iMenuEntryControl;
                if ((lf_iMenuEntryControl & sf_iMenuDataEntryControlMaskUpdate) != 0) {
                    int lf_iMenuEntryVariable = (sf_a_i8MenuDataEntryDefinition[lf_iMenuEntryCurrentAddress + sf_iMenuDataEntryIndexVariable] & 0xff);
                    // Example: a variable byte of 0x35 would write 3 into variable 5, the game
                    // type.
                    sf_a_i8MenuDataVariable[lf_iMenuEntryVariable & sf_iMenuDataEntryVariableMaskIndex] = (byte) (lf_iMenuEntryVariable >>> sf_iMenuDataEntryVariableShiftValue);
                }
            } else {
                // Self-modifying entries cycle their variable from 0 to count - 1, where the count
                // is the low control nibble. With a count of 2, pressing turns 0 into 1 and 1 into
                // 0.
                int lf_iMenuEntryValueIndex = sf_a_i8MenuDataEntryDefinition[lf_iMenuEntryCurrentAddress + sf_iMenuDataEntryIndexVariable]
                        & sf_iMenuDataEntryVariableMaskIndex;
                byte l_i8MenuEntryValue = sf_a_i8MenuDataVariable[lf_iMenuEntryValueIndex];
                ++l_i8MenuEntryValue;
                if (l_i8MenuEntryValue == (lf_iMenuEntryControl & sf_iMenuDataEntryControlMaskInfo)) {
                    l_i8MenuEntryValue = 0;
                }
                // A changed value clears the message, so the next locked frame rebuilds it for the
                // new value.
                if (l_i8MenuEntryValue != sf_a_i8MenuDataVariable[lf_iMenuEntryValueIndex]) {
                    sf_a_i8MenuDataVariable[lf_iMenuEntryValueIndex] = l_i8MenuEntryValue;
                    s_a_i16MenuRingMessageAnalysis = null;
                }
            }
        } else if ((s_iKeyJustPressed & sf_iKeyMasterFlagLeft) != 0) {
            // Left and right wrap around the ring. The new selection makes the ring turn on the
            // following frames.
            if (s_iMenuRingEntry == 0) {
                s_iMenuRingEntry = lf_iMenuEntryCount;
            }
            --s_iMenuRingEntry;
        } else if ((s_iKeyJustPressed & sf_iKeyMasterFlagRight) != 0) {
            ++s_iMenuRingEntry;
            if (s_iMenuRingEntry == lf_iMenuEntryCount) {
                s_iMenuRingEntry = 0;
            }
            // With two entries, the new one sits exactly opposite, where the turning test always
            // picks the same direction. Adding 1 to the angle moves it just past opposite, so
            // right turns the ring the other way from left.
            if (lf_iMenuEntryCount == 2) {
                ++s_iMenuRingAngle;
            }
        }
        return true;
    }

    /**
     * The left soft-key icon is always drawn. The right one is drawn only when back is possible,
     * using the same root test as the key handler.
     */
    private static final void sMenuRingDisplaySoftKeys() {
        sSpriteDisplay(sf_iSpriteBoardIndexMenu, 24 + s_iBeatLatchPerfect, sf_iMenuRingSoftKeyMargin, sf_iDeviceScreenHeight - sf_iMenuRingSoftKeyMargin);
        if (s_iMenuRingCurrent != (s_iMenuRingPreviousStack & 0xF)) {
            sSpriteDisplay(sf_iSpriteBoardIndexMenu, 26 + s_iBeatLatchPerfect, sf_iDeviceScreenWidth - sf_iMenuRingSoftKeyMargin,
                    sf_iDeviceScreenHeight - sf_iMenuRingSoftKeyMargin);
        }
    }

    /**
     * Draws the first page of the analysed message in a box starting at y 1, one line taller than
     * the text. The backdrop is shutter sprite 4 repeated every two pixels.
     */
    private static final void sMenuRingDisplayMessage() {
        if (s_a_i16MenuRingMessageAnalysis == null) {
            return;
        }
        int lf_iHeight = (sStringLongTextGetHeight(s_a_i16MenuRingMessageAnalysis, 0) + 1)
                * 10;
        for (int l_iY = sf_iMenuRingMessageTop; l_iY < sf_iMenuRingMessageTop + lf_iHeight; l_iY += 2) {
            sSpriteDisplay(sf_iSpriteBoardIndexShutter, 4, sf_iMenuRingMessageLeft, l_iY);
        }
        s_oGameGraphics.setColor(0xFFFFFF);
        s_oGameGraphics.drawRect(5, 1, 117,
                lf_iHeight + 1);
        sStringLongTextDisplay(s_a_i16MenuRingMessageAnalysis, 64, sf_iMenuRingMessageTop + (lf_iHeight >> 1),
                0, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static final void sMenuRingFinalize() {
        sSpriteFinalize(sf_iSpriteBoardIndexMenu);
        s_a_i16MenuRingMessageAnalysis = null;
    }

     
    /**
     * Set by the HUD once five combo presses are shown. It doubles score gains until a mistimed
     * press or a hit clears it.
     */
    private static boolean s_bFroggerCrazyStatus;
     
    /**
     * Player position in 8.8 fixed-point map pixels. Its integer part is compared with the camera
     * and with sprite bounds.
     */
    private static int s_fFroggerPositionMapY;
     
    /**
     * Current frame of the player board: 0 to 2 while jumping and 3 when idle. It is also the
     * sprite drawn.
     */
    private static int s_iFroggerAnimationFrame;
     
     
     
    /**
     * Sets up a panel of af_iRowCount text rows plus two, ten pixels each. With bar overlap the
     * height starts at -14, so the bars overlap while it opens. Example: 5 rows give a target
     * height of 70.
     */
    private static final void sMenuReportInitialize(int af_iRowCount, int af_iCenterInitial, int af_iCenterTarget, boolean af_bBarOverlap)
    {
         
        if(af_bBarOverlap)
        {
            s_iMenuReportHeightInitial = -sf_iMenuTitleBarHeightText;
             
        }
         
        else
        {
            s_iMenuReportHeightInitial = 0;
             
        }
         
         
        s_iMenuReportHeightTarget = ( af_iRowCount + 2 ) * 10;
         
         
        s_iMenuReportHeightCurrent = s_iMenuReportHeightInitial;
         
         
        s_iMenuReportCenterInitial = af_iCenterInitial;
         
         
        s_iMenuReportCenterTarget = af_iCenterTarget;
         
         
        s_iMenuReportCenterCurrent = af_iCenterInitial;
         
    }
     
     
     
    /**
     * Draws the panel, a bar above and below it, and optional page arrows. A null text gives a
     * thin blank bar, and text gives a thick bar with the text centred. The clip is left set to
     * the panel so the caller's content is cut to it.
     */
    private static final int sMenuReportDisplay(byte[] af_a_i8TextTop, byte[] af_a_i8TextBottom, boolean af_bTopLeftArrow, boolean af_bTopRightArrow)
    {
         
         
        // Panel top is the centre minus half the current height: centre 65 and height 70 give 30.
        int lf_iTopUseful = s_iMenuReportCenterCurrent - ( s_iMenuReportHeightCurrent >> 1 );
         
         
         
         
         
         
        s_oGameGraphics.setColor( sf_iMenuReportColor );
         
         
        s_oGameGraphics.fillRect( 0 , lf_iTopUseful , sf_iDeviceScreenWidth , s_iMenuReportHeightCurrent );
         
         
         
         
         
         
        final int lf_iBottomBar;
         
        if( af_a_i8TextBottom == null )
        {
            // Each bar is centered half its height away from the panel; a null text gives the
            // thin 8-pixel bar with no label.
            lf_iBottomBar = lf_iTopUseful + s_iMenuReportHeightCurrent + ( sf_iMenuTitleBarHeightEmpty >> 1 );
             
             
            sMenuTitleDisplayBar( lf_iBottomBar , sf_iMenuTitleBarHeightEmpty );
             
             
        }
         
        else
        {
            lf_iBottomBar = lf_iTopUseful + s_iMenuReportHeightCurrent + ( sf_iMenuTitleBarHeightText >> 1 );
             
             
            sMenuTitleDisplayBar( lf_iBottomBar , sf_iMenuTitleBarHeightText );
             
             
            sStringDisplayText( af_a_i8TextBottom , 64 , lf_iBottomBar , sf_iDeviceScreenWidth , Graphics.HCENTER | Graphics.VCENTER , false );
             
             
        }
         
         
         
         
         
         
        final int lf_iTopBar;
         
        if( af_a_i8TextTop == null )
        {
            lf_iTopBar = lf_iTopUseful - ( sf_iMenuTitleBarHeightEmpty >> 1 );
             
             
            sMenuTitleDisplayBar( lf_iTopBar , sf_iMenuTitleBarHeightEmpty );
             
             
        }
         
        else
        {
            lf_iTopBar = lf_iTopUseful - ( sf_iMenuTitleBarHeightText >> 1 );
             
             
            sMenuTitleDisplayBar( lf_iTopBar , sf_iMenuTitleBarHeightText );
             
             
            sStringDisplayText( af_a_i8TextTop , 64 , lf_iTopBar , sf_iDeviceScreenWidth , Graphics.HCENTER | Graphics.VCENTER , false );
             
             
        }
         
         
        if( af_bTopLeftArrow )
        {
             
            sSpriteDisplay( sf_iSpriteBoardIndexMenu , 2 + ( s_iBeatLatchPerfect << 1 ) , 10 , lf_iTopBar );
             
        }
         
         
        if( af_bTopRightArrow )
        {
             
            sSpriteDisplay( sf_iSpriteBoardIndexMenu , 3 + ( s_iBeatLatchPerfect << 1 ) , 118 , lf_iTopBar );
             
        }
         
         
         
         
        // the caller draws the report content inside this clip
        s_oGameGraphics.setClip( 0 , lf_iTopUseful , sf_iDeviceScreenWidth , s_iMenuReportHeightCurrent );
         
         
        // Returns the Y of the first content row, 15 below the panel top. Callers reset the clip
        // to the full screen after drawing their content.
        return ( lf_iTopUseful + 15 );
         
         
    }
     
     
     
     
     
    private static final int sMenuReportDisplay(int af_iStringTopIndex, byte[] af_a_i8TextBottom, boolean af_bTopLeftArrow, boolean af_bTopRightArrow)
    {
        return( sMenuReportDisplay( s_a2_i8Strings[ af_iStringTopIndex ] , af_a_i8TextBottom , af_bTopLeftArrow , af_bTopRightArrow ) );
    }
     
     
     
     
     
    /**
     * Grows the height by 8 and moves the centre by 4 per call, snapping when the next step would
     * pass the target. It returns true only on a call that changed neither, so it returns false on
     * the call that finishes the move.
     */
    private static final boolean sMenuReportOpen()
    {
         
        boolean l_bOpened = false;
         
        if( s_iMenuReportHeightCurrent + sf_iMenuReportSpeedOpen < s_iMenuReportHeightTarget )
        {
             
             
            s_iMenuReportHeightCurrent += sf_iMenuReportSpeedOpen;
             
             
        }
         
        else if( s_iMenuReportHeightCurrent != s_iMenuReportHeightTarget )
        {
             
             
            s_iMenuReportHeightCurrent = s_iMenuReportHeightTarget;
             
             
        }
         
        else
        {
             
             
            l_bOpened = true;
             
             
        }
         
         
         
         
         
         
        boolean l_bMoved = false;
         
        if( s_iMenuReportCenterCurrent + sf_iMenuReportSpeedMove < s_iMenuReportCenterTarget )
        {
             
             
            s_iMenuReportCenterCurrent += sf_iMenuReportSpeedMove;
             
             
        }
         
        else if( s_iMenuReportCenterCurrent - sf_iMenuReportSpeedMove > s_iMenuReportCenterTarget )
        {
             
             
            s_iMenuReportCenterCurrent -= sf_iMenuReportSpeedMove;
             
             
        }
         
        else if( s_iMenuReportCenterCurrent != s_iMenuReportCenterTarget )
        {
            s_iMenuReportCenterCurrent = s_iMenuReportCenterTarget;
             
        }
         
        else
        {
             
             
            l_bMoved = true;
             
             
        }
         
         
        return( l_bOpened & l_bMoved );
         
    }
     
     
     
     
     
    /**
     * Returns true once both the height and the centre equal their initial values. Callers switch
     * state on that result.
     */
    private static final boolean sMenuReportClose()
    {
         
         
        s_iMenuReportHeightCurrent = s_iMenuReportHeightInitial;
         
         
        boolean l_bClosed = false;
         
        if( s_iMenuReportHeightCurrent - sf_iMenuReportSpeedOpen > s_iMenuReportHeightInitial )
        {
             
             
            s_iMenuReportHeightCurrent -= sf_iMenuReportSpeedOpen;
             
             
        }
         
       else if( s_iMenuReportHeightCurrent != s_iMenuReportHeightInitial )
        {
             
             
            s_iMenuReportHeightCurrent = s_iMenuReportHeightInitial;
             
             
        }
         
        else
        {
             
             
            l_bClosed = true;
             
             
        }
         
         
         
         
         
         
        s_iMenuReportCenterCurrent = s_iMenuReportCenterInitial;
         
         
        boolean l_bMoved = false;
         
        if( s_iMenuReportCenterCurrent + sf_iMenuReportSpeedMove < s_iMenuReportCenterInitial )
        {
             
             
            s_iMenuReportCenterCurrent += sf_iMenuReportSpeedMove;
             
             
        }
         
        else if( s_iMenuReportCenterCurrent - sf_iMenuReportSpeedMove > s_iMenuReportCenterInitial )
        {
             
             
            s_iMenuReportCenterCurrent -= sf_iMenuReportSpeedMove;
             
             
        }
         
        else if( s_iMenuReportCenterCurrent != s_iMenuReportCenterInitial )
        {
             
             
            s_iMenuReportCenterCurrent = s_iMenuReportCenterInitial;
             
             
        }
         
        else
        {
             
             
            l_bMoved = true;
             
             
        }
         
         
         
        return( l_bClosed & l_bMoved );
         
    }
     
     
     
     
     
    // start index of each display list: below, 3D (holds Frogger), above
    private static final short[] sf_a_i16StageDisplayListStart = new short[ 3 ];
     
     
    /**
     * Lives left. Awards stop at 9, and game over comes only when a hit finds no crazy state, no
     * energy and 0 lives.
     */
    private static int s_iStageLifeCounter;
     
     
    /**
     * Energy from 0 to 6. Each hit not absorbed by the crazy state removes one, and losing a life
     * refills it.
     */
    private static int s_iStageEnergyCounter;
     
     
    /**
     * Score of the finished stages. The clear screen moves the stage score into it.
     */
    private static int s_iStageScoreTotal;
     
     
    /**
     * Score earned in the current stage.
     */
    private static int s_iStageScoreCurrent;
     
     
    /**
     * Next stage score at which a life is awarded. It rises by 20000 each time.
     */
    private static int s_iStageScoreLifeThreshold;
     
     
    /**
     * Display list storage, three shorts per node: bottom Y, index of the next node and instance
     * address.
     */
    private static short[] s_a_i16StageDisplayList;
     
     
    /**
     * Paged tutorial text shown in stage 0 after mistimed presses, or null.
     */
    private static short[] s_a_i16StageWarningAnalysis;
     
     
    /**
     * Frames left to show the current warning page.
     */
    private static int s_iStageWarningTimer;
     
     
    /**
     * Warning page shown now. It wraps back to 0 after the last page.
     */
    private static int s_iStageWarningPage;
     
     
     
    /**
     * The map is 11 tiles wide. The background drawing loop must visit exactly this many columns
     * per row.
     */
    private static final int sf_iBackgroundMapWidth = 11;
     
    /**
     * Tiles start 2 pixels left of the screen edge.
     */
    private static final int sf_iBackgroundBufferHorizontalOffset = -2;
     
    /**
     * Map height in tiles. A stage row is two tiles, so there are half as many stage rows.
     */
    private static int s_iBackgroundMapHeight;
     
    /**
     * Tile indices at or above these limits hurt the player: the first limit applies while idle,
     * the second while jumping, and the second also blocks sideways moves.
     */
    private static int s_iBackgroundTileLimitOk;
     
    private static int s_iBackgroundTileLimitBad;
     
    /**
     * Tile image of the stage, one 12-pixel tile after another horizontally.
     */
    private static Image s_oBackgroundTiles;
     
    /**
     * Per map cell: a transform code from 0 to 7 and a tile index.
     */
    private static byte[] s_a_i8BackgroundMapTransform;
     
    private static byte[] s_a_i8BackgroundMapTile;
     
    /**
     * Tile rows currently held in the wrapping back buffer, min inclusive and max exclusive.
     * Starting both at 0 forces a full draw.
     */
    private static int s_iBackgroundRowMin;
     
    private static int s_iBackgroundRowMax;
     
    /**
     * Camera row in stage rows of 24 pixels. It starts near the bottom of the map and drops by one
     * per beat.
     */
    private static int s_iBackgroundCamPositionRowInitial;
     
    private static int s_iBackgroundCamPositionRowCurrent;
     
    /**
     * Camera top in map pixels, interpolated within the beat.
     */
    private static int s_iBackgroundCamPositionMapY;
     
     
     
    /**
     * Each foreground object is three bytes: the first sprite of its animation, a byte with the
     * animation length in the low nibble and the frame duration in the high nibble, and a type
     * byte.
     */
    private static final int sf_iForegroundObjectIndexAnimStart = 0;
     
    private static final int sf_iForegroundObjectIndexAnimCharacteristics = 1;
     
    private static final int sf_iForegroundObjectIndexType = 2;
     
    private static final int sf_iForegroundObjectDataCount = 3;
     
    private static final int sf_iForegroundObjectAnimationMaskLength = 15;
     
    private static final int sf_iForegroundObjectAnimationShiftDuration = 4;
     
    /**
     * Type byte: bit 0 back-and-forth, bit 1 loop, bit 2 beat-driven animation, bits 3 and 4 draw
     * layer, bits 5 to 7 collision kind.
     */
    private static final int sf_iForegroundObjectTypeAnimBackAndForth = 1;
     
    private static final int sf_iForegroundObjectTypeAnimLoop = 2;
     
    private static final int sf_iForegroundObjectTypeAnimBeat = 4;
     
    private static final int sf_iForegroundObjectTypeDisplayMask = 24;
     
    private static final int sf_iForegroundObjectTypeDisplayBelow = 0;
     
    private static final int sf_iForegroundObjectTypeDisplayAbove = 8;
     
    private static final int sf_iForegroundObjectTypeDisplay3D = 16;
     
    /**
     * Collision kinds are ordered so that every value up to the third bonus is a bonus, which the
     * collision test relies on.
     */
    private static final int sf_iForegroundObjectTypeCollisionMask = 224;
     
    private static final int sf_iForegroundObjectTypeCollisionNo = 0;
     
    private static final int sf_iForegroundObjectTypeCollisionBonus1 = 32;
     
    private static final int sf_iForegroundObjectTypeCollisionBonus2 = 64;
     
    private static final int sf_iForegroundObjectTypeCollisionBonus3 = 96;
     
    private static final int sf_iForegroundObjectTypeCollisionPlatform = 128;
     
    private static final int sf_iForegroundObjectTypeCollisionEnemy = 160;
     
    /**
     * Result flags of the foreground collision check.
     */
    private static final int sf_iForegroundCollisionFlagBonus = 1;
     
    private static final int sf_iForegroundCollisionFlagPlatform = 2;
     
    private static final int sf_iForegroundCollisionFlagEnemy = 4;
     
    /**
     * Each instance is three ints: a characteristics word, then X and Y in 8.8 fixed point. The
     * positions are set when the instance becomes active.
     */
    private static final int sf_iForegroundInstanceIndexCharacteristics = 0;
     
    private static final int sf_iForegroundInstanceIndexPositionX = 1;
     
    private static final int sf_iForegroundInstanceIndexPositionY = 2;
     
    private static final int sf_iForegroundInstanceDataCount = 3;
     
    /**
     * Characteristics word: state in bits 0-3, move pattern 4-7, animation-off bit 8, frame 9-12,
     * column 13-15, row 16-25, object 26-30, and bit 31 marks the instance removed.
     */
    private static final int sf_iForegroundInstanceMaskState = 15;
     
    private static final int sf_iForegroundInstanceMaskPattern = 240;
     
    private static final int sf_iForegroundInstanceMaskAnimationDisable = 256;
     
    private static final int sf_iForegroundInstanceShiftFrame = 9;
     
    private static final int sf_iForegroundInstanceMaskFrame = 7680;
     
    private static final int sf_iForegroundInstanceShiftColumn = 13;
     
    private static final int sf_iForegroundInstanceMaskColumn = 57344;
     
    private static final int sf_iForegroundInstanceShiftRow = 16;
     
    private static final int sf_iForegroundInstanceMaskRow = 67043328;
     
    private static final int sf_iForegroundInstanceShiftObject = 26;
     
    private static final int sf_iForegroundInstanceMaskObject = 2080374784;
     
    private static final int sf_iForegroundInstanceMaskInstanceDisable = -2147483648;
     
    /**
     * Move patterns, applied once per beat by adding to the characteristics word.
     */
    private static final int sf_iForegroundInstancePatternStatic = 0;
     
    private static final int sf_iForegroundInstancePatternLeftRight = 16;
     
    private static final int sf_iForegroundInstancePatternUpDown = 32;
     
    private static final int sf_iForegroundInstancePatternDown = 48;
     
    private static final int sf_iForegroundInstancePatternDownZigZag = 64;
     
    private static final int sf_iForegroundInstancePatternCircle = 80;
     
    private static final int sf_iForegroundInstanceRowMargin = 0;
     
    /**
     * Instances move 3 pixels per frame toward their cell.
     */
    private static final int sf_fForegroundInstanceSpeedX = 768;
     
    private static final int sf_fForegroundInstanceSpeedY = 768;
     
    /**
     * The boss drum swaps to its replacement object when its row is at most 2 above the player's
     * row, or anywhere below it.
     */
    private static final int sf_iForegroundBossTriggerRow = 2;
     
    /**
     * Object table read from the stage's foreground file.
     */
    private static byte[] s_a_i8ForegroundObject;
     
    /**
     * Object numbers of the boss drum and its replacement, already shifted into the object field,
     * so they compare and merge with characteristics words directly.
     */
    private static int s_iForegroundObjectBossDrum;
     
    private static int s_iForegroundObjectBossDisappear;
     
    /**
     * Instances of the chosen difficulty, three ints each, ordered so that rows ascend with the
     * address.
     */
    private static int[] s_a_iForegroundInstance;
     
    /**
     * Active window of instance addresses, top inclusive and bottom exclusive. It starts empty at
     * the array's end and grows toward lower addresses as the camera rises.
     */
    private static int s_iForegroundTop;
     
    private static int s_iForegroundBottom;
     
     
     
     
     
    /**
     * Loads a stage in dependency order. The background comes first, because its height sets the
     * camera and the player's start row. Then come the foreground instances with their active
     * window and the player, and then the display list, which needs both.
     */
    private final static void sStageInitialize()
    {
         
         
         
         
         
         
        sBackgroundInitialize();
         
         
        sForegroundInitialize();
         
        sForegroundUpdateTopBottom();
         
        sFroggerInitialize();
         
         
        sStageUpdateDisplayList();
         
         
        sHUDInitialize();
         
        sEffectInitialize();
         
         
         
        // Loads the stage's music from the file named after the stage digit. Entering play loads
        // it again and starts it.
        sSoundInitialize( 0 , (char)( '0' + sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage] ) );
         
         
         
         
         
         
        // The stage score restarts at 0, and a life is awarded every 20000 points of it.
        s_iStageScoreCurrent = 0;
         
         
        s_iStageScoreLifeThreshold = sf_iStageScoreLifeThreshold;
         
         
         
         
         
         
        s_iStageEnergyCounter = sf_iFroggerEnergyMax;
         
         
    }
     
     
     
     
     
    /**
     * Spare display-list slots allocated beyond the need, so small growth does not reallocate on
     * every frame.
     */
    private static final int sf_iStageDisplayListExtraAllocation = 10;
     
     
     
     
     
     /**
      * Scores: 10 per jump, 100, 500 and 2500 for the three bonus kinds, 5000 for an all-perfect
      * free-mode clear, and a life every 20000.
      */
     private static final int sf_iStageScoreJump = 10;
     
     
    private static final int sf_iStageScoreBonus1 = 10 * sf_iStageScoreJump;
     
     
    private static final int sf_iStageScoreBonus2 = 50 * sf_iStageScoreJump;
     
     
    private static final int sf_iStageScoreBonus3 = 250 * sf_iStageScoreJump;
     
     
    private static final int sf_iStageScorePerfect = 500 * sf_iStageScoreJump;
     
     
    private static final int sf_iStageScoreLifeThreshold = 2000 * sf_iStageScoreJump;
     
     
    /**
     * Adds points, doubled in the crazy state, and awards at most one life per call. Example: from
     * 19995, adding 10 reaches 20005, which raises the threshold to 40000 and adds a life if there
     * are fewer than 9.
     */
    private final static void sStageUpdateScore(int af_iPoints)
    {
         
         
        if( s_bFroggerCrazyStatus )
        {
             
             
            s_iStageScoreCurrent += af_iPoints << 1;
             
             
        }
         
        else
        {
             
             
            s_iStageScoreCurrent += af_iPoints;
             
             
        }
         
         
         
         
         
        if( s_iStageScoreCurrent >= s_iStageScoreLifeThreshold )
        {
             
             
             
             
             
             
            s_iStageScoreLifeThreshold += sf_iStageScoreLifeThreshold;
             
             
             
             
             
             
            if( s_iStageLifeCounter < 9 )
            {
                 
                 
                s_iStageLifeCounter++;
                 
                 
                sEffectAboveAdd( 120 , 11 );
                 
                 
            }
             
             
        }
         
         
    }
     
     
     
     
     
    /**
     * Rebuilds three linked lists of the player and the active instances, one per draw layer. Each
     * list is sorted by sprite bottom, so lower sprites are drawn later and cover higher ones. It
     * runs after every movement step, so the order follows the positions.
     */
    private final static void sStageUpdateDisplayList()
    {
         
         
         
         
        // each entry holds three shorts: bottom Y, index of the next entry, instance address (-1 for Frogger)
        final int lf_iDisplayListSize = ( s_iForegroundBottom - s_iForegroundTop + 1 ) * 3;
         
        // Reallocated only when too small, with some slack.
        if( cGame.s_a_i16StageDisplayList == null || cGame.s_a_i16StageDisplayList.length < lf_iDisplayListSize )
        {
             
             
            cGame.s_a_i16StageDisplayList = new short[ lf_iDisplayListSize + sf_iStageDisplayListExtraAllocation ];
             
             
        }
         
         
         
         
         
        // The player is always the first node, in the middle (3D) layer, marked by instance
        // address -1.
        final int lf_iFroggerY = ( s_fFroggerPositionMapY >> 8 );
        final int lf_iFroggerBottom = lf_iFroggerY - sSpriteGetAnchorY( sf_iSpriteBoardIndexFrogger , s_iFroggerAnimationFrame ) + sSpriteGetHeight( sf_iSpriteBoardIndexFrogger , s_iFroggerAnimationFrame );
         
        short l_i16DisplayListInsert = 0;
         
         
        sf_a_i16StageDisplayListStart[ 1 ] = l_i16DisplayListInsert;
         
         
        cGame.s_a_i16StageDisplayList[ l_i16DisplayListInsert++ ] = (short)lf_iFroggerBottom;
         
         
        cGame.s_a_i16StageDisplayList[ l_i16DisplayListInsert++ ] = -1;
         
         
        cGame.s_a_i16StageDisplayList[ l_i16DisplayListInsert++ ] = -1;
         
         
        sf_a_i16StageDisplayListStart[ 0 ] = -1;
         
        sf_a_i16StageDisplayListStart[ 2 ] = -1;
         
         
         
         
         
        // Walks the active instances from the bottom address up. Removed instances get no node.
        for( int l_iInstanceAddress = s_iForegroundBottom ; l_iInstanceAddress > s_iForegroundTop ; )
        {
             
             
            l_iInstanceAddress -= sf_iForegroundInstanceDataCount;
             
             
             
             
             
            final int lf_iInstanceCharacteristics = s_a_iForegroundInstance[ l_iInstanceAddress + sf_iForegroundInstanceIndexCharacteristics ];
             
             
            if( ( lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskInstanceDisable ) != 0 )
            {
                 
                 
                continue;
                 
                 
            }
             
             
             
             
             
            final int lf_iObjectAddress = ( ( lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskObject ) >> sf_iForegroundInstanceShiftObject ) * sf_iForegroundObjectDataCount;
             
             
             
             
             
            final int lf_iObjectDisplay = s_a_i8ForegroundObject[ lf_iObjectAddress + sf_iForegroundObjectIndexType ] & sf_iForegroundObjectTypeDisplayMask;
             
             
            final int lf_iObjectStart = s_a_i8ForegroundObject[ lf_iObjectAddress + sf_iForegroundObjectIndexAnimStart ] & 0x00FF;
             
             
            final int lf_iInstanceFrame = ( lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskFrame ) >> sf_iForegroundInstanceShiftFrame;
             
             
            final int lf_iInstanceSprite = lf_iObjectStart + lf_iInstanceFrame;
             
             
             
             
             
            final int lf_iInstanceY = s_a_iForegroundInstance[ l_iInstanceAddress + sf_iForegroundInstanceIndexPositionY ] >> 8;
             
             
            final int lf_iInstanceBottom = lf_iInstanceY - sSpriteGetAnchorY( sf_iSpriteBoardIndexForeground , lf_iInstanceSprite ) + sSpriteGetHeight( sf_iSpriteBoardIndexForeground , lf_iInstanceSprite );
             
             
             
             
             
             
            int lf_iDisplayListIndex;
             
            // The above layer, and any other display value, go to the last list.
            if( lf_iObjectDisplay == sf_iForegroundObjectTypeDisplayBelow )
            {
                 
                 
                lf_iDisplayListIndex = 0;
                 
                 
            }
             
            else if( lf_iObjectDisplay == sf_iForegroundObjectTypeDisplay3D )
            {
                 
                 
                lf_iDisplayListIndex = 1;
                 
                 
            }
             
            else
            {
                 
                 
                lf_iDisplayListIndex = 2;
                 
                 
            }
             
             
             
             
            // insert sorted by bottom Y
            short l_i16ListPrevious = sf_a_i16StageDisplayListStart[ lf_iDisplayListIndex ];
             
             
            // Empty list: the new node becomes the head, and its next is -1.
            if( l_i16ListPrevious == -1 )
            {
                 
                 
                sf_a_i16StageDisplayListStart[ lf_iDisplayListIndex ] = l_i16DisplayListInsert;
                 
                 
            }
             
            else if( lf_iInstanceBottom > cGame.s_a_i16StageDisplayList[ l_i16ListPrevious ] )
            {
                 
                 
                // Walks to the last node whose bottom is above the new one. Equal bottoms insert
                // before the existing node.
                short l_i16ListNext;
                 
                 
                do
                {
                    l_i16ListNext = l_i16ListPrevious;
                     
                     
                    l_i16ListPrevious = cGame.s_a_i16StageDisplayList[ l_i16ListNext + 1 ];
                     
                     
                }
                while( l_i16ListPrevious != -1 && lf_iInstanceBottom > cGame.s_a_i16StageDisplayList[ l_i16ListPrevious ] );
                 
                 
                cGame.s_a_i16StageDisplayList[ l_i16ListNext + 1 ] = l_i16DisplayListInsert;
                 
                 
            }
             
            else
            {
                 
                 
                // Not lower than the head, so the node is inserted as the new head.
                sf_a_i16StageDisplayListStart[ lf_iDisplayListIndex ] = l_i16DisplayListInsert;
                 
                 
            }
             
             
             
             
             
            cGame.s_a_i16StageDisplayList[ l_i16DisplayListInsert++ ] = (short)lf_iInstanceBottom;
             
             
            // l_i16ListPrevious now holds the node that should follow: the old head, the node
            // after the insertion point, or -1.
            cGame.s_a_i16StageDisplayList[ l_i16DisplayListInsert++ ] = l_i16ListPrevious;
             
             
            cGame.s_a_i16StageDisplayList[ l_i16DisplayListInsert++ ] = (short)l_iInstanceAddress;
             
             
        }
         
         
    }
     
     
     
     
     
    /**
     * Draws the background, then the three layers in order (below, 3D, above), each from its head,
     * then the below-effect sprite over everything.
     */
    private final static void sStageDisplayGame()
    {
         
         
        sBackgroundDisplay();
         
         
        for( int l_iListIndex = 0 ; l_iListIndex < 3 ; l_iListIndex++ )
        {
             
            int l_iDisplayListCurrent = sf_a_i16StageDisplayListStart[ l_iListIndex ];
             
            while( l_iDisplayListCurrent != -1 )
            {
                 
                 
                final int lf_iInstanceAddress = cGame.s_a_i16StageDisplayList[ l_iDisplayListCurrent + 2 ];
                 
                 
                if( lf_iInstanceAddress == -1 )
                {
                     
                     
                    sFroggerDisplay();
                     
                     
                }
                 
                else
                {
                     
                     
                    sForegroundDisplay( lf_iInstanceAddress );
                     
                     
                }
                 
                 
                 
                 
                 
                l_iDisplayListCurrent = cGame.s_a_i16StageDisplayList[ l_iDisplayListCurrent + 1 ];
                 
                 
            }
             
        }
         
        sEffectBelowDisplay();
         
    }
     
     
     
     
     
    private static final int sf_iStageWarningArea = 30;
     
    private static final int sf_iStageWarningTimer = 42;
     
    private static final int sf_iStageWarningLeft = 6;
     
    private static final int sf_iStageWarningTop = 6;
     
     
    /**
     * Shows the current tutorial page while its timer runs, taking one frame off per call. The box
     * and the text are sized from the page's line count plus one.
     */
    private final static void sStageDisplayWarning()
    {
         
        if( s_a_i16StageWarningAnalysis == null || s_iStageWarningTimer <= 0 )
        {
             
             
            return;
             
             
        }
         
         
        s_iStageWarningTimer--;
         
         
        final int lf_iHeight = ( sStringLongTextGetHeight( s_a_i16StageWarningAnalysis , s_iStageWarningPage ) + 1 ) * 10;
         
         
         
         
         
         
        for( int l_iY = sf_iStageWarningTop ; l_iY < sf_iStageWarningTop + lf_iHeight ; l_iY += 2 )
        {
            sSpriteDisplay( sf_iSpriteBoardIndexShutter , 4 , sf_iStageWarningLeft , l_iY );
        }
         
         
        s_oGameGraphics.setColor( 0xFFFFFF );
         
        s_oGameGraphics.drawRect( sf_iStageWarningLeft - 1 , sf_iStageWarningLeft - 1 , 117 , lf_iHeight + 1 );
         
         
        sStringLongTextDisplay( s_a_i16StageWarningAnalysis , 64 , sf_iStageWarningLeft + ( lf_iHeight >> 1 ) , s_iStageWarningPage , Graphics.HCENTER | Graphics.VCENTER );
         
         
    }
     
     
     
     
     
     

	/**
	 * Presses in a row that landed exactly on the beat. Mistimed presses and hits reset it.
	 */
	private static int s_iFroggerComboCounter;

	/**
	 * Frame of the last press, accepted or not. The next press is judged by the distance from it.
	 */
	private static int s_iFroggerKeyPressedFrame;

	/**
	 * Whether the last press was well timed. The HUD's indicator uses it.
	 */
	private static boolean s_bFroggerKeyPressedOk;

	/**
	 * Frames of invulnerability left after a hit. It also drives the blinking.
	 */
	private static int s_iFroggerTouchedTimer;

	/**
	 * Target column the player moves toward during the next jump.
	 */
	private static int s_iFroggerPositionColumn;

	/**
	 * Player X in 8.8 fixed point, moved toward the target column during jumps.
	 */
	private static int s_fFroggerPositionMapX;

	/**
	 * True from an action press until the jump animation ends, the only time the player can
	 * collect bonuses.
	 */
	private static boolean s_bFroggerAnimationCatch;

	// Returns flags: 1 = object collected by the tongue, 2 = grounded-only damage, 4 = damage anywhere
	private static final int sStageCheckCollisionsForeground() {
		int l_iCollisionStatusFlags = 0;
		// Collisions use only the player's anchor point, tested against each active instance's
		// sprite rectangle.
		int lf_iFroggerX = s_fFroggerPositionMapX >> 8;
		int lf_iFroggerY = s_fFroggerPositionMapY >> 8;
		// Bonuses are caught at a point above the player by the height of player sprite 5, the
		// sprite drawn during a catch.
		int lf_iFroggerYTongue = lf_iFroggerY - sf_iSpriteBoardInfoFrogger5Height;
		for (int l_iInstanceAddress = s_iForegroundTop; l_iInstanceAddress < s_iForegroundBottom; l_iInstanceAddress += sf_iForegroundInstanceDataCount) {
			int lf_iInstanceCharacteristics = s_a_iForegroundInstance[l_iInstanceAddress + sf_iForegroundInstanceIndexCharacteristics];
			// Top bit marks a destroyed instance
			if ((lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskInstanceDisable) != 0) {
				continue;
			}
			int lf_iObjectAddress = ((lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskObject) >> sf_iForegroundInstanceShiftObject) * sf_iForegroundObjectDataCount;
			byte lf_i8ObjectType = s_a_i8ForegroundObject[lf_iObjectAddress + sf_iForegroundObjectIndexType];
			int lf_iObjectCollision = lf_i8ObjectType & sf_iForegroundObjectTypeCollisionMask;
			// Platforms count only while the player is idle, bonuses only while catching, and
			// enemies always.
			if (lf_iObjectCollision == sf_iForegroundObjectTypeCollisionNo) {
				continue;
			} else if (lf_iObjectCollision == sf_iForegroundObjectTypeCollisionPlatform) {
				if (s_iFroggerAnimationFrame != sf_iFroggerAnimationFrameIdle) {
					continue;
				}
			} else if ((lf_iObjectCollision != sf_iForegroundObjectTypeCollisionEnemy) && (s_bFroggerAnimationCatch == false)) {
				continue;
			}
			int lf_iStart = s_a_i8ForegroundObject[lf_iObjectAddress + sf_iForegroundObjectIndexAnimStart] & 0xFF;
			int lf_iFrame = (lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskFrame) >> sf_iForegroundInstanceShiftFrame;
			int lf_iSprite = lf_iStart + lf_iFrame;
			int lf_iInstanceX = s_a_iForegroundInstance[l_iInstanceAddress + sf_iForegroundInstanceIndexPositionX] >> 8;
			int lf_iInstanceLeft = lf_iInstanceX - sSpriteGetAnchorX(sf_iSpriteBoardIndexForeground, lf_iSprite);
			int lf_iInstanceRight = lf_iInstanceLeft + sSpriteGetWidth(sf_iSpriteBoardIndexForeground, lf_iSprite);
			// Inclusive range, so a player x equal to the right edge still touches.
			if ((lf_iFroggerX < lf_iInstanceLeft) || (lf_iFroggerX > lf_iInstanceRight)) {
				continue;
			}
			int lf_iInstanceY = s_a_iForegroundInstance[l_iInstanceAddress + sf_iForegroundInstanceIndexPositionY] >> 8;
			int l_iInstanceTop = lf_iInstanceY - sSpriteGetAnchorY(sf_iSpriteBoardIndexForeground, lf_iSprite);
			int lf_iInstanceBottom = l_iInstanceTop + sSpriteGetHeight(sf_iSpriteBoardIndexForeground, lf_iSprite);
			int lf_iObjectDisplay = lf_i8ObjectType & sf_iForegroundObjectTypeDisplayMask;
			// For 3D-layer objects only the lowest 12 pixels collide, so touching their upper part
			// does not count.
			if (lf_iObjectDisplay == sf_iForegroundObjectTypeDisplay3D) {
				l_iInstanceTop = sMathMax(l_iInstanceTop, lf_iInstanceBottom - 12);
			}
			if (lf_iObjectCollision <= sf_iForegroundObjectTypeCollisionBonus3) {
				if ((lf_iFroggerYTongue >= l_iInstanceTop) && (lf_iFroggerYTongue <= lf_iInstanceBottom)) {
					l_iCollisionStatusFlags |= sf_iForegroundCollisionFlagBonus;
					// Caught bonuses are marked removed, which also lets the clear screen count
					// them as caught.
					s_a_iForegroundInstance[l_iInstanceAddress + sf_iForegroundInstanceIndexCharacteristics] |= sf_iForegroundInstanceMaskInstanceDisable;
					if (lf_iObjectCollision == sf_iForegroundObjectTypeCollisionBonus1) {
						sStageUpdateScore(sf_iStageScoreBonus1);
					} else if (lf_iObjectCollision == sf_iForegroundObjectTypeCollisionBonus2) {
						sStageUpdateScore(sf_iStageScoreBonus2);
						if (s_iStageEnergyCounter < sf_iFroggerEnergyMax) {
							s_iStageEnergyCounter++;
						}
					} else {
						sStageUpdateScore(sf_iStageScoreBonus3);
						s_iStageEnergyCounter = sf_iFroggerEnergyMax;
					}
					// The effect is placed in screen coordinates, with the camera subtracted.
					sEffectBelowAdd(lf_iInstanceX, lf_iInstanceY - s_iBackgroundCamPositionMapY);
				}
			} else {
				if ((lf_iFroggerY >= l_iInstanceTop) && (lf_iFroggerY <= lf_iInstanceBottom)) {
					if (lf_iObjectCollision == sf_iForegroundObjectTypeCollisionPlatform) {
						l_iCollisionStatusFlags |= sf_iForegroundCollisionFlagPlatform;
					} else {
						l_iCollisionStatusFlags |= sf_iForegroundCollisionFlagEnemy;
					}
				}
			}
		}
		return l_iCollisionStatusFlags;
	}

	private static final void sStageCheckCollisions() {
		// Leaving the top of the map clears the stage before any damage is applied.
		if (s_fFroggerPositionMapY < 0) {
			sStateMachineStateChange(sf_iStateStageCompleted);
			return;
		}
		// The foreground check runs even while invulnerable, so bonuses are still collected during
		// that time.
		int lf_iForegroundCollisionStatusFlags = sStageCheckCollisionsForeground();
		if (s_iFroggerTouchedTimer > 0) {
			s_iFroggerTouchedTimer--;
			return;
		}
		// With no enemy, a platform under the player protects, and otherwise the map tile at the
		// player decides. Example: with limits 20 and 10, tile 15 is safe while idle but hurts
		// mid-jump.
		if ((lf_iForegroundCollisionStatusFlags & sf_iForegroundCollisionFlagEnemy) == 0) {
			if ((lf_iForegroundCollisionStatusFlags & sf_iForegroundCollisionFlagPlatform) != 0) {
				return;
			}
			int lf_iTileX = (s_fFroggerPositionMapX >> 8) / sf_iGameTileSize;
			int lf_iTileY = (s_fFroggerPositionMapY >> 8) / sf_iGameTileSize;
			int lf_iTile = s_a_i8BackgroundMapTile[lf_iTileX + lf_iTileY * sf_iBackgroundMapWidth] & 0xFF;
			int lf_iBackgroundTileLimit = s_iFroggerAnimationFrame == sf_iFroggerAnimationFrameIdle? s_iBackgroundTileLimitOk : s_iBackgroundTileLimitBad;
			if (lf_iTile < lf_iBackgroundTileLimit) {
				return;
			}
		}
		// A hit absorbs, in order: crazy status, one energy, then a life that refills energy to 6.
		// With none left, the game is over.
		s_iFroggerTouchedTimer = sf_iFroggerTouchedTimer;
		// The timer just set gives 42 frames of invulnerability, three 14-frame beats, and the
		// combo restarts.
		s_iFroggerComboCounter = 0;
		if (s_bFroggerCrazyStatus) {
			s_bFroggerCrazyStatus = false;
		} else if (s_iStageEnergyCounter > 0) {
			s_iStageEnergyCounter--;
		} else if (s_iStageLifeCounter > 0) {
			s_iStageLifeCounter--;
			s_iStageEnergyCounter = sf_iFroggerEnergyMax;
		} else {
			sStateMachineStateChange(sf_iStateStageGameOver);
		}
	}

	/**
	 * Applies the rhythm rule to moves. A press counts only if it falls inside the beat window and
	 * comes at least one beat minus the window after the previous press. Example, easy: 14 - 7 = 7
	 * frames apart.
	 */
	private static final void sStageCheckKeys() {
		boolean lf_bKeyPressedOk = (s_iGameFrameCount - s_iFroggerKeyPressedFrame) >= (s_iBeatDuration - sf_a_iBeatDurationAcceptableFrames[sf_a_i8MenuDataVariable[sf_iMenuDataVariableDifficulty]]);
		if ((s_iKeyJustPressed & (sf_iKeyMasterFlagAction | sf_iKeyMasterFlagLeft | sf_iKeyMasterFlagRight)) == 0) {
			// Frames without a press still update readiness, so the HUD can show when the next
			// press may come.
			s_bFroggerKeyPressedOk |= lf_bKeyPressedOk;
			return;
		}
		s_iFroggerKeyPressedFrame = s_iGameFrameCount;
		// Records the press frame whether or not the press succeeds, so rapid pressing keeps
		// restarting the spacing.
		s_bFroggerKeyPressedOk = lf_bKeyPressedOk & s_bBeatLatchAcceptable;
		if (s_bFroggerKeyPressedOk == false) {
			s_iFroggerComboCounter = 0;
			s_bFroggerCrazyStatus = false;
			// Vibration happens only when the vibration setting is 0, at most once per 275 ms, so
			// a 250 ms buzz never overlaps the next.
			if ((sf_a_i8MenuDataVariable[sf_iMenuDataVariableVibration] == 0) && ((System.currentTimeMillis() - s_lPreviousVibrationTime) > 275L)) {
				Main.s_oDisplay.vibrate(sf_iGameVibrationDuration);
				s_lPreviousVibrationTime = System.currentTimeMillis();
			}
			// Within 30 rows of the start, a mistimed press shows the tutorial. If the last page
			// has timed out, the next page is picked, wrapping after the last, and the timer
			// restarts at 42 frames.
			if ((s_a_i16StageWarningAnalysis != null) && (s_iBackgroundCamPositionRowCurrent >= (s_iBackgroundCamPositionRowInitial - sf_iStageWarningArea))) {
				if (s_iStageWarningTimer <= 0) {
					if (s_iStageWarningPage < s_a_i16StageWarningAnalysis[0]) {
						s_iStageWarningPage++;
					} else {
						s_iStageWarningPage = 0;
					}
				}
				s_iStageWarningTimer = sf_iStageWarningTimer;
			}
			return;
		}
		// The combo grows only for presses on the beat frame itself.
		if (s_iBeatLatchPerfect != 0) {
			s_iFroggerComboCounter++;
		}
		// Action starts a catch. Left and right only change the target column, which the next jump
		// moves toward.
		if ((s_iKeyJustPressed & sf_iKeyMasterFlagAction) != 0) {
			s_bFroggerAnimationCatch = true;
		} else if ((s_iKeyJustPressed & sf_iKeyMasterFlagLeft) != 0) {
			s_iFroggerPositionColumn--;
		} else {
			s_iFroggerPositionColumn++;
		}
	}
	/**
	 * Frees the stage. With true, the player board and the HUD stay loaded for the next stage.
	 */
	private static final void sStageFinalize(boolean af_bKeepCommonElements) {
		sBackgroundFinalize();
		sForegroundFinalize();
		if (!af_bKeepCommonElements) {
			sFroggerFinalize();
			sHUDFinalize();
		}
		sSoundFinalize(0);
		s_a_i16StageDisplayList = null;
	}

	/**
	 * Reads the stage's .bkg file: a two-byte map height, the two tile limits, then two bytes per
	 * cell (transform code and tile index), then the tile image.
	 */
	private static final void sBackgroundInitialize() {
		try {
			char lf_cBackgroundFile = (char) ('0' + sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage]);
			InputStream lf_oStream = Main.s_oGame.getClass().getResourceAsStream(new StringBuffer().append("/").append(lf_cBackgroundFile).append(".bkg").toString());
			s_iBackgroundMapHeight = (lf_oStream.read() & 0xFF) << 8;
			s_iBackgroundMapHeight |= lf_oStream.read() & 0xFF;
			s_iBackgroundTileLimitOk = lf_oStream.read() & 0xFF;
			s_iBackgroundTileLimitBad = lf_oStream.read() & 0xFF;
			int lf_iMapSize = sf_iBackgroundMapWidth * s_iBackgroundMapHeight;
			s_a_i8BackgroundMapTransform = new byte[lf_iMapSize];
			s_a_i8BackgroundMapTile = new byte[lf_iMapSize];
			for (int l_iIndex = 0; l_iIndex < lf_iMapSize; l_iIndex++) {
				s_a_i8BackgroundMapTransform[l_iIndex] = (byte) (lf_oStream.read() & 0x07);
				s_a_i8BackgroundMapTile[l_iIndex] = (byte) (lf_oStream.read() & 0xFF);
			}
			// The rest of the file is the tile image
			s_oBackgroundTiles = Image.createImage(lf_oStream);
			lf_oStream.close();
		} catch (IOException lf_eError) {
			System.err.println(new StringBuffer().append("Exception in cGame.sBackgroundInitialize: ").append(lf_eError).toString());
		}
		s_iBackgroundRowMin = 0;
		s_iBackgroundRowMax = 0;
		// The camera starts 7 stage rows above the middle of the map's stage rows. For a 200-tile
		// map that is row 93 and map Y 2232.
		s_iBackgroundCamPositionRowInitial = (s_iBackgroundMapHeight >> 1) - 7;
		s_iBackgroundCamPositionRowCurrent = s_iBackgroundCamPositionRowInitial;
		s_iBackgroundCamPositionMapY = (s_iBackgroundCamPositionRowInitial << 1) * sf_iGameTileSize;
	}

	/**
	 * On each beat frame the camera rises one stage row, stopping at -1. Between beats it glides:
	 * map Y is row × 24 plus count-down × 24 / duration. With duration 14 it goes from row × 24 +
	 * 22 on the beat frame to row × 24 on the beat's last frame.
	 */
	private static final void sBackgroundMove() {
		if ((s_iBeatCountUp == 0) && (s_iBackgroundCamPositionRowCurrent >= 0)) {
			s_iBackgroundCamPositionRowCurrent--;
		}
		s_iBackgroundCamPositionMapY = sMathMax(0, ((s_iBackgroundCamPositionRowCurrent << 1) * sf_iGameTileSize) + (s_iBeatCountDown * sf_iStageRowHeight / s_iBeatDuration));
	}

	/**
	 * Draws the newly visible tile rows into the back buffer, which holds 14 tile rows and wraps,
	 * then copies it to the screen in two parts so the camera's row lands at the top.
	 */
	private static final void sBackgroundDisplay() {
		int l_iRowMin = s_iBackgroundCamPositionMapY / sf_iGameTileSize;
		int l_iRowMax = (s_iBackgroundCamPositionMapY + sf_iDeviceScreenHeight + sf_iGameTileSize - 1) / sf_iGameTileSize;
		// Redraw only the rows that are not yet in the wrapping back buffer
		if ((l_iRowMin != s_iBackgroundRowMin) || (l_iRowMax != s_iBackgroundRowMax)) {
			// When the old and new ranges overlap, only the new part is drawn: rows above when
			// scrolling up, rows below when scrolling down.
			if ((l_iRowMin < s_iBackgroundRowMax) && (l_iRowMax > s_iBackgroundRowMin)) {
				if (l_iRowMin < s_iBackgroundRowMin) {
					l_iRowMax = s_iBackgroundRowMin;
				} else {
					l_iRowMin = s_iBackgroundRowMax;
				}
			}
			int l_iY = (l_iRowMin * sf_iGameTileSize) % sf_iGameBackBufferHeight;
			int l_iTileAddress = l_iRowMin * sf_iBackgroundMapWidth;
			for(int l_iHeight = l_iRowMin; l_iHeight < l_iRowMax; l_iHeight++) {
				// x runs from -2 in 12-pixel steps, one map column per step. The tile address
				// advances with it, so the number of steps must equal the map width.
				for(int l_iX = sf_iBackgroundBufferHorizontalOffset; l_iX < sf_iDeviceScreenWidth - sf_iBackgroundBufferHorizontalOffset; l_iX += sf_iGameTileSize) {
					int l_iTransformedTileOffset = 0;
					// Each transform code selects a fixed extra horizontal offset into the tile
					// image.
					switch(s_a_i8BackgroundMapTransform[l_iTileAddress]) {
						case 1: l_iTransformedTileOffset = 24; break;
						case 2: l_iTransformedTileOffset = 12; break;
						case 3: l_iTransformedTileOffset = 48; break;
						case 4: l_iTransformedTileOffset = 72; break;
						case 5: l_iTransformedTileOffset = 36; break;
						case 6: l_iTransformedTileOffset = 84; break;
						case 7: l_iTransformedTileOffset = 60; break;
						default: l_iTransformedTileOffset = 0;
					}
					s_oGameBackBufferGraphics.setClip(l_iX, l_iY, sf_iGameTileSize, sf_iGameTileSize);
					// The tile image is drawn shifted so that tile n, found n × 12 pixels in,
					// lands in the clipped cell.
					s_oGameBackBufferGraphics.drawImage(s_oBackgroundTiles, (l_iX - (s_a_i8BackgroundMapTile[l_iTileAddress] & 0xFF) * sf_iGameTileSize) - l_iTransformedTileOffset, l_iY, Graphics.TOP | Graphics.LEFT);
					l_iTileAddress++;
				}
				l_iY += sf_iGameTileSize;
				if (l_iY >= sf_iGameBackBufferHeight) {
					l_iY -= sf_iGameBackBufferHeight;
				}
			}
			s_iBackgroundRowMin = l_iRowMin;
			s_iBackgroundRowMax = l_iRowMax;
		}
		// Screen Y of buffer row 0, kept in 0..167. Example: map Y 180 gives 156. The copy ending
		// at 156 puts buffer row 12, which holds map Y 180, at the top of the screen, and the copy
		// starting at 156 continues with buffer row 0, which holds map Y 336.
		int l_iY = -s_iBackgroundCamPositionMapY % sf_iGameBackBufferHeight;
		if (l_iY < 0) {
			l_iY += sf_iGameBackBufferHeight;
		}
		s_oGameGraphics.setClip(0, 0, sf_iDeviceScreenWidth, sf_iDeviceScreenHeight);
		if (l_iY <= sf_iDeviceScreenHeight) {
			s_oGameGraphics.drawImage(s_oGameBackBufferImage, 0, l_iY, Graphics.TOP | Graphics.LEFT);
		}
		s_oGameGraphics.drawImage(s_oGameBackBufferImage, 0, l_iY, Graphics.BOTTOM | Graphics.LEFT);
	}

	private static final void sBackgroundFinalize() {
		s_a_i8BackgroundMapTransform = null;
		s_a_i8BackgroundMapTile = null;
		s_oBackgroundTiles = null;
	}

	/**
	 * Reads the stage's .frg file: an object count and three bytes per object, the two boss object
	 * numbers, then one instance list per difficulty, each a two-byte count followed by four bytes
	 * per instance.
	 */
	private static final void sForegroundInitialize() {
		sSpriteInitialize(sf_iSpriteBoardIndexForeground);
		try {
			char lf_cForegroundFile = (char) ('0' + sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage]);
			InputStream lf_oStream = Main.s_oGame.getClass().getResourceAsStream(new StringBuffer().append("/").append(lf_cForegroundFile).append(".frg").toString());
			int lf_iObjectCount = lf_oStream.read() & 0xFF;
			int lf_iObjectSize = lf_iObjectCount * sf_iForegroundObjectDataCount;
			s_a_i8ForegroundObject = new byte[lf_iObjectSize];
			for (int l_iIndex = 0; l_iIndex < lf_iObjectSize; l_iIndex++) {
				s_a_i8ForegroundObject[l_iIndex] = (byte) (lf_oStream.read() & 0xFF);
			}
			s_iForegroundObjectBossDrum = (lf_oStream.read() & 0xFF) << sf_iForegroundInstanceShiftObject;
			s_iForegroundObjectBossDisappear = (lf_oStream.read() & 0xFF) << sf_iForegroundInstanceShiftObject;
			int l_iDifficulty = sf_a_i8MenuDataVariable[sf_iMenuDataVariableDifficulty];
			int l_iInstanceCount;
			// One instance list per difficulty; skip the lists before the selected one
			while (true) {
				l_iInstanceCount = (lf_oStream.read() & 0xFF) << 8;
				l_iInstanceCount |= lf_oStream.read() & 0xFF;
				if (l_iDifficulty == 0) {
					break;
				}
				l_iDifficulty--;
				// Skips the four-byte records of the lists before the chosen difficulty.
				lf_oStream.skip(l_iInstanceCount << 2);
			}
			int lf_iInstanceSize = l_iInstanceCount * sf_iForegroundInstanceDataCount;
			s_a_iForegroundInstance = new int[lf_iInstanceSize];
			for (int l_iIndex = 0; l_iIndex < lf_iInstanceSize; l_iIndex += sf_iForegroundInstanceDataCount) {
				int l_iCharacteristics = (lf_oStream.read() & 0xFF) << 24;
				l_iCharacteristics |= (lf_oStream.read() & 0xFF) << 16;
				l_iCharacteristics |= (lf_oStream.read() & 0xFF) << 8;
				l_iCharacteristics |= lf_oStream.read() & 0xFF;
				s_a_iForegroundInstance[l_iIndex + sf_iForegroundInstanceIndexCharacteristics] = l_iCharacteristics;
			}
			// The active window starts empty at the end of the array. sForegroundUpdateTopBottom
			// then activates instances near the camera, which needs the lists ordered by row.
			s_iForegroundTop = s_iForegroundBottom = lf_iInstanceSize;
			lf_oStream.close();
		} catch (IOException lf_eError) {
			System.err.println(new StringBuffer().append("Exception in cGame.sForegroundInitialize: ").append(lf_eError).toString());
		}
	}

	/**
	 * Extends the window to lower addresses while the next instance's row is at or below the
	 * camera row, placing each one exactly on its cell. It drops instances from the bottom once
	 * their row is 8 or more below the camera row.
	 */
	private static final void sForegroundUpdateTopBottom() {
		while (s_iForegroundTop > 0) {
			int lf_iInstanceCharacteristics = s_a_iForegroundInstance[(s_iForegroundTop - sf_iForegroundInstanceDataCount) + sf_iForegroundInstanceIndexCharacteristics];
			int lf_iRow = (lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskRow) >> sf_iForegroundInstanceShiftRow;
			if (lf_iRow < s_iBackgroundCamPositionRowCurrent) {
				break;
			}
			s_iForegroundTop -= sf_iForegroundInstanceDataCount;
			int lf_iColumn = (lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskColumn) >> sf_iForegroundInstanceShiftColumn;
			// Column and row to fixed-point position: row 10 gives Y (10 × 512 × 12 + 1536) / 256
			// = 246 pixels, which is 24 per row plus 6.
			int lf_fXExpected = (lf_iColumn << 9) * sf_iGameTileSize + sf_fStageSpriteCenterX;
			int lf_fYExpected = (lf_iRow << 9) * sf_iGameTileSize + sf_fStageSpriteCenterY;
			s_a_iForegroundInstance[s_iForegroundTop + sf_iForegroundInstanceIndexPositionX] = lf_fXExpected;
			s_a_iForegroundInstance[s_iForegroundTop + sf_iForegroundInstanceIndexPositionY] = lf_fYExpected;
		}
		while (s_iForegroundBottom > 0) {
			int lf_iInstanceCharacteristics = s_a_iForegroundInstance[(s_iForegroundBottom - sf_iForegroundInstanceDataCount) + sf_iForegroundInstanceIndexCharacteristics];
			int lf_iRow = (lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskRow) >> sf_iForegroundInstanceShiftRow;
			if (lf_iRow < (s_iBackgroundCamPositionRowCurrent + 8)) {
				break;
			}
			s_iForegroundBottom -= sf_iForegroundInstanceDataCount;
		}
	}
	/**
	 * Writes the current animation frame into the frame bits. Removed or frozen instances are
	 * skipped.
	 */
	private static final void sForegroundAnimate(int af_iInstanceAddress) {
		int l_iInstanceCharacteristics = s_a_iForegroundInstance[af_iInstanceAddress + sf_iForegroundInstanceIndexCharacteristics];
		if ((l_iInstanceCharacteristics & (sf_iForegroundInstanceMaskInstanceDisable | sf_iForegroundInstanceMaskAnimationDisable)) != 0) {
			return;
		}
		int lf_iObjectAddress = ((l_iInstanceCharacteristics & sf_iForegroundInstanceMaskObject) >> sf_iForegroundInstanceShiftObject) * sf_iForegroundObjectDataCount;
		byte lf_i8ObjectType = s_a_i8ForegroundObject[lf_iObjectAddress + sf_iForegroundObjectIndexType];
		int lf_iObjectCharacteristics = s_a_i8ForegroundObject[lf_iObjectAddress + sf_iForegroundObjectIndexAnimCharacteristics] & 0xFF;
		int lf_iObjectAnimationLength = lf_iObjectCharacteristics & sf_iForegroundObjectAnimationMaskLength;
		int lf_iObjectAnimationDuration = lf_iObjectCharacteristics >> sf_iForegroundObjectAnimationShiftDuration;
		// Ping-pong animations play forward then backward
		int lf_iLengthTotal = ((lf_i8ObjectType & sf_iForegroundObjectTypeAnimBackAndForth) != 0) && (lf_iObjectAnimationLength > 2)? ((lf_iObjectAnimationLength - 1) << 1) : lf_iObjectAnimationLength;
		// Example: a back-and-forth animation of length 4 has a cycle of 6, shown as frames 0, 1,
		// 2, 3, 2, 1.
		int l_iFrame;
		if ((lf_i8ObjectType & sf_iForegroundObjectTypeAnimBeat) == 0) {
			l_iFrame = (s_iGameFrameCount / lf_iObjectAnimationDuration) % lf_iLengthTotal;
		} else {
			// Beat-driven animations start again on every beat and advance twice as fast as the
			// count-up.
			l_iFrame = (s_iBeatCountUp * 2) / lf_iObjectAnimationDuration;
			if (l_iFrame >= lf_iLengthTotal) {
				l_iFrame = 0;
			}
		}
		// A non-looping animation that comes back to frame 0 after having left it is frozen
		// instead of restarting.
		if (((lf_i8ObjectType & sf_iForegroundObjectTypeAnimLoop) != 0) || (l_iFrame != 0) || ((l_iInstanceCharacteristics & sf_iForegroundInstanceMaskFrame) == 0)) {
			l_iInstanceCharacteristics &= ~sf_iForegroundInstanceMaskFrame;
			if (l_iFrame < lf_iObjectAnimationLength) {
				l_iInstanceCharacteristics |= l_iFrame << sf_iForegroundInstanceShiftFrame;
			} else {
				l_iInstanceCharacteristics |= (lf_iLengthTotal - l_iFrame) << sf_iForegroundInstanceShiftFrame;
			}
		} else {
			// One-shot animation finished: freeze the instance
			l_iInstanceCharacteristics |= sf_iForegroundInstanceMaskAnimationDisable;
			if ((lf_i8ObjectType & sf_iForegroundObjectTypeAnimBackAndForth) != 0) {
				l_iInstanceCharacteristics &= ~sf_iForegroundInstanceMaskFrame;
			}
		}
		s_a_iForegroundInstance[af_iInstanceAddress + sf_iForegroundInstanceIndexCharacteristics] = l_iInstanceCharacteristics;
	}


	/**
	 * Moves every active, not removed instance. The cell moves by pattern once per beat, the
	 * sprite glides toward the cell every frame, and then the instance is animated.
	 */
	private static final void sForegroundMove() {
		// For each instance
		for (int l_iInstanceAddress = s_iForegroundTop; l_iInstanceAddress < s_iForegroundBottom; l_iInstanceAddress += sf_iForegroundInstanceDataCount) {
			int l_iInstanceCharacteristics = s_a_iForegroundInstance[l_iInstanceAddress + sf_iForegroundInstanceIndexCharacteristics];
			// If instance is dead
			if ((l_iInstanceCharacteristics & sf_iForegroundInstanceMaskInstanceDisable) != 0) {
				// Next
				continue;
			}
			int lf_iRow;
			// Move only on the beat
			if (s_iBeatCountUp == 0) {
				// Get moving pattern
				int lf_iMovingPattern = l_iInstanceCharacteristics & sf_iForegroundInstanceMaskPattern;
				// Switch on moving pattern (0x2000 is one column, 0x10000 one row, 1 one step)
				switch (lf_iMovingPattern) {
				// Left-right adds 8193 (one column plus one state) and then subtracts it again, so
				// the instance alternates between two columns.
				case sf_iForegroundInstancePatternLeftRight:
					if ((l_iInstanceCharacteristics & sf_iForegroundInstanceMaskState) != 0) {
						l_iInstanceCharacteristics -= 8193;
					} else {
						l_iInstanceCharacteristics += 8193;
					}
					break;
				case sf_iForegroundInstancePatternUpDown:
					if ((l_iInstanceCharacteristics & sf_iForegroundInstanceMaskState) != 0) {
						l_iInstanceCharacteristics -= 65537;
					} else {
						l_iInstanceCharacteristics += 65537;
					}
					break;
				case sf_iForegroundInstancePatternDown:
					l_iInstanceCharacteristics += 65536;
					break;
				// Zigzag always adds a row and alternates the column: 73729 is one row plus one
				// column plus one state, and 57343 is one row minus one column minus one state.
				case sf_iForegroundInstancePatternDownZigZag:
					if ((l_iInstanceCharacteristics & sf_iForegroundInstanceMaskState) != 0) {
						l_iInstanceCharacteristics += 57343;
					} else {
						l_iInstanceCharacteristics += 73729;
					}
					break;
				// Circle walks four states: down-right, down-left, up-left, up-right. -57347
				// removes a row, adds a column and subtracts 3 from the state, back to 0. The
				// fields must not overflow, since a carry would spill into the next field.
				case sf_iForegroundInstancePatternCircle:
					switch (l_iInstanceCharacteristics & sf_iForegroundInstanceMaskState) {
					case 0:
						l_iInstanceCharacteristics += 73729;
						break;
					case 1:
						l_iInstanceCharacteristics += 57345;
						break;
					case 2:
						l_iInstanceCharacteristics -= 73727;
						break;
					default:
						l_iInstanceCharacteristics -= 57347;
					}
					break;
				default:
				}
				// Get row
				lf_iRow = (l_iInstanceCharacteristics & sf_iForegroundInstanceMaskRow) >> sf_iForegroundInstanceShiftRow;
				// If boss drum is close to frogger
				if ((l_iInstanceCharacteristics & sf_iForegroundInstanceMaskObject) == s_iForegroundObjectBossDrum) {
					// The test is player row minus drum row at most 2, so it also fires once the
					// drum is below the player.
					if ((s_iFroggerPositionRow - lf_iRow) <= sf_iForegroundBossTriggerRow) {
						// Replace object index
						l_iInstanceCharacteristics &= ~sf_iForegroundInstanceMaskObject;
						l_iInstanceCharacteristics |= s_iForegroundObjectBossDisappear;
					}
				}
				// Store characteristics
				s_a_iForegroundInstance[l_iInstanceAddress + sf_iForegroundInstanceIndexCharacteristics] = l_iInstanceCharacteristics;
			} else {
				// Get row
				lf_iRow = (l_iInstanceCharacteristics & sf_iForegroundInstanceMaskRow) >> sf_iForegroundInstanceShiftRow;
			}
			// Get column
			int lf_iColumn = (l_iInstanceCharacteristics & sf_iForegroundInstanceMaskColumn) >> sf_iForegroundInstanceShiftColumn;
			// Get expected X
			int lf_fXExpected = (lf_iColumn << 9) * sf_iGameTileSize + sf_fStageSpriteCenterX;
			// Get current X
			int l_fXCurrent = s_a_iForegroundInstance[l_iInstanceAddress + sf_iForegroundInstanceIndexPositionX];
			// Move toward expected X
			if (l_fXCurrent + sf_fForegroundInstanceSpeedX < lf_fXExpected) {
				l_fXCurrent += sf_fForegroundInstanceSpeedX;
			} else if ((l_fXCurrent - sf_fForegroundInstanceSpeedX) > lf_fXExpected) {
				l_fXCurrent -= sf_fForegroundInstanceSpeedX;
			} else {
				l_fXCurrent = lf_fXExpected;
			}
			// Set position X
			s_a_iForegroundInstance[l_iInstanceAddress + sf_iForegroundInstanceIndexPositionX] = l_fXCurrent;
			// Get expected Y
			int lf_fYExpected = (lf_iRow << 9) * sf_iGameTileSize + sf_fStageSpriteCenterY;
			// Get current Y
			int l_fYCurrent = s_a_iForegroundInstance[l_iInstanceAddress + sf_iForegroundInstanceIndexPositionY];
			// Move toward expected Y
			if (l_fYCurrent + sf_fForegroundInstanceSpeedY < lf_fYExpected) {
				l_fYCurrent += sf_fForegroundInstanceSpeedY;
			} else if ((l_fYCurrent - sf_fForegroundInstanceSpeedY) > lf_fYExpected) {
				l_fYCurrent -= sf_fForegroundInstanceSpeedY;
			} else {
				l_fYCurrent = lf_fYExpected;
			}
			// Set position Y
			s_a_iForegroundInstance[l_iInstanceAddress + sf_iForegroundInstanceIndexPositionY] = l_fYCurrent;
			// Animate instance
			sForegroundAnimate(l_iInstanceAddress);
		}
	}

	private static final void sForegroundDisplay(int af_iInstanceAddress) {
		// Get instance characteristics
		int lf_iInstanceCharacteristics = s_a_iForegroundInstance[af_iInstanceAddress + sf_iForegroundInstanceIndexCharacteristics];
		// If instance is dead
		if (0 != (lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskInstanceDisable)) {
			// Return
			return;
		}
		// Get object address
		int lf_iObjectAddress = ((lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskObject) >> sf_iForegroundInstanceShiftObject) * sf_iForegroundObjectDataCount;
		// Get first sprite index of object
		int lf_iObjectStart = s_a_i8ForegroundObject[lf_iObjectAddress + sf_iForegroundObjectIndexAnimStart] & 0xFF;
		// Get frame
		int lf_iInstanceFrame = (lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskFrame) >> sf_iForegroundInstanceShiftFrame;
		int lf_iInstanceSprite = lf_iObjectStart + lf_iInstanceFrame;
		// Get background X
		int lf_iInstanceX = s_a_iForegroundInstance[af_iInstanceAddress + sf_iForegroundInstanceIndexPositionX] >> 8;
		// Get background Y
		int lf_iInstanceY = s_a_iForegroundInstance[af_iInstanceAddress + sf_iForegroundInstanceIndexPositionY] >> 8;
		// Display instance
		sSpriteDisplay(sf_iSpriteBoardIndexForeground, lf_iInstanceSprite, lf_iInstanceX, lf_iInstanceY - s_iBackgroundCamPositionMapY);
	}

	private static final void sForegroundFinalize() {
		sSpriteFinalize(sf_iSpriteBoardIndexForeground);
		s_a_i8ForegroundObject = null;
		s_a_iForegroundInstance = null;
	}

	// Default lives per difficulty.
	private static final int[] sf_a_iFroggerLifeCounterDefault = { 4, 2, 0 };
	// Energy
	private static final int sf_iFroggerEnergyMax = 6;
	// Combos
	private static final int sf_iFroggerCrazyLimit = 5;
	// Animation
	private static final int sf_iFroggerTouchedTimer = 42;
	/**
	 * Jump frames 0 to 2 each last 2 frames before the idle frame 3. Frame 4 is the hurt sprite.
	 */
	private static final int sf_iFroggerAnimationFrameDelay = 2;
	private static final int sf_iFroggerAnimationFrameJumpStart = 0;
	private static final int sf_iFroggerAnimationFrameJumpCount = 3;
	private static final int sf_iFroggerAnimationFrameIdle = 3;
	private static final int sf_iFroggerAnimationFrameHurt = 4;
	// Initial position
	private static final int sf_iFroggerInitialColumn = 2;
	private static final int sf_iFroggerInitialRowFromBottom = 2;
	// Speed
	private static final int sf_fFroggerSpeedX = 1024;
	private static final int sf_fFroggerSpeedY = 1024;

	// Map
	private static int s_iFroggerPositionRow;
	// Animation
	private static int s_iFroggerAnimationTimer;

	private static final void sFroggerInitialize() {
		s_iFroggerComboCounter = 0;
		s_bFroggerCrazyStatus = false;
		// Y Key is pre-pressed
		s_bFroggerKeyPressedOk = true;
		s_iFroggerTouchedTimer = 0;
		sSpriteInitialize(sf_iSpriteBoardIndexFrogger);
		s_bFroggerAnimationCatch = false;
		s_iFroggerAnimationTimer = 0;
		s_iFroggerAnimationFrame = sf_iFroggerAnimationFrameIdle;
		// Set initial column
		s_iFroggerPositionColumn = sf_iFroggerInitialColumn;
		// Set initial row
		s_iFroggerPositionRow = (s_iBackgroundMapHeight >> 1) - 1 - sf_iFroggerInitialRowFromBottom;
		// Set initial position
		s_fFroggerPositionMapX = (s_iFroggerPositionColumn << 9) * 12 + 4224;
		// Same column and row to fixed-point mapping as foreground instances, with 4224 and 1536
		// written out.
		s_fFroggerPositionMapY = (s_iFroggerPositionRow << 9) * 12 + 1536;
	}

	/**
	 * Jumps one row when the count-up reaches the window's after-beat limit, so presses earlier in
	 * the window have already set the column for this jump. Each jump scores 10 and restarts the
	 * jump animation.
	 */
	private static final void sFroggerMove() {
		// If beat reaches the acceptable limit
		if (s_iBeatCountUp == s_iBeatLimitAcceptableUp) {
			// Start jump
			s_iFroggerAnimationFrame = sf_iFroggerAnimationFrameJumpStart;
			s_iFroggerPositionRow--;
			// Increment score
			sStageUpdateScore(sf_iStageScoreJump);
			// If frogger, is not idle
		} else if (s_iFroggerAnimationFrame != sf_iFroggerAnimationFrameIdle) {
			// Increment animation timer
			s_iFroggerAnimationTimer++;
			// If time to increment animation frame
			if (s_iFroggerAnimationTimer == sf_iFroggerAnimationFrameDelay) {
				// Reset animation timer
				s_iFroggerAnimationTimer = 0;
				// Increment animation frame
				s_iFroggerAnimationFrame++;
				// If final frame
				if (s_iFroggerAnimationFrame == sf_iFroggerAnimationFrameJumpCount) {
					// Idle frame
					s_iFroggerAnimationFrame = sf_iFroggerAnimationFrameIdle;
					// Catch animation frame frame is not valid any more
					s_bFroggerAnimationCatch = false;
				}
			}
		}
		// Get expected Y
		int lf_fFroggerExpectedPositionMapY = (s_iFroggerPositionRow << 9) * sf_iGameTileSize + sf_fStageSpriteCenterY;
		// Sideways movement happens only while moving up, so a column change takes effect during a
		// jump. A blocked target tile, or leaving the map, undoes the column change, and while
		// invulnerable tiles never block.
		if ((s_fFroggerPositionMapY - sf_fFroggerSpeedY) >= lf_fFroggerExpectedPositionMapY) {
			// Frogger is moving
			s_fFroggerPositionMapY -= sf_fFroggerSpeedY;
			// Get expected X
			int lf_fFroggerExpectedPositionMapX = (s_iFroggerPositionColumn << 9) * sf_iGameTileSize + sf_fStageSpriteCenterX;
			if ((s_fFroggerPositionMapX + sf_fFroggerSpeedX) < lf_fFroggerExpectedPositionMapX) {
				int lf_iTileX = ((s_fFroggerPositionMapX + sf_fFroggerSpeedX) >> 8) / sf_iGameTileSize;
				int lf_iTileY = (s_fFroggerPositionMapY >> 8) / sf_iGameTileSize;
				// If tile is valid
				if ((lf_iTileX < sf_iBackgroundMapWidth) && (lf_iTileY >= 0) && ((s_iFroggerTouchedTimer > 0) || ((s_a_i8BackgroundMapTile[lf_iTileX + lf_iTileY * sf_iBackgroundMapWidth] & 0xFF) < s_iBackgroundTileLimitBad))) {
					s_fFroggerPositionMapX += sf_fFroggerSpeedX;
				} else {
					s_iFroggerPositionColumn--;
				}
			} else if ((s_fFroggerPositionMapX - sf_fFroggerSpeedX) > lf_fFroggerExpectedPositionMapX) {
				int lf_iScreenX = (s_fFroggerPositionMapX - sf_fFroggerSpeedX) >> 8;
				int lf_iTileX = lf_iScreenX / sf_iGameTileSize;
				int lf_iTileY = (s_fFroggerPositionMapY >> 8) / sf_iGameTileSize;
				// If tile is valid
				if ((lf_iScreenX >= 0) && (lf_iTileY >= 0) && ((s_iFroggerTouchedTimer > 0) || ((s_a_i8BackgroundMapTile[lf_iTileX + lf_iTileY * sf_iBackgroundMapWidth] & 0xFF) < s_iBackgroundTileLimitBad))) {
					s_fFroggerPositionMapX -= sf_fFroggerSpeedX;
				} else {
					s_iFroggerPositionColumn++;
				}
				// Movement is complete
			} else {
				s_fFroggerPositionMapX = lf_fFroggerExpectedPositionMapX;
			}
		} else {
			s_fFroggerPositionMapY = lf_fFroggerExpectedPositionMapY;
		}
	}

	private static final void sFroggerDisplay() {
		// Variable
		int lf_iSpriteIndex;

		// Blink while touched
		if (s_bStateAllPurposeBoolean && ((s_iFroggerTouchedTimer & 1) != 0)) {
			// During the first beat after a hit, odd frames show the hurt sprite. Later odd frames
			// hide the player, which makes it blink.
			if (s_iFroggerTouchedTimer < (sf_iFroggerTouchedTimer - s_iBeatDuration)) {
				return;
			}
			lf_iSpriteIndex = sf_iFroggerAnimationFrameHurt;
		} else {
			// Get sprite index
			lf_iSpriteIndex = s_iFroggerAnimationFrame;
			// Display catch effect
			if (s_bFroggerAnimationCatch) {
				sSpriteDisplay(sf_iSpriteBoardIndexFrogger, 5, s_fFroggerPositionMapX >> 8, (s_fFroggerPositionMapY >> 8) - s_iBackgroundCamPositionMapY);
			}
		}
		// Display frogger
		sSpriteDisplay(sf_iSpriteBoardIndexFrogger, lf_iSpriteIndex, s_fFroggerPositionMapX >> 8, (s_fFroggerPositionMapY >> 8) - s_iBackgroundCamPositionMapY);
	}

	private static final void sFroggerFinalize() {
		sSpriteFinalize(sf_iSpriteBoardIndexFrogger);
	}

	private static final void sHUDInitialize() {
		sSpriteInitialize(sf_iSpriteBoardIndexHUD);
	}

	private static final int sf_iHUDColumnStartX = 4;
	private static final int sf_iHUDImageLifeIconWidth = 14;
	private static final int sf_iHUDImageLifeIconHeight = 12;
	private static final int sf_iHUDImageLifeIconPositionX = 105;
	private static final int sf_iHUDImageLifeIconPositionY = 11;
	private static final int sf_iHUDImageLifeCounterPositionX = 120;
	private static final int sf_iHUDImageLifeCounterPositionY = 11;
	private static final int sf_iHUDImageEnergyBarWidth = 35;
	private static final int sf_iHUDImageEnergyBarPositionX = 123;
	private static final int sf_iHUDImageEnergyBarPositionY = 22;
	private static final int sf_iHUDImageScorePositionX = 5;
	private static final int sf_iHUDImageScorePositionYString = 11;
	private static final int sf_iHUDImageScorePositionYNumber = 26;
	private static final int sf_iHUDImageComboStarWidth = 10;
	private static final int sf_iHUDImageComboCrazyHeight = 13;
	private static final int sf_iHUDImageComboMeterPositionY = 139;
	// Effects above
	private static final int sf_iEffectAboveInstanceCountShift = 2;
	private static final int sf_iEffectAboveInstanceCount = 4;
	private static final int sf_iEffectAboveInstanceCountMask = 3;
	private static final int sf_iEffectAboveDataIndexFrame = 0;
	private static final int sf_iEffectAboveDataIndexPositionX = 1;
	private static final int sf_iEffectAboveDataIndexPositionY = 2;
	private static final int sf_iEffectAboveDataCount = 3;

	/**
	 * Draws the timing indicators, score, energy bar, lives, combo meter and the above effects. It
	 * also switches on the crazy state.
	 */
	private static final void sHUDDisplay() {
		// Get current Y key
		int lf_iSpriteIndex;
		int lf_iSpriteY;
		// If Y button is pressed
		if (s_bFroggerKeyPressedOk) {
			// A well-timed state shows sprite 2, or 1 on the beat. Otherwise sprite 0 shakes 2
			// pixels up on odd frames, except in pause.
			lf_iSpriteIndex = 2 - s_iBeatLatchPerfect;
			lf_iSpriteY = 0;
			// Y button is not pressed
		} else {
			if (s_iStateCurrent == sf_iStateStagePause) {
				lf_iSpriteIndex = 0;
				lf_iSpriteY = 0;
			} else {
				// Shake
				lf_iSpriteIndex = 0;
				lf_iSpriteY = -(s_iGameFrameCount & 1) << 1;
			}
		}
		// For each of six columns, top and bottom
		int l_iC = 6;
		while (l_iC-- > 0) {
			// Six indicators 24 pixels apart, along the top and again 126 pixels lower.
			sSpriteDisplay(sf_iSpriteBoardIndexHUD, lf_iSpriteIndex, sf_iHUDColumnStartX + l_iC * 2 * sf_iGameTileSize, lf_iSpriteY);
			sSpriteDisplay(sf_iSpriteBoardIndexHUD, lf_iSpriteIndex, sf_iHUDColumnStartX + l_iC * 2 * sf_iGameTileSize, lf_iSpriteY + 126);
		}
		// Score
		sStringDisplayText(sf_iStringStageScore, sf_iHUDImageScorePositionX, sf_iHUDImageScorePositionYString, sf_iDeviceScreenWidth, Graphics.VCENTER | Graphics.LEFT, false);
		sStringDisplayNumber(s_iStageScoreCurrent, sf_iHUDImageScorePositionX, sf_iHUDImageScorePositionYNumber, Graphics.VCENTER | Graphics.LEFT, false);
		// Energy
		if (s_iBeatLatchPerfect != 0) {
			sSpriteDisplay(sf_iSpriteBoardIndexHUD, 4, sf_iHUDImageEnergyBarPositionX, sf_iHUDImageEnergyBarPositionY);
		}
		sSpriteDisplay(sf_iSpriteBoardIndexHUD, 3, sf_iHUDImageEnergyBarPositionX, sf_iHUDImageEnergyBarPositionY);
		// Width
		short lf_i16EnergyBarWidth = (short) (sf_iHUDImageEnergyBarWidth * (sf_iFroggerEnergyMax - s_iStageEnergyCounter) / sf_iFroggerEnergyMax);
		// Store bar widths in the HUD frame data
		sf_a2_i16SpriteBoardData[sf_iSpriteBoardIndexHUD][5 * sf_iSpriteDataCount + sf_iSpriteDataIndexWidth] = lf_i16EnergyBarWidth;
		// Frame 5's width and anchor x in the HUD data must be written before sprite 5 is
		// drawn, since sprite 5 reads them. Energy 0 gives width 35, 3 gives 17, and 6 gives 0.
		sf_a2_i16SpriteBoardData[sf_iSpriteBoardIndexHUD][5 * sf_iSpriteDataCount + sf_iSpriteDataIndexAnchorX] = (short) (lf_i16EnergyBarWidth + 2);
		sSpriteDisplay(sf_iSpriteBoardIndexHUD, 5, sf_iHUDImageEnergyBarPositionX, sf_iHUDImageEnergyBarPositionY);
		// Life counter
		sSpriteDisplay(sf_iSpriteBoardIndexHUD, 6 + s_iBeatLatchPerfect, sf_iHUDImageLifeIconPositionX, sf_iHUDImageLifeIconPositionY);
		sStringDisplayNumber(s_iStageLifeCounter, sf_iHUDImageLifeCounterPositionX, sf_iHUDImageLifeCounterPositionY, Graphics.HCENTER | Graphics.VCENTER, false);
		// Combos
		// If not crazy
		if (!s_bFroggerCrazyStatus && ((s_iFroggerComboCounter < sf_iFroggerCrazyLimit) || (((s_iGameFrameCount - s_iFroggerKeyPressedFrame) <= (s_iBeatDuration >> 1))))) {
			int l_iSpriteX = 44;
			// For each star
			for (int l_iStar = 0; l_iStar < sf_iFroggerCrazyLimit; l_iStar++) {
				// If star is empty
				if (l_iStar >= s_iFroggerComboCounter) {
					sSpriteDisplay(sf_iSpriteBoardIndexHUD, 8 + s_iBeatLatchPerfect, l_iSpriteX, sf_iHUDImageComboMeterPositionY);
					// Star is full
				} else {
					sSpriteDisplay(sf_iSpriteBoardIndexHUD, 10 + s_iBeatLatchPerfect, l_iSpriteX, sf_iHUDImageComboMeterPositionY);
				}
				l_iSpriteX += sf_iHUDImageComboStarWidth;
			}
			// Crazy
		} else {
			// Stars show until the combo reaches five. Past that, once more than half a beat has
			// passed since the last press, the crazy state starts here and lasts until a mistimed
			// press or a hit clears it.
			s_bFroggerCrazyStatus = true;
			int l_iSpriteX = 64;
			// Shake
			if (s_iStateCurrent != sf_iStateStagePause) {
				l_iSpriteX += s_iGameFrameCount & 1;
			}
			sSpriteDisplay(sf_iSpriteBoardIndexHUD, 12 + s_iBeatLatchPerfect, l_iSpriteX, sf_iHUDImageComboMeterPositionY);
		}
		sSpriteDisplay(sf_iSpriteBoardIndexHUD, 14 + s_iBeatLatchPerfect, sf_iDeviceScreenWidth, sf_iDeviceScreenHeight);
		sEffectAboveDisplay();
	}

	private static final void sHUDFinalize() {
		sSpriteFinalize(sf_iSpriteBoardIndexHUD);
	}

	private static final short[] sf_a_i16EffectAboveData = new short[sf_iEffectAboveInstanceCount * sf_iEffectAboveDataCount];
	private static int s_iEffectBelowFrame;
	private static int s_iEffectBelowPositionX;
	private static int s_iEffectBelowPositionY;
	private static int s_iEffectAboveIndexPush;
	private static int s_iEffectAboveIndexPop;
	// Logo
	private static final int sf_iLogoDisplayBeat = 3;
	private static final int sf_iLogoDisplayTime = 49;
	private static final int sf_iLogoX = 67;

	private static final void sEffectInitialize() {
		// No effect below
		s_iEffectBelowFrame = 4;
		// No effect above
		s_iEffectAboveIndexPush = -1;
	}

	/**
	 * Starts the single below effect at screen coordinates. A new one replaces any that is
	 * running.
	 */
	private static final void sEffectBelowAdd(int af_iX, int af_iY) {
		s_iEffectBelowFrame = 0;
		s_iEffectBelowPositionX = af_iX;
		s_iEffectBelowPositionY = af_iY;
	}

	private static final void sEffectBelowUpdate() {
		// Four visible frames, then 4 marks no effect.
		if (s_iEffectBelowFrame < 4) {
			s_iEffectBelowFrame++;
		}
	}

	private static final void sEffectBelowDisplay() {
		if (s_iEffectBelowFrame < 4) {
			sSpriteDisplay(sf_iSpriteBoardIndexFrogger, 6 + s_iEffectBelowFrame, s_iEffectBelowPositionX, s_iEffectBelowPositionY);
		}
	}

	/**
	 * A four-slot ring of effects, with push set to -1 when empty. Pushing into a full ring drops
	 * the oldest effect.
	 */
	private static final void sEffectAboveAdd(int af_iX, int af_iY) {
		// If no effect is active
		if (s_iEffectAboveIndexPush == -1) {
			s_iEffectAboveIndexPush = s_iEffectAboveIndexPop;
			// Some effect is active
		} else {
			// If pushing an effect over the oldest one
			if (s_iEffectAboveIndexPush == s_iEffectAboveIndexPop) {
				s_iEffectAboveIndexPop = (s_iEffectAboveIndexPop + 1) & sf_iEffectAboveInstanceCountMask;
			}
		}
		int lf_iAddress = s_iEffectAboveIndexPush * sf_iEffectAboveDataCount;
		sf_a_i16EffectAboveData[lf_iAddress + sf_iEffectAboveDataIndexFrame] = 0;
		sf_a_i16EffectAboveData[lf_iAddress + sf_iEffectAboveDataIndexPositionX] = (short) af_iX;
		sf_a_i16EffectAboveData[lf_iAddress + sf_iEffectAboveDataIndexPositionY] = (short) af_iY;
		s_iEffectAboveIndexPush = (s_iEffectAboveIndexPush + 1) & sf_iEffectAboveInstanceCountMask;
	}

	private static final void sEffectAboveDisplay() {
		// If no effect is active
		if (s_iEffectAboveIndexPush == -1) {
			return;
		}
		// Index
		int l_iEffectIndex = s_iEffectAboveIndexPop;
		// While is inside active range
		do {
			int lf_iAddress = l_iEffectIndex * sf_iEffectAboveDataCount;
			l_iEffectIndex = (l_iEffectIndex + 1) & sf_iEffectAboveInstanceCountMask;
			// Get frame
			int lf_iFrame = sf_a_i16EffectAboveData[lf_iAddress + sf_iEffectAboveDataIndexFrame];
			// If visible
			if (lf_iFrame < 7) {
				// Variable
				int lf_iSpriteIndex;
				// Frames go forward, then back
				if (lf_iFrame < 4) {
					lf_iSpriteIndex = 10 + lf_iFrame;
				} else {
					lf_iSpriteIndex = 16 - lf_iFrame;
				}
				// Variables
				int lf_iX;
				int lf_iY;
				// Get position X
				lf_iX = sf_a_i16EffectAboveData[lf_iAddress + sf_iEffectAboveDataIndexPositionX];
				// Get position Y
				lf_iY = sf_a_i16EffectAboveData[lf_iAddress + sf_iEffectAboveDataIndexPositionY];
				// Display effect
				sSpriteDisplay(sf_iSpriteBoardIndexFrogger, lf_iSpriteIndex, lf_iX, lf_iY);
				// Increment frame
				sf_a_i16EffectAboveData[lf_iAddress + sf_iEffectAboveDataIndexFrame] = (short) (lf_iFrame + 1);
				// Invisible
			} else {
				// If whole array has been tracked
				if (l_iEffectIndex == s_iEffectAboveIndexPush) {
					s_iEffectAboveIndexPush = -1;
					return;
				}
				s_iEffectAboveIndexPop = l_iEffectIndex;
			}
			// While is inside active range
		} while (l_iEffectIndex != s_iEffectAboveIndexPush);
	}

	private static final byte[] sf_a_i8LogoColors = { (byte) 0x9C, (byte) 0x00, (byte) 0x10 };

	private static final void sStateLogoEnter() {
		sSpriteInitialize(sf_iSpriteBoardIndexLogo);
		s_iStateAllPurposeInteger = 0;
	}

	private static final void sStateLogoExecute() {
		// Clear screen to white
		s_oGameGraphics.setColor(0xFFFFFF);
		s_oGameGraphics.fillRect(0, 0, sf_iDeviceScreenWidth, sf_iDeviceScreenHeight);
		// Variable
		int lf_iSpriteIndex;
		// If logo text is hidden
		if (s_iStateAllPurposeInteger < 8) {
			// Variables
			int lf_iR;
			int lf_iG;
			int lf_iB;
			// Fade from white to logo color
			lf_iR = 0xFF - ((0xFF - (sf_a_i8LogoColors[0] & 0xFF)) * s_iStateAllPurposeInteger >> 3);
			lf_iG = 0xFF - ((0xFF - (sf_a_i8LogoColors[1] & 0xFF)) * s_iStateAllPurposeInteger >> 3);
			lf_iB = 0xFF - ((0xFF - (sf_a_i8LogoColors[2] & 0xFF)) * s_iStateAllPurposeInteger >> 3);
			s_oGameGraphics.setColor((lf_iR << 16) | (lf_iG << 8) | (lf_iB));
			s_oGameGraphics.fillRect(26, 66, sf_iSpriteBoardInfoLogo0Width, sf_iSpriteBoardInfoLogo0Height);
			lf_iSpriteIndex = 0;
			// Logo text is visible
		} else {
			lf_iSpriteIndex = 1 + s_iBeatLatchPerfect;
		}
		// Display logo
		sSpriteDisplay(sf_iSpriteBoardIndexLogo, lf_iSpriteIndex, sf_iLogoX, 75);
		s_iStateAllPurposeInteger++;
		// If logo time is over
		if (s_iStateAllPurposeInteger > sf_iLogoDisplayTime) {
			sStateMachineStateChange(sf_iStateMenuConfig);
		}
	}

	private static final int sf_iMenuTextReportCenterInitial = 105;
	private static final int sf_iMenuTextReportHighScoresRowCount = 5;
	private static final int sf_iMenuTextReportCenterTarget = 65;
	private static final int sf_iMenuTextReportHelpRowCount = 5;
	private static final int sf_iMenuTextReportHelpMargin = 6;
	private static final int sf_iMenuTextReportHelpWidth = 116;

	// State-machine functions --------------------------------------------------------------------------------------------
	
	
	
	
	
	private static final void sStateLogoExit() {
		sSpriteFinalize(sf_iSpriteBoardIndexLogo);
	}
	
	private static final void sStateMenuConfigEnter() {
		sSaveDataLoad();
		s_oGameBackBufferImage = Image.createImage(sf_iGameBackBufferWidth, sf_iGameBackBufferHeight);
		s_oGameBackBufferGraphics = s_oGameBackBufferImage.getGraphics();
		sShutterInitialize();
		sMenuTitleInitialize();
		sMenuRingInitialize();
		sStringInitialize();
		sSoundInitialize(0, 'n');
	}
	
	private static final void sStateMenuConfigExecute() {
		byte lf_i8Language = sf_a_i8MenuDataVariable[sf_iMenuDataVariableLanguage];
		sMenuTitleDisplayBackground();
		boolean lf_bMenuRingLocked = sMenuRingDisplayEntries();
		sMenuTitleDisplayBorder();
		if (lf_bMenuRingLocked) {
			sMenuRingDisplaySoftKeys();
			sMenuRingDisplayMessage();
		}
		if (lf_i8Language != sf_a_i8MenuDataVariable[sf_iMenuDataVariableLanguage]) {
			sStringInitialize();
		}
		if (s_iMenuRingCurrent == 12) {
			s_iMenuRingY = sf_iMenuRingYMenuConfigSound;
		} else {
			s_iMenuRingY = sf_iMenuRingYMenuConfigLanguage;
		}
	}
	
	private static final void sStateMenuConfigExit() {
		
	}
	
	private static final void sStateMenuSplashEnter() {
		sSoundInitialize(0, 'n');
		sSoundPlay(0, -1);
	}
	
	private static final void sStateMenuSplashExecute() {
		sMenuTitleDisplayBackground();
		sMenuTitleDisplayBorder();
		sMenuTitleDisplayName();
		sStringDisplayText(sf_iStringSplashPressAnyKey, 64, 85, sf_iDeviceScreenWidth, Graphics.TOP | Graphics.HCENTER, false);
		sStringDisplayText(sf_iStringCommonMenuCopyright, 64, 145, 116, Graphics.BOTTOM | Graphics.HCENTER, true);
		if (s_iKeyJustPressed != 0) {
			sStateMachineStateChange(sf_iStateMenuMain);
		}
	}
	
	private static final void sStateMenuSplashExit() {
		
	}
	
	private static final void sStateMenuMainEnter() {
		// Coming back from a text report keeps the title, ring and music as they were, so nothing is
		// rebuilt or restarted.
		if (s_iStatePrevious == sf_iStateMenuText) {
			return;
		}
		sMenuTitleInitialize();
		sMenuRingInitialize();
		if (sSoundGetStatus() < 0) {
			sSoundInitialize(0, 'n');
			sSoundPlay(0, -1);
		}
	}
	
	private static final void sStateMenuMainExecute() {
		sMenuTitleDisplayBackground();
		boolean lf_bMenuRingLocked;
		if (s_iMenuTitleYCurrent != s_iMenuTitleYExpected) {
			lf_bMenuRingLocked = false;
		} else {
			byte lf_i8Language = sf_a_i8MenuDataVariable[sf_iMenuDataVariableLanguage];
			byte lf_i8Sound = sf_a_i8MenuDataVariable[sf_iMenuDataVariableSound];
			byte lf_i8Vibration = sf_a_i8MenuDataVariable[sf_iMenuDataVariableVibration];
			lf_bMenuRingLocked = sMenuRingDisplayEntries();
			if (lf_i8Language != sf_a_i8MenuDataVariable[sf_iMenuDataVariableLanguage]) {
				sStringInitialize();
			}
			if (lf_i8Sound != 0 && sf_a_i8MenuDataVariable[sf_iMenuDataVariableSound] == 0) {
				sSoundInitialize(0, 'n');
				sSoundPlay(0, -1);
			}
			else if (lf_i8Sound == 0 && sf_a_i8MenuDataVariable[sf_iMenuDataVariableSound] != 0)
			{
				sSoundStop();
			}
			if (lf_i8Vibration != 0 && sf_a_i8MenuDataVariable[sf_iMenuDataVariableVibration] == 0 && System.currentTimeMillis() - s_lPreviousVibrationTime > 275)
			{
				Main.s_oDisplay.vibrate(sf_iGameVibrationDuration);
				s_lPreviousVibrationTime = System.currentTimeMillis();
			}
		}
		sMenuTitleDisplayBorder();
		if (lf_bMenuRingLocked) {
			sMenuRingDisplaySoftKeys();
			sMenuRingDisplayMessage();
		}
		if (s_a_i16MenuRingMessageAnalysis == null) {
			sMenuTitleDisplayName();
		}
	}
	
	private static final void sStateMenuMainExit() {
		// When the next state is a text report, the title and music are kept because
		// sStateMenuMainEnter skips its setup on return from it.
		if (s_iStateNext == sf_iStateMenuText) {
			// Let it continue playing.
			return;
		}
		sMenuTitleFinalize();
		sSoundFinalize(0);
	}

	private static final int sf_iStageLoadColorStrips =  0;
	private static final long sf_lStageLoadDuration =  2500;
	private static long s_lStageLoadTimeExit;
	
	
	private static int s_iStagePlayBeatOffset;
	
	private static final byte[] sf_a_i8StageCompletedBonus;
	private static final int sf_iStageCompletedBonusDataObject =  0;
	private static final int sf_iStageCompletedBonusDataTotal =  1;
	private static final int sf_iStageCompletedBonusDataCatch =  2;
	private static final int sf_iStageCompletedBonusDataDisplay =  3;
	private static final int sf_iStageCompletedBonusDataCount =  4;
	
	private static final int sf_iStageCompletedReportRowCount =  6;
	private static final int sf_iStageCompletedReportCenter =  65;
	
	private static final void sStateMenuTextEnter() {
		s_iStateAllPurposeInteger = 0;
		int lf_iReportRowCount;
		switch (sf_a_i8MenuDataVariable[sf_iMenuDataVariableText]) {
			case sf_iMenuTextInstructions:
				s_a_i8StateAllPurposeText = s_a2_i8Strings[sf_iStringMenuInstructions];
				s_a_i16StateAllPurposeTextAnalysis = sStringLongTextAnalyze(sf_iStringMenuInstructionsText, sf_iMenuTextReportHelpWidth, sf_iMenuTextReportHelpRowCount);
				lf_iReportRowCount = sf_iMenuTextReportHelpRowCount;
				break;
			case sf_iMenuTextAbout: {
				s_a_i8StateAllPurposeText = s_a2_i8Strings[sf_iStringMenuAbout];
				byte[] l_a_i8Text = sStringConcatTextText(sf_iStringMenuVersion,
						sStringConvertAscii(s_oGameMIDlet.getAppProperty("MIDlet-Version")), (byte) sf_iStringCodeSpace);
				String lf_sBuild = s_oGameMIDlet.getAppProperty("MIDlet-Build");
				if (lf_sBuild != null) {
					l_a_i8Text = sStringConcatTextText(l_a_i8Text, sf_iStringCommonMenuBuild, (byte) sf_iStringCodeSpace);
					l_a_i8Text = sStringConcatTextText(l_a_i8Text, sStringConvertAscii(lf_sBuild), (byte) sf_iStringCodeSpace);
				}
				l_a_i8Text = sStringConcatTextText(sStringConvertAscii(s_oGameMIDlet.getAppProperty("MIDlet-Name")),
						l_a_i8Text, (byte) sf_iStringCodeCarriageReturn);
				l_a_i8Text = sStringConcatTextText(l_a_i8Text, sf_iStringMenuAboutText, (byte) sf_iStringCodeCarriageReturn);
				s_a_i16StateAllPurposeTextAnalysis = sStringLongTextAnalyze(l_a_i8Text, sf_iMenuTextReportHelpWidth, sf_iMenuTextReportHelpRowCount);
				lf_iReportRowCount = sf_iMenuTextReportHelpRowCount;
				break;
			}
			case sf_iMenuTextEraseData:
				sSaveDataErase();
				s_a_i8StateAllPurposeText = s_a2_i8Strings[sf_iStringMenuEraseData];
				s_a_i16StateAllPurposeTextAnalysis = sStringLongTextAnalyze(sf_iStringMenuEraseConfirmation, sf_iMenuTextReportHelpWidth, sf_iMenuTextReportHelpRowCount);
				lf_iReportRowCount = sStringLongTextGetHeight(s_a_i16StateAllPurposeTextAnalysis, 0);
				// Pop the previous menu ring entry from the stack.
				s_iMenuRingCurrent = s_iMenuRingPreviousStack & 0xf;
				s_iMenuRingPreviousStack >>>= 4;
				break;
			case sf_iMenuTextGetTheGame:
				if (s_sGameGluDemoUrl != null) {
					sMenuTitleFinalize();
					sSoundFinalize(0);
					try {
						// The game ends below whatever the result: with true the MIDlet must exit
						// before the platform serves the request, with false it is served already.
						s_oGameMIDlet.platformRequest(s_sGameGluDemoUrl);
						try {
							Thread.sleep(3000L);
						} catch (Exception e) {
						}
					} catch (Throwable lf_eError) {
						System.err.println(new StringBuffer().append("Exception in cGame.sStateMenuTextEnter: ")
								.append(lf_eError).toString());
					}
					// Current and next are both set to 12, so no enter or exit handler runs for
					// the switch. Title and sound were already released above, and the exit
					// state ends the game here.
					s_iStateCurrent = sf_iStateExit;
					s_iStateNext = sf_iStateExit;
					sStateExitEnter();
					return;
				}
				s_a_i8StateAllPurposeText = s_a2_i8Strings[sf_iStringGluGetTheGame];
				s_a_i16StateAllPurposeTextAnalysis = sStringLongTextAnalyze(sf_iStringGluGetTheGameTextMode1, sf_iMenuTextReportHelpWidth, sf_iMenuTextReportHelpRowCount);
				lf_iReportRowCount = sStringLongTextGetHeight(s_a_i16StateAllPurposeTextAnalysis, 0);
				break;
			case sf_iMenuTextGetMoreGames:
				if (s_sGameGluUpSellUrl != null) {
					sMenuTitleFinalize();
					sSoundFinalize(0);
					try {
						s_oGameMIDlet.platformRequest(s_sGameGluUpSellUrl);
						try {
							Thread.sleep(3000L);
						} catch (Exception e) {
						}
					} catch (Throwable lf_eError) {
						System.err.println(new StringBuffer().append("Exception in cGame.sStateMenuTextEnter: ")
								.append(lf_eError).toString());
					}
					try {
						s_iStateCurrent = sf_iStateExit;
						s_iStateNext = sf_iStateExit;
						sStateExitEnter();
					} catch (Exception e) {
					}
					return;
				}
				s_a_i8StateAllPurposeText = s_a2_i8Strings[sf_iStringGluGetMoreGames];
				s_a_i16StateAllPurposeTextAnalysis = sStringLongTextAnalyze(sf_iStringGluGetMoreGamesText, sf_iMenuTextReportHelpWidth, sf_iMenuTextReportHelpRowCount);
				lf_iReportRowCount = sStringLongTextGetHeight(s_a_i16StateAllPurposeTextAnalysis, 0);
				break;
			default:
				lf_iReportRowCount = sf_iMenuTextReportHighScoresRowCount;
				if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] != sf_iMenuGameTypeFree) {
					s_iStateAllPurposeInteger = -1;
				}
				break;
		}
		sMenuReportInitialize(lf_iReportRowCount, sf_iMenuTextReportCenterInitial, sf_iMenuTextReportCenterTarget, true);
		s_bStateAllPurposeBoolean = false;
	}
	
	private static final void sStateMenuTextExecute() {
		s_iMenuReportHeightCurrent = s_iMenuReportHeightTarget;
		s_iMenuReportCenterCurrent = s_iMenuReportCenterTarget;
		sMenuTitleDisplayBackground();
		sMenuTitleDisplayBorder();
		if (s_a_i16StateAllPurposeTextAnalysis == null) {
			// High score report.
			boolean lf_bFreeMode = sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeFree;
			int l_iY = sMenuReportDisplay(sf_iStringMenuHighScores, null, lf_bFreeMode, lf_bFreeMode);
			int lf_iSpriteIndex;
			if (lf_bFreeMode) {
				lf_iSpriteIndex = 40 + s_iStateAllPurposeInteger;
			} else {
				lf_iSpriteIndex = 14;
			}
			sSpriteDisplay(sf_iSpriteBoardIndexMenu, 0, 20, l_iY + 20);
			sSpriteDisplay(sf_iSpriteBoardIndexMenu, lf_iSpriteIndex, 20, l_iY + 20);
			for (int l_iDifficulty = 0; l_iDifficulty < 3; l_iDifficulty++) {
				sStringDisplayText(sf_iStringMenuDifficulty00 + l_iDifficulty, 50, l_iY, sf_iDeviceScreenWidth, Graphics.VCENTER | Graphics.LEFT, true);
				sStringDisplayNumber(sSaveHighScoreGet(s_iStateAllPurposeInteger, l_iDifficulty), 118, l_iY, Graphics.VCENTER | Graphics.RIGHT, true);
				l_iY += 20;
			}
		} else {
			// Paged long text report.
			byte[] lf_a_i8StringBottom;
			if (s_a_i16StateAllPurposeTextAnalysis[0] == 0) {
				lf_a_i8StringBottom = null;
			} else {
				lf_a_i8StringBottom = sStringConcatNumberNumber(s_iStateAllPurposeInteger + 1,
						s_a_i16StateAllPurposeTextAnalysis[0] + 1, (byte) sf_iStringCodeSlash);
			}
			int lf_iY = sMenuReportDisplay(s_a_i8StateAllPurposeText, lf_a_i8StringBottom,
					s_iStateAllPurposeInteger != 0, s_iStateAllPurposeInteger < s_a_i16StateAllPurposeTextAnalysis[0])
					- 5;
			sStringLongTextDisplay(s_a_i16StateAllPurposeTextAnalysis, sf_iMenuTextReportHelpMargin, lf_iY, s_iStateAllPurposeInteger, Graphics.TOP | Graphics.LEFT);
		}
		s_oGameGraphics.setClip(0, 0, sf_iDeviceScreenWidth, sf_iDeviceScreenHeight);
		if (s_bStateAllPurposeBoolean) {
			if (sMenuReportClose()) {
				sStateMachineStateChange(sf_iStateMenuMain);
			}
			return;
		}
		if (!sMenuReportOpen()) {
			return;
		}
		sSpriteDisplay(sf_iSpriteBoardIndexMenu, 26 + s_iBeatLatchPerfect, sf_iDeviceScreenWidth - sf_iMenuRingSoftKeyMargin, sf_iDeviceScreenHeight - sf_iMenuRingSoftKeyMargin);
		// These keys start the closing animation. The main menu is entered only on a later frame, once
		// sMenuReportClose reports it is done.
		if ((s_iKeyJustPressed & sf_iKeyMasterFlagBack) != 0) {
			s_bStateAllPurposeBoolean = true;
		} else if (s_a_i16StateAllPurposeTextAnalysis != null) {
			if ((s_iKeyJustPressed & sf_iKeyMasterFlagLeft) != 0) {
				if (s_iStateAllPurposeInteger > 0) {
					s_iStateAllPurposeInteger--;
				}
			} else if ((s_iKeyJustPressed & sf_iKeyMasterFlagRight) != 0
					&& s_iStateAllPurposeInteger < s_a_i16StateAllPurposeTextAnalysis[0]) {
				s_iStateAllPurposeInteger++;
			}
		} else if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeFree) {
			// Cycle through the ten high score pages.
			if ((s_iKeyJustPressed & sf_iKeyMasterFlagLeft) != 0) {
				if (s_iStateAllPurposeInteger == 0) {
					s_iStateAllPurposeInteger = sf_iStageCount;
				}
				s_iStateAllPurposeInteger--;
			} else if ((s_iKeyJustPressed & sf_iKeyMasterFlagRight) != 0) {
				s_iStateAllPurposeInteger++;
				if (s_iStateAllPurposeInteger == sf_iStageCount) {
					s_iStateAllPurposeInteger = 0;
				}
			}
		}
	}
	
	private static final void sStateMenuTextExit() {
		s_a_i8StateAllPurposeText = null;
		s_a_i16StateAllPurposeTextAnalysis = null;
	}
	
	private static final void sStateStageLoadEnter() {
		switch (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType]) {
			case sf_iMenuGameTypeStoryStart:
				sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage] = 0;
				// The difficulty indexes a three-entry table, so it must be 0, 1 or
				// 2.
				s_iStageLifeCounter = sf_a_iFroggerLifeCounterDefault[sf_a_i8MenuDataVariable[sf_iMenuDataVariableDifficulty]];
				s_iStageScoreTotal = 0;
				s_iSaveStoryStage = 15;
				sSaveDataSave();
				break;
			case sf_iMenuGameTypeStoryContinue:
				sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage] = (byte)s_iSaveStoryStage;
				sf_a_i8MenuDataVariable[sf_iMenuDataVariableDifficulty] = (byte)s_iSaveStoryDifficulty;
				s_iStageLifeCounter = s_iSaveStoryLifeCounter;
				s_iStageScoreTotal = s_iSaveStoryScoreTotal;
				break;
			case sf_iMenuGameTypeStoryNextUnlock:
				s_a_i8StateAllPurposeText = sStringConcatTextNumber(sf_iStringStageUnlockedPart1, sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage] + 1, (byte) sf_iStringCodeSpace);
				s_a_i8StateAllPurposeText = sStringConcatTextText(s_a_i8StateAllPurposeText, sf_iStringStageUnlockedPart2, (byte) sf_iStringCodeSpace);
				break;
			case sf_iMenuGameTypeFree:
				s_iStageLifeCounter = sf_a_iFroggerLifeCounterDefault[sf_a_i8MenuDataVariable[sf_iMenuDataVariableDifficulty]];
				s_iStageScoreTotal = 0;
				break;
			case sf_iMenuGameTypeDemoStart:
				sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage] = 0;
				sf_a_i8MenuDataVariable[sf_iMenuDataVariableDifficulty] = 0;
				s_iStageLifeCounter = sf_a_iFroggerLifeCounterDefault[0];
				s_iStageScoreTotal = 0;
				break;
		}
		s_iStateAllPurposeInteger = sf_iStageLoadColorStrips;
		s_lStageLoadTimeExit = System.currentTimeMillis() + sf_lStageLoadDuration;
		s_bStateAllPurposeBoolean = true;
	}
	
	private static final void sStateStageLoadExecute() {
		s_oGameGraphics.setColor(0x000000);
		s_oGameGraphics.fillRect(0, 0, sf_iDeviceScreenWidth, sf_iDeviceScreenHeight);
		// Stage names are consecutive strings, one entry per stage index.
		sStringDisplayText(sf_iStringStageName00 + sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage], 64, 75, sf_iDeviceScreenWidth, Graphics.HCENTER | Graphics.VCENTER, false);
		if (s_a_i8StateAllPurposeText != null) {
			sStringDisplayText(s_a_i8StateAllPurposeText, 64, 140, sf_iDeviceScreenWidth, Graphics.BOTTOM | Graphics.HCENTER, true);
		}
		switch (s_iStateAllPurposeInteger) {
			case 0:
				s_iStateAllPurposeInteger = sf_iStageLoadColorStrips + 1;
				break;
			case 1:
				sStageInitialize();
				System.gc();
				s_iStateAllPurposeInteger = sf_iStageLoadColorStrips + 2;
				break;
			case 2:
				if (System.currentTimeMillis() >= s_lStageLoadTimeExit) {
					s_iStateAllPurposeInteger = sf_iStageLoadColorStrips + 3;
				}
				break;
			default:
				// Enter sets the boolean to true, so after the shutter this goes to play unless
				// something else cleared it.
				sShutterDisplay(4);
				if (s_bStateAllPurposeBoolean) {
					sStateMachineStateChange(sf_iStateStagePlay);
				} else {
					s_iShutterStatus = 0;
					sStateMachineStateChange(sf_iStateStagePause);
				}
		}
	}
	
	private static final void sStateStageLoadExit() {
		s_a_i8StateAllPurposeText = null;
		s_iStagePlayBeatOffset = 0;
	}
	
	private static final void sStateStagePlayEnter() {
		sBeatInitialize(sf_iBeatRateGame);
		s_iStateAllPurposeInteger = 4;
		s_bStateAllPurposeBoolean = false;
		sSoundInitialize(0, (char)('0' + sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage]));
		sSoundPlay(0, -1);
		if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage] == 0) {
			s_a_i16StageWarningAnalysis = sStringLongTextAnalyze(sf_iStringStageTutorial, 104, 100);
			s_iStageWarningTimer = 0;
		}
	}
	
	private static final void sStateStagePlayExecute() {
		if (s_iStateAllPurposeInteger == 1 && (s_iBeatCountUp == s_iStagePlayBeatOffset)) {
			s_bStateAllPurposeBoolean = true;
		}
		
		if (s_bStateAllPurposeBoolean) {
			sStageCheckKeys();
			sBackgroundMove();
			sForegroundUpdateTopBottom();
			sForegroundMove();
			sFroggerMove();
			sEffectBelowUpdate();
			sStageCheckCollisions();
			sStageUpdateDisplayList();
		}
		sStageDisplayGame();
		sHUDDisplay();
		sStageDisplayWarning();
		// Count-down before play starts.
		if (s_iStateAllPurposeInteger > 0) {
			int lf_iSpriteIndex;
			if (s_iStateAllPurposeInteger == 1) {
				lf_iSpriteIndex = 38 + 12;
			} else {
				lf_iSpriteIndex = 38 + s_iStateAllPurposeInteger;
			}
			sSpriteDisplay(sf_iSpriteBoardIndexMenu, lf_iSpriteIndex, 64, 75);
			if (s_iBeatCountDown == 0) {
				--s_iStateAllPurposeInteger;
			}
		}
		if ((s_iKeyJustPressed & sf_iKeyMasterFlagBack) != 0) {
			sStateMachineStateChange(sf_iStateStagePause);
		}
		if (s_bDebug) {
			if ((s_iKeyJustPressed & sf_iKeyFlagStar) != 0) {
				sStateMachineStateChange(sf_iStateStageCompleted);
			} else
			if ((s_iKeyJustPressed & sf_iKeyFlagPound) != 0) {
				s_iStageLifeCounter = 0;
				s_iStageEnergyCounter = 0;
			} else {
				if (s_bStateAllPurposeBoolean) {
					if ((s_iKeyPressed & sf_iKeyFlagNum0) != 0) {
						--s_iBackgroundCamPositionRowCurrent;
						--s_iFroggerPositionRow;
						s_iFroggerTouchedTimer = sf_iFroggerTouchedTimer;
						s_fFroggerPositionMapY -= sf_iStageRowHeight << 8;
					}
				}
			}
		}
	}
	
	private static final void sStateStagePlayExit() {
		sSoundStop();
		if (s_bStateAllPurposeBoolean) {
			s_iStagePlayBeatOffset = s_iBeatCountUp;
		}
		sBeatInitialize(sf_iBeatRateMenu);
		s_a_i16StageWarningAnalysis = null;
	}
	
	private static final void sStateStagePauseEnter() {
		sMenuRingInitialize();
	}
	
	private static final void sStateStagePauseExecute() {
		sShutterDisplay(4);
		if (sMenuRingDisplayEntries()) {
			sMenuRingDisplaySoftKeys();
			sMenuRingDisplayMessage();
		}
		if (s_iMenuRingCurrent == 1 || s_iMenuRingCurrent == 9 || s_iMenuRingCurrent == 15 || s_iMenuRingCurrent == 14) {
			s_iMenuRingY = sf_iMenuRingYStagePauseBinaryChoice;
		} else {
			s_iMenuRingY = sf_iMenuRingYStagePause;
		}
	}
	
	private static final void sStateStagePauseExit() {
		// Returning to play keeps the stage. Any other destination releases it.
		if (s_iStateNext != sf_iStateStagePlay) {
			sStageFinalize(false);
		}
	}
	
	// Static array allocations.
	static {
	sf_a_i8StageCompletedBonus = new byte[sf_iStageCompletedBonusDataCount * 3];
	}
	
	
	
	// --------------------------------------------------------------------------
	// State - Manager - StateHelper: Stage - Done
	
	private static final int			sf_iStageCompletedReportTransferSpeed = 511;

	private static final void sStateStageCompletedEnter() {

		// collect foreground object data
		for (int l_iBonusType = 0; l_iBonusType < 3; l_iBonusType++) {
			sf_a_i8StageCompletedBonus[l_iBonusType + sf_iStageCompletedBonusDataObject * 3] = -1;
			sf_a_i8StageCompletedBonus[l_iBonusType + sf_iStageCompletedBonusDataTotal * 3] = sf_a_i8StageCompletedBonus[l_iBonusType + sf_iStageCompletedBonusDataCatch * 3] = sf_a_i8StageCompletedBonus[l_iBonusType + sf_iStageCompletedBonusDataDisplay * 3] = 0;
		}
		for (int l_iInstanceAddress = s_a_iForegroundInstance.length; l_iInstanceAddress != 0;) {
			l_iInstanceAddress -= sf_iForegroundInstanceDataCount;
			
			int lf_iInstanceCharacteristics = s_a_iForegroundInstance[l_iInstanceAddress + sf_iForegroundInstanceIndexCharacteristics];
			int lf_iObjectAddress = ((lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskObject) >> sf_iForegroundInstanceShiftObject) * sf_iForegroundObjectDataCount;
			
			// if bonus
			int lf_iObjectCollision = s_a_i8ForegroundObject[lf_iObjectAddress + sf_iForegroundObjectIndexType] & sf_iForegroundObjectTypeCollisionMask;
			int lf_iBonusType;
			if (lf_iObjectCollision == sf_iForegroundObjectTypeCollisionBonus1) {
				lf_iBonusType = 0;
			}
			else if (lf_iObjectCollision == sf_iForegroundObjectTypeCollisionBonus2) {
				lf_iBonusType = 1;
			}
			else if (lf_iObjectCollision == sf_iForegroundObjectTypeCollisionBonus3) {
				lf_iBonusType = 2;
			}
			else {
				
				// next
				continue;
			}
			
			// set bonus instance
			sf_a_i8StageCompletedBonus[lf_iBonusType + sf_iStageCompletedBonusDataObject * 3] = (byte)lf_iObjectAddress;
			sf_a_i8StageCompletedBonus[lf_iBonusType + sf_iStageCompletedBonusDataTotal * 3]++;
			if ((lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskInstanceDisable) != 0) {
				sf_a_i8StageCompletedBonus[lf_iBonusType + sf_iStageCompletedBonusDataCatch * 3]++;
			}
		}

		sMenuReportInitialize(sf_iStageCompletedReportRowCount, sf_iStageCompletedReportCenter, sf_iStageCompletedReportCenter, false);
 
		// set the current sub-state
		if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] != sf_iMenuGameTypeDemoStart) {
			s_iStateAllPurposeInteger = 0;
		}
		else {
			s_iStateAllPurposeInteger = 2;
		}
		sSoundInitialize(1, 'm');
		sSoundPlay(1, 1);

		}

	private static final void sStateStageCompletedExecute() {
		s_iMenuReportHeightCurrent = s_iMenuReportHeightTarget;
		s_iMenuReportCenterCurrent = s_iMenuReportCenterTarget;
		
		sShutterDisplay(4);

		if (s_iStateAllPurposeInteger < 2) {
			s_iBeatLatchPerfect = 0;
		}

	
		int l_iY = sMenuReportDisplay(sf_iStringStageClear, sStringConcatTextNumber(sf_iStringStageScoreTotal, s_iStageScoreTotal, (byte) sf_iStringCodeSpace), false, false);
		boolean l_bUpdateCount = sMenuReportOpen();

		
		// display bonus statistics
		int l_iBonusPerfectCount = 0;
		for (int l_iBonusType = 0; l_iBonusType < 3;) {
			int lf_iBonusAddress = sf_a_i8StageCompletedBonus[l_iBonusType + sf_iStageCompletedBonusDataObject * 3];
			if (lf_iBonusAddress != -1) {
				int lf_iBonusSprite = (s_a_i8ForegroundObject[lf_iBonusAddress + sf_iForegroundObjectIndexAnimStart] & 0xff);
				
				// get ratio
				byte lf_i8BonusTotal = sf_a_i8StageCompletedBonus[l_iBonusType + sf_iStageCompletedBonusDataTotal * 3];
				byte l_i8BonusDisplay = sf_a_i8StageCompletedBonus[l_iBonusType + sf_iStageCompletedBonusDataDisplay * 3];
				
				// get text
				byte[] lf_a_i8Text;
				if (l_i8BonusDisplay == lf_i8BonusTotal) {
					lf_a_i8Text = s_a2_i8Strings[sf_iStringStagePerfect];
					l_iBonusPerfectCount++;
				}
				else {
					lf_a_i8Text = sStringConcatNumberNumber(l_i8BonusDisplay, lf_i8BonusTotal, (byte) sf_iStringCodeSlash);
					
					if (l_bUpdateCount && l_i8BonusDisplay < sf_a_i8StageCompletedBonus[l_iBonusType + sf_iStageCompletedBonusDataCatch * 3]) {
						l_bUpdateCount = false;
						
						l_i8BonusDisplay++;
						sf_a_i8StageCompletedBonus[l_iBonusType + sf_iStageCompletedBonusDataDisplay * 3] = l_i8BonusDisplay;
						if (l_i8BonusDisplay == lf_i8BonusTotal) {
							
							sEffectAboveAdd(40 + 49, l_iY);
							// Because types fill in order, a count of 2 here means this tick
							// completed the third type. The reward therefore fires once: 5000
							// points in free mode, otherwise one life, up to 9.
							if (l_iBonusPerfectCount == 2) {
								if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeFree) {
									
									// bonus score
									s_iStageScoreTotal += sf_iStageScorePerfect;
									sEffectAboveAdd(40 + 49,  l_iY +20);
								}
								else if (s_iStageLifeCounter < 9) {
									s_iStageLifeCounter++;
									
									sEffectAboveAdd(25 + 125 - 30, l_iY + 20);
								}
							}
						}
					}
				}
				
				// display bonus icon and ratio
				sSpriteDisplay(sf_iSpriteBoardIndexForeground, lf_iBonusSprite, 40 - 1, l_iY);
				sStringDisplayText(lf_a_i8Text, 40 + 49, l_iY, 64, Graphics.HCENTER | Graphics.VCENTER, true);
			}
			l_iBonusType++;
			l_iY += 20;
		}


		// display score
		l_iY--;
		sStringDisplayText(sStringConcatTextNumber(sf_iStringStageScore, s_iStageScoreCurrent, (byte) sf_iStringCodeSpace), 6 - 1, l_iY, sf_iDeviceScreenWidth, Graphics.VCENTER | Graphics.LEFT, true);
		// Free mode shows the all-perfect text in place of the life counter.
		if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] != sf_iMenuGameTypeFree) {
			sSpriteDisplay(sf_iSpriteBoardIndexHUD, 6, sf_iHUDImageLifeIconPositionX, l_iY);
			sStringDisplayNumber(s_iStageLifeCounter, sf_iHUDImageLifeCounterPositionX, l_iY, Graphics.VCENTER | Graphics.HCENTER, true);
			
		}
		
		else if (l_iBonusPerfectCount == 3) {
			sStringDisplayText(sf_iStringCommonStageBonus, 40+49, l_iY, sf_iDeviceScreenWidth, Graphics.HCENTER | Graphics.VCENTER, true);
		}

		
		if (l_bUpdateCount) {
			if (s_iStageScoreCurrent > 0) {
				l_bUpdateCount = false;

				if (s_iStageScoreCurrent > sf_iStageCompletedReportTransferSpeed) {
					s_iStageScoreTotal += sf_iStageCompletedReportTransferSpeed;
					s_iStageScoreCurrent -= sf_iStageCompletedReportTransferSpeed;
				}
				else {
					s_iStageScoreTotal += s_iStageScoreCurrent;
					s_iStageScoreCurrent = 0;
				}
			}
		}

		
		// manage effects
		s_oGameGraphics.setClip(0, 0, sf_iDeviceScreenWidth, sf_iDeviceScreenHeight);
		sEffectAboveDisplay();
		
		
		if (!l_bUpdateCount) {
			return;
		}
		
		if (s_iStateAllPurposeInteger == 0) {
			
			// update statistics for next level
			int lf_iStage;
			// Free mode keeps a high score for each stage. Story play uses the shared -1 entry.
			if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeFree) {
				lf_iStage = sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage];
			}
			else {
				lf_iStage = -1;
				
				// save recovery
				s_iSaveStoryDifficulty = sf_a_i8MenuDataVariable[sf_iMenuDataVariableDifficulty];
				s_iSaveStoryLifeCounter = s_iStageLifeCounter;
				s_iSaveStoryStage = sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage];
				s_iSaveStoryScoreTotal = s_iStageScoreTotal;
				// Stages run from 0 to 9. Finishing stage 9 sets the story end, which leads to
				// the ending.
				if (++s_iSaveStoryStage < sf_iStageCount) {
					
					// update current
					sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage] = (byte) s_iSaveStoryStage;
					if (s_iSaveStoryDifficulty <= 0 || s_iSaveStoryStage < sMenuRingGetEntryControl(32)) {
						
						// success - don't give bonus
						sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] = sf_iMenuGameTypeStoryNextNormal;
					}
					else {
						
						// success - grant bonus, update level and difficulty
						sMenuRingSetEntryControl(32, s_iSaveStoryStage + 1);
						sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] = sf_iMenuGameTypeStoryNextUnlock;
					}
				}
				else {
					
					// last stage - finished
					sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] = sf_iMenuGameTypeStoryEnd;
				}
			}
			

		
			// A new high score goes through sub-state 1 so the save happens. Story play also
			// always saves. Free mode with no record skips straight to waiting for a key.
			if (s_iStageScoreTotal > sSaveHighScoreGet(lf_iStage, sf_a_i8MenuDataVariable[sf_iMenuDataVariableDifficulty])) {
				sSaveHighScoreSet(lf_iStage, sf_a_i8MenuDataVariable[sf_iMenuDataVariableDifficulty], s_iStageScoreTotal);
				s_a_i8StateAllPurposeText = sStringConcatTextText(sf_iStringStageNewRecord, sf_iStringStageDataSaved, (byte) sf_iStringCodeCarriageReturn);
				s_iStateAllPurposeInteger = 1;
			}
			else {
				if (lf_iStage == -1) {
					s_a_i8StateAllPurposeText = s_a2_i8Strings[sf_iStringStageDataSaved];
					s_iStateAllPurposeInteger = 1;
				}
				else {
					s_iStateAllPurposeInteger = 2;
				}
			}
			return;
		}
		else if (s_iStateAllPurposeInteger == 1) {
			

			// update save data
			sSaveDataSave();

			s_iStateAllPurposeInteger = 2;
		}
		
		if (s_a_i8StateAllPurposeText != null) {
			// display notifications
			sStringDisplayText(s_a_i8StateAllPurposeText, sf_iDeviceScreenWidth >> 1, (sf_iDeviceScreenHeight + l_iY + 10 + 14) >> 1, sf_iDeviceScreenWidth, Graphics.VCENTER | Graphics.HCENTER, true);
		}
		
		if (s_iStateAllPurposeInteger == 2) {
			
			// display beat
			sSpriteDisplay(sf_iSpriteBoardIndexMenu, 24 + s_iBeatLatchPerfect, sf_iMenuRingSoftKeyMargin, sf_iDeviceScreenHeight - sf_iMenuRingSoftKeyMargin);
			
	
			// Only the left soft key leaves the report.
			if ((s_iKeyJustPressed & sf_iKeyMasterFlagOk) == 0) {
				return;
			}
			s_iStateAllPurposeInteger = 3;
		}


		// change state
		sShutterDisplay(4);
		// Free mode goes back to the main menu. A demo start becomes a demo end and goes to the
		// story text, as does the story end. Every other mode loads the next stage.
		if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeFree) {
			sStateMachineStateChange(sf_iStateMenuMain);
		}
		else if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeDemoStart) {
			sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] = sf_iMenuGameTypeDemoEnd;
			sStateMachineStateChange(sf_iStateStageStory);
		}
		
		else if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeStoryEnd) {
			sStateMachineStateChange(sf_iStateStageStory);
		}

		else {
			sStateMachineStateChange(sf_iStateStageLoad);
		}
	}

	private static final void sStateStageCompletedExit() {
		sSoundFinalize(1);
	
		sStageFinalize(s_iStateNext == sf_iStateStageLoad);
		
		s_a_i8StateAllPurposeText = null;
	}

	
	// --------------------------------------------------------------------------
	// State - Manager - StateHelper: Stage - Game Over


	private static final void sStateStageGameOverEnter() {
		

		// Sub-states: 0 runs the shutter, 1 draws one plain frame, 2 waits for the left soft key,
		// and 3 leaves.
		s_iStateAllPurposeInteger = 0;
		sSoundInitialize(1, 'l');
		sSoundPlay(1, 1);

		}

	private static final void sStateStageGameOverExecute() {
		
		if (s_iStateAllPurposeInteger == 0) {
			
			// shutter
			sShutterDisplay(4);
			
			s_iStateAllPurposeInteger++;
		}
		else {
			
			// clear background to black
			s_oGameGraphics.setColor(0);
			s_oGameGraphics.fillRect(0, 0, sf_iDeviceScreenWidth, sf_iDeviceScreenHeight);
			
			// display game over
			sStringDisplayText(sf_iStringStageGameOver, 64, 75, sf_iDeviceScreenWidth, Graphics.HCENTER | Graphics.VCENTER, false);
		  
		
			
			switch (s_iStateAllPurposeInteger) {
			case 1:
				s_iStateAllPurposeInteger++;
				break;
			case 2:
				
				// display beat
				sSpriteDisplay(sf_iSpriteBoardIndexMenu, 24 + s_iBeatLatchPerfect, sf_iMenuRingSoftKeyMargin, sf_iDeviceScreenHeight - sf_iMenuRingSoftKeyMargin);
				
	
				if ((s_iKeyJustPressed & sf_iKeyMasterFlagOk) != 0) {
					s_iStateAllPurposeInteger++;
				}
				break;
			default:
				// change state
				sShutterDisplay(4);

				if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] != sf_iMenuGameTypeDemoStart) {
					sStateMachineStateChange(sf_iStateMenuMain);
				}
				
				else {
					sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] = sf_iMenuGameTypeDemoEnd;
					sStateMachineStateChange(sf_iStateStageStory);
				}
				break;
			}
		}
	}

	private static final void sStateStageGameOverExit() {
		sSoundFinalize(1);


		// state data - finalize
		sStageFinalize(false);
	}

	// --------------------------------------------------------------------------
	// State - Manager - StateHelper: Stage - Story

	
	private static final int			sf_iStageStoryTextMargin = 10;
	private static final int			sf_iStageStoryHeight = 7;
	private static final int			sf_iStageStorySoftKeyHorizontalMargin = 14;
	private static final int			sf_iStageStorySoftKeyVerticalMargin = 10;
	private static final int			sf_iStageStoryWidth = sf_iDeviceScreenWidth - 2 * sf_iStageStoryTextMargin;
	private static final int			sf_iStageStoryYPage = 130;
	private static int					s_iStageStoryYTitle;

	private static final void sStateStageStoryEnter(
			) {
		

		// text and image - analyze
		int lf_iStringIndex;
		// A story start picks its text without setting a title.
		if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeStoryStart) {
			lf_iStringIndex = sf_iStringStageIntroText;
		}
		else if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeStoryEnd) {
			s_a_i8StateAllPurposeText = s_a2_i8Strings[sf_iStringStageFinal];
			lf_iStringIndex = sf_iStringStageFinalText;
		}
		else if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeDemoStart) {
			s_a_i8StateAllPurposeText = s_a2_i8Strings[sf_iStringGluTrialNotice];
			lf_iStringIndex = sf_iStringGluTrialDescription;
		}
		else { 
			s_a_i8StateAllPurposeText = s_a2_i8Strings[sf_iStringGluTrialOver];
			lf_iStringIndex = (s_sGameGluDemoUrl == null) ? sf_iStringGluGetTheGameTextMode1 : sf_iStringGluGetTheGameTextMode2;
		}
		s_a_i16StateAllPurposeTextAnalysis = sStringLongTextAnalyze(lf_iStringIndex, sf_iStageStoryWidth, sf_iStageStoryHeight);


		// title - position
		s_iStageStoryYTitle = (sf_iDeviceScreenHeight
				 - (4 + sStringLongTextGetHeight(s_a_i16StateAllPurposeTextAnalysis, 0)) * 10
				) >> 1;
		// The mode 2 text, used when the demo URL is set, is placed 8 pixels higher.
		if (lf_iStringIndex == sf_iStringGluGetTheGameTextMode2) {
			s_iStageStoryYTitle -= 8;
		}
		
		// story - initialize
		s_iStateAllPurposeInteger = 0;
		s_bStateAllPurposeBoolean = true;


	}

	private static final void sStateStageStoryExecute() {
		// clear background to black
		s_oGameGraphics.setColor(0);
		s_oGameGraphics.fillRect(0, 0, sf_iDeviceScreenWidth, sf_iDeviceScreenHeight);





		// title
		
		if (s_a_i8StateAllPurposeText != null) {
			sStringDisplayText(
					s_a_i8StateAllPurposeText,
					sf_iDeviceScreenWidth >> 1,
					s_iStageStoryYTitle,
					sf_iStageStoryWidth,
					Graphics.VCENTER | Graphics.HCENTER,
					false
					);
			
		}


		// display text
		sStringLongTextDisplay(
				s_a_i16StateAllPurposeTextAnalysis,
				sf_iDeviceScreenWidth >> 1,
				s_iStageStoryYTitle + 20,
				s_iStateAllPurposeInteger,
				Graphics.TOP | Graphics.HCENTER
				);


		// page number
		if (s_a_i16StateAllPurposeTextAnalysis[0] != 0) {
			sStringDisplayText(
					sStringConcatNumberNumber(
							s_iStateAllPurposeInteger + 1,
							s_a_i16StateAllPurposeTextAnalysis[0] + 1,
							(byte) sf_iStringCodeSlash
							),
							sf_iDeviceScreenWidth >> 1, sf_iStageStoryYPage,
							sf_iDeviceScreenWidth,
							Graphics.VCENTER | Graphics.HCENTER,
							true
							);

			// arrows, if applicable
			if (s_iStateAllPurposeInteger > 0) {
				sSpriteDisplay(sf_iSpriteBoardIndexMenu, 2 + (s_iBeatLatchPerfect << 1), 44, sf_iStageStoryYPage);
			}
			if (s_iStateAllPurposeInteger < s_a_i16StateAllPurposeTextAnalysis[0]) {
				sSpriteDisplay(sf_iSpriteBoardIndexMenu, 3 + (s_iBeatLatchPerfect << 1), 84, sf_iStageStoryYPage);
				}
		}


		// story - execute
		if (s_bStateAllPurposeBoolean) {
			// story
			if (s_sGameGluDemoUrl != null && sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] > sf_iMenuGameTypeDemoStart) {
				
				// soft keys
				int lf_iSpriteIndex;
				int lf_iStringIndex;
				// In demo quit, the left soft key leaves and the right one clears the demo URL before
				// leaving. In other modes, the left soft key switches to demo quit and either key
				// leaves.
				if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeDemoQuit) {
					
					lf_iSpriteIndex = 18;
					lf_iStringIndex = sf_iStringMenuQuit;
					if ((s_iKeyJustPressed & (sf_iKeyFlagSoftLeft | sf_iKeyFlagSoftRight)) != 0) {
						s_bStateAllPurposeBoolean = false;
						if ((s_iKeyJustPressed & sf_iKeyFlagSoftRight) != 0) {
							s_sGameGluDemoUrl = null;
						}
					}
				}
				else {

					lf_iSpriteIndex = 51;
					lf_iStringIndex = sf_iStringMenuMainMenu;
					if ((s_iKeyJustPressed & (sf_iKeyFlagSoftLeft | sf_iKeyFlagSoftRight)) != 0) {
						s_bStateAllPurposeBoolean = false;
						if ((s_iKeyJustPressed & sf_iKeyFlagSoftLeft) != 0) {
							sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] = sf_iMenuGameTypeDemoQuit;
						}
					}
				}
				sSpriteDisplay(
						sf_iSpriteBoardIndexMenu,
						35,
						sf_iStageStorySoftKeyHorizontalMargin,
						sf_iDeviceScreenHeight - sf_iStageStorySoftKeyVerticalMargin
						);
				sStringDisplayText(
						sf_iStringGluGetTheGame,
						4,
						sf_iDeviceScreenHeight - 28,
						58,
						Graphics.BOTTOM | Graphics.LEFT,
						true
						);
				sSpriteDisplay(
						sf_iSpriteBoardIndexMenu,
						lf_iSpriteIndex,
						sf_iDeviceScreenWidth - sf_iStageStorySoftKeyHorizontalMargin,
						sf_iDeviceScreenHeight - sf_iStageStorySoftKeyVerticalMargin
						);
				sStringDisplayText(
						lf_iStringIndex,
						sf_iDeviceScreenWidth - 4,
						sf_iDeviceScreenHeight - 28,
						58,
						Graphics.BOTTOM | Graphics.RIGHT,
						true
						);
			}
			else {
				
				// display beat
				sSpriteDisplay(sf_iSpriteBoardIndexMenu, 24 + (s_iBeatLatchPerfect), sf_iMenuRingSoftKeyMargin, sf_iDeviceScreenHeight - sf_iMenuRingSoftKeyMargin);
				
		
				if ((s_iKeyJustPressed & sf_iKeyMasterFlagOk) != 0) {
					s_bStateAllPurposeBoolean = false;
				}
			}
			
			// paging
			if ((s_iKeyJustPressed & sf_iKeyMasterFlagLeft) != 0) {
				if (s_iStateAllPurposeInteger > 0) {
					s_iStateAllPurposeInteger--;
				}
			}
			else if ((s_iKeyJustPressed & sf_iKeyMasterFlagRight) != 0) {
				if (s_iStateAllPurposeInteger < s_a_i16StateAllPurposeTextAnalysis[0]) {
					s_iStateAllPurposeInteger++;
				}
			}
		}
		else {
			
			// shutter
			sShutterDisplay(4);

			// The story end goes to the ending, demo quit exits, the other demo modes go back to
			// the main menu, and all others load the stage.
			if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeStoryEnd) {
				sStateMachineStateChange(sf_iStateStageEnd);
			}
			else if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeDemoQuit) {
				sStateMachineStateChange(sf_iStateExit);
			}
			else if (sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] > sf_iMenuGameTypeDemoStart) {
				sStateMachineStateChange(sf_iStateMenuMain);
			}
			else {
				sStateMachineStateChange(sf_iStateStageLoad);
			}
		}
	

	
	}

	private static final void sStateStageStoryExit() {
		// state data - finalize
		s_a_i8StateAllPurposeText = null;
		s_a_i16StateAllPurposeTextAnalysis = null;

		// story - apply
		if (s_sGameGluDemoUrl != null && sf_a_i8MenuDataVariable[sf_iMenuDataVariableGameType] == sf_iMenuGameTypeDemoQuit) {
			try {
				s_oGameMIDlet.platformRequest(s_sGameGluDemoUrl);
			} catch (Throwable lf_eError) {
				System.err.println(new StringBuffer().append("Exception in cGame.sStateStageStoryExit: ").append(lf_eError).toString());
			}
		}
	}
	

	// --------------------------------------------------------------------------
	// State - Manager - StateHelper: Stage - End
	private static Image				s_oStageEndImage;


	private static final void sStateStageEndEnter() {
		
		try {
			s_oStageEndImage = Image.createImage("/o.png");
		} catch (IOException lf_eError) {
			System.err.println(new StringBuffer().append("Exception in cGame.sStateStageEndEnter: ").append(lf_eError).toString());
		}
		s_bStateAllPurposeBoolean = true;

	}

	private static final void sStateStageEndExecute() {
		// display end image
		s_oGameGraphics.drawImage(s_oStageEndImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// display congratulate
		sStringDisplayText(sf_iStringStageEnd, 64, 50, sf_iDeviceScreenWidth, Graphics.HCENTER | Graphics.VCENTER, false);
	
		
		if (s_bStateAllPurposeBoolean) {
			// display beat
			sSpriteDisplay(sf_iSpriteBoardIndexMenu, 24 + (s_iBeatLatchPerfect), sf_iMenuRingSoftKeyMargin, sf_iDeviceScreenHeight - sf_iMenuRingSoftKeyMargin);
			
	
			if ((s_iKeyJustPressed & sf_iKeyMasterFlagOk) != 0) {
				s_bStateAllPurposeBoolean = false;
			}
		}
		else {
			// change state
			sShutterDisplay(4);
			sStateMachineStateChange(sf_iStateMenuMain);
		}
	}

	private static final void sStateStageEndExit() {

		// image - finalize
		s_oStageEndImage = null;
	}
	

	// --------------------------------------------------------------------------
	// State - Manager - StateHelper: Exit

	private static final void sStateExitEnter() {

		// update save data
		sSaveDataSave();

		// exit
		s_oGameBackBufferImage = null;
		s_oGameBackBufferGraphics = null;
		sMenuRingFinalize();
		sShutterFinalize();
		sStringFinalize();
		s_oGameMIDlet.notifyDestroyed();
		}



	// --------------------------------------------------------------------------
	// JAVA entry points

	public final void paint(
			Graphics af_oGraphics
			) {
		 	// While the player is only realized in a playing or menu state and sound is on, this
		 	// stop-and-start cycle restarts the music. In play, hideNotify also switches to
		 	// pause.
		 	if ( one_player != null && ((s_iStateCurrent > sf_iStateMenuConfig && s_iStateCurrent < sf_iStateStageLoad ) || s_iStateCurrent == sf_iStateStagePlay || (s_iStateCurrent > sf_iStateStagePause && s_iStateCurrent < sf_iStateStageStory)) &&(one_player.getState() == Player.REALIZED) && (sf_a_i8MenuDataVariable[sf_iMenuDataVariableSound] == 0)) {
				hideNotify();
				showNotify();
			}
		// pass attribute
		s_oGameGraphics = af_oGraphics;

		// update
		++s_iGameFrameCount;
		sBeatUpdate();
		sStateMachineUpdate();

		// run thread
		Main.s_oDisplay.callSerially(this);

		// debug color
		af_oGraphics.setColor(0xFF, 0, 0);
		sDebugDisplay();
	}
	 


	public final void showNotify() {
      
			
		// Music comes back only on the splash, the main menu and text reports.
		if (/* restore sound*/ (s_iStateCurrent == sf_iStateMenuSplash) || (s_iStateCurrent == sf_iStateMenuMain) || (s_iStateCurrent == sf_iStateMenuText)) {		
			sSoundInitialize(0, 'n');
			sSoundPlay(0, -1);
		}
	}

	public final void hideNotify() {
		
		// for all - stop music
		sSoundStop(); 	
		// for specific - change state
		if (s_iStateCurrent == sf_iStateStagePlay) {
			// Losing focus in play switches to pause. While loading it ends the current screen.
			sStateMachineStateChange(sf_iStateStagePause);
		}
		else if (s_iStateCurrent == sf_iStateStageLoad) {
			 s_bStateAllPurposeBoolean = false;
		}
	}

	public void run() {

		// paint
		repaint();

		
		// wait until the frame time has elapsed

		long lf_lTimeFinished = s_lGameTime + 1000 / sf_iGameFpsExpected;
		long lf_lTimeNow;
		do
		{
			Thread.yield();
			lf_lTimeNow = s_lGameTime = System.currentTimeMillis();
		}
		while(lf_lTimeNow < lf_lTimeFinished);
	}
}
