/*
 * Checks whether the device has an NFC adapter and whether it is enabled, and reports the result
 * to the UI through a Handler. run() is meant for a background thread: it queues a delayed timeout
 * message, looks up the adapter, posts a status code, then releases the latch that getAdapter()
 * waits on. A dialog appears only for the off or timeout codes, and only while no earlier message
 * has been handled.
 */
package com.ralvelor.nfcliblite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class NfcStatusChecker implements Runnable {

    /**
     * Static, so every instance uses the activity from the most recent constructor call.
     */
    private static Activity activity = null;

    private boolean active = true;
    /**
     * Set by every handled message, including -1 and 0, so a status that arrives within the second
     * stops the later timeout dialog; the dialog's Settings button clears it again.
     */
    private boolean responded = false;

    private NfcAdapter adapter = null;

    private final CountDownLatch adapterLatch = new CountDownLatch(1);
    private final Handler handler;

    public NfcStatusChecker(Activity activity) {
        // Built with no Looper argument, so it runs on the Looper of the thread that calls the
        // constructor.
        this.handler = new Handler() {
            public final void handleMessage(Message msg) {
                // 1: NFC is off, 2: timeout while waiting for the adapter
                switch (msg.what) {
                    case 1:
                    case 2:
                        if (active && !responded)
                            showDialog(msg.what);
                        break;
                }

                responded = true;
            }
        };

        NfcStatusChecker.activity = activity;

        this.active = true;
    }

    public final void run() {
        Message msg = new Message();
        msg.what = 2;

        // If the lookup below posts its status within one second, this message finds responded
        // already true and shows nothing.
        this.handler.sendMessageDelayed(msg, 1000L);

        this.adapter = NfcAdapter.getDefaultAdapter(NfcStatusChecker.activity);

        // -1: no adapter, 1: adapter disabled, 0: adapter enabled
        if (this.adapter == null)
            this.handler.sendEmptyMessage(-1);
        else if (!this.adapter.isEnabled())
            this.handler.sendEmptyMessage(1);
        else
            this.handler.sendEmptyMessage(0);

        // Counted down only after a status has been posted, so a caller released from getAdapter()
        // sees the adapter that run() assigned.
        this.adapterLatch.countDown();
    }

    final void showDialog(int state) {
        AlertDialog.Builder builder = new AlertDialog.Builder(NfcStatusChecker.activity);

        if (state == 1)
            builder.setTitle("NFC off").setMessage("NFC off");
        else
            builder.setTitle("NFC timeout").setMessage("NFC timeout");

        final NfcStatusChecker self = this;

        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                NfcStatusChecker.activity.startActivity(intent);

                dialog.dismiss();

                self.responded = false;
            }
        });

        builder.create().show();
    }

    public final NfcAdapter getAdapter() {
        if (this.adapterLatch.getCount() > 0) {
            try {
                // Waits at most three seconds; if run() has not finished by then, adapter is still
                // null and null is returned, as on interruption.
                this.adapterLatch.await(3000L, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                return null;
            }
        }

        return this.adapter;
    }
}
