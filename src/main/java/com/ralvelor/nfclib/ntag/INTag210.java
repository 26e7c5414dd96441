/*
 * Adds the NTAG21x features to INTag: password and PACK programming and authentication, mirroring,
 * configuration bytes, GET_VERSION, fast reads and the originality signature. INTag213215216
 * extends it, and NTagBase builds NTAG212 on NTag210.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * NTAG210 and the NTAG21x tags built on it: password, mirror, configuration pages, version and
 * originality signature.
 */
public interface INTag210 extends INTag {

    NTag210.CardDetails getCardDetails();

    void programPWDPack(byte[] password, byte[] pack) throws SmartCardException, IOException;

    void enableMirroring(NTag210.MirrorType mirrorType, int mirrorPage, byte byteOffset)
            throws SmartCardException, IOException;

    void setMirrorPage(int mirrorPage) throws SmartCardException, IOException;

    void enablePasswordProtection(boolean enablePP, int authPage) throws SmartCardException, IOException;

    void setNegativePwdLimit(byte limit) throws SmartCardException, IOException;

    void authenticatePwd(byte[] password, byte[] pack) throws SmartCardException, IOException;

    byte[] getVersion() throws SmartCardException, IOException;

    void enableConfigPwdProtection(boolean enableConfigPP) throws SmartCardException, IOException;

    byte[] readSignature() throws SmartCardException, IOException;

    /**
     * Takes a start page and an end page, unlike read, which always returns the four pages from
     * one page.
     */
    byte[] fastRead(int startPage, int endPage) throws SmartCardException, IOException;

    /**
     * Declares NoSuchAlgorithmException, so the check depends on a java.security algorithm being
     * available at run time.
     */
    boolean doOriginalityCheck() throws NoSuchAlgorithmException, SmartCardException, IOException;

    /**
     * getConfigBytes and writeConfigBytes read and replace the configuration as one array.
     */
    byte[] getConfigBytes() throws SmartCardException, IOException;

    void writeConfigBytes(byte[] new8bytes) throws SmartCardException, IOException;

    void makeCardReadOnly() throws SmartCardException, IOException;

    void disableLockingAndConfiguration() throws SmartCardException, IOException;

    void lockTheConfiguration() throws SmartCardException, IOException;
}
