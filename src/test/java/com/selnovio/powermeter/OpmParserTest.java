/*
 * Reads an OXLTS-style JSON into OpmModel and writes it back, checking that values come out as
 * two-decimal strings, return loss is made positive, a date before 2015 counts as absent, and
 * unchecked tables and directions are left out when written.
 */
package com.selnovio.powermeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpmParserTest {
    /**
     * Two tables: the first with one 1310 nm row holding both directions and a null threshold, the
     * second dated before 2015 with no rows.
     */
    private static final String OXLTS = "{\"deviceSerialNumber\":\"UPM-7\",\"jobId\":\"J1\",\"cableId\":\"C2\","
            + "\"fiberId\":\"F3\",\"lengthKm\":12,\"tables\":[{\"dateTime\":\"2019-05-04T10:20:30.000Z\","
            + "\"note\":\"n\",\"rows\":{\"1310\":{\"ab\":{\"insertionLossdB\":\"1.234\","
            + "\"opticalReturnLossPositivedB\":\"-45.3\",\"referencePowerdBm\":\"-12.345\",\"thresholddBm\":null},"
            + "\"ba\":{\"insertionLossdB\":\"2\"}}}},{\"dateTime\":\"2001-01-01T00:00:00.000Z\",\"rows\":{}}]}";

    @Test
    public void readsOxltsFileAndWritesItBack() throws JSONException {
        OpmModel model = OpmParser.bytesToModel(OXLTS.getBytes());
        assertEquals("UPM-7", model.serialDeviceId);
        assertEquals(12, model.lengthKm, 0);
        assertEquals(2, model.tables.size());
        OpmModel.Wavelength wavelength = model.tables.get(0).wavelengthList.get(0);
        assertEquals("1310", wavelength.wavelengthName);
        // Values are rewritten with two decimals: 1.234 gives 1.23, -12.345 gives -12.35, and "2"
        // gives 2.00.
        assertEquals("1.23", wavelength.ab.insertionLossdB);
        // The return loss is stored without its sign, -45.3 becoming 45.30.
        assertEquals("45.30", wavelength.ab.opticalReturnLossPositivedB);
        assertEquals("-12.35", wavelength.ab.referencePowerdBm);
        assertNull(wavelength.ab.thresholddBm);
        assertEquals("2.00", wavelength.ba.insertionLossdB);
        assertNull("a date before 2015 counts as absent", model.tables.get(1).getDate());

        // Unchecking the second table and the ba direction drops both when the model is written,
        // so the read-back copy has one table and no ba.
        model.tables.get(1).isTableChecked = false;
        wavelength.ba.isDirectionChecked = false;
        OpmModel again = OpmParser.jsonToModel(OpmParser.modelToJsonString(model));
        assertEquals(1, again.tables.size());
        assertEquals(model.tables.get(0).getDate(), again.tables.get(0).getDate());
        assertEquals("45.30", again.tables.get(0).wavelengthList.get(0).ab.opticalReturnLossPositivedB);
        assertNull(again.tables.get(0).wavelengthList.get(0).ba);
    }

    @Test(expected = JSONException.class)
    public void refusesFileWithoutTables() throws JSONException {
        // A document without a tables array is refused with a JSONException.
        OpmParser.jsonToModel("{\"jobId\":\"J1\"}");
    }
}
