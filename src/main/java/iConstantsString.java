//////////////////////////////////////////////////////////////////////////////
//                                                                          //
//                                                                          //
// iConstantsString                                                         //
//                                                                          //
// Central interface specifying access to the internal string database      //
// Each string defined in the database is accessible with his uniq id       //
// prefixed with sf_i. e.g sf_iStringMenuAbout.                             //
//                                                                          //
//////////////////////////////////////////////////////////////////////////////

public interface iConstantsString {
    /* ********************* */
    /*    STRING TABLE       */
    /* ********************* */
    int sf_iFontCharacterCount = 132;
    /**
     * The string ids below run without gaps from 0 to 87, so this count is the last id plus one;
     * appending a string would give it id 88 and raise this to 89.
     */
    int sf_iStringCount = 88;
    /* Special codes for spaces, carriage return, paragraph marker, punctuation and letters */
    int sf_iStringCodeSpace = 255, sf_iStringCodeUnbreakableSpace = 254, sf_iStringCodeCarriageReturn = 253, sf_iStringCodeParagraphMarker = 252;
    /**
     * These codes are all below sf_iFontCharacterCount of 132, while the space, unbreakable space,
     * carriage return and paragraph codes sit at 252 to 255, well past it, so the two sets cannot
     * overlap; lowercase starts 36 - 10 = 26 codes after uppercase.
     */
    int sf_iStringCodeSlash = 120, sf_iStringCodeAUpper = 10, sf_iStringCodeALower = 36, sf_iStringCodeDot = 113;
    /**
     * At 128 this code is also below 132.
     */
    int sf_iStringCodeQuote = 128;
    /* String id */
    int sf_iStringCommonMenuBuild = 0, sf_iStringCommonMenuCopyright = 1, sf_iStringCommonMenuLangEnglish = 2, sf_iStringCommonMenuLangFrench = 3, sf_iStringCommonMenuLangGerman = 4;
    /**
     * Ids follow the alphabetical order of the constant names, so adding a name in that order
     * would renumber every id after it.
     */
    int sf_iStringCommonMenuLangItalian = 5, sf_iStringCommonMenuLangPortuguese = 6, sf_iStringCommonMenuLangSpanish = 7, sf_iStringCommonMenuSeparator = 8, sf_iStringCommonStageBonus = 9;
    int sf_iStringGluGetMoreGames = 10, sf_iStringGluGetMoreGamesText = 11, sf_iStringGluGetTheGame = 12, sf_iStringGluGetTheGameTextMode1 = 13, sf_iStringGluGetTheGameTextMode2 = 14;
    int sf_iStringGluTrialDescription = 15, sf_iStringGluTrialNotice = 16, sf_iStringGluTrialOver = 17, sf_iStringGluTrialQuit = 18, sf_iStringGluTrialStart = 19;
    int sf_iStringMenuAbout = 20, sf_iStringMenuAboutText = 21, sf_iStringMenuBack = 22, sf_iStringMenuContinue = 23, sf_iStringMenuDifficulty = 24;
    /**
     * The three difficulty ids are consecutive, so sf_iStringMenuDifficulty00 + 2 = 27 gives
     * sf_iStringMenuDifficulty02.
     */
    int sf_iStringMenuDifficulty00 = 25, sf_iStringMenuDifficulty01 = 26, sf_iStringMenuDifficulty02 = 27, sf_iStringMenuEraseConfirmation = 28, sf_iStringMenuEraseData = 29;
    int sf_iStringMenuFreeMode = 30, sf_iStringMenuHelp = 31, sf_iStringMenuHighScores = 32, sf_iStringMenuInstructions = 33, sf_iStringMenuInstructionsText = 34;
    /**
     * These six language ids, 35 to 40, list the languages in the same order as the common ones at
     * 2 to 7, each 33 higher; for example French is 3 and 36.
     */
    int sf_iStringMenuLangEnglish = 35, sf_iStringMenuLangFrench = 36, sf_iStringMenuLangGerman = 37, sf_iStringMenuLangItalian = 38, sf_iStringMenuLangPortuguese = 39;
    int sf_iStringMenuLangSpanish = 40, sf_iStringMenuLanguage = 41, sf_iStringMenuLockedPart1 = 42, sf_iStringMenuLockedPart2 = 43, sf_iStringMenuMainMenu = 44;
    int sf_iStringMenuNewGame = 45, sf_iStringMenuNo = 46, sf_iStringMenuOptions = 47, sf_iStringMenuPause = 48, sf_iStringMenuQuit = 49;
    int sf_iStringMenuSound = 50, sf_iStringMenuSoundOff = 51, sf_iStringMenuSoundOn = 52, sf_iStringMenuStage = 53, sf_iStringMenuStart = 54;
    int sf_iStringMenuStoryMode = 55, sf_iStringMenuVersion = 56, sf_iStringMenuVibration = 57, sf_iStringMenuWarningBackMain = 58, sf_iStringMenuWarningErase = 59;
    int sf_iStringMenuWarningQuit = 60, sf_iStringMenuWarningStoryNew = 61, sf_iStringMenuYes = 62, sf_iStringSplashPressAnyKey = 63, sf_iStringStageClear = 64;
    int sf_iStringStageDataSaved = 65, sf_iStringStageEnd = 66, sf_iStringStageFinal = 67, sf_iStringStageFinalText = 68, sf_iStringStageGameOver = 69;
    /**
     * The ten stage names are consecutive from 71, so sf_iStringStageName00 + 9 = 80 is
     * sf_iStringStageName09.
     */
    int sf_iStringStageIntroText = 70, sf_iStringStageName00 = 71, sf_iStringStageName01 = 72, sf_iStringStageName02 = 73, sf_iStringStageName03 = 74;
    int sf_iStringStageName04 = 75, sf_iStringStageName05 = 76, sf_iStringStageName06 = 77, sf_iStringStageName07 = 78, sf_iStringStageName08 = 79;
    int sf_iStringStageName09 = 80, sf_iStringStageNewRecord = 81, sf_iStringStagePerfect = 82, sf_iStringStageScore = 83, sf_iStringStageScoreTotal = 84;
    /**
     * sf_iStringStageUnlockedPart2 at 87 is the highest id, one below sf_iStringCount.
     */
    int sf_iStringStageTutorial = 85, sf_iStringStageUnlockedPart1 = 86, sf_iStringStageUnlockedPart2 = 87;
}
