import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class cGame extends Canvas implements iConstantsDevice, iConstantsSprite, iConstantsString,Runnable
{
    
    private static Graphics s_oGameGraphics;
    
    private static byte[][] s_a2_i8Strings;	// Variable: Array of Strings
    private static final short[] sStringLongTextAnalyze( int af_iStringIndex, final int af_iWidth, final int af_iHeight )
    { return sStringLongTextAnalyze( s_a2_i8Strings[af_iStringIndex], af_iWidth, af_iHeight ); }
    /**
     * Walks the page headers. Each link holds the negated next index minus 3, and the header word
     * sits just before it. Page 0 takes one step and page n takes n+1. Bits 10-15 of the header
     * give the line count.
     */
    private static final int sStringLongTextGetHeight( final short[] af_a_i16CharInfo, int a_iPage ){
    	int l_iCharInfoIndex = 1;
        // Each page header links to the next one through a negative index
        do { l_iCharInfoIndex = -af_a_i16CharInfo[ l_iCharInfoIndex ] - 3;
        } while ( a_iPage-- > 0 );
        return ( (af_a_i16CharInfo[ l_iCharInfoIndex - 1 ] >> 10) & 0x3F );
    }
    
    /**
     * Draws one page of an analysed text with sprite bank 1. Lines go from the bottom up, 10
     * pixels each, and each line is drawn right to left. With no anchor bit set, the text's
     * bottom-right corner sits at (x, y). Anchor bits 1, 2, 4 and 16 match Graphics.HCENTER,
     * VCENTER, LEFT and TOP.
     */
    private static final void sStringLongTextDisplay( short[] af_a_i16CharInfo, int a_iX, int a_iY, int a_iPage, final int af_iAnchor ){
        int l_iCharInfoIndex = 1;
        do { l_iCharInfoIndex = -af_a_i16CharInfo[ l_iCharInfoIndex ] - 3;
        } while ( a_iPage-- > 0 );
        // The header packs the line count in bits 10-15 and the width of the bottom line in bits
        // 0-9. So a page holds at most 63 lines and a line is at most 1023 pixels wide.
        final short lf_i16CharInfo = af_a_i16CharInfo[ l_iCharInfoIndex -= 1 ];
        final int lf_iHeight = (lf_i16CharInfo >> 10) & 0x3F;
        int l_iLength = lf_i16CharInfo & 0x3FF;
        
        if ( (af_iAnchor & 2) != 0 ) {
            // For a page of 4 lines this adds 20, because each line moves up by 10 before it is
            // drawn.
            a_iY += (lf_iHeight * 10) >> 1;
        } else if ( (af_iAnchor & 0x10) != 0 ) {
            a_iY += lf_iHeight * 10;
        }
        --a_iX;
        do {
            int l_iX = a_iX;
            if ( (af_iAnchor & 1) != 0 ) {
                l_iX += l_iLength >> 1;
            } else if ( (af_iAnchor & 4) != 0 ) {
                l_iX += l_iLength;
            }
            a_iY -= 10;
            // Characters are read backwards: -2 ends a line, -3 or less ends the page, -1 is a blank
            do {
                final int lf_iSprite = af_a_i16CharInfo[ --l_iCharInfoIndex ];
                if ( lf_iSprite == -2 ) {
                    // The element just before a -2 marker holds, in its low 10 bits, the width of
                    // the next line up. The next pass uses it to place that line.
                    l_iLength = af_a_i16CharInfo[ --l_iCharInfoIndex ] & 0x3FF;
                    break;
                } else if ( lf_iSprite <= -3 ) {
                    return;
                } else {
                    // The width is subtracted before drawing, so l_iX is the glyph's left edge. A
                    // -1 blank only moves the pen.
                    l_iX -= af_a_i16CharInfo[ --l_iCharInfoIndex ];
                    if ( lf_iSprite != -1 ) {
                        sSpriteDisplay( 1, lf_iSprite, l_iX, a_iY );
                    }
                }
            } while ( true );
        } while ( true );
    }
    /**
     * After this the string table is null, so the index overload of sStringLongTextAnalyze needs
     * the strings reloaded first.
     */
    private static final void sStringFinalize(){
        sSpriteFinalize( 1 );
        s_a2_i8Strings = null;
    }
    
    
    private static int s_iShutterStatus;
    private static final void sShutterInitialize(){
        sSpriteInitialize( 6 );
    }
    private static final void sShutterDisplay( int af_iStyle ) {
        if ( af_iStyle > 3 ) {
            s_oGameGraphics.setColor( 0 );
            s_oGameGraphics.fillRect( 0, 0, 128, 150 );
        } else {
            // The sprite frame is tiled every 2 pixels across the 128-pixel width.
            for ( int l_iX = 0; l_iX < 128; l_iX += 2 )
                sSpriteDisplay( 6, af_iStyle, l_iX, 0 );
        }
    }
    /**
     * Draws the current style and steps down one per call, returning true once 0 is reached. Style
     * 0 is never drawn here.
     */
    private static final boolean sShutterDisplayOpen(){
        if ( s_iShutterStatus == 0 )
            return true;
        sShutterDisplay( s_iShutterStatus );
        --s_iShutterStatus;
        return false;
    }
    /**
     * The first call only moves the status from 0 to 1. Styles 1 to 4 are then drawn one per call.
     * The call that draws 4, a full black fill, returns true and leaves the status at 4, so
     * opening starts from black.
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
        sSpriteFinalize( 6 );
    }
    
    
    private static final int sf_a_iBeatDurationAcceptableFrames[] = { 7, 5, 3 };
    private static final int sf_iBeatLimitPerfectUp = 0;
    private static final int sf_iBeatLimitPerfectDown = -1;
    private static int s_iBeatRate;
    private static int s_iBeatDuration;
    private static int s_iBeatCountUp;
    private static int s_iBeatCountDown;
    private static int s_iBeatLatchPerfect;
    private static boolean s_bBeatLatchAcceptable;
    private static int s_iBeatLimitAcceptableUp, s_iBeatLimitAcceptableDown;
    /**
     * Rate is clamped to 1..840 and 840 / rate rounds down. Rate 120 gives 7 frames, and any rate
     * above 420 gives 1.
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
        // Starts as if the beat had just reset, so the first update counts the second frame of the
        // beat.
        s_iBeatCountDown = s_iBeatDuration - 1;
        s_iBeatLatchPerfect = s_iBeatCountUp - sf_iBeatLimitPerfectDown;
        s_bBeatLatchAcceptable = true;
        
        // The difficulty must be 0, 1 or 2 to index this table.
        final int lf_iBeatDurationAcceptableFrames = sf_a_iBeatDurationAcceptableFrames[ sf_a_i8MenuDataVariable[sf_iMenuDataVariableDifficulty] ];
        // The window spans the beat frame, Up frames after it and Down+1 frames before the next
        // beat. 7 gives 3 after and 3 before, 5 gives 2 and 2, and 3 gives 1 and 1.
        s_iBeatLimitAcceptableUp = (lf_iBeatDurationAcceptableFrames - 1) >> 1;
        s_iBeatLimitAcceptableDown = (lf_iBeatDurationAcceptableFrames >> 1) - 1;
    }
    private static final void sBeatUpdate(){
        // Counters stay frozen while paused, so the beat phase is kept across a pause.
        if ( s_iStateCurrent == sf_iStateStagePause ) return;
        if ( s_iBeatCountDown > 0 ) {
            ++s_iBeatCountUp;
        } else {
            s_iBeatCountUp = sf_iBeatLimitPerfectUp;
            s_iBeatCountDown = s_iBeatDuration;
        }
        --s_iBeatCountDown;
        // A reset sets CountUp to 0, and CountDown never drops below 0. So the perfect latch is 1
        // only on the first frame of each beat. With a duration of 1, every frame is perfect.
        if ( s_iBeatCountUp > sf_iBeatLimitPerfectUp && s_iBeatCountDown > sf_iBeatLimitPerfectDown ) {
            s_iBeatLatchPerfect = 0;
            s_bBeatLatchAcceptable = s_iBeatCountUp <= s_iBeatLimitAcceptableUp || s_iBeatCountDown <= s_iBeatLimitAcceptableDown;
        } else {
            s_iBeatLatchPerfect = 1;
            s_bBeatLatchAcceptable = true;
        }
    }
    
    
    private static byte[] s_a_i8SaveData;
    private static int s_iSaveStoryDifficulty;
    private static int s_iSaveStoryLifeCounter;
    private static int s_iSaveStoryStage;
    private static int s_iSaveStoryScoreTotal;
    private static final void sSaveDataLoad(){
        s_a_i8SaveData = sRMSDataLoad();
        if ( s_a_i8SaveData == null ) {
            // A fresh save is 106 bytes: 7 bytes of settings and story progress, then the
            // high-score table. The defaults decode to language 7, story stage 15, lives 0 and
            // entry 32 control 1.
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
        s_iSaveStoryLifeCounter = s_a_i8SaveData[ 1 ] & 0xF;
        s_iSaveStoryStage = (s_a_i8SaveData[ 1 ] >> 4) & 0xF;
        // Bytes 2-5 hold the story score big-endian, so the full int, sign included, round-trips.
        s_iSaveStoryScoreTotal = ((s_a_i8SaveData[ 2 + 0 ]) & 0xFF) << 24;
        s_iSaveStoryScoreTotal |= ((s_a_i8SaveData[ 2 + 1 ]) & 0xFF) << 16;
        s_iSaveStoryScoreTotal |= ((s_a_i8SaveData[ 2 + 2 ]) & 0xFF) << 8;
        s_iSaveStoryScoreTotal |= ((s_a_i8SaveData[ 2 + 3 ]) & 0xFF);
        // Byte 6 restores the control byte of menu entry 32.
        sMenuRingSetEntryControl( 32, s_a_i8SaveData[ 6 ] );
    }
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
    private static final void sSaveDataErase() {
        sRMSDataErase();
        // Stage 15 matches the value of a freshly created save.
        s_iSaveStoryStage = 15;
        sMenuRingSetEntryControl( 32, 1 );
        // Only the in-memory high scores are zeroed. Bytes 0-6 stay as they are and are written
        // again on the next save.
        for ( int l_iAddress = 7; l_iAddress < 106; ++l_iAddress ) s_a_i8SaveData[l_iAddress] = 0;
        sMenuRingSetEntryControl( 0, 13 );
        sf_a_i8MenuDataVariable[sf_iMenuDataVariableStage] = 0;
    }
    
    // High scores are stored on 3 bytes each, 3 difficulties per stage
    private static final int sSaveHighScoreGet( final int af_iStage, final int af_iDifficulty ){
        // Slots start at byte 7, which belongs to stage -1. For example, stage 0 at difficulty 1
        // uses bytes 19-21. The 106-byte buffer ends at stage 9, difficulty 2 (bytes 103-105).
        final int lf_iAddress = 7 + ((af_iStage + 1) * 3 + af_iDifficulty) * 3;
        return  ((s_a_i8SaveData[ lf_iAddress + 0 ]) & 0xFF) << 16 |
                ((s_a_i8SaveData[ lf_iAddress + 1 ]) & 0xFF) << 8 |
                ((s_a_i8SaveData[ lf_iAddress + 2 ]) & 0xFF);
    }
    private static final void sSaveHighScoreSet( final int af_iStage, final int af_iDifficulty, final int af_iHighScore ) {
        final int lf_iAddress = 7 + ((af_iStage + 1) * 3 + af_iDifficulty) * 3;
        // Only 24 bits are kept, so scores above 16777215 lose their high byte.
        s_a_i8SaveData[ lf_iAddress + 0 ] = (byte)((af_iHighScore >> 16) & 0xFF);
        s_a_i8SaveData[ lf_iAddress + 1 ] = (byte)((af_iHighScore >> 8) & 0xFF);
        s_a_i8SaveData[ lf_iAddress + 2 ] = (byte)((af_iHighScore) & 0xFF);
    }
    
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
    private static int s_iStatePrevious = -1, s_iStateCurrent = -1, s_iStateNext = -1;
    private static int s_iStateAllPurposeInteger;
    private static boolean s_bStateAllPurposeBoolean;
    private static byte[] s_a_i8StateAllPurposeText;
    private static short[] s_a_i16StateAllPurposeTextAnalysis;
    /**
     * Only records the request, which takes effect at the next sStateMachineUpdate. Several calls
     * in one frame keep the last value.
     */
    private static final void sStateMachineStateChange( final int af_iState ) {
        s_iStateNext = af_iState;
    }
    private static final void sStateMachineUpdate(){
        sKeyUpdateBegin();
        // A transition runs the old state's exit, then the new state's enter, then its execute,
        // all in the same update. A change requested from an enter handler is seen only on the
        // next update. sf_iStateExit has an enter handler but no exit or execute.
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
            // Previous is set before enter, so enter handlers can read which state they came from.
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
    
    
    private static final int sf_iMenuTitleHeight = 38;
    private static final int sf_iMenuTitleYSplash = 56;
    private static final int sf_iMenuTitleYMenu = 19;
    private static final int sf_iMenuTitleSpeedY = 4;
    private static final int sf_iMenuTitleBarHeightText = 14;
    private static final int sf_iMenuTitleBarHeightEmpty = 8;
    
    /**
     * Evaluates to 192.
     */
    private static final int sf_iMenuBackgroundHeight = sMathMin( 168, 168 ) + 24;
    private static final int sf_iMenuBackgroundBorderHideOffset = 13;
    private static final int sf_iMenuRingBackgroundColorBorderOuter = 0x447411;
    private static final int sf_iMenuRingBackgroundColorBorderInner = 0x55A518;
    private static final int sf_iMenuRingBackgroundColorBodyTop = 0xEAF536;
    private static final int sf_iMenuRingBackgroundColorBodyBottom = 0x96CB1E;
    private static final int sf_iMenuRingBackgroundColorShadow = 0x222A06;
    private static final int sf_iMenuRingRadiusMin = 6;
    private static final int sf_iMenuRingRadiusAdd = 5;
    private static final int sf_iMenuRingEntryMargin = 16;
    private static final int sf_iMenuRingSoftKeyMargin = 10;
    private static final int sf_iMenuRingYMenuConfigSound = 88;
    private static final int sf_iMenuRingYMenuConfigLanguage = 134;
    private static final int sf_iMenuRingYMenuMain = 142;
    private static final int sf_iMenuRingYStagePause = 98;
    private static final int sf_iMenuRingYStagePauseBinaryChoice = 108;
    private static final int sf_iMenuRingApparitionSpeed = 18;
    private static final int sf_iMenuRingRotateSteps = 7;
    private static final int sf_iMenuRingMessageLeft = 6;
    private static final int sf_iMenuRingMessageTop = 1;
    
    private static final int sf_iMenuDataEntryIndexString = 0;
    private static final int sf_iMenuDataEntryIndexSprite = 1;
    private static final int sf_iMenuDataEntryIndexControl = 2;
    private static final int sf_iMenuDataEntryIndexVariable = 3;
    private static final int sf_iMenuDataEntryCount = 4;
    /**
     * Control byte layout: bit 7 message, bits 5-6 type, bit 4 update, bits 0-3 extra info. For
     * example, 112 (0x70) is type 0x60 with the update bit set.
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
     * Variable byte layout: the low 4 bits index sf_a_i8MenuDataVariable and the high 4 bits are
     * the value to store. For example, 18 is index 2 (language) with value 1.
     */
    private static final int sf_iMenuDataEntryVariableShiftValue = 4;
    private static final int sf_iMenuDataEntryVariableMaskIndex = 0xF;
    private static final int sf_iMenuDataVariableSound = 0;
    private static final int sf_iMenuDataVariableVibration = 1;
    private static final int sf_iMenuDataVariableLanguage = 2;
    private static final int sf_iMenuDataVariableDifficulty = 3;
    private static final int sf_iMenuDataVariableStage = 4;
    private static final int sf_iMenuDataVariableGameType = 5;
    private static final int sf_iMenuDataVariableText = 6;
    private static final int sf_iMenuDataVariableCount = 7;
    private static final byte[] sf_a_i8MenuDataVariable = new byte[7];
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
     * Each ring row holds a title string index at offset 0, then entry indices from offset 1.
     * Entries are 4 bytes apart, so entry 5 starts at byte 20.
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
    private static final int sf_iMenuReportSpeedOpen = 8;
    private static final int sf_iMenuReportSpeedMove = 4;
    
    // Variables
    private static int s_iMenuTitleYCurrent, s_iMenuTitleYExpected;
    private static int s_iMenuRingY;
    private static int s_iMenuRingCurrent;
    private static int s_iMenuRingPreviousStack;
    private static int s_iMenuRingControl;
    private static int s_iMenuRingEntry;

}
