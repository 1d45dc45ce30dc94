/* Telcordia SR-4731 reader (issues 1 and 2) and writer (issue 2). Integers are little-endian. */
#include "sorcore.h"

#include <float.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define VENDOR_BLOCK "SelnovioParams"
#define VENDOR_REVISION 100

uint16_t sor_crc16(const uint8_t *buf, size_t len) {
    uint16_t crc = 0xFFFF;
    for (size_t i = 0; i < len; i++) {
        crc ^= (uint16_t) (buf[i] << 8);
        for (int b = 0; b < 8; b++) crc = (crc & 0x8000) ? (uint16_t) ((crc << 1) ^ 0x1021) : (uint16_t) (crc << 1);
    }
    return crc;
}

/* ---- 8-bit text: Latin-1 in the file unless it needs UTF-8 ---- */

static int utf8_seq_len(const uint8_t *p, size_t n) {
    if (p[0] < 0x80) return 1;
    int len = (p[0] & 0xE0) == 0xC0 ? 2 : (p[0] & 0xF0) == 0xE0 ? 3 : (p[0] & 0xF8) == 0xF0 ? 4 : 0;
    if (!len || (size_t) len > n || (len == 2 && p[0] < 0xC2)) return 0;
    for (int k = 1; k < len; k++)
        if ((p[k] & 0xC0) != 0x80) return 0;
    return len;
}

static char *text_from_file(const uint8_t *p, size_t n) {
    int utf8 = 1, multi = 0;
    for (size_t i = 0; i < n && utf8;) {
        int len = utf8_seq_len(p + i, n - i);
        if (!len) utf8 = 0;
        multi |= len > 1;
        i += len ? (size_t) len : 1;
    }
    char *out = malloc(2 * n + 1), *o = out;
    if (!out) return NULL;
    for (size_t i = 0; i < n; i++) {
        if (utf8 && multi) *o++ = (char) p[i];
        else if (p[i] < 0x80) *o++ = (char) p[i];
        else {
            *o++ = (char) (0xC0 | (p[i] >> 6));
            *o++ = (char) (0x80 | (p[i] & 0x3F));
        }
    }
    *o = 0;
    return out;
}

/* ---- reading ---- */

typedef struct {
    const uint8_t *p;
    size_t len, pos;
    int fail;
} rd;

static const uint8_t *take(rd *r, size_t n) {
    if (r->fail || r->len - r->pos < n) {
        r->fail = 1;
        return NULL;
    }
    const uint8_t *q = r->p + r->pos;
    r->pos += n;
    return q;
}

static uint32_t get_le(rd *r, int n) {
    const uint8_t *q = take(r, (size_t) n);
    uint32_t v = 0;
    for (int k = n - 1; q && k >= 0; k--) v = (v << 8) | q[k];
    return v;
}

#define U16(r) ((uint16_t) get_le(r, 2))
#define I16(r) ((int16_t) get_le(r, 2))
#define U32(r) (get_le(r, 4))
#define I32(r) ((int32_t) get_le(r, 4))

static double get_f64(rd *r) {
    const uint8_t *q = take(r, 8);
    uint64_t v = 0;
    for (int k = 7; q && k >= 0; k--) v = (v << 8) | q[k];
    double d;
    memcpy(&d, &v, sizeof d);
    return d;
}

static float get_f32(rd *r) {
    uint32_t v = U32(r);
    float f;
    memcpy(&f, &v, sizeof f);
    return f;
}

static void get_fixed(rd *r, char *out, size_t n) {
    const uint8_t *q = take(r, n);
    memset(out, 0, n + 1);
    if (q) memcpy(out, q, n);
}

/* NUL-terminated name, as it is (block names are ASCII). */
static int get_name(rd *r, char *out, size_t cap) {
    size_t k = 0;
    while (r->pos < r->len && r->p[r->pos]) {
        if (k + 1 < cap) out[k++] = (char) r->p[r->pos];
        r->pos++;
    }
    out[k] = 0;
    if (r->pos >= r->len) return r->fail = 1, 0;
    r->pos++;
    return 1;
}

static char *get_text(rd *r) {
    size_t start = r->pos;
    while (r->pos < r->len && r->p[r->pos]) r->pos++;
    if (r->pos >= r->len) {
        r->fail = 1;
        return NULL;
    }
    char *t = text_from_file(r->p + start, r->pos - start);
    r->pos++;
    return t;
}

static void set_text(char **field, rd *r) {
    char *t = get_text(r);
    free(*field);
    *field = t;
}

typedef struct {
    char name[64];
    int revision;
    size_t offset, size;  /* whole block in the file */
    size_t body;          /* offset of the data after the name header */
} block_ref;

static void parse_gen(sor_data *s, rd *r, int v2) {
    get_fixed(r, s->lang, 2);
    set_text(&s->cable_id, r);
    set_text(&s->fiber_id, r);
    if (v2) s->fiber_type = U16(r);
    s->nominal_wavelength = U16(r);
    set_text(&s->orig_location, r);
    set_text(&s->term_location, r);
    set_text(&s->cable_code, r);
    get_fixed(r, s->condition, 2);
    s->user_offset = I32(r);
    if (v2) s->user_offset_distance = I32(r);
    set_text(&s->operator_name, r);
    set_text(&s->comment, r);
}

static void parse_sup(sor_data *s, rd *r) {
    set_text(&s->supplier, r);
    set_text(&s->mainframe_id, r);
    set_text(&s->mainframe_sn, r);
    set_text(&s->module_id, r);
    set_text(&s->module_sn, r);
    set_text(&s->software_revision, r);
    set_text(&s->other_info, r);
}

static uint32_t parse_fxd(sor_data *s, rd *r, int v2) {
    s->date_time = U32(r);
    get_fixed(r, s->distance_units, 2);
    s->actual_wavelength = U16(r) / 10.0;
    s->acq_offset = I32(r);
    if (v2) s->acq_offset_distance = I32(r);
    int tpw = U16(r);
    uint32_t nppw = 0;
    for (int k = 0; k < tpw; k++) {
        uint16_t pw = U16(r);
        if (k == 0) s->pulse_width = pw;
    }
    for (int k = 0; k < tpw; k++) {
        uint32_t ds = U32(r);
        if (k == 0) s->sample_time = ds / 10000.0;
    }
    for (int k = 0; k < tpw; k++) {
        uint32_t n = U32(r);
        if (k == 0) nppw = n;
    }
    uint32_t gi = U32(r);
    s->ior = gi ? gi / 100000.0 : 1.4682;
    s->backscatter = -U16(r) / 10.0;
    s->averages = U32(r);
    if (v2) s->averaging_time = U16(r);
    s->acq_range = I32(r);
    if (v2) s->acq_range_distance = I32(r);
    s->front_panel_offset = I32(r);
    s->noise_floor = U16(r);
    s->noise_floor_sf = U16(r);
    s->power_offset = U16(r);
    s->loss_threshold = U16(r) / 1000.0;
    s->reflectance_threshold = -U16(r) / 1000.0;
    s->eof_threshold = U16(r) / 1000.0;
    if (v2) {
        get_fixed(r, s->trace_type, 2);
        for (int k = 0; k < 4; k++) s->window[k] = I32(r);
    }
    if (s->sample_time <= 0) s->sample_time = 1.0;
    return nppw;
}

static void event_from_code(sor_event *e, const char *code) {
    int reflective = code[0] == '1' || code[0] == '2';
    e->has_loss = 1;
    e->has_reflectance = reflective;
    e->refl_type = code[0] == '2' ? SOR_REFL_HUGE : reflective ? SOR_REFL_NORMAL : SOR_REFL_TINY;
    e->manual = code[1] == 'A' || code[1] == 'M';
    if (code[1] == 'E') e->kind = reflective ? SOR_KIND_END_R : SOR_KIND_END_O;
    else e->kind = reflective ? SOR_KIND_REFLECTANCE : e->loss < 0 ? SOR_KIND_SPLICE_2 : SOR_KIND_SPLICE_1;
}

static void parse_events(sor_data *s, rd *r, int v2, double *lsp, double *lep) {
    int n = U16(r);
    for (int i = 0; i < n && !r->fail; i++) {
        sor_event e;
        memset(&e, 0, sizeof e);
        char code[7], lmt[3];
        (void) U16(r); /* event number */
        e.time = I32(r);
        e.attenuation = I16(r) / 1000.0;
        e.loss = I16(r) / 1000.0;
        e.reflectance = I32(r) / 1000.0;
        get_fixed(r, code, 6);
        get_fixed(r, lmt, 2);
        memcpy(e.lmt, lmt, 3);
        int have_markers = 0;
        if (v2)
            for (int k = 0; k < 5; k++) have_markers |= (e.markers[k] = I32(r)) != 0;
        e.comment = get_text(r);
        event_from_code(&e, code);
        if (!have_markers) e.markers[0] = NAN; /* filled below from the neighbours */
        if (r->fail) {
            free(e.comment);
            return;
        }
        e.markers[SOR_ML_PEAK] = have_markers ? e.markers[SOR_ML_PEAK] : e.time;
        if (s->n_events == s->cap_events) {
            s->cap_events = s->cap_events ? s->cap_events * 2 : 16;
            s->events = realloc(s->events, sizeof(sor_event) * s->cap_events);
        }
        s->events[s->n_events++] = e;
    }
    /* the summary is optional */
    if (r->len - r->pos >= 12) {
        (void) I32(r); /* total loss: recomputed from the span */
        *lsp = I32(r);
        *lep = I32(r);
        if (v2 && r->len - r->pos >= 2) s->orl = U16(r) / 1000.0;
    }
}

static void parse_data(sor_data *s, rd *r, uint32_t nppw) {
    uint32_t total = U32(r);
    int nsf = U16(r);
    if (r->fail) return;
    if ((size_t) total > r->len / 2) {
        r->fail = 1;
        return;
    }
    s->level = malloc(sizeof(double) * (total ? total : 1));
    s->n_points = 0;
    for (int k = 0; k < nsf && !r->fail; k++) {
        uint32_t n = U32(r);
        uint16_t sf = U16(r);
        double scale = (sf ? sf : 1000) / 1000.0 * 0.001;
        for (uint32_t i = 0; i < n && !r->fail; i++) {
            uint16_t v = U16(r);
            if (s->n_points < total) s->level[s->n_points++] = -v * scale;
        }
    }
    if (nppw > 0 && nppw < s->n_points) s->n_points = nppw;
}

static void parse_vendor(sor_data *s, rd *r) {
    set_text(&s->job_id, r);
    set_text(&s->group, r);
    s->gps_lat = get_f32(r);
    s->gps_lon = get_f32(r);
    s->pon_type = U16(r);
    s->splitter1_in = U16(r);
    s->splitter1_out = U16(r);
    s->splitter2_in = U16(r);
    s->splitter2_out = U16(r);
    int flags = U16(r);
    s->direction = flags & 1;
    s->span_begin_include = (flags >> 1) & 1;
    s->span_end_include = (flags >> 2) & 1;
    s->optimal_dead_zone = (flags >> 3) & 1;
    s->auto_meas = (flags >> 4) & 1;
    s->span_begin = I32(r);
    s->span_end = I32(r);
    s->span_compensated_loss = get_f64(r);
    s->fiber_loss_threshold = get_f64(r);
    s->signal_power = get_f64(r);
    double bc = get_f64(r);
    if (fabs(bc - s->backscatter) < 0.051) s->backscatter = bc;
    s->connected_count = I32(r);
    int names = U16(r);
    for (int i = 0; i < names && !r->fail; i++) {
        char *t = get_text(r);
        if (!t) break;
        s->connected_names = realloc(s->connected_names, sizeof(char *) * (s->n_connected_names + 1));
        s->connected_names[s->n_connected_names++] = t;
    }
    int n = U16(r);
    for (int i = 0; i < n && !r->fail; i++) {
        const uint8_t *q = take(r, 3);
        if (!q || n != s->n_events) continue;
        sor_event *e = &s->events[i];
        e->kind = q[0] <= SOR_KIND_UNKNOWN ? q[0] : SOR_KIND_UNKNOWN;
        e->refl_type = q[1] <= SOR_REFL_HUGE ? q[1] : SOR_REFL_TINY;
        e->merged = q[2] & 1;
        e->has_loss = (q[2] >> 1) & 1;
        e->has_reflectance = (q[2] >> 2) & 1;
        e->manual = (q[2] >> 3) & 1;
    }
}

static int fail(char *err, size_t errlen, const char *msg, const char *block) {
    snprintf(err, errlen, "%s%s%s", msg, block ? " " : "", block ? block : "");
    return 0;
}

static int find(block_ref *refs, int n, const char *name) {
    for (int i = 0; i < n; i++)
        if (!strcmp(refs[i].name, name)) return i;
    return -1;
}

static int read_blocks(sor_data *s, const uint8_t *buf, size_t len, char *err, size_t errlen) {
    int v2 = len >= 4 && !memcmp(buf, "Map", 4);
    rd map = {buf, len, v2 ? 4 : 0, 0};
    (void) U16(&map); /* revision */
    uint32_t map_size = U32(&map);
    int nb = U16(&map);
    if (map.fail || map_size > len || map_size < map.pos || nb < 1) return fail(err, errlen, "not a SOR file", NULL);
    map.len = map_size;
    block_ref *refs = calloc((size_t) nb, sizeof(block_ref));
    int n = 0;
    size_t offset = map_size;
    for (int k = 1; k < nb; k++, n++) {
        if (!get_name(&map, refs[n].name, sizeof refs[n].name)) break;
        refs[n].revision = U16(&map);
        refs[n].size = U32(&map);
        refs[n].offset = refs[n].body = offset;
        if (map.fail || refs[n].size > len || offset > len - refs[n].size) {
            fail(err, errlen, "truncated block", refs[n].name);
            free(refs);
            return 0;
        }
        size_t name_len = strlen(refs[n].name) + 1;
        if (v2 && refs[n].size >= name_len && !memcmp(buf + offset, refs[n].name, name_len)) refs[n].body += name_len;
        offset += refs[n].size;
    }
    if (map.fail) {
        free(refs);
        return fail(err, errlen, "truncated block", "Map");
    }
    int ok = 1;
    int ck = find(refs, n, "Cksum");
    if (ck >= 0) {
        rd r = {buf, refs[ck].offset + refs[ck].size, refs[ck].body, 0};
        uint16_t stored = U16(&r);
        if (r.fail) ok = fail(err, errlen, "truncated block", "Cksum");
        else if (stored != sor_crc16(buf, refs[ck].body) && stored != sor_crc16(buf, refs[ck].offset))
            ok = fail(err, errlen, "checksum mismatch", NULL);
    }
    static const char *ORDER[] = {"GenParams", "SupParams", "FxdParams", "KeyEvents", "DataPts", VENDOR_BLOCK};
    uint32_t nppw = 0;
    double lsp = 0, lep = 0;
    if (ok && find(refs, n, "FxdParams") < 0) ok = fail(err, errlen, "no block", "FxdParams");
    for (int o = 0; ok && o < 6; o++) {
        int b = find(refs, n, ORDER[o]);
        if (b < 0) continue;
        rd r = {buf, refs[b].offset + refs[b].size, refs[b].body, 0};
        switch (o) {
            case 0: parse_gen(s, &r, v2); break;
            case 1: parse_sup(s, &r); break;
            case 2: nppw = parse_fxd(s, &r, v2); break;
            case 3: parse_events(s, &r, v2, &lsp, &lep); break;
            case 4: parse_data(s, &r, nppw); break;
            default: parse_vendor(s, &r); break;
        }
        if (r.fail) ok = fail(err, errlen, "truncated block", ORDER[o]);
    }
    for (int b = 0; ok && b < n; b++) {
        int known = !strcmp(refs[b].name, "Cksum");
        for (int o = 0; o < 6; o++) known |= !strcmp(refs[b].name, ORDER[o]);
        if (known) continue;
        s->blocks = realloc(s->blocks, sizeof(sor_block) * (s->n_blocks + 1));
        sor_block *k = &s->blocks[s->n_blocks++];
        k->name = strdup(refs[b].name);
        k->revision = refs[b].revision;
        k->size = refs[b].offset + refs[b].size - refs[b].body;
        k->data = malloc(k->size ? k->size : 1);
        memcpy(k->data, buf + refs[b].body, k->size);
    }
    if (ok && find(refs, n, VENDOR_BLOCK) < 0) {
        /* a foreign file: what the vendor block would hold, from the standard fields */
        if (s->n_events > 1 && lep > lsp) {
            s->span_begin = sor_nearest_event(s, sor_time_to_km(s, lsp));
            s->span_end = s->n_events - 1 - sor_nearest_event(s, sor_time_to_km(s, lep));
        }
        s->signal_power = s->n_events ? -sor_level_at(s, sor_event_km(s, 0)) : -sor_max_level(s);
    }
    free(refs);
    return ok;
}

sor_data *sor_parse(const uint8_t *buf, size_t len, char *err, size_t errlen) {
    sor_data *s = sor_new();
    if (!s) return NULL;
    if (!read_blocks(s, buf, len, err, errlen)) {
        sor_free(s);
        return NULL;
    }
    /* events without markers: the neighbours bound them */
    for (int i = 0; i < s->n_events; i++) {
        sor_event *e = &s->events[i];
        if (!isnan(e->markers[0])) continue;
        e->markers[SOR_ML_LEFT_OUTER] = i > 0 ? s->events[i - 1].time : s->acq_offset;
        e->markers[SOR_ML_LEFT_INNER] = e->markers[SOR_ML_RIGHT_INNER] = e->time;
        e->markers[SOR_ML_RIGHT_OUTER] =
            i + 1 < s->n_events ? s->events[i + 1].time
                                : s->acq_offset + s->sample_time * (s->n_points ? (double) s->n_points - 1 : 0);
    }
    return s;
}

/* ---- writing ---- */

typedef struct {
    uint8_t *p;
    size_t len, cap;
} wr;

static void put(wr *w, const void *src, size_t n) {
    if (w->len + n > w->cap) {
        w->cap = (w->len + n) * 2 + 256;
        w->p = realloc(w->p, w->cap);
    }
    memcpy(w->p + w->len, src, n);
    w->len += n;
}

static void put_le(wr *w, uint64_t v, int n) {
    uint8_t b[8];
    for (int k = 0; k < n; k++) b[k] = (uint8_t) (v >> (8 * k));
    put(w, b, (size_t) n);
}

static long clampl(double v, double lo, double hi) {
    v = round(v);
    return (long) (v < lo ? lo : v > hi ? hi : v);
}

#define P16(w, v) put_le(w, (uint64_t) clampl(v, 0, 65535), 2)
#define PI16(w, v) put_le(w, (uint64_t) (uint16_t) (int16_t) clampl(v, -32768, 32767), 2)
#define P32(w, v) put_le(w, (uint64_t) clampl(v, 0, 4294967295.0), 4)
#define PI32(w, v) put_le(w, (uint64_t) (uint32_t) (int32_t) clampl(v, -2147483648.0, 2147483647.0), 4)

static void put_f64(wr *w, double d) {
    uint64_t v;
    memcpy(&v, &d, sizeof v);
    put_le(w, v, 8);
}

static void put_f32(wr *w, float f) {
    uint32_t v;
    memcpy(&v, &f, sizeof v);
    put_le(w, v, 4);
}

static void put_name(wr *w, const char *name) { put(w, name, strlen(name) + 1); }

static void put_fixed(wr *w, const char *text, size_t n) {
    char b[8];
    size_t k = 0;
    for (; k < n && text[k]; k++) b[k] = text[k];
    for (; k < n; k++) b[k] = ' ';
    put(w, b, n);
}

/* UTF-8 to Latin-1 when every letter fits, else the UTF-8 bytes. */
static void put_text(wr *w, const char *utf8) {
    const uint8_t *p = (const uint8_t *) sor_str(utf8);
    size_t n = strlen((const char *) p), o = 0;
    uint8_t *latin = malloc(n + 1);
    int fits = 1;
    for (size_t i = 0; i < n && fits;) {
        int len = utf8_seq_len(p + i, n - i);
        if (len == 1) latin[o++] = p[i];
        else if (len == 2 && p[i] < 0xC4) latin[o++] = (uint8_t) (((p[i] & 0x1F) << 6) | (p[i + 1] & 0x3F));
        else fits = 0;
        i += len ? (size_t) len : 1;
    }
    if (fits) put(w, latin, o);
    else put(w, p, n);
    put(w, "", 1);
    free(latin);
}

static void write_gen(const sor_data *s, wr *w) {
    put_name(w, "GenParams");
    put_fixed(w, s->lang, 2);
    put_text(w, s->cable_id);
    put_text(w, s->fiber_id);
    P16(w, s->fiber_type);
    P16(w, s->nominal_wavelength);
    put_text(w, s->orig_location);
    put_text(w, s->term_location);
    put_text(w, s->cable_code);
    put_fixed(w, s->condition, 2);
    PI32(w, s->user_offset);
    PI32(w, s->user_offset_distance);
    put_text(w, s->operator_name);
    put_text(w, s->comment);
}

static void write_sup(const sor_data *s, wr *w) {
    put_name(w, "SupParams");
    put_text(w, s->supplier);
    put_text(w, s->mainframe_id);
    put_text(w, s->mainframe_sn);
    put_text(w, s->module_id);
    put_text(w, s->module_sn);
    put_text(w, s->software_revision);
    put_text(w, s->other_info);
}

static void write_fxd(const sor_data *s, wr *w) {
    put_name(w, "FxdParams");
    P32(w, (double) s->date_time);
    put_fixed(w, s->distance_units, 2);
    P16(w, s->actual_wavelength * 10);
    PI32(w, s->acq_offset);
    PI32(w, s->acq_offset_distance);
    P16(w, 1);
    P16(w, s->pulse_width);
    P32(w, s->sample_time * 10000);
    P32(w, (double) s->n_points);
    P32(w, s->ior * 100000);
    P16(w, -s->backscatter * 10);
    P32(w, s->averages);
    P16(w, s->averaging_time);
    PI32(w, s->acq_range);
    PI32(w, s->acq_range_distance);
    PI32(w, s->front_panel_offset);
    P16(w, s->noise_floor);
    P16(w, s->noise_floor_sf);
    P16(w, s->power_offset);
    P16(w, s->loss_threshold * 1000);
    P16(w, -s->reflectance_threshold * 1000);
    P16(w, s->eof_threshold * 1000);
    put_fixed(w, s->trace_type, 2);
    for (int k = 0; k < 4; k++) PI32(w, s->window[k]);
}

static void write_events(const sor_data *s, wr *w) {
    put_name(w, "KeyEvents");
    P16(w, s->n_events);
    for (int i = 0; i < s->n_events; i++) {
        const sor_event *e = &s->events[i];
        char code[7];
        int end = e->kind == SOR_KIND_END || e->kind == SOR_KIND_END_R || e->kind == SOR_KIND_END_O;
        code[0] = e->refl_type == SOR_REFL_HUGE ? '2' : sor_event_reflective(e) ? '1' : '0';
        code[1] = end ? 'E' : e->manual ? 'A' : 'F';
        memcpy(code + 2, "9999", 5);
        P16(w, i + 1);
        PI32(w, e->time);
        PI16(w, e->attenuation * 1000);
        PI16(w, e->has_loss ? e->loss * 1000 : 0);
        PI32(w, e->has_reflectance ? e->reflectance * 1000 : 0);
        put(w, code, 6);
        put_fixed(w, e->lmt[0] ? e->lmt : "LS", 2);
        for (int k = 0; k < 5; k++) PI32(w, e->markers[k]);
        put_text(w, e->comment);
    }
    double loss = s->n_events > 1 ? sor_span_loss(s) : -DBL_MAX;
    PI32(w, loss == -DBL_MAX ? 0 : loss * 1000);
    PI32(w, s->n_events ? s->events[sor_span_begin_index(s)].time : 0);
    PI32(w, s->n_events ? s->events[sor_span_end_index(s)].time : 0);
    P16(w, s->orl * 1000);
    PI32(w, s->acq_offset);
    PI32(w, s->acq_offset + s->sample_time * (s->n_points ? (double) s->n_points - 1 : 0));
}

static void write_data(const sor_data *s, wr *w) {
    put_name(w, "DataPts");
    double depth = 0;
    for (size_t i = 0; i < s->n_points; i++)
        if (-s->level[i] > depth) depth = -s->level[i];
    double sf = depth * 1000 > 65535 ? ceil(depth * 1000 / 65535 * 1000) : 1000;
    P32(w, (double) s->n_points);
    P16(w, 1);
    P32(w, (double) s->n_points);
    P16(w, sf);
    for (size_t i = 0; i < s->n_points; i++) P16(w, -s->level[i] * 1000 / (sf / 1000));
}

static void write_vendor(const sor_data *s, wr *w) {
    put_name(w, VENDOR_BLOCK);
    put_text(w, s->job_id);
    put_text(w, s->group);
    put_f32(w, s->gps_lat);
    put_f32(w, s->gps_lon);
    P16(w, s->pon_type);
    P16(w, s->splitter1_in);
    P16(w, s->splitter1_out);
    P16(w, s->splitter2_in);
    P16(w, s->splitter2_out);
    P16(w, (s->direction ? 1 : 0) | (s->span_begin_include ? 2 : 0) | (s->span_end_include ? 4 : 0) |
               (s->optimal_dead_zone ? 8 : 0) | (s->auto_meas ? 16 : 0));
    PI32(w, s->span_begin);
    PI32(w, s->span_end);
    put_f64(w, s->span_compensated_loss);
    put_f64(w, s->fiber_loss_threshold);
    put_f64(w, s->signal_power);
    put_f64(w, s->backscatter);
    PI32(w, s->connected_count);
    P16(w, s->n_connected_names);
    for (int i = 0; i < s->n_connected_names; i++) put_text(w, s->connected_names[i]);
    P16(w, s->n_events);
    for (int i = 0; i < s->n_events; i++) {
        const sor_event *e = &s->events[i];
        uint8_t b[3] = {(uint8_t) e->kind, (uint8_t) e->refl_type,
                        (uint8_t) ((e->merged ? 1 : 0) | (e->has_loss ? 2 : 0) | (e->has_reflectance ? 4 : 0) |
                                   (e->manual ? 8 : 0))};
        put(w, b, 3);
    }
}

uint8_t *sor_write(const sor_data *s, size_t *len) {
    int nb = 7 + s->n_blocks;
    wr *blocks = calloc((size_t) nb, sizeof(wr));
    const char **names = calloc((size_t) nb, sizeof(char *));
    int *revisions = calloc((size_t) nb, sizeof(int));
    int k = 0;
    names[k] = "GenParams", write_gen(s, &blocks[k++]);
    names[k] = "SupParams", write_sup(s, &blocks[k++]);
    names[k] = "FxdParams", write_fxd(s, &blocks[k++]);
    names[k] = "KeyEvents", write_events(s, &blocks[k++]);
    names[k] = "DataPts", write_data(s, &blocks[k++]);
    for (int i = 0; i < s->n_blocks; i++) {
        if (!strcmp(s->blocks[i].name, VENDOR_BLOCK)) continue;
        names[k] = s->blocks[i].name;
        revisions[k] = s->blocks[i].revision;
        put_name(&blocks[k], names[k]);
        put(&blocks[k++], s->blocks[i].data, s->blocks[i].size);
    }
    names[k] = VENDOR_BLOCK, revisions[k] = VENDOR_REVISION, write_vendor(s, &blocks[k++]);
    names[k] = "Cksum", put_name(&blocks[k], "Cksum");
    blocks[k++].len += 2; /* the checksum itself, written last */

    wr out = {0};
    size_t map_size = 4 + 2 + 4 + 2;
    for (int i = 0; i < k; i++) map_size += strlen(names[i]) + 1 + 2 + 4;
    put_name(&out, "Map");
    P16(&out, 200);
    P32(&out, (double) map_size);
    P16(&out, k + 1);
    for (int i = 0; i < k; i++) {
        put_name(&out, names[i]);
        P16(&out, revisions[i] ? revisions[i] : 200);
        P32(&out, (double) blocks[i].len);
    }
    for (int i = 0; i < k - 1; i++) put(&out, blocks[i].p, blocks[i].len);
    put_name(&out, "Cksum");
    put_le(&out, sor_crc16(out.p, out.len), 2);
    for (int i = 0; i < k; i++) free(blocks[i].p);
    free(blocks);
    free(names);
    free(revisions);
    *len = out.len;
    return out.p;
}
