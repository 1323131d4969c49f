/*
 * Runs Verifier.verify against state files built from temporary files and checks the result. A
 * wrong digest or a missing file completes as failed; a malformed line aborts with the line in its
 * reason; a wrong owner or mode is only logged; an interrupted thread gives an interrupted result
 * with no reason. verify writes one line as the whole state file, and logsStartingWith counts
 * matching messages on the app's tag.
 */
package com.amazon.otaverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VerifierTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void removeDeviceFiles() {
        DeviceFiles.removeAll();
    }

    private static Verifier.VerificationResult verify(String state) throws Exception {
        DeviceFiles.write(DeviceFiles.STATE, state + "\n");
        return Verifier.verify();
    }

    private static long logsStartingWith(String prefix) {
        return ShadowLog.getLogsForTag("OTAVerifier").stream()
                .filter(log -> log.msg.startsWith(prefix)).count();
    }

    @Test
    public void wrongSha1OrMissingFileFails() throws Exception {
        File file = folder.newFile();
        // Replaces the 40 digest digits at the end of the line with zeros, so the file exists with
        // the right attributes but its digest can't match.
        Verifier.VerificationResult result =
                verify(DeviceFiles.stateLine(file).replaceAll("\\w{40}$", "0".repeat(40)));
        assertTrue(result.isCompleted());
        assertFalse(result.isPassed());
        assertTrue(result.getFailureReason().contains(file.getPath() + " has wrong sha1"));
        // Four messages carry the attempt prefix, so the mismatch is checked more than once before
        // the run fails.
        assertEquals(4, logsStartingWith("[attempt="));

        file.delete();
        // Takes a valid line for a new file and swaps in the deleted file's path, so the only
        // fault is the missing file.
        result = verify(DeviceFiles.stateLine(folder.newFile()).replaceFirst("^\\S+", file.getPath()));
        assertTrue(result.getFailureReason().contains("file " + file.getPath() + " not found"));
    }

    @Test
    public void malformedLinesAbort() throws Exception {
        String line = DeviceFiles.stateLine(folder.newFile());
        String[] fields = line.split(" ");
        // The three malformed forms: the digest dropped, a name in place of the numeric uid, and a
        // symbolic mode in place of octal.
        for (String malformed : new String[] {
                line.substring(0, line.lastIndexOf(' ')),
                line.replaceFirst(" " + fields[1] + " ", " root "),
                line.replaceFirst(" " + fields[3] + " ", " rw-r--r-- ")}) {
            Verifier.VerificationResult result = verify(malformed);
            assertFalse(malformed, result.isCompleted());
            assertTrue(result.getFailureReason().contains("failed to parse metadata entry " + malformed));
        }
    }

    @Test
    public void wrongAttributesAreOnlyLogged() throws Exception {
        String[] fields = DeviceFiles.stateLine(folder.newFile()).split(" ");
        Verifier.VerificationResult result = verify(String.join(" ",
                fields[0], fields[1] + "1", fields[2], "7777", fields[4]));

        // The result still passes; the mismatch shows only as a single log message.
        assertTrue(result.isPassed());
        assertEquals(1, logsStartingWith(fields[0] + " has wrong attributes"));
    }

    @Test
    public void interruptedThreadIsReportedAsInterrupted() throws Exception {
        Thread.currentThread().interrupt();
        Verifier.VerificationResult result = verify(DeviceFiles.stateLine(folder.newFile()));
        // Thread.interrupted both checks and clears the flag, which proves verify left it set and
        // keeps it from leaking into later tests.
        assertTrue(Thread.interrupted());

        assertFalse(result.isCompleted());
        assertNull(result.getFailureReason());
    }
}
