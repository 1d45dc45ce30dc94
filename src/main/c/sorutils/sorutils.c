/* SorUtils natives: SOR bytes and files to handles and back. */
#include "sorcore.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jobject handle_from_bytes(JNIEnv *env, const uint8_t *buf, size_t len) {
    char err[128] = "bad SOR data";
    sor_data *s = sor_parse(buf, len, err, sizeof err);
    if (!s) {
        sor_jni_throw(env, "java/io/EOFException", err);
        return NULL;
    }
    jobject h = sor_jni_new_handle(env, s);
    if (!h) sor_free(s);
    return h;
}

JNIEXPORT jobject JNICALL Java_com_selnovio_sor_SorUtils_read(JNIEnv *env, jclass cls, jstring path) {
    (void) cls;
    if (!path) {
        sor_jni_throw(env, "java/lang/NullPointerException", "filePath");
        return NULL;
    }
    char *name = sor_jni_utf8(env, path);
    FILE *f = name ? fopen(name, "rb") : NULL;
    if (!f) {
        char msg[512];
        snprintf(msg, sizeof msg, "%s (%s)", name ? name : "", strerror(errno));
        free(name);
        sor_jni_throw(env, "java/io/FileNotFoundException", msg);
        return NULL;
    }
    free(name);
    size_t cap = 1 << 16, len = 0, n;
    uint8_t *buf = malloc(cap);
    while (buf && (n = fread(buf + len, 1, cap - len, f)) > 0) {
        len += n;
        if (len == cap) {
            uint8_t *grown = realloc(buf, cap *= 2);
            if (!grown) free(buf);
            buf = grown;
        }
    }
    fclose(f);
    if (!buf) {
        sor_jni_throw(env, "java/lang/OutOfMemoryError", "SOR file");
        return NULL;
    }
    jobject h = handle_from_bytes(env, buf, len);
    free(buf);
    return h;
}

JNIEXPORT jobject JNICALL Java_com_selnovio_sor_SorUtils_deserialize(JNIEnv *env, jclass cls, jbyteArray data) {
    (void) cls;
    if (!data) {
        sor_jni_throw(env, "java/io/EOFException", "no SOR data");
        return NULL;
    }
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (!bytes) return NULL;
    jobject h = handle_from_bytes(env, (const uint8_t *) bytes, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return h;
}

JNIEXPORT jbyteArray JNICALL Java_com_selnovio_sor_SorUtils_serialize(JNIEnv *env, jclass cls, jobject handle) {
    (void) cls;
    sor_data *s = sor_jni_data(env, handle);
    if (!s) return NULL;
    size_t len = 0;
    uint8_t *buf = sor_write(s, &len);
    if (!buf) {
        sor_jni_throw(env, "java/io/EOFException", "SOR data could not be written");
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, (jsize) len);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize) len, (const jbyte *) buf);
    free(buf);
    return out;
}
