/*
 * Checks how VerificationResultsReporter logs each kind of result. A failure is logged as an error
 * and an abort as info, and each is followed by a metric line on the metrics tag; an interruption
 * is logged as info with no metric. lastLog reads the newest entry for a tag and asserts its
 * priority before returning the message.
 */
package com.amazon.otaverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VerificationResultsReporterTest {
    private static String lastLog(String tag, int type) {
        // Throws IndexOutOfBoundsException if the tag has no logs yet, since the index is then -1.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1);
        assertEquals(type, item.type);
        return item.msg;
    }

    @Test
    public void failureAndAbortLogTheirMetricWithPunctuationReplaced() {
        // The slashes, colon, period, comma and semicolon here are all punctuation, so each
        // becomes an underscore in the build field below.
        ShadowBuild.setFingerprint("vendor/device:15/B.2,x;y");

        VerificationResultsReporter.report(Verifier.VerificationResult.verificationFailed("bad sha1"));
        assertEquals("System OTA results verification failed: bad sha1", lastLog("OTAVerifier", Log.ERROR));
        assertEquals("systemota:verification:failure=1;CT;1,build=vendor_device_15_B_2_x_y;DV;1:NR",
                lastLog("metrics.OTAVerifier", Log.INFO));

        VerificationResultsReporter.report(Verifier.VerificationResult.verificationAborted("bad line"));
        assertEquals("System OTA results verification aborted: bad line", lastLog("OTAVerifier", Log.INFO));
        assertEquals("systemota:verification:abort=1;CT;1,build=vendor_device_15_B_2_x_y;DV;1:NR",
                lastLog("metrics.OTAVerifier", Log.INFO));
    }

    @Test
    public void interruptionLogsNoMetric() {
        VerificationResultsReporter.report(Verifier.VerificationResult.verificationInterrupted());

        assertEquals("System OTA results verification interrupted", lastLog("OTAVerifier", Log.INFO));
        // Robolectric resets ShadowLog between tests, so an empty list means this report wrote no
        // metric.
        assertTrue(ShadowLog.getLogsForTag("metrics.OTAVerifier").isEmpty());
    }
}
