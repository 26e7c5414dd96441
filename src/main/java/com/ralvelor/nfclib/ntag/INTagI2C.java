/*
 * Extends INTag for the NTAG I2C 1K and 2K. sectorSelect picks the memory sector, the
 * configuration bytes are read and written as arrays, and the session bytes are only read. The
 * enable and set methods each change one setting. INTAGI2Cplus extends this interface for the plus
 * variants.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * NTAG I2C 1K and 2K: sectors, SRAM, pass-through mode, configuration and session registers.
 */
public interface INTagI2C extends INTag {

    NTagI2C.CardDetails getCardDetails();

    byte[] getVersion() throws SmartCardException, IOException;

    byte[] fastRead(int startPage, int endPage) throws SmartCardException, IOException;

    void sectorSelect(byte sectorNo) throws SmartCardException, IOException;

    void lockBlockOfPage(int page) throws SmartCardException, IOException;

    boolean isBlockOfPageLocked(int page) throws SmartCardException, IOException;

    void blockDynamicLocking(int page) throws SmartCardException, IOException;

    byte[] getConfigBytes() throws SmartCardException, IOException;

    void writeConfigBytes(byte[] bytes) throws SmartCardException, IOException;

    /**
     * No method writes the session bytes as a whole; the enable and set methods below each take
     * one setting.
     */
    byte[] getSessionBytes() throws SmartCardException, IOException;

    void enableSoftResetI2cRepeatedStart(boolean enable) throws SmartCardException, IOException;

    void enableI2CClockStretching(boolean enable) throws SmartCardException, IOException;

    void enablePassMode(boolean enable) throws SmartCardException, IOException;

    void enableSRamMirroring(boolean enable) throws SmartCardException, IOException;

    void setSRamMirrorPage(int page) throws SmartCardException, IOException;

    /**
     * Field-detect on and field-detect off take separate enum types, so an on option cannot be
     * passed where an off option is expected.
     */
    void setConfigFDON(NTagI2C.FieldDetectOnOptions fdON) throws SmartCardException, IOException;

    void setConfigFDOFF(NTagI2C.FieldDetectOFFOptions fdOFF) throws SmartCardException, IOException;

    void enablePassModeDataDirection(boolean enable) throws SmartCardException, IOException;

    byte[] readFixedSramMirrorData() throws SmartCardException, IOException;

    void setLastNDEFPage(int pageNo) throws SmartCardException, IOException;

    /**
     * The watchdog time comes as two separate bytes, with the LSB parameter first and the MSB
     * parameter second.
     */
    void setWatchDogTimer(byte wdtLsbValue, byte wdtMsbValue) throws SmartCardException, IOException;

    void configRegLock(byte registerLock) throws SmartCardException, IOException;

    void makeCardReadOnly() throws SmartCardException, IOException;

    void disableLockingAndConfiguration() throws SmartCardException, IOException;

    void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException;
}
