/*
 * Keeps transaction MAC state in static fields shared by all callers: a key store, the collected
 * MAC input, and MAC and encryption session keys. A key store must be loaded before
 * generateTranscatioMacSessionKeys, which derives both session keys by AES-CMAC from a stored key,
 * a counter and ti. Data is then gathered with setTMI or collectTMI, getTMV computes an eight-byte
 * value over it, and decryptReaderID uses the encryption key. Because the state is static, two
 * transactions at once share and overwrite it.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyStore;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TMIUtils
{
	public static CustomModules modules;
	private static byte[] tmi = null;
	private static byte[] macSessionKey = null;
	private static byte[] encSessionKey = null;
	private static IKeyStore keyStore = null;
	
	protected TMIUtils()
	{
				
	}

	/**
	 * This API is used to load key store.
	 * 
	 * @param keyStore
	 *            key store
	 */
	public static void loadKeyStore(IKeyStore keyStore)
	{
		TMIUtils.keyStore = keyStore;
	}
	
	public static byte[] getTMI()
	{
		return tmi;
	}
	
	public static void setTMI(byte[] tmi)
	{
		TMIUtils.tmi = tmi;
	}
	
	/**
	 * Appends data to the end of the collected input; only setTMI replaces or clears it.
	 */
	public static void collectTMI(byte[] data)
	{
		TMIUtils.tmi = CustomModules.getUtility().append(new byte[][]{tmi,data});
	}
	/**
	 * The two derivation inputs differ only in their leading byte, 0x5A for the MAC key and 0xA5
	 * for the encryption key. That byte is followed by the block 00 01 00 80, the counter as four
	 * bytes, and ti. Each input is CMACed under the key fetched for macKeyNumber and
	 * macKeyVersion, starting from a zero block.
	 */
	public static void generateTranscatioMacSessionKeys(byte macKeyNumber,byte macKeyVersion,int txCounter,byte[] ti) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, SmartCardException
	{
		byte[] realKey = keyStore.getKey(macKeyNumber, macKeyVersion);
		byte[] macSV2 = CustomModules.getUtility().append((byte)0x5A, new byte[][]{{0x00 , 0x01 , 0x00 , (byte) 0x80},CustomModules.getUtility().intToBytes(txCounter, (byte) 4),ti});
		byte[] encSV2 = CustomModules.getUtility().append((byte)0xA5, new byte[][]{{0x00 , 0x01 , 0x00 , (byte) 0x80},CustomModules.getUtility().intToBytes(txCounter, (byte) 4),ti});				
		macSessionKey = aesCmac(macSV2, realKey, new byte[16]);
		encSessionKey = aesCmac(encSV2, realKey, new byte[16]);
	}
	public static byte[] getTMV() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		// With no collected input, no value is computed.
		if(tmi == null)
			return null;
		byte result[] = aesCmac(tmi, macSessionKey, new byte[16]);
		// Keeps the odd-index bytes: result[1], result[3], up to result[15] move to positions 0 to
		// 7, and only those eight bytes are returned.
		for(int i=1,j=0;i<16;i=i+2,j++) {
			result[j] = result[i];
		}
		return  Arrays.copyOfRange(result, 0, 8);
	}
	/**
	 * CBC with a zero IV and no padding, so the input length must be a multiple of 16 or doFinal
	 * throws IllegalBlockSizeException.
	 */
	public static byte[] decryptReaderID(byte[] encryptedReaderID) throws GeneralSecurityException
	{
		byte[] encryptedData = encryptedReaderID;
        byte[] keyBytes = encSessionKey;
        byte [] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(encryptedData);
	}
	/**
	 * Computes CMAC over data. Subkey K1 comes from encrypting a zero block and shifting it left
	 * one bit, with 135 (0x87) XORed into the last byte when the top bit was set. A full last
	 * block is XORed with K1; otherwise 0x80 padding is added and K2, derived from K1 the same
	 * way, is used instead. The blocks are then chained from iv. Example: 20 data bytes give
	 * leftOverPadding 12 and a 32-byte buffer with 0x80 at index 20.
	 */
	private static byte[] aesCmac(byte[] data, byte[] key, byte[] iv) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

	    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
	    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
	    final int blockSize = cipher.getBlockSize();
	    byte[] digest = Arrays.copyOf(iv, blockSize);

	    int leftOverPadding = (blockSize - (data.length % blockSize)) % blockSize;
	    byte[] modified = new byte[data.length + leftOverPadding];
	    System.arraycopy(data, 0, modified, 0, data.length);

	    byte[] k1 = new byte[blockSize];
	    byte[] k2 = new byte[blockSize];
	    byte[] l = cipher.doFinal(new byte[blockSize]);
	    System.arraycopy(CustomModules.getUtility().shiftOneBitLeft(l), 0, k1, 0, blockSize);
	    int c = l[0] & 0x80;
	    if (c != 0) {
	        int rb = blockSize == 16 ? 135 : 27;
	        k1[k1.length - 1] ^= rb;
	    }
	    if (data.length % blockSize == 0) {
	        byte[] temp = Arrays.copyOfRange(modified, modified.length - blockSize, modified.length);
	        byte[] block = CustomModules.getUtility().xor(temp, k1);
	        System.arraycopy(block, 0, modified, modified.length - blockSize, blockSize);
	    } else {
	        modified[data.length] = (byte) 0x80;
	        System.arraycopy(CustomModules.getUtility().shiftOneBitLeft(k1), 0, k2, 0, blockSize);
	        c = k1[0] & 0x80;
	        if (c != 0) {
	            int rb2 = blockSize == 16 ? 135 : 27;
	            k2[k2.length - 1] ^= rb2;
	        }
	        byte[] temp2 = Arrays.copyOfRange(modified, modified.length - blockSize, modified.length);
	        byte[] block2 = CustomModules.getUtility().xor(temp2, k2);
	        System.arraycopy(block2, 0, modified, modified.length - blockSize, blockSize);
	    }
	    for (int i = 0; i < modified.length; i += blockSize) {
	        digest = cipher.doFinal(CustomModules.getUtility().xor(digest, Arrays.copyOfRange(modified, i, i + blockSize)));
	    }
	    return digest;
	}
}
