/*
 * Serializable container for one optical power meter report: device and job identifiers plus
 * measurement tables, each holding per-wavelength results for the ab and ba directions. OpmParser
 * fills it from JSON and writes it back, leaving out unchecked tables and directions.
 */
package com.selnovio.powermeter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OpmModel implements Serializable {
    public String serialDeviceId;
    public String jobId;
    public String cableId;
    public String fiberId;
    public float lengthKm = 0;
    public List<Table> tables = new ArrayList<>();

    public static class Table implements Serializable {
        public boolean isTableChecked = true;
        private Date date;
        public String note;
        public List<Wavelength> wavelengthList = new ArrayList<>();

        public void setDate(Date date) {
            this.date = date;
        }

        public Date getDate() {
            return date;
        }
    }

    public static class Wavelength implements Serializable {
        public String wavelengthName;
        public Direction ab;
        public Direction ba;
    }

    /**
     * Values are held as text; jsonToModel stores them formatted to two decimals, and a null field
     * is left out of the JSON that modelToJsonString writes.
     */
    public static class Direction implements Serializable {
        public boolean isDirectionChecked = true;
        public String opticalReturnLossPositivedB;
        public String insertionLossdB;
        public String referencePowerdBm;
        public String thresholddBm;
        public boolean isNewPowerMeterData = true;
    }
}
