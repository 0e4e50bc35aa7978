import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class cGame
extends Canvas
implements  iConstantsDevice, iConstantsSprite, iConstantsString,
            Runnable
{
    private static Graphics s_oGameGraphics = null;

    private static final Image[]    sf_a_oSpriteBoardImage      = new Image[8];
    private static final short[][]  sf_a2_i16SpriteBoardData    = new short[8][];

    public static long savedClip;

    private static byte[][] s_a2_i8Strings;

    private static int s_iBeatLatchPerfect;

    private static int s_iStateCurrent = -1;

    private static final byte[] sf_a_i8MenuDataVariable = new byte[7];

    // Each sprite takes 7 shorts: board x, board y, width, height, flags, anchor x, anchor y.
    // Flag 4 swaps the reported width and height.
    private static final short sSpriteGetWidth(
        final int af_iBoardIndex,
        final int a_iIndex
    )
    {
        // Returns 0 when the board is not loaded, so text widths on an unloaded board come out as
        // -1 per glyph.
        final Image lf_oBoardImage =
            sf_a_oSpriteBoardImage[af_iBoardIndex];
        if (lf_oBoardImage != null)
        {
            final int lf_iIndex =
                a_iIndex*7;
            final short[] lf_a_i16SpriteData =
                sf_a2_i16SpriteBoardData[af_iBoardIndex];
            if ((lf_a_i16SpriteData[lf_iIndex+4] & 4) != 0)
            {
                return lf_a_i16SpriteData[lf_iIndex+3];
            }
            else
            {
                return lf_a_i16SpriteData[lf_iIndex+2];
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
        final Image lf_oBoardImage =
            sf_a_oSpriteBoardImage[af_iBoardIndex];
        if (lf_oBoardImage != null)
        {
            final int lf_iIndex =
                a_iIndex*7;
            final short[] lf_a_i16SpriteData =
                sf_a2_i16SpriteBoardData[af_iBoardIndex];
            if ((lf_a_i16SpriteData[lf_iIndex+4] & 4) != 0)
            {
                return lf_a_i16SpriteData[lf_iIndex+2];
            }
            else
            {
                return lf_a_i16SpriteData[lf_iIndex+3];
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
        if (lf_oBoardImage != null)
        {
            final int lf_iIndex =
                a_iIndex*7;
            final short[] lf_a_i16SpriteData =
                sf_a2_i16SpriteBoardData[af_iBoardIndex];
            return lf_a_i16SpriteData[lf_iIndex+5];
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
        if (lf_oBoardImage != null)
        {
            final int lf_iIndex =
                a_iIndex*7;
            final short[] lf_a_i16SpriteData =
                sf_a2_i16SpriteBoardData[af_iBoardIndex];
            return lf_a_i16SpriteData[lf_iIndex+6];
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
        if (lf_oBoardImage != null)
        {
            final int lf_iIndex =
                a_iIndex*7;
            final short[] lf_a_i16SpriteData =
                sf_a2_i16SpriteBoardData[af_iBoardIndex];
            // In state 6 the current clip is neither saved nor restored, so the sprite's clip
            // stays set afterwards.
            if (s_iStateCurrent != 6)
            {
                savedClip =
                    saveClip(s_oGameGraphics);
            }
            // Clips to the frame so that only this sprite's part of the board image shows. The
            // whole board is then drawn, shifted so the frame lands at the anchor.
            s_oGameGraphics.setClip(
                af_iX - lf_a_i16SpriteData[lf_iIndex+5],
                af_iY - lf_a_i16SpriteData[lf_iIndex+6],
                lf_a_i16SpriteData[lf_iIndex+2],
                lf_a_i16SpriteData[lf_iIndex+3]
            );
            s_oGameGraphics.drawImage(
                lf_oBoardImage,
                af_iX
                    - lf_a_i16SpriteData[lf_iIndex+5]
                    - lf_a_i16SpriteData[lf_iIndex+0],
                af_iY
                    - lf_a_i16SpriteData[lf_iIndex+6]
                    - lf_a_i16SpriteData[lf_iIndex+1],
                Graphics.TOP | Graphics.LEFT
            );
            if (s_iStateCurrent != 6)
            {
                restoreClip(
                    s_oGameGraphics,
                    savedClip
                );
            }
        }
    }

    /**
     * Releases both the image and the frame table. Every accessor then treats the board as absent.
     */
    private static final void sSpriteFinalize(
        final int af_iBoardIndex
    )
    {
        sf_a_oSpriteBoardImage[af_iBoardIndex] = null;
        sf_a2_i16SpriteBoardData[af_iBoardIndex] = null;
    }

    private static final void sStringInitialize()
    {
        // Board 1 holds the glyphs that all text routines draw.
        sSpriteInitialize(1);
        try
        {
            // The string file name is a single letter chosen by a menu setting.
            final char lf_cFile =
                (char)(122 - sf_a_i8MenuDataVariable[2]);
            final InputStream lf_oStream =
                a.s_oGame.getClass().getResourceAsStream("/" + lf_cFile + ".txt");
            s_a2_i8Strings =
                new byte[88][];
            // The file holds 88 strings, each a big-endian 16-bit byte count followed by that many
            // bytes.
            for (int l_iString = 0; l_iString < 88; l_iString++)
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
            // to 61. Everything else, a blank included, becomes -1, which is code 255 once masked.
            // Such characters therefore act as word spaces.
            if ((lf_cChar >= '0') && (lf_cChar <= '9'))
            {
                lf_a_i8Text[l_iChar] =
                    (byte)(lf_cChar - '0');
            }
            else if ((lf_cChar >= 'A') && (lf_cChar <= 'Z'))
            {
                lf_a_i8Text[l_iChar] =
                    (byte)(lf_cChar - 'A' + 10);
            }
            else if ((lf_cChar >= 'a') && (lf_cChar <= 'z'))
            {
                lf_a_i8Text[l_iChar] =
                    (byte)(lf_cChar - 'a' + 10 + 26);
            }
            else if (lf_cChar == '.')
            {
                lf_a_i8Text[l_iChar] =
                    113;
            }
            else if (lf_cChar == '\'')
            {
                // -128 is code 128 after the & 0xff in the display routines.
                lf_a_i8Text[l_iChar] =
                    -128;
            }
            else
            {
                lf_a_i8Text[l_iChar] =
                    -1;
            }
        }
        return lf_a_i8Text;
    }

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

    private static final byte[] sStringConcatTextNumber(
        final byte[] af_a_i8Text,
        int a_iNumber,
        final byte af_i8Separator
    )
    {
        // Ten slots hold every digit of a non-negative int. Digits are stored as 0 to 9, which are
        // already the glyph indices of the figures.
        final byte[] lf_a_i8Number =
            new byte[11 - 1];
        int l_iData =
            11 - 1;
        // Digits are filled from the right, so the loop always writes at least one digit, giving
        // "0" for zero.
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

    private static final byte[] sStringConcatNumberNumber(
        int a_iNumberLeft,
        int a_iNumberRight,
        final byte af_i8Separator
    )
    {
        // Room for two ten-digit numbers and the separator, filled from the right: right number,
        // then separator, then left number.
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
        if (af_bSmallFont != false)
        {
            lf_i16FontIndex =
                264;
            lf_i16CharSpace =
                4;
            lf_iCharYModifier =
                0;
        }
        else
        {
            if (s_iBeatLatchPerfect != 0)
            {
                lf_i16FontIndex =
                    132;
            }
            else
            {
                lf_i16FontIndex =
                    0;
            }
            lf_i16CharSpace =
                8;
            lf_iCharYModifier =
                1;
        }
        final int lf_iCharCount =
            af_a_i8Text.length;
        final short[] lf_a_i16CharInfo =
            new short[lf_iCharCount << 1];
        // Every line is 10 pixels high, so the height starts at one line and grows by 10 per
        // break.
        int l_iHeight =
            10;
        // Lengths start at 1, not 0, and all later arithmetic assumes that base. "Real" uses the
        // drawn glyph widths, and "split" uses the widths that decide wrapping.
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
            // Codes 252 and 253 both end a line here. The pair stores the line length and the -2
            // marker.
            if ((l_i16CharCode == 253) || (l_i16CharCode == 252))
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
            else if (l_i16CharCode == 255)
            {
                // Code 255 is a space and the only point where a line may wrap. Code 254 below is
                // a fixed-width blank that never wraps.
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
                if (l_i16CharCode == 254)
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
                        (short)(sSpriteGetWidth(1, l_i16CharCode) - 1);
                    if (lf_i16FontIndex == 0)
                    {
                        // Wrapping is measured with the glyphs at offset 132 even when offset 0 is
                        // drawn. Both font choices therefore break lines at the same places.
                        lf_i16CharWidthSplit =
                            (short)(sSpriteGetWidth(
                                1,
                                l_i16CharCode + 132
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
                // A single word wider than af_iWidth is never split, because l_iDataWord is -1
                // until a space has been seen on the line.
                if ((l_i16LengthLineSplit > af_iWidth) && (l_iDataWord != -1))
                {
                    // Turns the last space's width slot into the finished line's length. That is
                    // the line minus the space and the wrapped word, with the base of 1 kept.
                    // Example: 1 + 20 + space 8 + word 12 gives 41, and the word gives 13, so 41 -
                    // 8 - 13 + 1 = 21.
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
        // a_iY is moved to the bottom of the block, because lines are drawn upward from the last
        // one.
        if ((af_iAnchor & Graphics.VCENTER) != 0)
        {
            a_iY += l_iHeight >> 1;
        }
        else if ((af_iAnchor & Graphics.TOP) != 0)
        {
            a_iY += l_iHeight;
        }
        // Offsets the one-pixel base included in every line length.
        a_iX--;
        // Lines and characters are drawn backwards, from the last one to the first.
        while (l_iDataText != 0)
        {
            int l_iX =
                a_iX;
            // l_iX starts at the right end of the line, and each glyph's width is taken off before
            // it is drawn.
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
                // Reaching a line marker loads the previous line's length and starts a new line.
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
                l_iChar++;
                if (lf_iSprite != -1)
                {
                    // With the large font, every other character is drawn one pixel lower. The
                    // character count runs from the end of the text here.
                    sSpriteDisplay(
                        1,
                        lf_iSprite,
                        l_iX,
                        a_iY + (l_iChar & lf_iCharYModifier)
                    );
                }
            }
        }
    }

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
                264;
            lf_iCharYModifier =
                0;
        }
        else
        {
            if (s_iBeatLatchPerfect != 0)
            {
                lf_iFontIndex =
                    132;
            }
            else
            {
                lf_iFontIndex =
                    0;
            }
            lf_iCharYModifier =
                1;
        }
        // Twenty slots are ten (width, sprite) pairs, enough for every digit of an int.
        final short[] lf_a_i16CharInfo =
            new short[20];
        short
                l_i16Width,
                l_i16Length         = 1;
        int     l_iData             = 0;
        // Digits are stored least significant first. The drawing loop pops them from the end, so
        // the most significant is drawn first, at the left.
        do
        {
            final int lf_iFigure =
                (a_iNumber % 10) + lf_iFontIndex;
            a_iNumber /= 10;
            l_i16Width =
                (short)(sSpriteGetWidth(1, lf_iFigure) - 1);
            lf_a_i16CharInfo[l_iData++] =
                l_i16Width;
            lf_a_i16CharInfo[l_iData++] =
                (short)lf_iFigure;
            l_i16Length += l_i16Width;
        }
        while (a_iNumber != 0);
        // Adjusts for the 10-pixel line height. TOP needs no change because drawing starts from
        // the top.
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
            a_iX -= (int)(l_i16Length >> 1);
        }
        else if ((af_iAnchor & Graphics.RIGHT) != 0)
        {
            a_iX -= l_i16Length;
        }
        int l_iChar = 0;
        do
        {
            // Each pair is read backward: sprite first, then its width for the next advance.
            l_iData--;
            final int lf_iSprite =
                lf_a_i16CharInfo[l_iData];
            sSpriteDisplay(
                    1,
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

    private static final short[] sStringLongTextAnalyze(
        final byte[] af_a_i8Text,
        final int af_iWidth,
        final int af_iHeight
    )
    {
        final int lf_iCharCount =
            af_a_i8Text.length;
        // Output layout: entry 0 counts page breaks, then a page marker, then (width, sprite)
        // pairs, where sprite -1 is a blank advance, -2 ends a line and -3 ends a page. At each
        // line or page end, the width slot holds the line length in bits 0 to 9 and the line
        // number within the page from bit 10 up. The size is 2 slots per character plus 4 for the
        // leading count/marker and the final line entry.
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
            if ((l_i16CharCode == 253) || (l_i16CharCode == 252))
            {
                lf_a_i16CharInfo[l_iDataText++] =
                    (short)(l_i16LengthLine | (l_iHeight << 10));
                // Code 252 always starts a new page. Code 253 starts one only once the page holds
                // af_iHeight lines; otherwise it is an ordinary line break.
                if ((l_iHeight >= af_iHeight) || (l_i16CharCode != 253))
                {
                    lf_a_i16CharInfo[0]++;
                    lf_a_i16CharInfo[l_iDataText] =
                        -3;
                    // The previous page's marker becomes -3 minus the index of this new marker, so
                    // a reader can jump from page to page. For example, a marker at index 1
                    // followed by the next at index 40 ends up as -43. The last marker keeps its
                    // plain -3.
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
            else if (l_i16CharCode == 255)
            {
                l_iDataWord = l_iDataText;
                lf_a_i16CharInfo[l_iDataText++] =
                    4;
                lf_a_i16CharInfo[l_iDataText++] =
                    -1;
                l_i16LengthLine += 4;
                l_i16LengthWord =
                    1;
            }
            else
            {
                final short lf_i16CharWidth;
                if (l_i16CharCode == 254)
                {
                    l_i16CharCode =
                        -1;
                    lf_i16CharWidth =
                        4;
                }
                else
                {
                    l_i16CharCode += 264;
                    lf_i16CharWidth =
                        (short)(sSpriteGetWidth(1, l_i16CharCode) - 1);
                }
                lf_a_i16CharInfo[l_iDataText++] =
                    lf_i16CharWidth;
                lf_a_i16CharInfo[l_iDataText++] =
                    l_i16CharCode;
                l_i16LengthLine += lf_i16CharWidth;
                l_i16LengthWord += lf_i16CharWidth;
                if ((l_i16LengthLine > af_iWidth) && (l_iDataWord != -1))
                {
                    // Takes the last word and the 4-pixel space before it off the line. The word
                    // length carries the same base of 1 as the line, hence the -1. The space's
                    // pair is then reused as the line or page end entry.
                    l_i16LengthLine -= 4 + l_i16LengthWord - 1;
                    lf_a_i16CharInfo[l_iDataWord++] =
                        (short)(l_i16LengthLine | (l_iHeight << 10));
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
        lf_a_i16CharInfo[l_iDataText++] =
            (short)(l_i16LengthLine | (l_iHeight << 10));
        lf_a_i16CharInfo[l_iDataText] =
            -3;
        lf_a_i16CharInfo[l_iDataPage] -= l_iDataText;
        return lf_a_i16CharInfo;
    }
}
