/*
 * Analysis profiles: four built-in IEC 61300-3-35 profiles, then the custom ones that
 * FiberAnalyser.setCustomAnalysisParamList sends as AnalysisParam JSON. FiberResult.analysisParam is the
 * profile index + 1, which is how FiberscopeHelper.drawDataInImage reads zones A and B (cases 1 to 4).
 */
#include "fa.h"

#include <stdlib.h>
#include <string.h>

#define NONE {9999, 9999, -1, -1}

/* Zone rules per {defect, scratch}. Zone C carries no counts; zone D scratches have no limit. The long names
 * begin with a space: FiberscopePanelViewModel puts R.string.iec ("IEC") before those of positions 0 to 3. */
static const fa_profile builtin[] = {
    {"SM PC 45dB", " 61300-3-35, single-mode PC, RL >= 45 dB", 0, 0,
     {{{0, 0, -1, 0}, {0, 0, -1, 0}},
      {{2, 5, 5, 0}, {3, 3, -1, 0}},
      {NONE, NONE},
      {{10, 10, -1, 0}, NONE}}},
    {"SM PC 26dB", " 61300-3-35, single-mode PC, RL >= 26 dB", 0, 0,
     {{{3, 3, -1, 0}, {3, 3, -1, 4}},
      {{2, 5, 5, 0}, NONE},
      {NONE, NONE},
      {{10, 10, -1, 0}, NONE}}},
    {"SM APC", " 61300-3-35, single-mode APC, RL >= 60 dB", 0, 1,
     {{{1, 3, 2, 0}, {1, 3, 2, 0}},
      {{2, 5, 5, 0}, {3, 3, -1, 3}},
      {NONE, NONE},
      {{10, 10, -1, 0}, NONE}}},
    {"MM", " 61300-3-35, multi-mode PC, RL >= 20 dB", 1, 0,
     {{{0, 5, 4, 0}, {5, 5, -1, 0}},
      {{2, 5, 5, 0}, {5, 5, -1, 0}},
      {NONE, NONE},
      {{10, 10, -1, 0}, NONE}}},
};
#define BUILTINS ((int) (sizeof builtin / sizeof builtin[0]))

static fa_profile *custom;
static int custom_n;

int fa_profile_count(void) { return BUILTINS + custom_n; }

const fa_profile *fa_profile_at(int index) {
    if (index < 0 || index >= fa_profile_count()) return NULL;
    return index < BUILTINS ? &builtin[index] : &custom[index - BUILTINS];
}

/* An entry that does not parse keeps its place (with the defaults), so list positions stay those of the Java list. */
void fa_set_custom_profiles(const char *const *json, int n) {
    free(custom);
    custom = n > 0 ? calloc((size_t) n, sizeof *custom) : NULL;
    custom_n = custom ? n : 0;
    for (int i = 0; i < custom_n; i++) fa_profile_from_json(json[i], &custom[i]);
}

int fa_zone_pass(const fa_profile *p, const fa_result *r, int zone) {
    if (zone == ZONE_C) return 1;
    for (int k = 0; k < KINDS; k++) {
        const fa_rule *u = &p->rule[zone][k];
        if (u->crit_max >= 0 && r->count[zone][k][CLS_CRITICAL] > u->crit_max) return 0;
        if (u->sig_max >= 0 && r->count[zone][k][CLS_SIGNIFICANT] > u->sig_max) return 0;
    }
    return 1;
}

/* ---- a small JSON reader for AnalysisParam (strings come out as modified UTF-8, as JNI takes them) ---- */

typedef struct { const char *s; } js;

static void ws(js *j) {
    while (*j->s == ' ' || *j->s == '\t' || *j->s == '\n' || *j->s == '\r') j->s++;
}

static int eat(js *j, char c) {
    ws(j);
    if (*j->s != c) return 0;
    j->s++;
    return 1;
}

static void put_unit(char *out, size_t cap, size_t *len, unsigned u) {
    char b[3];
    size_t n;
    if (u >= 1 && u < 0x80) { b[0] = (char) u; n = 1; }
    else if (u < 0x800) { b[0] = (char) (0xC0 | u >> 6); b[1] = (char) (0x80 | (u & 0x3F)); n = 2; }
    else { b[0] = (char) (0xE0 | u >> 12); b[1] = (char) (0x80 | (u >> 6 & 0x3F)); b[2] = (char) (0x80 | (u & 0x3F)); n = 3; }
    if (*len + n < cap) { memcpy(out + *len, b, n); *len += n; }
}

/* out may be NULL to skip the string. */
static int string(js *j, char *out, size_t cap) {
    size_t len = 0;
    if (!eat(j, '"')) return 0;
    while (*j->s && *j->s != '"') {
        unsigned c = (unsigned char) *j->s++;
        if (c == '\\') {
            c = (unsigned char) *j->s++;
            switch (c) {
                case 'b': c = '\b'; break;
                case 'f': c = '\f'; break;
                case 'n': c = '\n'; break;
                case 'r': c = '\r'; break;
                case 't': c = '\t'; break;
                case 'u': {
                    char hex[5] = {0};
                    for (int i = 0; i < 4; i++) if (!(hex[i] = *j->s++)) return 0;
                    c = (unsigned) strtoul(hex, NULL, 16);
                    if (out) put_unit(out, cap, &len, c);
                    continue;
                }
                case 0: return 0;
                default: break; /* \" \\ \/ */
            }
            if (out) put_unit(out, cap, &len, c);
        } else if (out && len + 1 < cap) {
            out[len++] = (char) c;
        }
    }
    if (out) out[len] = 0;
    return eat(j, '"');
}

static int value(js *j);

typedef int (*member_fn)(js *j, const char *key, void *ctx);

static int object(js *j, member_fn fn, void *ctx) {
    char key[32];
    if (!eat(j, '{')) return 0;
    if (eat(j, '}')) return 1;
    do {
        if (!string(j, key, sizeof key) || !eat(j, ':')) return 0;
        if (!(fn ? fn(j, key, ctx) : value(j))) return 0;
    } while (eat(j, ','));
    return eat(j, '}');
}

static int number(js *j, double *v) {
    char *end;
    ws(j);
    *v = strtod(j->s, &end);
    if (end == j->s) return 0;
    j->s = end;
    return 1;
}

static int literal(js *j, const char *word) {
    size_t n = strlen(word);
    ws(j);
    if (strncmp(j->s, word, n)) return 0;
    j->s += n;
    return 1;
}

static int boolean(js *j, int *v) {
    if (literal(j, "true")) *v = 1;
    else if (literal(j, "false")) *v = 0;
    else return 0;
    return 1;
}

static int value(js *j) {
    double d;
    ws(j);
    switch (*j->s) {
        case '"': return string(j, NULL, 0);
        case '{': return object(j, NULL, NULL);
        case '[':
            j->s++;
            if (eat(j, ']')) return 1;
            do if (!value(j)) return 0; while (eat(j, ','));
            return eat(j, ']');
        case 't': return literal(j, "true");
        case 'f': return literal(j, "false");
        case 'n': return literal(j, "null");
        default: return number(j, &d);
    }
}

static int limit_member(js *j, const char *key, void *ctx) {
    fa_rule *u = ctx;
    double v;
    if (!strcmp(key, "sizeMin")) { if (!number(j, &v)) return 0; u->min = v; }
    else if (!strcmp(key, "sizeMax")) { if (!number(j, &v)) return 0; u->max = v; }
    else if (!strcmp(key, "countMax")) { if (!number(j, &v)) return 0; u->sig_max = (int) v; }
    else return value(j);
    return 1;
}

static int limits_member(js *j, const char *key, void *ctx) {
    static const char *const names[ZONES] = {"core", "cladding", "adhesive", "contact"};
    fa_profile *p = ctx;
    for (int z = 0; z < ZONES; z++)
        if (!strcmp(key, names[z])) return object(j, limit_member, &p->rule[z][KIND_DEFECT]);
    return value(j);
}

static int param_member(js *j, const char *key, void *ctx) {
    fa_profile *p = ctx;
    if (!strcmp(key, "shortName")) return string(j, p->short_name, sizeof p->short_name);
    if (!strcmp(key, "fullName")) return string(j, p->long_name, sizeof p->long_name);
    if (!strcmp(key, "isMultiMode")) return boolean(j, &p->multimode);
    if (!strcmp(key, "isAPCMode")) return boolean(j, &p->apc);
    if (!strcmp(key, "limitsDef")) return object(j, limits_member, p);
    return value(j);
}

/*
 * Custom limits apply to defects (by size) and scratches (by width) alike: below sizeMin ignorable, up to
 * countMax below sizeMax, none at sizeMax or above. Missing limits keep the single-mode defaults of
 * AnalysisParam.Limits. Returns 0 when the text is not an AnalysisParam object.
 */
int fa_profile_from_json(const char *json, fa_profile *p) {
    static const fa_rule defaults[ZONES] = {{0, 0, 0, 0}, {2, 5, 5, 0}, {9999, 9999, 9999, 0}, {10, 10, 0, 0}};
    js j = {json ? json : ""};
    memset(p, 0, sizeof *p);
    for (int z = 0; z < ZONES; z++) p->rule[z][KIND_DEFECT] = defaults[z];
    int ok = object(&j, param_member, p);
    for (int z = 0; z < ZONES; z++) {
        p->rule[z][KIND_DEFECT].crit_max = 0;
        p->rule[z][KIND_SCRATCH] = p->rule[z][KIND_DEFECT];
    }
    p->rule[ZONE_D][KIND_SCRATCH] = (fa_rule) NONE;
    return ok;
}
