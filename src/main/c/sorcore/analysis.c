/* Automatic trace analysis: finds the events of a trace (reflective, non-reflective, fibre end)
 * with the loss, reflectance and end-of-fibre thresholds the trace holds, and measures them.
 *
 * The trace is walked from the launch on. A straight line is fitted to the backscatter of the
 * section behind the walk; where the next samples leave that line by more than the noise and the
 * thresholds allow, the change is measured against a line fitted behind the event's dead zone:
 * the gap between the two lines is the loss, the peak over the left line the reflectance. An
 * event whose loss reaches the end-of-fibre threshold is the fibre end and the walk stops there;
 * it also stops where the trace has sunk into noise. The events found then get their markers and
 * are measured by the 5-marker method of the model, and the link's ORL is summed. */
#include "sorcore.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

#define C_KM_PER_NS 2.99792458e-4 /* km light travels in vacuum in 1 ns */
#define NOISE_DB 0.3              /* sample-to-sample jumps (75th percentile) that mark noise */
#define MAX_SLOPE 5.0             /* dB/km: steeper than any fibre */

typedef struct {
    const double *y;
    double *sy, *sxy, *syy; /* prefix sums over the index x */
    size_t n;
} fitter;

typedef struct {
    double a, b, sigma; /* level = a * x + b; residual deviation */
} line;

/* Sums of x and of x*x for x in [lo, hi). */
static double sum_x(size_t lo, size_t hi) { return ((double) hi * (hi - 1.0) - (double) lo * (lo - 1.0)) / 2.0; }

static double sum_xx(size_t lo, size_t hi) {
    double h = (double) hi - 1, l = (double) lo - 1;
    return (h * (h + 1) * (2 * h + 1) - l * (l + 1) * (2 * l + 1)) / 6.0;
}

/* Least-squares line through the samples [lo, hi). */
static line fit(const fitter *f, size_t lo, size_t hi) {
    line r = {0, 0, 0};
    double n = (double) (hi - lo);
    if (hi <= lo) return r;
    double sx = sum_x(lo, hi), sxx = sum_xx(lo, hi);
    double sy = f->sy[hi] - f->sy[lo], sxy = f->sxy[hi] - f->sxy[lo], syy = f->syy[hi] - f->syy[lo];
    double den = n * sxx - sx * sx;
    r.a = n > 1 && den > 0 ? (n * sxy - sx * sy) / den : 0;
    r.b = (sy - r.a * sx) / n;
    double ss = syy - r.b * sy - r.a * sxy;
    r.sigma = n > 2 && ss > 0 ? sqrt(ss / (n - 2)) : 0;
    return r;
}

static double at(line l, double x) { return l.a * x + l.b; }

/* Whether a line fits backscatter: as quiet as the section before it and no steeper than a fibre
 * (5 dB/km); a detector recovering from a reflection or noise is neither. */
static int backscatter(line l, double sigma, double km_per_sample) {
    return l.sigma <= fmax(3 * sigma, 0.02) && fabs(l.a) <= MAX_SLOPE * km_per_sample;
}

static int cmp_double(const void *p, const void *q) {
    double a = *(const double *) p, b = *(const double *) q;
    return a < b ? -1 : a > b;
}

/* Index after the first block, from 'from' on, whose sample-to-sample jumps show noise rather
 * than backscatter: large, and up and down rather than one way as where a reflection fades;
 * n when the trace never sinks into noise. */
static size_t noise_limit(const double *y, size_t n, size_t from, size_t block) {
    double *d = malloc(sizeof(double) * block);
    size_t limit = n;
    for (size_t lo = from; d && lo + block < n; lo += block) {
        double net = y[lo + block] - y[lo], travel = 0;
        for (size_t k = 0; k < block; k++) travel += d[k] = fabs(y[lo + k + 1] - y[lo + k]);
        qsort(d, block, sizeof(double), cmp_double);
        if (d[block * 3 / 4] > NOISE_DB && fabs(net) < 0.5 * travel) {
            limit = lo + block;
            break;
        }
    }
    free(d);
    return limit;
}

/* From a sample off the line back to where the change begins: while the samples before stay
 * off the line the same way, above the noise and a quarter of the change. */
static size_t trace_back(const double *y, line left, size_t start, size_t first_allowed, double sigma) {
    double first = y[start] - at(left, (double) start);
    while (start > first_allowed && (y[start - 1] - at(left, (double) (start - 1))) * first > 0 &&
           fabs(y[start - 1] - at(left, (double) (start - 1))) > fmax(3 * sigma, 0.25 * fabs(first)))
        start--;
    return start;
}

typedef struct {
    size_t start, end, peak; /* first sample of the event, end of its dead zone, highest sample */
    int kind;
} found;

/* Peak height over the backscatter that a reflectance gives, the inverse of
 * sor_reflectance_of_height. */
static double height_of_reflectance(const sor_data *s, double reflectance) {
    double pw = s->pulse_width > 0 ? s->pulse_width : 1.0;
    return 5.0 * log10(1.0 + pow(10.0, (reflectance - s->backscatter - 10.0 * log10(pw)) / 10.0));
}

/* Optical return loss of the link up to its end: the backscatter of every section plus each
 * reflection, both brought back through the loss in front of them. */
static double link_orl(const sor_data *s) {
    if (s->n_events == 0) return 0;
    double bs = 2.0 * pow(10.0, s->backscatter / 10.0) / (C_KM_PER_NS / (s->ior > 0 ? s->ior : 1.4682));
    double total = 0, loss = 0; /* one-way dB in front of the point */
    for (int i = 0; i < s->n_events; i++) {
        const sor_event *e = &s->events[i];
        if (i > 0) {
            double len = sor_section_distance(s, i), att = e->attenuation > 0 ? e->attenuation : 0;
            double alpha = att * log(10.0) / 10.0; /* 1/km, power */
            total += alpha > 0 ? bs / (2 * alpha) * (1 - exp(-2 * alpha * len)) * pow(10.0, -2 * loss / 10.0)
                               : bs * len * pow(10.0, -2 * loss / 10.0);
            loss += att * len;
        }
        if (e->has_reflectance) total += pow(10.0, e->reflectance / 10.0) * pow(10.0, -2 * loss / 10.0);
        if (e->has_loss && !e->merged) loss += e->loss;
    }
    return total > 0 ? -10.0 * log10(total) : 0;
}

int sor_analyse(sor_data *s) {
    for (int i = 0; i < s->n_events; i++) free(s->events[i].comment);
    s->n_events = 0;
    s->orl = 0;
    size_t n = s->n_points;
    if (n < 16) return 0;

    const double *y = s->level;
    double dx = sor_time_to_km(s, s->sample_time); /* km per sample */
    double pulse_km = C_KM_PER_NS * (s->pulse_width > 0 ? s->pulse_width : 1.0) / (2.0 * (s->ior > 0 ? s->ior : 1.4682));
    size_t p = (size_t) ceil(pulse_km / dx - 1e-9);
    if (p < 1) p = 1;
    /* dead zone of an event; samples a line is fitted to; samples between the fit and the test */
    size_t guard = p * 5 / 2 + 3, width = p > 48 ? p : 48, lag = p, mean_n = p < 2 ? 2 : p > 8 ? 8 : p;
    if (width > n / 8 && n / 8 >= 8) width = n / 8;
    double lt = s->loss_threshold > 0 ? s->loss_threshold : 0.001;
    double rt = s->reflectance_threshold < 0 ? s->reflectance_threshold : -70.0;
    double eot = s->eof_threshold > 0 ? s->eof_threshold : 3.0;
    double h_rt = height_of_reflectance(s, rt);

    fitter f = {y, calloc(n + 1, sizeof(double)), calloc(n + 1, sizeof(double)), calloc(n + 1, sizeof(double)), n};
    found *ev = malloc(sizeof(found) * (n / 4 + 2));
    if (!f.sy || !f.sxy || !f.syy || !ev) {
        free(f.sy), free(f.sxy), free(f.syy), free(ev);
        return 0;
    }
    for (size_t k = 0; k < n; k++) {
        f.sy[k + 1] = f.sy[k] + y[k];
        f.sxy[k + 1] = f.sxy[k] + (double) k * y[k];
        f.syy[k + 1] = f.syy[k] + y[k] * y[k];
    }

    /* the launch: the front connector at the first sample, its dead zone behind its peak */
    size_t top = 0;
    for (size_t k = 1; k < n && k < 3 * p + 6; k++)
        if (y[k] >= y[top]) top = k;
    /* its dead zone lasts until the level no longer falls faster than a fibre */
    size_t settled = top + guard;
    while (settled + guard + 4 < n / 4 &&
           (y[settled] + y[settled + 1] + y[settled + 2] + y[settled + 3] -
            y[settled + guard] - y[settled + guard + 1] - y[settled + guard + 2] - y[settled + guard + 3]) / 4 >
               0.05 + MAX_SLOPE * dx * (double) guard)
        settled++;
    size_t nev = 0;
    ev[nev++] = (found){0, settled < n ? settled : n - 1, top, SOR_KIND_REFLECTANCE};

    size_t limit = noise_limit(y, n, ev[0].end, width > 32 ? width : 32);
    size_t sec = ev[0].end, k = sec + width + lag;
    while (k < limit && k + mean_n + guard + 4 < n) {
        line left = fit(&f, sec, k - lag);
        double sigma = left.sigma > 1e-4 ? left.sigma : 1e-4;
        double mean = 0;
        for (size_t j = k; j < k + mean_n; j++) mean += y[j] - at(left, (double) j);
        mean /= (double) mean_n;
        double t = fmax(fmax(0.5 * fmin(lt, h_rt), 4 * sigma / sqrt((double) mean_n)), 0.005);
        if (fabs(mean) <= t) {
            k++;
            continue;
        }
        /* the event starts where the samples leave the line, traced back while above the noise */
        size_t start = k;
        while (start < k + mean_n - 1 && fabs(y[start] - at(left, (double) start)) <= t) start++;
        start = trace_back(y, left, start, sec + 2, sigma);
        /* noise: the samples behind the first few fall back onto the line */
        size_t right_lo = start + guard, settle_n = 0;
        double settle = 0;
        for (size_t j = start + mean_n; j < right_lo && j < n; j++, settle_n++) settle += y[j] - at(left, (double) j);
        settle = settle_n ? settle / (double) settle_n : mean;
        /* behind the dead zone: the widest clean line, else the level the trace sinks to */
        size_t right_n = n - right_lo < width ? n - right_lo : width;
        line right = fit(&f, right_lo, right_lo + right_n);
        int clean = backscatter(right, sigma, dx);
        for (size_t w = right_n / 2; !clean && w >= 8; w /= 2) {
            right = fit(&f, right_lo, right_lo + w);
            clean = backscatter(right, sigma, dx);
        }
        double loss = at(left, (double) start) - at(right, (double) start);
        if (!clean) loss = at(left, (double) start) - (f.sy[right_lo + right_n] - f.sy[right_lo]) / (double) right_n;
        int end = loss >= eot;
        if (end) {
            /* the end itself: where the level first leaves the line by half the end threshold */
            size_t j = start;
            while (j < right_lo && fabs(y[j] - at(left, (double) j)) < 0.5 * eot) j++;
            if (j < right_lo) start = trace_back(y, left, j, start, sigma);
        }
        size_t peak = start;
        for (size_t j = start; j < n && j <= start + p + 2; j++)
            if (y[j] > y[peak]) peak = j;
        double height = y[peak] - at(left, (double) peak);
        int reflective = height > fmax(4 * sigma, 0.05) && sor_reflectance_of_height(s, height) >= rt;
        if (fabs(settle) < 0.5 * t && height < 2 * t) {
            k++;
        } else if (end || reflective || fabs(loss) >= lt) {
            int kind = end ? (reflective ? SOR_KIND_END_R : SOR_KIND_END_O)
                       : reflective ? SOR_KIND_REFLECTANCE : loss < 0 ? SOR_KIND_SPLICE_2 : SOR_KIND_SPLICE_1;
            ev[nev++] = (found){start, right_lo < n ? right_lo : n - 1, peak, kind};
            if (end) break;
            sec = right_lo;
            k = sec + width + lag;
        } else if (fabs(loss) > 0.5 * t || height > 2 * t) {
            /* a change below the thresholds: kept out of the next section's line */
            sec = right_lo;
            k = sec + width + lag;
        } else {
            k++;
        }
    }

    double t0 = s->acq_offset, dt = s->sample_time;
#define T(idx) (t0 + (double) (idx) * dt)
    int saved_begin = s->span_begin, saved_end = s->span_end;
    for (size_t i = 0; i < nev; i++) {
        sor_event e;
        memset(&e, 0, sizeof e);
        size_t li = ev[i].start > 0 ? ev[i].start - 1 : 0;
        size_t ro = i + 1 < nev ? (ev[i + 1].start > 0 ? ev[i + 1].start - 1 : 0)
                                : (ev[i].end + width < n ? ev[i].end + width : n - 1);
        if (ro < ev[i].end) ro = ev[i].end;
        e.time = T(ev[i].start);
        e.markers[SOR_ML_LEFT_OUTER] = i > 0 ? T(ev[i - 1].end) : T(0);
        e.markers[SOR_ML_LEFT_INNER] = i > 0 ? T(li) : T(0);
        e.markers[SOR_ML_RIGHT_INNER] = T(ev[i].end);
        e.markers[SOR_ML_RIGHT_OUTER] = T(ro);
        e.markers[SOR_ML_PEAK] = T(ev[i].peak);
        e.kind = ev[i].kind;
        e.refl_type = ev[i].kind == SOR_KIND_REFLECTANCE || ev[i].kind == SOR_KIND_END_R ? SOR_REFL_NORMAL : SOR_REFL_TINY;
        memcpy(e.lmt, "LS", 3);
        sor_event_insert(s, &e);
    }
#undef T
    for (int i = 0; i < s->n_events; i++) {
        sor_event_measure(s, i);
        /* no fibre behind the end to measure a loss against */
        if (s->events[i].kind == SOR_KIND_END_R || s->events[i].kind == SOR_KIND_END_O) s->events[i].loss = 0;
    }
    s->span_begin = saved_begin < 0 ? 0 : saved_begin >= s->n_events ? s->n_events - 1 : saved_begin;
    s->span_end = saved_end < 0 ? 0 : saved_end >= s->n_events ? s->n_events - 1 : saved_end;
    s->orl = link_orl(s);

    free(f.sy), free(f.sxy), free(f.syy), free(ev);
    return s->n_events;
}
