package com.ralvelor.nfclib.keystore.hardware;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.keystore.common.KeyStoreFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The hardware key store on a device without a SAM reader (the android.smartcardio stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class SamKeyStoreTest {

    /** Every package counts as installed, the SAM reader service app among them. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class SamServiceInstalled extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageInfo(String packageName, int flags)
                throws PackageManager.NameNotFoundException {
            try {
                return super.getPackageInfo(packageName, flags);
            } catch (PackageManager.NameNotFoundException e) {
                PackageInfo info = new PackageInfo();
                info.packageName = packageName;
                return info;
            }
        }
    }

    private Activity activity;

    @Before
    public void registerActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NxpNfcLib.getInstance().registerActivity(activity, "a licence key");
    }

    @Test
    @Config(shadows = SamServiceInstalled.class)
    public void withNoSamReaderTheCallbackGetsNoKeyStore() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        boolean[] called = {false};
        HardwareKeyStore[] received = {null};

        KeyStoreFactory.getInstance().getHardwareKeyStore(activity, keyStore -> {
            called[0] = true;
            received[0] = keyStore;
        });
        ShadowLooper.idleMainLooper();

        assertTrue(called[0]);
        assertNull(received[0]);
    }

    @Test
    public void withoutTheSamServiceAppTheKeyStoreIsRefused() {
        assertThrows(SAMException.class, () -> KeyStoreFactory.getInstance()
                .getHardwareKeyStore(activity, keyStore -> { }));
    }
}
