/*
 * Checks that UnitFormatter writes a kilometre length in each distance unit 0 to 4, that
 * LengthConverter's factors round-trip, and that unit 5 is refused.
 */
package com.selnovio.fiberizer.unit;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitFormatterTest {
    @Test
    public void formatsKilometresInEachDistanceUnit() {
        // The third argument is the starting distance unit; 0 formats km with four decimals.
        UnitFormatter formatter = new UnitFormatter(RuntimeEnvironment.getApplication(), Locale.US, 0);
        assertEquals("1.5000 km", formatter.formatLengthWithUnit(1.5));
        formatter.setDistanceUnit(1);
        assertEquals("1500.0 m", formatter.formatLengthWithUnit(1.5));
        formatter.setDistanceUnit(2);
        // 1.5 km × 3.2808399 = 4.92126, shown as 4.9213 kft.
        assertEquals("4.9213 kft", formatter.formatLengthWithUnit(1.5));
        assertEquals(1.5, formatter.convertLengthToKm(formatter.convertKmToLength(1.5)), 1e-9);
        formatter.setDistanceUnit(3);
        assertEquals("4921.3 ft", formatter.formatLengthWithUnit(1.5));
        // 0.5 m × 3.2808399 = 1.64 ft, with two decimals.
        assertEquals("1.64 ft", formatter.formatResolutionMWithUnit(0.5));
        formatter.setDistanceUnit(4);
        // 1.5 / 1.609344 = 0.93206, shown as 0.9321 mi.
        assertEquals("0.9321 mi", formatter.formatLengthWithUnit(1.5));
        assertEquals(4, formatter.getDistanceUnit());
    }

    @Test
    public void convertsBetweenKmAndOtherUnits() {
        assertEquals(1000, LengthConverter.KmToMt(1), 1e-9);
        assertEquals(3.2808399, LengthConverter.KmToKf(1), 1e-6);
        assertEquals(1, LengthConverter.MlToKm(LengthConverter.KmToMl(1)), 1e-9);
        assertEquals(1, LengthConverter.FtToKm(LengthConverter.KmToFt(1)), 1e-9);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesDistanceUnitPastTheLast() {
        // The constructor throws IllegalArgumentException for index 5, the first past mile.
        new UnitFormatter(RuntimeEnvironment.getApplication(), Locale.US, 5);
    }
}
