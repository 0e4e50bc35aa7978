import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class cGame extends Canvas implements iConstantsDevice, iConstantsSprite, iConstantsString, Runnable {

	private static Graphics s_oGameGraphics;

	private static long s_lPreviousVibrationTime;

	private static int s_iGameFrameCount;

	private static Image s_oGameBackBufferImage;

	private static Graphics s_oGameBackBufferGraphics;

	private static int s_iKeyJustPressed;

	private static final int[] sf_a_iBeatDurationAcceptableFrames = new int[]{7, 5, 3};

	private static int s_iBeatDuration;

	private static int s_iBeatCountUp;

	private static int s_iBeatCountDown;

	private static int s_iBeatLatchPerfect;

	private static boolean s_bBeatLatchAcceptable;

	private static final byte[] sf_a_i8MenuDataVariable = new byte[7];

	private static int s_iStageLifeCounter;

	private static int s_iStageEnergyCounter;

	private static short[] s_a_i16StageDisplayList;

	private static short[] s_a_i16StageWarningAnalysis;

	private static int s_iStageWarningTimer;

	private static int s_iStageWarningPage;

	private static int s_iBackgroundMapHeight;

	private static int s_iBackgroundTileLimitOk;

	private static int s_iBackgroundTileLimitBad;

	private static Image s_oBackgroundTiles;

	private static byte[] s_a_i8BackgroundMapTransform;

	private static byte[] s_a_i8BackgroundMapTile;

	private static int s_iBackgroundRowMin;

	private static int s_iBackgroundRowMax;

	private static int s_iBackgroundCamPositionRowInitial;

	private static int s_iBackgroundCamPositionRowCurrent;

	private static int s_iBackgroundCamPositionMapY;

	private static byte[] s_a_i8ForegroundObject;

	private static int s_iForegroundObjectBossDrum;

	private static int s_iForegroundObjectBossDisappear;

	private static int[] s_a_iForegroundInstance;

	private static int s_iForegroundTop;

	private static int s_iForegroundBottom;

	private static int s_iFroggerComboCounter;

	private static boolean s_bFroggerCrazyStatus;

	private static int s_iFroggerKeyPressedFrame;

	private static boolean s_bFroggerKeyPressedOk;

	private static int s_iFroggerTouchedTimer;

	private static int s_iFroggerPositionColumn;

	private static int s_fFroggerPositionMapX;

	private static int s_fFroggerPositionMapY;

	private static boolean s_bFroggerAnimationCatch;

	private static int s_iFroggerAnimationFrame;

	// Returns flags: 1 = object collected by the tongue, 2 = grounded-only damage, 4 = damage anywhere
	private static final int sStageCheckCollisionsForeground() {
		int l_iCollisionStatusFlags = 0;
		// Positions are 8.8 fixed point, so shifting by 8 gives pixels.
		int lf_iFroggerX = s_fFroggerPositionMapX >> 8;
		int lf_iFroggerY = s_fFroggerPositionMapY >> 8;
		// Pickups are tested at the tongue tip, 20 px above the frog. Hazards use the body Y.
		int lf_iFroggerYTongue = lf_iFroggerY - 20;
		// Only the active window is scanned. Each instance takes three ints: characteristics,
		// fixed-point X and fixed-point Y.
		for (int l_iInstanceAddress = s_iForegroundTop; l_iInstanceAddress < s_iForegroundBottom; l_iInstanceAddress += 3) {
			int lf_iInstanceCharacteristics = s_a_iForegroundInstance[l_iInstanceAddress + 0];
			// Top bit marks a destroyed instance
			if ((lf_iInstanceCharacteristics & 0x80000000) != 0) {
				continue;
			}
			// Bits 26 to 30 index an object of three bytes: first sprite, animation byte and type
			// byte.
			int lf_iObjectAddress = ((lf_iInstanceCharacteristics & 0x7c000000) >> 26) * 3;
			byte lf_i8ObjectType = s_a_i8ForegroundObject[lf_iObjectAddress + 2];
			// The collision class is in the top three bits of the type byte. Class 0 ignores the
			// frog, 128 counts only on animation frame 3 and 160 always counts. Every other class
			// counts only while the catch animation runs.
			int lf_iObjectCollision = lf_i8ObjectType & 0xe0;
			if (lf_iObjectCollision == 0) {
				continue;
			} else if (lf_iObjectCollision == 128) {
				if (s_iFroggerAnimationFrame != 3) {
					continue;
				}
			} else if ((lf_iObjectCollision != 160) && (s_bFroggerAnimationCatch == false)) {
				continue;
			}
			int lf_iStart = s_a_i8ForegroundObject[lf_iObjectAddress + 0] & 0xFF;
			int lf_iFrame = (lf_iInstanceCharacteristics & 0x1e00) >> 9;
			int lf_iSprite = lf_iStart + lf_iFrame;
			int lf_iInstanceX = s_a_iForegroundInstance[l_iInstanceAddress + 1] >> 8;
			int lf_iInstanceLeft = lf_iInstanceX - sSpriteGetAnchorX(7, lf_iSprite);
			int lf_iInstanceRight = lf_iInstanceLeft + sSpriteGetWidth(7, lf_iSprite);
			if ((lf_iFroggerX < lf_iInstanceLeft) || (lf_iFroggerX > lf_iInstanceRight)) {
				continue;
			}
			int lf_iInstanceY = s_a_iForegroundInstance[l_iInstanceAddress + 2] >> 8;
			int l_iInstanceTop = lf_iInstanceY - sSpriteGetAnchorY(7, lf_iSprite);
			int lf_iInstanceBottom = l_iInstanceTop + sSpriteGetHeight(7, lf_iSprite);
			// Display 16 limits the hit box to the lowest 12 px of the sprite.
			int lf_iObjectDisplay = lf_i8ObjectType & 0x18;
			if (lf_iObjectDisplay == 16) {
				l_iInstanceTop = sMathMax(l_iInstanceTop, lf_iInstanceBottom - 12);
			}
			// Classes 32, 64 and 96 are pickups. Setting the top bit removes them from later scans
			// and from animation.
			if (lf_iObjectCollision <= 96) {
				if ((lf_iFroggerYTongue >= l_iInstanceTop) && (lf_iFroggerYTongue <= lf_iInstanceBottom)) {
					l_iCollisionStatusFlags |= 1;
					s_a_iForegroundInstance[l_iInstanceAddress + 0] |= 0x80000000;
					if (lf_iObjectCollision == 32) {
						sStageUpdateScore(100);
					} else if (lf_iObjectCollision == 64) {
						sStageUpdateScore(500);
						if (s_iStageEnergyCounter < 6) {
							s_iStageEnergyCounter++;
						}
					} else {
						sStageUpdateScore(2500);
						s_iStageEnergyCounter = 6;
					}
					// The effect takes a screen Y, hence the camera offset.
					sEffectBelowAdd(lf_iInstanceX, lf_iInstanceY - s_iBackgroundCamPositionMapY);
				}
			} else {
				if ((lf_iFroggerY >= l_iInstanceTop) && (lf_iFroggerY <= lf_iInstanceBottom)) {
					if (lf_iObjectCollision == 128) {
						l_iCollisionStatusFlags |= 2;
					} else {
						l_iCollisionStatusFlags |= 4;
					}
				}
			}
		}
		return l_iCollisionStatusFlags;
	}

	private static final void sStageCheckCollisions() {
		// Leaving the top of the map switches to state 8 before any damage is applied.
		if (s_fFroggerPositionMapY < 0) {
			sStateMachineStateChange(8);
			return;
		}
		// Collisions run before the grace check, so pickups still work during the 42-frame grace
		// period.
		int lf_iForegroundCollisionStatusFlags = sStageCheckCollisionsForeground();
		if (s_iFroggerTouchedTimer > 0) {
			s_iFroggerTouchedTimer--;
			return;
		}
		if ((lf_iForegroundCollisionStatusFlags & 4) == 0) {
			// Flag 2 comes only from a class-128 object under the frog on frame 3, and it spares
			// the frog the tile test below.
			if ((lf_iForegroundCollisionStatusFlags & 2) != 0) {
				return;
			}
			// Tiles are 12 px and rows are 11 tiles wide. Tiles below the limit are harmless, and
			// frame 3 uses its own limit.
			int lf_iTileX = (s_fFroggerPositionMapX >> 8) / 12;
			int lf_iTileY = (s_fFroggerPositionMapY >> 8) / 12;
			int lf_iTile = s_a_i8BackgroundMapTile[lf_iTileX + lf_iTileY * 11] & 0xFF;
			int lf_iBackgroundTileLimit = s_iFroggerAnimationFrame == 3? s_iBackgroundTileLimitOk : s_iBackgroundTileLimitBad;
			if (lf_iTile < lf_iBackgroundTileLimit) {
				return;
			}
		}
		// A hit absorbs, in order: crazy status, one energy, then a life that refills energy to 6.
		// With none left, state 9 follows.
		s_iFroggerTouchedTimer = 42;
		s_iFroggerComboCounter = 0;
		if (s_bFroggerCrazyStatus) {
			s_bFroggerCrazyStatus = false;
		} else if (s_iStageEnergyCounter > 0) {
			s_iStageEnergyCounter--;
		} else if (s_iStageLifeCounter > 0) {
			s_iStageLifeCounter--;
			s_iStageEnergyCounter = 6;
		} else {
			sStateMachineStateChange(9);
		}
	}

	private static final void sStageCheckKeys() {
		// A press counts only if the beat duration minus the difficulty tolerance has passed since
		// the last press. For example, a 20-frame beat on difficulty 1 needs 15 frames. The
		// difficulty must be 0 to 2.
		boolean lf_bKeyPressedOk = (s_iGameFrameCount - s_iFroggerKeyPressedFrame) >= (s_iBeatDuration - sf_a_iBeatDurationAcceptableFrames[sf_a_i8MenuDataVariable[3]]);
		if ((s_iKeyJustPressed & 0x1ffe1c) == 0) {
			// Without a press the spacing result is latched, so it stays true until the next
			// press.
			s_bFroggerKeyPressedOk |= lf_bKeyPressedOk;
			return;
		}
		s_iFroggerKeyPressedFrame = s_iGameFrameCount;
		// The press must also fall inside the beat window.
		s_bFroggerKeyPressedOk = lf_bKeyPressedOk & s_bBeatLatchAcceptable;
		if (s_bFroggerKeyPressedOk == false) {
			s_iFroggerComboCounter = 0;
			s_bFroggerCrazyStatus = false;
			// Vibration happens only when menu setting 1 is 0, at most once per 275 ms, so a 250
			// ms buzz never overlaps the next.
			if ((sf_a_i8MenuDataVariable[1] == 0) && ((System.currentTimeMillis() - s_lPreviousVibrationTime) > 275L)) {
				a.s_oDisplay.vibrate(250);
				s_lPreviousVibrationTime = System.currentTimeMillis();
			}
			// Warnings show only within 30 camera rows of the start. Element 0 holds the last
			// page, and the page advances only once the previous warning has timed out.
			if ((s_a_i16StageWarningAnalysis != null) && (s_iBackgroundCamPositionRowCurrent >= (s_iBackgroundCamPositionRowInitial - 30))) {
				if (s_iStageWarningTimer <= 0) {
					if (s_iStageWarningPage < s_a_i16StageWarningAnalysis[0]) {
						s_iStageWarningPage++;
					} else {
						s_iStageWarningPage = 0;
					}
				}
				s_iStageWarningTimer = 42;
			}
			return;
		}
		if (s_iBeatLatchPerfect != 0) {
			s_iFroggerComboCounter++;
		}
		// The key groups are catch, move left, and otherwise move right.
		if ((s_iKeyJustPressed & 0x24a10) != 0) {
			s_bFroggerAnimationCatch = true;
		} else if ((s_iKeyJustPressed & 0x112404) != 0) {
			s_iFroggerPositionColumn--;
		} else {
			s_iFroggerPositionColumn++;
		}
	}
	private static final void sStageFinalize(boolean af_bKeepCommonElements) {
		sBackgroundFinalize();
		sForegroundFinalize();
		// The frog and HUD survive when af_bKeepCommonElements is true.
		if (!af_bKeepCommonElements) {
			sFroggerFinalize();
			sHUDFinalize();
		}
		sSoundFinalize(0);
		s_a_i16StageDisplayList = null;
	}

	private static final void sBackgroundInitialize() {
		try {
			char lf_cBackgroundFile = (char) (48 + sf_a_i8MenuDataVariable[4]);
			InputStream lf_oStream = a.s_oGame.getClass().getResourceAsStream(new StringBuffer().append("/").append(lf_cBackgroundFile).append(".bkg").toString());
			// The header is a big-endian 16-bit map height in tiles and the two tile limits. A
			// transform byte and a tile byte follow for each cell, 11 cells per row.
			s_iBackgroundMapHeight = (lf_oStream.read() & 0xFF) << 8;
			s_iBackgroundMapHeight |= lf_oStream.read() & 0xFF;
			s_iBackgroundTileLimitOk = lf_oStream.read() & 0xFF;
			s_iBackgroundTileLimitBad = lf_oStream.read() & 0xFF;
			int lf_iMapSize = 11 * s_iBackgroundMapHeight;
			s_a_i8BackgroundMapTransform = new byte[lf_iMapSize];
			s_a_i8BackgroundMapTile = new byte[lf_iMapSize];
			for (int l_iIndex = 0; l_iIndex < lf_iMapSize; l_iIndex++) {
				s_a_i8BackgroundMapTransform[l_iIndex] = (byte) (lf_oStream.read() & 0x07);
				s_a_i8BackgroundMapTile[l_iIndex] = (byte) (lf_oStream.read() & 0xFF);
			}
			// The rest of the file is the tile image
			byte[] lf_a_i8ImageData = new byte[lf_oStream.available()];
			// available() is taken as the full remaining length.
			lf_oStream.read(lf_a_i8ImageData);
			s_oBackgroundTiles = Image.createImage(lf_a_i8ImageData, 0, lf_a_i8ImageData.length);
			lf_oStream.close();
		} catch (IOException lf_eError) {
			System.err.println(new StringBuffer().append("Exception in cGame.sBackgroundInitialize: ").append(lf_eError).toString());
		}
		s_iBackgroundRowMin = 0;
		s_iBackgroundRowMax = 0;
		// Camera rows are two tiles (24 px). Starting seven camera rows below half the map height
		// puts the view 168 px above the map bottom; height 100 gives row 43 and Y 1032.
		s_iBackgroundCamPositionRowInitial = (s_iBackgroundMapHeight >> 1) - 7;
		s_iBackgroundCamPositionRowCurrent = s_iBackgroundCamPositionRowInitial;
		s_iBackgroundCamPositionMapY = (s_iBackgroundCamPositionRowInitial << 1) * 12;
	}

	private static final void sBackgroundMove() {
		// The camera moves one row up at each beat start and can reach -1, which is clamped to Y 0
		// below.
		if ((s_iBeatCountUp == 0) && (s_iBackgroundCamPositionRowCurrent >= 0)) {
			s_iBackgroundCamPositionRowCurrent--;
		}
		// Within a beat the remaining count adds up to 24 px, so scrolling is smooth.
		// s_iBeatDuration must not be zero.
		s_iBackgroundCamPositionMapY = sMathMax(0, ((s_iBackgroundCamPositionRowCurrent << 1) * 12) + (s_iBeatCountDown * 24 / s_iBeatDuration));
	}

	private static final void sBackgroundDisplay() {
		int l_iRowMin = s_iBackgroundCamPositionMapY / 12;
		// These are the rows touching the 150 px view, at most 14, which fits the 168 px back
		// buffer.
		int l_iRowMax = (s_iBackgroundCamPositionMapY + 150 + 12 - 1) / 12;
		// Redraw only the rows that are not yet in the wrapping back buffer
		if ((l_iRowMin != s_iBackgroundRowMin) || (l_iRowMax != s_iBackgroundRowMax)) {
			// When the new range overlaps the cached one, only the rows on the side it grew are
			// drawn.
			if ((l_iRowMin < s_iBackgroundRowMax) && (l_iRowMax > s_iBackgroundRowMin)) {
				if (l_iRowMin < s_iBackgroundRowMin) {
					l_iRowMax = s_iBackgroundRowMin;
				} else {
					l_iRowMin = s_iBackgroundRowMax;
				}
			}
			// Buffer Y wraps every 168 px, so each map row has a fixed slot.
			int l_iY = (l_iRowMin * 12) % 168;
			int l_iTileAddress = l_iRowMin * 11;
			for(int l_iHeight = l_iRowMin; l_iHeight < l_iRowMax; l_iHeight++) {
				// Eleven 12 px columns from -2 to 130 center the 132 px map on the 128 px screen.
				for(int l_iX = -2; l_iX < 130; l_iX += 12) {
					int l_iTransformedTileOffset = 0;
					switch(s_a_i8BackgroundMapTransform[l_iTileAddress]) {
						// Each transform picks a variant drawn that many pixels further along the
						// tile strip.
						case 1: l_iTransformedTileOffset = 24; break;
						case 2: l_iTransformedTileOffset = 12; break;
						case 3: l_iTransformedTileOffset = 48; break;
						case 4: l_iTransformedTileOffset = 72; break;
						case 5: l_iTransformedTileOffset = 36; break;
						case 6: l_iTransformedTileOffset = 84; break;
						case 7: l_iTransformedTileOffset = 60; break;
						default: l_iTransformedTileOffset = 0;
					}
					s_oGameBackBufferGraphics.setClip(l_iX, l_iY, 12, 12);
					// The clip exposes one 12 px cell of the strip, shifted left by the tile index
					// times 12.
					s_oGameBackBufferGraphics.drawImage(s_oBackgroundTiles, (l_iX - (s_a_i8BackgroundMapTile[l_iTileAddress] & 0xFF) * 12) - l_iTransformedTileOffset, l_iY, Graphics.TOP | Graphics.LEFT);
					l_iTileAddress++;
				}
				l_iY += 12;
				if (l_iY >= 168) {
					l_iY -= 168;
				}
			}
			s_iBackgroundRowMin = l_iRowMin;
			s_iBackgroundRowMax = l_iRowMax;
		}
		// This is the screen Y of buffer row 0. For example, camera Y 200 gives 136, so buffer Y
		// 32 (200 mod 168) lands at screen 0 in the bottom-anchored copy.
		int l_iY = -s_iBackgroundCamPositionMapY % 168;
		if (l_iY < 0) {
			l_iY += 168;
		}
		s_oGameGraphics.setClip(0, 0, 128, 150);
		// The top-anchored copy shows the wrapped part and is skipped when it starts below the
		// view.
		if (l_iY <= 150) {
			s_oGameGraphics.drawImage(s_oGameBackBufferImage, 0, l_iY, Graphics.TOP | Graphics.LEFT);
		}
		s_oGameGraphics.drawImage(s_oGameBackBufferImage, 0, l_iY, Graphics.BOTTOM | Graphics.LEFT);
	}

	private static final void sBackgroundFinalize() {
		s_a_i8BackgroundMapTransform = null;
		s_a_i8BackgroundMapTile = null;
		s_oBackgroundTiles = null;
	}

	private static final void sForegroundInitialize() {
		sSpriteInitialize(7);
		try {
			char lf_cForegroundFile = (char) (48 + sf_a_i8MenuDataVariable[4]);
			InputStream lf_oStream = a.s_oGame.getClass().getResourceAsStream(new StringBuffer().append("/").append(lf_cForegroundFile).append(".frg").toString());
			int lf_iObjectCount = lf_oStream.read() & 0xFF;
			int lf_iObjectSize = lf_iObjectCount * 3;
			s_a_i8ForegroundObject = new byte[lf_iObjectSize];
			for (int l_iIndex = 0; l_iIndex < lf_iObjectSize; l_iIndex++) {
				s_a_i8ForegroundObject[l_iIndex] = (byte) (lf_oStream.read() & 0xFF);
			}
			// Boss object indices are pre-shifted to bits 26 to 30 so they compare directly with
			// instance characteristics.
			s_iForegroundObjectBossDrum = (lf_oStream.read() & 0xFF) << 26;
			s_iForegroundObjectBossDisappear = (lf_oStream.read() & 0xFF) << 26;
			int l_iDifficulty = sf_a_i8MenuDataVariable[3];
			int l_iInstanceCount;
			// One instance list per difficulty; skip the lists before the selected one
			while (true) {
				l_iInstanceCount = (lf_oStream.read() & 0xFF) << 8;
				l_iInstanceCount |= lf_oStream.read() & 0xFF;
				if (l_iDifficulty == 0) {
					break;
				}
				l_iDifficulty--;
				// Each stored instance is 4 bytes.
				lf_oStream.skip(l_iInstanceCount << 2);
			}
			int lf_iInstanceSize = l_iInstanceCount * 3;
			s_a_iForegroundInstance = new int[lf_iInstanceSize];
			for (int l_iIndex = 0; l_iIndex < lf_iInstanceSize; l_iIndex += 3) {
				int l_iCharacteristics = (lf_oStream.read() & 0xFF) << 24;
				l_iCharacteristics |= (lf_oStream.read() & 0xFF) << 16;
				l_iCharacteristics |= (lf_oStream.read() & 0xFF) << 8;
				l_iCharacteristics |= lf_oStream.read() & 0xFF;
				// Only characteristics are read here. X and Y are set when the instance enters the
				// window.
				s_a_iForegroundInstance[l_iIndex + 0] = l_iCharacteristics;
			}
			// The window starts empty at the end of the array. Top walks backward as rows come
			// into view, so the instances are ordered by row, highest last.
			s_iForegroundTop = s_iForegroundBottom = lf_iInstanceSize;
			lf_oStream.close();
		} catch (IOException lf_eError) {
			System.err.println(new StringBuffer().append("Exception in cGame.sForegroundInitialize: ").append(lf_eError).toString());
		}
	}

	private static final void sForegroundUpdateTopBottom() {
		while (s_iForegroundTop > 0) {
			int lf_iInstanceCharacteristics = s_a_iForegroundInstance[(s_iForegroundTop - 3) + 0];
			int lf_iRow = (lf_iInstanceCharacteristics & 0x3ff0000) >> 16;
			// Instances activate once their row reaches the camera row.
			if (lf_iRow < s_iBackgroundCamPositionRowCurrent) {
				break;
			}
			s_iForegroundTop -= 3;
			int lf_iColumn = (lf_iInstanceCharacteristics & 0xe000) >> 13;
			// The spawn point is fixed point: column times 24 px plus 16.5 px, row times 24 px
			// plus 6 px. Column 2, row 10 gives 64.5 px and 246 px.
			int lf_fXExpected = (lf_iColumn << 9) * 12 + 4224;
			int lf_fYExpected = (lf_iRow << 9) * 12 + 1536;
			s_a_iForegroundInstance[s_iForegroundTop + 1] = lf_fXExpected;
			s_a_iForegroundInstance[s_iForegroundTop + 2] = lf_fYExpected;
		}
		while (s_iForegroundBottom > 0) {
			int lf_iInstanceCharacteristics = s_a_iForegroundInstance[(s_iForegroundBottom - 3) + 0];
			int lf_iRow = (lf_iInstanceCharacteristics & 0x3ff0000) >> 16;
			// Instances 8 camera rows or more below the camera row leave the window.
			if (lf_iRow < (s_iBackgroundCamPositionRowCurrent + 8)) {
				break;
			}
			s_iForegroundBottom -= 3;
		}
	}
	private static final void sForegroundAnimate(int af_iInstanceAddress) {
		int l_iInstanceCharacteristics = s_a_iForegroundInstance[af_iInstanceAddress + 0];
		// Destroyed (top bit) or frozen (0x100) instances keep their frame.
		if ((l_iInstanceCharacteristics & 0x80000100) != 0) {
			return;
		}
		int lf_iObjectAddress = ((l_iInstanceCharacteristics & 0x7c000000) >> 26) * 3;
		byte lf_i8ObjectType = s_a_i8ForegroundObject[lf_iObjectAddress + 2];
		int lf_iObjectCharacteristics = s_a_i8ForegroundObject[lf_iObjectAddress + 1] & 0xFF;
		// The low nibble is the frame count and the high nibble is game frames per step. Both must
		// be non-zero.
		int lf_iObjectAnimationLength = lf_iObjectCharacteristics & 0xf;
		int lf_iObjectAnimationDuration = lf_iObjectCharacteristics >> 4;
		// Ping-pong animations play forward then backward
		int lf_iLengthTotal = ((lf_i8ObjectType & 1) != 0) && (lf_iObjectAnimationLength > 2)? ((lf_iObjectAnimationLength - 1) << 1) : lf_iObjectAnimationLength;
		int l_iFrame;
		// Without type bit 4 the frame follows the global frame count. With it, the animation
		// plays once per beat and rests on frame 0.
		if ((lf_i8ObjectType & 4) == 0) {
			l_iFrame = (s_iGameFrameCount / lf_iObjectAnimationDuration) % lf_iLengthTotal;
		} else {
			l_iFrame = (s_iBeatCountUp * 2) / lf_iObjectAnimationDuration;
			if (l_iFrame >= lf_iLengthTotal) {
				l_iFrame = 0;
			}
		}
		// With type bit 2 the animation loops. Otherwise it runs until it returns to frame 0 after
		// having shown another frame.
		if (((lf_i8ObjectType & 2) != 0) || (l_iFrame != 0) || ((l_iInstanceCharacteristics & 0x1e00) == 0)) {
			l_iInstanceCharacteristics &= ~0x1e00;
			// Frames past the length mirror back, so length 4 plays 0, 1, 2, 3, 2, 1.
			if (l_iFrame < lf_iObjectAnimationLength) {
				l_iInstanceCharacteristics |= l_iFrame << 9;
			} else {
				l_iInstanceCharacteristics |= (lf_iLengthTotal - l_iFrame) << 9;
			}
		} else {
			// One-shot animation finished: freeze the instance
			l_iInstanceCharacteristics |= 0x100;
			// A frozen instance keeps its last frame unless it is ping-pong, which resets to frame
			// 0.
			if ((lf_i8ObjectType & 1) != 0) {
				l_iInstanceCharacteristics &= ~0x1e00;
			}
		}
		s_a_iForegroundInstance[af_iInstanceAddress + 0] = l_iInstanceCharacteristics;
	}
}
