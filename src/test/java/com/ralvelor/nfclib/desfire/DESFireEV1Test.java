package com.ralvelor.nfclib.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants.KeyType;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import cardstandin.DESFireCard;
import cardstandin.StandInCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DESFire EV1 on the card stand-in, and the session keys and MACs secure messaging rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class DESFireEV1Test {

    private static final byte[] UID = {0x04, 0x21, 0x32, 0x43, 0x54, 0x65, 0x76};

    /** The card's modules, as NxpNfcLib sets them up for DESFireFactory. */
    private static CustomModules modules(StandInCard card) {
        LibraryManager libraryManager = new LibraryManager();
        libraryManager.setApduHandler(new AndroidApduHandler(card));
        libraryManager.setLogger(new NxpLogUtils());
        return libraryManager.getSupportModules();
    }

    private static byte[] hex(String hex) {
        return Utilities.stringToBytes(hex);
    }

    /** Built as DESFireFactory.getDESFireEV2 builds it, behind the licence check. */
    private static DESFireEV2 desfire() {
        return new DESFireEV2(modules(new DESFireCard(UID)), new ProtocolDetails());
    }

    private static void fileJob(DESFireEV2 desfire) throws Exception {
        // one key, in a key set (0x10): one set of AES keys
        desfire.createApplication(0x112233, (byte) 0x0F, (byte) 0x11, (byte) 1, (byte) 2, (byte) 0, (byte) 0);
        desfire.selectApplication(0x112233);
        desfire.createFile(1, new DESFireFile.StdDataFileSettings(DESFireEV1.CommunicationType.Plain, 0, 0, 0, 0, 200));
        byte[] data = new byte[150];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        desfire.writeData(1, 20, data);
        assertArrayEquals(data, desfire.readData(1, 20, data.length));
    }

    @Test
    public void aStandardFileIsWrittenAndReadBackInPlain() throws Exception {
        // the check the lite library's DESFireEV1.getInstance makes of what DESFireFactory.getDESFire builds
        assertTrue(new DESFireEV1(modules(new DESFireCard(UID))).isCardDESFireEV1());
        fileJob(desfire());
    }

    @Test
    public void theSameJobRunsWrappedInIsoApdus() throws Exception {
        DESFireEV2 desfire = desfire();
        desfire.commandSet = DESFireEV1.CommandSet.ISO;
        fileJob(desfire);
    }

    @Test
    public void writesThatEndOnAFrameBoundarySendNoEmptyFrame() throws Exception {
        // native: command, 7 parameter bytes and 52 data bytes fill one 60-byte frame, 111 data
        // bytes leave 59 for the second; ISO-wrapped: 101 data bytes leave 54 for the second
        for (int[] job : new int[][] {{0, 52}, {0, 111}, {1, 101}}) {
            DESFireEV2 desfire = desfire();
            desfire.commandSet = job[0] == 0 ? DESFireEV1.CommandSet.Native : DESFireEV1.CommandSet.ISO;
            desfire.createApplication(0x112233, (byte) 0x0F, (byte) 0x11, (byte) 1, (byte) 2, (byte) 0, (byte) 0);
            desfire.selectApplication(0x112233);
            desfire.createFile(1, new DESFireFile.StdDataFileSettings(DESFireEV1.CommunicationType.Plain, 0, 0, 0, 0, 200));
            byte[] data = new byte[job[1]];
            Arrays.fill(data, (byte) 0x5A);
            desfire.writeData(1, 0, data);
            assertArrayEquals(data, desfire.readData(1, 0, data.length));
        }
        // an ISO 7816 APDU (class 0x00) goes whole, past 60 bytes
        DESFireCommand update = new DESFireCommand((byte) 0xD6, (byte) 0, (byte) 0, new byte[70],
                DESFireEV1.CommunicationType.Plain);
        assertEquals(75, update.nextChunk().length);
        assertFalse(update.pending);
    }

    @Test
    public void eachFileSettingsObjectIsWrittenWithItsOwnExtrasAndAccessRights() {
        DESFireEV1.CommunicationType plain = DESFireEV1.CommunicationType.Plain;
        DESFireFile.BackupDataFileSettings backup = new DESFireFile.BackupDataFileSettings(plain, 1, 2, 3, 4, 32,
                (byte) 0x80, hex("0102"));
        DESFireFile.StdDataFileSettings standard = new DESFireFile.StdDataFileSettings(plain, 1, 2, 3, 4, 32);
        DESFireFile.Ev2TransactionMacFileSettings mac = new DESFireFile.Ev2TransactionMacFileSettings(plain, 1, 2,
                3, 4, (byte) 5, (byte) 1);
        DESFireFile.LinearRecordFileSettings linear = new DESFireFile.LinearRecordFileSettings(plain, 1, 2, 3, 4,
                16, 10, 0, (byte) 1, hex("E1"));
        DESFireFile.ValueFileSettings value = new DESFireFile.ValueFileSettings(plain, 1, 2, 3, 4, 0, 100, 0, false,
                (byte) 1, hex("E2"));
        // settings built later, with other extras
        new DESFireFile.BackupDataFileSettings(plain, 1, 2, 3, 4, 32);
        new DESFireFile.StdDataFileSettings(plain, 1, 2, 3, 4, 32, (byte) 0x80, hex("0304"));
        new DESFireFile.Ev2TransactionMacFileSettings(plain, 1, 2, 3, 4, (byte) 6, hex("AA"), (byte) 0);
        new DESFireFile.LinearRecordFileSettings(plain, 1, 2, 3, 4, 16, 10, 0);
        new DESFireFile.ValueFileSettings(plain, 1, 2, 3, 4, 0, 100, 0, false);

        // access rights: (readWrite << 4 | change), then (read << 4 | write)
        assertArrayEquals(hex("003412 200000 80 0102"), DESFireFile.BackupDataFileSettings.toByteArray(backup));
        assertArrayEquals(hex("003412 200000"), DESFireFile.StdDataFileSettings.toByteArray(standard));
        assertArrayEquals(hex("003412 05 01"), DESFireFile.Ev2TransactionMacFileSettings.toByteArray(mac));
        assertArrayEquals(hex("003412 100000 0A0000 01 E1"), DESFireFile.LinearRecordFileSettings.toByteArray(linear));
        assertArrayEquals(hex("003412 00000000 64000000 00000000 00 01 E2"),
                DESFireFile.ValueFileSettings.toByteArray(value));
    }

    @Test
    public void fileSettingsAreReadAndChangedWithTheAccessRightsAsWritten() throws Exception {
        // read 1, write 2, readWrite 3, change 4 as each file type answers GetFileSettings
        for (String answer : new String[] {"00 00 00 3412 200000", "00 01 00 3412 200000",
                "00 02 00 3412 00000000 64000000 00000000 00", "00 03 00 3412 100000 0A0000 000000",
                "00 04 00 3412 100000 0A0000 000000"}) {
            DESFireEV2 desfire = new DESFireEV2(modules(scripted(new ArrayList<>(), hex(answer))),
                    new ProtocolDetails());
            desfire.selectedAppId = 0x112233;
            assertArrayEquals(answer, hex("003412"), DESFireFile.FileSettings.toByteArray(desfire.getFileSettings(1)));
        }

        List<byte[]> received = new ArrayList<>();
        DESFireEV2 desfire = new DESFireEV2(modules(scripted(received, hex("00 01 00 3412 200000"), hex("00"))),
                new ProtocolDetails());
        desfire.selectedAppId = 0x112233;
        desfire.changeFileSettings(1, DESFireEV1.CommunicationType.Plain, 5, 6, 7, 8, (byte) 0, null);
        assertArrayEquals(hex("5F 01 00 78 56"), received.get(1));
    }

    @Test
    public void aDamMacIsMadeWithoutAnAuthenticatedSession() throws Exception {
        aesKey(22);
        DESFireEV2 desfire = desfire();
        byte[] mac = desfire.generateDAMMAC((byte) 22, (byte) 0, hex("112233"), hex("1000"), (byte) 0, null,
                (byte) 0, (byte) 0x80, (byte) 0, (byte) 1, (byte) 0, (byte) 0, null, null, new byte[32]);
        assertEquals(8, mac.length);
        assertNull(desfire.sessionKey);
    }

    @Test
    public void aCardErrorStatusIsADESFireException() {
        DESFireEV1 desfire = new DESFireEV1(modules(new DESFireCard(UID)));
        // the card answers 0xA0: application not found
        assertThrows(DESFireException.class, () -> desfire.selectApplication(0x445566));
    }

    /** A card that answers the frames it is given, in turn, and keeps what it got. */
    private static StandInCard scripted(List<byte[]> received, byte[]... answers) {
        return new StandInCard(UID) {
            @Override
            protected byte[] answer(byte[] frame) {
                received.add(frame);
                return answers[received.size() - 1];
            }
        };
    }

    private static void aesKey(int keyNumber) throws Exception {
        IKeyStore keyStore = CustomModules.getKeyStore();
        keyStore.formatKeyEntry(keyNumber, KeyType.KEYSTORE_KEY_TYPE_AES128);
        keyStore.setKey(keyNumber, (byte) 0, KeyType.KEYSTORE_KEY_TYPE_AES128, new byte[16]);
    }

    @Test
    public void aesAuthenticationChainsTheIvAndDerivesTheSessionKey() throws Exception {
        // key 0, RndA 10..1F, RndB A0..AF; the card's frames were computed apart from this code
        // (AES-CBC, the IV running on through the three cryptograms)
        aesKey(20);
        List<byte[]> received = new ArrayList<>();
        DESFireEV1 desfire = new DESFireEV1(modules(scripted(received,
                hex("AF11d4d0fb8b52063651ac08f1a593e3fa"), hex("009cfc4ed00d1b76b66dfef9b128033808")))) {
            @Override
            byte[] fillRandom(byte[] buffer) {
                return hex("101112131415161718191A1B1C1D1E1F");
            }
        };

        desfire.authenticate(0, DESFireEV1.AuthType.AES, 20, (byte) 0, (byte) 0, null);

        assertArrayEquals(hex("AA00"), received.get(0));
        assertArrayEquals(hex("AF0fb57a5b128c0686e13ebf964da1f67de73b3374b3da3ff05652bfa843cf8bfe"), received.get(1));
        assertArrayEquals(hex("10111213a0a1a2a31c1d1e1facadaeaf"), desfire.sessionKey);
    }

    /** An EV2 whose RndA is that of AN12196, on a card that gives the answers in turn. */
    private static DESFireEV2 an12196(List<byte[]> received, byte[]... answers) {
        return new DESFireEV2(modules(scripted(received, answers)), new ProtocolDetails()) {
            @Override
            byte[] fillRandom(byte[] buffer) {
                return hex("13C5DB8A5930439FC3DEF9A4C675360F");
            }
        };
    }

    @Test
    public void ev2AuthenticationGivesTheSessionKeyOfAn12196() throws Exception {
        // NXP AN12196 (NTAG 424 DNA), AuthenticateEV2First example: key 0, RndA 13C5..., RndB
        // B9E2..., TI 9D00C4DF; SesAuthENCKey 1309C877509E5A215007FF0ED19CA564
        aesKey(21);
        List<byte[]> received = new ArrayList<>();
        DESFireEV2 desfire = an12196(received, hex("AFA04C124213C186F22399D33AC2A30215"),
                hex("003FA64DB5446D1F34CD6EA311167F5E4985B89690C04A05F17FA7AB2F08120663"));

        try {
            desfire.authenticateEV2(false, 21, (byte) 0, 0, null, (byte) 0, null);
        } catch (DESFireException stoppedAfterTheKeys) {
            // the cipher name of the step after the key derivation comes from the class's encoded
            // string table, which is held as a zero placeholder
        }

        assertArrayEquals(hex("35C3E05A752E0144BAC0DE51C1F22C56B34408A23D8AEA266CAB947EA8E0118D"),
                Arrays.copyOfRange(received.get(1), 1, 33));
        assertArrayEquals(hex("1309C877509E5A215007FF0ED19CA564"), desfire.sessionKey);
    }

    @Test
    public void ev2AuthenticationInIsoSendsItsCryptogram() throws Exception {
        // AN12196 again, each frame wrapped in a zero header with Lc and Le, the answers in ISO form
        aesKey(21);
        List<byte[]> received = new ArrayList<>();
        DESFireEV2 desfire = an12196(received, hex("A04C124213C186F22399D33AC2A3021591AF"),
                hex("3FA64DB5446D1F34CD6EA311167F5E4985B89690C04A05F17FA7AB2F081206639100"));
        desfire.commandSet = DESFireEV1.CommandSet.ISO;

        try {
            desfire.authenticateEV2(false, 21, (byte) 0, 0, null, (byte) 0, null);
        } catch (DESFireException stoppedAfterTheKeys) {
            // as in the native exchange above
        }

        assertArrayEquals(hex("0000000020 35C3E05A752E0144BAC0DE51C1F22C56B34408A23D8AEA266CAB947EA8E0118D 00"),
                received.get(1));
    }

    /** The native answer to ReadData in an AES session: status, then data and CRC32 enciphered. */
    private static byte[] aesAnswer(byte[] data, byte[] crcOf) throws Exception {
        int crc = CustomModules.getUtility().crc32(CustomModules.getUtility().append(crcOf, new byte[] {0x00}));
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
        byte[] plain = CustomModules.getUtility().append(data, DESFireEV1.toBytes(crc, 4));
        return CustomModules.getUtility().append(new byte[] {0x00}, aes.doFinal(plain));
    }

    private static DESFireEV2 aesSession(List<byte[]> received, byte[] answer) {
        DESFireEV2 desfire = new DESFireEV2(modules(scripted(received, answer)), new ProtocolDetails());
        desfire.authType = DESFireEV1.AuthType.AES;
        desfire.sessionKey = new byte[16];
        desfire.iv = new byte[16];
        return desfire;
    }

    @Test
    public void anAesEncipheredAnswerIsTakenOnlyWithItsCrc() throws Exception {
        // 12 data bytes and their CRC32 fill one AES block
        byte[] data = hex("0102030405060708090A0B0C");
        DESFireEV2 desfire = aesSession(new ArrayList<>(), aesAnswer(data, data));
        assertArrayEquals(data, desfire.readData(1, 0, 12, DESFireEV1.CommunicationType.Enciphered));

        DESFireEV2 corrupted = aesSession(new ArrayList<>(), aesAnswer(data, hex("0102030405060708090A0B0D")));
        assertThrows(DESFireException.class,
                () -> corrupted.readData(1, 0, 12, DESFireEV1.CommunicationType.Enciphered));
    }

    @Test
    public void aMacedCommandCarriesTheAesCmacOfRfc4493() throws Exception {
        // RFC 4493 example 2: key 2b7e1516..., message 6bc1bee2 2e409f96 e93d7e11 7393172a,
        // AES-CMAC 070a16b4 6b4d4144 f79bdd9d d04a287c
        DESFireEV1 desfire = new DESFireEV1(modules(new DESFireCard(UID)));
        desfire.authType = DESFireEV1.AuthType.AES;
        desfire.sessionKey = hex("2b7e151628aed2a6abf7158809cf4f3c");
        desfire.iv = new byte[16];
        DESFireCommand command = new DESFireCommand((byte) 0x6b, hex("c1bee22e409f96e93d7e117393172a"),
                DESFireEV1.CommunicationType.MACed, DESFireEV1.CommandSet.Native);

        assertArrayEquals(hex("070a16b46b4d4144"), desfire.computeFrameMac(command));
        // the full CMAC is the IV of the next cryptogram
        assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), desfire.iv);
    }
}
