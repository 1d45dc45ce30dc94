/* The SOR trace model: life cycle, distances, trace maths, events and span. */
#include "sorcore.h"

#include <float.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

static const size_t STRING_FIELDS[] = {
    offsetof(sor_data, cable_id), offsetof(sor_data, fiber_id), offsetof(sor_data, orig_location),
    offsetof(sor_data, term_location), offsetof(sor_data, cable_code), offsetof(sor_data, operator_name),
    offsetof(sor_data, comment), offsetof(sor_data, supplier), offsetof(sor_data, mainframe_id),
    offsetof(sor_data, mainframe_sn), offsetof(sor_data, module_id), offsetof(sor_data, module_sn),
    offsetof(sor_data, software_revision), offsetof(sor_data, other_info), offsetof(sor_data, job_id),
    offsetof(sor_data, group),
};
#define N_STRING_FIELDS (sizeof(STRING_FIELDS) / sizeof(STRING_FIELDS[0]))
#define FIELD(s, off) ((char **) ((char *) (s) + (off)))

static char *dup_or_null(const char *p) { return p ? strdup(p) : NULL; }

const char *sor_str(const char *field) { return field ? field : ""; }

void sor_set_string(char **field, const char *utf8) {
    char *copy = dup_or_null(utf8);
    free(*field);
    *field = copy;
}

sor_data *sor_new(void) {
    sor_data *s = calloc(1, sizeof(sor_data));
    if (!s) return NULL;
    strcpy(s->lang, "EN");
    strcpy(s->condition, "BC");
    strcpy(s->distance_units, "mt");
    strcpy(s->trace_type, "ST");
    s->fiber_type = 652;
    s->ior = 1.4682;
    s->backscatter = -79.0;
    s->sample_time = 1.0;
    s->splitter1_in = s->splitter1_out = s->splitter2_in = s->splitter2_out = 1;
    s->fiber_loss_threshold = 0.5;
    return s;
}

sor_data *sor_clone(const sor_data *src) {
    if (!src) return NULL;
    sor_data *s = malloc(sizeof(sor_data));
    if (!s) return NULL;
    *s = *src;
    for (size_t k = 0; k < N_STRING_FIELDS; k++)
        *FIELD(s, STRING_FIELDS[k]) = dup_or_null(*FIELD(src, STRING_FIELDS[k]));
    s->events = s->n_events ? malloc(sizeof(sor_event) * s->n_events) : NULL;
    s->cap_events = s->n_events;
    for (int i = 0; i < s->n_events; i++) {
        s->events[i] = src->events[i];
        s->events[i].comment = dup_or_null(src->events[i].comment);
    }
    s->level = s->n_points ? malloc(sizeof(double) * s->n_points) : NULL;
    if (s->level) memcpy(s->level, src->level, sizeof(double) * s->n_points);
    s->connected_names = s->n_connected_names ? calloc(s->n_connected_names, sizeof(char *)) : NULL;
    for (int i = 0; i < s->n_connected_names; i++) s->connected_names[i] = dup_or_null(src->connected_names[i]);
    s->blocks = s->n_blocks ? calloc(s->n_blocks, sizeof(sor_block)) : NULL;
    for (int i = 0; i < s->n_blocks; i++) {
        s->blocks[i] = src->blocks[i];
        s->blocks[i].name = dup_or_null(src->blocks[i].name);
        s->blocks[i].data = malloc(src->blocks[i].size ? src->blocks[i].size : 1);
        memcpy(s->blocks[i].data, src->blocks[i].data, src->blocks[i].size);
    }
    return s;
}

void sor_free(sor_data *s) {
    if (!s) return;
    for (size_t k = 0; k < N_STRING_FIELDS; k++) free(*FIELD(s, STRING_FIELDS[k]));
    for (int i = 0; i < s->n_events; i++) free(s->events[i].comment);
    free(s->events);
    free(s->level);
    for (int i = 0; i < s->n_connected_names; i++) free(s->connected_names[i]);
    free(s->connected_names);
    for (int i = 0; i < s->n_blocks; i++) {
        free(s->blocks[i].name);
        free(s->blocks[i].data);
    }
    free(s->blocks);
    free(s);
}

/* ---- distances ---- */

static double km_per_unit(const sor_data *s) { return SOR_KM_PER_100PS / (s->ior > 0 ? s->ior : 1.0); }

double sor_time_to_km(const sor_data *s, double time) { return time * km_per_unit(s); }

double sor_km_to_time(const sor_data *s, double km) { return km / km_per_unit(s); }

double sor_event_km(const sor_data *s, int i) { return sor_time_to_km(s, s->events[i].time); }

void sor_set_ior(sor_data *s, double ior) {
    if (ior > 0) s->ior = ior;
}

/* Fractional data index of a distance. */
static double km_to_index(const sor_data *s, double km) {
    double dt = s->sample_time > 0 ? s->sample_time : 1.0;
    return (sor_km_to_time(s, km) - s->acq_offset) / dt;
}

static double index_to_km(const sor_data *s, double idx) {
    return sor_time_to_km(s, s->acq_offset + idx * s->sample_time);
}

/* ---- trace geometry ---- */

double sor_min_length(const sor_data *s) { return index_to_km(s, 0); }

double sor_max_length(const sor_data *s) {
    double min = sor_min_length(s);
    double max = s->n_points > 1 ? index_to_km(s, (double) (s->n_points - 1)) : min;
    if (s->n_events > 0 && sor_event_km(s, s->n_events - 1) > max) max = sor_event_km(s, s->n_events - 1);
    return max > min ? max : min + 1.0;
}

static void level_range(const sor_data *s, double *min, double *max) {
    *min = 0;
    *max = 0;
    for (size_t i = 0; i < s->n_points; i++) {
        if (i == 0 || s->level[i] < *min) *min = s->level[i];
        if (i == 0 || s->level[i] > *max) *max = s->level[i];
    }
    if (*max - *min < 1e-9) *min = *max - 1.0;
}

double sor_min_level(const sor_data *s) {
    double min, max;
    level_range(s, &min, &max);
    return min;
}

double sor_max_level(const sor_data *s) {
    double min, max;
    level_range(s, &min, &max);
    return max;
}

static double clamp_index(const sor_data *s, double idx) {
    if (!(idx >= 0)) return 0; /* also NaN */
    if (idx > (double) (s->n_points - 1)) return (double) (s->n_points - 1);
    return idx;
}

static double level_at_index(const sor_data *s, double idx) {
    if (s->n_points == 0) return 0;
    idx = clamp_index(s, idx);
    size_t i = (size_t) idx;
    if (i + 1 >= s->n_points) return s->level[s->n_points - 1];
    double f = idx - (double) i;
    return s->level[i] + f * (s->level[i + 1] - s->level[i]);
}

double sor_level_at(const sor_data *s, double km) { return level_at_index(s, km_to_index(s, km)); }

void sor_min_max(const sor_data *s, double l, double r, double *min, double *max) {
    if (l > r) { double t = l; l = r; r = t; }
    double fl = clamp_index(s, km_to_index(s, l)), fr = clamp_index(s, km_to_index(s, r));
    double a = level_at_index(s, fl), b = level_at_index(s, fr);
    *min = a < b ? a : b;
    *max = a > b ? a : b;
    if (s->n_points == 0) return;
    for (size_t i = (size_t) ceil(fl); i <= (size_t) floor(fr) && i < s->n_points; i++) {
        if (s->level[i] < *min) *min = s->level[i];
        if (s->level[i] > *max) *max = s->level[i];
    }
}

void sor_lsa(const sor_data *s, double l, double r, double *a, double *b) {
    if (l > r) { double t = l; l = r; r = t; }
    double fl = clamp_index(s, km_to_index(s, l)), fr = clamp_index(s, km_to_index(s, r));
    size_t from = (size_t) ceil(fl), to = (size_t) floor(fr);
    if (s->n_points == 0 || to < from + 1) {
        /* fewer than two samples: the chord between the two ends */
        double ll = sor_level_at(s, l), lr = sor_level_at(s, r);
        *a = r - l > 1e-12 ? (lr - ll) / (r - l) : 0;
        *b = ll - *a * l;
        return;
    }
    double n = (double) (to - from + 1), mx = 0, my = 0, sxx = 0, sxy = 0;
    for (size_t i = from; i <= to; i++) {
        mx += index_to_km(s, (double) i);
        my += s->level[i];
    }
    mx /= n;
    my /= n;
    for (size_t i = from; i <= to; i++) {
        double dx = index_to_km(s, (double) i) - mx;
        sxx += dx * dx;
        sxy += dx * (s->level[i] - my);
    }
    *a = sxx > 0 ? sxy / sxx : 0;
    *b = my - *a * mx;
}

double sor_reflectance_of_height(const sor_data *s, double height) {
    if (height < 1e-4) height = 1e-4;
    double pw = s->pulse_width > 0 ? s->pulse_width : 1.0;
    return s->backscatter + 10.0 * log10(pw) + 10.0 * log10(pow(10.0, height / 5.0) - 1.0);
}

double sor_reflectance(const sor_data *s, double l, double r) {
    if (l > r) { double t = l; l = r; r = t; }
    double min, max;
    sor_min_max(s, l, r, &min, &max);
    return sor_reflectance_of_height(s, max - sor_level_at(s, l));
}

/* Fits both sides of an event; gives loss, peak height over the left line, left slope and the
 * distance of the highest sample between the inner markers. */
static void event_fit(const sor_data *s, double pos, const double m[4], double *loss, double *height,
                      double *attenuation, double *peak_km, int *saturated) {
    double al, bl, ar, br, min, max;
    sor_lsa(s, m[2], m[3], &ar, &br);
    if (fabs(km_to_index(s, m[1]) - km_to_index(s, m[0])) < 2) {
        /* no fibre before the event (the launch): the right line is the only level known */
        al = 0;
        bl = ar * pos + br;
    } else {
        sor_lsa(s, m[0], m[1], &al, &bl);
    }
    double left = al * pos + bl, right = ar * pos + br;
    *loss = left - right;
    *attenuation = al != 0 ? -al : 0;
    sor_min_max(s, m[1], m[2], &min, &max);
    *height = max - left;
    *peak_km = pos;
    *saturated = 0;
    if (s->n_points == 0) return;
    double top = sor_max_level(s);
    double fl = clamp_index(s, km_to_index(s, m[1])), fr = clamp_index(s, km_to_index(s, m[2]));
    int at_top = 0;
    for (size_t i = (size_t) ceil(fl); i <= (size_t) floor(fr) && i < s->n_points; i++) {
        if (s->level[i] >= max) *peak_km = index_to_km(s, (double) i);
        if (s->level[i] >= top - 0.0005) at_top++;
    }
    *saturated = at_top >= 2;
}

void sor_event_parameters(const sor_data *s, double pos, const double m[4], double out[3]) {
    double loss, height, attenuation, peak;
    int saturated;
    event_fit(s, pos, m, &loss, &height, &attenuation, &peak, &saturated);
    out[0] = loss;
    out[1] = sor_reflectance_of_height(s, height);
    out[2] = attenuation;
}

/* ---- events ---- */

static int is_end_kind(int kind) { return kind == SOR_KIND_END || kind == SOR_KIND_END_R || kind == SOR_KIND_END_O; }

int sor_event_reflective(const sor_event *e) {
    return e->has_reflectance || e->refl_type != SOR_REFL_TINY || e->kind == SOR_KIND_REFLECTANCE ||
           e->kind == SOR_KIND_END_R;
}

static int insert_position(const sor_data *s, double time) {
    int k = s->n_events;
    while (k > 0 && s->events[k - 1].time > time) k--;
    return k;
}

static int put_event(sor_data *s, int k, const sor_event *e) {
    if (s->n_events == s->cap_events) {
        int cap = s->cap_events ? s->cap_events * 2 : 16;
        sor_event *grown = realloc(s->events, sizeof(sor_event) * cap);
        if (!grown) return -1;
        s->events = grown;
        s->cap_events = cap;
    }
    memmove(s->events + k + 1, s->events + k, sizeof(sor_event) * (s->n_events - k));
    s->events[k] = *e;
    s->n_events++;
    return k;
}

static void take_event(sor_data *s, int k) {
    memmove(s->events + k, s->events + k + 1, sizeof(sor_event) * (s->n_events - k - 1));
    s->n_events--;
}

static void clamp_span(sor_data *s) {
    int last = s->n_events > 0 ? s->n_events - 1 : 0;
    if (s->span_begin < 0) s->span_begin = 0;
    if (s->span_begin > last) s->span_begin = last;
    if (s->span_end < 0) s->span_end = 0;
    if (s->span_end > last) s->span_end = last;
}

int sor_event_insert(sor_data *s, const sor_event *e) {
    sor_event copy = *e;
    copy.comment = dup_or_null(e->comment);
    int k = put_event(s, insert_position(s, e->time), &copy);
    if (k < 0) {
        free(copy.comment);
        return -1;
    }
    /* the span begin keeps its event; the end is counted back from the last event */
    if (s->n_events > 1 && k <= s->span_begin) s->span_begin++;
    clamp_span(s);
    return k;
}

void sor_event_delete(sor_data *s, int i) {
    free(s->events[i].comment);
    take_event(s, i);
    if (i < s->span_begin) s->span_begin--;
    clamp_span(s);
}

static int cmp_double(const void *a, const void *b) {
    double x = *(const double *) a, y = *(const double *) b;
    return x < y ? -1 : x > y;
}

void sor_event_measure(sor_data *s, int i) {
    sor_event *e = &s->events[i];
    double m[4] = {sor_time_to_km(s, e->markers[0]), sor_time_to_km(s, e->markers[1]),
                   sor_time_to_km(s, e->markers[2]), sor_time_to_km(s, e->markers[3])};
    double loss, height, attenuation, peak;
    int saturated;
    event_fit(s, sor_time_to_km(s, e->time), m, &loss, &height, &attenuation, &peak, &saturated);
    double reflectance = sor_reflectance_of_height(s, height);
    double threshold = s->reflectance_threshold < 0 ? s->reflectance_threshold : -70.0;
    int reflective = height > 0.05 && reflectance > threshold;
    e->loss = loss;
    e->has_loss = 1;
    e->attenuation = attenuation;
    e->reflectance = reflectance;
    e->has_reflectance = reflective;
    e->refl_type = !reflective ? SOR_REFL_TINY : saturated ? SOR_REFL_HUGE : SOR_REFL_NORMAL;
    e->markers[SOR_ML_PEAK] = sor_km_to_time(s, peak);
    strcpy(e->lmt, "LS");
    if (e->kind == SOR_KIND_END_R || e->kind == SOR_KIND_END_O)
        e->kind = reflective ? SOR_KIND_END_R : SOR_KIND_END_O;
    else if (e->kind == SOR_KIND_REFLECTANCE || e->kind == SOR_KIND_SPLICE_1 || e->kind == SOR_KIND_SPLICE_2 ||
             e->kind == SOR_KIND_UNKNOWN)
        e->kind = reflective ? SOR_KIND_REFLECTANCE : loss < 0 ? SOR_KIND_SPLICE_2 : SOR_KIND_SPLICE_1;
}

/* The event already stands at these sorted distances, as its callers read them back (narrowed to float). */
static int at_place(const sor_data *s, const sor_event *e, const double v[5]) {
    double at[5] = {e->markers[SOR_ML_LEFT_OUTER], e->markers[SOR_ML_LEFT_INNER], e->time,
                    e->markers[SOR_ML_RIGHT_INNER], e->markers[SOR_ML_RIGHT_OUTER]};
    for (int k = 0; k < 5; k++)
        if ((float) sor_time_to_km(s, at[k]) != (float) v[k]) return 0;
    return 1;
}

/* An event put back where it stands keeps its values; one moved is measured anew. */
int sor_event_place(sor_data *s, int i, const double km5[5]) {
    double v[5];
    memcpy(v, km5, sizeof(v));
    qsort(v, 5, sizeof(double), cmp_double);
    if (at_place(s, &s->events[i], v)) return i;
    sor_event e = s->events[i];
    e.time = sor_km_to_time(s, v[2]);
    e.markers[SOR_ML_LEFT_OUTER] = sor_km_to_time(s, v[0]);
    e.markers[SOR_ML_LEFT_INNER] = sor_km_to_time(s, v[1]);
    e.markers[SOR_ML_RIGHT_INNER] = sor_km_to_time(s, v[3]);
    e.markers[SOR_ML_RIGHT_OUTER] = sor_km_to_time(s, v[4]);
    take_event(s, i);
    int k = put_event(s, insert_position(s, e.time), &e); /* room is there: one was taken */
    sor_event_measure(s, k);
    return k;
}

void sor_event_set_last(sor_data *s, int i) {
    sor_event *e = &s->events[i];
    if (!is_end_kind(e->kind)) e->kind = sor_event_reflective(e) ? SOR_KIND_END_R : SOR_KIND_END_O;
}

void sor_event_set_not_last(sor_data *s, int i) {
    sor_event *e = &s->events[i];
    if (is_end_kind(e->kind))
        e->kind = sor_event_reflective(e) ? SOR_KIND_REFLECTANCE
                  : e->has_loss && e->loss < 0 ? SOR_KIND_SPLICE_2 : SOR_KIND_SPLICE_1;
}

/* ---- sections and span ---- */

double sor_section_distance(const sor_data *s, int i) {
    return sor_event_km(s, i) - (i > 0 ? sor_event_km(s, i - 1) : 0.0);
}

double sor_section_loss(const sor_data *s, int i) {
    return s->events[i].attenuation * sor_section_distance(s, i);
}

static double event_loss_or_zero(const sor_data *s, int i) {
    return s->events[i].has_loss && !s->events[i].merged ? s->events[i].loss : 0.0;
}

double sor_cumulative_loss(const sor_data *s, int i) {
    double sum = 0;
    for (int k = 0; k <= i; k++) sum += (k > 0 ? sor_section_loss(s, k) : 0.0) + event_loss_or_zero(s, k);
    return sum;
}

int sor_span_begin_index(const sor_data *s) {
    int b = s->span_begin, last = s->n_events - 1;
    return b < 0 ? 0 : b > last ? last : b;
}

int sor_span_end_index(const sor_data *s) {
    int e = s->n_events - 1 - s->span_end;
    return e < 0 ? 0 : e;
}

double sor_span_loss(const sor_data *s) {
    int b = sor_span_begin_index(s), e = sor_span_end_index(s);
    if (e <= b) return -DBL_MAX;
    double sum = s->span_compensated_loss;
    for (int k = b + 1; k <= e; k++) sum += sor_section_loss(s, k);
    for (int k = b + 1; k < e; k++) sum += event_loss_or_zero(s, k);
    if (s->span_begin_include) sum += event_loss_or_zero(s, b);
    if (s->span_end_include) sum += event_loss_or_zero(s, e);
    return sum;
}

int sor_nearest_event(const sor_data *s, double km) {
    int best = -1;
    for (int i = 0; i < s->n_events; i++)
        if (best < 0 || fabs(sor_event_km(s, i) - km) < fabs(sor_event_km(s, best) - km)) best = i;
    return best;
}
