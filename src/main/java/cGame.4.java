import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class cGame extends Canvas implements iConstantsDevice, iConstantsSprite, iConstantsString, Runnable {

    private static Graphics s_oGameGraphics;

    private static boolean s_bGameGluDemo;
    private static int s_iGameFrameCount;

    private static Image s_oGameBackBufferImage;
    private static Graphics s_oGameBackBufferGraphics;

    private static int s_iKeyJustPressed;

    /* LOCAL PARAMETERS */

    // Game resources.

    private static final Image[] sf_a_oSpriteBoardImage = new Image[8];
    private static final short[][] sf_a2_i16SpriteBoardData = new short[8][];

    /* INTERNAL USE PARAMETERS */

    // Tools.
    public static long savedClip;

    private static byte[][] s_a2_i8Strings;
    private static int s_iBeatLatchPerfect;
    private static int s_iSaveStoryDifficulty;
    private static int s_iSaveStoryStage;

    /* STATE PARAMETERS */

    // Game states.

    private static int s_iStatePrevious = -1;
    private static int s_iStateCurrent = -1;

    /* MENU PARAMETERS */

    private static final int sf_iMenuBackgroundHeight = sMathMin(168, 168) + 24;

    // Menu data.

    private static final byte[] sf_a_i8MenuDataVariable = new byte[7];

    // Menu title.

    private static int s_iMenuTitleYCurrent;
    private static int s_iMenuTitleYExpected;
    // Menu ring.

    private static int s_iMenuRingY;
    private static int s_iMenuRingCurrent;
    private static int s_iMenuRingPreviousStack;
    private static int s_iMenuRingControl;
    private static int s_iMenuRingEntry;
    private static int s_iMenuRingAngle;
    private static int s_fMenuRingApparitionAngle;
    private static short[] s_a_i16MenuRingMessageAnalysis;
    // Menu report.

    private static int s_iMenuReportHeightInitial;
    private static int s_iMenuReportHeightTarget;
    private static int s_iMenuReportHeightCurrent;
    private static int s_iMenuReportCenterInitial;
    private static int s_iMenuReportCenterTarget;
    private static int s_iMenuReportCenterCurrent;
    /* STRINGS PARAMETERS */

    // Menu strings.

    private static final int sf_iStringMenuItemOffset = 0;
    private static final int sf_iStageCount = 10;
    private static final int sf_iStageColumnCount = 5;
    private static final int sf_iStageColumnWidthFactor = 1;
    private static final int sf_iStageRowHeightFactor = 1;
    private static final int sf_iStageRowHeight = 24;
    private static final int sf_fStageSpriteCenterX = 4224;
    private static final int sf_fStageSpriteCenterY = 1536;

    private static final void sMenuTitleInitialize() {
        if (sSpriteInitialize(2)) {
            // Tile the background pattern into the back buffer.
            Image lf_oBoardImage = sf_a_oSpriteBoardImage[2];
            short[] lf_a_i16BoardData = sf_a2_i16SpriteBoardData[2];
            int lf_iTileX = lf_a_i16BoardData[14];
            int lf_iTileY = lf_a_i16BoardData[15];
            // Fills a 132 by 192 buffer with 12 by 24 tiles. Board data 14 and 15 offset the
            // pattern inside the sprite sheet.
            for (int l_iY = 0; l_iY < sf_iMenuBackgroundHeight; l_iY += 24) {
                for (int l_iX = 0; l_iX < 132; l_iX += 12) {
                    savedClip = saveClip(s_oGameGraphics);
                    s_oGameBackBufferGraphics.setClip(l_iX, l_iY, 12, 24);
                    s_oGameBackBufferGraphics.drawImage(lf_oBoardImage, l_iX - lf_iTileX, l_iY - lf_iTileY, 20);
                    restoreClip(s_oGameGraphics, savedClip);
                }
            }
        }
        if (s_iStateCurrent != 3) {
            s_iMenuTitleYExpected = 56;
        } else {
            s_iMenuTitleYExpected = 19;
        }
        // Coming from state 2 the title slides to its new height. Otherwise it starts there.
        if (s_iStatePrevious != 2) {
            s_iMenuTitleYCurrent = s_iMenuTitleYExpected;
        }
    }

    private static final void sMenuTitleDisplayName() {
        // Slide the title towards its expected position.
        if (s_iMenuTitleYCurrent < s_iMenuTitleYExpected - 4) {
            s_iMenuTitleYCurrent += 4;
        } else if (s_iMenuTitleYCurrent > s_iMenuTitleYExpected + 4) {
            s_iMenuTitleYCurrent -= 4;
        } else {
            s_iMenuTitleYCurrent = s_iMenuTitleYExpected;
        }
        sSpriteDisplay(2, 1 - s_iBeatLatchPerfect, 64, s_iMenuTitleYCurrent);
        if (s_bGameGluDemo) {
            sStringDisplayText(16, 128, 0, 128, 24, true);
        }
    }

    private static final void sMenuTitleDisplayBackground() {
        // Shift binds looser than plus, so this is (256 + sin) >> 1, then wrapped to the 132-pixel
        // buffer width.
        int lf_iX = (256 + sMathSin(s_iGameFrameCount) >> 1) % 132;
        int lf_iY = s_iGameFrameCount % sf_iMenuBackgroundHeight;
        int lf_iXModifier = 0;
        int lf_iWidth = 128 - lf_iX - lf_iXModifier;
        int lf_iHeight = 150 - lf_iY;
        int lf_iStartX = 132 - lf_iX;
        int lf_iStartY = sf_iMenuBackgroundHeight - lf_iY;
        if (lf_iHeight >= 0) {
            if (lf_iWidth >= 0) {
                // Anchors 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT.
                // Four copies meet at (x, y) so the scrolling pattern always covers the view. The
                // width and height tests skip copies lying past the right or bottom edge.
                s_oGameGraphics.drawImage(s_oGameBackBufferImage, lf_iX, lf_iY, 20);
            }
            s_oGameGraphics.drawImage(s_oGameBackBufferImage, lf_iX, lf_iY, 24);
        }
        if (lf_iWidth >= 0) {
            s_oGameGraphics.drawImage(s_oGameBackBufferImage, lf_iX, lf_iY, 36);
        }
        s_oGameGraphics.drawImage(s_oGameBackBufferImage, lf_iX, lf_iY, 40);
    }

    private static final void sMenuTitleDisplayBorder() {
        // Scales the title travel to the border: 56 gives 0 and 19 gives 13 * -37 / 37 = -13,
        // pushing the bars 13 pixels outward.
        int lf_iOffsetY = 13 * (s_iMenuTitleYCurrent - 56) / 37;
        int yDiff = 0;
        sSpriteDisplay(2, 3, 64, 150 - lf_iOffsetY + yDiff);
        sSpriteDisplay(2, 4, 64, 150 - lf_iOffsetY + yDiff);
        sSpriteDisplay(2, 5, 0, 150);
        sSpriteDisplay(2, 6, 128, 150);
        for (int l_iX = 0; l_iX < 128; l_iX += 35) {
            sSpriteDisplay(2, 7, l_iX, lf_iOffsetY);
        }
    }

    private static final void sMenuTitleDisplayBar(int af_iCenterY, int a_iHeight) {
        // With a height of 14 the half is 7: a shadow line at center + 7, an outline from center -
        // 7 spanning 13 rows, a 12-row fill, then 4 highlight rows above the center and 4 shaded
        // rows below.
        a_iHeight >>= 1;
        s_oGameGraphics.setColor(2238982);
        s_oGameGraphics.fillRect(0, af_iCenterY + a_iHeight, 128, 1);
        s_oGameGraphics.setColor(4486161);
        // Starting at -1 with width 129 pushes the side edges outside the 128-pixel width used
        // throughout, leaving only the top and bottom lines.
        s_oGameGraphics.drawRect(-1, af_iCenterY - a_iHeight, 129, (a_iHeight << 1) - 1);
        if (--a_iHeight > 0) {
            s_oGameGraphics.setColor(5612824);
            s_oGameGraphics.fillRect(0, af_iCenterY - a_iHeight, 128, a_iHeight << 1);
            a_iHeight -= 2;
            if (a_iHeight > 0) {
                s_oGameGraphics.setColor(15398198);
                s_oGameGraphics.fillRect(0, af_iCenterY - a_iHeight, 128, a_iHeight);
                s_oGameGraphics.setColor(9882398);
                s_oGameGraphics.fillRect(0, af_iCenterY, 128, a_iHeight);
            }
        }
    }

    private static final void sMenuTitleFinalize() {
        sSpriteFinalize(2);
    }

    private static final void sMenuRingInitialize() {
        sSpriteInitialize(3);
        s_iMenuRingControl = 0;
        s_iMenuRingEntry = 0;
        s_iMenuRingAngle = 0;
        s_fMenuRingApparitionAngle = 0;
        if (s_iStateCurrent == 7) {
            s_iMenuRingY = 98;
            s_iMenuRingPreviousStack = 0;
            s_iMenuRingCurrent = 8;
        } else if (s_iStateCurrent == 3) {
            int lf_iMenuRingStory;
            if (s_iSaveStoryStage < sf_iStageCount) {
                lf_iMenuRingStory = 6;
            } else {
                lf_iMenuRingStory = 13;
            }
            sMenuRingSetEntryControl(0, lf_iMenuRingStory);
            // The remembered stage selection must stay below the unlocked count held in entry 32.
            if (sf_a_i8MenuDataVariable[4] >= sMenuRingGetEntryControl(32)) {
                sf_a_i8MenuDataVariable[4] = 0;
            }
            s_iMenuRingY = 142;
            s_iMenuRingPreviousStack = 0;
            // Coming back from state 8 or 9 reopens the ring that was left, with 0 still on the
            // stack, so going back leads to ring 0.
            if (s_iStatePrevious != 8 && s_iStatePrevious != 9) {
                s_iMenuRingCurrent = 0;
            } else if (sf_a_i8MenuDataVariable[5] == 5) {
                s_iMenuRingCurrent = 10;
            } else {
                s_iMenuRingCurrent = lf_iMenuRingStory;
            }
        } else if (sf_a_i8MenuDataVariable[2] < 6) {
            s_iMenuRingY = 88;
            // The stack top equals the current ring here, so back is disabled on ring 12 and on
            // ring 11.
            s_iMenuRingPreviousStack = 12;
            s_iMenuRingCurrent = 12;
        } else {
            s_iMenuRingY = 134;
            s_iMenuRingPreviousStack = 11;
            s_iMenuRingCurrent = 11;
            sf_a_i8MenuDataVariable[2] = 0;
        }
    }

    // Each menu entry is four bytes: name, sprite, control, variable.
    private static final int sMenuRingGetEntryControl(int af_iEntryIndex) {
        int lf_iEntryAddress = 4 * af_iEntryIndex + 2;
        // Only the low nibble is the control value. Bits 4 to 7 are flags, so the setter clears
        // and rewrites just that nibble, and values above 15 are cut to 4 bits.
        return sf_a_i8MenuDataEntryDefinition[lf_iEntryAddress] & ((-1) >>> 28);
    }

    private static final void sMenuRingSetEntryControl(int af_iEntryIndex, int af_iControlInformation) {
        int lf_iEntryAddress = 4 * af_iEntryIndex + 2;
        sf_a_i8MenuDataEntryDefinition[lf_iEntryAddress] &= ~((-1) >>> 28);
        sf_a_i8MenuDataEntryDefinition[lf_iEntryAddress] |= af_iControlInformation & ((-1) >>> 28);
    }

    private static final short[] sMenuRingSetMessage(int af_iEntryIndex) {
        byte[] l_a_i8Message;
        switch (af_iEntryIndex) {
            case 6:
            case 46:
                if (s_iStateCurrent != 7)
                    return null;
                l_a_i8Message = s_a2_i8Strings[60];
                break;
            case 12:
                l_a_i8Message = s_a2_i8Strings[59];
                break;
            case 21:
                if (s_iSaveStoryStage >= sf_iStageCount)
                    return null;
                l_a_i8Message = s_a2_i8Strings[61];
                break;
            case 22:
                l_a_i8Message = sStringConcatTextNumber(53, s_iSaveStoryStage + 1, (byte) -1);
                l_a_i8Message = sStringConcatTextText(l_a_i8Message, 8, (byte) -1);
                // Difficulty names are consecutive strings starting at 25.
                l_a_i8Message = sStringConcatTextText(l_a_i8Message, 25 + s_iSaveStoryDifficulty, (byte) -1);
                break;
            case 29:
            case 44:
                l_a_i8Message = s_a2_i8Strings[58];
                break;
            case 32: {
                int lf_iStageUnlocked = sMenuRingGetEntryControl(32);
                // No hint once every stage is unlocked, or while the selected stage is two or more
                // below the unlocked count. The number shown is 1-based.
                if (lf_iStageUnlocked >= sf_iStageCount
                        || ((int) sf_a_i8MenuDataVariable[4] + 1) < lf_iStageUnlocked)
                    return null;
                l_a_i8Message = sStringConcatTextNumber(42, lf_iStageUnlocked + 1, (byte) -1);
                l_a_i8Message = sStringConcatTextText(l_a_i8Message, 43, (byte) -1);
                break;
            }
            default:
                return null;
        }
        return sStringLongTextAnalyze(l_a_i8Message, 104, 100);
    }

    private static final boolean sMenuRingDisplayEntries() {
        boolean l_bMenuRingLocked;
        if (s_iMenuRingControl == 0) {
            if (s_fMenuRingApparitionAngle < 256) {
                s_fMenuRingApparitionAngle += 18;
                l_bMenuRingLocked = false;
            } else {
                s_fMenuRingApparitionAngle = 256;
                l_bMenuRingLocked = true;
            }
        } else {
            l_bMenuRingLocked = false;
            if (s_fMenuRingApparitionAngle < 512) {
                s_fMenuRingApparitionAngle += 18;
            } else {
                // The ring has vanished: apply the pending control.
                switch (s_iMenuRingControl & ((1 << 5) | (1 << 6))) {
                    case 64:
                        // The back stack packs one ring index per 4-bit nibble, so ring indices
                        // must stay below 16 and an int holds eight levels. A ninth push shifts
                        // the oldest level out.
                        s_iMenuRingPreviousStack = (s_iMenuRingPreviousStack << 4) | s_iMenuRingCurrent;
                        s_iMenuRingCurrent = s_iMenuRingControl & ((-1) >>> 28);
                        break;
                    case 96:
                        // Ring 8 has an empty stack when it is opened from state 7, so going back
                        // from it changes to state 6 instead of popping.
                        if (s_iMenuRingCurrent == 8) {
                            sStateMachineStateChange(6);
                            break;
                        }
                        s_iMenuRingCurrent = s_iMenuRingPreviousStack & ((-1) >>> 28);
                        s_iMenuRingPreviousStack >>>= 4;
                        break;
                    case 32:
                        sStateMachineStateChange(s_iMenuRingControl & ((-1) >>> 28));
                        break;
                }
                // Restart the appear animation on the new ring, with the first entry selected and
                // no rotation.
                s_fMenuRingApparitionAngle = 0;
                s_iMenuRingEntry = 0;
                s_iMenuRingAngle = 0;
                s_iMenuRingControl = 0;
            }
        }

        byte[] lf_a_i8MenuRingData = sf_a2_i8MenuDataRingDefinition[s_iMenuRingCurrent];
        int lf_iMenuEntryCount = lf_a_i8MenuRingData.length - 1;
        // Byte 0 of a ring row is its name string, so every row needs at least one entry or this
        // divides by zero.
        int lf_iMenuRingAngleIncrement = 256 / lf_iMenuEntryCount;
        // Angles use 256 units per turn, since entries are spaced 256 / count apart. The
        // apparition angle goes 0 to 256 while appearing and 256 to 512 while vanishing, so after
        // the shift right by 2 the sine peaks at full display and is zero when gone. For example,
        // 4 entries give a radius of (6 + 20) * 256 >> 8 = 26.
        int lf_iMenuRingRadius = ((6 + 5 * lf_iMenuEntryCount) * sMathSin(s_fMenuRingApparitionAngle >> 2)) >> 8;
        int lf_iMenuRingNameString = lf_a_i8MenuRingData[0];
        int lf_iMenuRingNameY = (s_iMenuRingY - lf_iMenuRingRadius) - 16 - 20;
        if (l_bMenuRingLocked) {
            // Rotate the ring until the selected entry sits on top.
            int lf_iMenuRingRotateSpeed = lf_iMenuRingAngleIncrement / 7;
            int lf_iMenuRingAngle = s_iMenuRingAngle + lf_iMenuRingAngleIncrement * s_iMenuRingEntry;
            boolean lf_bMenuEntryOpposite = sMathCos(lf_iMenuRingAngle) <= 0;
            if ((lf_bMenuEntryOpposite && (sMathSin(lf_iMenuRingAngle) < 0))
                    || ((!lf_bMenuEntryOpposite) && (sMathSin(lf_iMenuRingAngle + lf_iMenuRingRotateSpeed) < 0))) {
                s_iMenuRingAngle += lf_iMenuRingRotateSpeed;
                l_bMenuRingLocked = false;
            } else if ((!lf_bMenuEntryOpposite) && (sMathSin(lf_iMenuRingAngle - lf_iMenuRingRotateSpeed) <= 0)) {
                // This leaves s_iMenuRingAngle equal to minus increment times entry, so the
                // selected entry sits exactly at angle 0, the top of the ring. Only this branch
                // keeps the ring locked and accepting keys.
                s_iMenuRingAngle -= lf_iMenuRingAngle;
            } else {
                s_iMenuRingAngle -= lf_iMenuRingRotateSpeed;
                l_bMenuRingLocked = false;
            }
        }
        if (lf_iMenuRingNameString >= 0) {
            sMenuTitleDisplayBar(lf_iMenuRingNameY - 5, 2 * 7);
            sStringDisplayText(lf_iMenuRingNameString, 64, lf_iMenuRingNameY, 128, 33, false);
        }
        int lf_iSpriteIndex;
        if (l_bMenuRingLocked) {
            lf_iSpriteIndex = s_iBeatLatchPerfect;
        } else {
            lf_iSpriteIndex = 0;
        }
        int l_iMenuRingAngle = s_iMenuRingAngle + s_fMenuRingApparitionAngle;
        for (int l_iIndex = 0; l_iIndex < lf_iMenuEntryCount; ++l_iIndex) {
            int lf_iX = 64 + ((lf_iMenuRingRadius * sMathSin(l_iMenuRingAngle)) >> 8);
            int lf_iY = s_iMenuRingY - ((lf_iMenuRingRadius * sMathCos(l_iMenuRingAngle)) >> 8);
            sSpriteDisplay(3, lf_iSpriteIndex, lf_iX, lf_iY);
            l_iMenuRingAngle += lf_iMenuRingAngleIncrement;
        }
        l_iMenuRingAngle = s_iMenuRingAngle + s_fMenuRingApparitionAngle;
        for (int l_iIndex = 0; l_iIndex < lf_iMenuEntryCount; ++l_iIndex) {
            int lf_iX = 64 + ((lf_iMenuRingRadius * sMathSin(l_iMenuRingAngle)) >> 8);
            int lf_iY = s_iMenuRingY - ((lf_iMenuRingRadius * sMathCos(l_iMenuRingAngle)) >> 8);
            int lf_iMenuEntryAddress = 4 * lf_a_i8MenuRingData[1 + l_iIndex];
            int l_iMenuEntrySprite = sf_a_i8MenuDataEntryDefinition[1 + lf_iMenuEntryAddress] & 0xff;
            // An entry with neither action bit is a cycling option. Its sprite is offset by the
            // current value of the variable named in byte 3.
            if ((sf_a_i8MenuDataEntryDefinition[2 + lf_iMenuEntryAddress] & ((1 << 5) | (1 << 6))) == 0) {
                l_iMenuEntrySprite += sf_a_i8MenuDataVariable[sf_a_i8MenuDataEntryDefinition[lf_iMenuEntryAddress + 3] & ((-1) >>> 28)];
            }
            sSpriteDisplay(3, l_iMenuEntrySprite, lf_iX, lf_iY);
            l_iMenuRingAngle += lf_iMenuRingAngleIncrement;
        }
        if (!l_bMenuRingLocked) {
            s_a_i16MenuRingMessageAnalysis = null;
            return false;
        }
        int lf_iMenuEntryCurrentIndex = sf_a2_i8MenuDataRingDefinition[s_iMenuRingCurrent][1 + s_iMenuRingEntry];
        int lf_iMenuEntryCurrentAddress = 4 * lf_iMenuEntryCurrentIndex;
        int lf_iMenuEntryControl = sf_a_i8MenuDataEntryDefinition[2 + lf_iMenuEntryCurrentAddress];
        // The message is built once per locked selection and cached. It is dropped when the ring
        // unlocks or the option value changes.
        if ((s_a_i16MenuRingMessageAnalysis == null) && ((lf_iMenuEntryControl & (1 << 7)) != 0)) {
            s_a_i16MenuRingMessageAnalysis = sMenuRingSetMessage(lf_iMenuEntryCurrentIndex);
        }
        sStringDisplayText(sf_a_i8MenuDataEntryDefinition[0 + lf_iMenuEntryCurrentAddress] & 0xff,
                64, lf_iMenuRingNameY + 10, 128,
                16 | 1, true);
        sSpriteDisplay(3, 2 + (lf_iSpriteIndex << 1), 48,
                s_iMenuRingY - lf_iMenuRingRadius);
        sSpriteDisplay(3, 3 + (lf_iSpriteIndex << 1), 80,
                s_iMenuRingY - lf_iMenuRingRadius);
        if ((s_iKeyJustPressed & 0x140) != 0) {
            // Going back is allowed only while the current ring differs from the stack top. The
            // right soft key uses the same test.
            if (s_iMenuRingCurrent != (s_iMenuRingPreviousStack & ((-1) >>> 28))) {
                s_iMenuRingControl = 96;
            }
        } else if ((s_iKeyJustPressed & 0x24a30) != 0) {
            if ((lf_iMenuEntryControl & ((1 << 5) | (1 << 6))) != 0) {
                s_iMenuRingControl = lf_iMenuEntryControl;
                if ((lf_iMenuEntryControl & (1 << 4)) != 0) {
                    int lf_iMenuEntryVariable = (sf_a_i8MenuDataEntryDefinition[lf_iMenuEntryCurrentAddress + 3] & 0xff);
                    // With bit 4 set, byte 3 packs a write: the low nibble is the variable index
                    // and the high nibble is the value stored.
                    sf_a_i8MenuDataVariable[lf_iMenuEntryVariable & ((-1) >>> 28)] = (byte) (lf_iMenuEntryVariable >>> 4);
                }
            } else {
                int lf_iMenuEntryValueIndex = sf_a_i8MenuDataEntryDefinition[lf_iMenuEntryCurrentAddress + 3]
                        & ((-1) >>> 28);
                byte l_i8MenuEntryValue = sf_a_i8MenuDataVariable[lf_iMenuEntryValueIndex];
                ++l_i8MenuEntryValue;
                // Option values wrap at the count held in the control nibble. A count of 1 leaves
                // the value at 0, so the message is kept.
                if (l_i8MenuEntryValue == (lf_iMenuEntryControl & ((-1) >>> 28))) {
                    l_i8MenuEntryValue = 0;
                }
                if (l_i8MenuEntryValue != sf_a_i8MenuDataVariable[lf_iMenuEntryValueIndex]) {
                    sf_a_i8MenuDataVariable[lf_iMenuEntryValueIndex] = l_i8MenuEntryValue;
                    s_a_i16MenuRingMessageAnalysis = null;
                }
            }
        } else if ((s_iKeyJustPressed & 0x112404) != 0) {
            if (s_iMenuRingEntry == 0) {
                s_iMenuRingEntry = lf_iMenuEntryCount;
            }
            --s_iMenuRingEntry;
        } else if ((s_iKeyJustPressed & 0xc9008) != 0) {
            ++s_iMenuRingEntry;
            if (s_iMenuRingEntry == lf_iMenuEntryCount) {
                s_iMenuRingEntry = 0;
            }
            // With two entries the new selection sits exactly opposite, where the sine is zero and
            // neither turn test fires. The one-unit nudge makes the ring turn forward.
            if (lf_iMenuEntryCount == 2) {
                ++s_iMenuRingAngle;
            }
        }
        return true;
    }

    private static final void sMenuRingDisplaySoftKeys() {
        sSpriteDisplay(3, 24 + s_iBeatLatchPerfect, 10, 140);
        if (s_iMenuRingCurrent != (s_iMenuRingPreviousStack & ((-1) >>> 28))) {
            sSpriteDisplay(3, 26 + s_iBeatLatchPerfect, 118,
                    140);
        }
    }

    private static final void sMenuRingDisplayMessage() {
        if (s_a_i16MenuRingMessageAnalysis == null) {
            return;
        }
        // The box is (height + 1) * 10 pixels, shaded every second row, with the text centered
        // vertically.
        int lf_iHeight = (sStringLongTextGetHeight(s_a_i16MenuRingMessageAnalysis, 0) + 1)
                * 10;
        for (int l_iY = 1; l_iY < 1 + lf_iHeight; l_iY += 2) {
            sSpriteDisplay(6, 4, 6, l_iY);
        }
        s_oGameGraphics.setColor(16777215);
        s_oGameGraphics.drawRect(5, 1, 117,
                lf_iHeight + 1);
        sStringLongTextDisplay(s_a_i16MenuRingMessageAnalysis, 64, 1 + (lf_iHeight >> 1),
                0, 3);
    }

    private static final void sMenuRingFinalize() {
        sSpriteFinalize(3);
        s_a_i16MenuRingMessageAnalysis = null;
    }
}
