/*
 * Stand-in for the OTDR module's engine (library "otdrmeasengine"): the natives of
 * OtdrMeasEngine.Native, answering for a simulated module in-process over whichever link the app
 * opens. The Wi-Fi link reaches the module at this machine (127.0.0.1, port 1500); the Bluetooth
 * and USB links are opened through the app's BluetoothPort and UsbPort. The module offers its
 * parameter lists, measures with progress (one averaged snapshot a second), live refresh and stop,
 * drives its light source and reports battery and input power (the light from the far end is the host's
 * knob, stubs.usb.OtdrUsbStandIn.setLight). Measured traces are SOR handles of
 * the SOR core; applyAutomaticAnalysis is the project's own analysis in the core (sor_analyse).
 */
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#include "module.h"
#include "otdr_link.h"
#include "sorcore.h"

#define N(name) JNICALL Java_com_selnovio_otdrmeasengine_OtdrMeasEngine_00024Native_##name
#define MODULE_PORT 1500
#define STEP_S 1.0
#define PATH_LEN 1024

enum { WAVELENGTH, DISTANCE_RANGE, PULSE_WIDTH, MEASUREMENT_TIME, RESOLUTION, IS_HIGH_RESOLUTION,
       IS_MEASUREMENT_LIMITED_BY_TIME, REFRACTIVE_INDEX, DISPERSION_INDEX, CMD, REFRESH_TIME };
enum { LINK_NONE, LINK_TCP, LINK_BLUETOOTH, LINK_USB };
static const char *const LINK_NAMES[] = {"none", "Wi-Fi", "Bluetooth", "USB"};
static const int LASERS[] = {1310, 0, 1550, 1}; /* light source: wavelength, laser index */

static struct {
    pthread_mutex_t lock;
    pthread_cond_t wake;
    int initialized;
    FILE *log;
    /* etc/engine.ini: fibre settings per wavelength; the user's edits of them */
    double ini_ior[MOD_WAVELENGTHS], ini_dispersion[MOD_WAVELENGTHS], backscatter[MOD_WAVELENGTHS];
    double ior[MOD_WAVELENGTHS], dispersion[MOD_WAVELENGTHS];
    /* link */
    int link;
    double connected_at;
    char error[256];
    /* settings */
    int wl, range, pulse, time, res, refresh, high_res, limited_by_time;
    int laser;
    int pon[5], lmax_m, scan_full;
    double probe_km[MOD_WAVELENGTHS];
    /* the running measurement */
    int measuring, live, finished, steps;
    mod_setup setup;
    double target_s, started, averaged_s;
    uint64_t seed;
    double light_dbm; /* light arriving at the port from the far end; NaN: a dark fibre */
} g = {.lock = PTHREAD_MUTEX_INITIALIZER, .laser = -1, .light_dbm = NAN};

static pthread_once_t once = PTHREAD_ONCE_INIT;

static void init_wake(void) {
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&g.wake, &attr);
    pthread_condattr_destroy(&attr);
}

static double now_s(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (double) t.tv_sec + t.tv_nsec / 1e9;
}

static void lock(void) {
    pthread_once(&once, init_wake);
    pthread_mutex_lock(&g.lock);
}

static void unlock(void) { pthread_mutex_unlock(&g.lock); }

/* One line to reflect.log, the engine log the app shows after a failure. */
static void log_line(const char *fmt, ...) {
    if (!g.log) return;
    time_t t = time(NULL);
    char stamp[32];
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime(&t));
    fprintf(g.log, "%s ", stamp);
    va_list args;
    va_start(args, fmt);
    vfprintf(g.log, fmt, args);
    va_end(args);
    fputc('\n', g.log);
    fflush(g.log);
}

static void fail(const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    vsnprintf(g.error, sizeof g.error, fmt, args);
    va_end(args);
    log_line("error: %s", g.error);
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg) { sor_jni_throw(env, cls, msg); }

/* Throws (and returns 1) unless the module is connected; call with the lock held. */
static int not_connected(JNIEnv *env) {
    if (g.link != LINK_NONE) return 0;
    throw_new(env, "java/lang/Exception", g.initialized ? "OTDR is not connected" : "measurement engine is not initialised");
    return 1;
}

static void reset_settings(void) {
    g.wl = 0, g.range = 4, g.pulse = 3, g.time = 1, g.res = 0, g.refresh = 0, g.high_res = 0, g.limited_by_time = 1;
    memcpy(g.ior, g.ini_ior, sizeof g.ior);
    memcpy(g.dispersion, g.ini_dispersion, sizeof g.dispersion);
    g.lmax_m = 0;
    memset(g.pon, 0, sizeof g.pon);
}

/* Keeps the pulse and resolution inside what the wavelength and range allow. */
static void clamp_settings(void) {
    int pulses = mod_pulse_count(g.wl, g.range);
    double list[MOD_RESOLUTIONS];
    int resolutions = mod_resolutions(g.range, list);
    if (g.pulse >= pulses) g.pulse = pulses - 1;
    if (g.res > resolutions) g.res = resolutions;
}

static mod_setup current_setup(int wl) {
    mod_setup m = {wl, g.range, g.pulse, g.res, g.high_res, g.ior[wl], g.backscatter[wl]};
    int pulses = mod_pulse_count(wl, g.range);
    if (m.pulse >= pulses) m.pulse = pulses - 1;
    return m;
}

static int read_settings(const char *etc, char *err, size_t errlen) {
    char path[PATH_LEN];
    snprintf(path, sizeof path, "%s/engine.ini", etc);
    FILE *f = fopen(path, "r");
    if (!f) {
        snprintf(err, errlen, "cannot read %s (%s)", path, strerror(errno));
        return 0;
    }
    memset(g.ini_ior, 0, sizeof g.ini_ior);
    char line[256];
    int wl = -1;
    while (fgets(line, sizeof line, f)) {
        char *p = line + strspn(line, " \t"), key[64];
        double value;
        int nm;
        if (sscanf(p, "[%d]", &nm) == 1) {
            wl = -1;
            for (int k = 0; k < MOD_WAVELENGTHS; k++)
                if (mod_wavelength_nm[k] == nm) wl = k;
        } else if (wl >= 0 && sscanf(p, "%63[a-z] = %lf", key, &value) == 2) {
            if (!strcmp(key, "ior")) g.ini_ior[wl] = value;
            else if (!strcmp(key, "dispersion")) g.ini_dispersion[wl] = value;
            else if (!strcmp(key, "backscatter")) g.backscatter[wl] = value;
        }
    }
    fclose(f);
    for (int k = 0; k < MOD_WAVELENGTHS; k++)
        if (g.ini_ior[k] <= 1 || g.backscatter[k] >= 0) {
            snprintf(err, errlen, "%s holds no settings for %d nm", path, mod_wavelength_nm[k]);
            return 0;
        }
    return 1;
}

/* ---- life cycle ---- */

JNIEXPORT void N(initLibrary)(JNIEnv *env, jclass cls, jstring log_dir, jstring lib_dir, jstring etc_dir) {
    (void) cls, (void) lib_dir;
    char *logs = sor_jni_utf8(env, log_dir), *etc = sor_jni_utf8(env, etc_dir), err[PATH_LEN + 64];
    lock();
    if (logs) {
        char path[PATH_LEN];
        mkdir(logs, 0775);
        snprintf(path, sizeof path, "%s/reflect.log", logs);
        if (g.log) fclose(g.log);
        g.log = fopen(path, "a");
    }
    int ok = etc && read_settings(etc, err, sizeof err);
    if (ok) {
        reset_settings();
        g.initialized = 1;
        log_line("engine started, settings from %s", etc);
    } else {
        if (!etc) snprintf(err, sizeof err, "no etc folder given");
        fail("%s", err);
    }
    unlock();
    free(logs), free(etc);
    if (!ok) throw_new(env, "java/lang/Exception", err);
}

JNIEXPORT void N(reinitIITLibrary)(JNIEnv *env, jclass cls) {
    (void) cls;
    lock();
    int ok = g.initialized;
    if (ok) {
        reset_settings();
        log_line("engine reinitialised");
    }
    unlock();
    if (!ok) throw_new(env, "java/lang/Exception", "measurement engine is not initialised");
}

/* ---- link ---- */

static void close_link(JNIEnv *env) {
    if (g.link == LINK_NONE) return;
    if (g.link == LINK_BLUETOOTH) otdr_bt_close(env);
    if (g.link == LINK_USB) otdr_usb_close(env);
    log_line("disconnected (%s)", LINK_NAMES[g.link]);
    g.link = LINK_NONE;
    g.measuring = 0;
    g.laser = -1;
    pthread_cond_broadcast(&g.wake);
}

static int is_this_machine(const char *host) {
    return !strncmp(host, "127.", 4) || !strcmp(host, "localhost") || !strcmp(host, "::1");
}

static jboolean open_link(JNIEnv *env, int link, jstring target, int port) {
    char *to = sor_jni_utf8(env, target), err[256] = "";
    if (!to) {
        if (!(*env)->ExceptionCheck(env)) throw_new(env, "java/lang/NullPointerException", "address");
        return JNI_FALSE;
    }
    lock();
    close_link(env);
    int ok = g.initialized;
    if (!ok) snprintf(err, sizeof err, "measurement engine is not initialised");
    else if (link == LINK_TCP) {
        ok = is_this_machine(to) && port == MODULE_PORT;
        if (!ok) snprintf(err, sizeof err, "no OTDR answers at %s:%d", to, port);
    } else if (link == LINK_BLUETOOTH) {
        ok = otdr_bt_open(env, to, err, sizeof err);
    } else {
        ok = otdr_usb_open(env, to, err, sizeof err);
    }
    if (ok) {
        g.link = link;
        g.connected_at = now_s();
        g.error[0] = 0;
        log_line("connected over %s to %s%s%.0d", LINK_NAMES[link], to, port ? ":" : "", port);
    } else {
        fail("connecting over %s: %s", LINK_NAMES[link], err);
    }
    unlock();
    free(to);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean N(connectOtdrByTcp)(JNIEnv *env, jclass cls, jstring ip, jint port, jstring ini) {
    (void) cls, (void) ini;
    return open_link(env, LINK_TCP, ip, port);
}

JNIEXPORT jboolean N(connectOtdrByBluetooth)(JNIEnv *env, jclass cls, jstring mac) {
    (void) cls;
    return open_link(env, LINK_BLUETOOTH, mac, 0);
}

JNIEXPORT jboolean N(connectOtdrByUsb)(JNIEnv *env, jclass cls, jstring device) {
    (void) cls;
    return open_link(env, LINK_USB, device, 0);
}

JNIEXPORT void N(disconnectOtdr)(JNIEnv *env, jclass cls) {
    (void) cls;
    lock();
    close_link(env);
    unlock();
}

JNIEXPORT jstring N(getLastOtdrError)(JNIEnv *env, jclass cls) {
    (void) cls;
    lock();
    char copy[sizeof g.error];
    memcpy(copy, g.error, sizeof copy);
    unlock();
    return sor_jni_string(env, copy);
}

JNIEXPORT jstring N(checkConnectionQuality)(JNIEnv *env, jclass cls, jint wavelength) {
    (void) cls, (void) wavelength;
    lock();
    int connected = g.link != LINK_NONE;
    unlock();
    /* the front connector of the simulated link is clean */
    return sor_jni_string(env, connected ? "" : "OTDR is not connected");
}

JNIEXPORT jboolean N(isLinkMapOptionEnabled)(JNIEnv *env, jclass cls) {
    (void) env, (void) cls;
    return JNI_TRUE;
}

/* ---- identity ---- */

static jstring identity(JNIEnv *env, const char *value, int throws) {
    lock();
    int connected = g.link != LINK_NONE;
    unlock();
    if (connected) return sor_jni_string(env, value);
    if (throws) throw_new(env, "java/lang/Exception", "OTDR is not connected");
    return throws ? NULL : sor_jni_string(env, "");
}

JNIEXPORT jstring N(getOtdrMainframeId)(JNIEnv *env, jclass cls) { (void) cls; return identity(env, "OTDR SimBox", 1); }
JNIEXPORT jstring N(getOtdrMainframeSerialNumber)(JNIEnv *env, jclass cls) { (void) cls; return identity(env, "10417", 1); }
JNIEXPORT jstring N(getOtdrOpticalModuleSerialNumber)(JNIEnv *env, jclass cls) { (void) cls; return identity(env, "M2093", 1); }
JNIEXPORT jstring N(getDeviceSerialNumber)(JNIEnv *env, jclass cls) { (void) cls; return identity(env, "10417", 0); }

/* ---- parameters ---- */

static int ordinal(JNIEnv *env, jobject parameter) {
    if (!parameter) {
        throw_new(env, "java/lang/NullPointerException", "parameter");
        return -1;
    }
    jclass c = (*env)->GetObjectClass(env, parameter);
    jmethodID m = (*env)->GetMethodID(env, c, "ordinal", "()I");
    return m ? (*env)->CallIntMethod(env, parameter, m) : -1;
}

static void mm_ss(char *out, size_t len, int seconds) { snprintf(out, len, "%02d:%02d", seconds / 60, seconds % 60); }

/* The list of a parameter at the current settings into out (64-char entries); -1 for a parameter
 * that has no list. Call with the lock held. */
static int list_of(int p, char out[][64]) {
    int n = 0;
    double res[MOD_RESOLUTIONS];
    switch (p) {
    case WAVELENGTH:
        for (; n < MOD_WAVELENGTHS; n++) snprintf(out[n], 64, "%d", mod_wavelength_nm[n]);
        return n;
    case DISTANCE_RANGE:
        for (; n < MOD_RANGES; n++) snprintf(out[n], 64, "%g", mod_range_km[n]);
        return n;
    case PULSE_WIDTH:
        for (int count = mod_pulse_count(g.wl, g.range); n < count; n++) snprintf(out[n], 64, "%d", mod_pulse_ns[n]);
        return n;
    case MEASUREMENT_TIME:
        for (; n < MOD_TIMES; n++) mm_ss(out[n], 64, mod_time_s[n]);
        return n;
    case REFRESH_TIME:
        for (; n < MOD_REFRESH_TIMES; n++) mm_ss(out[n], 64, mod_refresh_s[n]);
        return n;
    case RESOLUTION:
        snprintf(out[n++], 64, "Auto");
        for (int k = 0, count = mod_resolutions(g.range, res); k < count; k++) snprintf(out[n++], 64, "%g", res[k]);
        return n;
    default:
        return -1;
    }
}

static int *selected_index(int p) {
    switch (p) {
    case WAVELENGTH: return &g.wl;
    case DISTANCE_RANGE: return &g.range;
    case PULSE_WIDTH: return &g.pulse;
    case MEASUREMENT_TIME: return &g.time;
    case RESOLUTION: return &g.res;
    case REFRESH_TIME: return &g.refresh;
    default: return NULL;
    }
}

static int *flag(int p) {
    return p == IS_HIGH_RESOLUTION ? &g.high_res : p == IS_MEASUREMENT_LIMITED_BY_TIME ? &g.limited_by_time : NULL;
}

JNIEXPORT jobjectArray N(getOtdrAvailableMeasurementParameters)(JNIEnv *env, jclass cls, jobject parameter) {
    (void) cls;
    int p = ordinal(env, parameter);
    if (p < 0) return NULL;
    char list[MOD_PULSES + MOD_RANGES][64];
    lock();
    int n = not_connected(env) ? -2 : list_of(p, list);
    unlock();
    if (n == -2) return NULL;
    if (n < 0) {
        throw_new(env, "java/lang/IllegalArgumentException", "the parameter has no list of values");
        return NULL;
    }
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jobjectArray out = string ? (*env)->NewObjectArray(env, n, string, NULL) : NULL;
    for (int k = 0; out && k < n; k++) {
        jstring item = sor_jni_string(env, list[k]);
        (*env)->SetObjectArrayElement(env, out, k, item);
        (*env)->DeleteLocalRef(env, item);
    }
    return out;
}

JNIEXPORT jint N(getOtdrSelectedMeasurementParameterIndex)(JNIEnv *env, jclass cls, jobject parameter) {
    (void) cls;
    int p = ordinal(env, parameter);
    if (p < 0) return 0;
    lock();
    int *index = selected_index(p), value = index ? *index : 0, bad = not_connected(env);
    unlock();
    if (!bad && !index) throw_new(env, "java/lang/IllegalArgumentException", "the parameter has no index");
    return value;
}

JNIEXPORT void N(setOtdrSelectedMeasurementParameterIndex)(JNIEnv *env, jclass cls, jobject parameter, jint value) {
    (void) cls;
    char list[MOD_PULSES + MOD_RANGES][64];
    int p = ordinal(env, parameter);
    if (p < 0) return;
    lock();
    int *index = selected_index(p);
    const char *problem = NULL;
    if (not_connected(env)) {
        unlock();
        return;
    }
    if (!index) problem = "the parameter has no index";
    else if (g.measuring) problem = "a measurement is running";
    else if (value < 0) problem = "negative index";
    if (!problem) {
        /* an index past the list takes its last entry: lists shrink with wavelength and range */
        int n = list_of(p, list);
        *index = value < n ? value : n - 1;
        if (p == WAVELENGTH || p == DISTANCE_RANGE) clamp_settings();
    }
    unlock();
    if (problem) throw_new(env, value < 0 ? "java/lang/IndexOutOfBoundsException" : "java/lang/Exception", problem);
}

JNIEXPORT jboolean N(getOtdrSelectedMeasurementParameterBooleanValue)(JNIEnv *env, jclass cls, jobject parameter) {
    (void) cls;
    int p = ordinal(env, parameter);
    if (p < 0) return JNI_FALSE;
    lock();
    int *f = flag(p), value = f ? *f : 0, bad = not_connected(env);
    unlock();
    if (!bad && !f) throw_new(env, "java/lang/IllegalArgumentException", "the parameter is not a flag");
    return value ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void N(setOtdrSelectedMeasurementParameterBooleanValue)(JNIEnv *env, jclass cls, jobject parameter, jboolean value) {
    (void) cls;
    int p = ordinal(env, parameter);
    if (p < 0) return;
    lock();
    int *f = flag(p), bad = not_connected(env);
    if (f && !bad) *f = value != 0;
    unlock();
    if (!bad && !f) throw_new(env, "java/lang/IllegalArgumentException", "the parameter is not a flag");
}

JNIEXPORT jstring N(getOtdrSelectedMeasurementParameterStringValue)(JNIEnv *env, jclass cls, jobject parameter) {
    (void) cls;
    char list[MOD_PULSES + MOD_RANGES][64], value[64] = "";
    int p = ordinal(env, parameter);
    if (p < 0) return NULL;
    lock();
    int bad = not_connected(env), known = 1;
    if (!bad) {
        if (p == REFRACTIVE_INDEX) snprintf(value, sizeof value, "%.5f", g.ior[g.wl]);
        else if (p == DISPERSION_INDEX) snprintf(value, sizeof value, "%.2f", g.dispersion[g.wl]);
        else if (p == CMD) snprintf(value, sizeof value, "%s", mod_wavelength_cmd[g.wl]);
        else if (selected_index(p) && list_of(p, list) > 0) snprintf(value, sizeof value, "%s", list[*selected_index(p)]);
        else known = 0;
    }
    unlock();
    if (bad) return NULL;
    if (!known) {
        throw_new(env, "java/lang/IllegalArgumentException", "the parameter has no text value");
        return NULL;
    }
    return sor_jni_string(env, value);
}

JNIEXPORT void N(setOtdrSelectedMeasurementParameterIntValue)(JNIEnv *env, jclass cls, jobject parameter, jint value) {
    (void) cls;
    int p = ordinal(env, parameter);
    if (p < 0) return;
    const char *problem = NULL;
    lock();
    if (not_connected(env)) {
        unlock();
        return;
    }
    if (p == REFRACTIVE_INDEX) {
        /* the group index arrives times 100000 */
        if (value < 130000 || value > 170000) problem = "refractive index out of range";
        else g.ior[g.wl] = value / 100000.0;
    } else if (p == DISPERSION_INDEX) {
        g.dispersion[g.wl] = value / 100.0; /* times 100 */
    } else {
        problem = "the parameter takes no number";
    }
    unlock();
    if (problem) throw_new(env, "java/lang/IllegalArgumentException", problem);
}

/* ---- automatic settings and link scan ---- */

/* Length of the connected fibre at a wavelength (km): the end a quick long-pulse shot finds. */
static double fibre_km(int wl) {
    if (g.probe_km[wl] > 0) return g.probe_km[wl];
    mod_setup m = {wl, MOD_RANGES - 1, 8, 0, 0, g.ior[wl], g.backscatter[wl]};
    double km = mod_range_km[MOD_RANGES - 1];
    sor_data *s = mod_trace(&m, mod_shots_per_second(m.range), 1, ++g.seed);
    if (s && sor_analyse(s) > 1) {
        int last = s->events[s->n_events - 1].kind;
        if (last == SOR_KIND_END_R || last == SOR_KIND_END_O) km = sor_event_km(s, s->n_events - 1);
    }
    sor_free(s);
    return g.probe_km[wl] = km;
}

static int pulse_index(int ns) {
    int k = 0;
    while (k + 1 < MOD_PULSES && mod_pulse_ns[k] < ns) k++;
    return k;
}

/* Range and pulse for a fibre length; the resolution goes to automatic. */
static void choose_for_length(double km, int pulse_shift) {
    static const double UP_TO_KM[] = {1, 5, 15, 30, 60, 100};
    static const int PULSE_NS[] = {10, 30, 100, 300, 1000, 3000, 10000};
    int r = 0;
    while (r + 1 < MOD_RANGES && mod_range_km[r] < 1.3 * km) r++;
    int k = 0;
    while (k < 6 && km > UP_TO_KM[k]) k++;
    g.range = r;
    g.pulse = pulse_index(PULSE_NS[k]) + pulse_shift;
    if (g.pulse < 0) g.pulse = 0;
    g.res = 0;
    clamp_settings();
}

JNIEXPORT jobject N(selectParametersAutomatically)(JNIEnv *env, jclass cls) {
    (void) cls;
    lock();
    const char *result = "FAIL";
    if (g.link != LINK_NONE && !g.measuring) {
        double km = fibre_km(g.wl);
        result = km < 0.05 ? "NO_FIBER" : "SUCCESS";
        if (km >= 0.05) choose_for_length(km, 0);
        log_line("automatic settings: fibre %.3f km, range %g km, pulse %d ns", km, mod_range_km[g.range], mod_pulse_ns[g.pulse]);
    }
    unlock();
    const char *name = "com/selnovio/otdrmeasengine/OtdrMeasEngine$SettingAutomaticParametersResult";
    jclass c = (*env)->FindClass(env, name);
    if (!c) return NULL;
    char sig[128];
    snprintf(sig, sizeof sig, "L%s;", name);
    jfieldID f = (*env)->GetStaticFieldID(env, c, result, sig);
    return f ? (*env)->GetStaticObjectField(env, c, f) : NULL;
}

JNIEXPORT jint N(obtainLinkScanParametersSets)(JNIEnv *env, jclass cls, jboolean full) {
    (void) env, (void) cls;
    lock();
    g.scan_full = full != 0;
    unlock();
    /* Auto: one set fitted to the fibre; V-Scout: short, fitted and long pulses for the link map */
    return full ? 1 : 3;
}

JNIEXPORT jint N(applyLinkScanParameterSet)(JNIEnv *env, jclass cls, jint set) {
    (void) env, (void) cls;
    lock();
    int skip = g.link == LINK_NONE || g.measuring || set < 0 || set >= (g.scan_full ? 1 : 3);
    if (!skip) {
        double km = g.lmax_m > 0 ? g.lmax_m / 1000.0 : fibre_km(g.wl);
        if (g.scan_full || set == 1) choose_for_length(km, 0);
        else if (set == 0) choose_for_length(km, -3);
        else if (km < 20) skip = 1; /* the long pulse adds nothing on a short link */
        else choose_for_length(km, 3);
        if (!skip) log_line("link scan set %d: range %g km, pulse %d ns", set, mod_range_km[g.range], mod_pulse_ns[g.pulse]);
    }
    unlock();
    return skip ? 1 : 0;
}

JNIEXPORT jint N(getLMaxWive)(JNIEnv *env, jclass cls, jint wavelength) {
    (void) env, (void) cls;
    lock();
    int m = g.link != LINK_NONE && wavelength >= 0 && wavelength < MOD_WAVELENGTHS ? (int) (fibre_km(wavelength) * 1000) : 0;
    unlock();
    return m;
}

JNIEXPORT void N(setLMaxWive)(JNIEnv *env, jclass cls, jint metres) {
    (void) env, (void) cls;
    lock();
    g.lmax_m = metres;
    unlock();
}

/* ---- PON ---- */

JNIEXPORT void N(applyPonSplitterRatio)(JNIEnv *env, jclass cls, jint type, jint in1, jint out1, jint in2, jint out2) {
    (void) env, (void) cls;
    lock();
    int pon[5] = {type, in1, out1, in2, out2};
    memcpy(g.pon, pon, sizeof pon);
    unlock();
}

/* PON type and splitters into the trace, in the order the app passes them. */
JNIEXPORT void N(writePonParameters)(JNIEnv *env, jclass cls, jobject handle, jint type, jint in1, jint out1, jint in2, jint out2) {
    (void) cls;
    sor_data *s = sor_jni_data(env, handle);
    if (!s) return;
    s->pon_type = type;
    s->splitter1_in = in1, s->splitter1_out = out1;
    s->splitter2_in = in2, s->splitter2_out = out2;
}

/* ---- measuring ---- */

JNIEXPORT void N(measureInit)(JNIEnv *env, jclass cls, jboolean auto_refresh) {
    (void) cls;
    lock();
    if (!not_connected(env)) {
        g.laser = -1;
        g.setup = current_setup(g.wl);
        g.live = auto_refresh != 0;
        g.target_s = g.live ? mod_refresh_s[g.refresh] : mod_time_s[g.time];
        g.started = now_s();
        g.steps = 0;
        g.finished = 0;
        g.averaged_s = 0;
        g.measuring = 1;
        pthread_cond_broadcast(&g.wake);
        log_line("%s: %d nm, range %g km, pulse %d ns, resolution %g m, %g s", g.live ? "live" : "averaging",
                 mod_wavelength_nm[g.setup.wl], mod_range_km[g.setup.range], mod_pulse_ns[g.setup.pulse],
                 mod_resolution_m(&g.setup), g.target_s);
    }
    unlock();
}

static jobject trace_handle(JNIEnv *env, const mod_setup *m, double averaged_s, double reported_s, uint64_t seed, int analyse) {
    sor_data *s = mod_trace(m, mod_shots_per_second(m->range) * averaged_s, reported_s, seed);
    if (!s) {
        throw_new(env, "java/lang/OutOfMemoryError", "trace");
        return NULL;
    }
    if (analyse) sor_analyse(s);
    jobject h = sor_jni_new_handle(env, s);
    if (!h) sor_free(s);
    return h;
}

/* Waits a second of averaging (a live refresh) and gives the trace so far; NULL once the averaging
 * time is done. The first trace tells the averaging time. */
JNIEXPORT jobject N(measureStep)(JNIEnv *env, jclass cls) {
    (void) cls;
    lock();
    if (not_connected(env)) {
        unlock();
        return NULL;
    }
    if (!g.measuring || g.finished) {
        g.measuring = 0;
        g.finished = 0;
        unlock();
        return NULL;
    }
    double due = g.live ? g.started + (g.steps + 1) * g.target_s : g.started + fmin(g.target_s, (g.steps + 1) * STEP_S);
    int steps = g.steps;
    while (g.measuring && g.steps == steps && g.link != LINK_NONE && now_s() < due) {
        struct timespec t;
        t.tv_sec = (time_t) due;
        t.tv_nsec = (long) ((due - (double) t.tv_sec) * 1e9);
        pthread_cond_timedwait(&g.wake, &g.lock, &t);
    }
    if (g.link == LINK_NONE) {
        g.measuring = 0;
        unlock();
        throw_new(env, "java/lang/Exception", "connection to the OTDR was lost");
        return NULL;
    }
    if (!g.measuring || g.steps != steps) { /* stopped or restarted meanwhile */
        unlock();
        return NULL;
    }
    g.steps++;
    double averaged = g.live ? g.target_s : fmin(g.target_s, g.steps * STEP_S);
    if (!g.live && averaged >= g.target_s) g.finished = 1;
    g.averaged_s = averaged;
    mod_setup m = g.setup;
    double reported = g.target_s;
    uint64_t seed = ++g.seed;
    unlock();
    return trace_handle(env, &m, averaged, reported, seed, 0);
}

/* Stops the measurement and gives what was averaged until now; with params the trace comes with
 * its events found by the analysis. */
JNIEXPORT jobject N(measureStop)(JNIEnv *env, jclass cls, jboolean with_params) {
    (void) cls;
    lock();
    int had = g.measuring || g.finished;
    double averaged = g.live ? g.target_s : fmin(g.target_s, fmax(g.averaged_s, now_s() - g.started));
    mod_setup m = g.setup;
    uint64_t seed = ++g.seed;
    if (had) log_line("stopped after %.1f s", averaged);
    g.measuring = 0;
    g.finished = 0;
    pthread_cond_broadcast(&g.wake);
    unlock();
    if (!had) return NULL;
    return trace_handle(env, &m, averaged > 0.1 ? averaged : 0.1, averaged, seed, with_params != 0);
}

JNIEXPORT jobject N(measure)(JNIEnv *env, jclass cls) {
    N(measureInit)(env, cls, JNI_FALSE);
    jobject last = NULL;
    while (!(*env)->ExceptionCheck(env)) {
        jobject step = N(measureStep)(env, cls);
        if (!step) break;
        if (last) (*env)->DeleteLocalRef(env, last);
        last = step;
    }
    return (*env)->ExceptionCheck(env) ? NULL : last;
}

JNIEXPORT void N(applyAutomaticAnalysis)(JNIEnv *env, jclass cls, jobject handle) {
    (void) cls;
    sor_data *s = sor_jni_data(env, handle);
    if (s) sor_analyse(s);
}

/* ---- light source, battery, input power ---- */

JNIEXPORT jintArray N(getLasersParam)(JNIEnv *env, jclass cls) {
    (void) cls;
    int n = sizeof LASERS / sizeof LASERS[0];
    jintArray out = (*env)->NewIntArray(env, n);
    if (out) (*env)->SetIntArrayRegion(env, out, 0, n, (const jint *) LASERS);
    return out;
}

JNIEXPORT jint N(setLaser)(JNIEnv *env, jclass cls, jint laser, jlong modulation) {
    (void) env, (void) cls;
    lock();
    int ok = g.link != LINK_NONE && !g.measuring && (laser == LASERS[1] || laser == LASERS[3]);
    if (ok) {
        g.laser = laser;
        log_line("light source: laser %d on, %s", laser, modulation ? "modulated" : "continuous");
    }
    unlock();
    return ok ? 0 : -1;
}

JNIEXPORT jint N(disableLasers)(JNIEnv *env, jclass cls) {
    (void) env, (void) cls;
    lock();
    if (g.laser >= 0) log_line("light source off");
    g.laser = -1;
    unlock();
    return 0;
}

JNIEXPORT jdouble N(getBattr)(JNIEnv *env, jclass cls) {
    (void) cls;
    lock();
    int bad = not_connected(env);
    /* a full charge lasts ten hours; measuring and the light source draw more */
    double left = 0.93 - (now_s() - g.connected_at) / 36000.0 * (g.measuring || g.laser >= 0 ? 2 : 1);
    unlock();
    return bad ? 0 : left < 0.05 ? 0.05 : left;
}

JNIEXPORT jdouble N(readInputPower)(JNIEnv *env, jclass cls) {
    (void) cls;
    lock();
    int bad = not_connected(env), busy = !bad && g.measuring;
    uint64_t seed = ++g.seed;
    unlock();
    if (busy) throw_new(env, "java/lang/NullPointerException", "no input power reading while measuring");
    if (bad || busy) return 0;
    /* the detector reads the light from the far end over its own noise (-62 dBm) */
    double noise_mw = pow(10.0, (-62.0 + (double) (seed % 7) * 0.1) / 10.0);
    return 10.0 * log10(noise_mw + (isnan(g.light_dbm) ? 0 : pow(10.0, g.light_dbm / 10.0)));
}

/* The host's knob (stubs.usb.OtdrUsbStandIn.setLight): light arriving at the port, in dBm; NaN for none. */
JNIEXPORT void JNICALL Java_stubs_usb_OtdrUsbStandIn_setLight(JNIEnv *env, jclass cls, jdouble dbm) {
    (void) env, (void) cls;
    lock();
    g.light_dbm = dbm;
    unlock();
}
