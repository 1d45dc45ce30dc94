/*
 * Static conversions between kilometres and metres, feet, kilofeet and miles, each pair the
 * inverse of the other. Kilometres are the common base, so other units convert through it.
 */
package com.selnovio.fiberizer.unit;

class LengthConverter {
    private static final int ATTITUDE_KM_TO_MT = 1000;
    private static final double ATTITUDE_KM_TO_MI = 0.621371192;
    private static final double ATTITUDE_MT_TO_FT = 3.2808399;

    static double MlToKm(double mile) {
        return mile / ATTITUDE_KM_TO_MI;
    }

    static double KmToMl(double km) {
        return km * ATTITUDE_KM_TO_MI;
    }

    static double FtToKm(double feet) {
        return feet / ATTITUDE_MT_TO_FT / ATTITUDE_KM_TO_MT;
    }

    static double KmToFt(double km) {
        return km * ATTITUDE_MT_TO_FT * ATTITUDE_KM_TO_MT;
    }

    /**
     * One kilometre is 3280.8399 feet, hence 3.2808399 kilofeet: 2 km gives 6.5616798.
     */
    static double KmToKf(double km) {
        return km * ATTITUDE_MT_TO_FT;
    }

    static double KftToKm(double kilofeet) {
        return kilofeet / ATTITUDE_MT_TO_FT;
    }

    static double KmToMt(double km) {
        return km * ATTITUDE_KM_TO_MT;
    }

    static double MtToKm(double mt) {
        return mt / ATTITUDE_KM_TO_MT;
    }
}
