package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.keystore.common.IKeyConstants;

/**
 * The host session state shared by the SAM classes. HostAuthenticator fills it during host
 * authentication and its ciphers read it.
 */
abstract class SamBase {

    /** Session key of the host authentication; the key store key until the session key replaces it. */
    byte[] sessionKey;

    /** Chaining value of the session ciphers, one cipher block long. */
    byte[] iv;

    /** Type of the host key. */
    IKeyConstants.KeyType keyType;

    /** 1 when the SAM's key entry is in the legacy format, else 0. */
    int isLegacyFormat;

    /** Commands exchanged in the current session. */
    int sessionCounter;
}
