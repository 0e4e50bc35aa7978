//////////////////////////////////////////////////////////////////////////////
//                                                                          //
//                                                                          //
// iConstantsDevice                                                         //
//                                                                          //
// Central interface for devices constants                                  //
//                                                                          //
//////////////////////////////////////////////////////////////////////////////

public interface iConstantsDevice {
    /* ********************* */
    /*        SCREEN         */
    /* ********************* */
    int sf_iDeviceScreenWidth = 128, sf_iDeviceScreenHeight = 150;
    /* ********************* */
    /*    KEYPAD KEY CODE    */
    /* ********************* */
    int sf_iKeyCodeUp = -1, sf_iKeyCodeDown = -6, sf_iKeyCodeLeft = -2, sf_iKeyCodeRight = -5, sf_iKeyCodeFire = -20, sf_iKeyCodeSoftLeft = -21, sf_iKeyCodeSoftRight = -22, sf_iKeyCodeClear = -8, sf_iKeyCodeBack = -11, sf_iKeyCodePound = 35, sf_iKeyCodeStar = 42;
}
