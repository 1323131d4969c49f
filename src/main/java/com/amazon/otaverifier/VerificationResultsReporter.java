/*
 * Logs the outcome of an OTA verification result; completed results and aborted ones also emit a
 * metric line tagged with the build fingerprint.
 */
package com.amazon.otaverifier;

import android.os.Build;
import android.util.Log;

class VerificationResultsReporter {
    public static void report(Verifier.VerificationResult result) {
        if (result.isCompleted()) {
            if (result.isPassed()) {
                logMetric("success");
                Log.i("OTAVerifier", "System OTA results verification passed");
            } else {
                logMetric("failure");
                Log.e("OTAVerifier",
                        String.format("System OTA results verification failed: %s", result.getFailureReason()));
            }
        } else if (result.getFailureReason() != null) {
            // An incomplete result with a failure reason counts as an abort; one without a reason
            // is logged as interrupted and emits no metric.
            logMetric("abort");
            Log.i("OTAVerifier", String.format("System OTA results verification aborted: %s",
                    result.getFailureReason()));
        } else {
            Log.i("OTAVerifier", "System OTA results verification interrupted");
        }
    }

    private static void logMetric(String result) {
        /* Use build fingerprint with punctuation replaced by underscore as metric dimension. */
        String dimension = Build.FINGERPRINT.replaceAll("\\p{P}", "_");
        // The outcome word goes into the systemota:verification key with a count of 1, and the
        // cleaned fingerprint becomes the build dimension.
        String msg =
                String.format("systemota:verification:%s=1;CT;1,build=%s;DV;1:NR", result, dimension);
        Log.i("metrics.OTAVerifier", msg);
    }
}
