//////////////////////////////////////////////////////////////////////////////
//                                                                          //
//                                                                          //
// iConstantsSprite                                                         //
//                                                                          //
// Central interface specifying access to the internal sprite database      //
// Each sprite size defined in the database is accessible with its uniq     //
// static identificator prefixed with sf_i. e.g sf_iSpriteBoardInfoLogo0Width //
//                                                                          //
//////////////////////////////////////////////////////////////////////////////

public interface iConstantsSprite {
    /* ********************* */
    /*      SPRITE SIZE      */
    /* ********************* */
    //sprite board info
    int sf_iSpriteBoardInfoLogo0Width = 82, sf_iSpriteBoardInfoLogo0Height = 17;
    /**
     * Each line pairs one sprite's width and height; as interface fields they are implicitly
     * public static final constants, so a class implementing this interface reads them without
     * qualification and gets them inlined at compile time.
     */
    int sf_iSpriteBoardInfoLogo1Width = 82, sf_iSpriteBoardInfoLogo1Height = 17;
    /**
     * At 107 wide this is the widest logo; centred on the 128-wide screen of iConstantsDevice it
     * would start at (128 - 107) / 2 = 10 with integer division.
     */
    int sf_iSpriteBoardInfoLogo2Width = 107, sf_iSpriteBoardInfoLogo2Height = 23;
    /**
     * The title sizes vary widely, from 96 by 38 down to 12 by 24, so code placing them cannot
     * assume a common size.
     */
    int sf_iSpriteBoardInfoTitle0Width = 96, sf_iSpriteBoardInfoTitle0Height = 38;
    int sf_iSpriteBoardInfoTitle1Width = 83, sf_iSpriteBoardInfoTitle1Height = 33;
    int sf_iSpriteBoardInfoTitle2Width = 12, sf_iSpriteBoardInfoTitle2Height = 24;
    /**
     * Titles 3 and 4 share 52 by 31, and titles 5 and 6 share 35 by 32, so each pair occupies the
     * same area.
     */
    int sf_iSpriteBoardInfoTitle3Width = 52, sf_iSpriteBoardInfoTitle3Height = 31;
    int sf_iSpriteBoardInfoTitle4Width = 52, sf_iSpriteBoardInfoTitle4Height = 31;
    int sf_iSpriteBoardInfoTitle5Width = 35, sf_iSpriteBoardInfoTitle5Height = 32;
    int sf_iSpriteBoardInfoTitle6Width = 35, sf_iSpriteBoardInfoTitle6Height = 32;
    int sf_iSpriteBoardInfoTitle7Width = 35, sf_iSpriteBoardInfoTitle7Height = 35;
    /**
     * The first three HUD entries are narrow strips 2 or 3 wide and 128 to 130 tall; 130 exceeds
     * the 128 screen width but fits within the 150 screen height.
     */
    int sf_iSpriteBoardInfoHUD0Width = 2, sf_iSpriteBoardInfoHUD0Height = 130;
    int sf_iSpriteBoardInfoHUD1Width = 3, sf_iSpriteBoardInfoHUD1Height = 128;
    int sf_iSpriteBoardInfoHUD2Width = 2, sf_iSpriteBoardInfoHUD2Height = 128;
    /**
     * The remaining HUD entries are at most 46 wide and 16 tall; pairs such as 8 and 10 (both 9 by
     * 9) and 9 and 11 (both 11 by 11) have equal sizes.
     */
    int sf_iSpriteBoardInfoHUD3Width = 39, sf_iSpriteBoardInfoHUD3Height = 7;
    int sf_iSpriteBoardInfoHUD4Width = 41, sf_iSpriteBoardInfoHUD4Height = 9;
    int sf_iSpriteBoardInfoHUD5Width = 35, sf_iSpriteBoardInfoHUD5Height = 4;
    int sf_iSpriteBoardInfoHUD6Width = 14, sf_iSpriteBoardInfoHUD6Height = 12;
    int sf_iSpriteBoardInfoHUD7Width = 16, sf_iSpriteBoardInfoHUD7Height = 13;
    int sf_iSpriteBoardInfoHUD8Width = 9, sf_iSpriteBoardInfoHUD8Height = 9;
    int sf_iSpriteBoardInfoHUD9Width = 11, sf_iSpriteBoardInfoHUD9Height = 11;
    int sf_iSpriteBoardInfoHUD10Width = 9, sf_iSpriteBoardInfoHUD10Height = 9;
    int sf_iSpriteBoardInfoHUD11Width = 11, sf_iSpriteBoardInfoHUD11Height = 11;
    int sf_iSpriteBoardInfoHUD12Width = 42, sf_iSpriteBoardInfoHUD12Height = 13;
    int sf_iSpriteBoardInfoHUD13Width = 46, sf_iSpriteBoardInfoHUD13Height = 15;
    int sf_iSpriteBoardInfoHUD14Width = 16, sf_iSpriteBoardInfoHUD14Height = 16;
    int sf_iSpriteBoardInfoHUD15Width = 17, sf_iSpriteBoardInfoHUD15Height = 16;
    /**
     * The next fourteen sizes all fit within 22 by 20; entry 5 is a 2 by 20 strip, entries 10 and
     * 11 both measure 18 by 14, and 12 and 13 both 22 by 20.
     */
    int sf_iSpriteBoardInfoFrogger0Width = 17, sf_iSpriteBoardInfoFrogger0Height = 16;
    int sf_iSpriteBoardInfoFrogger1Width = 14, sf_iSpriteBoardInfoFrogger1Height = 20;
    int sf_iSpriteBoardInfoFrogger2Width = 17, sf_iSpriteBoardInfoFrogger2Height = 16;
    int sf_iSpriteBoardInfoFrogger3Width = 17, sf_iSpriteBoardInfoFrogger3Height = 16;
    int sf_iSpriteBoardInfoFrogger4Width = 16, sf_iSpriteBoardInfoFrogger4Height = 15;
    int sf_iSpriteBoardInfoFrogger5Width = 2, sf_iSpriteBoardInfoFrogger5Height = 20;
    int sf_iSpriteBoardInfoFrogger6Width = 8, sf_iSpriteBoardInfoFrogger6Height = 10;
    int sf_iSpriteBoardInfoFrogger7Width = 16, sf_iSpriteBoardInfoFrogger7Height = 15;
    int sf_iSpriteBoardInfoFrogger8Width = 19, sf_iSpriteBoardInfoFrogger8Height = 17;
    int sf_iSpriteBoardInfoFrogger9Width = 19, sf_iSpriteBoardInfoFrogger9Height = 19;
    int sf_iSpriteBoardInfoFrogger10Width = 18, sf_iSpriteBoardInfoFrogger10Height = 14;
    int sf_iSpriteBoardInfoFrogger11Width = 18, sf_iSpriteBoardInfoFrogger11Height = 14;
    int sf_iSpriteBoardInfoFrogger12Width = 22, sf_iSpriteBoardInfoFrogger12Height = 20;
    int sf_iSpriteBoardInfoFrogger13Width = 22, sf_iSpriteBoardInfoFrogger13Height = 20;
    /**
     * Loading entry 0 at 84 by 68 is the largest in this group; entries 5 and 6 share 39 by 10.
     */
    int sf_iSpriteBoardInfoLoading0Width = 84, sf_iSpriteBoardInfoLoading0Height = 68;
    int sf_iSpriteBoardInfoLoading1Width = 23, sf_iSpriteBoardInfoLoading1Height = 12;
    int sf_iSpriteBoardInfoLoading2Width = 13, sf_iSpriteBoardInfoLoading2Height = 12;
    int sf_iSpriteBoardInfoLoading3Width = 12, sf_iSpriteBoardInfoLoading3Height = 33;
    int sf_iSpriteBoardInfoLoading4Width = 24, sf_iSpriteBoardInfoLoading4Height = 16;
    int sf_iSpriteBoardInfoLoading5Width = 39, sf_iSpriteBoardInfoLoading5Height = 10;
    int sf_iSpriteBoardInfoLoading6Width = 39, sf_iSpriteBoardInfoLoading6Height = 10;
    /**
     * Shutter entries 0 to 3 are identical 2 by 128 strips, 128 being the screen width of
     * iConstantsDevice.
     */
    int sf_iSpriteBoardInfoShutter0Width = 2, sf_iSpriteBoardInfoShutter0Height = 128;
    int sf_iSpriteBoardInfoShutter1Width = 2, sf_iSpriteBoardInfoShutter1Height = 128;
    int sf_iSpriteBoardInfoShutter2Width = 2, sf_iSpriteBoardInfoShutter2Height = 128;
    int sf_iSpriteBoardInfoShutter3Width = 2, sf_iSpriteBoardInfoShutter3Height = 128;
    /**
     * The last shutter entry is a 116 by 2 horizontal strip, 12 narrower than the 128-wide screen.
     */
    int sf_iSpriteBoardInfoShutter4Width = 116, sf_iSpriteBoardInfoShutter4Height = 2;
}
