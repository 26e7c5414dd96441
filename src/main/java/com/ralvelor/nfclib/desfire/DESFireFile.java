/*
 * Models the settings blocks used when creating DESFire files and turns each one into the byte
 * array sent to the card. FileSettings packs the communication mode and four access rights into
 * three bytes, and each subclass appends its own fields: a three-byte size, record size and count,
 * four-byte value limits, or optional option and extra-rights bytes. Every toByteArray is static,
 * so static methods hide rather than override one another; callers must name the class that
 * matches the object, and the subclass versions cast their argument and throw ClassCastException
 * on a mismatch.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.DESFireEV1.CommunicationType;

public final class DESFireFile
{
	public static CustomModules modules;
	
	private DESFireFile()
	{
		
	}

	/**
	 * File type codes 0 to 5, each kept as a byte in mValue.
	 */
	public static enum FileType
	{
		DataStandard((byte) 0), DataBackup((byte) 1), Value((byte) 2), RecordLinear((byte) 3), RecordCyclic(
				(byte) 4), TransactionMac((byte) 5);

		public byte mValue;

		FileType(byte type)
		{
			mValue = type;
		}		

		/**
		 * Linear search over the constants; an unknown byte such as 9 falls back to DataStandard
		 * instead of failing, so a caller cannot tell an unknown code from a real standard file.
		 */
		public static FileType get(byte b)
		{
			for (FileType value : values())
			{
				if (value.mValue == b)
				{
					return value;
				}
			}
			return DataStandard;
		}
	}

	/**
	 * Common access settings; fileType is stored for callers but toByteArray never writes it.
	 */
	public static class FileSettings
	{
		final FileType fileType;
		final CommunicationType communicationType;
		/**
		 * Access rights are ints, but only their low four bits reach the serialized bytes.
		 */
		final int readAccess;
		final int writeAccess;
		final int readWriteAccess;
		final int changeAccess;

		public FileSettings(FileType fileType, CommunicationType communicationType, int readAccess, int writeAccess,
				int readWriteAccess, int changeAccess)
		{
			this.fileType = fileType;
			this.communicationType = communicationType;
			this.readAccess = readAccess;
			this.writeAccess = writeAccess;
			this.readWriteAccess = readWriteAccess;
			this.changeAccess = changeAccess;
		}
		
		/**
		 * Byte 0 is the communication mode's value; byte 1 packs readWrite in the high nibble and
		 * change in the low one, and byte 2 packs read and write the same way. For example
		 * readWrite 1, change 0, read 14, write 3 give 0x10 and 0xE3. Higher bits are lost: 18
		 * (0x12) shifted left by four is 0x120, and masking with 0xF0 leaves 0x20.
		 */
		public static byte[] toByteArray(FileSettings settings)
		{
			byte array[] = new byte[3];
			array[0] = settings.communicationType.value;
			array[1] = (byte) ((settings.readWriteAccess << 4) & 0xF0 | (settings.changeAccess & 0x0F));
			array[2] = (byte) ((settings.readAccess << 4) & 0xF0 | (settings.writeAccess & 0x0F));
			return array;
		}

	}
	
	/**
	 * Adds the data size, written as three bytes after the access settings.
	 */
	static class DataFileSettings extends FileSettings
	{
		final int dataSize;

		public DataFileSettings(FileType fileType, CommunicationType communicationType, int readAccess,
				int writeAccess, int readWriteAccess, int changeAccess, int dataSize)
		{
			super(fileType, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess);
			this.dataSize = dataSize;
		}
		
		public static byte[] toByteArray(DataFileSettings settings)
		{
			// Six bytes in all when DESFireEV1.toBytes returns the three bytes requested.
			return CustomModules.getUtility().append(new byte[][] { FileSettings.toByteArray(settings), DESFireEV1.toBytes(settings.dataSize, 3) });
		}	
	}
	
	public static class BackupDataFileSettings extends DataFileSettings
	{		
		/**
		 * Each settings object keeps its own; toByteArray appends those of its argument.
		 */
		private byte[] extraData;
		/**
		 * Option byte, written only together with a non-null extraData.
		 */
		private byte option = 0;

		public BackupDataFileSettings(CommunicationType communicationType, int readAccess, int writeAccess,int readWriteAccess, int changeAccess, int dataSize)
		{
			super(FileType.DataBackup, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess, dataSize);
			// No option or extra data: toByteArray appends neither.
			option = 0;
			extraData = null;
		}
		
		public BackupDataFileSettings(CommunicationType communicationType, int readAccess, int writeAccess,int readWriteAccess, int changeAccess, int dataSize, byte option, byte[] extraData)
		{
			super(FileType.DataBackup, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess, dataSize);
			this.option = option;
			this.extraData = extraData;
		}

		/**
		 * Only objects built as BackupDataFileSettings pass the cast. With extraData set, the
		 * option byte and then extraData follow the size; with extraData null the option is
		 * dropped as well, even if it is nonzero.
		 */
		public static byte[] toByteArray(DataFileSettings settings)
		{
			BackupDataFileSettings backup = (BackupDataFileSettings) settings;
			if (backup.extraData != null)
			{
				return CustomModules.getUtility().append(new byte[][] { FileSettings.toByteArray(settings), DESFireEV1.toBytes(settings.dataSize, 3), new byte[] { backup.option }, backup.extraData });
			} else
				return CustomModules.getUtility().append(new byte[][] { FileSettings.toByteArray(settings), DESFireEV1.toBytes(settings.dataSize, 3) });
		}			
	}
	
	public static class StdDataFileSettings extends DataFileSettings
	{
		/**
		 * Kept by each settings object in the same way as in BackupDataFileSettings.
		 */
		private byte[] extraData;
		private byte option = 0;

		public StdDataFileSettings(CommunicationType communicationType, int readAccess, int writeAccess,int readWriteAccess, int changeAccess, int dataSize)
		{
			super(FileType.DataStandard, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess, dataSize);
			option = 0;
			extraData = null;
		}
		
		public StdDataFileSettings(CommunicationType communicationType, int readAccess, int writeAccess,int readWriteAccess, int changeAccess, int dataSize, byte option, byte[] extraData)
		{
			super(FileType.DataStandard, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess, dataSize);
			this.option = option;
			this.extraData = extraData;
		}
		
		/**
		 * Same layout rules as the backup version: option and extraData are appended only when
		 * extraData is non-null, and the cast rejects any other DataFileSettings.
		 */
		public static byte[] toByteArray(DataFileSettings settings)
		{
			StdDataFileSettings standard = (StdDataFileSettings) settings;
			if (standard.extraData != null)
			{
				return CustomModules.getUtility().append(new byte[][] { FileSettings.toByteArray(settings), DESFireEV1.toBytes(settings.dataSize, 3), new byte[] { standard.option }, standard.extraData });
			} else
				return CustomModules.getUtility().append(new byte[][] { FileSettings.toByteArray(settings), DESFireEV1.toBytes(settings.dataSize, 3) });
		}		
	}

	/**
	 * Settings for the transaction MAC file type; a MAC key number and a commit mode take the
	 * place of the size fields used by data files.
	 */
	public static class Ev2TransactionMacFileSettings extends FileSettings
	{
		/**
		 * Kept by each settings object, like the fields above.
		 */
		private byte macKeyNumber;
		private byte commitMode;
		private byte[] extraData;

		public Ev2TransactionMacFileSettings(CommunicationType communicationType, int readAccess, int writeAccess, int readWriteAccess, int changeAccess,
				byte macKeyNumber, byte commitMode)
		{
			super(FileType.TransactionMac, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess);
			this.macKeyNumber = macKeyNumber;
			this.commitMode = commitMode;
			extraData = null;
		}

		public Ev2TransactionMacFileSettings(CommunicationType communicationType, int readAccess, int writeAccess, int readWriteAccess, int changeAccess,
				byte macKeyNumber, byte[] extraData, byte commitMode)
		{
			super(FileType.TransactionMac, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess);
			this.macKeyNumber = macKeyNumber;
			this.commitMode = commitMode;
			this.extraData = extraData;
		}

		/**
		 * The access bytes follow FileSettings.toByteArray: byte 1 is (readWrite << 4 | change)
		 * and byte 2 is (read << 4 | write).
		 */
		public static byte[] toByteArray(FileSettings settings)
		{
			Ev2TransactionMacFileSettings transactionMac = (Ev2TransactionMacFileSettings) settings;
			// Without extraData the result is five bytes ending in key number then commit mode.
			// With extraData the key number comes first, extraData follows it, and the commit mode
			// moves to the very end.
			if (transactionMac.extraData == null)
			{
				byte array[] = new byte[5];
				array[0] = settings.communicationType.value;
				array[1] = (byte) ((settings.readWriteAccess << 4) & 0xF0 | (settings.changeAccess & 0x0F));
				array[2] = (byte) ((settings.readAccess << 4) & 0xF0 | (settings.writeAccess & 0x0F));
				array[3] = transactionMac.macKeyNumber;
				array[4] = transactionMac.commitMode;
				return array;
			} 
			else
			{
				byte array[] = new byte[4];
				array[0] = settings.communicationType.value;
				array[1] = (byte) ((settings.readWriteAccess << 4) & 0xF0 | (settings.changeAccess & 0x0F));
				array[2] = (byte) ((settings.readAccess << 4) & 0xF0 | (settings.writeAccess & 0x0F));
				array[3] = transactionMac.macKeyNumber;
				return CustomModules.getUtility().append(new byte[][] { array, transactionMac.extraData, new byte[] { transactionMac.commitMode } });
			}

		}
	}

	/**
	 * Record files add record size and maximum record count; the current record count is stored
	 * but never serialized.
	 */
	static class RecordFileSettings extends FileSettings
	{
		public final int mRecordSize;
		public final int mMaxNrOfRecords;
		public final int mcurrNoOfRecords;

		public RecordFileSettings(FileType fileType, CommunicationType communicationType, int readAccess,
				int writeAccess, int readWriteAccess, int changeAccess, int recordSize, int maxNrOfRecords, int currNoOfRecords)
		{
			super(fileType, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess);
			this.mRecordSize = recordSize;
			this.mMaxNrOfRecords = maxNrOfRecords;
			this.mcurrNoOfRecords = currNoOfRecords;
		}
		
		public static byte[] toByteArray(RecordFileSettings settings)
		{
			// Three access bytes followed by two three-byte values, nine bytes in all when toBytes
			// returns three bytes each.
			return CustomModules.getUtility().append(new byte[][] { FileSettings.toByteArray(settings), DESFireEV1.toBytes(settings.mRecordSize, 3),
					DESFireEV1.toBytes(settings.mMaxNrOfRecords, 3) });
		}	
	}	

	/**
	 * Linear record file settings that can carry additional access rights.
	 */
	public static class LinearRecordFileSettings extends RecordFileSettings
	{
		/**
		 * Kept by each linear record settings object; the short constructor sets them to 0 and
		 * null.
		 */
		public byte mNrAddARS = 0;
		public byte[] mAddAccessRights = null;

		public LinearRecordFileSettings(CommunicationType communicationType, int readAccess, int writeAccess,
				int readWriteAccess, int changeAccess, int recordSize, int maxNrOfRecords, int currNoOfRecords)
		{
			super(FileType.RecordLinear, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess,
					recordSize, maxNrOfRecords, currNoOfRecords);
			mNrAddARS = 0;
			mAddAccessRights = null;
		}
		
		/**
		 * Takes the additional rights count and bytes as given; passing null rights yields the
		 * short nine-byte layout.
		 */
		public LinearRecordFileSettings(CommunicationType communicationType, int readAccess, int writeAccess,
				int readWriteAccess, int changeAccess, int recordSize, int maxNrOfRecords, int currNoOfRecords, byte mNrAddARS, byte[] mAddAccessRights)
		{
			super(FileType.RecordLinear, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess,
					recordSize, maxNrOfRecords, currNoOfRecords);
			this.mNrAddARS = mNrAddARS;
			this.mAddAccessRights = mAddAccessRights;
		}		

		public static byte[] toByteArray(RecordFileSettings settings)
		{
			LinearRecordFileSettings linear = (LinearRecordFileSettings) settings;
			// The count byte mNrAddARS is written only with a non-null rights array, and it is not
			// checked against that array's length.
			if (linear.mAddAccessRights != null) {
				return CustomModules.getUtility().append(new byte[][] {
						FileSettings.toByteArray(settings),
						DESFireEV1.toBytes(settings.mRecordSize, 3),
						DESFireEV1.toBytes(settings.mMaxNrOfRecords, 3),
						new byte[] { linear.mNrAddARS }, linear.mAddAccessRights });
			} else
				return CustomModules.getUtility().append(new byte[][] {
						FileSettings.toByteArray(settings),
						DESFireEV1.toBytes(settings.mRecordSize, 3),
						DESFireEV1.toBytes(settings.mMaxNrOfRecords, 3) });
		}			
	}				

	/**
	 * Cyclic record file settings, with the same optional additional access rights as the linear
	 * kind.
	 */
	public static class CyclicRecordFileSettings extends RecordFileSettings
	{
		/**
		 * Kept by each settings object in the same way as in LinearRecordFileSettings.
		 */
		public byte mNrAddARS = 0;
		public byte[] mAddAccessRights = null;

		public CyclicRecordFileSettings(CommunicationType communicationType, int readAccess, int writeAccess,
				int readWriteAccess, int changeAccess, int recordSize, int maxNrOfRecords, int currNoOfRecords)
		{
			super(FileType.RecordCyclic, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess,
					recordSize, maxNrOfRecords, currNoOfRecords);
			mNrAddARS = 0;
			mAddAccessRights = null;
		}
		
		public CyclicRecordFileSettings(CommunicationType communicationType, int readAccess, int writeAccess,
				int readWriteAccess, int changeAccess, int recordSize, int maxNrOfRecords, int currNoOfRecords, byte mNrAddARS, byte[] mAddAccessRights)
		{
			super(FileType.RecordCyclic, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess,
					recordSize, maxNrOfRecords, currNoOfRecords);
			this.mNrAddARS = mNrAddARS;
			this.mAddAccessRights = mAddAccessRights;
		}

		public static byte[] toByteArray(RecordFileSettings settings)
		{			
			// Same layout rule as the linear version; only the class accepted by the cast differs.
			CyclicRecordFileSettings cyclic = (CyclicRecordFileSettings) settings;
			if (cyclic.mAddAccessRights != null)
			{
				return CustomModules.getUtility().append(new byte[][] { FileSettings.toByteArray(settings), DESFireEV1.toBytes(settings.mRecordSize, 3),
						DESFireEV1.toBytes(settings.mMaxNrOfRecords, 3), new byte[] { cyclic.mNrAddARS }, cyclic.mAddAccessRights });
			} 
			else
				return CustomModules.getUtility().append(new byte[][] { FileSettings.toByteArray(settings), DESFireEV1.toBytes(settings.mRecordSize, 3),
						DESFireEV1.toBytes(settings.mMaxNrOfRecords, 3) });
		}			
	}	

	/**
	 * Value files hold a lower limit, an upper limit and an initial value, each written as four
	 * bytes, followed by one flag byte.
	 */
	public static class ValueFileSettings extends FileSettings
	{
		public final int mLowerLimit;
		public final int mUpperLimit;
		public final boolean mLimitedCreditValueEnabled;
		public final int mInitialValue;	
		/**
		 * Kept by each value file setting, like the limits above.
		 */
		public byte mNrAddARS = 0 ;
		public byte[] mAddAccessRights = null;

		public ValueFileSettings(CommunicationType communicationType, int readAccess, int writeAccess,
				int readWriteAccess, int changeAccess, int lowerLimit, int upperLimit, int initialValue,
				boolean limitedCreditValueEnabled)
		{
			super(FileType.Value, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess);            
			this.mLowerLimit = lowerLimit;
			this.mUpperLimit = upperLimit;
			this.mLimitedCreditValueEnabled = limitedCreditValueEnabled;
			this.mInitialValue = initialValue;	
			mNrAddARS =0;
			mAddAccessRights = null;
		}
		
		public ValueFileSettings(CommunicationType communicationType, int readAccess, int writeAccess,
				int readWriteAccess, int changeAccess, int lowerLimit, int upperLimit, int initialValue,
				boolean limitedCreditValueEnabled, byte mNrAddARS2, byte[] mAddAccessRights)
		{
			super(FileType.Value, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess);         
			this.mLowerLimit = lowerLimit;
			this.mUpperLimit = upperLimit;
			this.mLimitedCreditValueEnabled = limitedCreditValueEnabled;
			this.mInitialValue = initialValue;	
			this.mNrAddARS = mNrAddARS2;
			this.mAddAccessRights = mAddAccessRights;
		}

		public static byte[] toByteArray(ValueFileSettings settings)
		{			
			// Without extra rights the layout is 3 access bytes, then lower limit, upper limit and
			// initial value at 4 bytes each, then 0x01 or 0x00 for limited credit: 16 bytes when
			// toBytes returns four each. A non-null rights array adds the count byte and the
			// array.
			if (settings.mAddAccessRights != null)
			{
				return CustomModules.getUtility().append(new byte[][] { FileSettings.toByteArray(settings), DESFireEV1.toBytes(settings.mLowerLimit, 4),
						DESFireEV1.toBytes(settings.mUpperLimit, 4), DESFireEV1.toBytes(settings.mInitialValue, 4),
						new byte[] { (byte) (settings.mLimitedCreditValueEnabled ? 0x01 : 0x00) }, new byte[] { settings.mNrAddARS },
						settings.mAddAccessRights });
			} 
			else
				return CustomModules.getUtility().append(new byte[][] { FileSettings.toByteArray(settings), DESFireEV1.toBytes(settings.mLowerLimit, 4),
						DESFireEV1.toBytes(settings.mUpperLimit, 4), DESFireEV1.toBytes(settings.mInitialValue, 4),
						new byte[] { (byte) (settings.mLimitedCreditValueEnabled ? 0x01 : 0x00) } });
		}			

	}

	

}
