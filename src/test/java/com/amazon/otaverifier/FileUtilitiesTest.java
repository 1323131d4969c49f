/*
 * Checks the FileUtilities native calls against the host file system: sha1 returns a lowercase hex
 * digest, lstat returns owner, group and permission bits, and both throw FileNotFound for a
 * missing path. Each test works on a fresh file in the temporary folder.
 */
package com.amazon.otaverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in Robolectric's sandbox like the other tests, which loads the JNI library once. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilitiesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sha1GivesTheDigestInHex() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));

        // The three ASCII bytes "abc" must hash to this 40-digit lowercase hex string.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", FileUtilities.sha1(file.getPath()));
    }

    @Test
    public void lstatGivesOwnerGroupAndModeWithoutTypeBits() throws Exception {
        File file = folder.newFile();
        // rwxr-x--- is octal 0750; the expected Stat takes uid and gid from the JDK's own view of
        // the same file, so only the mode and type-bit stripping are really under test.
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwxr-x---"));

        assertEquals(new FileUtilities.Stat(
                        (Integer) Files.getAttribute(file.toPath(), "unix:uid"),
                        (Integer) Files.getAttribute(file.toPath(), "unix:gid"), 0750),
                FileUtilities.lstat(file.getPath()));
    }

    @Test
    public void missingPathThrowsFileNotFound() {
        // The name is never created in the temporary folder, so both calls see a path that does
        // not exist.
        String missing = new File(folder.getRoot(), "missing").getPath();

        assertThrows(FileUtilities.FileNotFound.class, () -> FileUtilities.sha1(missing));
        assertThrows(FileUtilities.FileNotFound.class, () -> FileUtilities.lstat(missing));
    }
}
