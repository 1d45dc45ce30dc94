/*
 * Converts between the power meter's JSON report and OpmModel. jsonToModel walks the tables, then
 * the wavelength keys under each table's rows, then the direction keys under each wavelength,
 * turning numbers into two-decimal strings. modelToJsonString walks the same tree the other way,
 * keeping only checked tables and directions. Dates go through one shared UTC formatter, and
 * createOpmTable builds a single-reading table to add to a model.
 */
package com.selnovio.powermeter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpmParser {
    /**
     * Earliest accepted timestamp in epoch milliseconds; parseDate maps any earlier date to null.
     */
    private final static long defaultStartTime = 1420059600000L;
    private static final String SERIAL_NUMBER = "deviceSerialNumber";
    private static final String JOB_ID = "jobId";
    private static final String CABLE_ID = "cableId";
    private static final String FIBER_ID = "fiberId";
    private static final String LENGTH_KM = "lengthKm";
    private static final String TABLES = "tables";
    private static final String DATE_TIME = "dateTime";
    private static final String NOTE = "note";
    private static final String ROWS = "rows";
    private static final String OPTICAL_RETURN_LOSS = "opticalReturnLossPositivedB";
    private static final String INSERTION_LOSS_DB = "insertionLossdB";
    private static final String REFERENCE_POWER_DBM = "referencePowerdBm";
    private static final String THRESHOLD_DBM = "thresholddBm";
    /**
     * Shared by parseDate and formatDate; the pattern has a literal Z, so the UTC zone set below
     * is what makes the text match it.
     */
    private static final SimpleDateFormat mFullDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

    static {
        mFullDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Decodes the bytes with the platform default charset before parsing.
     */
    public static OpmModel bytesToModel(byte[] data) throws JSONException {
        String json = new String(data);
        return jsonToModel(json);
    }

    /**
     * Scalar fields use opt getters, so a missing key gives an empty string or 0, but a missing
     * tables array or rows object throws JSONException.
     */
    public static OpmModel jsonToModel(String json) throws JSONException {
        final OpmModel opmModel = new OpmModel();
        final JSONObject object = new JSONObject(json);
        opmModel.serialDeviceId = object.optString(SERIAL_NUMBER);
        opmModel.jobId = object.optString(JOB_ID);
        opmModel.cableId = object.optString(CABLE_ID);
        opmModel.fiberId = object.optString(FIBER_ID);
        opmModel.lengthKm = object.optInt(LENGTH_KM);

        final JSONArray tables = object.getJSONArray(TABLES);
        for (int i = 0; i < tables.length(); i++) {
            JSONObject tableObject = tables.getJSONObject(i);
            final OpmModel.Table table = new OpmModel.Table();
            // An absent dateTime gives an empty string, which parseDate turns into null.
            final Date date = parseDate(tableObject.optString(DATE_TIME));
            table.setDate(date);
            table.note = tableObject.optString(NOTE);
            final JSONObject rows = tableObject.getJSONObject(ROWS);
            Iterator<String> iter = rows.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                OpmModel.Wavelength wavelength = new OpmModel.Wavelength();
                wavelength.wavelengthName = key;
                // The wavelength is added before its directions are read, so it stays in the list
                // even if none of its direction keys sets ab or ba.
                table.wavelengthList.add(wavelength);
                final JSONObject wavelengthObject = rows.getJSONObject(key);
                Iterator<String> directionIter = wavelengthObject.keys();
                while (directionIter.hasNext()) {
                    key = directionIter.next();
                    OpmModel.Direction direction = new OpmModel.Direction();
                    JSONObject parsingObject = wavelengthObject.getJSONObject(key);
                    // isNull is true both for a missing key and an explicit null, which leaves the
                    // field null; text that is not a number makes Float.parseFloat throw
                    // NumberFormatException.
                    if (!parsingObject.isNull(INSERTION_LOSS_DB)) {
                        direction.insertionLossdB = formatDB(parsingObject.getString(INSERTION_LOSS_DB));
                    }
                    if (!parsingObject.isNull(OPTICAL_RETURN_LOSS)) {
                        // Every minus sign is removed so return loss is stored as a positive
                        // value, e.g. "-45.678" becomes "45.678" and then "45.68".
                        direction.opticalReturnLossPositivedB = formatDB(parsingObject.getString(OPTICAL_RETURN_LOSS).replaceAll("-", ""));
                    }
                    if (!parsingObject.isNull(REFERENCE_POWER_DBM)) {
                        direction.referencePowerdBm = formatDBM(parsingObject.getString(REFERENCE_POWER_DBM));
                    }
                    if (!parsingObject.isNull(THRESHOLD_DBM)) {
                        direction.thresholddBm = formatDBM(parsingObject.getString(THRESHOLD_DBM));
                    }
                    // Any key containing "ab" fills ab and every other key fills ba; a later key
                    // that maps to the same slot replaces the earlier one.
                    if (key.contains("ab")) {
                        wavelength.ab = direction;
                    } else {
                        wavelength.ba = direction;
                    }

                }
            }
            opmModel.tables.add(table);
        }
        return opmModel;
    }

    /**
     * Returns null for unparsable text, including the empty string formatDate writes for a null
     * date, and for dates before defaultStartTime.
     */
    private static Date parseDate(String date) {
        try {
            final Date date1 = mFullDateFormat.parse(date);
            final long time = date1.getTime();
            if (time >= defaultStartTime) {
                return date1;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String formatDate(Date date) {
        if (date != null) {
            return mFullDateFormat.format(date);
        } else {
            return "";
        }
    }

    /**
     * Rounds to two decimals with Locale.US so the separator is a dot whatever the device locale,
     * e.g. "-7.5" gives "-7.50".
     */
    private static String formatDBM(String refPower) {
        if (refPower == null) {
            return null;
        }
        float value = Float.parseFloat(refPower);
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Same two-decimal formatting as formatDBM, used for loss values.
     */
    private static String formatDB(String refPower) {
        if (refPower == null) {
            return null;
        }
        return String.format(Locale.US, "%.2f", Float.parseFloat(refPower));
    }

    /**
     * Builds a table with one wavelength and one direction; direction must not be null, and only
     * the exact string "ab" selects ab, anything else ba. loss and pRef are stored as given,
     * without two-decimal formatting, and return loss and threshold stay null.
     */
    public static OpmModel.Table createOpmTable(Date date, String lambda, String direction, String loss, String pRef) {
        final OpmModel.Table table = new OpmModel.Table();
        table.setDate(date);
        table.note = "";
        OpmModel.Wavelength wavelength = new OpmModel.Wavelength();
        wavelength.wavelengthName = lambda;
        table.wavelengthList.add(wavelength);
        OpmModel.Direction directions = new OpmModel.Direction();
        directions.insertionLossdB = loss;
        directions.referencePowerdBm = pRef;
        if (direction.equals("ab")) {
            wavelength.ab = directions;
        } else {
            wavelength.ba = directions;
        }
        return table;
    }

    /**
     * Produces JSON indented by four spaces. Null fields are not written because org.json's put
     * removes the key for a null value, so reading the output back leaves them null again.
     */
    public static String modelToJsonString(OpmModel opmModel) throws JSONException {
        final JSONObject object = new JSONObject();
        object.put(SERIAL_NUMBER, opmModel.serialDeviceId);
        object.put(JOB_ID, opmModel.jobId);
        object.put(CABLE_ID, opmModel.cableId);
        object.put(FIBER_ID, opmModel.fiberId);
        object.put(LENGTH_KM, opmModel.lengthKm);
        final JSONArray tables = new JSONArray();

        for (OpmModel.Table table : opmModel.tables) {
            if (table.isTableChecked) {
                JSONObject tableJson = new JSONObject();
                // A null date is written as an empty string.
                tableJson.put(DATE_TIME, formatDate(table.getDate()));
                tableJson.put(NOTE, table.note);
                JSONObject allWavelengths = new JSONObject();

                for (OpmModel.Wavelength wavelength : table.wavelengthList) {
                    JSONObject wavelengthObject = new JSONObject();
                    // isAdd keeps a wavelength with no checked, non-null direction out of rows
                    // entirely.
                    boolean isAdd = false;
                    if (wavelength.ab != null && wavelength.ab.isDirectionChecked) {
                        JSONObject direction = new JSONObject();
                        direction.put(OPTICAL_RETURN_LOSS, wavelength.ab.opticalReturnLossPositivedB);
                        direction.put(INSERTION_LOSS_DB, wavelength.ab.insertionLossdB);
                        direction.put(REFERENCE_POWER_DBM, wavelength.ab.referencePowerdBm);
                        direction.put(THRESHOLD_DBM, wavelength.ab.thresholddBm);
                        wavelengthObject.put("ab", direction);
                        isAdd = true;
                    }
                    if (wavelength.ba != null && wavelength.ba.isDirectionChecked) {
                        JSONObject direction = new JSONObject();
                        direction.put(OPTICAL_RETURN_LOSS, wavelength.ba.opticalReturnLossPositivedB);
                        direction.put(INSERTION_LOSS_DB, wavelength.ba.insertionLossdB);
                        direction.put(REFERENCE_POWER_DBM, wavelength.ba.referencePowerdBm);
                        direction.put(THRESHOLD_DBM, wavelength.ba.thresholddBm);
                        wavelengthObject.put("ba", direction);
                        isAdd = true;
                    }
                    if (isAdd) {
                        allWavelengths.put(wavelength.wavelengthName, wavelengthObject);
                    }
                }
                tableJson.put(ROWS, allWavelengths);
                tables.put(tableJson);
            }
        }
        object.put(TABLES, tables);
        return object.toString(4);
    }
}
