/*
 * Checks on a background thread whether the device has an NFC adapter and whether it is switched
 * on, and shows a dialog on the caller's activity when NFC is off or the check is slow. run posts
 * status codes to a Handler bound to the constructing thread's Looper, which decides on the
 * dialog, and counts down a one-shot latch that getNfcAdapter waits on. The dialogShown flag is
 * shared between the handler, the dialog's button and getNfcAdapter. So the constructor must run
 * on a Looper thread, and run should be started on another thread before getNfcAdapter is called.
 */
package com.ralvelor.nfclib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class NfcStateChecker implements Runnable
{
    /**
     * Static, so the activity of the most recently constructed checker is the one every instance
     * uses for dialogs and the adapter lookup.
     */
    private static Activity activity = null;
    private NfcAdapter adapter = null;
    private final CountDownLatch latch = new CountDownLatch(1);
    private boolean dialogShown = false;
    private boolean enabled = true;
    private final Handler handler;

    public NfcStateChecker(Activity callerActivity)
    {
        // Created without an explicit Looper, so these messages are handled on the thread that
        // called the constructor.
        handler = new Handler()
        {
            @Override
            public final void handleMessage(Message message)
            {
                switch (message.what)
                {
                default:
                    break;

                case 2:
                    if (enabled && !dialogShown)
                        showDialog(message.what);
                    break;

                case 1:
                    if (enabled && !dialogShown)
                        showDialog(message.what);
                    break;
                }
                // Any message, including 0 and -1, sets the flag, so the delayed timeout message
                // shows a dialog only if no status message was handled before it.
                dialogShown = true;
            }
        };
        activity = callerActivity;
        enabled = true;
    }

    @Override
    public final void run()
    {
        // Falls back to the timeout dialog if the adapter lookup takes too long
        Message timeoutMessage = new Message();
        timeoutMessage.what = 2;
        handler.sendMessageDelayed(timeoutMessage, 1000L);
        adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null)
            handler.sendEmptyMessage(-1);
        else if (!adapter.isEnabled())
            handler.sendEmptyMessage(1);
        else
            handler.sendEmptyMessage(0);
        // Counted down only after the adapter field is set, so a waiter released by the latch sees
        // the lookup result.
        latch.countDown();
    }

    final void showDialog(int reason)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (reason == 1)
            builder.setTitle("NFC off").setMessage("NFC off");
        else
            builder.setTitle("NFC timeout").setMessage("NFC timeout");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
                intent.addFlags(524288);
                activity.startActivity(intent);
                dialog.dismiss();
                // Clearing the flag lets a later status or timeout message show a dialog again.
                dialogShown = false;
            }
        });
        builder.create().show();
    }

    public final NfcAdapter getNfcAdapter()
    {
        if (!dialogShown)
        {
            try
            {
                // A timeout ends the wait without an error, and adapter is then whatever run had
                // set so far, possibly still null.
                latch.await(3000L, TimeUnit.MILLISECONDS);
                return adapter;
            }
            catch (InterruptedException e)
            {
                return null;
            }
        }
        return adapter;
    }
}
