/*
 * Stand-in for the OTDR module's engine: the simulated module. It holds the parameter lists the
 * module offers and measures one fixed fibre link, computing its trace from the chosen
 * wavelength, range, pulse, resolution and averaging.
 */
#ifndef OTDR_MODULE_H
#define OTDR_MODULE_H

#include <stdint.h>

#include "sorcore.h"

#define MOD_WAVELENGTHS 3
#define MOD_RANGES 10
#define MOD_PULSES 13
#define MOD_TIMES 8
#define MOD_REFRESH_TIMES 3
#define MOD_RESOLUTIONS 8

/* The parameter lists, as the module names them. */
extern const int mod_wavelength_nm[MOD_WAVELENGTHS];
extern const char *const mod_wavelength_cmd[MOD_WAVELENGTHS];
extern const double mod_range_km[MOD_RANGES];
extern const int mod_pulse_ns[MOD_PULSES];
extern const int mod_time_s[MOD_TIMES];
extern const int mod_refresh_s[MOD_REFRESH_TIMES];

/* One measurement's settings: list indices plus the fibre settings of the wavelength. */
typedef struct {
    int wl, range, pulse, res; /* res 0 = automatic */
    int high_res;              /* optimised dead zone: the finest resolution when automatic */
    double ior, backscatter;   /* group index; backscatter coefficient, dB at 1 ns */
} mod_setup;

/* Pulses the module allows at a wavelength and range: the first n of mod_pulse_ns. */
int mod_pulse_count(int wl, int range);
/* Resolutions (m) the module allows at a range; returns their count. */
int mod_resolutions(int range, double out_m[MOD_RESOLUTIONS]);
/* Sample spacing (m) a setup measures with. */
double mod_resolution_m(const mod_setup *m);
/* Averages one second of measuring gives at a range (the pulse rate the round trip allows). */
double mod_shots_per_second(int range);

/* The trace of the link for a setup after averaging 'averages' shots; averaging_time is what the
 * trace reports. NULL when out of memory. */
sor_data *mod_trace(const mod_setup *m, double averages, double averaging_time, uint64_t seed);

#endif
