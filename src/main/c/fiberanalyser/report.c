/*
 * The result table (FiberTable), and the analysis stored in a JPEG: an EXIF APP1 segment whose
 * ImageDescription holds the result and its profile as "key=value" lines, so a saved image gives the
 * same table later, even when the profile list has changed since.
 */
#include "fa.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HEADER "FiberAnalyser 1\n"

const char *const fa_conclusion_names[CONCLUSIONS] = {"NO_INFO", "PASS", "FAIL", "NO_CENTRE", "NO_FOCUS", "NO_FIBER", "SHAKE"};
const char *const fa_scope_names[FA_SCOPES] = {"LIGTEL", "LIGTEL_CHN_JDSU", "LIGTEL_CHN_200", "ODM_VIS400D", "UVC_JDSU",
                                               "ANRITSU", "AUTO_GET", "LIGTEL_DI2000", "UNKNOWN"};
static const char *const status_text[CONCLUSIONS] = {"NO INFO", "PASS", "FAIL", "NO CENTRE", "NO FOCUS", "NO FIBER", "SHAKE"};
static const char zone_letter[ZONES] = {'A', 'B', 'C', 'D'};

typedef struct {
    char *s;
    size_t len, cap;
} sbuf;

static void add(sbuf *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    if (b->len + n + 1 > b->cap) {
        size_t cap = (b->len + n + 1) * 2;
        char *s = realloc(b->s, cap);
        if (!s) return;
        b->s = s;
        b->cap = cap;
    }
    va_start(ap, fmt);
    vsnprintf(b->s + b->len, b->cap - b->len, fmt, ap);
    va_end(ap);
    b->len += n;
}

static void add_escaped(sbuf *b, const char *s) {
    for (; *s; s++) {
        switch (*s) {
            case '<': add(b, "&lt;"); break;
            case '>': add(b, "&gt;"); break;
            case '&': add(b, "&amp;"); break;
            case '"': add(b, "&quot;"); break;
            default: add(b, "%c", *s);
        }
    }
}

/* Zones pass by the profile's rules when the analysis came to PASS or FAIL; otherwise none passes. A result
 * without a known profile passes its zones only when it passed. */
void fa_make_table(const fa_result *r, const fa_profile *p, fa_table *t) {
    static const char *const zone_name[ZONES] = {"A core", "B cladding", "C adhesive", "D contact"};
    int valid = r->conclusion == C_PASS || r->conclusion == C_FAIL;
    sbuf b = {0};
    t->status = status_text[r->conclusion >= 0 && r->conclusion < CONCLUSIONS ? r->conclusion : C_NO_INFO];
    if (p) {
        add(&b, "<p>");
        add_escaped(&b, p->short_name);
        add(&b, ": ");
        add_escaped(&b, p->long_name);
        add(&b, "</p>");
    }
    add(&b, "<table><tr><th>Zone</th><th>Defects<br>critical / significant / ignorable</th>"
            "<th>Scratches<br>critical / significant / ignorable</th><th>Result</th></tr>");
    for (int z = 0; z < ZONES; z++) {
        t->pass[z] = valid && (p ? fa_zone_pass(p, r, z) : r->conclusion == C_PASS);
        add(&b, "<tr><td>%s</td>", zone_name[z]);
        for (int k = 0; k < KINDS; k++) {
            const long *c = r->count[z][k];
            if (z == ZONE_C) add(&b, "<td>-</td>");
            else add(&b, "<td>%ld / %ld / %ld</td>", c[CLS_CRITICAL], c[CLS_SIGNIFICANT], c[CLS_IGNORABLE]);
        }
        add(&b, "<td>%s</td></tr>", valid ? (t->pass[z] ? "PASS" : "FAIL") : "-");
    }
    add(&b, "</table>");
    t->html = b.s;
}

/* One line per name: newlines and backslashes are escaped. */
static void add_line_text(sbuf *b, const char *key, const char *s) {
    add(b, "%s=", key);
    for (; *s; s++) add(b, *s == '\n' ? "\\n" : *s == '\r' ? "\\r" : *s == '\\' ? "\\\\" : "%c", *s);
    add(b, "\n");
}

static void unescape(char *out, size_t cap, const char *s) {
    size_t n = 0;
    for (; *s && n + 1 < cap; s++) out[n++] = *s != '\\' || !s[1] ? *s : *++s == 'n' ? '\n' : *s == 'r' ? '\r' : *s;
    out[n] = 0;
}

char *fa_encode_result(const fa_result *r, const fa_profile *p) {
    sbuf b = {0};
    add(&b, HEADER);
    add(&b, "conclusion=%s\n", r->conclusion >= 0 && r->conclusion < CONCLUSIONS ? fa_conclusion_names[r->conclusion] : "-");
    add(&b, "scope=%s\n", r->scope >= 0 && r->scope < FA_SCOPES ? fa_scope_names[r->scope] : "-");
    add(&b, "param=%d\nrect=%d\nmultimode=%d\n", r->param, r->rect, r->multimode);
    for (int z = 0; z < ZONES; z++) {
        const long(*c)[CLASSES] = r->count[z];
        add(&b, "%c=%ld %ld %ld %ld %ld %ld\n", zone_letter[z], c[0][0], c[0][1], c[0][2], c[1][0], c[1][1], c[1][2]);
    }
    if (p) {
        add_line_text(&b, "short", p->short_name);
        add_line_text(&b, "long", p->long_name);
        add(&b, "apc=%d\n", p->apc);
        for (int z = 0; z < ZONES; z++) {
            const fa_rule *u = p->rule[z];
            add(&b, "rule%c=%g %g %d %d %g %g %d %d\n", zone_letter[z], u[0].min, u[0].max, u[0].sig_max, u[0].crit_max,
                u[1].min, u[1].max, u[1].sig_max, u[1].crit_max);
        }
    }
    return b.s;
}

static int lookup(const char *v, const char *const *names, int n) {
    for (int i = 0; i < n; i++) if (!strcmp(v, names[i])) return i;
    return -1;
}

/* Returns 0 when text is no stored analysis, 1 for a result, 2 for a result with its profile in *p. */
int fa_decode_result(const char *text, fa_result *r, fa_profile *p) {
    int rules = 0;
    if (!text || strncmp(text, HEADER, strlen(HEADER))) return 0;
    memset(r, 0, sizeof *r);
    memset(p, 0, sizeof *p);
    r->conclusion = r->scope = -1;
    for (const char *line = text + strlen(HEADER); *line;) {
        const char *end = strchr(line, '\n'), *eq = strchr(line, '=');
        size_t len = end ? (size_t) (end - line) : strlen(line);
        char key[16] = "", val[512] = "";
        if (eq && eq < line + len && (size_t) (eq - line) < sizeof key) {
            memcpy(key, line, eq - line);
            size_t vl = line + len - eq - 1;
            memcpy(val, eq + 1, vl < sizeof val ? vl : sizeof val - 1);
        }
        if (!strcmp(key, "conclusion")) r->conclusion = lookup(val, fa_conclusion_names, CONCLUSIONS);
        else if (!strcmp(key, "scope")) r->scope = lookup(val, fa_scope_names, FA_SCOPES);
        else if (!strcmp(key, "param")) r->param = atoi(val);
        else if (!strcmp(key, "rect")) r->rect = atoi(val);
        else if (!strcmp(key, "multimode")) r->multimode = p->multimode = atoi(val);
        else if (!strcmp(key, "short")) unescape(p->short_name, sizeof p->short_name, val);
        else if (!strcmp(key, "long")) unescape(p->long_name, sizeof p->long_name, val);
        else if (!strcmp(key, "apc")) p->apc = atoi(val);
        for (int z = 0; z < ZONES; z++) {
            long(*c)[CLASSES] = r->count[z];
            fa_rule *u = p->rule[z];
            char zk[6] = {zone_letter[z], 0}, rk[6] = {'r', 'u', 'l', 'e', zone_letter[z], 0};
            if (!strcmp(key, zk)) sscanf(val, "%ld %ld %ld %ld %ld %ld", &c[0][0], &c[0][1], &c[0][2], &c[1][0], &c[1][1], &c[1][2]);
            if (!strcmp(key, rk) && sscanf(val, "%lf %lf %d %d %lf %lf %d %d", &u[0].min, &u[0].max, &u[0].sig_max,
                                           &u[0].crit_max, &u[1].min, &u[1].max, &u[1].sig_max, &u[1].crit_max) == 8)
                rules++;
        }
        line += len + (end ? 1 : 0);
    }
    return rules == ZONES ? 2 : 1;
}

/* ---- JPEG ---- */

static unsigned be16(const uint8_t *p) { return (unsigned) p[0] << 8 | p[1]; }

static unsigned rd16(const uint8_t *p, int le) { return le ? (unsigned) p[1] << 8 | p[0] : be16(p); }

static uint32_t rd32(const uint8_t *p, int le) {
    return le ? (uint32_t) p[3] << 24 | (uint32_t) p[2] << 16 | (uint32_t) p[1] << 8 | p[0]
              : (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
}

static int is_exif(const uint8_t *jpeg, size_t n, size_t pos) {
    return jpeg[pos + 1] == 0xE1 && pos + 10 <= n && !memcmp(jpeg + pos + 4, "Exif\0\0", 6);
}

/* Returns a new JPEG with the text as the EXIF ImageDescription (any EXIF segment before is replaced),
 * placed after the JFIF APP0 segment if the file starts with one; NULL when jpeg is no JPEG. */
uint8_t *fa_jpeg_put_text(const uint8_t *jpeg, size_t n, const char *text, size_t *out_n) {
    if (n < 4 || jpeg[0] != 0xFF || jpeg[1] != 0xD8) return NULL;
    size_t tn = strlen(text) + 1, max = 65535 - 2 - 6 - 26;
    if (tn > max) tn = max;
    size_t seg = 2 + 6 + 26 + tn; /* length field, "Exif\0\0", TIFF header and IFD0, text */
    uint8_t *out = malloc(n + seg + 2), *o = out;
    if (!out) return NULL;
    size_t pos = 2;
    *o++ = 0xFF;
    *o++ = 0xD8;
    if (pos + 4 <= n && jpeg[pos] == 0xFF && jpeg[pos + 1] == 0xE0) {
        size_t len = 2 + be16(jpeg + pos + 2);
        if (pos + len > n) len = n - pos;
        memcpy(o, jpeg + pos, len);
        o += len;
        pos += len;
    }
    static const uint8_t tiff[26] = {'I', 'I', 42, 0, 8, 0, 0, 0, /* IFD0: one entry */ 1, 0,
                                     0x0E, 0x01, 2, 0, 0, 0, 0, 0, 26, 0, 0, 0, /* no next IFD */ 0, 0, 0, 0};
    *o++ = 0xFF;
    *o++ = 0xE1;
    *o++ = (uint8_t) (seg >> 8);
    *o++ = (uint8_t) seg;
    memcpy(o, "Exif\0\0", 6);
    memcpy(o + 6, tiff, 26);
    o[6 + 14] = (uint8_t) tn; /* ImageDescription count, ASCII with its NUL */
    o[6 + 15] = (uint8_t) (tn >> 8);
    memcpy(o + 6 + 26, text, tn - 1);
    o[6 + 26 + tn - 1] = 0;
    o += 6 + 26 + tn;
    /* Copy the rest, leaving out earlier EXIF segments among the leading APPn/COM ones. */
    while (pos + 4 <= n && jpeg[pos] == 0xFF && ((jpeg[pos + 1] >= 0xE0 && jpeg[pos + 1] <= 0xEF) || jpeg[pos + 1] == 0xFE)) {
        size_t len = 2 + be16(jpeg + pos + 2);
        if (pos + len > n) break;
        if (!is_exif(jpeg, n, pos)) {
            memcpy(o, jpeg + pos, len);
            o += len;
        }
        pos += len;
    }
    memcpy(o, jpeg + pos, n - pos);
    o += n - pos;
    *out_n = (size_t) (o - out);
    return out;
}

/* The analysis text from the first EXIF ImageDescription that holds one, or NULL. */
char *fa_jpeg_get_text(const uint8_t *jpeg, size_t n) {
    if (n < 4 || jpeg[0] != 0xFF || jpeg[1] != 0xD8) return NULL;
    for (size_t pos = 2; pos + 4 <= n && jpeg[pos] == 0xFF && jpeg[pos + 1] != 0xDA && jpeg[pos + 1] != 0xD9;
         pos += 2 + be16(jpeg + pos + 2)) {
        size_t len = be16(jpeg + pos + 2);
        if (!is_exif(jpeg, n, pos) || pos + 2 + len > n || len < 8 + 8) continue;
        const uint8_t *t = jpeg + pos + 10;
        size_t tl = len - 8;
        int le = t[0] == 'I';
        uint32_t ifd = rd32(t + 4, le);
        if (ifd + 2 > tl) continue;
        unsigned entries = rd16(t + ifd, le);
        for (unsigned e = 0; e < entries && ifd + 2 + 12 * (e + 1) <= tl; e++) {
            const uint8_t *ent = t + ifd + 2 + 12 * e;
            uint32_t count = rd32(ent + 4, le), off = count <= 4 ? (uint32_t) (ent + 8 - t) : rd32(ent + 8, le);
            if (rd16(ent, le) != 0x010E || rd16(ent + 2, le) != 2 || off > tl || count > tl - off) continue;
            if (count < strlen(HEADER) || memcmp(t + off, HEADER, strlen(HEADER))) continue;
            char *s = malloc(count + 1);
            if (!s) return NULL;
            memcpy(s, t + off, count);
            s[count] = 0;
            return s;
        }
    }
    return NULL;
}
