package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

/**
 * Creates instances of ICODE tags.
 *
 */
public class ICodeFactory
{
    /**
     * Encoded string data read by {@link #decodeString(short, short, short)}. Its contents are a
     * missing resource: a placeholder as long as the indices read need, zeros but for the entries
     * that are read as a length plus one (8 and 29), so that every decodeString call returns.
     */
    private static final byte[] lookupTable = new byte[43];

    static
    {
        lookupTable[8] = 1;
        lookupTable[29] = 1;
    }

    /**
     * Singleton instance
     */
    private static ICodeFactory instance = null;

    protected ICodeFactory()
    {
    }

    public static ICodeFactory getInstance()
    {
        if (!LicenseManager.isLicenseValid())
        {
            throw new RuntimeException(decodeString(lookupTable[28], (byte) (lookupTable[29] - 1), lookupTable[14]));
        }

        if (instance == null)
        {
            instance = new ICodeFactory();
        }

        return instance;
    }

    /**
     * Check of given {@link ProtocolDetails} represent ICODE tag. <br>
     * Note: the check currently always reports false.
     * @param details Object containing protocol details that nxp.nfclib has detected.
     * @return false
     */
    public static boolean isICODE(final ProtocolDetails details)
    {
        boolean result;
        if (details == null)
        {
            result = false;
        }
        else
        {
            ICode.isUnsupported();
            result = false;
        }
        return result;
    }

    /**
     * @param customModules modules providing logger and utilities
     * @param details Object containing protocol details that nxp.nfclib has detected.
     * @return instance of {@link IICode} according to provided {@link ProtocolDetails},
     * or <b>null</b> if the UID is not longer than 4 bytes.
     */
    public IICode get(final CustomModules customModules, final ProtocolDetails details)
    {
        final IICode result;
        if (!LicenseManager.isAdvanced())
        {
            result = createIf(customModules, details);
        }
        else
        {
            result = createICode(customModules, details);
        }
        return result;
    }

    /**
     * Creates instance of {@link ICode} according to provided protocol details of the card detected or <b>null</b>
     * if the UID is not longer than 4 bytes.
     * @param customModules modules providing logger and utilities
     * @param details Object containing protocol details that nxp.nfclib has detected.
     * @return instance of {@link ICode} or <b>null</b>
     */
    private static ICode createICode(final CustomModules customModules, final ProtocolDetails details)
    {
        final ICode result;
        if (details.uid.length > 4)
        {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(lookupTable[28], (byte) (lookupTable[8] - 1), (byte) -lookupTable[12]), CustomModules.getUtility().dumpHex(details.uid, decodeString((short) 82, lookupTable[42], (byte) (lookupTable[42] + 1)), decodeString(lookupTable[14], lookupTable[14], (byte) (lookupTable[14] | 0xe))));
            final boolean longUID = (details.uid[4] & 0x10) != 0;
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) 73, lookupTable[8], (byte) (lookupTable[8] | 0x1a)), decodeString(lookupTable[14], lookupTable[14], (byte) (lookupTable[14] | 0xe)) + longUID);
            final boolean afi = (details.uid[4] & 0x08) != 0;
            switch (details.uid[5])
            {
                case 1:
                    if (longUID)
                    {
                        result = new ICodeSLIX(customModules, details);
                    }
                    else if(afi)
                    {
                        result = new ICodeSLIX2(customModules, details);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "");
                    }
                    else
                    {
                        result = new ICodeSLI(customModules, details);
                    }
                    break;

                case 2:
                    if (longUID)
                    {
                        result = new ICodeSLIXS(customModules, details);
                    }
                    else
                    {
                        result = new ICodeSLIS(customModules, details);
                    }
                    break;

                case 3:
                    if (longUID)
                    {
                        result = new ICodeSLIXL(customModules, details);
                    }
                    else
                    {
                        result = new ICodeSLIL(customModules, details);
                    }
                    break;
                default:
                    result = new ICode(customModules, details);
                    break;
            }
        }
        else
        {
            return null;
        }

            try
            {
                result.getReader().close();
            }
            catch (final ReaderException e) {
                customModules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(lookupTable[28], lookupTable[22], (short) 36), CustomModules.getUtility().dumpHex(details.uid, decodeString((short) 82, lookupTable[42], (byte) (lookupTable[42] + 1)), decodeString(lookupTable[14], lookupTable[14], (byte) (lookupTable[14] | 0xe))));
            }

        return result;
    }

    /**
     * Creates instance of {@link IICode} according to provided protocol details of the card detected or <b>null</b>
     * if the UID is not longer than 4 bytes.
     * @param customModules modules providing logger and utilities
     * @param details Object containing protocol details that nxp.nfclib has detected.
     * @return instance of {@link IICode} or <b>null</b>
     */
    private static BaseICodeWrapper createIf(final CustomModules customModules, final ProtocolDetails details)
    {
        final BaseICodeWrapper result;
        if (details.uid.length > 4)
        {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(lookupTable[28], (byte) (lookupTable[8] - 1), (byte) -lookupTable[12]), CustomModules.getUtility().dumpHex(details.uid, decodeString((short) 82, lookupTable[42], (byte) (lookupTable[42] + 1)), decodeString(lookupTable[14], lookupTable[14], (byte) (lookupTable[14] | 0xe))));
            final boolean longUID = (details.uid[4] & 0x10) != 0;
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) 73, lookupTable[8], (byte) (lookupTable[8] | 0x1a)), decodeString(lookupTable[14], lookupTable[14], (byte) (lookupTable[14] | 0xe)) + longUID);
            final boolean afi = (details.uid[4] & 0x08) != 0;
            switch (details.uid[5])
            {
                case 1:
                    if (longUID)
                    {
                        result = new SLIXWrapper(new ICode(customModules, details));
                    }
                    else if(afi)
                    {
                        result = new SLIX2Wrapper(new ICodeSLIX2(customModules, details));
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "");
                    }
                    else
                    {
                        result = new SLIWrapper(new ICode(customModules, details));
                    }
                    break;

                case 2:
                    if (longUID)
                    {
                        result = new AuxiliaryICodeWrapper(new ICode(customModules, details));
                    }
                    else
                    {
                        result = new ISOICodeWrapper(new ICode(customModules, details));
                    }
                    break;

                case 3:
                    if (longUID)
                    {
                        result = new AuxiliaryNativeWrapper(new ICode(customModules, details));
                    }
                    else
                    {
                        result = new NativeICodeWrapper(new ICode(customModules, details));
                    }
                    break;
                default:
                    result = new BaseICodeWrapper(new ICode(customModules, details));
                    break;
            }
        }
        else
        {
            return null;
        }

            try
            {
                result.getReader().close();
            }
            catch (final ReaderException e)
            {
                e.printStackTrace();
            }

        return result;
    }

    /**
     * Helper method to decode the strings from obfuscated byte[] array
     *
     * @param startPosition value of the first character, minus 0x20
     * @param length index of the last character
     * @param key offset into the table, minus 4
     * @return {@link String} decoded from value at given location.
     */
    private static String decodeString(final short startPosition, final short length, final short key)
    {
        final byte[] byteArrayForString = new byte[length + 1];
        for (int index = 0, i = key + 4, a = startPosition + 0x20; ; index++)
        {
            byteArrayForString[index] = (byte) a;
            if (index == length)
            {
                break;
            }
            a += 2;
            a -= lookupTable[i];
            i += 1;
        }
        return new String(byteArrayForString, 0).intern();
    }
}
