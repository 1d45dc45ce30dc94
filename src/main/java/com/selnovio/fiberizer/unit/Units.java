/*
 * Reads localized unit labels from string resources once, at construction, and exposes them. Also
 * maps a position to a DistanceUnit.
 */
package com.selnovio.fiberizer.unit;

import android.content.Context;

import com.selnovio.fiberizer.R;

public class Units {
    private String km;
    private String m;
    private String kf;
    private String ft;
    private String mi;
    private String nm;
    private String db;
    private String ns;
    private String dbKm;

    public Units(Context context) {
        km = context.getString(R.string.km);
        m = context.getString(R.string.m);
        kf = context.getString(R.string.kft);
        ft = context.getString(R.string.ft);
        mi = context.getString(R.string.mi);
        nm = context.getString(R.string.nm);
        db = context.getString(R.string.db);
        ns = context.getString(R.string.ns);
        // The dB-per-kilometre label is composed from two labels rather than read as its own
        // resource.
        dbKm = db + "/" + km;
    }

    public String getKm() {
        return km;
    }

    public String getM() {
        return m;
    }

    public String getKf() {
        return kf;
    }

    public String getFt() {
        return ft;
    }

    public String getMi() {
        return mi;
    }

    public String getNm() {
        return nm;
    }

    public String getDb() {
        return db;
    }

    public String getNs() {
        return ns;
    }

    public String getDbKm() {
        return dbKm;
    }

    /**
     * Declaration order defines the positions: 0 is KILOMETER and 3 is FEET. Reordering changes
     * which unit a given position selects.
     */
    enum DistanceUnit {
        KILOMETER, METER, KILOFEET, FEET, MILE
    }

    static DistanceUnit getDistanceUnit(int distanceUnitPosition) {
        DistanceUnit[] distanceUnits = DistanceUnit.values();
        // A negative position passes this check and throws ArrayIndexOutOfBoundsException at the
        // array access.
        if (distanceUnitPosition < distanceUnits.length) {
            return distanceUnits[distanceUnitPosition];
        } else {
            throw new IllegalArgumentException("unitPosition > DistanceUnit.length!");
        }
    }
}
