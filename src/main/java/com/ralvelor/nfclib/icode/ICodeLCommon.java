/*
 * Sends the tag commands shared by the ICode L classes: setting, writing and locking passwords,
 * writing an EAS ID, page-read inventories and an EAS alarm. Most methods log at DEBUG under the
 * tag "ICodeLCommon" and then hand a command byte, a request-flags byte and a payload to rawCmd.
 * The password methods instead pass an identifier to setPassword, writePassword or lockPassword
 * from the base class. The identifiers 16, 8 and 4 stand for the EAS/AFI, destroy and privacy
 * passwords in all three groups. The lock methods and easAlarm log nothing.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

/**
 * Holds no state of its own; every call goes through the modules field and the rawCmd and password
 * helpers inherited from NfcCommandBase.
 */
abstract class ICodeLCommon extends NfcCommandBase implements ICodeLCommands {
   public ICodeLCommon(CustomModules modules, ProtocolDetails details) {
      super(modules, details);
   }

   /**
    * xorPassword goes to setPassword as given, and only a placeholder reaches the log, so the
    * password bytes never appear in debug output.
    */
   public void setPasswordEasAfi(byte[] xorPassword) throws IOException, SmartCardException {
      ILogger logger = this.modules.getLogger();
      ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
      String message = "setPasswordEasAfi xorPassword: <hidden>";
      logger.log(level, "ICodeLCommon", message);
      this.setPassword((byte)16, xorPassword);
   }

   public void setPasswordDestroy(byte[] xorPassword) throws IOException, SmartCardException {
      ILogger logger = this.modules.getLogger();
      ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
      String message = "setPasswordDestroy xorPassword: <hidden>";
      logger.log(level, "ICodeLCommon", message);
      this.setPassword((byte)8, xorPassword);
   }

   public void setPasswordPrivacy(byte[] xorPassword) throws IOException, SmartCardException {
      ILogger logger = this.modules.getLogger();
      ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
      String message = "setPasswordPrivacy xorPassword: <hidden>";
      logger.log(level, "ICodeLCommon", message);
      this.setPassword((byte)4, xorPassword);
   }

   /**
    * Uses identifier 16, the same one passed by setPasswordEasAfi and lockPasswordEasAfi, so the
    * three calls address one password.
    */
   public void writePasswordEasAfi(byte[] password) throws IOException, SmartCardException {
      ILogger logger = this.modules.getLogger();
      ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
      String message = "writePasswordEasAfi password: <hidden>";
      logger.log(level, "ICodeLCommon", message);
      this.writePassword((byte)16, password);
   }

   public void writePasswordDestroy(byte[] password) throws IOException, SmartCardException {
      ILogger logger = this.modules.getLogger();
      ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
      String message = "writePasswordDestroy password: <hidden>";
      logger.log(level, "ICodeLCommon", message);
      this.writePassword((byte)8, password);
   }

   public void writePasswordPrivacy(byte[] password) throws IOException, SmartCardException {
      ILogger logger = this.modules.getLogger();
      ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
      String message = "writePasswordPrivacy password: <hidden>";
      logger.log(level, "ICodeLCommon", message);
      this.writePassword((byte)4, password);
   }

   /**
    * A lock carries no password bytes, so this delegates straight to lockPassword without logging.
    */
   public void lockPasswordEasAfi() throws IOException, SmartCardException {
      this.lockPassword((byte)16);
   }

   public void lockPasswordDestroy() throws IOException, SmartCardException {
      this.lockPassword((byte)8);
   }

   public void lockPasswordPrivacy() throws IOException, SmartCardException {
      this.lockPassword((byte)4);
   }

   /**
    * Unlike the password methods, this dumps the EAS ID to the log in full; it is sent with the
    * fixed request flags 32.
    */
   public byte[] writeEasId(byte[] easId) throws IOException, SmartCardException {
      ILogger logger = this.modules.getLogger();
      ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
      StringBuilder builder = new StringBuilder("writeEasId easId: ");
      String dump = CustomModules.getUtility().dumpBytes(easId);
      builder = builder.append(dump);
      String message = builder.toString();
      logger.log(level, "ICodeLCommon", message);
      return this.rawCmd((byte)-89, (byte)32, easId);
   }

   public byte[] inventoryPageRead(byte flags, byte afi, byte firstBlockNo, byte noOfBlocks, byte maskLength, byte[] maskValue) throws IOException, SmartCardException {
      ILogger logger = this.modules.getLogger();
      ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
      StringBuilder builder = new StringBuilder("inventoryPageRead flags: ");
      builder = builder.append(flags);
      builder = builder.append("afi: ");
      builder = builder.append(afi);
      builder = builder.append("firstBlockNo: ");
      builder = builder.append(firstBlockNo);
      builder = builder.append("noOfBlocks: ");
      builder = builder.append(noOfBlocks);
      builder = builder.append("masklength: ");
      builder = builder.append(maskLength);
      builder = builder.append("maskValue: ");
      String maskDump = CustomModules.getUtility().dumpBytes(maskValue);
      builder = builder.append(maskDump);
      String message = builder.toString();
      logger.log(level, "ICodeLCommon", message);
      // Bit 4 is always set in the request flags, whatever the caller passes.
      byte requestFlags = (byte)(flags | 4);
      // The AFI byte is only sent when the AFI flag is set.
      boolean hasAfi = (flags & 16) != 0;
      // A null maskValue counts as zero mask bytes when sizing the payload, but a positive
      // maskLength still needs a non-null maskValue for the copy below.
      int maskValueLength;
      if(maskValue != null) {
         maskValueLength = maskValue.length;
      } else {
         maskValueLength = 0;
      }

      // The payload holds one byte for the mask length plus the mask bytes, and one more byte in
      // front for the AFI when the AFI flag is set.
      byte[] payload;
      int offset;
      if(hasAfi) {
         payload = new byte[maskValueLength + 2];
         payload[0] = afi;
         offset = 1;
      } else {
         payload = new byte[maskValueLength + 1];
         offset = 0;
      }

      // Example: flags 0x10, afi A, maskLength 16, maskValue {m0, m1} give payload {A, 16, m0,
      // m1}; without the AFI flag it is {16, m0, m1}. When maskLength is not positive, the length
      // slot keeps its default zero.
      if(maskLength > 0) {
         int maskOffset = offset + 1;
         payload[offset] = maskLength;
         System.arraycopy(maskValue, 0, payload, maskOffset, maskValue.length);
      }

      // The first block number and the block count always come after the mask. With the example
      // above the data is {A, 16, m0, m1, firstBlockNo, noOfBlocks} and the request flags are
      // 0x14.
      byte[] data = CustomModules.getUtility().append(new byte[][]{payload, {firstBlockNo, noOfBlocks}});
      return this.rawCmd((byte)-80, requestFlags, data);
   }

   /**
    * Builds exactly the same payload as inventoryPageRead and differs only in the command byte, so
    * any change to the layout has to be made in both methods.
    */
   public byte[] fastinventoryPageRead(byte flags, byte afi, byte firstBlockNo, byte noOfBlocks, byte maskLength, byte[] maskValue) throws IOException, SmartCardException {
      ILogger logger = this.modules.getLogger();
      ILogger.LogLevel level = ILogger.LogLevel.DEBUG;
      StringBuilder builder = new StringBuilder("fastinventoryPageRead flags: ");
      builder = builder.append(flags);
      builder = builder.append("afi: ");
      builder = builder.append(afi);
      builder = builder.append("firstBlockNo: ");
      builder = builder.append(firstBlockNo);
      builder = builder.append("noOfBlocks: ");
      builder = builder.append(noOfBlocks);
      builder = builder.append("masklength: ");
      builder = builder.append(maskLength);
      builder = builder.append("maskValue: ");
      String maskDump = CustomModules.getUtility().dumpBytes(maskValue);
      builder = builder.append(maskDump);
      String message = builder.toString();
      logger.log(level, "ICodeLCommon", message);
      byte requestFlags = (byte)(flags | 4);
      // The AFI byte is only sent when the AFI flag is set.
      boolean hasAfi = (flags & 16) != 0;
      int maskValueLength;
      if(maskValue != null) {
         maskValueLength = maskValue.length;
      } else {
         maskValueLength = 0;
      }

      byte[] payload;
      int offset;
      if(hasAfi) {
         payload = new byte[maskValueLength + 2];
         payload[0] = afi;
         offset = 1;
      } else {
         payload = new byte[maskValueLength + 1];
         offset = 0;
      }

      if(maskLength > 0) {
         int maskOffset = offset + 1;
         payload[offset] = maskLength;
         System.arraycopy(maskValue, 0, payload, maskOffset, maskValue.length);
      }

      byte[] data = CustomModules.getUtility().append(new byte[][]{payload, {firstBlockNo, noOfBlocks}});
      return this.rawCmd((byte)-79, requestFlags, data);
   }

   public byte[] easAlarm(byte flags, byte easIdMaskLength, byte[] easIdValue) throws IOException, SmartCardException {
      // The EAS ID mask is only sent when the option flag is set.
      boolean hasOption = (flags & 64) != 0;
      byte[] data = new byte[0];
      if(hasOption) {
         // With the option flag set, the mask length byte comes before the EAS ID value in the
         // data.
         data = CustomModules.getUtility().append(easIdMaskLength, easIdValue);
      }

      // Bit 32 is always added to the caller's flags. It is the same flag value that writeEasId
      // sends.
      byte requestFlags = (byte)(flags | 32);
      return this.rawCmd((byte)-91, requestFlags, data);
   }
}
