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
 * Canvas and Runnable for the game; every field shown is static, so all instances share one set of
 * key, sound, sprite and menu state.
 */
public final class cGame extends Canvas implements iConstantsDevice, iConstantsSprite, iConstantsString, Runnable {

// Member variables ------------------------------------------------------------

	private static final byte[] sf_a_i8MenuDataVariable		= new byte[7];

// Static members --------------------------------------------------------------

	private static MIDlet s_oGameMIDlet;
	private static Graphics s_oGameGraphics;

// Game Glu menu ---------------------------------------------------------------

	private static boolean s_bGameGluDemo;
	private static String s_sGameGluDemoUrl;

// Game Glu up-sell ------------------------------------------------------------

	private static String s_sGameGluUpSellUrl;

// Game loop -------------------------------------------------------------------

	private final static int sf_iGameFpsExpected			= 14;
	private final static int sf_iGameVibrationDuration		= 250;
	private static long s_lPreviousVibrationTime;
	private final static int sf_iGameSleepDuration			= 100;
	private static int s_iGameFrameCount;
	private static long s_lGameTime;
	
// Pictures management ---------------------------------------------------------

	private final static int sf_iGameTileSize				= 12;
	/**
	 * 132 x 168 is exactly 11 x 14 tiles of 12 pixels.
	 */
	private final static int sf_iGameBackBufferWidth		= 132;
	private final static int sf_iGameBackBufferHeight		= 168;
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
		// Must be set first: sDebugInitialize and the application property reads below all go
		// through this MIDlet.
		s_oGameMIDlet = af_oMIDlet;

		sDebugInitialize();

		// Game Glu menu
		{
			// Demo mode needs both "ms-demoMode" and "ms-demoUrl". Mode 2 keeps the URL, mode 1
			// turns demo on but drops the URL, and any other number leaves demo off. A non-numeric
			// mode is caught and logged, and demo stays off.
			String l_sGluMode = s_oGameMIDlet.getAppProperty("ms-demoMode");

			if (l_sGluMode != null)
			{
				s_sGameGluDemoUrl = s_oGameMIDlet.getAppProperty("ms-demoUrl");

				if (s_sGameGluDemoUrl != null)
				{
					try
					{
						int lf_iGameDemoMode = Integer.parseInt(l_sGluMode);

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
			boolean l_bGameGluUpSell = false;

			// Same rules as the demo block. The result only picks a menu ring row below and is not
			// kept in a field.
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
				if (l_bGameGluUpSell)
				{
					// Rows 0 and 8 are overwritten in place with the variant rows 16 to 19.
					// Because the array is shared, a later construction starts from the already
					// swapped rows.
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

		// Keys are reset before the first state change so that state never sees stale flags.
		sKeyInitialize();

		sBeatInitialize(sf_iBeatRateMenu);

		setFullScreenMode(true);

		sStateMachineStateChange(0);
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
	 * One bit per key, bits 0 to 20, so a whole key state fits in one int.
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
	 * Each master mask merges a direction or fire key with the keypad digits and symbols laid out
	 * the same way. For example, 4 and * both count as left.
	 */
	private final static int sf_iKeyMasterFlagAction		= sf_iKeyFlagFire	| sf_iKeyFlagNum0	| sf_iKeyFlagNum2	| sf_iKeyFlagNum5	| sf_iKeyFlagNum8;
	private final static int sf_iKeyMasterFlagLeft			= sf_iKeyFlagLeft	| sf_iKeyFlagNum1	| sf_iKeyFlagNum4	| sf_iKeyFlagNum7	| sf_iKeyFlagStar;
	private final static int sf_iKeyMasterFlagRight			= sf_iKeyFlagRight	| sf_iKeyFlagNum3	| sf_iKeyFlagNum6	| sf_iKeyFlagNum9	| sf_iKeyFlagPound;

	private final static int sf_iKeyMasterFlagOk			= sf_iKeyFlagSoftLeft;
	private final static int sf_iKeyMasterFlagBack			= sf_iKeyFlagSoftRight	| sf_iKeyFlagBack;

	private static int s_iKeyPressed;
	private static int s_iSoftkeyPressed;
	private static int s_iKeyReleased;
	private static int s_iKeyJustPressed;
	private static int s_iKeyJustReleased;

	private final static void sKeyInitialize ()
	{
		s_iKeyPressed			= 0;
		// Starts with every bit set, so the first update finds no key already held.
		s_iKeyReleased			= ~s_iKeyPressed;
		s_iKeyJustPressed		= 0;
		s_iKeyJustReleased		= 0;
	}

	/**
	 * Call once per frame before reading the flags. JustPressed still holds last frame's released
	 * set, so the AND leaves keys that are down now and were up before. JustReleased works the
	 * same way with last frame's pressed set.
	 */
	private final static void sKeyUpdateBegin ()
	{
		s_iSoftkeyPressed		= s_iKeyPressed & (sf_iKeyFlagSoftLeft | sf_iKeyFlagSoftRight);
		s_iKeyReleased			= ~s_iKeyPressed;
		s_iKeyJustPressed		&= s_iKeyPressed;
		s_iKeyJustReleased		&= s_iKeyReleased;
	}

	private final static void sKeyUpdateEnd ()
	{
		// Soft keys are cleared after one frame even while held, so each physical press is seen
		// once. A new press needs another keyPressed call.
		s_iKeyPressed			&= ~s_iSoftkeyPressed;	// soft-keys behavior
		// These snapshots only become "just" sets after the AND in the next sKeyUpdateBegin.
		s_iKeyJustPressed		= s_iKeyReleased;		// emulation
		s_iKeyJustReleased		= s_iKeyPressed;		// emulation
	}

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
			case -2:	// left
				return sf_iKeyFlagLeft;

			case -5:	// right
				return sf_iKeyFlagRight;

			case -1:	// up
				return sf_iKeyFlagUp;

			case -6:	// down
				return sf_iKeyFlagDown;

			case -20:	// fire
				return sf_iKeyFlagFire;

			// Immediate
			case 35:	// #
				return sf_iKeyFlagPound;

			case 42:	// *
				return sf_iKeyFlagStar;

			// Navigation
			case -21:	// left soft key
				return sf_iKeyFlagSoftLeft;

			case -22:	// right soft key
				return sf_iKeyFlagSoftRight;

			case -8:	// clear
				return sf_iKeyFlagClear;

			case -11:	// back
				return sf_iKeyFlagBack;
		
			default:
				return 0;
		}
	}

	public final void keyPressed (int af_iKeyCode)
	{
		s_iKeyPressed |= mKeyConvert(af_iKeyCode);
	}

	public final void keyReleased (int af_iKeyCode)
	{
		s_iKeyPressed &= ~(mKeyConvert(af_iKeyCode));
	}

// Math -----------------------------------------------------------------------------------

	private final static int sf_iMathFixedPointShift	= 8;
	private final static int sf_iMathTrigoShift			= 8;
	private final static int sf_iMathPi					= 1 << (sf_iMathFixedPointShift - 1);

	/**
	 * 256 entries in steps of 1/256 turn, scaled so the peak is 256 (1.0) around index 64 and the
	 * trough is -256 around index 192.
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

	private final static int sMathSin (int a_iA)
	{
		// The mask wraps any angle into 0..255, for example -64 becomes 192. The shift is 0 while
		// both shifts are 8.
		a_iA &= (1 << sf_iMathTrigoShift) - 1;

		return sf_a_i16MathSine[a_iA] << (sf_iMathFixedPointShift - 8);
	}

	private final static int sMathCos (int a_iA)
	{
		// Cosine is sine shifted by a quarter turn (64), so sMathCos(0) reads index 64 and gives
		// 256.
		a_iA = (a_iA + sf_iMathPi / 2) & ((1 << sf_iMathTrigoShift) - 1);

		return sf_a_i16MathSine[a_iA] << (sf_iMathFixedPointShift - 8);
	}

private static Player one_player = null;
private static int loaded_sound = -1;
private static char name_of_loaded_sound;
private static boolean exception_catched = false;

// Initialize and finalize ------------------------------------------------------------

	private final static int sf_iSoundCount			= 3;

	/**
	 * Playback only goes through one_player; this array is only cleared by sSoundFinalize.
	 */
	private final static Player sf_a_oSoundPlayers[]	= new Player [sf_iSoundCount];
	/**
	 * -1 means nothing is playing; sSoundGetStatus reports this value.
	 */
	private static int							s_iSoundIndex		= -1;

    /* Loads and prefetches one MIDI resource, releasing the previous player */
	private final static void sSoundInitialize
	(
		int		af_iSoundIndex,
		char	af_cResourceName
	)
	{
// Any nonzero value in menu variable 0 skips sound loading entirely.
if(sf_a_i8MenuDataVariable[0]!=0) return;
		// Check if the sound was not allocated already
		if(one_player!=null){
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
	    	// The resource name is the single character followed by ".mid" at the jar root.
	    	InputStream oAudioIn = a.s_oGame.getClass().getResourceAsStream("/"+af_cResourceName+".mid");
	    	one_player = Manager.createPlayer(oAudioIn, "audio/midi");
			// Only exits once the player reports PREFETCHED.
			while(one_player.getState() != Player.PREFETCHED){
			    one_player.prefetch();
			}
			// These are recorded only on success, so sSoundPlay reloads the last sound that loaded
			// successfully.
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
		    Thread.sleep(200);
		}catch(Exception loser){}
		if(af_iSoundIndex !=loaded_sound)
		    System.out.println("jakies nieporozumienie");

		// When sound is turned off by menu variable 0, the status is reset to "not playing" and
		// nothing starts.
		if (sf_a_i8MenuDataVariable[0] != 0)
		{
			s_iSoundIndex = -1;

			return;
		}
		// Every play builds a fresh player for the loaded sound, which also stops any sound
		// already playing.
		sSoundInitialize(loaded_sound, name_of_loaded_sound);
        try{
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
		    // Only reset when a player existed.
		    s_iSoundIndex = -1;
		}
		}catch (Exception lf_eError){

		}
	}

	private final static int sSoundGetStatus ()
	{
		return s_iSoundIndex;
	}

	private final static void sSoundFinalize
	(
		int af_iSoundIndex
	)
	{
		sSoundStop();

		// Stops the current player whatever index is passed.
		sf_a_oSoundPlayers[af_iSoundIndex] = null;
	}

// RMS management ---------------------------------------------------------------------

	private final static String sf_sRMSSettingsName			= "FBnB";

	/**
	 * Returns null when the store holds no records or the store cannot be opened. The store is
	 * created on first open.
	 */
	private final static byte[] sRMSDataLoad ()
	{
		byte[] l_a_i8Data = null;

		try
		{
			RecordStore lf_oRecordStore = RecordStore.openRecordStore(sf_sRMSSettingsName, true );

			// Settings live in a single record. The first record added to a new store gets id 1,
			// which is why id 1 is read here and written in sRMSDataSave.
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

	private final static void sRMSDataErase ()
	{
		try
		{
			// Deletes the whole store. If it does not exist, the exception is only logged.
			RecordStore.deleteRecordStore(sf_sRMSSettingsName);
		}
		catch (RecordStoreException lf_eError)
		{
			System.err.println("Exception in cGame.sRMSDataErase: " + lf_eError);
		}
	}

// Sprites management ---------------------------------------------------------------------

	private final static int sf_iSpriteDataIndexX			= 0;
	private final static int sf_iSpriteDataIndexY			= sf_iSpriteDataIndexX + 1;
	private final static int sf_iSpriteDataIndexWidth		= sf_iSpriteDataIndexY + 1;
	private final static int sf_iSpriteDataIndexHeight		= sf_iSpriteDataIndexWidth + 1;
	private final static int sf_iSpriteDataIndexTransform	= sf_iSpriteDataIndexHeight + 1;
	private final static int sf_iSpriteDataIndexAnchorX		= sf_iSpriteDataIndexTransform + 1;
	private final static int sf_iSpriteDataIndexAnchorY		= sf_iSpriteDataIndexAnchorX + 1;

	private final static int sf_iSpriteDataCount			= sf_iSpriteDataIndexAnchorY + 1;

	private final static int sf_iSpriteBoardIndexLogo		= 0;
	private final static int sf_iSpriteBoardIndexFonts		= sf_iSpriteBoardIndexLogo + 1;
	private final static int sf_iSpriteBoardIndexTitle		= sf_iSpriteBoardIndexFonts + 1;
	private final static int sf_iSpriteBoardIndexMenu		= sf_iSpriteBoardIndexTitle + 1;
	private final static int sf_iSpriteBoardIndexHUD		= sf_iSpriteBoardIndexMenu + 1;
	private final static int sf_iSpriteBoardIndexFrogger	= sf_iSpriteBoardIndexHUD + 1;
	private final static int sf_iSpriteBoardIndexShutter	= sf_iSpriteBoardIndexFrogger + 1;
	private final static int sf_iSpriteBoardIndexForeground	= sf_iSpriteBoardIndexShutter + 1;

	/**
	 * 8 boards, logo through foreground.
	 */
	private final static int sf_iSpriteBoardCount			= sf_iSpriteBoardIndexForeground + 1;

	private final static Image sf_a_oSpriteBoardImage[]		= new Image [sf_iSpriteBoardCount];
	private final static short sf_a2_i16SpriteBoardData[][]	= new short [sf_iSpriteBoardCount][];

// Save clip ------------------------------------------------------------------------------

	public static long savedClip;

// Strings --------------------------------------------------------------------------------

	private final static int sf_iStringFontSpaceBig			= 8;
	private final static int sf_iStringFontSpaceSmall		= 4;
	private final static int sf_iStringFontAverageWidth		= 6;
	private final static int sf_iStringFontAverageHeight	= 10;

	private static byte[][] s_a2_i8Strings;

// Shutter --------------------------------------------------------------------------------

	private static int s_iShutterStatus;

// Beat -----------------------------------------------------------------------------------

	private final static int sf_iBeatRateMenu								= 60;
	private final static int sf_iBeatRateGame								= 60;
	private final static int sf_iBeatDurationPerfectMilliSeconds			= 125;
	private final static int sf_iBeatDurationPerfectFrames					= 1;
	private final static int sf_iBeatDurationAcceptableMilliSecondsEasy		= 500;
	private final static int sf_iBeatDurationAcceptableMilliSecondsNormal	= 375;
	private final static int sf_iBeatDurationAcceptableMilliSecondsHard		= 250;

	// Packs the clip rectangle into one long, 16 bits per value
	protected static long saveClip(Graphics g){
		// Each value keeps its low 16 bits: x in bits 48 to 63, y in 32 to 47, width in 16 to 31,
		// height in 0 to 15.
		long l_lClip = ((long)g.getClipX()<<48)&0xffff000000000000L;
		l_lClip |= ((long)g.getClipY()<<32)&0x0000ffff00000000L;
		l_lClip |= ((long)g.getClipWidth()<<16)&0x00000000ffff0000L;
		l_lClip |= ((long)g.getClipHeight())&0x000000000000ffffL;

		return l_lClip;
	}

	protected static void restoreClip(Graphics g, long clip){
	// The arithmetic shifts sign-extend each 16-bit field. For example, x = -5 is stored as 0xFFFB
	// and comes back as -5, and values in -32768..32767 round-trip.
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
		// Returns false only when both image and data are already loaded. Otherwise it attempts a
		// load and returns true, even if that load failed.
		if ((sf_a_oSpriteBoardImage[af_iBoardIndex] != null) && (sf_a2_i16SpriteBoardData[af_iBoardIndex] != null)) return false;

		try
		{
			char lf_cBoardFile;

			if(af_iBoardIndex==sf_iSpriteBoardIndexForeground) // the foreground board file is picked by a menu setting
				lf_cBoardFile = (char)(((int)'0')+sf_a_i8MenuDataVariable[4]);
			else
				lf_cBoardFile = (char)(100 + af_iBoardIndex);

			InputStream lf_oStream = a.s_oGame.getClass().getResourceAsStream("/" + lf_cBoardFile + ".spr");

			// Retrieve the length of the sprite data
			int l_iWordCount = (((int) lf_oStream.read()) & 0xff) << 8;
				l_iWordCount |= ((int) lf_oStream.read()) & 0xff;

			short[] lf_a_i16SpriteData = new short [l_iWordCount];
			// The data array is stored before it is filled, so if reading fails the image stays
			// null and the guard above tries again on the next call.
			sf_a2_i16SpriteBoardData[af_iBoardIndex] = lf_a_i16SpriteData;

			for(int l_iWordIndex = 0; l_iWordIndex < l_iWordCount; l_iWordIndex++)
			{
				// There is no unsigned short value in java
				int l_iWord = (((int) lf_oStream.read()) & 0xff) << 8;
					l_iWord |= ((int) lf_oStream.read()) & 0xff;
				lf_a_i16SpriteData[l_iWordIndex] = (short) l_iWord;
			}

			// Load the image board
			byte[] l_a_i8ImageData = new byte [lf_oStream.available()];

			lf_oStream.read(l_a_i8ImageData);
			sf_a_oSpriteBoardImage[af_iBoardIndex] = Image.createImage(l_a_i8ImageData, 0, l_a_i8ImageData.length);

			lf_oStream.close();
		}
		catch (IOException lf_eError)
		{
			System.err.println("Exception in cGame.sSpriteInitialize: " + lf_eError);
		}

		return true;

	}

}
