/*
 * Registers a Robolectric activity with the library before each test, then checks that
 * KeyStoreFactory refuses the hardware key store with a SAMException when the SAM reader service
 * app is not installed.
 */
package com.ralvelor.nfclib.keystore.hardware;

import static org.junit.Assert.assertThrows;

import android.app.Activity;

import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.keystore.common.KeyStoreFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The hardware key store on a device without the SAM reader service app.
 */
@RunWith(RobolectricTestRunner.class)
public class SamKeyStoreTest {

    private Activity activity;

    @Before
    public void registerActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NxpNfcLib.getInstance().registerActivity(activity, "a licence key");
    }

    @Test
    public void withoutTheSamServiceAppTheKeyStoreIsRefused() {
        // The empty callback shows that the refusal comes from getHardwareKeyStore itself.
        assertThrows(SAMException.class, () -> KeyStoreFactory.getInstance()
                .getHardwareKeyStore(activity, keyStore -> { }));
    }
}
