/*
 * Fiber end-face analyser (library "fiberanalyser", bound by FiberAnalyser.Native).
 * Zones follow IEC 61300-3-35: A core, B cladding, C adhesive, D contact. Sizes are in micrometres;
 * the scale comes from the cladding edge found in the image (cladding diameter 125 um).
 */
#ifndef FA_H
#define FA_H

#include <stddef.h>
#include <stdint.h>

enum { ZONE_A, ZONE_B, ZONE_C, ZONE_D, ZONES };
enum { KIND_DEFECT, KIND_SCRATCH, KINDS };
enum { CLS_CRITICAL, CLS_SIGNIFICANT, CLS_IGNORABLE, CLASSES };

/* FiberResult.Conclusion, in enum order. */
enum { C_NO_INFO, C_PASS, C_FAIL, C_NO_CENTRE, C_NO_FOCUS, C_NO_FIBER, C_SHAKE, CONCLUSIONS };

/* Size below min: ignorable; below max: significant; else critical. Counts of -1 mean no limit. */
typedef struct {
    double min, max;
    int sig_max, crit_max;
} fa_rule;

typedef struct {
    char short_name[128];
    char long_name[256];
    int multimode, apc;
    fa_rule rule[ZONES][KINDS];
} fa_profile;

typedef struct {
    int conclusion;         /* C_*, or -1 when the Java result has none */
    int rect, multimode;
    int scope;              /* FiberResult.FiberScope ordinal, or -1 */
    int param;              /* FiberResult.analysisParam: profile index + 1 */
    long count[ZONES][KINDS][CLASSES]; /* zone C is not counted: FiberResult has no field for it */
} fa_result;

typedef struct {
    int ready, scope, w, h, bpp; /* scope as in fa_result */
    int rect, shake, tip;
    int prev_ok;            /* the last frame's fibre centre, for shake mode */
    double prev_x, prev_y;
} fa_state;

extern const char *const fa_conclusion_names[CONCLUSIONS];
#define FA_SCOPES 9
extern const char *const fa_scope_names[FA_SCOPES]; /* FiberResult.FiberScope, in enum order */

/* profiles.c */
int fa_profile_count(void);
const fa_profile *fa_profile_at(int index);
void fa_set_custom_profiles(const char *const *json, int n);
int fa_profile_from_json(const char *json, fa_profile *p);
int fa_zone_pass(const fa_profile *p, const fa_result *r, int zone);

/* analyse.c: rgb holds size bytes, w*h pixels of bpp bytes (R, G, B first), and gets the annotated image back. */
void fa_analyse(fa_state *st, const fa_profile *p, uint8_t *rgb, size_t size, fa_result *res);

/* report.c */
typedef struct {
    int pass[ZONES];
    const char *status;
    char *html;             /* malloc'd */
} fa_table;

void fa_make_table(const fa_result *r, const fa_profile *p, fa_table *t);
char *fa_encode_result(const fa_result *r, const fa_profile *p);
int fa_decode_result(const char *text, fa_result *r, fa_profile *p);
uint8_t *fa_jpeg_put_text(const uint8_t *jpeg, size_t n, const char *text, size_t *out_n);
char *fa_jpeg_get_text(const uint8_t *jpeg, size_t n);

#endif
