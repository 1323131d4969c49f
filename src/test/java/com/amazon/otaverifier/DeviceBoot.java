/*
 * Drives a full boot of the app under Robolectric. A BOOT_COMPLETED broadcast reaches the
 * receiver, which starts OTAVerificationService, and the test then builds and starts that service
 * from the captured intent. Turning the screen off lets the service go ahead, and the main looper
 * is idled until the service stops itself or a minute passes. OTAVerificationServiceTest prepares
 * the device files and then calls bootAndVerify; boot() sends the log to standard output so a run
 * shows the app's messages.
 */
package com.amazon.otaverifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: boots the app on Robolectric as a device does, with the user's
 * /system/etc/system_files_state.txt and /cache/recovery/last_install as its input, and prints
 * the app's log. Run it with {@code mvn -q test -Dtest=DeviceBoot}.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBoot {
    @Test
    public void boot() throws InterruptedException {
        ShadowLog.stream = System.out;
        bootAndVerify();
    }

    /**
     * Sends BOOT_COMPLETED, runs the service that BootCompleteReceiver started, turns the screen
     * off and waits until the service has stopped itself.
     */
    static void bootAndVerify() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the receiver; without it no service
        // would have been started and getNextStartedService would have nothing to return.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<OTAVerificationService> controller = Robolectric.buildService(
                OTAVerificationService.class, shadowOf(application).getNextStartedService());
        controller.create().startCommand(0, 1);

        // The user presses power: the screen goes off and ACTION_SCREEN_OFF is broadcast.
        shadowOf(application.getSystemService(PowerManager.class)).turnScreenOn(false);
        // The wall-clock deadline keeps a service that never stops from hanging the run, and each
        // pass idles the main looper so work the service posts there still runs.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!shadowOf(controller.get()).isStoppedBySelf()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("OTAVerificationService did not finish within a minute");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        controller.destroy();
    }
}
