/*
 * Hands out one lazily created factory after a licence check, then builds DESFire card objects
 * whose variant depends on what LicenseManager allows. getDESFire chooses among three EV1-style
 * implementations, and getDESFireEV2 either builds an EV2 object or throws. initializeSAM stores a
 * SAM, an EV1 object and the modules in static fields of DesFireSamHelper, so helper code that
 * uses them relies on it having run first.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;

public class DESFireFactory  {
	protected DESFireFactory()
	{
		
	}	
	private static DESFireFactory instance = null;
	private static final byte[] encodedMessages = { 58 , 58 , -100 , 53 , 36 , 7 , -22 , 10 , -4 , -6 , -69 , 43 , 28 , -7 , 1 , 8 , 4 , -15 , 0 , 13 , -14 , 34 , 8 , -14 , -70 , 36 , 16 , -37 , -19 , 76 , 1 , -12 , 16 , -10 , -8 , -70 , 72 , 9 , -84 , 77 , 0 , 4 , -85 , 64 , 10 , -1 , 2 , 7 , -19 , -2 , -69 , 86 , -15 , 10 , -13 , -73 , 83 , -13 , 0 , 9 , -84 , 75 , -4 , -7 , 1 , 8 , 4 , -15 , -70 , 69 , 2 , 2 , -8 , -56 }; 
	/**
	 * Builds a message string from encodedMessages into a buffer of 42 * len + 15 bytes. The first
	 * byte is in * 5 + 68, and each next byte is the previous one plus the table entry at a
	 * running index that starts at 18 - 14 * rand, plus one. The String(byte[], int) constructor
	 * turns each byte into a char with a zero high byte.
	 */
	private static String decodeString( int len , byte in , short rand) { 
		byte[] devStr = new byte[ 42 * len + 15 ]; 
		int index = 0 ;
		int i = 18 - 14 * rand ; 
		byte result = ( byte ) ( in * 5 + 68 );
		while ( true ) { 
			devStr[ index ] = ( byte ) result;
			if( index == devStr.length - 1 )
				break ; 
			result += encodedMessages[ i];
			i++;
			result++;
			index++;
		}
		return new String( devStr ,0);
	}

	/**
	 * This API is used to get Singleton instance of this Factory
	 * 
	 * @return Factory instance
	 */
	public static DESFireFactory getInstance()
	{
		// The licence is checked on every call, not only the first, so an existing instance is not
		// returned once the check fails.
		if (!LicenseManager.isLicenseValid()){
			throw new RuntimeException(decodeString( (byte)encodedMessages[18] , (byte)encodedMessages[14] , (byte)encodedMessages[14]).intern());
		}
		
		if (instance == null){
			instance = new DESFireFactory();
		}
		return instance;
	}

	/**
	 * This API is used to get a DESFireEV1 instance matching the license.
	 * 
	 */
	public IDESFireEV1 getDESFire(CustomModules customModules, ProtocolDetails protocolDetails) {
		// Null comes back only when both arguments are null; a single null argument still builds
		// an object.
		if (customModules == null && protocolDetails == null) {
			return null;
		}

		// Advanced licences get a plain DESFireEV1, other EV1 licences get it wrapped in
		// DESFireEV1Standard, and without EV1 rights a DESFireBasic is returned.
		if (LicenseManager.isDESFireEV1Allowed()) {
			if (LicenseManager.isAdvanced()) {
				return new DESFireEV1(customModules);
			}else {
				return new DESFireEV1Standard(new DESFireEV1(customModules));
			}
		} else {
			return new DESFireBasic(customModules);
		}
	}
	
	/**
	 * This API is used to get a DESFire EV2 instance.
	 * 
	 */
	public IDESFireEV2 getDESFireEV2(CustomModules customModules, ProtocolDetails protocolDetails) {
		if (customModules == null && protocolDetails == null) {
			return null;
		}
		
		if (LicenseManager.isDESFireEV2Allowed()) {
			return new DESFireEV2(customModules, protocolDetails);
		}else{
			throw new RuntimeException(decodeString( (byte)encodedMessages[14] , (byte)encodedMessages[18] , (byte) encodedMessages[18]).intern() );
		}
	}
	

	/**
	 * Links the given SAM and modules to the DESFire EV1 instance.
	 * 
	 */
	public void initializeSAM(ISamAV2 samAv2, IDESFireEV1 desFireEV1,CustomModules customModules)
	{
		((DESFireEV1)(desFireEV1)).samInitialized = true;
		// Both casts need desFireEV1 to be a DESFireEV1 object; any other IDESFireEV1 makes them
		// throw ClassCastException, and the helper fields are static, so the last call wins for
		// every user.
		DesFireSamHelper.desFire = (DESFireEV1) desFireEV1;
		DesFireSamHelper.samAv2 = samAv2;
		DesFireSamHelper.customModules = customModules;
	}


}
