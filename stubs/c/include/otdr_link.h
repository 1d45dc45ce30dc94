/*
 * Stand-in for the OTDR module's engine: the transport the engine opens to the module. The
 * simulated module answers in-process; the USB and Bluetooth links are opened and closed through
 * the app's own UsbPort and BluetoothPort, as the engine's transport libraries do.
 */
#ifndef OTDR_LINK_H
#define OTDR_LINK_H

#include <jni.h>
#include <stdio.h>

/* id_usbAndroid: opens the link to the USB device of that name; 0 with err set on failure. */
int otdr_usb_open(JNIEnv *env, const char *device_name, char *err, size_t errlen);
void otdr_usb_close(JNIEnv *env);

/* id_btAndroid: opens the RFCOMM link to the Bluetooth device at mac; 0 with err set on failure. */
int otdr_bt_open(JNIEnv *env, const char *mac, char *err, size_t errlen);
void otdr_bt_close(JNIEnv *env);

/* If a Java exception is pending: clears it, writes "what: exception" into err and returns 1. */
static inline int otdr_link_failed(JNIEnv *env, char *err, size_t errlen, const char *what) {
    jthrowable ex = (*env)->ExceptionOccurred(env);
    if (!ex) return 0;
    (*env)->ExceptionClear(env);
    jclass c = (*env)->GetObjectClass(env, ex);
    jmethodID m = (*env)->GetMethodID(env, c, "toString", "()Ljava/lang/String;");
    jstring text = m ? (jstring) (*env)->CallObjectMethod(env, ex, m) : NULL;
    const char *t = text && !(*env)->ExceptionCheck(env) ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    snprintf(err, errlen, "%s: %s", what, t ? t : "error");
    if (t) (*env)->ReleaseStringUTFChars(env, text, t);
    (*env)->ExceptionClear(env);
    return 1;
}

/* Disconnects the open port (a BluetoothPort or UsbPort) held in *port and drops its global reference. */
static inline void otdr_link_disconnect(JNIEnv *env, jobject *port) {
    if (!*port) return;
    jclass c = (*env)->GetObjectClass(env, *port);
    jmethodID disconnect = (*env)->GetMethodID(env, c, "disconnect", "()V");
    if (disconnect) (*env)->CallVoidMethod(env, *port, disconnect);
    (*env)->ExceptionClear(env);
    (*env)->DeleteGlobalRef(env, *port);
    *port = NULL;
}

#endif
