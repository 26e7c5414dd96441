/*
 * Launches the app's launcher activity under Robolectric and prints the visible toolbar titles and
 * texts of its first screen. start resolves the launcher class from the package manager's launch
 * intent, runs the activity through setup, reports which server URL is in effect, and hands the
 * window's decor view to print. print walks the view tree depth first.
 */
package pt.telnotec.accesscontrolapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.telnotec.accesscontrolapp.network.TelnotecACApi;
import pt.telnotec.accesscontrolapp.utils.MemoryData;

/**
 * Starts the app as a launcher does, under Robolectric, and prints what its first screen shows.
 * Not a test of the suite: run it with "mvn -q test -Dtest=StartApp", adding
 * "-Daccesscontrol.api.url=http://localhost:PORT/" to point the app at another server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The class name comes from the launch intent's component, so the run follows whatever
        // activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The system property wins when it is set. Otherwise the base URL of
        // TelnotecACApi.retrofit is shown.
        System.out.println("Started " + launcher.getSimpleName() + " (server: "
                + System.getProperty(MemoryData.API_URL_PROPERTY, TelnotecACApi.retrofit.baseUrl().toString()) + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Returning here means the toolbar's children are never visited, so only its title is
        // printed.
        if (view instanceof Toolbar) {
            System.out.println("  Toolbar: " + ((Toolbar) view).getTitle());
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
