/* SorHandle natives: the life cycle of the SOR data a handle owns. */
#include "sorcore.h"

JNIEXPORT jlong JNICALL Java_com_selnovio_sor_SorHandle_cloneSorData(JNIEnv *env, jclass cls, jlong data) {
    (void) cls;
    if (!data) return 0;
    sor_data *copy = sor_clone((const sor_data *) (intptr_t) data);
    if (!copy) sor_jni_throw(env, "java/lang/OutOfMemoryError", "SOR data");
    return (jlong) (intptr_t) copy;
}

/* Runs on the finalizer thread; each handle owns its own data, so no other thread shares it. */
JNIEXPORT void JNICALL Java_com_selnovio_sor_SorHandle_destroySorData(JNIEnv *env, jclass cls, jlong data) {
    (void) env;
    (void) cls;
    sor_free((sor_data *) (intptr_t) data);
}
