import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the game screen; all state and helpers are static, so the shown methods all share one
 * screen state.
 */
public final class cGame
extends Canvas
implements iConstantsDevice, iConstantsSprite, iConstantsString, Runnable
{
    private static Graphics s_oGameGraphics;
     
    private static byte[][] s_a2_i8Strings;
     
    private static int s_iBeatLatchPerfect;
     
    private static final byte[] sf_a_i8MenuDataVariable = new byte[ 7 ];
     
     
    /**
     * The report heights are in pixels and may be negative: a start of -14 is valid, and the panel
     * then has no area.
     */
    private static int s_iMenuReportHeightInitial;
     
    private static int s_iMenuReportHeightTarget;
     
    private static int s_iMenuReportHeightCurrent;
     
    private static int s_iMenuReportCenterInitial;
     
    private static int s_iMenuReportCenterTarget;
     
    private static int s_iMenuReportCenterCurrent;
     
     
    private static boolean s_bFroggerCrazyStatus;
     
    /**
     * Fixed point with 8 fraction bits; shifting right by 8 gives pixels, e.g. 0x1280 gives 18.
     */
    private static int s_fFroggerPositionMapY;
     
    private static int s_iFroggerAnimationFrame;
     
     
     
    /**
     * Sets a report to animate from its start height and center toward the target ones; the
     * current values start at the start values.
     */
    private static final void sMenuReportInitialize(int af_iRowCount, int af_iCenterInitial, int af_iCenterTarget, boolean af_bBarOverlap)
    {
         
        if(af_bBarOverlap)
        {
            // With height -14 the panel top is center + 7, so both 14-pixel text bars are placed
            // at the center line and start on top of each other.
            s_iMenuReportHeightInitial = -14;
             
        }
         
        else
        {
            s_iMenuReportHeightInitial = 0;
             
        }
         
         
        // Ten pixels per row plus two spare rows, e.g. 4 rows give a target height of 60.
        s_iMenuReportHeightTarget = ( af_iRowCount + 2 ) * 10;
         
         
        s_iMenuReportHeightCurrent = s_iMenuReportHeightInitial;
         
         
        s_iMenuReportCenterInitial = af_iCenterInitial;
         
         
        s_iMenuReportCenterTarget = af_iCenterTarget;
         
         
        s_iMenuReportCenterCurrent = af_iCenterInitial;
         
    }
     
     
     
    /**
     * Draws the green 128-pixel-wide panel with a bar above and below, and optional arrows on the
     * top bar. It leaves the clip set to the panel and returns the Y where content starts.
     */
    private static final int sMenuReportDisplay(byte[] af_a_i8TextTop, byte[] af_a_i8TextBottom, boolean af_bTopLeftArrow, boolean af_bTopRightArrow)
    {
         
         
        // Panel top is center minus half the height, e.g. center 80 and height 50 give 55. While
        // the height is zero or negative, MIDP fillRect draws nothing.
        int lf_iTopUseful = s_iMenuReportCenterCurrent - ( s_iMenuReportHeightCurrent >> 1 );
         
         
         
         
         
         
        s_oGameGraphics.setColor( 0x008F00 );
         
         
        s_oGameGraphics.fillRect( 0 , lf_iTopUseful , 128 , s_iMenuReportHeightCurrent );
         
         
         
         
         
         
        final int lf_iBottomBar;
         
        if( af_a_i8TextBottom == null )
        {
            // Offsets 4 and 7 are half of the bar heights 8 and 14; a null text gives the thin
            // 8-pixel bar with no label.
            lf_iBottomBar = lf_iTopUseful + s_iMenuReportHeightCurrent + 4;
             
             
            sMenuTitleDisplayBar( lf_iBottomBar , 8 );
             
             
        }
         
        else
        {
            lf_iBottomBar = lf_iTopUseful + s_iMenuReportHeightCurrent + 7;
             
             
            sMenuTitleDisplayBar( lf_iBottomBar , 14 );
             
             
            sStringDisplayText( af_a_i8TextBottom , 64 , lf_iBottomBar , 128 , 3 , false );
             
             
        }
         
         
         
         
         
         
        final int lf_iTopBar;
         
        if( af_a_i8TextTop == null )
        {
            lf_iTopBar = lf_iTopUseful - 4;
             
             
            sMenuTitleDisplayBar( lf_iTopBar , 8 );
             
             
        }
         
        else
        {
            lf_iTopBar = lf_iTopUseful - 7;
             
             
            sMenuTitleDisplayBar( lf_iTopBar , 14 );
             
             
            sStringDisplayText( af_a_i8TextTop , 64 , lf_iTopBar , 128 , 3 , false );
             
             
        }
         
         
        if( af_bTopLeftArrow )
        {
             
            // The frame steps by 2 with s_iBeatLatchPerfect, so left arrows take even offsets from
            // 2 and right arrows odd offsets from 3. The arrows sit at X 10 and 118, 10 pixels in
            // from each edge.
            sSpriteDisplay( 3 , 2 + ( s_iBeatLatchPerfect << 1 ) , 10 , lf_iTopBar );
             
        }
         
         
        if( af_bTopRightArrow )
        {
             
            sSpriteDisplay( 3 , 3 + ( s_iBeatLatchPerfect << 1 ) , 118 , lf_iTopBar );
             
        }
         
         
         
         
        // the caller draws the report content inside this clip
        s_oGameGraphics.setClip( 0 , lf_iTopUseful , 128 , s_iMenuReportHeightCurrent );
         
         
        // Content starts 15 pixels below the panel top.
        return ( lf_iTopUseful + 15 );
         
         
    }
     
     
     
     
     
    /**
     * Same as the text overload, but takes the top text by its index in s_a2_i8Strings.
     */
    private static final int sMenuReportDisplay(int af_iStringTopIndex, byte[] af_a_i8TextBottom, boolean af_bTopLeftArrow, boolean af_bTopRightArrow)
    {
        return( sMenuReportDisplay( s_a2_i8Strings[ af_iStringTopIndex ] , af_a_i8TextBottom , af_bTopLeftArrow , af_bTopRightArrow ) );
    }
     
     
     
     
     
    /**
     * Advances one frame: the height grows by 8 and the center moves 4 toward its target, and a
     * shorter last step snaps exactly onto the target. Both move on every call. Returns true only
     * when both already matched their targets on entry, so a 0 to 50 opening goes 8, 16 ... 48,
     * 50, and returns true on the next call.
     */
    private static final boolean sMenuReportOpen()
    {
         
        boolean l_bOpened = false;
         
        if( s_iMenuReportHeightCurrent + 8 < s_iMenuReportHeightTarget )
        {
             
             
            s_iMenuReportHeightCurrent += 8;
             
             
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
         
        if( s_iMenuReportCenterCurrent + 4 < s_iMenuReportCenterTarget )
        {
             
             
            s_iMenuReportCenterCurrent += 4;
             
             
        }
         
        else if( s_iMenuReportCenterCurrent - 4 > s_iMenuReportCenterTarget )
        {
             
             
            s_iMenuReportCenterCurrent -= 4;
             
             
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
     * Returns true once the height and the center equal their start values.
     */
    private static final boolean sMenuReportClose()
    {
         
         
        s_iMenuReportHeightCurrent = s_iMenuReportHeightInitial;
         
         
        boolean l_bClosed = false;
         
        if( s_iMenuReportHeightCurrent - 8 > s_iMenuReportHeightInitial )
        {
             
             
            s_iMenuReportHeightCurrent -= 8;
             
             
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
         
        if( s_iMenuReportCenterCurrent + 4 < s_iMenuReportCenterInitial )
        {
             
             
            s_iMenuReportCenterCurrent += 4;
             
             
        }
         
        else if( s_iMenuReportCenterCurrent - 4 > s_iMenuReportCenterInitial )
        {
             
             
            s_iMenuReportCenterCurrent -= 4;
             
             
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
     
     
    private static int s_iStageLifeCounter;
     
     
    private static int s_iStageEnergyCounter;
     
     
    private static int s_iStageScoreTotal;
     
     
    private static int s_iStageScoreCurrent;
     
     
    private static int s_iStageScoreLifeThreshold;
     
     
    private static short[] s_a_i16StageDisplayList;
     
     
    private static short[] s_a_i16StageWarningAnalysis;
     
     
    private static int s_iStageWarningTimer;
     
     
    private static int s_iStageWarningPage;
     
     
     
    private static final int sf_iBackgroundMapWidth = 11;
     
    private static final int sf_iBackgroundBufferHorizontalOffset = -2;
     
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
     
     
     
    private static final int sf_iForegroundObjectIndexAnimStart = 0;
     
    private static final int sf_iForegroundObjectIndexAnimCharacteristics = 1;
     
    private static final int sf_iForegroundObjectIndexType = 2;
     
    private static final int sf_iForegroundObjectDataCount = 3;
     
    private static final int sf_iForegroundObjectAnimationMaskLength = 15;
     
    private static final int sf_iForegroundObjectAnimationShiftDuration = 4;
     
    /**
     * Object type byte: bits 0 to 2 are animation flags, bits 3 and 4 are the display layer, and
     * bits 5 to 7 are the collision kind, valued 1 to 5 times 32.
     */
    private static final int sf_iForegroundObjectTypeAnimBackAndForth = 1;
     
    private static final int sf_iForegroundObjectTypeAnimLoop = 2;
     
    private static final int sf_iForegroundObjectTypeAnimBeat = 4;
     
    private static final int sf_iForegroundObjectTypeDisplayMask = 24;
     
    private static final int sf_iForegroundObjectTypeDisplayBelow = 0;
     
    private static final int sf_iForegroundObjectTypeDisplayAbove = 8;
     
    private static final int sf_iForegroundObjectTypeDisplay3D = 16;
     
    private static final int sf_iForegroundObjectTypeCollisionMask = 224;
     
    private static final int sf_iForegroundObjectTypeCollisionNo = 0;
     
    private static final int sf_iForegroundObjectTypeCollisionBonus1 = 32;
     
    private static final int sf_iForegroundObjectTypeCollisionBonus2 = 64;
     
    private static final int sf_iForegroundObjectTypeCollisionBonus3 = 96;
     
    private static final int sf_iForegroundObjectTypeCollisionPlatform = 128;
     
    private static final int sf_iForegroundObjectTypeCollisionEnemy = 160;
     
    private static final int sf_iForegroundCollisionFlagBonus = 1;
     
    private static final int sf_iForegroundCollisionFlagPlatform = 2;
     
    private static final int sf_iForegroundCollisionFlagEnemy = 4;
     
    /**
     * Instance characteristic bits: 0 to 3 state, 4 to 7 pattern, 8 animation disable, 9 to 12
     * frame, 13 to 15 column, 16 to 25 row, 26 to 30 object, 31 instance disable.
     */
    private static final int sf_iForegroundInstanceIndexCharacteristics = 0;
     
    private static final int sf_iForegroundInstanceIndexPositionX = 1;
     
    private static final int sf_iForegroundInstanceIndexPositionY = 2;
     
    private static final int sf_iForegroundInstanceDataCount = 3;
     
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
     
    private static final int sf_iForegroundInstancePatternStatic = 0;
     
    private static final int sf_iForegroundInstancePatternLeftRight = 16;
     
    private static final int sf_iForegroundInstancePatternUpDown = 32;
     
    private static final int sf_iForegroundInstancePatternDown = 48;
     
    private static final int sf_iForegroundInstancePatternDownZigZag = 64;
     
    private static final int sf_iForegroundInstancePatternCircle = 80;
     
    private static final int sf_iForegroundInstanceRowMargin = 0;
     
    /**
     * 768 in 8.8 fixed point is 3 pixels.
     */
    private static final int sf_fForegroundInstanceSpeedX = 768;
     
    private static final int sf_fForegroundInstanceSpeedY = 768;
     
    private static final int sf_iForegroundBossTriggerRow = 2;
     
    private static byte[] s_a_i8ForegroundObject;
     
    private static int s_iForegroundObjectBossDrum;
     
    private static int s_iForegroundObjectBossDisappear;
     
    private static int[] s_a_iForegroundInstance;
     
    private static int s_iForegroundTop;
     
    private static int s_iForegroundBottom;
     
     
     
     
     
    /**
     * Order matters: the display list is sized from the foreground top and bottom, and it reads
     * Frogger's Y and animation frame. So those three must be set up before
     * sStageUpdateDisplayList.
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
         
         
         
        // Turns the menu value into one digit character; this holds only for values 0 to 9.
        sSoundInitialize( 0 , (char)( '0' + sf_a_i8MenuDataVariable[ 4 ] ) );
         
         
         
         
         
         
        s_iStageScoreCurrent = 0;
         
         
        // The first extra life comes at 20000 points.
        s_iStageScoreLifeThreshold = sf_iStageScoreLifeThreshold;
         
         
         
         
         
         
        s_iStageEnergyCounter = 6;
         
         
    }
     
     
     
     
     
    private static final int sf_iStageDisplayListExtraAllocation = 10;
     
     
     
     
     
     /**
      * Derived points: bonus 1 is 100, bonus 2 is 500, bonus 3 is 2500, perfect is 5000, and an
      * extra life comes every 20000.
      */
     private static final int sf_iStageScoreJump = 10;
     
     
    private static final int sf_iStageScoreBonus1 = 10 * sf_iStageScoreJump;
     
     
    private static final int sf_iStageScoreBonus2 = 50 * sf_iStageScoreJump;
     
     
    private static final int sf_iStageScoreBonus3 = 250 * sf_iStageScoreJump;
     
     
    private static final int sf_iStageScorePerfect = 500 * sf_iStageScoreJump;
     
     
    private static final int sf_iStageScoreLifeThreshold = 2000 * sf_iStageScoreJump;
     
     
    /**
     * Adds points, doubled while Frogger's crazy status is set, and grants one extra life per
     * 20000-point threshold passed.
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
             
             
             
             
             
             
            // The threshold moves on even when lives are at the cap, so no life is held back for
            // later. Only one threshold is passed per call; if the score is still past the new
            // one, the next award grants another life.
            s_iStageScoreLifeThreshold += sf_iStageScoreLifeThreshold;
             
             
             
             
             
             
            // Lives are capped at 9.
            if( s_iStageLifeCounter < 9 )
            {
                 
                 
                s_iStageLifeCounter++;
                 
                 
                sEffectAboveAdd( 120 , 11 );
                 
                 
            }
             
             
        }
         
         
    }
     
     
     
     
     
    /**
     * Rebuilds three singly linked lists inside one short array: below, 3D and above. Each list is
     * sorted by ascending bottom Y. Frogger is always entry 0 and seeds the 3D list.
     */
    private final static void sStageUpdateDisplayList()
    {
         
         
         
         
        // each entry holds three shorts: bottom Y, index of the next entry, instance address (-1 for Frogger)
        final int lf_iDisplayListSize = ( s_iForegroundBottom - s_iForegroundTop + 1 ) * 3;
         
        // The array is kept between calls and reallocated only when too small, with 10 spare
        // shorts to absorb small growth.
        if( cGame.s_a_i16StageDisplayList == null || cGame.s_a_i16StageDisplayList.length < lf_iDisplayListSize )
        {
             
             
            cGame.s_a_i16StageDisplayList = new short[ lf_iDisplayListSize + sf_iStageDisplayListExtraAllocation ];
             
             
        }
         
         
         
         
         
        final int lf_iFroggerY = ( s_fFroggerPositionMapY >> 8 );
        // Sprite bottom is Y minus the anchor plus the height, e.g. Y 100, anchor 12, height 16
        // give 104.
        final int lf_iFroggerBottom = lf_iFroggerY - sSpriteGetAnchorY( 5 , s_iFroggerAnimationFrame ) + sSpriteGetHeight( 5 , s_iFroggerAnimationFrame );
         
        short l_i16DisplayListInsert = 0;
         
         
        sf_a_i16StageDisplayListStart[ 1 ] = l_i16DisplayListInsert;
         
         
        cGame.s_a_i16StageDisplayList[ l_i16DisplayListInsert++ ] = (short)lf_iFroggerBottom;
         
         
        // A next index of -1 ends a list.
        cGame.s_a_i16StageDisplayList[ l_i16DisplayListInsert++ ] = (short)-1;
         
         
        // An instance address of -1 marks Frogger; sStageDisplayGame checks for it.
        cGame.s_a_i16StageDisplayList[ l_i16DisplayListInsert++ ] = (short)-1;
         
         
        sf_a_i16StageDisplayListStart[ 0 ] = -1;
         
        sf_a_i16StageDisplayListStart[ 2 ] = -1;
         
         
         
         
         
        // Walks instance records downward in steps of 3 ints; addresses from s_iForegroundBottom -
        // 3 down to s_iForegroundTop are visited.
        for( int l_iInstanceAddress = s_iForegroundBottom ; l_iInstanceAddress > s_iForegroundTop ; )
        {
             
             
            l_iInstanceAddress -= sf_iForegroundInstanceDataCount;
             
             
             
             
             
            final int lf_iInstanceCharacteristics = s_a_iForegroundInstance[ l_iInstanceAddress + sf_iForegroundInstanceIndexCharacteristics ];
             
             
            // Instances with the sign bit set go into no list, so they are not drawn.
            if( ( lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskInstanceDisable ) != 0 )
            {
                 
                 
                continue;
                 
                 
            }
             
             
             
             
             
            // Object index is bits 26 to 30 (0 to 31); each object takes 3 bytes.
            final int lf_iObjectAddress = ( ( lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskObject ) >> sf_iForegroundInstanceShiftObject ) * sf_iForegroundObjectDataCount;
             
             
             
             
             
            // Bits 3 and 4 choose the list: 0 is below, 16 is 3D, and both 8 and 24 fall to above.
            final int lf_iObjectDisplay = ( int )( s_a_i8ForegroundObject[ lf_iObjectAddress + sf_iForegroundObjectIndexType ] & sf_iForegroundObjectTypeDisplayMask );
             
             
            // Masking reads the signed byte as 0 to 255.
            final int lf_iObjectStart = ( int )( s_a_i8ForegroundObject[ lf_iObjectAddress + sf_iForegroundObjectIndexAnimStart ] & 0x00FF );
             
             
            // Frame is bits 9 to 12, so 0 to 15.
            final int lf_iInstanceFrame = ( lf_iInstanceCharacteristics & sf_iForegroundInstanceMaskFrame ) >> sf_iForegroundInstanceShiftFrame;
             
             
            final int lf_iInstanceSprite = lf_iObjectStart + lf_iInstanceFrame;
             
             
             
             
             
            final int lf_iInstanceY = s_a_iForegroundInstance[ l_iInstanceAddress + sf_iForegroundInstanceIndexPositionY ] >> 8;
             
             
            final int lf_iInstanceBottom = lf_iInstanceY - sSpriteGetAnchorY( 7 , lf_iInstanceSprite ) + sSpriteGetHeight( 7 , lf_iInstanceSprite );
             
             
             
             
             
             
            int lf_iDisplayListIndex;
             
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
             
             
            // In an empty list the entry becomes the head, and its next stays -1.
            if( l_i16ListPrevious == -1 )
            {
                 
                 
                sf_a_i16StageDisplayListStart[ lf_iDisplayListIndex ] = l_i16DisplayListInsert;
                 
                 
            }
             
            else if( lf_iInstanceBottom > cGame.s_a_i16StageDisplayList[ l_i16ListPrevious ] )
            {
                 
                 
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
                 
                 
                // A bottom not above the head's makes the entry the new head, linked to the old
                // head.
                sf_a_i16StageDisplayListStart[ lf_iDisplayListIndex ] = l_i16DisplayListInsert;
                 
                 
            }
             
             
             
             
             
            // Bottoms and instance addresses are stored as shorts, so both must stay below 32768.
            cGame.s_a_i16StageDisplayList[ l_i16DisplayListInsert++ ] = (short)lf_iInstanceBottom;
             
             
            cGame.s_a_i16StageDisplayList[ l_i16DisplayListInsert++ ] = l_i16ListPrevious;
             
             
            cGame.s_a_i16StageDisplayList[ l_i16DisplayListInsert++ ] = (short)l_iInstanceAddress;
             
             
        }
         
         
    }
     
     
     
     
     
    /**
     * Draws the background, then the below, 3D and above lists in turn. Within a list, lower
     * bottoms are drawn later and cover higher ones, which puts Frogger in depth among the 3D
     * objects. Effects are drawn after all lists.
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
     * Draws nothing when there is no analysis or the timer is out. Each call uses one tick, so a
     * timer of 42 shows the box for 42 calls.
     */
    private final static void sStageDisplayWarning()
    {
         
        if( s_a_i16StageWarningAnalysis == null || s_iStageWarningTimer <= 0 )
        {
             
             
            return;
             
             
        }
         
         
        s_iStageWarningTimer--;
         
         
        // Ten pixels per line plus one spare line, e.g. 3 lines give 40.
        final int lf_iHeight = ( sStringLongTextGetHeight( s_a_i16StageWarningAnalysis , s_iStageWarningPage ) + 1 ) * 10;
         
         
         
         
         
         
        // Repeats the sprite every 2 pixels down to fill the box background.
        for( int l_iY = sf_iStageWarningTop ; l_iY < sf_iStageWarningTop + lf_iHeight ; l_iY += 2 )
        {
            sSpriteDisplay( 6 , 4 , sf_iStageWarningLeft , l_iY );
        }
         
         
        // The value is 0xFFFFFF, white.
        s_oGameGraphics.setColor( 0xFF * 256 * 256 + 0xFF * 256 + 0xFF );
         
        s_oGameGraphics.drawRect( sf_iStageWarningLeft - 1 , sf_iStageWarningLeft - 1 , 117 , lf_iHeight + 1 );
         
         
        sStringLongTextDisplay( s_a_i16StageWarningAnalysis , 64 , sf_iStageWarningLeft + ( lf_iHeight >> 1 ) , s_iStageWarningPage , 3 );
         
         
    }
     
     
     
     
     
     
}
