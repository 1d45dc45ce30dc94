/* The 12 natives of com.selnovio.fiberanalyser.FiberAnalyser.Native. */
#include "fa.h"

#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define NATIVE(name) JNICALL Java_com_selnovio_fiberanalyser_FiberAnalyser_00024Native_##name
#define RESULT "com/selnovio/fiberanalyser/FiberResult"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static fa_state state = {.scope = FA_SCOPES - 1};
static int selected;

static const char *const zone_field[ZONES] = {"a", "b", NULL, "d"};
static const char *const kind_field[KINDS] = {"Defect", "Scratch"};
static const char *const class_field[CLASSES] = {"Critical", "Significant", "Ignorable"};

static jfieldID count_field(JNIEnv *env, jclass cls, int z, int k, int c) {
    char name[40];
    strcpy(name, zone_field[z]);
    strcat(name, kind_field[k]);
    strcat(name, class_field[c]);
    strcat(name, "Count");
    return (*env)->GetFieldID(env, cls, name, "J");
}

static jobject enum_constant(JNIEnv *env, const char *enum_name, const char *constant) {
    char cls_name[96], sig[100];
    strcpy(cls_name, RESULT "$");
    strcat(cls_name, enum_name);
    strcpy(sig, "L");
    strcat(sig, cls_name);
    strcat(sig, ";");
    jclass cls = (*env)->FindClass(env, cls_name);
    return (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, constant, sig));
}

static int enum_ordinal(JNIEnv *env, jobject obj) {
    if (!obj) return -1;
    jclass cls = (*env)->FindClass(env, "java/lang/Enum");
    int ordinal = (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, cls, "ordinal", "()I"));
    return (*env)->ExceptionCheck(env) ? -1 : ordinal;
}

static jobject new_result(JNIEnv *env, const fa_result *r) {
    jclass cls = (*env)->FindClass(env, RESULT);
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, cls, "isValid", "Z"),
                            r->conclusion == C_PASS || r->conclusion == C_FAIL);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, "conclusion", "L" RESULT "$Conclusion;"),
                           enum_constant(env, "Conclusion", fa_conclusion_names[r->conclusion]));
    (*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, cls, "isRectMode", "Z"), (jboolean) r->rect);
    (*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, cls, "isMultiMode", "Z"), (jboolean) r->multimode);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, "scope", "L" RESULT "$FiberScope;"),
                           enum_constant(env, "FiberScope", fa_scope_names[r->scope]));
    for (int z = 0; z < ZONES; z++)
        for (int k = 0; zone_field[z] && k < KINDS; k++)
            for (int c = 0; c < CLASSES; c++)
                (*env)->SetLongField(env, obj, count_field(env, cls, z, k, c), r->count[z][k][c]);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "analysisParam", "I"), r->param);
    return obj;
}

static void read_result(JNIEnv *env, jobject obj, fa_result *r) {
    jclass cls = (*env)->FindClass(env, RESULT);
    memset(r, 0, sizeof *r);
    r->conclusion = enum_ordinal(env, (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, "conclusion", "L" RESULT "$Conclusion;")));
    r->scope = enum_ordinal(env, (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, "scope", "L" RESULT "$FiberScope;")));
    r->rect = (*env)->GetBooleanField(env, obj, (*env)->GetFieldID(env, cls, "isRectMode", "Z"));
    r->multimode = (*env)->GetBooleanField(env, obj, (*env)->GetFieldID(env, cls, "isMultiMode", "Z"));
    r->param = (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, "analysisParam", "I"));
    for (int z = 0; z < ZONES; z++)
        for (int k = 0; zone_field[z] && k < KINDS; k++)
            for (int c = 0; c < CLASSES; c++)
                r->count[z][k][c] = (long) (*env)->GetLongField(env, obj, count_field(env, cls, z, k, c));
}

/* The profile a result names (analysisParam = index + 1), copied out under the lock. */
static const fa_profile *result_profile(const fa_result *r, fa_profile *copy) {
    pthread_mutex_lock(&lock);
    const fa_profile *p = fa_profile_at(r->param - 1);
    if (p) *copy = *p;
    pthread_mutex_unlock(&lock);
    return p ? copy : NULL;
}

static jobject new_table(JNIEnv *env, const fa_result *r, const fa_profile *p) {
    static const char *const pass_field[ZONES] = {"isACorePass", "isBCladdingPass", "isCAdhesivePass", "isDContactPass"};
    fa_table t;
    fa_make_table(r, p, &t);
    jclass cls = (*env)->FindClass(env, "com/selnovio/fiberanalyser/FiberTable");
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    for (int z = 0; z < ZONES; z++)
        (*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, cls, pass_field[z], "Z"), (jboolean) t.pass[z]);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, "status", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, t.status));
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, "htmlForTable", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, t.html ? t.html : ""));
    free(t.html);
    return obj;
}

JNIEXPORT jobject NATIVE(analyse)(JNIEnv *env, jclass cls, jobject buffer) {
    (void) cls;
    uint8_t *data = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    jlong size = data ? (*env)->GetDirectBufferCapacity(env, buffer) : 0;
    fa_result r;
    pthread_mutex_lock(&lock);
    int index = selected >= 0 && selected < fa_profile_count() ? selected : 0;
    fa_analyse(&state, fa_profile_at(index), data, size > 0 ? (size_t) size : 0, &r);
    r.param = index + 1;
    pthread_mutex_unlock(&lock);
    return new_result(env, &r);
}

static jobjectArray profile_names(JNIEnv *env, int full) {
    pthread_mutex_lock(&lock);
    int n = fa_profile_count();
    jobjectArray array = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; array && i < n; i++) {
        const fa_profile *p = fa_profile_at(i);
        jstring s = (*env)->NewStringUTF(env, full ? p->long_name : p->short_name);
        (*env)->SetObjectArrayElement(env, array, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_unlock(&lock);
    return array;
}

JNIEXPORT jobjectArray NATIVE(getAnalyseParamsShort)(JNIEnv *env, jclass cls) {
    (void) cls;
    return profile_names(env, 0);
}

JNIEXPORT jobjectArray NATIVE(getAnalyseParamsLong)(JNIEnv *env, jclass cls) {
    (void) cls;
    return profile_names(env, 1);
}

/* scopeTip is a ScopeInfo.Type ordinal; FiberScope has the same names with AUTO_GET added before LIGTEL_DI2000. */
JNIEXPORT void NATIVE(initAnalyser)(JNIEnv *env, jclass cls, jint scopeTip, jint w, jint h, jint bytesPerPixels) {
    static const int type_to_scope[] = {0, 1, 2, 3, 4, 5, 7, 8};
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    state.scope = scopeTip >= 0 && scopeTip < 8 ? type_to_scope[scopeTip] : FA_SCOPES - 1;
    state.w = w;
    state.h = h;
    state.bpp = bytesPerPixels;
    state.ready = w >= 8 && h >= 8 && bytesPerPixels >= 3;
    state.prev_ok = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void NATIVE(setRectMode)(JNIEnv *env, jclass cls, jboolean isRectMode) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    state.rect = isRectMode;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void NATIVE(setShakeMode)(JNIEnv *env, jclass cls, jboolean isShakeMode) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    state.shake = isShakeMode;
    state.prev_ok = 0;
    pthread_mutex_unlock(&lock);
}

/* The tip list is general, LC, E2000: non-zero is a tip that lights the end face through a diffuser. */
JNIEXPORT void NATIVE(setTipParam)(JNIEnv *env, jclass cls, jint isDiffusor) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    state.tip = isDiffusor;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void NATIVE(updateCustomAnalysisParam)(JNIEnv *env, jclass cls, jobjectArray customParams) {
    (void) cls;
    int n = customParams ? (*env)->GetArrayLength(env, customParams) : 0;
    jstring *strings = calloc((size_t) n + 1, sizeof *strings);
    const char **json = calloc((size_t) n + 1, sizeof *json);
    if (!strings || !json) n = 0;
    for (int i = 0; i < n; i++) {
        strings[i] = (*env)->GetObjectArrayElement(env, customParams, i);
        json[i] = strings[i] ? (*env)->GetStringUTFChars(env, strings[i], NULL) : NULL;
    }
    pthread_mutex_lock(&lock);
    fa_set_custom_profiles(json, n);
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < n; i++)
        if (json[i]) (*env)->ReleaseStringUTFChars(env, strings[i], json[i]);
    free(strings);
    free(json);
}

JNIEXPORT void NATIVE(setAnalysisParam)(JNIEnv *env, jclass cls, jint analysisParam) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    selected = analysisParam;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray NATIVE(setExifForScopeJpeg)(JNIEnv *env, jclass cls, jbyteArray jpeg, jobject result) {
    (void) cls;
    if (!jpeg || !result) return jpeg;
    fa_result r;
    fa_profile copy;
    read_result(env, result, &r);
    char *text = fa_encode_result(&r, result_profile(&r, &copy));
    jsize n = (*env)->GetArrayLength(env, jpeg);
    jbyte *in = (*env)->GetByteArrayElements(env, jpeg, NULL);
    size_t out_n = 0;
    uint8_t *out = text && in ? fa_jpeg_put_text((const uint8_t *) in, (size_t) n, text, &out_n) : NULL;
    if (in) (*env)->ReleaseByteArrayElements(env, jpeg, in, JNI_ABORT);
    jbyteArray array = jpeg;
    if (out && (array = (*env)->NewByteArray(env, (jsize) out_n)))
        (*env)->SetByteArrayRegion(env, array, 0, (jsize) out_n, (const jbyte *) out);
    free(out);
    free(text);
    return array;
}

/* Reads bytes 0 to limit of a direct or a heap buffer. NULL when the JPEG holds no analysis. */
JNIEXPORT jobject NATIVE(getDataForTableFromJpeg)(JNIEnv *env, jclass cls, jobject buffer) {
    (void) cls;
    if (!buffer) return NULL;
    jclass bcls = (*env)->GetObjectClass(env, buffer);
    jint limit = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bcls, "limit", "()I"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    const uint8_t *data = (*env)->GetDirectBufferAddress(env, buffer);
    uint8_t *copy = NULL;
    if (!data) { /* a heap buffer */
        jboolean has = (*env)->CallBooleanMethod(env, buffer, (*env)->GetMethodID(env, bcls, "hasArray", "()Z"));
        if ((*env)->ExceptionCheck(env) || !has) return NULL;
        jbyteArray array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, bcls, "array", "()[B"));
        if ((*env)->ExceptionCheck(env)) return NULL;
        jint offset = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bcls, "arrayOffset", "()I"));
        if ((*env)->ExceptionCheck(env) || !(copy = malloc((size_t) limit + 1))) return NULL;
        (*env)->GetByteArrayRegion(env, array, offset, limit, (jbyte *) copy);
        data = copy;
    }
    char *text = data ? fa_jpeg_get_text(data, (size_t) limit) : NULL;
    free(copy);
    fa_result r;
    fa_profile p;
    int found = fa_decode_result(text, &r, &p);
    free(text);
    return found ? new_table(env, &r, found == 2 ? &p : NULL) : NULL;
}

JNIEXPORT jobject NATIVE(getDataForTableFromResult)(JNIEnv *env, jclass cls, jobject result) {
    (void) cls;
    if (!result) return NULL;
    fa_result r;
    fa_profile copy;
    read_result(env, result, &r);
    return new_table(env, &r, result_profile(&r, &copy));
}
