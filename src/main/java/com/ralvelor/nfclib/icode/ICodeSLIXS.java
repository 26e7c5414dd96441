/*
 * Sends SLIX-S tag commands through rawCmd: password-protecting the AFI, destroying the tag and
 * enabling privacy. Each command logs a message first. The log tag and message are not literals:
 * decodeString rebuilds them from the static lookupTable and the results are interned. All three
 * methods pass identical arguments for the tag, so they log under one shared tag. destroy and
 * enablePrivacy append a dump of the data they send.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

public class ICodeSLIXS extends ICodeProtocolBase implements IICodeSLIXS {
   /**
    * Read only by decodeString. Each entry is a step between two successive characters of a
    * decoded string, so changing one byte alters every string whose range covers it.
    */
   private static final byte[] lookupTable = new byte[]{92, 91, -97, 70, -3, -53, 2, -10, 9, -2, -6, -24, -4, 6, -27, -9, -13, -1, -12, 5, 11, -43, -6, -14, 6, -7, -26, 42, -46, -12, -18, 4, -10, -19, -2, 12, -43, 0, -22, 12, -11, -31, 54, 17, -10, -23, -10, -7, -6, -19, 54, 17};
   private static int keyMask = 0xA7;

   public ICodeSLIXS(CustomModules modules, ProtocolDetails protocolDetails) {
      super(modules, protocolDetails);
      // Marks this instance as the SLIX-S variant in the type field it inherits.
      this.mType = ICode.Icodetype.SLIX_S;
   }

   @Override
   public byte[] passwordProtectAfi() throws IOException, SmartCardException {
      CustomModules customModules = this.modules;
      ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
      String tag = decodeString((byte)(lookupTable[8] - 1), (byte)lookupTable[17], (byte)(lookupTable[17] & 39));
      tag = tag.intern();
      String message = decodeString((byte)lookupTable[37], (byte)(lookupTable[37] | 8), (byte)lookupTable[37]);
      message = message.intern();
      customModules.getLogger().log(level, tag, message);
      // This command sends no data and uses the fixed request flags 96.
      return this.rawCmd((byte)-90, (byte)96, new byte[0]);
   }

   @Override
   public byte[] destroy(byte[] data) throws IOException, SmartCardException {
      CustomModules customModules = this.modules;
      ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
      String tag = decodeString((byte)(lookupTable[8] - 1), (byte)lookupTable[17], (byte)(lookupTable[17] & 39));
      tag = tag.intern();
      // The decoded text only forms a prefix; a dump of data is appended to it before logging.
      String message = decodeString((byte)lookupTable[8], (byte)(keyMask & 127), (byte)lookupTable[35]);
      message = message.intern();
      StringBuilder builder = new StringBuilder(message);
      String dump = CustomModules.getUtility().dumpBytes(data);
      builder = builder.append(dump);
      message = builder.toString();
      customModules.getLogger().log(level, tag, message);
      return this.rawCmd((byte)-71, (byte)32, data);
   }

   @Override
   public byte[] enablePrivacy(byte[] data) throws IOException, SmartCardException {
      CustomModules customModules = this.modules;
      // Logged at INFO, whereas the other two commands log at DEBUG.
      ILogger.LogLevel level = ILogger.LogLevel.INFO;
      String tag = decodeString((byte)(lookupTable[8] - 1), (byte)lookupTable[17], (byte)(lookupTable[17] & 39));
      tag = tag.intern();
      String message = decodeString((byte)(-lookupTable[4]), (byte)25, (byte)lookupTable[20]);
      message = message.intern();
      StringBuilder builder = new StringBuilder(message);
      String dump = CustomModules.getUtility().dumpBytes(data);
      builder = builder.append(dump);
      message = builder.toString();
      customModules.getLogger().log(level, tag, message);
      return this.rawCmd((byte)-70, (byte)32, data);
   }

   // Builds a string whose characters are derived step by step from the lookup table.
   private static String decodeString(int lengthOffset, byte startIndex, int firstCharOffset) {
      byte[] table = lookupTable;
      // The first character is 112 minus firstCharOffset, and the string length is 18 minus
      // lengthOffset. Callers must keep the length positive, because chars[0] is written before
      // any check.
      int current = 112 - firstCharOffset;
      int length = 18 - lengthOffset;
      byte[] chars = new byte[length];
      // Table reads start at startIndex + 5, since the index is advanced before each read. All
      // reads must stay inside lookupTable.
      int tableIndex = startIndex + 4;
      int position = 0;

      while(true) {
         chars[position] = (byte)current;
         ++position;
         if(position == length) {
            break;
         }

         ++tableIndex;
         byte delta = table[tableIndex];
         // Each later character equals the previous one minus the next table entry minus 9, with
         // the stored byte wrapping modulo 256.
         current -= delta;
         current -= 9;
      }

      // With a high byte of 0, this deprecated String constructor turns each byte into the char of
      // its unsigned value, from 0 to 255.
      return new String(chars, 0);
   }
}
