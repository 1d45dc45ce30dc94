/* JNI helpers shared by the SOR libraries: handles, exceptions and UTF-16 strings. */
#include "sorcore.h"

#include <stdlib.h>
#include <string.h>

void sor_jni_throw(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

sor_data *sor_jni_data(JNIEnv *env, jobject handle) {
    if (!handle) {
        sor_jni_throw(env, "java/lang/NullPointerException", "sorHandle");
        return NULL;
    }
    jclass c = (*env)->GetObjectClass(env, handle);
    jfieldID f = (*env)->GetFieldID(env, c, "sorData", "J");
    (*env)->DeleteLocalRef(env, c);
    if (!f) return NULL;
    sor_data *s = (sor_data *) (intptr_t) (*env)->GetLongField(env, handle, f);
    if (!s) sor_jni_throw(env, "java/lang/NullPointerException", "sorHandle holds no data");
    return s;
}

jobject sor_jni_new_handle(JNIEnv *env, sor_data *s) {
    jclass c = (*env)->FindClass(env, "com/selnovio/sor/SorHandle");
    if (!c) return NULL;
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(J)V");
    jobject h = init ? (*env)->NewObject(env, c, init, (jlong) (intptr_t) s) : NULL;
    (*env)->DeleteLocalRef(env, c);
    return h;
}

jstring sor_jni_string(JNIEnv *env, const char *utf8) {
    const unsigned char *p = (const unsigned char *) sor_str(utf8);
    size_t n = strlen((const char *) p), o = 0;
    jchar *u = malloc(sizeof(jchar) * (n + 1));
    if (!u) return NULL;
    for (size_t i = 0; i < n;) {
        unsigned cp = p[i];
        int len = cp < 0x80 ? 1 : (cp & 0xE0) == 0xC0 ? 2 : (cp & 0xF0) == 0xE0 ? 3 : (cp & 0xF8) == 0xF0 ? 4 : 0;
        int ok = len && i + (size_t) len <= n;
        for (int k = 1; ok && k < len; k++) ok = (p[i + k] & 0xC0) == 0x80;
        if (!ok) { /* a stray byte stands for itself (Latin-1) */
            u[o++] = p[i++];
            continue;
        }
        if (len > 1) cp &= 0xFF >> (len + 1);
        for (int k = 1; k < len; k++) cp = (cp << 6) | (p[i + k] & 0x3F);
        i += (size_t) len;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            u[o++] = (jchar) (0xD800 | (cp >> 10));
            u[o++] = (jchar) (0xDC00 | (cp & 0x3FF));
        } else {
            u[o++] = (jchar) cp;
        }
    }
    jstring str = (*env)->NewString(env, u, (jsize) o);
    free(u);
    return str;
}

char *sor_jni_utf8(JNIEnv *env, jstring str) {
    if (!str) return NULL;
    jsize n = (*env)->GetStringLength(env, str);
    const jchar *u = (*env)->GetStringChars(env, str, NULL);
    if (!u) return NULL;
    char *out = malloc((size_t) n * 3 + 1), *o = out;
    for (jsize i = 0; out && i < n; i++) {
        unsigned cp = u[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            cp = 0x10000 + ((cp - 0xD800) << 10) + (u[++i] - 0xDC00);
        else if (cp >= 0xD800 && cp < 0xE000)
            cp = 0xFFFD;
        if (cp == 0) continue; /* SOR strings end at NUL */
        if (cp < 0x80) *o++ = (char) cp;
        else if (cp < 0x800) *o++ = (char) (0xC0 | (cp >> 6)), *o++ = (char) (0x80 | (cp & 0x3F));
        else if (cp < 0x10000)
            *o++ = (char) (0xE0 | (cp >> 12)), *o++ = (char) (0x80 | ((cp >> 6) & 0x3F)), *o++ = (char) (0x80 | (cp & 0x3F));
        else
            *o++ = (char) (0xF0 | (cp >> 18)), *o++ = (char) (0x80 | ((cp >> 12) & 0x3F)),
            *o++ = (char) (0x80 | ((cp >> 6) & 0x3F)), *o++ = (char) (0x80 | (cp & 0x3F));
    }
    if (out) *o = 0;
    (*env)->ReleaseStringChars(env, str, u);
    return out;
}
