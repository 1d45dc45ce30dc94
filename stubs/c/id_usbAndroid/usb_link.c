/* Stand-in for the OTDR module's engine: its USB transport. Opens the link to the module's USB
 * device through the app's UsbPort (looked up by name, as the engine's own transport does). */
#include "otdr_link.h"

static jobject port; /* global reference to the open UsbPort */

void otdr_usb_close(JNIEnv *env) {
    otdr_link_disconnect(env, &port);
}

int otdr_usb_open(JNIEnv *env, const char *device_name, char *err, size_t errlen) {
    otdr_usb_close(env);
    jclass c = (*env)->FindClass(env, "com/selnovio/otdrmeasengine/UsbPort");
    jmethodID init = c ? (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V") : NULL;
    jmethodID connect = c ? (*env)->GetMethodID(env, c, "connect", "()V") : NULL;
    jfieldID device = c ? (*env)->GetFieldID(env, c, "mUsbDevice", "Landroid/hardware/usb/UsbDevice;") : NULL;
    if (!device || !connect) {
        otdr_link_failed(env, err, errlen, "USB");
        return 0;
    }
    jstring name = (*env)->NewStringUTF(env, device_name ? device_name : "");
    jobject p = name ? (*env)->NewObject(env, c, init, name) : NULL;
    if (otdr_link_failed(env, err, errlen, "USB port") || !p) return 0;
    if (!(*env)->GetObjectField(env, p, device)) {
        snprintf(err, errlen, "no USB device %s is attached", device_name ? device_name : "");
        return 0;
    }
    (*env)->CallVoidMethod(env, p, connect);
    if (otdr_link_failed(env, err, errlen, "USB connect")) return 0;
    port = (*env)->NewGlobalRef(env, p);
    return 1;
}
