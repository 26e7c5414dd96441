/*
 * Declares one method for each supported card family, each taking that family's interface from the
 * classic, plus, ultralight, desfire, ntag or icode package. The interface has no default methods,
 * so an implementer must provide every method, including those for families it does not handle.
 * Each method receives the card object already built, ready for that family's operations.
 */
package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.desfire.IDESFireEV1;
import com.ralvelor.nfclib.desfire.IDESFireEV2;
import com.ralvelor.nfclib.icode.IICodeSLI;
import com.ralvelor.nfclib.icode.IICodeSLIL;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXL;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.ntag.INTAGI2Cplus;
import com.ralvelor.nfclib.ntag.INTag203x;
import com.ralvelor.nfclib.ntag.INTag210;
import com.ralvelor.nfclib.ntag.INTag213215216;
import com.ralvelor.nfclib.ntag.INTag213F216F;
import com.ralvelor.nfclib.ntag.INTagI2C;
import com.ralvelor.nfclib.plus.IPlusS;
import com.ralvelor.nfclib.plus.IPlusSE;
import com.ralvelor.nfclib.plus.IPlusSL1;
import com.ralvelor.nfclib.plus.IPlusX;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.IUltralightC;
import com.ralvelor.nfclib.ultralight.IUltralightEV1;

/**
 * Told by NxpNfcLib which card a detected tag holds: one call for each tag, with the card object,
 * or onCardNotSupported with the tag when no card class claims it.
 */
public interface Inxpnfclibcallback {

    /**
     * The raw Android Tag is passed because no card object exists for it, so the app can still
     * read its id and technology list.
     */
    void onCardNotSupported(Tag tag);

    void onClassicCardDetected(IMFClassic mfClassic);

    /**
     * IMFClassicEV1 extends IMFClassic, so a handler that only needs the Classic block operations
     * can treat both kinds alike.
     */
    void onClassicEV1CardDetected(IMFClassicEV1 mfClassicEV1);

    void onPlusSL1CardDetected(IPlusSL1 plusSL1);

    void onUltraLightCardDetected(IUltralight ultralight);

    void onUltraLightCCardDetected(IUltralightC ultralightC);

    void onUltraLightEV1CardDetected(IUltralightEV1 ultralightEV1);

    void onPlusXCardDetected(IPlusX plusX);

    void onPlusSCardDetected(IPlusS plusS);

    void onPlusSECardDetected(IPlusSE plusSE);

    /**
     * DESFireBasic and DESFireEV1 both implement IDESFireEV1, so either kind of object may arrive
     * here.
     */
    void onDESFireEV1CardDetected(IDESFireEV1 desFireEV1);

    void onDESFireEV2CardDetected(IDESFireEV2 desFireEV2);

    void onNTag203xCardDetected(INTag203x nTag203x);

    void onNTag210CardDetected(INTag210 nTag210);

    void onNTag213215216CardDetected(INTag213215216 nTag213215216);

    void onNTag213F216FCardDetected(INTag213F216F nTag213F216F);

    void onNTagI2CCardDetected(INTagI2C nTagI2C);

    void onNTagI2CplusCardDetected(INTAGI2Cplus nTagI2Cplus);

    void onICodeSLIDetected(IICodeSLI iCodeSLI);

    void onICodeSLISDetected(IICodeSLIS iCodeSLIS);

    void onICodeSLILDetected(IICodeSLIL iCodeSLIL);

    void onICodeSLIXDetected(IICodeSLIX iCodeSLIX);

    void onICodeSLIXSDetected(IICodeSLIXS iCodeSLIXS);

    void onICodeSLIXLDetected(IICodeSLIXL iCodeSLIXL);

    void onICodeSLIX2Detected(IICodeSLIX2 iCodeSLIX2);
}
