/*
 * Declares what an EV2 card object offers beyond the generation check and reader access. The card
 * commands declare IOException for the link to the card, plus DESFireException or
 * SmartCardException for failures. Those that do cryptography also declare
 * GeneralSecurityException. Key types come from DESFireEV1.KeyType, so the EV2 contract reuses the
 * EV1 key-type enum.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * A MIFARE DESFire EV2 card as the card factory hands it out: the EV2 authentication, key sets,
 * secondary and delegated applications.
 */
public interface IDESFireEV2 {

    /**
     * @return the DESFire generation this object speaks to
     */
    IDESFireConstants.Type getType();

    /**
     * @return true if the card's version reports a DESFire EV2
     */
    boolean isCardDESFireEV2();

    /**
     * @return the reader the card is reached through
     */
    IReader getReader();

    /**
     * Takes both a boolean and an int named for the authentication version, set separately,
     * alongside a key store reference and the key number and version as held on the card.
     */
    void authenticateEV2(boolean authVersion, int authVersion1, byte aesRndALength, int keyStoreReference,
                         byte[] sessionKey, byte keyNumberInCard, byte[] keyVersionInCard)
            throws IOException, GeneralSecurityException, SmartCardException;

    /**
     * Answers with a raw byte array that is not parsed at this level; failures are declared as
     * DESFireException rather than the wider SmartCardException.
     */
    byte[] getKeySetVersion(byte keysetNumber, byte numberOfKeys, boolean isVirtualCardKeySet)
            throws IOException, DESFireException;

    /**
     * Mixes int and byte parameters for key numbers and versions, so callers narrow or widen each
     * value to the type its slot declares.
     */
    void ev2ChangeKey(int keyNoToChange, int keyVersionInPicc, int newCipher, byte newAuthType,
                      int newkeyVersion, byte newKeyNo, DESFireEV1.KeyType newkeyType, int authNumber,
                      byte[] newkey, boolean isFirstEVKey)
            throws IOException, GeneralSecurityException, SmartCardException;

    /**
     * The key set calls declare only DESFireException and IOException, not
     * GeneralSecurityException, so their contract has no way to report a local crypto failure.
     */
    void initializeKeySet(byte keySetNumber, DESFireEV1.KeyType newKeySetType) throws DESFireException, IOException;

    void finalizeKeySet(byte keySetNumber, byte numberOfKeys) throws DESFireException, IOException;

    void rollKeySet(byte keySetNumber) throws DESFireException, IOException;

    /**
     * The int appId overload takes a single-byte ISO DF id and no cipher or name; the other takes
     * the id as bytes plus a cipher, ISO file id bytes and an application name.
     */
    void createApplication(int appId, byte keySettings1, byte keySettings2, byte keySetsCount, byte keySetType,
                           byte keyVersion, byte isoDFId) throws IOException, DESFireException;

    void createApplication(byte[] appId, byte keySettings1, byte keySettings2, byte cipher, byte keySetsCount,
                           byte keySetType, byte coreKeyVersion, byte[] isoFileID, String appName)
            throws IOException, DESFireException;

    /**
     * Unlike both createApplication forms it also declares GeneralSecurityException, and it
     * receives the encrypted key and signature as ready-made byte arrays.
     */
    void createDAMApplication(byte[] appIdBA, byte componentID, byte frameFormat, DESFireEV1.KeyType damSignKeyType,
                              byte[] damSignKeyNoAndVersion, byte damMACKeysCount, byte[] indicesOfMACKeys,
                              byte[] isoFileID, String appName, byte[] encryptedDAMKey, byte[] signature)
            throws IOException, DESFireException, GeneralSecurityException;

    /**
     * Takes the application id as a short, narrower than the int that selectApplication uses.
     */
    DESFireEV2.DelegatedInfo getDelegatedInfo(short appID) throws DESFireException, IOException;

    void selectApplication(int AppId, int secondApplicationID) throws IOException, DESFireException;

    /**
     * This method and formatApplicationKeySettingTwo declare no checked exceptions, so neither can
     * report a card or transport error through its signature.
     */
    boolean targetSecondaryApplication();

    byte formatApplicationKeySettingTwo(byte firstValue, byte secondValue, boolean ksThreePresent, boolean baseFlag);

    /**
     * Declares no IOException; any failure reaches the caller as GeneralSecurityException or
     * SmartCardException.
     */
    byte[] generateDAMMAC(byte appKeyId, byte appKeyVersion, byte[] newAppId, byte[] newDAMSignKeyNoAndVersion,
                          byte newDAMMACkeysCount, byte[] newIndexOfMacKeys, byte newComponentID,
                          byte newKeySetting2, DESFireEV1.KeyType damKeyType, byte[] damKeyNoAndVersion,
                          String damKeyIdentifierOrApplicationName, byte[] encryptedKey)
            throws GeneralSecurityException, SmartCardException;

    /**
     * Declares only SmartCardException, so every failure arrives in that one type.
     */
    byte[] generateDAMEncKey(byte authenticationKeyNo, byte authenticationEV2KeyNo,
                             byte authenticationEV2KeyVersion, byte authenticationEV2NonceLength)
            throws SmartCardException;
}
