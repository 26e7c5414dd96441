/*
 * Declares the three SLIX-S operations beyond the base ICODE set: destroy and enablePrivacy each
 * take a password as a byte array, and passwordProtectAfi takes no argument.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * ICODE SLIX-S: adds AFI password protection, destroy and privacy mode.
 */
public interface IICodeSLIXS extends IICode {

    byte[] passwordProtectAfi() throws IOException, SmartCardException;

    byte[] destroy(byte[] password) throws IOException, SmartCardException;

    byte[] enablePrivacy(byte[] password) throws IOException, SmartCardException;
}
