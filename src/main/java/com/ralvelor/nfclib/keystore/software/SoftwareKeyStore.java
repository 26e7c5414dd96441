/*
 * Keeps smart-card keys in memory, indexed by key number, and derives diversified keys from them.
 * The constructor fetches the cipher objects from the supplied ICrypto and fills slots 0 to 15
 * with 2K3DES entries at version 0. The add, remove, format, set and get methods all check slot
 * existence in the shared map and throw SmartCardException with code 2 on a bad slot.
 * getDiversifiedKey reads a stored key and routes it through the encryption, CMAC, padding and
 * parity helpers lower down. Every message text comes from decodeString.
 */
package com.ralvelor.nfclib.keystore.software;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants.KeyType;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.common.KeyInfo;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICrypto.CryptAlgoMode;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.ILogger.LogLevel;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements IKeyStore with entries held only in this object's map, so nothing survives the
 * instance.
 */
public class SoftwareKeyStore implements IKeyStore {

	private ILogger logger = null;
	/**
	 * Static so the static cmac helper can reach it; each constructor call overwrites it for every
	 * instance.
	 */
	private static IUtility utility = null;  
	private ICryptoGram aesEcbCrypto = null;
	private ICryptoGram tripleDesEcbCrypto = null;
	private ICryptoGram aesCbcCrypto = null;
	private ICrypto crypto = null;
	/**
	 * Maps key number to its entry; getKeyEntry hands out these same objects, so changes made
	 * through them show up here.
	 */
	private HashMap<Integer, SoftwareKeyInfo> keyEntries = null;

	public SoftwareKeyStore(ILogger logger, IUtility utility, ICrypto crypto) {
		this.logger = logger;
		this.utility = utility;
		this.crypto = crypto;
		this.aesEcbCrypto = this.crypto.getAESCrypto(CryptAlgoMode.ECB);
		this.aesCbcCrypto = this.crypto.getAESCrypto(CryptAlgoMode.CBC);
		this.tripleDesEcbCrypto = this.crypto.getTrippleDESCrypto(CryptAlgoMode.ECB);
		keyEntries = new HashMap<>();
		// Pre-fills slots 0 to 15, so addKey on any of them throws until removeKey frees the slot
		// first.
		for(int keyNo = 0; keyNo < 16; keyNo++){
			SoftwareKeyInfo keyInfo = new SoftwareKeyInfo(KeyType.KEYSTORE_KEY_TYPE_2K3DES,
			    0, keyNo);
			keyEntries.put(keyNo, keyInfo);
		}
	}

	/**
	 * Rejects an occupied slot rather than overwriting it; use formatKeyEntry to replace an
	 * existing entry.
	 */
	public void addKey(int keyNo, KeyType keyType) throws SmartCardException {
	    boolean exists = (keyEntries.get(keyNo) != null);
		
		if(exists){
		    throw new SmartCardException(decodeString(10, 41, (short) 160), 2);
		}else{
		    SoftwareKeyInfo keyInfo = new SoftwareKeyInfo(keyType, 0, keyNo);
		    keyEntries.put(keyNo, keyInfo);
		}
	}

	/**
	 * Fails on an empty slot, so removing the same number twice throws the second time.
	 */
	public void removeKey(int keyNo) throws SmartCardException {
	    boolean exists = (keyEntries.get(keyNo) != null);
		
		if(!exists){
		    throw new SmartCardException(decodeString(18, 43, (short) 290), 2);
		}else{
	        keyEntries.remove(keyNo);
		}
	}

	@Override
	public void formatKeyEntry(int keyNo, KeyType type) throws SmartCardException {

	    boolean exists = ( keyEntries.get(keyNo) != null );
		if(!exists){
		    addKey(keyNo, type);
		}

		if(type == KeyType.KEYSTORE_KEY_TYPE_INVALID){
			throw new SmartCardException(decodeString(10, 17, (short) 399), 2);
		}
		// Replaces the slot with a fresh entry of the given type at version 0, dropping any key
		// bytes stored before.
		SoftwareKeyInfo keyInfo = new SoftwareKeyInfo(type, 0, keyNo);
		keyEntries.put(keyNo, keyInfo);            

	}

	@Override
	public void setKey(int keyNo, byte keyVersion, KeyType type, byte[] keyBytes)
			throws SmartCardException {
	    boolean exists = ( keyEntries.get(keyNo) != null);
		if(!exists){
            throw new SmartCardException(decodeString(18, 43, (short) 290), 2);
		}

		SoftwareKeyInfo keyInfo = keyEntries.get(keyNo);
		// The type passed must equal the stored entry's type, and the byte count must equal that
		// entry's key size; otherwise nothing changes and code 2 is thrown.
		if(keyInfo.getKeyType() == type){
		    
		    if(keyInfo.getKeySize() == keyBytes.length){
		        keyInfo.setKey(keyVersion, keyBytes);
		        keyEntries.put(keyNo, keyInfo);
		        
		    }else{
		        throw new SmartCardException(decodeString(18, 55, (short) 505), 2);
		    }
		    
		}else {
		    throw new SmartCardException(decodeString(18, 52, (short) 117), 2);
		}

	}

	@Override
	public KeyInfo getKeyEntry(int keyNo) throws SmartCardException{
		KeyInfo keyInfo = null;
        boolean exists = ( keyEntries.get(keyNo) != null);
		if(!exists){
            throw new SmartCardException(decodeString(18, 43, (short) 290), 2);
		}
        // Returns the stored object itself, not a copy.
        keyInfo = keyEntries.get(keyNo);
		return keyInfo;
	}

	@Override
	public byte[] getKey(int keyNo, byte keyVersion) throws SmartCardException {
	    boolean exists = ( keyEntries.get(keyNo) != null);
		if(!exists){
			throw new SmartCardException(decodeString(18, 43, (short) 290), 2);
		}
	    // The version handling is left to the entry's own getKey.
	    return keyEntries.get(keyNo).getKey(keyVersion);
	}

	@Override
	public byte[] getDiversifiedKey(int keyNo, byte keyVersion,
			byte divType, byte[] divInput) throws GeneralSecurityException, SmartCardException {
		
		boolean exists = (keyEntries.get(keyNo) != null);
		if(!exists){
			throw new SmartCardException(decodeString(18, 43, (short) 290), 2);    
		}
		boolean twoKey = ((byte)(divType & (byte)0b10000000) == (byte)0b10000000);
		byte[] diversifiedKey = null;
		
		byte[] divKey = keyEntries.get(keyNo).getKey(keyVersion);
	
		// Two-key mode is only accepted for 2K3DES entries; any other type with the top bit set is
		// refused before any crypto work.
		if(keyEntries.get(keyNo).getKeyType() != KeyType.KEYSTORE_KEY_TYPE_2K3DES && twoKey){
		    throw new SmartCardException(decodeString(40, 56, (short) 63), 2);
		}

        KeyType keyConst = keyEntries.get(keyNo).getKeyType();
        
		logger.log(LogLevel.DEBUG, decodeString(18, 13, (short) 177),
			decodeString(44, 5, (short) 342) + divType);
		logger.log(LogLevel.DEBUG, decodeString(18, 13, (short) 177),
			decodeString(42, 9, (short) 335) + keyConst);

		// The low seven bits select the method: 0 returns the stored key, 1 derives by encryption,
		// 2 derives by CMAC, and any other value leaves the result null.
		byte pref = (byte)(divType & (byte) 0b01111111);
		switch(pref){
		    case 0: // no diversification, the stored key is returned
		        diversifiedKey = divKey;
		        break;
		    case 1: // diversification by encrypting the input with the stored key
		        
		        // AES path: divInput must be exactly 16 bytes and serves as the IV; the stored key
		        // is zero-padded to a 16-byte multiple and encrypted under itself. An AES192 key
		        // of 24 bytes pads to 32 bytes, so the result is 32 bytes.
		        if(keyConst == KeyType.KEYSTORE_KEY_TYPE_AES128 || keyConst == KeyType.KEYSTORE_KEY_TYPE_AES192){
		            if(divInput.length != 16) {
		                throw new RuntimeException(decodeString(35, 32, (short) 324));
		            }
		            byte[] paddedKey = padToBlock(Arrays.copyOf(divKey, divKey.length),
		                    KeyType.KEYSTORE_KEY_TYPE_AES128);
		            Cipher cipher = Cipher.getInstance(decodeString(0, 14, (short) 380));
		            cipher.init(Cipher.ENCRYPT_MODE,
		                    new SecretKeySpec(divKey, decodeString(0, 0, (short) 162)),
		                    new IvParameterSpec(divInput));
		            diversifiedKey = cipher.doFinal(paddedKey);
		            break;
		            
		        }else if(keyConst == KeyType.KEYSTORE_KEY_TYPE_3K3DES){
		            // 3K3DES path: needs an 8-byte input and a 24-byte key; the low bits of the
		            // first 8 key bytes are saved and written back into the encrypted output.
		            if(divInput.length != 8 || divKey.length != 24){
		                // The message offset is computed from the static paddingBase at run time,
		                // so changing that field changes which text this throws.
		                throw new RuntimeException(decodeString(42, 66, (short) (paddingBase | 0x60)));
		            }
		            byte tripleKeyLsbs = packLsbs(divKey);
		            diversifiedKey = setKeyParity(tripleDesEncrypt(divKey, divKey, divInput),
		                    tripleKeyLsbs, KeyType.KEYSTORE_KEY_TYPE_DES);
		            break;
		            
		        }else if(keyConst != KeyType.KEYSTORE_KEY_TYPE_DES && keyConst != KeyType.KEYSTORE_KEY_TYPE_2K3DES){
		            break;
		        }
		        
		        if(divInput.length != 8){
		            throw new RuntimeException(decodeString(35, 31, (short) 432));
		        }
		        
		        byte keyLsbs = packLsbs(divKey);		        		        
		        byte[] keySource;
		        
		        if(twoKey){
		            if(divKey.length != 16){
		                throw new RuntimeException(decodeString(42, 27, (short) 0));
		            }
		            // Encrypts divInput with the first 8 key bytes as the IV argument, then
		            // repeats the first 8 output bytes to form a 16-byte key whose halves are
		            // equal.
		            byte[] desKey = tripleDesEncrypt(Arrays.copyOfRange(divKey, 0, 8),
		                    divKey, divInput);
                    keySource = utility.concat(Arrays.copyOfRange(desKey, 0, 8),
                    		Arrays.copyOfRange(desKey, 0, 8));
		        }else{
		            // A single DES key is doubled to 16 bytes so tripleDesDecryptChain can build
		            // its 24-byte key from it.
		            if(keyConst == KeyType.KEYSTORE_KEY_TYPE_DES)
		                keySource = tripleDesDecryptChain(divInput, utility.concat(divKey, divKey));
		            else{
		                if(divKey.length != 16){
		                    throw new RuntimeException(decodeString(42, 27, (short) 0));
		                }
		                keySource = tripleDesEncrypt(divKey,
		                        divKey, divInput);
		            }
		        }
		        diversifiedKey = keySource;
		        // Only the first 8 bytes get the saved low bits back; any bytes after them keep
		        // the encryption output unchanged.
		        diversifiedKey = setKeyParity(diversifiedKey, keyLsbs, KeyType.KEYSTORE_KEY_TYPE_DES);
		        
		        break;
		    case 2: // CMAC-based diversification
		        
		        // Inputs longer than 31 bytes give a null result, keeping the CMAC input at 32
		        // bytes or less.
		        if(divInput.length > 31){
		            break;
		        }
		        
		        // Adds one byte to divInput; each branch below writes a distinct constant into
		        // index 0 before each cmac call, so every call hashes different data. cmac works
		        // on its own padded copy, so reusing this array between calls is fine.
		        byte[] CMacInput = utility.append((byte)0x00, divInput);
		        
		        if(keyConst == KeyType.KEYSTORE_KEY_TYPE_DES || keyConst == KeyType.KEYSTORE_KEY_TYPE_2K3DES){
		            // DES and 2K3DES: two CMACs with constants 0x21 and 0x22 and a zero 8-byte IV;
		            // the first 8 bytes of each are joined into a 16-byte key.
		            CMacInput[0] = 0x21;
		            byte[] iv = new byte[8];
		            Arrays.fill(iv, (byte) 0);
		            
		            Cipher cipher = Cipher.getInstance(decodeString(3, 17, (short) 524));
		            cipher.init(Cipher.ENCRYPT_MODE,
		                    new SecretKeySpec(divKey, decodeString(3, 3, (short) 5)));
		            byte[] k1sk1 = cmac(cipher,
		                    CMacInput,
		                    KeyType.KEYSTORE_KEY_TYPE_DES,
		                    iv);
		            
				    CMacInput[0] = 0x22;
				    byte[] k2sk2 = cmac(cipher,
				            CMacInput,
				            KeyType.KEYSTORE_KEY_TYPE_DES,
				            iv);
				    
				    byte[] diversifiedKeyArray[] = new byte[][] {
                            Arrays.copyOfRange(k1sk1, (int)0, (int)8),
                            Arrays.copyOfRange(k2sk2, (int)0, (int)8)};
				    diversifiedKey = utility.append(diversifiedKeyArray);
		            
		        }else if(keyConst == KeyType.KEYSTORE_KEY_TYPE_3K3DES){
		            // 3K3DES: three CMACs with constants 0x31, 0x32 and 0x33; their first 8 bytes
		            // are joined into a 24-byte key.
		            CMacInput[0] = 0x31;
                    byte[] iv = new byte[8];
                    Arrays.fill(iv, (byte) 0);
                    
                    Cipher cipher = Cipher.getInstance(decodeString(3, 17, (short) 524));
                    cipher.init(Cipher.ENCRYPT_MODE,
                            new SecretKeySpec(divKey, decodeString(3, 3, (short) 5)));
                    byte[] k1sk1 = cmac(cipher,
                            CMacInput,
                            KeyType.KEYSTORE_KEY_TYPE_3K3DES,
                            iv);
                    
                    CMacInput[0] = 0x32;
                    byte[] k2sk2 = cmac(cipher,
                            CMacInput,
                            KeyType.KEYSTORE_KEY_TYPE_3K3DES,
                            iv);
                    
                    CMacInput[0] = 0x33;
                    byte[] k3sk3 = cmac(cipher,
                            CMacInput,
                            KeyType.KEYSTORE_KEY_TYPE_3K3DES,
                            iv);
                    
                    byte[] diversifiedKeyArray[] = new byte[][] {
                            Arrays.copyOfRange(k1sk1, (int)0, (int)8),
                            Arrays.copyOfRange(k2sk2, (int)0, (int)8),
                            Arrays.copyOfRange(k3sk3, (int)0, (int)8)};
                    diversifiedKey = utility.append(diversifiedKeyArray);
                    
                    
		        }else if(keyConst == KeyType.KEYSTORE_KEY_TYPE_AES128){
		            CMacInput[0] = 0x01;
		            byte[] iv = new byte[16];
		            Arrays.fill(iv, (byte) 0);
		        
                    Cipher cipher = Cipher.getInstance(decodeString(0, 14, (short) 448));
                    cipher.init(Cipher.ENCRYPT_MODE,
                            new SecretKeySpec(divKey, decodeString(0, 0, (short) 162)));
                    
		            byte[] k1sk1 = cmac(cipher,
		                    CMacInput,
		                    KeyType.KEYSTORE_KEY_TYPE_AES128,
		                    iv);
		            // With a 16-byte cipher block the CMAC output is exactly one block, so the
		            // whole 16-byte CMAC becomes the AES128 key.
		            diversifiedKey = Arrays.copyOfRange(k1sk1, k1sk1.length - cipher.getBlockSize(),
		                    k1sk1.length);
		            
		        }else if(keyConst == KeyType.KEYSTORE_KEY_TYPE_AES192){
		            CMacInput[0] = 0x11;
		            byte[] iv = new byte[16];
		            Arrays.fill(iv, (byte) 0);
		        
                    Cipher cipher = Cipher.getInstance(decodeString(0, 14, (short) 448));
                    cipher.init(Cipher.ENCRYPT_MODE,
                            new SecretKeySpec(divKey, decodeString(0, 0, (short) 162)));
                    
		            byte[] k1sk1 = cmac(cipher,
		                    CMacInput,
		                    KeyType.KEYSTORE_KEY_TYPE_AES192,
		                    iv);

		            CMacInput[0] = 0x12;
		            byte[] k2sk2 = cmac(cipher,
		            		CMacInput,
		            		KeyType.KEYSTORE_KEY_TYPE_AES192,
		            		iv);

		            // AES192: XORs bytes 8 to 15 of the first CMAC with bytes 0 to 7 of the
		            // second, then appends bytes 8 to 15 of the second, giving 24 bytes.
		            int sizeToXOR = 8;
		            for(int k = 0; k < 8; k++)
		            	k1sk1[k + k1sk1.length - sizeToXOR] ^= k2sk2[k];
		                    
		            byte[] diversifiedKeyArray[] = new byte[][] {
		            		Arrays.copyOfRange(k1sk1, 0, 16),
		            		Arrays.copyOfRange(k2sk2, 8, 16)};
		            diversifiedKey = utility.append(diversifiedKeyArray);
		        }
		        	break;
		    default:

		        break;
		}
		
		return diversifiedKey;
	}
	
	// Collects the least significant bit of each of the first 8 key bytes into one byte.
	private static byte packLsbs(byte[] keyBytes){
		byte lsbs = 0;
		for(int i = 0; i < 8; i++){
			// Byte i's low bit lands at bit 7 - i, so low bits 1,0,0,0,0,0,0,1 pack to 0x81. The
			// key must hold at least 8 bytes.
			lsbs |= (keyBytes[i] & 0x1) << 7 - i;
		}
		return lsbs;
	}

	// Writes the packed bits back into the least significant bits of the first 8 key bytes.
	private static byte[] setKeyParity(byte[] keyBytes, byte lsbs, KeyType keyType)
	{
		byte[] result = Arrays.copyOf(keyBytes, keyBytes.length);
		// Returns null for any type that is not DES-based, so callers must pass a DES family type.
		if((keyType != KeyType.KEYSTORE_KEY_TYPE_DES)
				&& (keyType != KeyType.KEYSTORE_KEY_TYPE_2K3DES)
				&& (keyType != KeyType.KEYSTORE_KEY_TYPE_3K3DES))
			return null;
		for(int i = 0; i < 8; i++)
			result[i] = (byte)((keyBytes[i] & 0xFE) | ((lsbs >> (7 - i % 8)) & 0x1));
		return result;
	}
	
	// Computes a CMAC over the data with the given initialised block cipher.
	private static byte[] cmac(Cipher cipher, byte[] data, KeyType keyType, byte[] iv) throws GeneralSecurityException{
		
		// The cipher must already be initialised for encryption, and keyType must give padToBlock
		// the same block size as the cipher, or the block loop below reads past the padded data.
		int blockSize = cipher.getBlockSize();
		byte[] calculatedIV = Arrays.copyOf(iv, iv.length);
		byte[] paddedData = padToBlock(data, keyType);
		byte[] k1 = new byte[blockSize];
		byte[] k2 = new byte[blockSize];
		
		// Subkey k1 is the encryption of an all-zero block shifted left one bit, XORed with 0x87
		// for 16-byte blocks or 0x1B for 8-byte blocks when the top bit carried out.
		byte[] k = cipher.doFinal(new byte[blockSize]);
		byte[] shiftedK = utility.shiftOneBitLeft(k);
				
		System.arraycopy(shiftedK, 0, k1, 0, blockSize);
		if((k[0] & 0x80) != 0){
			k1[blockSize - 1] ^= blockSize == 16 ? (byte)0x87 : (byte)0x1B;
		}
		
		// A complete last block is XORed with k1. Otherwise 0x80 is written right after the data
		// and the zero-padded last block is XORed with k2. For example, 9 bytes with DES pad to
		// 16, byte 9 becomes 0x80, and two blocks are encrypted.
		if(data.length % blockSize == 0){
			System.arraycopy(utility.xor(Arrays.copyOfRange(paddedData, paddedData.length - blockSize, paddedData.length), k1),
					0, paddedData, paddedData.length - blockSize, blockSize);
			
		}else{
			paddedData[data.length] = (byte) 0x80;
			System.arraycopy(utility.shiftOneBitLeft(k1), 0, k2, 0, blockSize);
			if((k1[0] & 0x80) != 0){
				k2[blockSize - 1] ^= blockSize == 16 ? (byte)0x87 : (byte)0x1B;
			}
			System.arraycopy(utility.xor(Arrays.copyOfRange(paddedData, paddedData.length - blockSize, paddedData.length), k2),
					0, paddedData, paddedData.length - blockSize, blockSize);	
		}
		
		// Chains each block through the cipher, XORing in the previous output, starting from iv;
		// the final output block is the MAC.
		for(int i = 0; i < paddedData.length; i += blockSize){
			calculatedIV = cipher.doFinal(utility.xor(calculatedIV, Arrays.copyOfRange(paddedData, i, i + blockSize)));
		}
		
		return calculatedIV;
	}
	
	// Zero-pads the data to a multiple of the cipher block size.
	private static byte[] padToBlock(byte[] data, KeyType keyType){
		if(data == null || data.length == 0){
			return data;
		}
		
		// The pad size is 0 when the length is already a multiple; for example, 17 bytes with an
		// AES type gives 15 padding bytes, 32 in total.
		byte padSize = (byte) ((8 - (data.length % 8)) % 8);

        if(keyType == KeyType.KEYSTORE_KEY_TYPE_AES128 || keyType == KeyType.KEYSTORE_KEY_TYPE_AES192){
            padSize = (byte) ((16 - (data.length % 16)) % 16);
        }
			
		// Always returns a new zero-filled array, so cmac can write into it without touching the
		// caller's data.
		byte[] returnData = new byte[data.length + padSize];
		System.arraycopy(data, 0, returnData, 0, data.length);
		
		return returnData;
	}
	
	/**
	 * Fails with GeneralSecurityException when ICrypto supplied no triple-DES ECB cipher.
	 */
	private byte[] tripleDesEncrypt(byte[] IV, byte[] key, byte[] data) throws GeneralSecurityException{
		if(tripleDesEcbCrypto == null){
            throw new GeneralSecurityException(decodeString(34, 20, (short) 364));
		}
		byte[] tripleDesKey = new byte[24];
		// Shorter keys become K1|K2|K1 from their first 16 bytes, so a key must hold at least 16
		// bytes.
		if(key.length < 24){
			System.arraycopy(key, 0, tripleDesKey, 0, 16);
			System.arraycopy(key, 0, tripleDesKey, 16, 8);
			key = tripleDesKey;
		}
		
        byte[] tmp = tripleDesEcbCrypto.encrypt(key, IV, data);
        Arrays.copyOfRange(tmp, tmp.length - tripleDesEcbCrypto.getBlockSize(), tmp.length);
        return tmp;
	}
	
	/**
	 * Expands the key to 24 bytes as K1|K2|K1. Each 8-byte block of src is XORed with the previous
	 * output block, starting from zeros, and then decrypted. src must be a multiple of 8 bytes.
	 */
	private byte[] tripleDesDecryptChain(byte[] src, byte[] key) throws GeneralSecurityException{
		
		byte[] tripleDesKey = new byte[24];
		System.arraycopy(key, 0, tripleDesKey, 0, 16);
		System.arraycopy(key, 0, tripleDesKey, 16, 8);
		
		byte[] decryptData = new byte[8];
		byte[] ciphertext = new byte[src.length];
		
		for(int i = 0; i < src.length; i += 8){
			System.arraycopy(tripleDesEcbCrypto.decrypt(tripleDesKey, null,
					CustomModules.getUtility().xor(decryptData, Arrays.copyOfRange(src, i, i + 8))),
					0, ciphertext, i, 8);
			// The block just produced becomes the chaining value for the next block of src.
			System.arraycopy(ciphertext, i, decryptData, 0, 8);
		}
		
		return ciphertext;
	}

    private static int paddingBase = 149;
    /**
     * Read by decodeString as a run of successive adjustments from one output byte to the next.
     */
    private static final byte[] stringTable = { 5, 68, 118, -35, -3, -16, -20, -1, -3, 52, -24, 0, -1, 17, -33, -35, 29, -19, -5, -2, -7, -7, 5, -31, 9, 0, -8, 1, -5, 2, -1, 66, -45, -28, -22, 87, -53, -24, -19, 19, 67, -75, -12, 81, -80, -3, -7, 82, -71, -14, -6, 18, -13, 74, -86, 3, 77, -86, 10, 1, 67, -72, -11, -5, 3, 10, -21, -2, 13, -1, 66, -77, 4, -22, 87, -86, -7, 7, 9, 53, -6, -16, 34, -24, 0, -1, 17, -33, -35, 29, -19, -5, -2, -7, -7, 5, -7, -15, 43, -39, -4, -7, -1, 82, -79, -10, 0, -3, 82, -68, -5, 67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -26, 22, -68, -25, 3, 13, -16, -28, -22, 87, -54, -39, 7, 9, 67, -75, -12, 81, -43, -39, -10, 19, -13, 1, 3, 52, -6, -16, 34, -22, -1, -3, 18, -33, -35, 29, -19, -5, -2, -7, -7, 5, -8, -9, 6, 1, -15, 80, -80, -3, -7, 82, -75, -7, 3, -13, 9, -13, 17, -13, 1, -19, 19, -1, -4, 9, -3, 67, -75, -12, 81, 4, -22, 87, -86, -7, 7, 9, 67, -75, -12, 81, -7, -15, 43, -39, -4, -7, -1, 82, -79, -10, 0, -3, 82, -68, -5, 67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -19, -7, 20, -68, -25, 3, 13, -16, -31, 9, 0, -8, 1, -5, 2, -1, 66, -45, -28, -22, 87, -70, -13, 8, -16, 81, -80, -3, -7, 82, -71, -21, 13, -12, -3, 82, -75, -7, 76, -86, 10, 1, 67, -77, 4, -22, 87, -85, -3, 3, -5, 11, 53, 4, -22, 87, -79, -10, 0, -3, 82, -68, -5, 67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -20, -4, 18, -68, -25, 3, 13, -16, 81, -67, -15, 8, 66, -70, -7, -15, 43, -39, -4, -7, -1, 82, -79, -10, 0, -3, 82, -68, -5, 67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -26, 22, -68, -25, 3, 13, -16, -30, 7, -16, -5, 20, -19, 11, 24, -28, -22, 36, -35, 3, -5, 11, -6, -16, -28, -22, 87, -53, -35, 3, -5, 11, 67, -67, -13, -8, 11, 2, -5, -23, 87, -37, -46, -1, -8, 17, -10, -7, -7, 81, -86, 10, 1, 67, -53, -31, 9, 0, -8, 1, -5, 2, -1, 66, -45, -28, -22, -31, 9, 0, -8, 1, -5, 2, -1, 66, -45, -28, -22, 87, -86, -7, 7, 9, 67, -75, -12, 81, -70, -7, 1, -2, -1, -15, 11, -11, -8, 82, -72, -14, 1, 0, 75, -86, 10, 1, 67, -72, -11, -5, 3, 10, -21, -2, 13, -1, 66, -81, -1, 7, 53, -12, 41, -27, -13, 4, 25, -28, -22, 51, -39, -15, 15, -15, -3, 8, 1, -5, 4, 0, -21, 9, -8, -1, 76, -75, -12, 81, -48, -35, -7, 82, -67, -17, -2, 2, 1, 4, 0, -3, -12, 5, 67, -85, 12, -17, 82, -75, -13, 82, -86, 3, 77, -72, 3, -13, -9, 12, 53, -3, -16, -20, -1, -3, 4, -22, 87, -79, -10, 0, -3, 82, -68, -5, 67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -19, -7, 20, -68, -25, 3, 13, -16 };

    // Decodes a string from the encoded string table.
    private static String decodeString( int str2Offset, int str2Length, short sParam1 )
    {
      byte[] str1 = stringTable;
      // The offset is pre-incremented before each read, so table reading starts at index 528 -
      // sParam1.
      int currentOffset = 527 - sParam1;
      int str2Index = 0;
      // Yields 3 + str2Length bytes, reading 2 + str2Length table entries; for example, a length
      // of 13 gives 16 characters from 15 entries.
      byte[] str2 = new byte[3 + str2Length];
      // The first character is 65 + str2Offset; each later one is the previous byte minus the
      // table entry minus 2, wrapping as a byte.
      byte currentChar = (byte)(65 + str2Offset);
      for( ; ; str2Index++)
      {
        str2[str2Index] = currentChar;
        if( str2Index == ( str2.length - 1 ))
        {
          break;
        }
        currentChar = (byte)(currentChar - str1[(++currentOffset)] - 2);
      }
      // The String(byte[], int) constructor with a high byte of 0 maps each byte to the char of
      // the same low 8 bits; interning makes equal results share one instance.
      return new String( str2, 0).intern();
    }

}
