/*
 * Tests OTAVerificationService end to end and in parts. The boot broadcast must start it; a full
 * boot of an updated device must log a pass and its metric, store the fingerprint and release the
 * wake lock; and an aborted run must store the build while an interrupted one must not. Device
 * files are written before each test and removed after it. handleIntentWithScreenOff calls
 * onHandleIntent directly with the screen already off, as after the user turns it off.
 */
package com.amazon.otaverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class OTAVerificationServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void removeDeviceFiles() {
        DeviceFiles.removeAll();
    }

    /** Runs onHandleIntent on this thread, as the worker thread does, with the screen off. */
    private void handleIntentWithScreenOff(boolean interrupted) {
        OTAVerificationService service = Robolectric.setupService(OTAVerificationService.class);
        shadowOf(application.getSystemService(PowerManager.class)).turnScreenOn(false);
        // Loaded first: a wait for the preferences to load would swallow the interrupt.
        DeviceFiles.storedBuild(application);
        if (interrupted) {
            // The flag set here is seen by the verification inside onHandleIntent, which then
            // reports the run as interrupted.
            Thread.currentThread().interrupt();
        }
        try {
            service.onHandleIntent(new Intent());
        } finally {
            // Clears the interrupt flag whether or not onHandleIntent consumed it, so it can't
            // leak into the next call or test.
            Thread.interrupted();
        }
    }

    @Test
    public void bootCompletedStartsTheService() {
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(OTAVerificationService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootVerifiesAnUpdatedDeviceAfterScreenOff() throws Exception {
        DeviceFiles.write(DeviceFiles.LAST_INSTALL, "1\n");
        // The state file lists an empty temporary file and last_install itself, each with its real
        // attributes and digest, so every entry matches and verification passes.
        DeviceFiles.write(DeviceFiles.STATE, DeviceFiles.stateLine(folder.newFile())
                + "\n" + DeviceFiles.stateLine(DeviceFiles.LAST_INSTALL) + "\n");

        DeviceBoot.bootAndVerify();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OTAVerifier");
        assertEquals("System OTA results verification passed", logs.get(logs.size() - 1).msg);
        // The metric carries the build fingerprint with every punctuation character replaced by an
        // underscore.
        assertEquals("systemota:verification:success=1;CT;1,build="
                        + Build.FINGERPRINT.replaceAll("\\p{P}", "_") + ";DV;1:NR",
                ShadowLog.getLogsForTag("metrics.OTAVerifier").get(0).msg);
        assertEquals(Build.FINGERPRINT, DeviceFiles.storedBuild(application));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void abortedVerificationStoresTheBuildButInterruptedDoesNot() throws Exception {
        DeviceFiles.write(DeviceFiles.LAST_INSTALL, "1\n");
        // This line has only three fields, so it can't be parsed and the run aborts instead of
        // completing.
        DeviceFiles.write(DeviceFiles.STATE, "/system/etc/system_files_state.txt 0 0\n");
        handleIntentWithScreenOff(true);
        assertNull(DeviceFiles.storedBuild(application));

        // The interrupted run stored nothing; this uninterrupted run aborts on the same line and
        // does store the fingerprint.
        handleIntentWithScreenOff(false);
        assertEquals(Build.FINGERPRINT, DeviceFiles.storedBuild(application));
    }
}
