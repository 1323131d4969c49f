/*
 * Checks when VerificationPolicy asks for a verification. Without the state file it never does. On
 * first boot it does only if last_install exists, and otherwise stores the current fingerprint.
 * Once a build is stored, it does only when Build.FINGERPRINT differs from it. Each test's device
 * files are removed afterwards.
 */
package com.amazon.otaverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class VerificationPolicyTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void removeDeviceFiles() {
        DeviceFiles.removeAll();
    }

    @Test
    public void noStateFileSkips() {
        assertFalse(VerificationPolicy.isVerificationRequired(context));
    }

    @Test
    public void firstBootVerifiesOnlyAnUpdatedDevice() throws Exception {
        // An empty state file suffices, since these tests only ask whether to verify and never run
        // a verification.
        DeviceFiles.write(DeviceFiles.STATE, "");
        DeviceFiles.write(DeviceFiles.LAST_INSTALL, "1\n");
        assertTrue(VerificationPolicy.isVerificationRequired(context));

        // Factory reset: no update record, so the build is stored and not verified.
        DeviceFiles.LAST_INSTALL.delete();
        assertFalse(VerificationPolicy.isVerificationRequired(context));
        assertEquals(Build.FINGERPRINT, DeviceFiles.storedBuild(context));
    }

    @Test
    public void storedBuildSkipsUntilTheFingerprintChanges() throws Exception {
        DeviceFiles.write(DeviceFiles.STATE, "");
        VerificationPolicy.updateLastVerifiedBuild(context);
        assertFalse(VerificationPolicy.isVerificationRequired(context));

        // Changing the fingerprint through ShadowBuild makes the stored build stale, so
        // verification is required again.
        ShadowBuild.setFingerprint("vendor/device/new:15/B/2:user/release-keys");
        assertTrue(VerificationPolicy.isVerificationRequired(context));
    }
}
