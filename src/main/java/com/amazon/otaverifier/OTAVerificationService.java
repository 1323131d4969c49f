/*
 * Runs one OTA verification pass for each start request, on the IntentService worker thread. The
 * pass goes ahead only when VerificationPolicy says the current build needs checking. It then
 * blocks until the screen is off and holds a partial wake lock while Verifier runs. It passes the
 * result to VerificationResultsReporter and records the build unless the run was only interrupted.
 * The nested receiver starts this service when boot completes.
 */
package com.amazon.otaverifier;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * {@link IntentService} to start OTA verification.
 */
public class OTAVerificationService extends IntentService {
    public OTAVerificationService() {
        super("OTAVerificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!VerificationPolicy.isVerificationRequired(this)) {
            return;
        }

        try {
            // If the wait is interrupted, the interrupt flag is restored and the method returns
            // before verifying or recording the build, so the build stays unverified for a later
            // start.
            waitForScreenOff();
        } catch (InterruptedException e) {
            Log.w("OTAVerifier", "Verification interrupted", e);
            Thread.currentThread().interrupt();
            return;
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The tag includes the current date and time, so each acquisition carries its own label.
        String wakeLockTag = String.format(
                "%s at %s", "OTAVerifier", DateFormat.getDateTimeInstance().format(new Date()));
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        // The partial wake lock keeps the CPU running after the screen turns off. The finally
        // block releases it even if verification throws, for example the IllegalStateException
        // Verifier raises when the state file cannot be opened.
        wakeLock.acquire();
        try {
            performVerificationUnderWakeLock();
        } finally {
            wakeLock.release();
        }
    }

    private void performVerificationUnderWakeLock() {
        Verifier.VerificationResult verificationResult = Verifier.verify();
        VerificationResultsReporter.report(verificationResult);
        // Remember the build unless the verification was merely interrupted
        if (verificationResult.isCompleted() || verificationResult.getFailureReason() != null) {
            // Passed and failed runs are completed, and aborted runs carry a reason, so all three
            // record the build. Only verificationInterrupted has completed false and a null
            // reason, which leaves the build unrecorded.
            VerificationPolicy.updateLastVerifiedBuild(this);
        }
    }

    private void waitForScreenOff() throws InterruptedException {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        final CountDownLatch latch = new CountDownLatch(1);
        BroadcastReceiver intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcastIntent) {
                latch.countDown();
            }
        };
        // The receiver is registered before the screen check, so a screen-off broadcast that
        // arrives between the check and await still counts down the latch rather than being
        // missed.
        registerReceiver(intentReceiver, intentFilter);
        try {
            // If the screen is already off, the method returns at once, and the finally block
            // still unregisters the receiver.
            if (!powerManager.isScreenOn()) {
                return;
            }
            latch.await();
        } finally {
            unregisterReceiver(intentReceiver);
        }
    }

    /**
     * {@link BroadcastReceiver} to start {@link OTAVerificationService} when boot completes.
     */
    static public class BootCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.startService(
                    new Intent(context, OTAVerificationService.class));
        }
    }
}
