/*
 * Checks the preference-backed storages built by PrefStorageProvider. The first test shows what
 * unsaved settings read as: usable defaults, each analysis default strictly inside its dialog
 * range. The second saves thresholds, analysis thresholds, a span and a remote server type, then
 * reads each back through a second provider built over the same application. Containers are saved
 * explicitly with saveToStorage or saveSpan before the second provider is built.
 */
package com.selnovio.fiberizer.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.selnovio.fiberizer.storage.models.AnalysisThreshold;
import com.selnovio.fiberizer.storage.models.Span;
import com.selnovio.fiberizer.storage.models.Threshold;
import com.selnovio.fiberizer.storage.pref.PrefStorageProvider;
import com.selnovio.fiberizer.threshold.AnalysisThresholdContainer;
import com.selnovio.fiberizer.threshold.ThresholdsContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefStoragesTest {

    private static StorageProvider newProvider() {
        // A new provider on every call, so the second test's reads don't reuse the first
        // provider's objects.
        return new PrefStorageProvider(RuntimeEnvironment.getApplication());
    }

    private static void assertInside(Pair<Integer, Integer> range, double value) {
        // Both bounds are strict: a value equal to either end fails.
        assertTrue(value + " inside " + range, value > range.first && value < range.second);
    }

    @Test
    public void unsavedSettingsReadAsUsableDefaults() {
        StorageProvider provider = newProvider();
        ThresholdsContainer thresholds = new ThresholdsContainer(provider.provideThresholdStorage());
        // Thresholds start disabled when nothing is saved.
        assertFalse(thresholds.isEnable());
        // Each of 1310, 1550 and 1625 must have a threshold before any save.
        for (int wavelength : new int[]{1310, 1550, 1625}) {
            assertNotNull("threshold for " + wavelength, thresholds.getThreshold(wavelength));
        }
        // The stored set starts as a copy of the defaults, not the same objects.
        thresholds.getThreshold(1550).setConnLoss(9);
        // With defaults on, 1550 shows the default connector loss, not the 9 just set, so changing
        // the stored copy did not change the defaults.
        thresholds.setDefaultEnabled(true);
        assertEquals(Threshold.getDefaultThreshold(1550).getConnLoss(), thresholds.getThreshold(1550).getConnLoss(), 0);

        // The defaults must pass the settings dialogs' own (exclusive) bounds.
        AnalysisThreshold analysis = new AnalysisThresholdContainer(provider.provideAnalysisThresholdStorage()).getAnalysisThreshold();
        assertInside(AnalysisThreshold.getSliceLossRange(), analysis.getSpliceLoss());
        assertInside(AnalysisThreshold.getReflectanceRange(), analysis.getReflectance());
        assertInside(AnalysisThreshold.getFiberEndRange(), analysis.getFiberEnd());

        Span span = provider.provideSpanStorage().getSpan();
        // The unsaved span has its begin edge in INDEX unit, its end at index 0 and compensated
        // loss off.
        assertEquals(Span.SpanEdge.Unit.INDEX, span.getBeginSpanEdge().getUnit());
        assertEquals(0, span.getEndSpanEdge().getIndex());
        assertFalse(span.getBeginSpanEdge().isCompensatedLossEnabled());

        RServerStorage rServer = provider.provideRServerStorage();
        // Unsaved server text fields read as empty strings.
        assertEquals("", rServer.getIp());
        assertEquals("", rServer.getTechName());
    }

    @Test
    public void savedSettingsAreReadBackByANewProvider() {
        StorageProvider provider = newProvider();
        ThresholdsContainer thresholds = new ThresholdsContainer(provider.provideThresholdStorage());
        int[] wavelengths = thresholds.getWavelengths();
        int position = 0;
        // Finds 1550's position in the wavelength list; if 1550 were missing, this would run past
        // the end and throw.
        while (wavelengths[position] != 1550) {
            position++;
        }
        thresholds.setEnable(true);
        // The position chooses which threshold getThresholdByPosition edits.
        thresholds.setPositionWavelengthSetting(position);
        thresholds.getThresholdByPosition().setSpliceLoss(0.12);
        thresholds.getThresholdByPosition().setSpliceLossChecked(false);
        thresholds.saveToStorage();

        AnalysisThresholdContainer analysis = new AnalysisThresholdContainer(provider.provideAnalysisThresholdStorage());
        analysis.getAnalysisThreshold().setReflectance(-50);
        // Defaults are turned on while the custom -50 reflectance is saved as well.
        analysis.setDefaultEnabled(true);
        analysis.saveToStorage();

        SpanStorage spanStorage = provider.provideSpanStorage();
        Span span = spanStorage.getSpan();
        span.getEndSpanEdge().setUnit(Span.SpanEdge.Unit.DISTANCE);
        span.getEndSpanEdge().setDistance(12.5);
        span.getBeginSpanEdge().setCompensatedLossEnabled(true);
        span.getBeginSpanEdge().setCompensatedLoss(1.5);
        spanStorage.saveSpan(span);

        // Only the one-byte server type is saved here.
        provider.provideRServerStorage().saveType((byte) 0x90);

        StorageProvider again = newProvider();
        ThresholdsContainer thresholdsAgain = new ThresholdsContainer(again.provideThresholdStorage());
        assertTrue(thresholdsAgain.isEnable());
        assertEquals(0.12, thresholdsAgain.getThreshold(1550).getSpliceLoss(), 0);
        assertFalse(thresholdsAgain.getThreshold(1550).isSpliceLossChecked());
        // 1310 was not edited, so it still reads as the default 0.3.
        assertEquals(0.3, thresholdsAgain.getThreshold(1310).getSpliceLoss(), 0);

        AnalysisThresholdContainer analysisAgain = new AnalysisThresholdContainer(again.provideAnalysisThresholdStorage());
        assertTrue(analysisAgain.isDefaultEnabled());
        // While defaults are on, the container shows the default reflectance.
        assertEquals(AnalysisThreshold.getDefaultAnalysisThreshold().getReflectance(), analysisAgain.getAnalysisThreshold().getReflectance(), 0);
        analysisAgain.setDefaultEnabled(false);
        // Turning defaults off brings back the saved -50, so both sets were stored.
        assertEquals(-50, analysisAgain.getAnalysisThreshold().getReflectance(), 0);

        Span spanAgain = again.provideSpanStorage().getSpan();
        assertEquals(Span.SpanEdge.Unit.DISTANCE, spanAgain.getEndSpanEdge().getUnit());
        assertEquals(12.5, spanAgain.getEndSpanEdge().getDistance(), 0);
        assertTrue(spanAgain.getBeginSpanEdge().isCompensatedLossEnabled());
        assertEquals(1.5, spanAgain.getBeginSpanEdge().getCompensatedLoss(), 0);

        // The byte comes back unchanged.
        assertEquals((byte) 0x90, again.provideRServerStorage().getType());
    }
}
