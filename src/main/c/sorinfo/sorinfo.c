/* SorInfo natives: the getters, setters, trace maths and event edits over one handle's data.
 * Distances cross JNI in km, levels in dB, pulse widths in ns and wavelengths in nm. */
#include "sorcore.h"

#include <float.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define J(name) JNICALL Java_com_selnovio_sor_SorInfo_##name
#define ARGS JNIEnv *env, jclass cls, jobject h
#define DATA(fail)                        \
    (void) cls;                           \
    sor_data *s = sor_jni_data(env, h);   \
    if (!s) return fail
#define VOID
#define EVENT(i, fail)                    \
    if ((i) < 0 || (i) >= s->n_events) {  \
        throw_index(env, i, s->n_events); \
        return fail;                      \
    }
#define STR_GET(name, field) \
    JNIEXPORT jstring J(name)(ARGS) { DATA(NULL); return sor_jni_string(env, s->field); }
#define STR_SET(name, field)                                \
    JNIEXPORT void J(name)(ARGS, jstring v) {               \
        DATA(VOID);                                         \
        char *t = sor_jni_utf8(env, v);                     \
        if ((*env)->ExceptionCheck(env)) {                  \
            free(t);                                        \
            return;                                         \
        }                                                   \
        free(s->field);                                     \
        s->field = t;                                       \
    }
#define GET(jt, name, expr) \
    JNIEXPORT jt J(name)(ARGS) { DATA(0); return (jt) (expr); }
#define SET(jt, name, stmt) \
    JNIEXPORT void J(name)(ARGS, jt v) { DATA(VOID); stmt; }
#define EVENT_GET(jt, name, expr) \
    JNIEXPORT jt J(name)(ARGS, jint i) { DATA(0); EVENT(i, 0); return (jt) (expr); }

static void throw_index(JNIEnv *env, int i, int n) {
    char msg[64];
    snprintf(msg, sizeof msg, "event index %d, events %d", i, n);
    sor_jni_throw(env, "java/lang/IndexOutOfBoundsException", msg);
}

static jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    if (!c) return NULL;
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", sig);
    va_list args;
    va_start(args, sig);
    jobject o = init ? (*env)->NewObjectV(env, c, init, args) : NULL;
    va_end(args);
    (*env)->DeleteLocalRef(env, c);
    return o;
}

static jobject boxed(JNIEnv *env, double v) {
    jclass c = (*env)->FindClass(env, "java/lang/Double");
    if (!c) return NULL;
    jmethodID of = (*env)->GetStaticMethodID(env, c, "valueOf", "(D)Ljava/lang/Double;");
    jobject o = of ? (*env)->CallStaticObjectMethod(env, c, of, v) : NULL;
    (*env)->DeleteLocalRef(env, c);
    return o;
}

static jdoubleArray doubles(JNIEnv *env, const double *v, int n) {
    jdoubleArray a = (*env)->NewDoubleArray(env, n);
    if (a) (*env)->SetDoubleArrayRegion(env, a, 0, n, v);
    return a;
}

static int too_few_events(JNIEnv *env, const sor_data *s, int needed) {
    if (s->n_events >= needed) return 0;
    throw_index(env, needed - 1, s->n_events);
    return 1;
}

static int clamp_event(const sor_data *s, int i) {
    return i < 0 ? 0 : s->n_events > 0 && i >= s->n_events ? s->n_events - 1 : i;
}

/* ---- metadata ---- */

STR_GET(getCableId, cable_id)
STR_GET(getFiberId, fiber_id)
STR_GET(getCableCode, cable_code)
STR_GET(getOriginatingLocation, orig_location)
STR_GET(getTerminatingLocation, term_location)
STR_GET(getOperator, operator_name)
STR_GET(getComment, comment)
STR_GET(getSupplierName, supplier)
STR_GET(getOtdrMainframeId, mainframe_id)
STR_GET(getOtdrMainframeSn, mainframe_sn)
STR_GET(getOtdrOpticalModuleId, module_id)
STR_GET(getOtdrOpticalModuleSn, module_sn)
STR_GET(getSoftwareRevision, software_revision)
STR_GET(getOtherInfo, other_info)
STR_GET(getJobId, job_id)
STR_GET(getGroup, group)
STR_GET(getTraceType, trace_type)
STR_GET(getCondition, condition)

STR_SET(setComment, comment)
STR_SET(setJobId, job_id)
STR_SET(setOperator, operator_name)
STR_SET(setOriginatingLocation, orig_location)
STR_SET(setTerminatingLocation, term_location)
STR_SET(setCableId, cable_id)
STR_SET(setCableCode, cable_code)
STR_SET(setFiberId, fiber_id)
STR_SET(setGroup, group)
STR_SET(setSoftwareRevision, software_revision)
STR_SET(setOtdrMainframeSn, mainframe_sn)

GET(jint, getFiberType, s->fiber_type)
GET(jint, getPonType, s->pon_type)
GET(jboolean, getDirection, s->direction != 0)
GET(jfloat, getGpsLatitudeCoordinate, s->gps_lat)
GET(jfloat, getGpsLongitudeCoordinate, s->gps_lon)
GET(jboolean, isOptimalDeadZone, s->optimal_dead_zone != 0)
SET(jint, setFiberType, s->fiber_type = v)
SET(jint, setPonType, s->pon_type = v)
SET(jboolean, setDirection, s->direction = v != 0)

JNIEXPORT jobject J(getDateTime)(ARGS) {
    DATA(NULL);
    return new_object(env, "java/util/Date", "(J)V", (jlong) s->date_time * 1000);
}

JNIEXPORT void J(setGpsCoordinate)(ARGS, jfloat lat, jfloat lon) {
    DATA(VOID);
    s->gps_lat = lat;
    s->gps_lon = lon;
}

JNIEXPORT jobject J(getFirstSplitter)(ARGS) {
    DATA(NULL);
    return new_object(env, "com/selnovio/sor/SorInfo$Splitter", "(II)V", s->splitter1_in, s->splitter1_out);
}

JNIEXPORT jobject J(getSecondSplitter)(ARGS) {
    DATA(NULL);
    return new_object(env, "com/selnovio/sor/SorInfo$Splitter", "(II)V", s->splitter2_in, s->splitter2_out);
}

JNIEXPORT void J(setFirstSplitter)(ARGS, jint in, jint out) {
    DATA(VOID);
    s->splitter1_in = in;
    s->splitter1_out = out;
}

JNIEXPORT void J(setSecondSplitter)(ARGS, jint in, jint out) {
    DATA(VOID);
    s->splitter2_in = in;
    s->splitter2_out = out;
}

JNIEXPORT void J(setAutoMeasParam)(ARGS) {
    DATA(VOID);
    s->auto_meas = 1;
}

JNIEXPORT void J(setConnectedCountAndFileNames)(ARGS, jint count, jobjectArray names) {
    DATA(VOID);
    for (int i = 0; i < s->n_connected_names; i++) free(s->connected_names[i]);
    free(s->connected_names);
    s->connected_names = NULL;
    s->n_connected_names = 0;
    s->connected_count = count;
    jsize n = names ? (*env)->GetArrayLength(env, names) : 0;
    s->connected_names = n ? calloc((size_t) n, sizeof(char *)) : NULL;
    for (jsize i = 0; i < n && s->connected_names; i++) {
        jstring name = (jstring) (*env)->GetObjectArrayElement(env, names, i);
        s->connected_names[s->n_connected_names++] = sor_jni_utf8(env, name);
        (*env)->DeleteLocalRef(env, name);
    }
}

/* ---- acquisition ---- */

GET(jint, getNumberOfAverages, s->averages)
GET(jdouble, getResolution, sor_time_to_km(s, s->sample_time) * 1000.0)
GET(jdouble, getDelta, sor_time_to_km(s, s->sample_time))
GET(jdouble, getRefractionIndex, s->ior)
GET(jdouble, getBackscatterCoefficient, s->backscatter)
GET(jdouble, getPulseWidth, s->pulse_width)
GET(jdouble, getAveragingTime, s->averaging_time)
GET(jdouble, getNominalWavelength, s->nominal_wavelength)
GET(jdouble, getActualWavelength, s->actual_wavelength)
GET(jdouble, getDistanceRange, s->acq_range > 0 ? sor_time_to_km(s, s->acq_range) : sor_max_length(s))
GET(jdouble, getSignalPowerDetected, s->signal_power)
GET(jdouble, getEventLossThreshold, s->loss_threshold)
GET(jdouble, getReflectanceThreshold, s->reflectance_threshold)
GET(jdouble, getEndOfFiberThreshold, s->eof_threshold)
GET(jdouble, getFiberLossThreshold, s->fiber_loss_threshold)
SET(jdouble, setRefractionIndex, sor_set_ior(s, v))
SET(jdouble, setBackscatterCoefficient, s->backscatter = v)
SET(jdouble, setEventLossThreshold, s->loss_threshold = v)
SET(jdouble, setReflectanceThreshold, s->reflectance_threshold = v)
SET(jdouble, setEndOfFiberThreshold, s->eof_threshold = v)

/* ---- span ---- */

GET(jint, getSpanBegin, s->span_begin)
GET(jint, getSpanEnd, s->span_end)
GET(jboolean, getSpanBeginIncludeEventLoss, s->span_begin_include != 0)
GET(jboolean, getSpanEndIncludeEventLoss, s->span_end_include != 0)
GET(jdouble, getSectionBegin, s->n_events ? sor_event_km(s, sor_span_begin_index(s)) : sor_min_length(s))
GET(jdouble, getSectionEnd, s->n_events ? sor_event_km(s, sor_span_end_index(s)) : sor_max_length(s))
SET(jint, setSpanBeginIndex, s->span_begin = clamp_event(s, v))
SET(jint, setSpanEndIndex, s->span_end = clamp_event(s, v))
SET(jboolean, setSpanBeginIncludeEventLoss, s->span_begin_include = v != 0)
SET(jboolean, setSpanEndIncludeEventLoss, s->span_end_include = v != 0)
SET(jdouble, setSpanCompensatedLoss, s->span_compensated_loss = v)

JNIEXPORT void J(setSpanBeginPosition)(ARGS, jdouble km) {
    DATA(VOID);
    int i = sor_nearest_event(s, km);
    s->span_begin = i < 0 ? 0 : i;
}

JNIEXPORT void J(setSpanEndPosition)(ARGS, jdouble km) {
    DATA(VOID);
    int i = sor_nearest_event(s, km);
    s->span_end = i < 0 ? 0 : s->n_events - 1 - i;
}

/* ---- summary ---- */

JNIEXPORT jdouble J(getLoss)(ARGS) {
    DATA(0);
    return too_few_events(env, s, 2) ? 0 : sor_span_loss(s);
}

JNIEXPORT jdouble J(getOrl)(ARGS) {
    DATA(0);
    return too_few_events(env, s, 1) ? 0 : s->orl;
}

JNIEXPORT jdouble J(getLength)(ARGS) {
    DATA(0);
    return too_few_events(env, s, 1) ? 0 : sor_event_km(s, s->n_events - 1);
}

/* ---- trace geometry and maths ---- */

GET(jdouble, getMinLength, sor_min_length(s))
GET(jdouble, getMaxLength, sor_max_length(s))
GET(jdouble, getMinLevel, sor_min_level(s))
GET(jdouble, getMaxLevel, sor_max_level(s))

JNIEXPORT jdouble J(lengthToLevel)(ARGS, jdouble km) {
    DATA(0);
    return sor_level_at(s, km);
}

JNIEXPORT jobject J(getMinMaxLevel)(ARGS, jdouble l, jdouble r) {
    DATA(NULL);
    double min, max;
    sor_min_max(s, l, r, &min, &max);
    return new_object(env, "com/selnovio/sor/SorInfo$MinMax", "(DD)V", min, max);
}

JNIEXPORT jdouble J(getReflectance)(ARGS, jdouble l, jdouble r) {
    DATA(0);
    return sor_reflectance(s, l, r);
}

JNIEXPORT jdoubleArray J(getApproximationLine)(ARGS, jdouble l, jdouble r) {
    DATA(NULL);
    double line[2];
    sor_lsa(s, l, r, &line[0], &line[1]);
    return doubles(env, line, 2);
}

JNIEXPORT jdoubleArray J(getEventParameters)(ARGS, jdouble pos, jdoubleArray markers) {
    DATA(NULL);
    if (!markers) {
        sor_jni_throw(env, "java/lang/NullPointerException", "markers");
        return NULL;
    }
    double m[4], out[3];
    (*env)->GetDoubleArrayRegion(env, markers, 0, 4, m);
    if ((*env)->ExceptionCheck(env)) return NULL;
    sor_event_parameters(s, pos, m, out);
    return doubles(env, out, 3);
}

/* ---- events ---- */

GET(jint, getEventsCount, s->n_events)
EVENT_GET(jint, getEventKindIndex, s->events[i].kind)
EVENT_GET(jdouble, getEventDistance, sor_event_km(s, i))
EVENT_GET(jdouble, getEventAttenuation, s->events[i].attenuation)
EVENT_GET(jboolean, getMergeEvent, s->events[i].merged != 0)
EVENT_GET(jint, getEventReflectanceTypeIndex, s->events[i].refl_type)
EVENT_GET(jdouble, getSectionDistance, sor_section_distance(s, i))
EVENT_GET(jobject, getSectionLoss, boxed(env, sor_section_loss(s, i)))
EVENT_GET(jobject, getEventCumulativeLoss, boxed(env, sor_cumulative_loss(s, i)))
EVENT_GET(jobject, getEventLoss, s->events[i].has_loss ? boxed(env, s->events[i].loss) : NULL)
EVENT_GET(jobject, getEventReflectance, s->events[i].has_reflectance ? boxed(env, s->events[i].reflectance) : NULL)

JNIEXPORT jobject J(getEventMarkers)(ARGS, jint i) {
    DATA(NULL);
    EVENT(i, NULL);
    const double *m = s->events[i].markers;
    return new_object(env, "com/selnovio/sor/SorInfo$EventMarkers", "(DDDD)V", sor_time_to_km(s, m[0]),
                      sor_time_to_km(s, m[1]), sor_time_to_km(s, m[2]), sor_time_to_km(s, m[3]));
}

JNIEXPORT void J(setLastEventKind)(ARGS, jint i) {
    DATA(VOID);
    EVENT(i, VOID);
    sor_event_set_last(s, i);
}

JNIEXPORT void J(setNoLastEventKind)(ARGS, jint i) {
    DATA(VOID);
    EVENT(i, VOID);
    sor_event_set_not_last(s, i);
}

JNIEXPORT void J(deleteEvent)(ARGS, jint i) {
    DATA(VOID);
    EVENT(i, VOID);
    sor_event_delete(s, i);
}

/* The callers pass the five positions as leftOuter, leftInner, centre, rightInner, rightOuter;
 * sor_event_place takes the median as the event, so either order works. */
JNIEXPORT void J(setEventDistanceAndMarkers)(ARGS, jint i, jdouble a, jdouble b, jdouble c, jdouble d, jdouble e) {
    DATA(VOID);
    EVENT(i, VOID);
    double km[5] = {a, b, c, d, e};
    sor_event_place(s, i, km);
}

JNIEXPORT void J(moveEvent)(ARGS, jint i, jdouble a, jdouble b, jdouble c, jdouble d, jdouble e) {
    DATA(VOID);
    EVENT(i, VOID);
    double km[5] = {a, b, c, d, e};
    sor_event_place(s, i, km);
}

static int cmp_double(const void *x, const void *y) {
    double a = *(const double *) x, b = *(const double *) y;
    return a < b ? -1 : a > b;
}

JNIEXPORT jint J(copyEvent)(ARGS, jint i, jdouble a, jdouble b, jdouble c, jdouble d, jdouble e) {
    DATA(-1);
    EVENT(i, -1);
    double km[5] = {a, b, c, d, e}, sorted[5] = {a, b, c, d, e};
    qsort(sorted, 5, sizeof(double), cmp_double);
    sor_event copy = s->events[i];
    copy.comment = NULL;
    copy.manual = 1;
    copy.merged = 0;
    copy.time = sor_km_to_time(s, sorted[2]);
    if (copy.kind == SOR_KIND_END || copy.kind == SOR_KIND_END_R || copy.kind == SOR_KIND_END_O)
        copy.kind = sor_event_reflective(&copy) ? SOR_KIND_REFLECTANCE : SOR_KIND_SPLICE_1;
    int k = sor_event_insert(s, &copy);
    return k < 0 ? -1 : sor_event_place(s, k, km);
}

JNIEXPORT jint J(addEvent)(ARGS, jdouble km, jboolean reflective) {
    DATA(-1);
    double res = sor_time_to_km(s, s->sample_time);
    double pulse = s->pulse_width * 1e-9 * 299792.458 / (s->ior > 0 ? s->ior : 1.0);
    double w = pulse * 1.5 > res * 3 ? pulse * 1.5 : res * 3;
    int next = 0;
    while (next < s->n_events && sor_event_km(s, next) <= km) next++;
    double lo = next > 0 ? sor_event_km(s, next - 1) : sor_min_length(s);
    double hi = next < s->n_events ? sor_event_km(s, next) : sor_max_length(s);
    double left = km - 10 * w > lo ? km - 10 * w : lo, right = km + 11 * w < hi ? km + 11 * w : hi;
    sor_event e = {0};
    e.time = sor_km_to_time(s, km);
    e.kind = reflective ? SOR_KIND_REFLECTANCE : SOR_KIND_SPLICE_1;
    e.manual = 1;
    int k = sor_event_insert(s, &e);
    if (k < 0) return -1;
    double m[5] = {left, km - w * 0.2 > left ? km - w * 0.2 : km, km, km + w < right ? km + w : km, right};
    k = sor_event_place(s, k, m);
    sor_event *ev = &s->events[k];
    ev->has_reflectance = reflective;
    if (reflective && ev->refl_type == SOR_REFL_TINY) ev->refl_type = SOR_REFL_NORMAL;
    if (!reflective) ev->refl_type = SOR_REFL_TINY;
    ev->kind = reflective ? SOR_KIND_REFLECTANCE : ev->loss < 0 ? SOR_KIND_SPLICE_2 : SOR_KIND_SPLICE_1;
    return k;
}
