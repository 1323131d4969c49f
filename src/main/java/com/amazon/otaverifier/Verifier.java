/*
 * Checks installed system files against a state file and turns the outcome into a
 * VerificationResult. doVerify reads every line of the state file. Each line is checked in order,
 * with retries, by comparing the path's owner, group and mode and its digest against the line's
 * fields. Progress is reported as whole percentages. Format errors abort the run, the first entry
 * that still fails after retries fails the run, and a thread interrupt stops it between entries.
 */
package com.amazon.otaverifier;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class Verifier {
    interface ProgressListener {
        void onProgress(int progress_percent);
    }

    /**
     * There are four outcomes. Passed is completed with no reason. Failed is completed with a
     * reason. Aborted is not completed but has a reason. Interrupted is not completed and has no
     * reason.
     */
    public static class VerificationResult {
        private final boolean mPassed;
        private final boolean mCompleted;
        private final String mFailureReason;

        private VerificationResult(boolean passed, boolean completed, String failureReason) {
            mPassed = passed;
            mCompleted = completed;
            mFailureReason = failureReason;
        }

        public static VerificationResult verificationFailed(String failureReason) {
            return new VerificationResult(false, true, failureReason);
        }

        public static VerificationResult verificationPassed() {
            return new VerificationResult(true, true, null);
        }

        public static VerificationResult verificationInterrupted() {
            return new VerificationResult(false, false, null);
        }
        public static VerificationResult verificationAborted(String reason) {
            return new VerificationResult(false, false, reason);
        }

        public boolean isCompleted() {
            return mCompleted;
        }

        public boolean isPassed() {
            return mPassed;
        }

        public String getFailureReason() {
            return mFailureReason;
        }
    }

    static public VerificationResult verify() {
        // The listener does nothing, so progress computed in doVerify is not observed by callers
        // of verify.
        Verifier verifier = new Verifier(new ProgressListener() {
            @Override
            public void onProgress(int progress_percent) {
            }
        });
        return verifier.doVerify();
    }

    private final ProgressListener mProgressListener;

    private Verifier(ProgressListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Progress listener cannot be null");
        }
        mProgressListener = listener;
    }

    private VerificationResult doVerify() {
        List<String> expected_state_information;
        try {
            expected_state_information = readExpectedSystemStateInformation();
        } catch (FileNotFoundException e) {
            // An unopenable state file is not turned into a result. The exception propagates out
            // of verify to its caller.
            throw new IllegalStateException(
                    String.format("Failed to open %s", "/system/etc/system_files_state.txt"), e);
        } catch (IOException e) {
            Log.e("OTAVerifier",
                    String.format("Failure during %s reading", "/system/etc/system_files_state.txt"), e);
            return VerificationResult.verificationFailed(
                    String.format("IOError during %s reading", "/system/etc/system_files_state.txt"));
        }

        try {
            int verified_entries = 0;
            int last_reported_progress = 0;
            for (String e: expected_state_information) {
                // The interrupt is checked only between entries, so an entry already being
                // verified, including its retries, finishes first.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                // verify the entry with up to 3 retries
                verifyFileSystemEntryWithRetry(e, 3);
                // Progress is an integer percentage, and the listener fires only when it changes.
                // With 3 entries the values are 33, 66 and 100. An empty file skips the loop
                // entirely, so there is no division by zero, and the run passes.
                verified_entries++;
                int progress = verified_entries * 100 / expected_state_information.size();
                if (progress != last_reported_progress) {
                    last_reported_progress = progress;
                    mProgressListener.onProgress(progress);
                }
            }
        } catch (MetadataFormatException e) {
            Log.e("OTAVerifier", "Verification aborted", e);
            // One malformed line aborts the whole run without checking the remaining entries.
            return VerificationResult.verificationAborted(
                    String.format("wrong format of %s: %s", "/system/etc/system_files_state.txt", e));
        } catch (VerificationException e) {
            // toString includes the exception class name ahead of the message in the failure
            // reason.
            return VerificationResult.verificationFailed(e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return VerificationResult.verificationInterrupted();
        }
        return VerificationResult.verificationPassed();
    }

    private ArrayList<String> readExpectedSystemStateInformation() throws IOException  {
        ArrayList<String> result = new ArrayList<String>();
        BufferedReader br = null;
        try {
            // Every line is kept, including blank ones. A blank line splits into one field and
            // later aborts the run as a format error.
            br = new BufferedReader(new FileReader(new File("/system/etc/system_files_state.txt")));
            String entry;
            while ((entry = br.readLine()) != null) {
                result.add(entry);
            }
        } finally {
            // A failure to close is only logged, and the lines already read are still returned.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e("OTAVerifier", "Failed to close buffered reader", e);
                }
            }
        }

        return result;
    }

    private void verifyFileSystemEntryWithRetry(String entry, int max_retries)
        throws MetadataFormatException, VerificationException {
        // i starts at 0, so max_retries of 3 allows up to four attempts. Only
        // VerificationException is retried; MetadataFormatException propagates on the first
        // attempt.
        for (int i = 0; ; ++i) {
            try {
                verifyFileSystemEntry(entry);
                return;
            } catch (VerificationException e) {
                Log.e("OTAVerifier", String.format("[attempt=%d], %s\n", i, e));
                if (i >= max_retries) {
                    throw e;
                }
            }
        }
    }

    private void verifyFileSystemEntry(String entry)
        throws MetadataFormatException, VerificationException {
        // Fields are path, user, group, octal mode and digest, separated by single spaces, and any
        // fields after the fifth are ignored. For example, "/a 0 2000 755 d" gives user 0, group
        // 2000, mode 493 and digest "d". Two spaces in a row create an empty field and shift the
        // columns.
        String[] expectations = entry.split(" ");
        if (expectations.length < 5) {
            throw new MetadataFormatException(entry);
        }

        String path = expectations[0];
        String expected_sha1 = expectations[4];
        FileUtilities.Stat expected = null;

        try {
            // The mode is parsed in base 8, so "755" becomes 493, while "8" throws and is reported
            // as a format error. User and group are parsed as decimal.
            int mode = Integer.parseInt(expectations[3], 8);
            int user = Integer.valueOf(expectations[1]);
            int group  = Integer.valueOf(expectations[2]);
            expected = new FileUtilities.Stat(user, group, mode);
        } catch (NumberFormatException e) {
            throw new MetadataFormatException(entry);
        }

        // verify attributes, then sha1
        try {
            FileUtilities.Stat actual = FileUtilities.lstat(path);
            // A mismatch in attributes is only logged and does not fail the entry. Only the digest
            // comparison below decides the outcome.
            if (!expected.equals(actual)) {
                Log.w("OTAVerifier",
                        String.format("%s has wrong attributes: actual={%s} expected={%s}", path, actual, expected));
            }

            String actual_sha1 = FileUtilities.sha1(path);
            if(!expected_sha1.equals(actual_sha1)) {
                throw new VerificationException(
                        String.format("%s has wrong sha1: actual=%s expected=%s", path, actual_sha1, expected_sha1));
            }
        } catch (IOException e) {
            // An IOException from either native call becomes a VerificationException, so it is
            // retried like a digest mismatch.
            throw new VerificationException(String.format("failed to stat %s", path), e);
        } catch (FileUtilities.FileNotFound e) {
            throw new VerificationException(String.format("file %s not found", path));
        } catch (FileUtilities.AccessDenied e) {
            // When access is denied, the entry is skipped and still counts as verified for
            // progress and the final pass.
            Log.w("OTAVerifier", String.format("Skipping %s verification - access denied", path));
        }
    }

    private static class MetadataFormatException extends Exception {
        private String mEntry;
        public MetadataFormatException(String entry) {
            mEntry = entry;
        }

        @Override
        public String toString() {
            return String.format("failed to parse metadata entry %s", mEntry);
        }
    }

    private static class VerificationException extends Exception {
        public VerificationException(String detailMessage) {
            super(detailMessage);
        }

        public VerificationException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
