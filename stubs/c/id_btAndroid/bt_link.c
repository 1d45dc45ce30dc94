/* Stand-in for the OTDR module's engine: its Bluetooth transport. Opens the RFCOMM link to the
 * module through the app's BluetoothPort. */
#include "otdr_link.h"

static jobject port; /* global reference to the open BluetoothPort */

void otdr_bt_close(JNIEnv *env) {
    otdr_link_disconnect(env, &port);
}

int otdr_bt_open(JNIEnv *env, const char *mac, char *err, size_t errlen) {
    otdr_bt_close(env);
    jclass c = (*env)->FindClass(env, "com/selnovio/otdrmeasengine/BluetoothPort");
    jmethodID init = c ? (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V") : NULL;
    jmethodID connect = c ? (*env)->GetMethodID(env, c, "connect", "()V") : NULL;
    if (!connect) {
        otdr_link_failed(env, err, errlen, "Bluetooth");
        return 0;
    }
    jstring address = (*env)->NewStringUTF(env, mac ? mac : "");
    jobject p = address ? (*env)->NewObject(env, c, init, address) : NULL;
    if (otdr_link_failed(env, err, errlen, "Bluetooth port") || !p) return 0;
    (*env)->CallVoidMethod(env, p, connect);
    if (otdr_link_failed(env, err, errlen, "Bluetooth connect")) return 0;
    port = (*env)->NewGlobalRef(env, p);
    return 1;
}
