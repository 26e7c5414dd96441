/*
 * Checks connectivity through the system ConnectivityManager and shows a long toast when there is
 * none. The check works off the UI thread; the message works only on it.
 */
package pt.telnotec.accesscontrolapp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import pt.telnotec.accesscontrolapp.R;

public class NetworkUtils {

    /**
     * True when a network is connected. Needs no UI, so background tasks call it too.
     */
    public static boolean checkInternetConnection(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no active network, so the check returns false
        // instead of throwing.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Tells the user there is no connection. UI thread only.
     */
    public static void showNoInternetConnection(Context ctx) {
        Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
    }
}
