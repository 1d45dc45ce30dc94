/*
 * Stand-in for the FX power meter engine (the natives of
 * com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.Native). The meter is simulated in-process:
 * a -20 dBm source reaches its port through a link whose loss depends on the wavelength, and each
 * reading drifts a little around that level. The USB or Bluetooth link to the meter is opened and
 * closed through the app's UsbPort / BluetoothPort, by the transport libraries id_usbAndroid and
 * id_btAndroid. The meter keeps the last reading of a wavelength when the user moves on (another
 * wavelength or mode, or disconnect) and downloads what it keeps as the JSON of OpmParser.
 */
#include "otdr_link.h"

#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NATIVE(name) JNICALL Java_com_selnovio_powermeter_FXSeriesPowerMeter_OpmEngine_00024Native_##name

enum { LINK_NONE, LINK_USB, LINK_BT };
enum { MODE_PM, MODE_ORL, MODE_LS, MODES };
#define SOURCE_DBM (-20.0)
#define MIN_POWER_DBM (-70.0)
#define MEMORY 1000

static const char *const mode_names[MODES] = {"PM", "ORL", "LS"};
static const int pm_wavelengths[] = {850, 1300, 1310, 1490, 1550, 1625};
static const double pm_link_loss[] = {2.60, 0.95, 0.90, 0.62, 0.55, 0.71};
static const int two_wavelengths[] = {1310, 1550};
#define PM_WLS ((int) (sizeof pm_wavelengths / sizeof pm_wavelengths[0]))

typedef struct {
    time_t time;
    int wavelength;
    double power;
    double reference;
} record;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int link;
    int module_serial;
    int mode;
    int wl_index;
    unsigned long readings;
    int has_last; /* a reading was taken at the current wavelength and is not yet kept */
    record last;
    double reference[PM_WLS]; /* per PM wavelength; the source level until setReferenceLevel */
    int references_set;
    record memory[MEMORY];
    int kept; /* records in memory (the oldest is dropped beyond MEMORY) */
} m;

static void throw_exception(JNIEnv *env, const char *message) {
    jclass c = (*env)->FindClass(env, "java/lang/Exception");
    if (c) (*env)->ThrowNew(env, c, message);
}

static int wavelengths_num(void) {
    return m.mode == MODE_PM ? PM_WLS : 2;
}

static int wavelength_at(int i) {
    if (i < 0 || i >= wavelengths_num()) return 0;
    return m.mode == MODE_PM ? pm_wavelengths[i] : two_wavelengths[i];
}

static int pm_index(int wavelength) {
    for (int i = 0; i < PM_WLS; i++)
        if (pm_wavelengths[i] == wavelength) return i;
    return -1;
}

/* Keeps the reading taken at the wavelength being left, as the meter's memory does. */
static void keep_last(void) {
    if (!m.has_last) return;
    if (m.kept == MEMORY) {
        memmove(m.memory, m.memory + 1, (MEMORY - 1) * sizeof(record));
        m.kept--;
    }
    m.memory[m.kept++] = m.last;
    m.has_last = 0;
}

static void log_line(JNIEnv *env, jstring log_file, const char *what, const char *to) {
    const char *path = log_file ? (*env)->GetStringUTFChars(env, log_file, NULL) : NULL;
    FILE *f = path ? fopen(path, "a") : NULL;
    if (f) {
        fprintf(f, "opmengine: %s %s\n", what, to);
        fclose(f);
    }
    if (path) (*env)->ReleaseStringUTFChars(env, log_file, path);
}

static void connect(JNIEnv *env, jstring log_file, jstring address, int link) {
    const char *to = address ? (*env)->GetStringUTFChars(env, address, NULL) : NULL;
    char err[256] = "no power meter";
    int ok = 0;
    pthread_mutex_lock(&lock);
    if (m.link == LINK_USB) otdr_usb_close(env);
    if (m.link == LINK_BT) otdr_bt_close(env);
    m.link = LINK_NONE;
    if (to && *to) {
        ok = link == LINK_USB ? otdr_usb_open(env, to, err, sizeof err) : otdr_bt_open(env, to, err, sizeof err);
    }
    if (ok) {
        unsigned serial = 5381;
        for (const char *p = to; *p; p++) serial = serial * 33 + (unsigned char) *p;
        m.link = link;
        m.module_serial = 10000 + (int) (serial % 90000);
        m.mode = MODE_PM;
        m.wl_index = 0;
        m.has_last = 0;
        if (!m.references_set)
            for (int i = 0; i < PM_WLS; i++) m.reference[i] = SOURCE_DBM;
        m.references_set = 1;
    }
    pthread_mutex_unlock(&lock);
    log_line(env, log_file, ok ? "connected to" : "failed to connect to", to ? to : "");
    if (to) (*env)->ReleaseStringUTFChars(env, address, to);
    if (!ok) throw_exception(env, err);
}

JNIEXPORT void NATIVE(connectOpmByUsb)(JNIEnv *env, jclass cls, jstring lib_dir, jstring res_dir, jstring log_file,
                                       jstring usb_device_name, jboolean fx80) {
    connect(env, log_file, usb_device_name, LINK_USB);
}

JNIEXPORT void NATIVE(connectOpmByBluetooth)(JNIEnv *env, jclass cls, jstring lib_dir, jstring res_dir,
                                             jstring log_file, jstring address) {
    connect(env, log_file, address, LINK_BT);
}

JNIEXPORT void NATIVE(disconnected)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    keep_last();
    if (m.link == LINK_USB) otdr_usb_close(env);
    if (m.link == LINK_BT) otdr_bt_close(env);
    m.link = LINK_NONE;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean NATIVE(isInitPowerMeter)(JNIEnv *env, jclass cls) {
    return m.link != LINK_NONE;
}

/* Dark calibration: the drift starts over. */
JNIEXPORT void NATIVE(calibrate)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    m.readings = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jdouble NATIVE(readPower)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (m.link == LINK_NONE) {
        pthread_mutex_unlock(&lock);
        throw_exception(env, "power meter not connected");
        return 0;
    }
    int wavelength = wavelength_at(m.wl_index);
    int i = pm_index(wavelength);
    double level = SOURCE_DBM - (i >= 0 ? pm_link_loss[i] : 1.0);
    double drift = 0.12 * sin(0.7 * (double) m.readings++);
    double power = round((level + drift) * 100.0) / 100.0;
    if (m.mode == MODE_PM) {
        m.last = (record) {time(NULL), wavelength, power, i >= 0 ? m.reference[i] : SOURCE_DBM};
        m.has_last = 1;
    }
    pthread_mutex_unlock(&lock);
    return power;
}

JNIEXPORT jdouble NATIVE(getMinPower)(JNIEnv *env, jclass cls) {
    if (m.link == LINK_NONE) throw_exception(env, "power meter not connected");
    return MIN_POWER_DBM;
}

JNIEXPORT jboolean NATIVE(isLowPower)(JNIEnv *env, jclass cls) {
    if (m.link == LINK_NONE) throw_exception(env, "power meter not connected");
    return m.has_last && m.last.power < MIN_POWER_DBM;
}

JNIEXPORT jint NATIVE(getOpticalModuleSerialNumber)(JNIEnv *env, jclass cls) {
    return m.module_serial;
}

JNIEXPORT jstring NATIVE(getDeviceSerialNumber)(JNIEnv *env, jclass cls) {
    char serial[32];
    snprintf(serial, sizeof serial, "FX%d", m.module_serial);
    return (*env)->NewStringUTF(env, m.link == LINK_NONE ? "" : serial);
}

JNIEXPORT jint NATIVE(getModesNum)(JNIEnv *env, jclass cls) {
    return MODES;
}

JNIEXPORT jstring NATIVE(getModeName)(JNIEnv *env, jclass cls, jint mode) {
    return (*env)->NewStringUTF(env, mode >= 0 && mode < MODES ? mode_names[mode] : "");
}

JNIEXPORT void NATIVE(switchMode)(JNIEnv *env, jclass cls, jint mode) {
    pthread_mutex_lock(&lock);
    if (mode >= 0 && mode < MODES && mode != m.mode) {
        keep_last();
        m.mode = mode;
        m.wl_index = 0;
    }
    pthread_mutex_unlock(&lock);
}

/* Stores the reference of the current wavelength (dBm; units other than 0 are taken as mW). */
JNIEXPORT void NATIVE(setReferenceLevel)(JNIEnv *env, jclass cls, jint units, jdouble value) {
    pthread_mutex_lock(&lock);
    int i = pm_index(wavelength_at(m.wl_index));
    if (i >= 0 && (units == 0 || value > 0)) m.reference[i] = units == 0 ? value : 10.0 * log10(value);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void NATIVE(switchWavelengthByIndex)(JNIEnv *env, jclass cls, jint index) {
    pthread_mutex_lock(&lock);
    if (index >= 0 && index < wavelengths_num() && index != m.wl_index) {
        keep_last();
        m.wl_index = index;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint NATIVE(getWavelength)(JNIEnv *env, jclass cls, jint index) {
    return wavelength_at(index);
}

JNIEXPORT jint NATIVE(getWavelengthsNum)(JNIEnv *env, jclass cls) {
    return wavelengths_num();
}

JNIEXPORT jint NATIVE(getWavelengthIndexByValue)(JNIEnv *env, jclass cls, jint wavelength) {
    for (int i = 0; i < wavelengths_num(); i++)
        if (wavelength_at(i) == wavelength) return i;
    return -1;
}

/*
 * The kept readings as {"deviceSerialNumber", "jobId", "cableId", "fiberId", "lengthKm", "tables"}, one table
 * per reading (A->B insertion loss against the reference). With in_range set only those taken from..to (seconds
 * since the epoch, both included); dates are local time, as the app reads them.
 */
JNIEXPORT jstring NATIVE(getResultsFromDevice)(JNIEnv *env, jclass cls, jboolean fx80, jboolean in_range, jint from,
                                               jint to) {
    pthread_mutex_lock(&lock);
    if (m.link == LINK_NONE) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    size_t size = 256 + (size_t) m.kept * 256, len = 0;
    char *json = malloc(size);
    if (!json) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    len += snprintf(json + len, size - len,
                    "{\"deviceSerialNumber\":\"FX%d\",\"jobId\":\"\",\"cableId\":\"\",\"fiberId\":\"\",\"lengthKm\":0,"
                    "\"tables\":[", m.module_serial);
    int first = 1;
    for (int i = 0; i < m.kept; i++) {
        const record *r = &m.memory[i];
        if (in_range && (r->time < (time_t) from || r->time > (time_t) to)) continue;
        struct tm tm;
        char date[32];
        gmtime_r(&r->time, &tm);
        strftime(date, sizeof date, "%Y-%m-%dT%H:%M:%S.000Z", &tm);
        len += snprintf(json + len, size - len,
                        "%s{\"dateTime\":\"%s\",\"note\":\"\",\"rows\":{\"%d\":{\"ab\":{\"insertionLossdB\":\"%.2f\","
                        "\"opticalReturnLossPositivedB\":null,\"referencePowerdBm\":\"%.2f\",\"thresholddBm\":\"%.2f\"}}}}",
                        first ? "" : ",", date, r->wavelength, r->reference - r->power, r->reference, MIN_POWER_DBM);
        first = 0;
    }
    snprintf(json + len, size - len, "]}");
    pthread_mutex_unlock(&lock);
    jstring result = (*env)->NewStringUTF(env, json);
    free(json);
    return result;
}
