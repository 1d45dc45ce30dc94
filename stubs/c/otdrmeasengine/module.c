/* Stand-in for the OTDR module's engine: the simulated module, its parameter lists and the fibre
 * link it measures. The trace is computed from the setup: the wavelength sets the fibre's
 * attenuation, bend loss and backscatter, the pulse sets the backscatter level, the dead zones
 * and the reflection peaks, the range and resolution set the samples, and the averages set the
 * noise. */
#include "module.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define C_KM_PER_NS 2.99792458e-4
#define NOISE 2.5e-7 /* receiver noise of one shot, in the linear units of the trace (0 dB = 1) */
#define MAX_POINTS 128000
#define AUTO_POINTS 16000

const int mod_wavelength_nm[MOD_WAVELENGTHS] = {1310, 1550, 1625};
/* 1310 and 1550 share the measuring port; 1625 has a filtered port of its own */
const char *const mod_wavelength_cmd[MOD_WAVELENGTHS] = {"1", "1", "2"};
static const double ACTUAL_NM[MOD_WAVELENGTHS] = {1310.4, 1550.2, 1625.1};
static const int WAVELENGTH_MAX_PULSE[MOD_WAVELENGTHS] = {10000, 20000, 10000};

const double mod_range_km[MOD_RANGES] = {0.5, 1, 2, 5, 10, 20, 40, 80, 120, 160};
static const int RANGE_MAX_PULSE[MOD_RANGES] = {30, 100, 300, 1000, 3000, 5000, 10000, 20000, 20000, 20000};
const int mod_pulse_ns[MOD_PULSES] = {3, 5, 10, 30, 50, 100, 300, 500, 1000, 3000, 5000, 10000, 20000};
const int mod_time_s[MOD_TIMES] = {3, 5, 10, 15, 30, 60, 120, 180};
const int mod_refresh_s[MOD_REFRESH_TIMES] = {1, 2, 5};
static const double RESOLUTION_M[MOD_RESOLUTIONS] = {0.1, 0.25, 0.5, 1, 2, 4, 8, 16};

/* The link: front connector, splice, connector, a bend that loses more at longer wavelengths,
 * and an open connector at the far end. Attenuation in dB/km per wavelength. */
typedef struct {
    double km, loss[MOD_WAVELENGTHS], reflectance; /* reflectance 0: none */
} link_event;

static const link_event LINK[] = {
    {1.80, {0.12, 0.11, 0.11}, 0},
    {4.20, {0.36, 0.35, 0.35}, -50.0},
    {6.10, {0.03, 0.55, 0.85}, 0},
};
#define LINK_EVENTS ((int) (sizeof(LINK) / sizeof(LINK[0])))
#define FRONT_REFLECTANCE -35.0
#define END_KM 9.40
#define END_REFLECTANCE -14.5
static const double ATTENUATION[MOD_WAVELENGTHS] = {0.33, 0.19, 0.21};

int mod_pulse_count(int wl, int range) {
    int max = RANGE_MAX_PULSE[range] < WAVELENGTH_MAX_PULSE[wl] ? RANGE_MAX_PULSE[range] : WAVELENGTH_MAX_PULSE[wl];
    int n = 0;
    while (n < MOD_PULSES && mod_pulse_ns[n] <= max) n++;
    return n;
}

int mod_resolutions(int range, double out_m[MOD_RESOLUTIONS]) {
    double range_m = mod_range_km[range] * 1000;
    int n = 0;
    for (int k = 0; k < MOD_RESOLUTIONS; k++)
        if (range_m / RESOLUTION_M[k] <= MAX_POINTS && range_m / RESOLUTION_M[k] >= 2000) out_m[n++] = RESOLUTION_M[k];
    return n;
}

double mod_resolution_m(const mod_setup *m) {
    double list[MOD_RESOLUTIONS];
    int n = mod_resolutions(m->range, list);
    if (m->res > 0 && m->res <= n) return list[m->res - 1];
    if (m->high_res) return list[0];
    for (int k = 0; k < n; k++)
        if (mod_range_km[m->range] * 1000 / list[k] <= AUTO_POINTS) return list[k];
    return list[n - 1];
}

double mod_shots_per_second(int range) {
    double round_trip_s = 2 * mod_range_km[range] * 1.468 / (C_KM_PER_NS * 1e9);
    double rate = 0.9 / round_trip_s;
    return rate > 20000 ? 20000 : rate;
}

static uint64_t next_random(uint64_t *state) {
    uint64_t x = *state;
    x ^= x >> 12, x ^= x << 25, x ^= x >> 27;
    *state = x;
    return x * 2685821657736338717ULL;
}

static double gauss(uint64_t *state) {
    double u = ((next_random(state) >> 11) + 1.0) / 9007199254740993.0;
    double v = (next_random(state) >> 11) / 9007199254740992.0;
    return sqrt(-2 * log(u)) * cos(2 * M_PI * v);
}

/* Linear peak over the backscatter a reflectance gives for a pulse (the inverse of the
 * reflectance formula of the SOR core). */
static double peak_ratio(double reflectance, double backscatter, double pulse_ns) {
    return pow(10.0, (reflectance - backscatter - 10.0 * log10(pulse_ns)) / 10.0);
}

sor_data *mod_trace(const mod_setup *m, double averages, double averaging_time, uint64_t seed) {
    sor_data *s = sor_new();
    if (!s) return NULL;
    double pulse = mod_pulse_ns[m->pulse], range = mod_range_km[m->range];
    double dx = mod_resolution_m(m) / 1000.0;
    size_t n = (size_t) (range / dx + 0.5) + 1;
    s->level = malloc(sizeof(double) * n);
    if (!s->level) {
        sor_free(s);
        return NULL;
    }
    s->n_points = n;
    s->nominal_wavelength = mod_wavelength_nm[m->wl];
    s->actual_wavelength = ACTUAL_NM[m->wl];
    s->pulse_width = pulse;
    s->ior = m->ior;
    s->backscatter = m->backscatter;
    s->sample_time = sor_km_to_time(s, dx);
    s->acq_range = sor_km_to_time(s, range);
    s->averages = (uint32_t) (averages < 1 ? 1 : averages);
    s->averaging_time = averaging_time;
    s->date_time = (int64_t) time(NULL);
    s->optimal_dead_zone = m->high_res;
    s->loss_threshold = 0.05;
    s->reflectance_threshold = -65.0;
    s->eof_threshold = 3.0;
    sor_set_string(&s->supplier, "Simulated OTDR module");
    sor_set_string(&s->mainframe_id, "OTDR SimBox");
    sor_set_string(&s->mainframe_sn, "10417");
    sor_set_string(&s->module_id, "SM-3");
    sor_set_string(&s->module_sn, "M2093");
    sor_set_string(&s->software_revision, "sim-1.0");

    double att = ATTENUATION[m->wl];
    double pulse_km = C_KM_PER_NS * pulse / (2.0 * m->ior), tau = 0.1 * pulse_km + 0.5 * dx;
    double start = -22.0 + 5.0 * log10(pulse / 10.0) + 0.5 * (m->backscatter + 80.0); /* dB */
    s->signal_power = -start;
    double sigma = NOISE / sqrt(averages < 1 ? 1 : averages);

    /* reflections: where, how strong over the backscatter, and the backscatter they stand on */
    double refl_km[LINK_EVENTS + 2], refl_power[LINK_EVENTS + 2];
    int nrefl = 0;
    double loss_before = 0;
    refl_km[nrefl] = 0, refl_power[nrefl++] = pow(10.0, start / 5.0) * peak_ratio(FRONT_REFLECTANCE, m->backscatter, pulse);
    for (int e = 0; e < LINK_EVENTS; e++) {
        if (LINK[e].reflectance != 0) {
            double bs = pow(10.0, (start - att * LINK[e].km - loss_before) / 5.0);
            refl_km[nrefl] = LINK[e].km, refl_power[nrefl++] = bs * peak_ratio(LINK[e].reflectance, m->backscatter, pulse);
        }
        loss_before += LINK[e].loss[m->wl];
    }
    refl_km[nrefl] = END_KM;
    refl_power[nrefl++] = pow(10.0, (start - att * END_KM - loss_before) / 5.0) * peak_ratio(END_REFLECTANCE, m->backscatter, pulse);

    uint64_t state = seed * 0x9E3779B97F4A7C15ULL + 1;
    for (size_t i = 0; i < n; i++) {
        double x = (double) i * dx;
        double level = start - att * fmin(x, END_KM);
        for (int e = 0; e < LINK_EVENTS; e++)
            if (x > LINK[e].km) level -= LINK[e].loss[m->wl] * fmin(1.0, (x - LINK[e].km) / pulse_km);
        double p = pow(10.0, level / 5.0);
        if (x > END_KM) p *= fmax(0.0, 1.0 - (x - END_KM) / pulse_km);
        for (int r = 0; r < nrefl; r++) {
            double u = x - refl_km[r];
            if (u >= 0) p += refl_power[r] * (u <= pulse_km ? 1.0 : exp(-(u - pulse_km) / tau));
        }
        p += sigma * gauss(&state);
        if (p < 0.05 * sigma) p = 0.05 * sigma;
        level = 5.0 * log10(p);
        s->level[i] = level > 0 ? 0 : level;
    }
    return s;
}
