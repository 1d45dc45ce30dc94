/*
 * SOR core: the in-memory model of one OTDR trace (Telcordia SR-4731), its file reader and
 * writer, the trace maths and the event edits. Shared by the sorhandle, sorutils and sorinfo
 * libraries and by any library that makes or analyses traces.
 *
 * Units inside the model: times are one-way times of flight in 100 ps (the SR-4731 unit), so a
 * new group index rescales every distance; levels are dB on the displayed (one-way) scale, 0 at
 * the top of the data scale and falling with distance (the file cannot hold levels above 0, they
 * are written as 0); strings are UTF-8.
 */
#ifndef SORCORE_H
#define SORCORE_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

/* Event kinds, in the index order of SorInfo.EventKind. */
enum {
    SOR_KIND_REFLECTANCE, SOR_KIND_SPLICE_1, SOR_KIND_SPLICE_2, SOR_KIND_LINE_1, SOR_KIND_LINE_2,
    SOR_KIND_END, SOR_KIND_END_R, SOR_KIND_END_O, SOR_KIND_LANDMARK, SOR_KIND_LANDMARK_EOF,
    SOR_KIND_SUM, SOR_KIND_MERGED, SOR_KIND_SECTION, SOR_KIND_UNKNOWN
};

/* Reflectance types, in the order of SorInfo.EventReflectanceType. */
enum { SOR_REFL_TINY, SOR_REFL_NORMAL, SOR_REFL_HUGE };

/* Marker slots of an event (SR-4731 ML1..ML5). */
enum { SOR_ML_LEFT_OUTER, SOR_ML_LEFT_INNER, SOR_ML_RIGHT_INNER, SOR_ML_RIGHT_OUTER, SOR_ML_PEAK };

/* Kilometres light travels in vacuum in 100 ps. */
#define SOR_KM_PER_100PS 2.99792458e-5

typedef struct {
    double time;        /* 100 ps */
    double markers[5];  /* 100 ps, SOR_ML_* order */
    double attenuation; /* dB/km of the section that precedes the event */
    double loss;        /* dB, valid when has_loss */
    double reflectance; /* dB, valid when has_reflectance */
    int has_loss, has_reflectance;
    int kind, refl_type, merged, manual;
    char lmt[3];        /* loss measurement technique, e.g. "LS" */
    char *comment;
} sor_event;

/* A block this model does not interpret, kept to be written back. data excludes the name. */
typedef struct {
    char *name;
    int revision;
    uint8_t *data;
    size_t size;
} sor_block;

typedef struct {
    /* GenParams */
    char lang[3];
    char *cable_id, *fiber_id, *orig_location, *term_location, *cable_code, *operator_name, *comment;
    int fiber_type, nominal_wavelength; /* G.65x code, nm */
    char condition[3];                  /* BC, RC, OT, CC */
    int32_t user_offset, user_offset_distance;
    /* SupParams */
    char *supplier, *mainframe_id, *mainframe_sn, *module_id, *module_sn, *software_revision, *other_info;
    /* FxdParams */
    int64_t date_time;         /* unix seconds */
    char distance_units[3];
    double actual_wavelength;  /* nm */
    double acq_offset;         /* 100 ps, time of the first data point */
    int32_t acq_offset_distance;
    double pulse_width;        /* ns */
    double sample_time;        /* 100 ps between two data points */
    double ior;                /* group index */
    double backscatter;        /* dB, negative */
    uint32_t averages;
    double averaging_time;     /* s */
    double acq_range;          /* 100 ps */
    int32_t acq_range_distance, front_panel_offset;
    uint16_t noise_floor, noise_floor_sf, power_offset;
    double loss_threshold, reflectance_threshold, eof_threshold; /* dB */
    char trace_type[3];
    int32_t window[4];
    /* KeyEvents */
    int n_events, cap_events;
    sor_event *events;
    double orl;                /* dB */
    /* DataPts */
    size_t n_points;
    double *level;             /* dB */
    /* Vendor block: fields SR-4731 has no place for */
    char *job_id, *group;
    float gps_lat, gps_lon;
    int pon_type, splitter1_in, splitter1_out, splitter2_in, splitter2_out;
    int direction;             /* 1 = B to A */
    int span_begin;            /* event index */
    int span_end;              /* events counted back from the last one */
    int span_begin_include, span_end_include;
    double span_compensated_loss;
    int optimal_dead_zone, auto_meas;
    double fiber_loss_threshold; /* dB/km */
    double signal_power;       /* dB; the launch level is -signal_power */
    int connected_count, n_connected_names;
    char **connected_names;
    /* Blocks kept as read */
    int n_blocks;
    sor_block *blocks;
} sor_data;

/* Life cycle */
sor_data *sor_new(void);
sor_data *sor_clone(const sor_data *s);
void sor_free(sor_data *s);
void sor_set_string(char **field, const char *utf8);
const char *sor_str(const char *field); /* "" for NULL */

/* File: sor_parse returns NULL on bad or truncated data and says why in err. */
sor_data *sor_parse(const uint8_t *buf, size_t len, char *err, size_t errlen);
uint8_t *sor_write(const sor_data *s, size_t *len); /* SR-4731 issue 2, malloc'd */
uint16_t sor_crc16(const uint8_t *buf, size_t len);  /* CRC-16/CCITT, poly 0x1021, init 0xFFFF */

/* Distances */
double sor_time_to_km(const sor_data *s, double time);
double sor_km_to_time(const sor_data *s, double km);
double sor_event_km(const sor_data *s, int i);
void sor_set_ior(sor_data *s, double ior);

/* Trace geometry and maths; distances in km */
double sor_min_length(const sor_data *s);
double sor_max_length(const sor_data *s);
double sor_min_level(const sor_data *s);
double sor_max_level(const sor_data *s);
double sor_level_at(const sor_data *s, double km);
void sor_min_max(const sor_data *s, double l, double r, double *min, double *max);
void sor_lsa(const sor_data *s, double l, double r, double *a, double *b); /* level = a*km + b */
double sor_reflectance_of_height(const sor_data *s, double height_db);
double sor_reflectance(const sor_data *s, double l, double r);
/* 5-marker method: m = {leftOuter, leftInner, rightInner, rightOuter}; out = {loss, reflectance, attenuation} */
void sor_event_parameters(const sor_data *s, double pos, const double m[4], double out[3]);

/* Events */
int sor_event_insert(sor_data *s, const sor_event *e); /* keeps events sorted; returns the index */
void sor_event_delete(sor_data *s, int i);
/* Places event i at the median of five km values, markers at the others, re-measures it from
 * the trace and keeps the events sorted; returns its new index. */
int sor_event_place(sor_data *s, int i, const double km5[5]);
void sor_event_measure(sor_data *s, int i);
void sor_event_set_last(sor_data *s, int i);
void sor_event_set_not_last(sor_data *s, int i);
int sor_event_reflective(const sor_event *e);

/* Summary */
double sor_section_distance(const sor_data *s, int i);
double sor_section_loss(const sor_data *s, int i);
double sor_cumulative_loss(const sor_data *s, int i);
int sor_span_begin_index(const sor_data *s);
int sor_span_end_index(const sor_data *s);
double sor_span_loss(const sor_data *s); /* -DBL_MAX when the span holds no section */
int sor_nearest_event(const sor_data *s, double km);

/* JNI helpers. Each returns NULL/0 with a Java exception pending on failure. */
sor_data *sor_jni_data(JNIEnv *env, jobject handle);
jobject sor_jni_new_handle(JNIEnv *env, sor_data *s);
void sor_jni_throw(JNIEnv *env, const char *cls, const char *msg);
jstring sor_jni_string(JNIEnv *env, const char *utf8);
char *sor_jni_utf8(JNIEnv *env, jstring str); /* malloc'd; NULL for a null string */

/* Automatic analysis (analysis.c): replaces the events with those found on the trace with its loss,
 * reflectance and end-of-fibre thresholds, measures them and the link's ORL; returns the count. */
int sor_analyse(sor_data *s);

#endif
