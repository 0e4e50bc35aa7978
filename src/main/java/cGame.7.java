import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class cGame extends Canvas implements iConstantsDevice, iConstantsSprite, iConstantsString, Runnable {
	// Graphics
	private static Graphics s_oGameGraphics;
	// Time
	private static int s_iGameFrameCount;
	// Sprites
	private static final short[][] sf_a2_i16SpriteBoardData = new short[8][];
	// Music
	private static int s_iBeatDuration;
	private static int s_iBeatCountUp;
	private static int s_iBeatLatchPerfect;
	private static int s_iBeatLimitAcceptableUp;
	// State
	private static int s_iStateCurrent = -1;
	private static int s_iStateAllPurposeInteger;
	private static boolean s_bStateAllPurposeBoolean;
	// Stage
	private static int s_iStageLifeCounter;
	private static int s_iStageEnergyCounter;
	private static int s_iStageScoreCurrent;
	// Map
	private static int s_iBackgroundMapHeight;
	private static int s_iBackgroundTileLimitBad;
	private static byte[] s_a_i8BackgroundMapTile;
	private static int s_iBackgroundCamPositionMapY;
	// Foreground
	private static byte[] s_a_i8ForegroundObject;
	private static int s_iForegroundObjectBossDrum;
	private static int s_iForegroundObjectBossDisappear;
	private static int[] s_a_iForegroundInstance;
	private static int s_iForegroundTop;
	private static int s_iForegroundBottom;

	private static final void sForegroundMove() {
		// For each instance
		for (int l_iInstanceAddress = s_iForegroundTop; l_iInstanceAddress < s_iForegroundBottom; l_iInstanceAddress += 3) {
			// Characteristics layout: bit 31 dead, bits 26-30 object index, bits 16-25 row, bits
			// 13-15 column, bits 9-12 frame, bits 4-7 moving pattern, bits 0-3 pattern step.
			int l_iInstanceCharacteristics = s_a_iForegroundInstance[l_iInstanceAddress + 0];
			// If instance is dead
			if ((l_iInstanceCharacteristics & 0x80000000) != 0) {
				// Next
				continue;
			}
			// Rows and columns share a 24 pixel grid with 8 fractional bits. For example column 2
			// gives (2 << 9) * 12 + 4224 = 16512, which is 64 pixels after >> 8. Rows start 6
			// pixels down.
			int lf_iRow;
			// Move only on the beat
			if (s_iBeatCountUp == 0) {
				// Get moving pattern
				int lf_iMovingPattern = l_iInstanceCharacteristics & 0xf0;
				// Switch on moving pattern (0x2000 is one column, 0x10000 one row, 1 one step)
				switch (lf_iMovingPattern) {
				// Oscillates between two columns: 8193 is one column plus one step, so the step
				// toggles between 0 and 1 and tells which way to go back.
				case 16:
					if ((l_iInstanceCharacteristics & 0xf) != 0) {
						l_iInstanceCharacteristics -= 8193;
					} else {
						l_iInstanceCharacteristics += 8193;
					}
					break;
				// Same toggle as above on rows: 65537 is one row plus one step.
				case 32:
					if ((l_iInstanceCharacteristics & 0xf) != 0) {
						l_iInstanceCharacteristics -= 65537;
					} else {
						l_iInstanceCharacteristics += 65537;
					}
					break;
				case 48:
					l_iInstanceCharacteristics += 65536;
					break;
				// Zigzag downward: 57343 is one row minus one column minus one step, and 73729 is
				// one row plus one column plus one step, so the instance alternates between two
				// columns while always going down.
				case 64:
					if ((l_iInstanceCharacteristics & 0xf) != 0) {
						l_iInstanceCharacteristics += 57343;
					} else {
						l_iInstanceCharacteristics += 73729;
					}
					break;
				// Diamond loop: step 0 goes down-right, 1 down-left, 2 up-left, 3 up-right and
				// back to step 0. The four deltas 73729 + 57345 - 73727 - 57347 sum to 0, so the
				// instance returns to its start every four beats.
				case 80:
					switch (l_iInstanceCharacteristics & 0xf) {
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
				lf_iRow = (l_iInstanceCharacteristics & 0x3ff0000) >> 16;
				// If boss drum is close to frogger
				if ((l_iInstanceCharacteristics & 0x7c000000) == s_iForegroundObjectBossDrum) {
					// The boss constants are compared against bits 26-30 unshifted, so they must
					// be stored already shifted left by 26. The swap triggers once the instance is
					// two rows or fewer above frogger, or below him.
					if ((s_iFroggerPositionRow - lf_iRow) <= 2) {
						// Replace object index
						l_iInstanceCharacteristics &= 0x83ffffff;
						l_iInstanceCharacteristics |= s_iForegroundObjectBossDisappear;
					}
				}
				// Store characteristics
				s_a_iForegroundInstance[l_iInstanceAddress + 0] = l_iInstanceCharacteristics;
			} else {
				// Get row
				lf_iRow = (l_iInstanceCharacteristics & 0x3ff0000) >> 16;
			}
			// Get column
			int lf_iColumn = (l_iInstanceCharacteristics & 0xe000) >> 13;
			// Get expected X
			int lf_fXExpected = (lf_iColumn << 9) * 12 + 4224;
			// Get current X
			int l_fXCurrent = s_a_iForegroundInstance[l_iInstanceAddress + 1];
			// Move toward expected X
			if (l_fXCurrent + 768 < lf_fXExpected) {
				// Approach by 768 (3 pixels) per frame, and snap once within 768 so the instance
				// never overshoots.
				l_fXCurrent += 768;
			} else if ((l_fXCurrent - 768) > lf_fXExpected) {
				l_fXCurrent -= 768;
			} else {
				l_fXCurrent = lf_fXExpected;
			}
			// Set position X
			s_a_iForegroundInstance[l_iInstanceAddress + 1] = l_fXCurrent;
			// Get expected Y
			int lf_fYExpected = (lf_iRow << 9) * 12 + 1536;
			// Get current Y
			int l_fYCurrent = s_a_iForegroundInstance[l_iInstanceAddress + 2];
			// Move toward expected Y
			if (l_fYCurrent + 768 < lf_fYExpected) {
				l_fYCurrent += 768;
			} else if ((l_fYCurrent - 768) > lf_fYExpected) {
				l_fYCurrent -= 768;
			} else {
				l_fYCurrent = lf_fYExpected;
			}
			// Set position Y
			s_a_iForegroundInstance[l_iInstanceAddress + 2] = l_fYCurrent;
			// Animate instance
			sForegroundAnimate(l_iInstanceAddress);
		}
	}

	private static final void sForegroundDisplay(int af_iInstanceAddress) {
		// Get instance characteristics
		int lf_iInstanceCharacteristics = s_a_iForegroundInstance[af_iInstanceAddress + 0];
		// If instance is dead
		if (0 != (lf_iInstanceCharacteristics & 0x80000000)) {
			// Return
			return;
		}
		// Get object address
		int lf_iObjectAddress = ((lf_iInstanceCharacteristics & 0x7c000000) >> 26) * 3;
		// Get first sprite index of object
		int lf_iObjectStart = s_a_i8ForegroundObject[lf_iObjectAddress + 0] & 0xFF;
		// Get frame
		int lf_iInstanceFrame = (lf_iInstanceCharacteristics & 0x1e00) >> 9;
		// Objects take 3 bytes each; byte 0 is the first sprite, and the frame field adds to it.
		int lf_iInstanceSprite = lf_iObjectStart + lf_iInstanceFrame;
		// Get background X
		int lf_iInstanceX = s_a_iForegroundInstance[af_iInstanceAddress + 1] >> 8;
		// Get background Y
		int lf_iInstanceY = s_a_iForegroundInstance[af_iInstanceAddress + 2] >> 8;
		// Display instance
		sSpriteDisplay(7, lf_iInstanceSprite, lf_iInstanceX, lf_iInstanceY - s_iBackgroundCamPositionMapY);
	}

	/**
	 * After this the move and display methods throw NullPointerException until the arrays are
	 * rebuilt.
	 */
	private static final void sForegroundFinalize() {
		sSpriteFinalize(7);
		s_a_i8ForegroundObject = null;
		s_a_iForegroundInstance = null;
	}

	private static final int[] sf_a_iFroggerLifeCounterDefault = { 4, 2, 0 };
	// Energy
	private static final int sf_iFroggerEnergyMax = 6;
	// Combos
	private static final int sf_iFroggerCrazyLimit = 5;
	// Animation
	private static final int sf_iFroggerTouchedTimer = 42;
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

	// Frogger
	private static int s_iFroggerComboCounter;
	private static boolean s_bFroggerCrazyStatus;
	private static int s_iFroggerKeyPressedFrame;
	private static boolean s_bFroggerKeyPressedOk;
	private static int s_iFroggerTouchedTimer;
	// Map
	private static int s_iFroggerPositionColumn;
	private static int s_iFroggerPositionRow;
	// Position
	private static int s_fFroggerPositionMapX;
	private static int s_fFroggerPositionMapY;
	// Animation
	private static boolean s_bFroggerAnimationCatch;
	private static int s_iFroggerAnimationTimer;
	private static int s_iFroggerAnimationFrame;

	private static final void sFroggerInitialize() {
		s_iFroggerComboCounter = 0;
		s_bFroggerCrazyStatus = false;
		// Y Key is pre-pressed
		s_bFroggerKeyPressedOk = true;
		s_iFroggerTouchedTimer = 0;
		sSpriteInitialize(5);
		s_bFroggerAnimationCatch = false;
		s_iFroggerAnimationTimer = 0;
		s_iFroggerAnimationFrame = sf_iFroggerAnimationFrameIdle;
		// Set initial column
		s_iFroggerPositionColumn = sf_iFroggerInitialColumn;
		// Set initial row
		s_iFroggerPositionRow = (s_iBackgroundMapHeight >> 1) - 1 - sf_iFroggerInitialRowFromBottom;
		// Set initial position
		s_fFroggerPositionMapX = (s_iFroggerPositionColumn << 9) * 12 + 4224;
		// Same grid as foreground instances, so frogger and instances line up. The start row is
		// (height >> 1) - 3, for example height 40 gives row 17.
		s_fFroggerPositionMapY = (s_iFroggerPositionRow << 9) * 12 + 1536;
	}

	private static final void sFroggerMove() {
		// If beat reaches the acceptable limit
		if (s_iBeatCountUp == s_iBeatLimitAcceptableUp) {
			// Start jump
			s_iFroggerAnimationFrame = sf_iFroggerAnimationFrameJumpStart;
			// Frogger is pushed up one row on every beat that reaches the acceptable limit,
			// scoring 10 each time.
			s_iFroggerPositionRow--;
			// Increment score
			sStageUpdateScore(10);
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
		int lf_fFroggerExpectedPositionMapY = (s_iFroggerPositionRow << 9) * 12 + 1536;
		// Horizontal motion is processed only while a vertical step is in progress. Once Y has
		// arrived, a column change waits for the next jump.
		if ((s_fFroggerPositionMapY - sf_fFroggerSpeedY) >= lf_fFroggerExpectedPositionMapY) {
			// Frogger is moving
			s_fFroggerPositionMapY -= sf_fFroggerSpeedY;
			// Get expected X
			int lf_fFroggerExpectedPositionMapX = (s_iFroggerPositionColumn << 9) * 12 + 4224;
			if ((s_fFroggerPositionMapX + sf_fFroggerSpeedX) < lf_fFroggerExpectedPositionMapX) {
				// Map tiles are 12 pixels wide, 11 per map row, so one column spans two tiles.
				// Tiles at or above the bad limit block movement unless the touched timer is
				// running.
				int lf_iTileX = ((s_fFroggerPositionMapX + sf_fFroggerSpeedX) >> 8) / 12;
				int lf_iTileY = (s_fFroggerPositionMapY >> 8) / 12;
				// If tile is valid
				if ((lf_iTileX < 11) && (lf_iTileY >= 0) && ((s_iFroggerTouchedTimer > 0) || ((s_a_i8BackgroundMapTile[lf_iTileX + lf_iTileY * 11] & 0xFF) < s_iBackgroundTileLimitBad))) {
					s_fFroggerPositionMapX += sf_fFroggerSpeedX;
				} else {
					// Blocked: take back the column change so the expected X matches the current X
					// again.
					s_iFroggerPositionColumn--;
				}
			} else if ((s_fFroggerPositionMapX - sf_fFroggerSpeedX) > lf_fFroggerExpectedPositionMapX) {
				int lf_iScreenX = (s_fFroggerPositionMapX - sf_fFroggerSpeedX) >> 8;
				int lf_iTileX = lf_iScreenX / 12;
				int lf_iTileY = (s_fFroggerPositionMapY >> 8) / 12;
				// If tile is valid
				if ((lf_iScreenX >= 0) && (lf_iTileY >= 0) && ((s_iFroggerTouchedTimer > 0) || ((s_a_i8BackgroundMapTile[lf_iTileX + lf_iTileY * 11] & 0xFF) < s_iBackgroundTileLimitBad))) {
					s_fFroggerPositionMapX -= sf_fFroggerSpeedX;
				} else {
					s_iFroggerPositionColumn++;
				}
				// Movement is complete
			} else {
				// Within one speed step of the target: snap to it.
				s_fFroggerPositionMapX = lf_fFroggerExpectedPositionMapX;
			}
		} else {
			// Snap Y. X is not touched on this branch.
			s_fFroggerPositionMapY = lf_fFroggerExpectedPositionMapY;
		}
	}

	private static final void sFroggerDisplay() {
		// Variable
		int lf_iSpriteIndex;

		// Blink while touched
		if (s_bStateAllPurposeBoolean && ((s_iFroggerTouchedTimer & 1) != 0)) {
			// On odd timer values, frogger shows the hurt frame while the timer is at least 42
			// minus one beat, and is hidden below that, which produces the blinking.
			if (s_iFroggerTouchedTimer < (sf_iFroggerTouchedTimer - s_iBeatDuration)) {
				return;
			}
			lf_iSpriteIndex = sf_iFroggerAnimationFrameHurt;
		} else {
			// Get sprite index
			lf_iSpriteIndex = s_iFroggerAnimationFrame;
			// Display catch effect
			if (s_bFroggerAnimationCatch) {
				// Catch effect is drawn first so frogger appears on top of it.
				sSpriteDisplay(5, 5, s_fFroggerPositionMapX >> 8, (s_fFroggerPositionMapY >> 8) - s_iBackgroundCamPositionMapY);
			}
		}
		// Display frogger
		sSpriteDisplay(5, lf_iSpriteIndex, s_fFroggerPositionMapX >> 8, (s_fFroggerPositionMapY >> 8) - s_iBackgroundCamPositionMapY);
	}

	private static final void sFroggerFinalize() {
		sSpriteFinalize(5);
	}

	private static final void sHUDInitialize() {
		sSpriteInitialize(4);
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

	private static final void sHUDDisplay() {
		// Get current Y key
		int lf_iSpriteIndex;
		int lf_iSpriteY;
		// If Y button is pressed
		if (s_bFroggerKeyPressedOk) {
			// Pressed key sprite is 2 or 1 depending on the perfect latch.
			lf_iSpriteIndex = 2 - s_iBeatLatchPerfect;
			lf_iSpriteY = 0;
			// Y button is not pressed
		} else {
			if (s_iStateCurrent == 7) {
				lf_iSpriteIndex = 0;
				lf_iSpriteY = 0;
			} else {
				// Shake
				lf_iSpriteIndex = 0;
				// Unary minus binds before the shift, so this alternates between 0 and -2 pixels.
				lf_iSpriteY = -(s_iGameFrameCount & 1) << 1;
			}
		}
		// For each of six columns, top and bottom
		int l_iC = 6;
		// Columns 5 down to 0 at x = 4 + 24 * column, once at the top and once 126 pixels lower.
		while (l_iC-- > 0) {
			sSpriteDisplay(4, lf_iSpriteIndex, sf_iHUDColumnStartX + l_iC * 2 * 12, lf_iSpriteY);
			sSpriteDisplay(4, lf_iSpriteIndex, sf_iHUDColumnStartX + l_iC * 2 * 12, lf_iSpriteY + 126);
		}
		// Score
		sStringDisplayText(83, sf_iHUDImageScorePositionX, sf_iHUDImageScorePositionYString, 128, 6, false);
		sStringDisplayNumber(s_iStageScoreCurrent, sf_iHUDImageScorePositionX, sf_iHUDImageScorePositionYNumber, 6, false);
		// Energy
		if (s_iBeatLatchPerfect != 0) {
			sSpriteDisplay(4, 4, sf_iHUDImageEnergyBarPositionX, sf_iHUDImageEnergyBarPositionY);
		}
		sSpriteDisplay(4, 3, sf_iHUDImageEnergyBarPositionX, sf_iHUDImageEnergyBarPositionY);
		// Width
		short lf_i16EnergyBarWidth = (short) (sf_iHUDImageEnergyBarWidth * (sf_iFroggerEnergyMax - s_iStageEnergyCounter) / sf_iFroggerEnergyMax);
		// Store bar widths in the HUD frame data
		sf_a2_i16SpriteBoardData[4][37] = lf_i16EnergyBarWidth;
		// Entries 37 and 40 of HUD sprite data must be written before sprite 5 is drawn, since
		// sprite 5 reads them. Energy 0 gives width 35, 3 gives 17, and 6 gives 0.
		sf_a2_i16SpriteBoardData[4][40] = (short) (lf_i16EnergyBarWidth + 2);
		sSpriteDisplay(4, 5, sf_iHUDImageEnergyBarPositionX, sf_iHUDImageEnergyBarPositionY);
		// Life counter
		sSpriteDisplay(4, 6 + s_iBeatLatchPerfect, sf_iHUDImageLifeIconPositionX, sf_iHUDImageLifeIconPositionY);
		sStringDisplayNumber(s_iStageLifeCounter, sf_iHUDImageLifeCounterPositionX, sf_iHUDImageLifeCounterPositionY, 3, false);
		// Combos
		// If not crazy
		if (!s_bFroggerCrazyStatus && ((s_iFroggerComboCounter < sf_iFroggerCrazyLimit) || (((s_iGameFrameCount - s_iFroggerKeyPressedFrame) <= (s_iBeatDuration >> 1))))) {
			// Stars stay shown while combo is below 5, or for half a beat after the last key
			// press. Stars sit 10 pixels apart from x 44.
			int l_iSpriteX = 44;
			// For each star
			for (int l_iStar = 0; l_iStar < sf_iFroggerCrazyLimit; l_iStar++) {
				// If star is empty
				if (l_iStar >= s_iFroggerComboCounter) {
					sSpriteDisplay(4, 8 + s_iBeatLatchPerfect, l_iSpriteX, sf_iHUDImageComboMeterPositionY);
					// Star is full
				} else {
					sSpriteDisplay(4, 10 + s_iBeatLatchPerfect, l_iSpriteX, sf_iHUDImageComboMeterPositionY);
				}
				l_iSpriteX += sf_iHUDImageComboStarWidth;
			}
			// Crazy
		} else {
			// Crazy status is latched here and only here, so it is set only when the HUD is drawn.
			s_bFroggerCrazyStatus = true;
			int l_iSpriteX = 64;
			// Shake
			if (s_iStateCurrent != 7) {
				l_iSpriteX += s_iGameFrameCount & 1;
			}
			sSpriteDisplay(4, 12 + s_iBeatLatchPerfect, l_iSpriteX, sf_iHUDImageComboMeterPositionY);
		}
		sSpriteDisplay(4, 14 + s_iBeatLatchPerfect, 128, 150);
		// Effects above advance one frame per call, so they animate only while the HUD is
		// displayed.
		sEffectAboveDisplay();
	}

	private static final void sHUDFinalize() {
		sSpriteFinalize(4);
	}

	/**
	 * Ring buffer of 4 effects, each with 3 shorts: frame, X and Y. The mask of 3 requires the
	 * count to be a power of two.
	 */
	private static final short[] sf_a_i16EffectAboveData = new short[12];
	private static int s_iEffectBelowFrame;
	private static int s_iEffectBelowPositionX;
	private static int s_iEffectBelowPositionY;
	private static int s_iEffectAboveIndexPush;
	/**
	 * Push index -1 means the ring is empty. Otherwise entries run from pop up to but not
	 * including push.
	 */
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

	private static final void sEffectBelowAdd(int af_iX, int af_iY) {
		// Frames 0 to 3 are visible and 4 means no effect.
		s_iEffectBelowFrame = 0;
		s_iEffectBelowPositionX = af_iX;
		s_iEffectBelowPositionY = af_iY;
	}

	private static final void sEffectBelowUpdate() {
		if (s_iEffectBelowFrame < 4) {
			s_iEffectBelowFrame++;
		}
	}

	private static final void sEffectBelowDisplay() {
		if (s_iEffectBelowFrame < 4) {
			sSpriteDisplay(5, 6 + s_iEffectBelowFrame, s_iEffectBelowPositionX, s_iEffectBelowPositionY);
		}
	}

	private static final void sEffectAboveAdd(int af_iX, int af_iY) {
		// If no effect is active
		if (s_iEffectAboveIndexPush == -1) {
			// Empty ring: restart at the old pop position.
			s_iEffectAboveIndexPush = s_iEffectAboveIndexPop;
			// Some effect is active
		} else {
			// If pushing an effect over the oldest one
			if (s_iEffectAboveIndexPush == s_iEffectAboveIndexPop) {
				// Full ring: the oldest effect is overwritten and pop moves past it.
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
					// Frames 0 to 6 show sprites 10, 11, 12, 13, 12, 11, 10.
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
				sSpriteDisplay(5, lf_iSpriteIndex, lf_iX, lf_iY);
				// Increment frame
				sf_a_i16EffectAboveData[lf_iAddress + sf_iEffectAboveDataIndexFrame] = (short) (lf_iFrame + 1);
				// Invisible
			} else {
				// If whole array has been tracked
				if (l_iEffectIndex == s_iEffectAboveIndexPush) {
					// Last active effect has finished: the ring is empty.
					s_iEffectAboveIndexPush = -1;
					return;
				}
				// All effects age together, so finished ones always form the front of the ring and
				// pop can skip over them.
				s_iEffectAboveIndexPop = l_iEffectIndex;
			}
			// While is inside active range
		} while (l_iEffectIndex != s_iEffectAboveIndexPush);
	}

	private static final byte[] sf_a_i8LogoColors = { (byte) 0x9C, (byte) 0x00, (byte) 0x10 };

	private static final void sStateLogoEnter() {
		sSpriteInitialize(0);
		s_iStateAllPurposeInteger = 0;
	}

	private static final void sStateLogoExecute() {
		// Clear screen to white
		s_oGameGraphics.setColor(16777215);
		s_oGameGraphics.fillRect(0, 0, 128, 150);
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
			s_oGameGraphics.fillRect(0x0000001A, 0x00000042, 0x00000052, 0x00000011);
			lf_iSpriteIndex = 0;
			// Logo text is visible
		} else {
			// After 8 frames the colored box is replaced by the logo sprite that follows the
			// perfect latch.
			lf_iSpriteIndex = 1 + s_iBeatLatchPerfect;
		}
		// Display logo
		sSpriteDisplay(0, lf_iSpriteIndex, sf_iLogoX, 75);
		s_iStateAllPurposeInteger++;
		// If logo time is over
		if (s_iStateAllPurposeInteger > sf_iLogoDisplayTime) {
			// The counter starts at 0, so the logo lasts 50 frames.
			sStateMachineStateChange(1);
		}
	}

	private static final int sf_iMenuTextReportCenterInitial = 105;
	private static final int sf_iMenuTextReportHighScoresRowCount = 5;
	private static final int sf_iMenuTextReportCenterTarget = 65;
	private static final int sf_iMenuTextReportHelpRowCount = 5;
	private static final int sf_iMenuTextReportHelpMargin = 6;
	private static final int sf_iMenuTextReportHelpWidth = 116;
}
