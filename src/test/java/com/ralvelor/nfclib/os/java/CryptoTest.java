package com.ralvelor.nfclib.os.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICrypto.CryptAlgoMode;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    private static final byte[] AES_KEY = Utilities.stringToBytes("2B7E151628AED2A6ABF7158809CF4F3C");
    private static final String MESSAGE = "6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E51"
            + "30C81C46A35CE411";

    private final ICrypto crypto = new LibraryManager().getSupportModules().getCrypto();

    @Test
    public void aesCmacMatchesRfc4493() throws Exception {
        ICryptoGram aes = crypto.getAESCrypto(CryptAlgoMode.ECB);
        byte[] message = Utilities.stringToBytes(MESSAGE);

        assertArrayEquals(Utilities.stringToBytes("BB1D6929E95937287FA37D129B756746"),
                aes.getCMAC(AES_KEY, new byte[0]));
        assertArrayEquals(Utilities.stringToBytes("070A16B46B4D4144F79BDD9DD04A287C"),
                aes.getCMAC(AES_KEY, Arrays.copyOf(message, 16)));
        assertArrayEquals(Utilities.stringToBytes("DFA66747DE9AE63030CA32611497C827"),
                aes.getCMAC(AES_KEY, message));
    }

    @Test
    public void aesCbcEncryptsAsSp80038aAndDecryptsBack() throws Exception {
        ICryptoGram aes = crypto.getAESCrypto(CryptAlgoMode.CBC);
        byte[] iv = Utilities.stringToBytes("000102030405060708090A0B0C0D0E0F");
        byte[] plain = Arrays.copyOf(Utilities.stringToBytes(MESSAGE), 32);

        byte[] encrypted = aes.encrypt(AES_KEY, iv, plain);

        assertArrayEquals(Utilities.stringToBytes("7649ABAC8119B246CEE98E9B12E9197D5086CB9B507219EE95DB113A917678B2"),
                encrypted);
        assertArrayEquals(plain, aes.decrypt(AES_KEY, iv, encrypted));
    }

    @Test
    public void tripleDesCbcWithATwoKeyKeyDecryptsBack() throws Exception {
        ICryptoGram tripleDes = crypto.getTrippleDESCrypto(CryptAlgoMode.CBC);
        byte[] key = Utilities.stringToBytes("0123456789ABCDEFFEDCBA9876543210");
        byte[] iv = Utilities.stringToBytes("1122334455667788");
        byte[] plain = Arrays.copyOf(Utilities.stringToBytes(MESSAGE), 16);

        byte[] encrypted = tripleDes.encrypt(key, iv, plain);

        assertFalse(Arrays.equals(plain, encrypted));
        assertArrayEquals(plain, tripleDes.decrypt(key, iv, encrypted));
    }
}
