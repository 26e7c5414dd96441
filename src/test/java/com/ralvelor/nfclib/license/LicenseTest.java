/*
 * Registers an activity with a key string and checks that registration alone marks the activity as
 * registered but leaves the licence invalid, so the licensed UltralightFactory.getInstance throws.
 */
package com.ralvelor.nfclib.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ultralight.UltralightFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    @Test
    public void aRegisteredKeyThatNoLicenceServerValidatedGivesNoLicence() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        NxpNfcLib.getInstance().registerActivity(activity, "a licence key");

        assertTrue(NxpNfcLib.getInstance().isActivityRegistered());
        assertFalse(LicenseManager.isLicenseValid());
        // Any RuntimeException passes, so the exact type thrown is not pinned down.
        assertThrows(RuntimeException.class, UltralightFactory::getInstance);
    }
}
