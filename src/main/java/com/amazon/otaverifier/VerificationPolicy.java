/*
 * Decides whether verification should run and stores which build was last verified. It checks in
 * order: the expected-state file must exist, then the stored build fingerprint is compared with
 * the current one. With no stored fingerprint, a non-empty recovery last_install file means
 * verification is needed; otherwise the current build is recorded and skipped. The fingerprint
 * lives in private shared preferences, which updateLastVerifiedBuild writes and
 * getLastVerifiedBuild reads.
 */
package com.amazon.otaverifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;

class VerificationPolicy {
    static public boolean isVerificationRequired(Context context) {
        boolean needVerify = true;

        // Without the state file there is nothing to compare against, so this skips before
        // consulting any stored state.
        if (!getExpectedSystemFilesState().exists()) {
            Log.d("OTAVerifier", "Skipping OTA verification - no verification info available");
            return false;
        }

        String lastVerifiedBuild = getLastVerifiedBuild(context);

        if (lastVerifiedBuild == null) {
            if (deviceHasUpdateInfo()) {
                Log.d("OTAVerifier", "Verification required - device has been updated");
                needVerify = true;
            } else {
                Log.d("OTAVerifier", "Skipping OTA verification - factory reset was performed");
                // Recording the build here means later starts on the same fingerprint take the
                // already-performed branch.
                updateLastVerifiedBuild(context);
                needVerify = false;
            }
        } else if (getBuildId().equals(lastVerifiedBuild)) {
            Log.d("OTAVerifier", "Skipping OTA verification - already performed");
            needVerify = false;
        } else {
            Log.d("OTAVerifier", "Verification required - device has new build");
        }

        return needVerify;
    }

    static public void updateLastVerifiedBuild(Context context) {
        SharedPreferences settings =
                context.getSharedPreferences("verification_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("last_verified_build", getBuildId());
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so an
        // immediate read sees the new value.
        editor.apply();
    }

    static private boolean deviceHasUpdateInfo() {
        File lastInstall = new File("/cache/recovery/last_install");
        // An empty last_install file counts as no update, just like a missing one.
        return lastInstall.exists() && lastInstall.length() != 0;
    }

    static private String getLastVerifiedBuild(Context context) {
        SharedPreferences settings =
                context.getSharedPreferences("verification_info", Context.MODE_PRIVATE);
        return settings.getString("last_verified_build", null);
    }

    static private String getBuildId() {
        // Any change in the build fingerprint makes the stored value differ, so verification runs
        // again.
        return Build.FINGERPRINT;
    }

    static private File getExpectedSystemFilesState() {
        return new File("/system/etc/system_files_state.txt");
    }
}
