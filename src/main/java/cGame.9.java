import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that runs the game as a state machine: each state has Enter, Execute and Exit
 * methods, and paint drives one Execute per frame.
 */
public final class cGame extends Canvas implements iConstantsDevice, iConstantsSprite, iConstantsString, Runnable {

	// game
	private static MIDlet				s_oGameMIDlet;
	private static Graphics				s_oGameGraphics;
	private static String				s_sGameGluDemoUrl;
	private static int					s_iGameFrameCount;
	private static long					s_lGameTime;
	private static Image				s_oGameBackBufferImage;
	private static Graphics				s_oGameBackBufferGraphics;
	private static int					s_iKeyJustPressed;
	private static Player				one_player = null;

	

	// strings
	private static byte[][]				s_a2_i8Strings = null;
	private static int					s_iBeatLatchPerfect = 0;
	
	private static int					s_iSaveStoryDifficulty;
	private static int					s_iSaveStoryLifeCounter;
	private static int					s_iSaveStoryStage;
	private static int					s_iSaveStoryScoreTotal;


	// --------------------------------------------------------------------------
	// State - Managers - Declarations

	private static int					s_iStateCurrent = -1;
	private static int					s_iStateNext = -1;
	private static int					s_iStateAllPurposeInteger;
	private static boolean				s_bStateAllPurposeBoolean;
	private static byte[]				s_a_i8StateAllPurposeText;
	private static short[]				s_a_i16StateAllPurposeTextAnalysis;


	// --------------------------------------------------------------------------
	// State - Manager - Miscellaneous
	private static final byte[]			sf_a_i8MenuDataVariable = new byte[7];
	private static int					s_iMenuReportHeightTarget;
	private static int					s_iMenuReportHeightCurrent;
	private static int					s_iMenuReportCenterTarget;
	private static int					s_iMenuReportCenterCurrent;


	// --------------------------------------------------------------------------
	// State - Manager - StateHelper: Stage - Done
	
	private static final byte[]			sf_a_i8StageCompletedBonus = new byte[12];
	/**
	 * Points moved from the stage score into the total per frame, e.g. 1200 moves as 511, 511, 178
	 * over three frames.
	 */
	private static final int			sf_iStageCompletedReportTransferSpeed = 511;

	/**
	 * Fills the bonus table: [0..2] object address of each bonus type (-1 if none is present),
	 * [3..5] instance total, [6..8] instances with the sign bit set, [9..11] count shown so far.
	 */
	private static final void sStateStageCompletedEnter() {

		// collect foreground object data
		for (int l_iBonusType = 0; l_iBonusType < 3; l_iBonusType++) {
			sf_a_i8StageCompletedBonus[l_iBonusType + 0] = -1;
			sf_a_i8StageCompletedBonus[l_iBonusType + 3] = sf_a_i8StageCompletedBonus[l_iBonusType + 6] = sf_a_i8StageCompletedBonus[l_iBonusType + 9] = 0;
		}
		// Instances take three ints each and are walked backwards, so the array length must be a
		// multiple of 3 or the index goes negative.
		for (int l_iInstanceAddress = s_a_iForegroundInstance.length; l_iInstanceAddress != 0;) {
			l_iInstanceAddress -= 3;
			
			int lf_iInstanceCharacteristics = s_a_iForegroundInstance[l_iInstanceAddress + 0];
			// Bits 26..30 hold the object index, and objects take three bytes each. For example,
			// 0x0C000000 gives index 3 and address 9. The mask leaves out the sign bit, so the
			// shift cannot carry it in.
			int lf_iObjectAddress = ((lf_iInstanceCharacteristics & 0x7c000000) >> 26) * 3;
			
			// if bonus
			int lf_iObjectCollision = s_a_i8ForegroundObject[lf_iObjectAddress + 2] & 0xe0;
			int lf_iBonusType;
			if (lf_iObjectCollision == 0x20) {
				lf_iBonusType = 0;
			}
			else if (lf_iObjectCollision == 0x40) {
				lf_iBonusType = 1;
			}
			else if (lf_iObjectCollision == 0x60) {
				lf_iBonusType = 2;
			}
			else {
				
				// next
				continue;
			}
			
			// set bonus instance
			sf_a_i8StageCompletedBonus[lf_iBonusType + 0] = (byte)lf_iObjectAddress;
			sf_a_i8StageCompletedBonus[lf_iBonusType + 3]++;
			if ((lf_iInstanceCharacteristics & 0x80000000) != 0) {
				sf_a_i8StageCompletedBonus[lf_iBonusType + 6]++;
			}
		}

		sMenuReportInitialize(6, 65, 65, false);
 
		// set the current sub-state
		if (sf_a_i8MenuDataVariable[5] != 6) {
			s_iStateAllPurposeInteger = 0;
		}
		else {
			s_iStateAllPurposeInteger = 2;
		}
		sSoundInitialize(1, 'm');
		sSoundPlay(1, 1);

		}

	/**
	 * Only one counter step happens per frame, which is either one bonus tick or one score
	 * transfer. Sub-states move on only in a frame where neither step happened.
	 */
	private static final void sStateStageCompletedExecute() {
		s_iMenuReportHeightCurrent = s_iMenuReportHeightTarget;
		s_iMenuReportCenterCurrent = s_iMenuReportCenterTarget;
		
		sShutterDisplay(0x04);

		// The beat sprite is kept on its first frame until the report is waiting for a key.
		if (s_iStateAllPurposeInteger < 2) {
			s_iBeatLatchPerfect = 0;
		}

	
		int l_iY = sMenuReportDisplay(64, sStringConcatTextNumber(84, s_iStageScoreTotal, (byte) -1), false, false);
		boolean l_bUpdateCount = sMenuReportOpen();

		
		// display bonus statistics
		int l_iBonusPerfectCount = 0;
		for (int l_iBonusType = 0; l_iBonusType < 3;) {
			int lf_iBonusAddress = sf_a_i8StageCompletedBonus[l_iBonusType + 0];
			if (lf_iBonusAddress != -1) {
				int lf_iBonusSprite = (s_a_i8ForegroundObject[lf_iBonusAddress + 0] & 0xff);
				
				// get ratio
				byte lf_i8BonusTotal = sf_a_i8StageCompletedBonus[l_iBonusType + 3];
				byte l_i8BonusDisplay = sf_a_i8StageCompletedBonus[l_iBonusType + 9];
				
				// get text
				byte[] lf_a_i8Text;
				// When a type is at its full total, it shows the perfect text instead of a ratio
				// and counts toward the perfect tally.
				if (l_i8BonusDisplay == lf_i8BonusTotal) {
					lf_a_i8Text = s_a2_i8Strings[82];
					l_iBonusPerfectCount++;
				}
				else {
					lf_a_i8Text = sStringConcatNumberNumber(l_i8BonusDisplay, lf_i8BonusTotal, (byte) 120);
					
					// The count shown goes up by one per frame until it reaches the collected
					// count. The token goes to the first type that is not finished, so types fill
					// in the order 0, 1, 2.
					if (l_bUpdateCount && l_i8BonusDisplay < sf_a_i8StageCompletedBonus[l_iBonusType + 6]) {
						l_bUpdateCount = false;
						
						l_i8BonusDisplay++;
						sf_a_i8StageCompletedBonus[l_iBonusType + 9] = l_i8BonusDisplay;
						if (l_i8BonusDisplay == lf_i8BonusTotal) {
							
							sEffectAboveAdd(40 + 49, l_iY);
							// Because types fill in order, a count of 2 here means this tick
							// completed the third type. The reward therefore fires once: 5000
							// points in mode 5, otherwise one life, up to 9.
							if (l_iBonusPerfectCount == 2) {
								if (sf_a_i8MenuDataVariable[5] == 5) {
									
									// bonus score
									s_iStageScoreTotal += 5000;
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
				sSpriteDisplay(7, lf_iBonusSprite, 40 - 1, l_iY);
				sStringDisplayText(lf_a_i8Text, 40 + 49, l_iY, 64, 3, true);
			}
			l_iBonusType++;
			l_iY += 20;
		}


		// display score
		l_iY--;
		sStringDisplayText(sStringConcatTextNumber(83, s_iStageScoreCurrent, (byte) -1), 6 - 1, l_iY, 128, 6, true);
		// Mode 5 shows the all-perfect text in place of the life counter.
		if (sf_a_i8MenuDataVariable[5] != 5) {
			sSpriteDisplay(4, 0x06, 105, l_iY);
			sStringDisplayNumber(s_iStageLifeCounter, 125 - 5, l_iY, 0x2 | 0x1, true);
			
		}
		
		else if (l_iBonusPerfectCount == 3) {
			sStringDisplayText(9, 40+49, l_iY, 128, 3, true);
		}

		
		// The score transfer runs only after every bonus count has finished.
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
		s_oGameGraphics.setClip(0, 0, 128 , 150);
		sEffectAboveDisplay();
		
		
		// Wait here for a frame with no counting left before changing sub-state.
		if (!l_bUpdateCount) {
			return;
		}
		
		// Sub-state 0 runs once. It picks the next mode, stores the values for recovery and checks
		// the high score.
		if (s_iStateAllPurposeInteger == 0) {
			
			// update statistics for next level
			int lf_iStage;
			// Mode 5 keeps a high score for each stage. Story play uses the shared -1 entry.
			if (sf_a_i8MenuDataVariable[5] == 5) {
				lf_iStage = sf_a_i8MenuDataVariable[4];
			}
			else {
				lf_iStage = -1;
				
				// save recovery
				s_iSaveStoryDifficulty = sf_a_i8MenuDataVariable[3];
				s_iSaveStoryLifeCounter = s_iStageLifeCounter;
				s_iSaveStoryStage = sf_a_i8MenuDataVariable[4];
				s_iSaveStoryScoreTotal = s_iStageScoreTotal;
				// Stages run from 0 to 9. Finishing stage 9 sets mode 4, which leads to the
				// ending.
				if (++s_iSaveStoryStage < 10) {
					
					// update current
					sf_a_i8MenuDataVariable[4] = (byte) s_iSaveStoryStage;
					// The bonus is given only above difficulty 0, when the new stage reaches ring
					// entry 32. The entry is then raised so the same stage cannot grant it twice.
					if (s_iSaveStoryDifficulty <= 0 || s_iSaveStoryStage < sMenuRingGetEntryControl(32)) {
						
						// success - don't give bonus
						sf_a_i8MenuDataVariable[5] = 2;
					}
					else {
						
						// success - grant bonus, update level and difficulty
						sMenuRingSetEntryControl(32, s_iSaveStoryStage + 1);
						sf_a_i8MenuDataVariable[5] = 3;
					}
				}
				else {
					
					// last stage - finished
					sf_a_i8MenuDataVariable[5] = 4;
				}
			}
			

		
			// A new high score goes through sub-state 1 so the save happens. Story play also
			// always saves. Mode 5 with no record skips straight to waiting for a key.
			if (s_iStageScoreTotal > sSaveHighScoreGet(lf_iStage, sf_a_i8MenuDataVariable[3])) {
				sSaveHighScoreSet(lf_iStage, sf_a_i8MenuDataVariable[3], s_iStageScoreTotal);
				s_a_i8StateAllPurposeText = sStringConcatTextText(81, 65, (byte) -3);
				s_iStateAllPurposeInteger = 1;
			}
			else {
				if (lf_iStage == -1) {
					s_a_i8StateAllPurposeText = s_a2_i8Strings[65];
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

			// Sub-state 1 saves exactly once and then moves to waiting for a key.
			s_iStateAllPurposeInteger = 2;
		}
		
		if (s_a_i8StateAllPurposeText != null) {
			// display notifications
			sStringDisplayText(s_a_i8StateAllPurposeText, 128 >> 1, (150 + l_iY + 10 + 14) >> 1, 128, 0x2 | 0x1, true);
		}
		
		if (s_iStateAllPurposeInteger == 2) {
			
			// display beat
			sSpriteDisplay(3, 24 + s_iBeatLatchPerfect, 10, 150 - 10);
			
	
			// Only key bit 0x20 leaves the report.
			if ((s_iKeyJustPressed & 0x20) == 0) {
				return;
			}
			s_iStateAllPurposeInteger = 3;
		}


		// change state
		sShutterDisplay(0x04);
		// Mode 5 goes to state 3. Mode 6 becomes 7 and goes to state 10, as does mode 4. Every
		// other mode goes to state 5.
		if (sf_a_i8MenuDataVariable[5] == 5) {
			sStateMachineStateChange(3);
		}
		else if (sf_a_i8MenuDataVariable[5] == 6) {
			sf_a_i8MenuDataVariable[5] = 7;
			sStateMachineStateChange(10);
		}
		
		else if (sf_a_i8MenuDataVariable[5] == 4) {
			sStateMachineStateChange(10);
		}

		else {
			sStateMachineStateChange(5);
		}
	}

	private static final void sStateStageCompletedExit() {
		sSoundFinalize(1);
	
		// The stage is finalized with true only when the next state is 5.
		sStageFinalize(s_iStateNext == 5);
		
		s_a_i8StateAllPurposeText = null;
	}

	
	// --------------------------------------------------------------------------
	// State - Manager - StateHelper: Stage - Game Over
	private static int					s_iStageLifeCounter;
	private static int					s_iStageScoreTotal;
	private static int					s_iStageScoreCurrent;
	private static byte[]				s_a_i8ForegroundObject;
	private static int[]				s_a_iForegroundInstance;


	private static final void sStateStageGameOverEnter() {
		

		// Sub-states: 0 runs the shutter, 1 draws one plain frame, 2 waits for key 0x20, and 3
		// leaves.
		s_iStateAllPurposeInteger = 0;
		sSoundInitialize(1, 'l');
		sSoundPlay(1, 1);

		}

	private static final void sStateStageGameOverExecute() {
		
		if (s_iStateAllPurposeInteger == 0) {
			
			// shutter
			sShutterDisplay(0x04);
			
			s_iStateAllPurposeInteger++;
		}
		else {
			
			// clear background to black
			s_oGameGraphics.setColor(0);
			s_oGameGraphics.fillRect(0, 0, 128, 150);
			
			// display game over
			sStringDisplayText(69, 64, 75, 128, 3, false);
		  
		
			
			switch (s_iStateAllPurposeInteger) {
			case 1:
				s_iStateAllPurposeInteger++;
				break;
			case 2:
				
				// display beat
				sSpriteDisplay(3, 24 + s_iBeatLatchPerfect, 10, 150 - 10);
				
	
				if ((s_iKeyJustPressed & 0x20) != 0) {
					s_iStateAllPurposeInteger++;
				}
				break;
			default:
				// change state
				sShutterDisplay(0x04);

				if (sf_a_i8MenuDataVariable[5] != 6) {
					sStateMachineStateChange(3);
				}
				
				else {
					sf_a_i8MenuDataVariable[5] = 7;
					sStateMachineStateChange(10);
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
	private static final int			sf_iStageStoryWidth = 128 - 20;
	private static final int			sf_iStageStoryYPage = 130;
	private static int					s_iStageStoryYTitle;

	private static final void sStateStageStoryEnter(
			) {
		

		// text and image - analyze
		int lf_iStringIndex;
		// Mode 0 picks its text without setting a title.
		if (sf_a_i8MenuDataVariable[5] == 0) {
			lf_iStringIndex = 70;
		}
		else if (sf_a_i8MenuDataVariable[5] == 4) {
			s_a_i8StateAllPurposeText = s_a2_i8Strings[67];
			lf_iStringIndex = 68;
		}
		else if (sf_a_i8MenuDataVariable[5] == 6) {
			s_a_i8StateAllPurposeText = s_a2_i8Strings[16];
			lf_iStringIndex = 15;
		}
		else { 
			s_a_i8StateAllPurposeText = s_a2_i8Strings[17];
			lf_iStringIndex = (s_sGameGluDemoUrl == null) ? 13 : 14;
		}
		// Centers the title and text block on the 150-pixel screen. For example, 5 lines give (150
		// - 90) / 2 = 30.
		s_a_i16StateAllPurposeTextAnalysis = sStringLongTextAnalyze(lf_iStringIndex, sf_iStageStoryWidth, sf_iStageStoryHeight);


		// title - position
		s_iStageStoryYTitle = (150
				 - (4 + sStringLongTextGetHeight(s_a_i16StateAllPurposeTextAnalysis, 0)) * 10
				) >> 1;
		// Text 14, used when the demo URL is set, is placed 8 pixels higher.
		if (lf_iStringIndex == 14) {
			s_iStageStoryYTitle -= 8;
		}
		
		// story - initialize
		s_iStateAllPurposeInteger = 0;
		s_bStateAllPurposeBoolean = true;


	}

	private static final void sStateStageStoryExecute() {
		// clear background to black
		s_oGameGraphics.setColor(0);
		s_oGameGraphics.fillRect(0, 0, 128, 150);





		// title
		
		if (s_a_i8StateAllPurposeText != null) {
			sStringDisplayText(
					s_a_i8StateAllPurposeText,
					128 >> 1,
					s_iStageStoryYTitle,
					128 - 20,
					0x2 | 0x1,
					false
					);
			
		}


		// display text
		sStringLongTextDisplay(
				s_a_i16StateAllPurposeTextAnalysis,
				128 >> 1,
				s_iStageStoryYTitle + 20,
				s_iStateAllPurposeInteger,
				0x10 | 0x1
				);


		// page number
		if (s_a_i16StateAllPurposeTextAnalysis[0] != 0) {
			// Element 0 of the analysis holds the index of the last page, so it is shown as
			// "current+1 / last+1". The page number appears only when there is more than one page.
			sStringDisplayText(
					sStringConcatNumberNumber(
							s_iStateAllPurposeInteger + 1,
							s_a_i16StateAllPurposeTextAnalysis[0] + 1,
							(byte) 120
							),
							128 >> 1, sf_iStageStoryYPage,
							128,
							0x2 | 0x1,
							true
							);

			// arrows, if applicable
			if (s_iStateAllPurposeInteger > 0) {
				// Arrow sprites alternate between 2/3 and 4/5 with the beat latch.
				sSpriteDisplay(3, 2 + (s_iBeatLatchPerfect << 1), 44, sf_iStageStoryYPage);
			}
			if (s_iStateAllPurposeInteger < s_a_i16StateAllPurposeTextAnalysis[0]) {
				sSpriteDisplay(3, 3 + (s_iBeatLatchPerfect << 1), 84, sf_iStageStoryYPage);
				}
		}


		// story - execute
		if (s_bStateAllPurposeBoolean) {
			// story
			if (s_sGameGluDemoUrl != null && sf_a_i8MenuDataVariable[5] > 6) {
				
				// soft keys
				int lf_iSpriteIndex;
				int lf_iStringIndex;
				// In mode 9, key 0x20 leaves and key 0x40 clears the demo URL before leaving. In
				// other modes, key 0x20 switches to mode 9 and either key leaves.
				if (sf_a_i8MenuDataVariable[5] == 9) {
					
					lf_iSpriteIndex = 18;
					lf_iStringIndex = 49;
					if ((s_iKeyJustPressed & (0x20 | 0x40)) != 0) {
						s_bStateAllPurposeBoolean = false;
						if ((s_iKeyJustPressed & 0x40) != 0) {
							s_sGameGluDemoUrl = null;
						}
					}
				}
				else {

					lf_iSpriteIndex = 51;
					lf_iStringIndex = 44;
					if ((s_iKeyJustPressed & (0x20 | 0x40)) != 0) {
						s_bStateAllPurposeBoolean = false;
						if ((s_iKeyJustPressed & 0x20) != 0) {
							sf_a_i8MenuDataVariable[5] = 9;
						}
					}
				}
				sSpriteDisplay(
						3,
						35,
						14,
						150 - 10
						);
				sStringDisplayText(
						12,
						4,
						150 - 28,
						58,
						0x24,
						true
						);
				sSpriteDisplay(
						3,
						lf_iSpriteIndex,
						114,
						150 - 10
						);
				sStringDisplayText(
						lf_iStringIndex,
						128 - 4,
						150 - 28,
						58,
						0x28,
						true
						);
			}
			else {
				
				// display beat
				sSpriteDisplay(3, 24 + (s_iBeatLatchPerfect), 10, 150 - 10);
				
		
				if ((s_iKeyJustPressed & 0x20) != 0) {
					s_bStateAllPurposeBoolean = false;
				}
			}
			
			// paging
			if ((s_iKeyJustPressed & (0x4 | 0x400 | 0x2000 | 0x10000 | 0x100000)) != 0) {
				// Paging stops at page 0 and at the last page, and it still works while the soft
				// keys are shown.
				if (s_iStateAllPurposeInteger > 0) {
					s_iStateAllPurposeInteger--;
				}
			}
			else if ((s_iKeyJustPressed & (0x8 | 0x1000 | 0x8000 | 0x40000 | 0x80000)) != 0) {
				if (s_iStateAllPurposeInteger < s_a_i16StateAllPurposeTextAnalysis[0]) {
					s_iStateAllPurposeInteger++;
				}
			}
		}
		else {
			
			// shutter
			sShutterDisplay(0x04);

			// Mode 4 goes to state 11, mode 9 to state 12, modes above 6 to state 3, and all
			// others to state 5.
			if (sf_a_i8MenuDataVariable[5] == 4) {
				sStateMachineStateChange(11);
			}
			else if (sf_a_i8MenuDataVariable[5] == 9) {
				sStateMachineStateChange(12);
			}
			else if (sf_a_i8MenuDataVariable[5] > 6) {
				sStateMachineStateChange(3);
			}
			else {
				sStateMachineStateChange(5);
			}
		}
	

	
	}

	private static final void sStateStageStoryExit() {
		// state data - finalize
		s_a_i8StateAllPurposeText = null;
		s_a_i16StateAllPurposeTextAnalysis = null;

		// story - apply
		if (s_sGameGluDemoUrl != null && sf_a_i8MenuDataVariable[5] == 9) {
		}
	}
	

	// --------------------------------------------------------------------------
	// State - Manager - StateHelper: Stage - End
	private static Image				s_oStageEndImage;


	private static final void sStateStageEndEnter() {
		
		try {
			// A load failure is only logged.
			s_oStageEndImage = Image.createImage("/o.png");
		} catch (IOException lf_eError) {
			System.err.println(new StringBuffer().append("Exception in cGame.sStateStageEndEnter: ").append(lf_eError).toString());
		}
		s_bStateAllPurposeBoolean = true;

	}

	private static final void sStateStageEndExecute() {
		// display end image
		s_oGameGraphics.drawImage(s_oStageEndImage, 0, 0, 20);

		// display congratulate
		sStringDisplayText(66, 64, 50, 128, 3, false);
	
		
		if (s_bStateAllPurposeBoolean) {
			// display beat
			sSpriteDisplay(3, 24 + (s_iBeatLatchPerfect), 10, 150 - 10);
			
	
			if ((s_iKeyJustPressed & 0x20) != 0) {
				s_bStateAllPurposeBoolean = false;
			}
		}
		else {
			// change state
			sShutterDisplay(0x04);
			sStateMachineStateChange(3);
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
		// The save must happen before the menu, shutter and string data are released.
		// notifyDestroyed comes last.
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
		 	// While the player is only realized in a playing or menu state and variable 0 is zero,
		 	// this stop-and-start cycle restarts the music. In state 6, hideNotify also switches
		 	// to state 7.
		 	if ( one_player != null && ((s_iStateCurrent > 1 && s_iStateCurrent < 5 ) || s_iStateCurrent == 6 || (s_iStateCurrent > 7 && s_iStateCurrent < 10)) &&(one_player.getState() == Player.REALIZED) && (sf_a_i8MenuDataVariable[0] == 0)) {
				hideNotify();
				showNotify();
			}
		// pass attribute
		s_oGameGraphics = af_oGraphics;

		// update
		++s_iGameFrameCount;
		// The beat is updated before the state runs so this frame draws the current latch.
		sBeatUpdate();
		sStateMachineUpdate();

		// run thread
		a.s_oDisplay.callSerially(this);

		// debug color
		af_oGraphics.setColor(0xFF, 0, 0);
		sDebugDisplay();
	}
	 


	public final void showNotify() {
      
			
		// Music comes back only in states 2 to 4.
		if (/* restore sound*/ (s_iStateCurrent == 2) || (s_iStateCurrent == 3) || (s_iStateCurrent == 4)) {		
			sSoundInitialize(0, 'n');
			sSoundPlay(0, -1);
		}
	}

	public final void hideNotify() {
		
		// for all - stop music
		sSoundStop(); 	
		// for specific - change state
		if (s_iStateCurrent == 6) {
			// Losing focus in state 6 switches to state 7. In state 5 it ends the current screen.
			sStateMachineStateChange(7);
		}
		else if (s_iStateCurrent == 5) {
			 s_bStateAllPurposeBoolean = false;
		}
	}

	public void run() {

		// paint
		repaint();

		
		// wait until the frame time has elapsed

		long lf_lTimeFinished = s_lGameTime + 71L;
		// paint queues run through callSerially and run repaints, which gives one frame about
		// every 71 ms, roughly 14 per second. The wait is counted from the end of the previous
		// frame.
		long lf_lTimeNow;
		do
		{
			Thread.yield();
			lf_lTimeNow = s_lGameTime = System.currentTimeMillis();
		}
		while(lf_lTimeNow < lf_lTimeFinished);
	}

}
