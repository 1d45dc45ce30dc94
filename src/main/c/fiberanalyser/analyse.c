/*
 * End-face image analysis: find the cladding circle (Sobel edges, a Hough vote for the centre along each
 * edge's gradient, then a radius histogram and a least-squares circle fit, in turns), check that it is
 * centred, in focus and (in shake mode) steady since the last frame, then find defects and scratches as
 * blobs that stand out from the radial brightness profile of the end face, measure them in micrometres and
 * count them per zone and class.
 */
#include "fa.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

#define CLADDING_UM 62.5 /* cladding radius */
#define SHAKE_PX 1.0     /* movement of the fibre centre between two frames that counts as shaking */

/* Outer zone radii in um; zone A is 32.5 um for multi-mode fibre. */
static const double zone_um[ZONES] = {12.5, 57.5, 67.5, 125.0};

typedef struct {
    int w, h, bpp;
    uint8_t *img;
} canvas;

typedef struct {
    long n;
    double sx, sy, sxx, syy, sxy;
    int x0, y0, x1, y1;
    int zone, cls;
} blob;

/* FiberAnalyser widens the returned pixels with ImageProcessor.to4ByteRgb, which reads them as B, R, G. */
static void put(const canvas *c, int x, int y, const uint8_t rgb[3]) {
    if (x < 0 || y < 0 || x >= c->w || y >= c->h) return;
    uint8_t *p = c->img + ((size_t) y * c->w + x) * c->bpp;
    p[0] = rgb[2];
    p[1] = rgb[0];
    p[2] = rgb[1];
}

static void circle(const canvas *c, double cx, double cy, double r, const uint8_t rgb[3]) {
    int steps = (int) (2 * M_PI * r * 2) + 8;
    for (int i = 0; i < steps; i++) {
        double a = 2 * M_PI * i / steps;
        put(c, (int) lround(cx + r * cos(a)), (int) lround(cy + r * sin(a)), rgb);
    }
}

typedef struct {
    double cx, cy, rc;
} fibre;

/* Determinant of m's left 3x3, with column k replaced by column 3 when k >= 0. */
static double det3(double m[3][4], int k) {
    double t[3][3];
    for (int a = 0; a < 3; a++)
        for (int b = 0; b < 3; b++) t[a][b] = b == k ? m[a][3] : m[a][b];
    return t[0][0] * (t[1][1] * t[2][2] - t[1][2] * t[2][1]) - t[0][1] * (t[1][0] * t[2][2] - t[1][2] * t[2][0])
           + t[0][2] * (t[1][0] * t[2][1] - t[1][1] * t[2][0]);
}

/* Least-squares circle x^2 + y^2 + D x + E y + F = 0 through the edges near f's circle whose gradient
 * points at its centre. Moves f and returns 1 when the fit holds and changed it noticeably. */
static int fit_circle(const int *edges, int ne, const float *gx, const float *gy, const float *mag, int w, fibre *f) {
    double m[3][4] = {{0}};
    int used = 0;
    for (int e = 0; e < ne; e++) {
        int i = edges[e];
        double dx = i % w - f->cx, dy = i / w - f->cy, d = hypot(dx, dy);
        if (fabs(d - f->rc) > 6 || d < 1 || fabs((gx[i] * dx + gy[i] * dy) / (mag[i] * d)) < 0.7) continue;
        double v[4] = {dx, dy, 1, -(dx * dx + dy * dy)};
        for (int a = 0; a < 3; a++)
            for (int b = 0; b < 4; b++) m[a][b] += v[a] * v[b];
        used++;
    }
    double sol[3], det = det3(m, -1);
    if (used < 10 || fabs(det) < 1e-9) return 0;
    for (int k = 0; k < 3; k++) sol[k] = det3(m, k) / det; /* Cramer's rule */
    double cx = -sol[0] / 2, cy = -sol[1] / 2, r2 = cx * cx + cy * cy - sol[2];
    if (r2 <= 0 || hypot(cx, cy) > f->rc / 4 || fabs(sqrt(r2) - f->rc) > 6) return 0;
    f->cx += cx;
    f->cy += cy;
    f->rc = sqrt(r2);
    return hypot(cx, cy) > 0.05;
}

/* Returns C_PASS when a centred, focused cladding circle was found, else C_NO_FIBER, C_NO_CENTRE or C_NO_FOCUS. */
static int find_fibre(const uint8_t *g, int w, int h, fibre *f) {
    size_t n = (size_t) w * h;
    int rmin = (w < h ? w : h) / 10, rmax = (w < h ? w : h) / 2, ne = 0, result = C_NO_FIBER;
    float *gx = calloc(n, sizeof *gx), *gy = calloc(n, sizeof *gy), *mag = calloc(n, sizeof *mag);
    int *acc = calloc(n, sizeof *acc), *edges = malloc(n * sizeof *edges);
    uint16_t *sm = calloc(n, sizeof *sm);
    double *hr = calloc((size_t) rmax + 2, sizeof *hr);
    int hist[1500] = {0};
    if (!gx || !gy || !mag || !acc || !edges || !hr || !sm || rmin < 4) goto done;

    /* Gradients of the image smoothed by a 3x3 binomial filter (x16), for steadier edge directions. */
    for (int y = 1; y < h - 1; y++)
        for (int x = 1; x < w - 1; x++) {
            const uint8_t *p = g + (size_t) y * w + x;
            sm[(size_t) y * w + x] = (uint16_t) (p[-w - 1] + 2 * p[-w] + p[-w + 1] + 2 * p[-1] + 4 * p[0] + 2 * p[1]
                                                 + p[w - 1] + 2 * p[w] + p[w + 1]);
        }
    for (int y = 2; y < h - 2; y++)
        for (int x = 2; x < w - 2; x++) {
            const uint16_t *p = sm + (size_t) y * w + x;
            int dx = (p[-w + 1] + 2 * p[1] + p[w + 1]) - (p[-w - 1] + 2 * p[-1] + p[w - 1]);
            int dy = (p[w - 1] + 2 * p[w] + p[w + 1]) - (p[-w - 1] + 2 * p[-w] + p[-w + 1]);
            size_t i = (size_t) y * w + x;
            gx[i] = dx / 16.0f;
            gy[i] = dy / 16.0f;
            mag[i] = sqrtf(gx[i] * gx[i] + gy[i] * gy[i]);
            hist[mag[i] < 1499 ? (int) mag[i] : 1499]++;
        }
    /* Edges: the strongest 3 % of gradients, and at least a step of about 10 grey levels. */
    long above = 0;
    int thr = 1499;
    while (thr > 40 && above + hist[thr] < (long) (n * 3 / 100)) above += hist[thr--];
    for (size_t i = 0; i < n; i++) if (mag[i] >= thr) edges[ne++] = (int) i;
    if (ne < 20) goto done;

    for (int e = 0; e < ne; e++) {
        int i = edges[e], x = i % w, y = i / w;
        double ux = gx[i] / mag[i], uy = gy[i] / mag[i];
        for (int r = rmin; r <= rmax; r++)
            for (int s = -1; s <= 1; s += 2) {
                int cx = (int) lround(x + s * r * ux), cy = (int) lround(y + s * r * uy);
                if (cx >= 0 && cy >= 0 && cx < w && cy < h) acc[(size_t) cy * w + cx]++;
            }
    }
    long best = 0;
    int px = 0, py = 0;
    for (int y = 2; y < h - 2; y++)
        for (int x = 2; x < w - 2; x++) {
            long s = 0;
            for (int k = -2; k <= 2; k++) {
                const int *a = acc + (size_t) (y + k) * w + x;
                s += a[-2] + a[-1] + a[0] + a[1] + a[2];
            }
            if (s > best) { best = s; px = x; py = y; }
        }
    if (best < 30) goto done;

    /* Refine: the strongest ring of edges whose gradient points at the centre, then a circle fitted to them. */
    f->cx = px;
    f->cy = py;
    for (int it = 0; it < 5; it++) {
        memset(hr, 0, ((size_t) rmax + 2) * sizeof *hr);
        for (int e = 0; e < ne; e++) {
            int i = edges[e];
            double dx = i % w - f->cx, dy = i / w - f->cy, d = hypot(dx, dy);
            if (d < 1 || d > rmax + 0.49) continue;
            double c = fabs((gx[i] * dx + gy[i] * dy) / (mag[i] * d));
            if (c > 0.7) hr[(int) lround(d)] += mag[i] * c;
        }
        int rc = rmin;
        for (int r = rmin; r <= rmax; r++)
            if (hr[r - 1] + 2 * hr[r] + hr[r + 1] > hr[rc - 1] + 2 * hr[rc] + hr[rc + 1]) rc = r;
        f->rc = rc;
        if (!fit_circle(edges, ne, gx, gy, mag, w, f)) break;
    }
    /* The circle must be mostly traced by edges (over the part inside the image), ... */
    int bins = 72, inside = 0, covered = 0, hit[72] = {0};
    for (int e = 0; e < ne; e++) {
        int i = edges[e];
        double dx = i % w - f->cx, dy = i / w - f->cy, d = hypot(dx, dy);
        if (fabs(d - f->rc) <= 2 && d > 1 && fabs((gx[i] * dx + gy[i] * dy) / (mag[i] * d)) > 0.8)
            hit[(int) ((atan2(dy, dx) + M_PI) / (2 * M_PI) * bins) % bins] = 1;
    }
    double sum_in = 0, sum_out = 0, sum_edge = 0;
    for (int b = 0; b < bins; b++) {
        double a = (b + 0.5) * 2 * M_PI / bins - M_PI, ca = cos(a), sa = sin(a);
        double xo = f->cx + (f->rc + 6) * ca, yo = f->cy + (f->rc + 6) * sa;
        double xi = f->cx + (f->rc - 6) * ca, yi = f->cy + (f->rc - 6) * sa;
        if (xo < 1 || yo < 1 || xo > w - 2 || yo > h - 2 || xi < 1 || yi < 1 || xi > w - 2 || yi > h - 2) continue;
        inside++;
        covered += hit[b];
        /* ... and its edge sharp: the steepest gradient across it against the step from inside to outside. */
        double peak = 0;
        for (int k = -3; k <= 3; k++) {
            size_t i = (size_t) lround(f->cy + (f->rc + k) * sa) * w + lround(f->cx + (f->rc + k) * ca);
            if (mag[i] > peak) peak = mag[i];
        }
        sum_edge += peak;
        for (int k = 4; k <= 6; k++) {
            sum_in += g[(size_t) lround(f->cy + (f->rc - k) * sa) * w + lround(f->cx + (f->rc - k) * ca)];
            sum_out += g[(size_t) lround(f->cy + (f->rc + k) * sa) * w + lround(f->cx + (f->rc + k) * ca)];
        }
    }
    if (inside < bins / 4 || covered < inside * 0.6) goto done;
    double contrast = fabs(sum_in - sum_out) / (3.0 * inside);
    if (contrast < 8) goto done;
    double adhesive = f->rc * zone_um[ZONE_C] / CLADDING_UM;
    if (hypot(f->cx - w / 2.0, f->cy - h / 2.0) > 0.2 * (w < h ? w : h) || f->cx - adhesive < 0 || f->cy - adhesive < 0
        || f->cx + adhesive > w - 1 || f->cy + adhesive > h - 1) {
        result = C_NO_CENTRE;
    } else {
        /* Sobel gives 4 x the step for a sharp edge; below 0.3 the edge is blurred over more than ~3 px. */
        result = sum_edge / inside / (4 * contrast) < 0.3 ? C_NO_FOCUS : C_PASS;
    }
done:
    free(gx); free(gy); free(mag); free(acc); free(edges); free(hr); free(sm);
    return result;
}

static int classify(const fa_rule *u, double size) {
    return size < u->min ? CLS_IGNORABLE : size < u->max ? CLS_SIGNIFICANT : CLS_CRITICAL;
}

/* Finds, measures and counts defects and scratches inside zone D; draws them and the zones. */
static void inspect(const fa_state *st, const fa_profile *p, const uint8_t *g, const fibre *f, const canvas *cv,
                    fa_result *res) {
    static const uint8_t zone_rgb[ZONES][3] = {{0, 255, 0}, {0, 160, 255}, {255, 160, 0}, {255, 0, 255}};
    static const uint8_t class_rgb[CLASSES][3] = {{255, 0, 0}, {255, 255, 0}, {0, 200, 0}};
    int w = st->w, h = st->h;
    size_t n = (size_t) w * h;
    double um = CLADDING_UM / f->rc, rz[ZONES];
    for (int z = 0; z < ZONES; z++) rz[z] = (z == ZONE_A && p->multimode ? 32.5 : zone_um[z]) / um;
    int rings = (int) ceil(rz[ZONE_D]) + 2;
    int x0 = (int) fmax(0, floor(f->cx - rz[ZONE_D])), x1 = (int) fmin(w - 1, ceil(f->cx + rz[ZONE_D]));
    int y0 = (int) fmax(0, floor(f->cy - rz[ZONE_D])), y1 = (int) fmin(h - 1, ceil(f->cy + rz[ZONE_D]));
    uint16_t *hist = calloc((size_t) rings * 256, sizeof *hist);
    float *bg = calloc((size_t) rings, sizeof *bg);
    int16_t *resid = calloc(n, sizeof *resid);
    uint8_t *use = calloc(n, 1);
    int *label = calloc(n, sizeof *label), *stack = malloc(n * sizeof *stack);
    blob *blobs = NULL;
    int nb = 0, cap = 0;
    if (!hist || !bg || !resid || !use || !label || !stack) goto done;

    /* Background: the median grey of each one-pixel ring around the centre, pooled with its neighbour rings
     * near the centre until it holds 60 pixels, so that a defect there does not become the background. */
    for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++) {
            double d = hypot(x - f->cx, y - f->cy);
            if (d <= rz[ZONE_D]) hist[(size_t) d * 256 + g[(size_t) y * w + x]]++;
        }
    for (int r = 0; r < rings; r++) {
        long total = 0, half = 0, pool[256] = {0};
        for (int k = 0; total < 60 && k < rings; k++)
            for (int q = r - k; q <= r + k; q += k ? 2 * k : 1) {
                if (q < 0 || q >= rings) continue;
                for (int v = 0; v < 256; v++) {
                    pool[v] += hist[(size_t) q * 256 + v];
                    total += hist[(size_t) q * 256 + v];
                }
            }
        int v = 0;
        while (v < 255 && (half += pool[v]) * 2 < total) v++;
        bg[r] = (float) v;
    }
    /* Residuals, leaving out a 2 px band on the cladding edge; their spread sets the detection level. */
    long ahist[256] = {0}, count = 0;
    for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++) {
            double d = hypot(x - f->cx, y - f->cy), t = d - 0.5;
            if (d > rz[ZONE_D] || fabs(d - f->rc) <= 2) continue;
            int r = t < 0 ? 0 : (int) t;
            double fr = t < 0 ? 0 : t - r, b = r + 1 < rings ? bg[r] + (bg[r + 1] - bg[r]) * fr : bg[r];
            size_t i = (size_t) y * w + x;
            resid[i] = (int16_t) lround(g[i] - b);
            use[i] = 1;
            ahist[abs(resid[i]) > 255 ? 255 : abs(resid[i])]++;
            count++;
        }
    long half = 0;
    int mad = 0;
    while (mad < 255 && (half += ahist[mad]) * 2 < count) mad++;
    /* LC and E2000 tips light the end face through a diffuser, which lowers the contrast of defects. */
    double level = fmax(12, 4.5 * 1.4826 * mad) * (st->tip ? 0.8 : 1.0);

    /* Blobs: 8-connected pixels beyond the level. */
    for (size_t i = 0; i < n; i++) {
        if (!use[i] || label[i] || abs(resid[i]) <= level) continue;
        if (nb == cap) {
            blob *nbs = realloc(blobs, (size_t) (cap = cap ? cap * 2 : 64) * sizeof *blobs);
            if (!nbs) goto done;
            blobs = nbs;
        }
        blob *b = &blobs[nb++];
        memset(b, 0, sizeof *b);
        b->x0 = b->x1 = (int) (i % w);
        b->y0 = b->y1 = (int) (i / w);
        int top = 0;
        stack[top++] = (int) i;
        label[i] = nb;
        while (top) {
            int j = stack[--top], x = j % w, y = j / w;
            b->n++;
            b->sx += x; b->sy += y;
            b->sxx += (double) x * x; b->syy += (double) y * y; b->sxy += (double) x * y;
            if (x < b->x0) b->x0 = x;
            if (x > b->x1) b->x1 = x;
            if (y < b->y0) b->y0 = y;
            if (y > b->y1) b->y1 = y;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    int xx = x + dx, yy = y + dy;
                    if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                    size_t k = (size_t) yy * w + xx;
                    if (use[k] && !label[k] && abs(resid[k]) > level) { label[k] = nb; stack[top++] = (int) k; }
                }
        }
    }

    /* Measure: a scratch is at least 4 times longer than wide and is sized by its width; a defect by the
     * diameter along its major axis. Zone by the blob's centre; zone C and single pixels are not counted. */
    for (int k = 0; k < nb; k++) {
        blob *b = &blobs[k];
        double mx = b->sx / b->n, my = b->sy / b->n;
        double a = b->sxx / b->n - mx * mx, c = b->syy / b->n - my * my, s = b->sxy / b->n - mx * my;
        double l1 = (a + c) / 2 + sqrt(fmax(0, (a - c) * (a - c) / 4 + s * s));
        double len = sqrt(12 * l1 + 1), wid = b->n / len, d = hypot(mx - f->cx, my - f->cy);
        int kind = b->n >= 5 && len >= 4 * wid ? KIND_SCRATCH : KIND_DEFECT;
        b->zone = -1;
        for (int z = ZONES - 1; z >= 0; z--) if (d <= rz[z]) b->zone = z;
        if (b->n < 2 || b->zone < 0 || b->zone == ZONE_C) { b->zone = -1; continue; }
        double size = (kind == KIND_SCRATCH ? wid : 4 * sqrt(l1 + 1.0 / 12)) * um;
        b->cls = classify(&p->rule[b->zone][kind], size);
        res->count[b->zone][kind][b->cls]++;
    }
    res->conclusion = fa_zone_pass(p, res, ZONE_A) && fa_zone_pass(p, res, ZONE_B) && fa_zone_pass(p, res, ZONE_D)
                      ? C_PASS : C_FAIL;

    for (int z = 0; z < ZONES; z++) circle(cv, f->cx, f->cy, rz[z], zone_rgb[z]);
    for (int k = 0; k < nb; k++) {
        const blob *b = &blobs[k];
        if (b->zone < 0) continue;
        if (st->rect) {
            for (int x = b->x0 - 1; x <= b->x1 + 1; x++) {
                put(cv, x, b->y0 - 1, class_rgb[b->cls]);
                put(cv, x, b->y1 + 1, class_rgb[b->cls]);
            }
            for (int y = b->y0 - 1; y <= b->y1 + 1; y++) {
                put(cv, b->x0 - 1, y, class_rgb[b->cls]);
                put(cv, b->x1 + 1, y, class_rgb[b->cls]);
            }
        }
    }
    if (!st->rect)
        for (size_t i = 0; i < n; i++)
            if (label[i] && blobs[label[i] - 1].zone >= 0)
                put(cv, (int) (i % w), (int) (i / w), class_rgb[blobs[label[i] - 1].cls]);
done:
    free(hist); free(bg); free(resid); free(use); free(label); free(stack); free(blobs);
}

void fa_analyse(fa_state *st, const fa_profile *p, uint8_t *rgb, size_t size, fa_result *res) {
    memset(res, 0, sizeof *res);
    res->conclusion = C_NO_INFO;
    res->scope = st->scope;
    res->rect = st->rect;
    res->multimode = p->multimode;
    if (!st->ready || !rgb || size < (size_t) st->w * st->h * st->bpp) return;

    int w = st->w, h = st->h, bpp = st->bpp;
    size_t n = (size_t) w * h;
    uint8_t *gray = malloc(n);
    if (!gray) return;
    canvas cv = {w, h, bpp, rgb};
    for (size_t i = 0; i < n; i++) {
        uint8_t px[3] = {rgb[i * bpp], rgb[i * bpp + 1], rgb[i * bpp + 2]};
        gray[i] = (uint8_t) ((77 * px[0] + 150 * px[1] + 29 * px[2]) >> 8);
        put(&cv, (int) (i % w), (int) (i / w), px);
    }
    fibre f;
    res->conclusion = find_fibre(gray, w, h, &f);
    if (res->conclusion != C_NO_FIBER) {
        if (st->shake && st->prev_ok && hypot(f.cx - st->prev_x, f.cy - st->prev_y) > SHAKE_PX) res->conclusion = C_SHAKE;
        st->prev_x = f.cx;
        st->prev_y = f.cy;
    }
    st->prev_ok = res->conclusion != C_NO_FIBER;
    if (res->conclusion == C_PASS) inspect(st, p, gray, &f, &cv, res);
    free(gray);
}
