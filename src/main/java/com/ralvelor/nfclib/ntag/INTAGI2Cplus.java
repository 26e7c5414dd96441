/*
 * Adds the plus-variant operations to those of INTagI2C. programPWDPack stores a password and a
 * PACK, authenticatePwd takes a password with the PACK expected back, and the protection settings
 * take NTAGI2Cplus enum values. getConfiguration and getProtectionBits read the resulting settings
 * back.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * NTAG I2C plus 1K and 2K: NTAG I2C's operations plus password protection, fast write and the
 * originality signature.
 */
public interface INTAGI2Cplus extends INTagI2C {

    void programPWDPack(byte[] password, byte[] pack) throws SmartCardException, IOException;

    void enablePasswordProtection(boolean readWrite, int strtPage) throws SmartCardException, IOException;

    /**
     * Declares NoSuchAlgorithmException, so the check depends on a java.security algorithm being
     * available at run time.
     */
    boolean doOriginalityCheck() throws NoSuchAlgorithmException, SmartCardException, IOException;

    byte[] readSignature() throws SmartCardException, IOException;

    void authenticatePwd(byte[] password, byte[] expectedPack) throws SmartCardException, IOException;

    void enableConfigPwdProtection(boolean readWrite) throws SmartCardException, IOException;

    void fastWrite(byte[] data) throws SmartCardException, IOException;

    void setNegativePwdLimit(byte negLmt) throws SmartCardException, IOException;

    /**
     * These four setters take NTAGI2Cplus enums rather than raw bytes, so only the listed values
     * can be passed.
     */
    void enablePwdProtection2k(NTAGI2Cplus.PasswordProtectionBit passProtection)
            throws SmartCardException, IOException;

    void enablePwdSRAMProtection(NTAGI2Cplus.PassThroughModePWDProtection passThroughProtection)
            throws SmartCardException, IOException;

    void enableNfcDisSector1(NTAGI2Cplus.NfcDisSec1 sectorProtect) throws SmartCardException, IOException;

    void enablePwdI2CProtection(NTAGI2Cplus.ProtectionI2C i2cProtection) throws SmartCardException, IOException;

    byte[] getConfiguration() throws SmartCardException, IOException;

    byte[] getProtectionBits() throws SmartCardException, IOException;
}
