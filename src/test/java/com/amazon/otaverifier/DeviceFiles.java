/*
 * Creates and deletes the two fixed device paths the app reads, builds state-file lines for any
 * file from its real digest and attributes, and reads the build the app stored in its preferences.
 * Tests write files with these helpers and call removeAll afterwards, so one test's files don't
 * leak into the next.
 */
package com.amazon.otaverifier;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Test helper: writes and removes the device files that the app reads. */
final class DeviceFiles {
    static final File STATE = new File("/system/etc/system_files_state.txt");
    static final File LAST_INSTALL = new File("/cache/recovery/last_install");

    static void write(File file, String content) throws IOException {
        // Creates /system/etc or /cache/recovery first, since Files.write fails when the parent
        // folder is missing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The state-file line that file matches: path uid gid octal-mode sha1. */
    static String stateLine(File file) throws IOException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()));
        // %o prints the mode in octal and & 07777 drops the file-type bits, so mode 0100644 gives
        // 644; %040x pads the digest to 40 hex digits, keeping the leading zeros that BigInteger
        // would drop.
        return String.format("%s %s %s %o %040x", file.getAbsolutePath(),
                Files.getAttribute(file.toPath(), "unix:uid"),
                Files.getAttribute(file.toPath(), "unix:gid"),
                (Integer) Files.getAttribute(file.toPath(), "unix:mode") & 07777,
                new BigInteger(1, digest));
    }

    /** The build that VerificationPolicy stored, or null. */
    static String storedBuild(Context context) {
        return context.getSharedPreferences("verification_info", Context.MODE_PRIVATE)
                .getString("last_verified_build", null);
    }

    /** Removes both files, and their folders where they are left empty. */
    static void removeAll() {
        for (File file : new File[] {STATE, LAST_INSTALL}) {
            // Walks from the file up through each parent, stopping before the root; delete fails
            // on a folder that isn't empty, so folders still in use stay.
            for (File f = file; f != null && f.getParent() != null; f = f.getParentFile()) {
                f.delete();
            }
        }
    }
}
