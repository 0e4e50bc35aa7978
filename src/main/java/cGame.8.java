import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// --------------------------------------------------------------------------------------------------------------------
public final class cGame extends Canvas implements iConstantsDevice, iConstantsSprite, iConstantsString, Runnable
{
	// ----------------------------------------------------------------------------------------------------------------
	// Project variables ----------------------------------------------------------------------------------------------
	// MIDlet object.
	private static MIDlet s_oGameMIDlet;
	// Current graphics context.
	private static Graphics s_oGameGraphics;
	
	// URL for platformRequest for Display ad.
	private static String s_sGameGluDemoUrl;
	
	// URL for the upsell download request.
	private static String s_sGameGluUpSellUrl;
	
	private static long s_lPreviousVibrationTime;
	
	// Back buffer image and its graphics context.
	private static Image s_oGameBackBufferImage;
	private static Graphics s_oGameBackBufferGraphics;
	private static boolean s_bDebug;
	// Input data.
	private static int s_iKeyPressed;
	private static int s_iKeyJustPressed;
	
	// Game variables -------------------------------------------------------------------------------------------------
	// All game strings.
	private static byte[][] s_a2_i8Strings;
	private static int s_iShutterStatus;
	// Timing.
	private static int s_iBeatCountUp;
	private static int s_iBeatCountDown;
	private static int s_iBeatLatchPerfect;
	private static int s_iSaveStoryDifficulty;
	private static int s_iSaveStoryLifeCounter;
	private static int s_iSaveStoryStage;
	private static int s_iSaveStoryScoreTotal;
	// State engine.
	private static int s_iStatePrevious = -1;
	private static int s_iStateCurrent = -1;
	private static int s_iStateNext = -1;
	private static int s_iStateAllPurposeInteger;
	private static boolean s_bStateAllPurposeBoolean;
	private static byte[] s_a_i8StateAllPurposeText;
	private static short[] s_a_i16StateAllPurposeTextAnalysis;
	
	// Global menu variables.
	private static final byte[] sf_a_i8MenuDataVariable;
	private static int s_iMenuTitleYCurrent;
	private static int s_iMenuTitleYExpected;
	private static int s_iMenuRingY;
	private static int s_iMenuRingCurrent;
	private static int s_iMenuRingPreviousStack;
	private static short[] s_a_i16MenuRingMessageAnalysis;
	// Used to display and navigate a report across the screen.
	private static int s_iMenuReportHeightTarget;
	private static int s_iMenuReportHeightCurrent;
	private static int s_iMenuReportCenterTarget;
	private static int s_iMenuReportCenterCurrent;
	
	// Stage variables.
	private static int s_iStageLifeCounter;
	private static int s_iStageEnergyCounter;
	private static int s_iStageScoreTotal;
	private static short[] s_a_i16StageWarningAnalysis;
	private static int s_iStageWarningTimer;
	private static int s_iBackgroundCamPositionRowCurrent;
	
	// Frogger variables.
	private static final int[] sf_a_iFroggerLifeCounterDefault;
	private static int s_iFroggerTouchedTimer;
	private static int s_iFroggerPositionRow;
	private static int s_fFroggerPositionMapY;
	
	
	
	//----------------------------------------------------------------------------------------------------------------
	// End variables --------------------------------------------------------------------------------------------------
	
	
	// State-machine functions --------------------------------------------------------------------------------------------
	
	
	
	
	
	private static final void sStateLogoExit() {
		sSpriteFinalize(0);
	}
	
	private static final void sStateMenuConfigEnter() {
		sSaveDataLoad();
		s_oGameBackBufferImage = Image.createImage(132, 168);
		s_oGameBackBufferGraphics = s_oGameBackBufferImage.getGraphics();
		sShutterInitialize();
		sMenuTitleInitialize();
		sMenuRingInitialize();
		sStringInitialize();
		sSoundInitialize(0, 'n');
	}
	
	private static final void sStateMenuConfigExecute() {
		byte lf_i8Language = sf_a_i8MenuDataVariable[2];
		sMenuTitleDisplayBackground();
		boolean lf_bMenuRingLocked = sMenuRingDisplayEntries();
		sMenuTitleDisplayBorder();
		if (lf_bMenuRingLocked) {
			sMenuRingDisplaySoftKeys();
			sMenuRingDisplayMessage();
		}
		// A language change this frame needs the string table reloaded before the next draw.
		if (lf_i8Language != sf_a_i8MenuDataVariable[2]) {
			sStringInitialize();
		}
		if (s_iMenuRingCurrent == 12) {
			s_iMenuRingY = 88;
		} else {
			s_iMenuRingY = 134;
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
		sStringDisplayText(63, 64, 85, 128, 17, false);
		sStringDisplayText(1, 64, 145, 116, 33, true);
		if (s_iKeyJustPressed != 0) {
			sStateMachineStateChange(3);
		}
	}
	
	private static final void sStateMenuSplashExit() {
		
	}
	
	private static final void sStateMenuMainEnter() {
		// Coming back from state 4 keeps the title, ring and music as they were, so nothing is
		// rebuilt or restarted.
		if (s_iStatePrevious == 4) {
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
			// These settings are copied before sMenuRingDisplayEntries can change them, so any
			// change made this frame can be acted on below.
			byte lf_i8Language = sf_a_i8MenuDataVariable[2];
			byte lf_i8Sound = sf_a_i8MenuDataVariable[0];
			byte lf_i8Vibration = sf_a_i8MenuDataVariable[1];
			lf_bMenuRingLocked = sMenuRingDisplayEntries();
			if (lf_i8Language != sf_a_i8MenuDataVariable[2]) {
				sStringInitialize();
			}
			// A change to 0 starts the menu music, and a change away from 0 stops it.
			if (lf_i8Sound != 0 && sf_a_i8MenuDataVariable[0] == 0) {
				sSoundInitialize(0, 'n');
				sSoundPlay(0, -1);
			}
			else if (lf_i8Sound == 0 && sf_a_i8MenuDataVariable[0] != 0)
			{
				sSoundStop();
			}
			// Vibration fires only when the setting changes to 0. The 275 ms gap is longer than
			// the 250 ms pulse, so quick toggling cannot stack vibrations.
			if (lf_i8Vibration != 0 && sf_a_i8MenuDataVariable[1] == 0 && System.currentTimeMillis() - s_lPreviousVibrationTime > 275)
			{
				cMIDlet.s_oDisplay.vibrate(250);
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
		// When the next state is 4, the title and music are kept because sStateMenuMainEnter skips
		// its setup on return from 4.
		if (s_iStateNext == 4) {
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
		switch (sf_a_i8MenuDataVariable[6]) {
			case 1:
				s_a_i8StateAllPurposeText = s_a2_i8Strings[33];
				s_a_i16StateAllPurposeTextAnalysis = sStringLongTextAnalyze(34, 116, 5);
				lf_iReportRowCount = 5;
				break;
			case 2: {
				s_a_i8StateAllPurposeText = s_a2_i8Strings[20];
				byte[] l_a_i8Text = sStringConcatTextText(56,
						sStringConvertAscii(s_oGameMIDlet.getAppProperty("MIDlet-Version")), (byte)-1);
				String lf_sBuild = s_oGameMIDlet.getAppProperty("MIDlet-Build");
				// The build number is added only when the MIDlet-Build attribute exists.
				if (lf_sBuild != null) {
					l_a_i8Text = sStringConcatTextText(l_a_i8Text, 0, (byte)-1);
					l_a_i8Text = sStringConcatTextText(l_a_i8Text, sStringConvertAscii(lf_sBuild), (byte)-1);
				}
				l_a_i8Text = sStringConcatTextText(sStringConvertAscii(s_oGameMIDlet.getAppProperty("MIDlet-Name")),
						l_a_i8Text, (byte)-3);
				l_a_i8Text = sStringConcatTextText(l_a_i8Text, 21, (byte)-3);
				s_a_i16StateAllPurposeTextAnalysis = sStringLongTextAnalyze(l_a_i8Text, 116, 5);
				lf_iReportRowCount = 5;
				break;
			}
			case 3:
				sSaveDataErase();
				s_a_i8StateAllPurposeText = s_a2_i8Strings[29];
				s_a_i16StateAllPurposeTextAnalysis = sStringLongTextAnalyze(28, 116, 5);
				lf_iReportRowCount = sStringLongTextGetHeight(s_a_i16StateAllPurposeTextAnalysis, 0);
				// Pop the previous menu ring entry from the stack.
				s_iMenuRingCurrent = s_iMenuRingPreviousStack & 0xf;
				// The stack holds previous ring entries as 4-bit values, newest in the low nibble.
				// For example, a stack of 0x53 restores entry 3 and leaves 0x5, so there is room
				// for at most eight levels, each under 16.
				s_iMenuRingPreviousStack >>>= 4;
				break;
			case 4:
				if (s_sGameGluDemoUrl != null) {
					sMenuTitleFinalize();
					sSoundFinalize(0);
					try {
						// In MIDP, a true result means the MIDlet must exit before the platform
						// serves the request, so exitCond is checked once the state is set.
						exitCond = s_oGameMIDlet.platformRequest(s_sGameGluDemoUrl);
						try {
							Thread.sleep(3000L);
						} catch (Exception e) {
						}
					} catch (Throwable lf_eError) {
						System.err.println(new StringBuffer().append("Exception in cGame.sStateMenuTextEnter: ")
								.append(lf_eError).toString());
					}
					// Current and next are both set to 12, so no enter or exit handler runs for
					// the switch. Title and sound were already released above.
					s_iStateCurrent = 12;
					s_iStateNext = 12;
					if (exitCond) {
						sStateExitEnter();
					}
					return;
				}
				s_a_i8StateAllPurposeText = s_a2_i8Strings[12];
				s_a_i16StateAllPurposeTextAnalysis = sStringLongTextAnalyze(13, 116, 5);
				lf_iReportRowCount = sStringLongTextGetHeight(s_a_i16StateAllPurposeTextAnalysis, 0);
				break;
			case 5:
				if (s_sGameGluUpSellUrl != null) {
					sMenuTitleFinalize();
					sSoundFinalize(0);
					try {
						exitCond = s_oGameMIDlet.platformRequest(s_sGameGluUpSellUrl);
						try {
							Thread.sleep(3000L);
						} catch (Exception e) {
						}
					} catch (Throwable lf_eError) {
						System.err.println(new StringBuffer().append("Exception in cGame.sStateMenuTextEnter: ")
								.append(lf_eError).toString());
					}
					try {
						s_iStateCurrent = 12;
						s_iStateNext = 12;
						if (exitCond) {
							sStateExitEnter();
						}
					} catch (Exception e) {
					}
					return;
				}
				s_a_i8StateAllPurposeText = s_a2_i8Strings[10];
				s_a_i16StateAllPurposeTextAnalysis = sStringLongTextAnalyze(11, 116, 5);
				lf_iReportRowCount = sStringLongTextGetHeight(s_a_i16StateAllPurposeTextAnalysis, 0);
				break;
			default:
				lf_iReportRowCount = 5;
				// Outside free mode, the high score page index is -1 rather than a page from 0 to
				// 9.
				if (sf_a_i8MenuDataVariable[5] != 5) {
					s_iStateAllPurposeInteger = -1;
				}
				break;
		}
		sMenuReportInitialize(lf_iReportRowCount, 105, 65, true);
		s_bStateAllPurposeBoolean = false;
	}
	
	private static final void sStateMenuTextExecute() {
		s_iMenuReportHeightCurrent = s_iMenuReportHeightTarget;
		s_iMenuReportCenterCurrent = s_iMenuReportCenterTarget;
		sMenuTitleDisplayBackground();
		sMenuTitleDisplayBorder();
		if (s_a_i16StateAllPurposeTextAnalysis == null) {
			// High score report.
			boolean lf_bFreeMode = sf_a_i8MenuDataVariable[5] == 5;
			int l_iY = sMenuReportDisplay(32, null, lf_bFreeMode, lf_bFreeMode);
			int lf_iSpriteIndex;
			if (lf_bFreeMode) {
				lf_iSpriteIndex = 40 + s_iStateAllPurposeInteger;
			} else {
				lf_iSpriteIndex = 14;
			}
			sSpriteDisplay(3, 0, 20, l_iY + 20);
			sSpriteDisplay(3, lf_iSpriteIndex, 20, l_iY + 20);
			for (int l_iDifficulty = 0; l_iDifficulty < 3; l_iDifficulty++) {
				sStringDisplayText(25 + l_iDifficulty, 50, l_iY, 128, 6, true);
				sStringDisplayNumber(sSaveHighScoreGet(s_iStateAllPurposeInteger, l_iDifficulty), 118, l_iY, 10, true);
				l_iY += 20;
			}
		} else {
			// Paged long text report.
			byte[] lf_a_i8StringBottom;
			// Element 0 is the index of the last page, so the footer reads page index+1 of [0]+1.
			// For example, [0]=2 allows indices 0 to 2, shown as 1 to 3.
			if (s_a_i16StateAllPurposeTextAnalysis[0] == 0) {
				lf_a_i8StringBottom = null;
			} else {
				lf_a_i8StringBottom = sStringConcatNumberNumber(s_iStateAllPurposeInteger + 1,
						s_a_i16StateAllPurposeTextAnalysis[0] + 1, (byte)120);
			}
			int lf_iY = sMenuReportDisplay(s_a_i8StateAllPurposeText, lf_a_i8StringBottom,
					s_iStateAllPurposeInteger != 0, s_iStateAllPurposeInteger < s_a_i16StateAllPurposeTextAnalysis[0])
					- 5;
			sStringLongTextDisplay(s_a_i16StateAllPurposeTextAnalysis, 6, lf_iY, s_iStateAllPurposeInteger, 20);
		}
		// The clip is reset to the full 128x150 play area so the sprites below are not cut to the
		// report's clip.
		s_oGameGraphics.setClip(0, 0, 128, 150);
		if (s_bStateAllPurposeBoolean) {
			if (sMenuReportClose()) {
				sStateMachineStateChange(3);
			}
			return;
		}
		if (!sMenuReportOpen()) {
			return;
		}
		sSpriteDisplay(3, 26 + s_iBeatLatchPerfect, 118, 140);
		// These keys start the closing animation. State 3 is entered only on a later frame, once
		// sMenuReportClose reports it is done.
		if ((s_iKeyJustPressed & 0x140) != 0) {
			s_bStateAllPurposeBoolean = true;
		} else if (s_a_i16StateAllPurposeTextAnalysis != null) {
			if ((s_iKeyJustPressed & 0x112404) != 0) {
				// Paging is clamped to the range 0 to [0], with no wraparound.
				if (s_iStateAllPurposeInteger > 0) {
					s_iStateAllPurposeInteger--;
				}
			} else if ((s_iKeyJustPressed & 0xc9008) != 0
					&& s_iStateAllPurposeInteger < s_a_i16StateAllPurposeTextAnalysis[0]) {
				s_iStateAllPurposeInteger++;
			}
		} else if (sf_a_i8MenuDataVariable[5] == 5) {
			// Cycle through the ten high score pages.
			if ((s_iKeyJustPressed & 0x112404) != 0) {
				// High score pages wrap around within 0 to 9 in both directions.
				if (s_iStateAllPurposeInteger == 0) {
					s_iStateAllPurposeInteger = 10;
				}
				s_iStateAllPurposeInteger--;
			} else if ((s_iKeyJustPressed & 0xc9008) != 0) {
				s_iStateAllPurposeInteger++;
				if (s_iStateAllPurposeInteger == 10) {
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
		switch (sf_a_i8MenuDataVariable[5]) {
			case 0: // New story.
				sf_a_i8MenuDataVariable[4] = 0;
				// The difficulty in element 3 indexes a three-entry table, so it must be 0, 1 or
				// 2.
				s_iStageLifeCounter = sf_a_iFroggerLifeCounterDefault[sf_a_i8MenuDataVariable[3]];
				s_iStageScoreTotal = 0;
				s_iSaveStoryStage = 15;
				sSaveDataSave();
				break;
			case 1: // Load story.
				sf_a_i8MenuDataVariable[4] = (byte)s_iSaveStoryStage;
				sf_a_i8MenuDataVariable[3] = (byte)s_iSaveStoryDifficulty;
				s_iStageLifeCounter = s_iSaveStoryLifeCounter;
				s_iStageScoreTotal = s_iSaveStoryScoreTotal;
				break;
			case 3:
				// The stage index is shown 1-based.
				s_a_i8StateAllPurposeText = sStringConcatTextNumber(86, sf_a_i8MenuDataVariable[4] + 1, (byte)-1);
				s_a_i8StateAllPurposeText = sStringConcatTextText(s_a_i8StateAllPurposeText, 87, (byte)-1);
				break;
			case 5:
				s_iStageLifeCounter = sf_a_iFroggerLifeCounterDefault[sf_a_i8MenuDataVariable[3]];
				s_iStageScoreTotal = 0;
				break;
			case 6:
				sf_a_i8MenuDataVariable[4] = 0;
				sf_a_i8MenuDataVariable[3] = 0;
				s_iStageLifeCounter = sf_a_iFroggerLifeCounterDefault[0];
				s_iStageScoreTotal = 0;
				break;
		}
		// Step 0 only advances, so the loading screen is drawn for one frame before the slow
		// sStageInitialize runs in step 1.
		s_iStateAllPurposeInteger = sf_iStageLoadColorStrips;
		// The 2.5 s minimum is counted from entry, so time spent in sStageInitialize is part of
		// it.
		s_lStageLoadTimeExit = System.currentTimeMillis() + sf_lStageLoadDuration;
		s_bStateAllPurposeBoolean = true;
	}
	
	private static final void sStateStageLoadExecute() {
		s_oGameGraphics.setColor(0x000000);
		s_oGameGraphics.fillRect(0, 0, 128, 150);
		// The stage name string follows 71 in the table, one entry per stage index.
		sStringDisplayText(71 + sf_a_i8MenuDataVariable[4], 64, 75, 128, 3, false);
		if (s_a_i8StateAllPurposeText != null) {
			sStringDisplayText(s_a_i8StateAllPurposeText, 64, 140, 128, 33, true);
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
				// Enter sets the boolean to true, so after the shutter this goes to state 6 unless
				// something else cleared it.
				sShutterDisplay(4);
				if (s_bStateAllPurposeBoolean) {
					sStateMachineStateChange(6);
				} else {
					s_iShutterStatus = 0;
					sStateMachineStateChange(7);
				}
		}
	}
	
	private static final void sStateStageLoadExit() {
		s_a_i8StateAllPurposeText = null;
		// Clearing the offset makes a freshly loaded stage start play at beat 0.
		s_iStagePlayBeatOffset = 0;
	}
	
	private static final void sStateStagePlayEnter() {
		sBeatInitialize(60);
		s_iStateAllPurposeInteger = 4;
		s_bStateAllPurposeBoolean = false;
		// The music resource is picked by the digit character '0' plus the stage index. Indices of
		// 10 or more would step past '9'.
		sSoundInitialize(0, (char)('0' + sf_a_i8MenuDataVariable[4]));
		sSoundPlay(0, -1);
		if (sf_a_i8MenuDataVariable[4] == 0) {
			// The warning text is only prepared for the first stage.
			s_a_i16StageWarningAnalysis = sStringLongTextAnalyze(85, 104, 100);
			s_iStageWarningTimer = 0;
		}
	}
	
	private static boolean exitCond = false;
	private static final void sStateStagePlayExecute() {
		// Play starts only on the last countdown step and when the beat count matches the offset
		// saved by sStateStagePlayExit. A resumed stage therefore restarts on the same beat it
		// left.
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
			sSpriteDisplay(3, lf_iSpriteIndex, 64, 75);
			if (s_iBeatCountDown == 0) {
				--s_iStateAllPurposeInteger;
			}
		}
		if ((s_iKeyJustPressed & 0x140) != 0) {
			sStateMachineStateChange(7);
		}
		if (s_bDebug) {
			if ((s_iKeyJustPressed & 0x100000) != 0) {
				sStateMachineStateChange(8);
			} else
			if ((s_iKeyJustPressed & 0x80000) != 0) {
				s_iStageLifeCounter = 0;
				s_iStageEnergyCounter = 0;
			} else {
				if (s_bStateAllPurposeBoolean) {
					if ((s_iKeyPressed & 0x200) != 0) {
						// Camera row, frog row and map Y move together by one row so they stay in
						// step. 6144 is the map-Y step that goes with one row.
						--s_iBackgroundCamPositionRowCurrent;
						--s_iFroggerPositionRow;
						s_iFroggerTouchedTimer = 42;
						s_fFroggerPositionMapY -= 6144;
					}
				}
			}
		}
	}
	
	private static final void sStateStagePlayExit() {
		sSoundStop();
		if (s_bStateAllPurposeBoolean) {
			// The beat is saved only if play had actually started. A pause during the countdown
			// keeps the earlier offset.
			s_iStagePlayBeatOffset = s_iBeatCountUp;
		}
		sBeatInitialize(60);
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
			s_iMenuRingY = 98 + 10;
		} else {
			s_iMenuRingY = 98;
		}
	}
	
	private static final void sStateStagePauseExit() {
		// Returning to play (state 6) keeps the stage. Any other destination releases it.
		if (s_iStateNext != 6) {
			sStageFinalize(false);
		}
	}
	
	// Static array allocations.
	static {
	
	sf_a_i8MenuDataVariable = new byte[7];
	// The bonus table has three records, each made of the four fields indexed by the
	// sf_iStageCompletedBonusData constants.
	sf_a_i8StageCompletedBonus = new byte[sf_iStageCompletedBonusDataCount * 3];
	}
	
	// Default lives per difficulty.
	static {
	sf_a_iFroggerLifeCounterDefault = new int[] {
		4, 2, 0
		};
	}
	
	
	// ====================================================================================================================
	// EoF ----------------------------------------------------------------------------------------------------------------
}
