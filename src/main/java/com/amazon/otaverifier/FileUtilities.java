/*
 * Gives Java access to two file checks implemented in the native library that the static block
 * loads when the class is initialized. Each native call takes a path. One returns a digest string
 * and the other returns a Stat holding user id, group id and mode. A missing path or denied access
 * is reported through the two checked exceptions declared here, separately from IOException.
 */
package com.amazon.otaverifier;

import java.io.IOException;

class FileUtilities {
    public static class Stat {
        private final int mUser;
        private final int mGroup;
        private final int mMode;

        public Stat(int user, int group, int mode) {
            mUser = user;
            mGroup = group;
            mMode = mode;
        }

        @Override
        public String toString(){
            // The mode is formatted in octal, which matches how Verifier parses the mode column in
            // base 8, so a mode of 493 prints as mode=755.
            return String.format("userid=%d groupid=%d mode=%o", mUser, mGroup, mMode);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Stat stat = (Stat) o;

            if (mUser != stat.mUser) return false;
            if (mGroup != stat.mGroup) return false;
            if (mMode != stat.mMode) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same three fields that equals compares, so Stats that are equal always
            // produce the same hash.
            int result = mUser;
            result = 31 * result + mGroup;
            result = 31 * result + mMode;
            return result;
        }
    }

    public static class FileNotFound extends Exception {
        public FileNotFound(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class AccessDenied extends Exception {
        public AccessDenied(String detailMessage) {
            super(detailMessage);
        }
    }

    public static native String sha1(String path) throws IOException, FileNotFound, AccessDenied;

    public static native Stat lstat(String path) throws IOException, FileNotFound, AccessDenied;

    static {
        // The library must load before either native method is called, and a static initializer
        // guarantees this on the class's first use.
        System.loadLibrary("otaverifier_jni");
    }
}
