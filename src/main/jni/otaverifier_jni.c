/*
 * otaverifier_jni: the native methods of com.amazon.otaverifier.FileUtilities, sha1 and lstat of
 * a path. The digest comes from OpenSSL's libcrypto.
 */
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <jni.h>
#include <openssl/evp.h>

/* ENOENT throws FileNotFound, EACCES AccessDenied, any other error IOException. */
static void throwErrno(JNIEnv *env, const char *path, int error) {
    const char *className = error == ENOENT ? "com/amazon/otaverifier/FileUtilities$FileNotFound"
            : error == EACCES ? "com/amazon/otaverifier/FileUtilities$AccessDenied"
            : "java/io/IOException";
    char message[4096];
    snprintf(message, sizeof(message), "%s: %s", path, strerror(error));
    jclass exceptionClass = (*env)->FindClass(env, className);
    if (exceptionClass != NULL) {
        (*env)->ThrowNew(env, exceptionClass, message);
    }
}

/* Returns the SHA-1 of the file at path, following links, as 40 lower-case hex digits. */
JNIEXPORT jstring JNICALL
Java_com_amazon_otaverifier_FileUtilities_sha1(JNIEnv *env, jclass clazz, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) {
        return NULL;
    }
    jstring result = NULL;
    int fd = open(path, O_RDONLY);
    if (fd < 0) {
        throwErrno(env, path, errno);
    } else {
        EVP_MD_CTX *context = EVP_MD_CTX_new();
        EVP_DigestInit_ex(context, EVP_sha1(), NULL);
        unsigned char buffer[65536];
        ssize_t count;
        while ((count = read(fd, buffer, sizeof(buffer))) > 0) {
            EVP_DigestUpdate(context, buffer, count);
        }
        if (count < 0) {
            throwErrno(env, path, errno);
        } else {
            unsigned char digest[EVP_MAX_MD_SIZE];
            unsigned int length;
            char hex[2 * EVP_MAX_MD_SIZE + 1];
            EVP_DigestFinal_ex(context, digest, &length);
            for (unsigned int i = 0; i < length; i++) {
                sprintf(hex + 2 * i, "%02x", digest[i]);
            }
            result = (*env)->NewStringUTF(env, hex);
        }
        EVP_MD_CTX_free(context);
        close(fd);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return result;
}

/* lstat(2) of path as FileUtilities.Stat: owner, group and the mode without its file-type bits. */
JNIEXPORT jobject JNICALL
Java_com_amazon_otaverifier_FileUtilities_lstat(JNIEnv *env, jclass clazz, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) {
        return NULL;
    }
    jobject result = NULL;
    struct stat st;
    if (lstat(path, &st) != 0) {
        throwErrno(env, path, errno);
    } else {
        jclass statClass = (*env)->FindClass(env, "com/amazon/otaverifier/FileUtilities$Stat");
        jmethodID constructor = (*env)->GetMethodID(env, statClass, "<init>", "(III)V");
        result = (*env)->NewObject(env, statClass, constructor,
                (jint) st.st_uid, (jint) st.st_gid, (jint) (st.st_mode & 07777));
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return result;
}
