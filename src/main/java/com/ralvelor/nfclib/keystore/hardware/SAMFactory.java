/*
 * Starts a connection to a SAM through one lazily created shared instance. getSAM does nothing
 * unless NxpNfcLib reports a registered activity. It then stores the context and callback, checks
 * that a required package is installed, and calls connect on a new SamCommunication that uses this
 * factory's handler. A missing package shows a non-cancelable alert and throws SAMException with
 * code 2, and a CardException from connect becomes code 3.
 */
package com.ralvelor.nfclib.keystore.hardware;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.smartcardio.CardException;

import com.ralvelor.nfclib.ISamConnectedCallback;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SAMException;

public class SAMFactory {

	private final static byte[] table = { 62, 21, -18, 48, 44, -1, 0, -9, -2,
			17, -84, 38, 27, 8, 3, -7, -1, -54, 0, 28, 12, -2, -63, 70, -12,
			-3, 10, -13, 16, -3, -2, -12, -51, 53, -2, 17, -14, 14, -13, -4, 3,
			1, 13, -5, -12, 13, -13, 6, -2, 13, 28, -7, -4, 18, -14, -69, 73,
			5, 5, 1, -19, 11, 0, -76, 84, -12, -3, -69, 35, 30, 17, -14, -18,
			19, -4, 3, 1, 13, -37, 20, 13, -13, 6, -2, 13, -82, 65, 15, 0, -4,
			-3, -6, -2, 19, -11, 6, -1, -78, 70, 9, 3, -82, 85, -2, -10, 5, -7,
			-71, 84, -12, -3, -69, 51, -18, 12, -45, 33, 15, -7, 42, -69, -14,
			37, 5, 1, -19, 11, 0, -11, 19, -11, 6, -1, -78, 33, 43, -7, 13, 2,
			-83, 30, 17, -14, -18, 19, -4, 3, 1, 13, -37, 20, 13, -13, 6, -2,
			13, -82, 73, 10, -83, 78, 1, 5, -84, 73, 5, 5, 1, -19, 11, 0, -7,
			-1 };

	/**
	 * Used only as the length argument of the connect-failure message.
	 */
	private static int offset = 14;

	private static SAMFactory instance = null;

	private Context context = null;

	/**
	 * Package-visible. The handler below is built with a reference to this factory.
	 */
	ISamConnectedCallback callback = null;

	private SamCommunication.SamConnectHandler connectionListener = new SamCommunication.SamConnectHandler(
			this);

	/**
	 * Returns <code>SAMFactory</code> instance object.
	 * 
	 * @return SAMFactory
	 */
	public static SAMFactory getInstance() {
		// Created on first call; later calls return the same object.
		if (instance == null) {
			instance = new SAMFactory();
		}
		return instance;
	}

	/**
	 * Package-private, so code outside this package must use getInstance.
	 */
	SAMFactory() {
	}

	/**
	 * Stores the callback and connects to the SAM. If the required package is
	 * not installed, an alert is shown and a <code>SAMException</code> is
	 * thrown.
	 * 
	 * @param context
	 * @param callback
	 * @throws SAMException
	 */
	public void getSAM(Context context, ISamConnectedCallback callback)
			throws SAMException {
		// Returns silently: no exception, and context and callback keep their earlier values.
		if (!NxpNfcLib.getInstance().isActivityRegistered()) {
			return;
		}
		this.context = context;
		this.callback = callback;
		if (isSamAppInstalled(this.context)) {
			SamCommunication samCommunication = new SamCommunication(context,
					connectionListener);
			try {
				// A CardException from connect is wrapped with code 3.
				samCommunication.connect();
			} catch (CardException e) {
				throw new SAMException(
						e,
						decodeString((byte) offset, (byte) table[6],
								(short) (table[6])),
						3);
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setTitle(decodeString((byte) table[9], (byte) table[47],
					(short) (table[47] | 0x70)));
			builder.setMessage(decodeString((byte) -(table[107]),
					(byte) table[42], (short) (offset | 0x20)));
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setPositiveButton(decodeString((byte) table[6],
					(byte) table[20], (short) table[87]),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});
			// show() does not wait for the button, so the exception below is thrown while the
			// dialog is still visible.
			builder.show();
			throw new SAMException(decodeString((byte) (table[116] - 1),
					(byte) table[6], (short) (table[6] | 0x88)),
					2);
		}
	}

	private static boolean isSamAppInstalled(Context context) {
		try {
			// GET_ACTIVITIES only widens the returned info. Any installed package with this name
			// returns true, and NameNotFoundException means false.
			context.getPackageManager().getPackageInfo(
					decodeString((byte) (table[69] - 1), (byte) (table[69] + 2),
							(short) table[28]), PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// Decodes an obfuscated string from the table
	private static String decodeString(byte length, int seed, short index) {
		// Call sites pass arguments in the order length, seed, index. The result has length + 2
		// chars. The first byte is seed + 67, and each later byte adds table[s], with s starting
		// at index + 4. The loop reads table[index + 4] through table[index + length + 4]. Each
		// byte wraps to 8 bits, and each char is that byte & 0xff.
		byte[] out;
		int l;
		int s;
		int o;
		int m;
		o = length + 2;
		out = new byte[o];
		s = index + 4;
		m = seed + 67;
		l = 0;
		while (true) {
			out[l] = (byte) m;
			if (l == o - 1) {
				return new String(out, 0).intern();
			}
			l++;
			m += (table[s]);
			s++;
		}
	}

}
