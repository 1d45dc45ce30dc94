/*
 * Robolectric tests of FiberAnalyser's static API. They cover the tip and analysis-profile names
 * it lists, the per-zone pass flags and HTML table built from a FiberResult, and a result written
 * into a JPEG and read back. The result helper fixes the scope, so each test sets only the counts
 * it checks. The custom-profile test changes the shared custom list and restores it in a finally
 * block, so later tests still see only the four built-in profiles.
 */
package com.selnovio.fiberanalyser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selnovio.fiberanalyser.model.AnalysisParam;
import com.selnovio.fiberizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FiberAnalyserTest {

    /**
     * analysisParam picks the profile the zones are judged against: these tests use 1 and 4 for
     * built-in profiles and 5 for the single custom one.
     */
    private static FiberResult result(FiberResult.Conclusion conclusion, int analysisParam) {
        FiberResult result = new FiberResult();
        result.conclusion = conclusion;
        result.scope = FiberResult.FiberScope.LIGTEL_DI2000;
        result.analysisParam = analysisParam;
        return result;
    }

    @Test
    public void scopeScreenListsTipsAndIecProfiles() {
        assertArrayEquals(new String[]{"general", "LC", "E2000"}, FiberAnalyser.getTipParams());
        String[] shortNames = FiberAnalyser.getAnalyseParamsShort();
        String[] longNames = FiberAnalyser.getAnalyseParamsLong();
        assertEquals(4, shortNames.length);
        assertEquals(4, longNames.length);
        String iec = RuntimeEnvironment.getApplication().getString(R.string.iec);
        // The long name is stored without the standard's prefix, which comes from the iec string
        // resource; the assertion checks the joined text.
        assertEquals("IEC 61300-3-35, single-mode PC, RL >= 45 dB", iec + longNames[0]);
    }

    @Test
    public void customProfileIsListedAndJudgesByItsLimits() {
        AnalysisParam custom = new AnalysisParam("Lab <MM>", "Lab multi-mode", true, false,
                AnalysisParam.Limits.getMultiModeAnalysisLimits());
        // Custom profiles are listed after the four built-in ones, so the single custom profile
        // appears at index 4.
        FiberAnalyser.setCustomAnalysisParamList(Collections.singletonList(custom));
        try {
            assertEquals("Lab <MM>", FiberAnalyser.getAnalyseParamsShort()[4]);
            assertEquals("Lab multi-mode", FiberAnalyser.getAnalyseParamsLong()[4]);
            FiberResult result = result(FiberResult.Conclusion.PASS, 5);
            result.aDefectSignificantCount = 4; // the core allows countMax = 4
            assertTrue(FiberAnalyser.getDataForTableFromResult(result).isACorePass);
            // One significant core defect beyond the allowed count flips the core to failing.
            result.aDefectSignificantCount = 5;
            assertFalse(FiberAnalyser.getDataForTableFromResult(result).isACorePass);
        } finally {
            FiberAnalyser.setCustomAnalysisParamList(Collections.emptyList());
        }
        // Once the empty list is restored, the custom entry is gone again.
        assertEquals(4, FiberAnalyser.getAnalyseParamsShort().length);
    }

    @Test
    public void resultTableJudgesEachZone() {
        FiberResult result = result(FiberResult.Conclusion.FAIL, 1);
        result.bDefectSignificantCount = 6; // more than five in the cladding fails it
        // Ignorable contact-zone defects do not fail that zone.
        result.dDefectIgnorableCount = 3;
        FiberTable table = FiberAnalyser.getDataForTableFromResult(result);
        assertEquals("FAIL", table.status);
        assertTrue(table.isACorePass);
        assertFalse(table.isBCladdingPass);
        assertTrue(table.isCAdhesivePass);
        assertTrue(table.isDContactPass);
        // The cell shows three counts separated by slashes, and the significant count of 6 is the
        // middle one.
        assertTrue(table.htmlForTable.contains("<td>B cladding</td><td>0 / 6 / 0</td>"));

        // A NO_FOCUS result fails every zone whatever its counts, and its status is shown with a
        // space.
        table = FiberAnalyser.getDataForTableFromResult(result(FiberResult.Conclusion.NO_FOCUS, 1));
        assertEquals("NO FOCUS", table.status);
        assertFalse(table.isACorePass || table.isBCladdingPass || table.isCAdhesivePass || table.isDContactPass);
    }

    @Test
    public void savedJpegGivesTheSameTable() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 32 by 24 image is enough, since the result travels in the JPEG's metadata.
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        byte[] jpeg = out.toByteArray();
        FiberResult result = result(FiberResult.Conclusion.FAIL, 4);
        result.aScratchCriticalCount = 1;
        result.dDefectSignificantCount = 2;

        byte[] saved = FiberAnalyser.setExifForScopeJpeg(jpeg, result);
        // The result is written as EXIF metadata, and the image must still decode afterwards.
        assertNotNull(BitmapFactory.decodeByteArray(saved, 0, saved.length));
        FiberTable expected = FiberAnalyser.getDataForTableFromResult(result);
        ByteBuffer direct = ByteBuffer.allocateDirect(saved.length);
        direct.put(saved).flip();
        // A heap buffer and a direct buffer, which has no accessible array, must give the same
        // table.
        for (ByteBuffer buffer : new ByteBuffer[]{ByteBuffer.wrap(saved), direct}) {
            FiberTable table = FiberAnalyser.getDataForTableFromJpeg(buffer);
            assertEquals(expected.status, table.status);
            // The single critical core scratch fails the core.
            assertFalse(table.isACorePass);
            assertEquals(expected.isBCladdingPass, table.isBCladdingPass);
            assertEquals(expected.isCAdhesivePass, table.isCAdhesivePass);
            assertEquals(expected.isDContactPass, table.isDContactPass);
            assertEquals(expected.htmlForTable, table.htmlForTable);
        }
        // A JPEG without the written metadata gives null instead of a table.
        assertNull(FiberAnalyser.getDataForTableFromJpeg(ByteBuffer.wrap(jpeg)));
    }
}
