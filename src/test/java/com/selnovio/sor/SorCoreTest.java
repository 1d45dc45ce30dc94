/*
 * Reads, edits and writes SR-4731 OTDR trace files through SorUtils and SorInfo, and draws one
 * through SorDrawer. The bundled samples must parse to known wavelength, range, events and length,
 * carry a valid trailing CRC and serialize back byte for byte. An edited clone must survive a
 * write and a read with equal text and with numbers within 5e-3. The trace maths are checked
 * against the synthetic link of the sample, a minimal file is assembled byte by byte to test
 * reading another writer's layout, and corrupted or truncated input must raise EOFException.
 */
package com.selnovio.sor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selnovio.fiberizer.R;
import com.selnovio.gui.SorDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric provides the app resources the samples are read from and the Bitmap the drawer test
 * paints into.
 */
@RunWith(RobolectricTestRunner.class)
public class SorCoreTest {

    /**
     * Reads a bundled raw sample whole.
     */
    private static byte[] raw(int id) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    /** CRC-16/CCITT (0x1021, from 0xFFFF), as SR-4731 checks its files. */
    private static int crc16(byte[] bytes, int length) {
        // The register starts at 0xFFFF; each byte is XORed into the high byte, then shifted out
        // over eight steps, XORing the polynomial whenever the top bit was set, with the result
        // masked to 16 bits.
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }

    @Test
    public void samplesReadBackWithTheirTraceEventsAndChecksum() throws Exception {
        // Three samples: the two short traces at 1310 and 1550 nm and a long trace at 1550 nm.
        int[] ids = {R.raw.sample1310_lowdr, R.raw.sample1550_lowdr, R.raw.sample_1550_long};
        // For each sample: nominal wavelength in nm, distance range in km and fibre length in km.
        double[][] expected = {{1310, 10, 7.3}, {1550, 10, 7.3}, {1550, 120, 96.4}};
        for (int k = 0; k < ids.length; k++) {
            byte[] bytes = raw(ids[k]);
            SorHandle h = SorUtils.deserialize(bytes);
            assertEquals(expected[k][0], SorInfo.getNominalWavelength(h), 0);
            assertEquals(expected[k][1], SorInfo.getDistanceRange(h), 1e-3);
            // Each sample has five events, and the last one, index 4, is an end event.
            assertEquals(5, SorInfo.getEventsCount(h));
            assertEquals(SorInfo.EventKind.END_R, SorInfo.getEventKind(h, 4));
            assertEquals(expected[k][2], SorInfo.getLength(h), 1e-4);
            // The last two bytes of the file hold the CRC of everything before them, low byte
            // first.
            assertEquals(crc16(bytes, bytes.length - 2), (bytes[bytes.length - 2] & 0xFF) | (bytes[bytes.length - 1] & 0xFF) << 8);
            // Serializing an unedited handle must reproduce the original bytes exactly.
            assertArrayEquals(bytes, SorUtils.serialize(h));
        }
        // the 1550 nm trace bends at 5.6 km where the 1310 nm one only has a splice
        assertTrue(SorInfo.getEventLoss(SorUtils.deserialize(raw(R.raw.sample1550_lowdr)), 3) > 0.5);
    }

    @Test
    public void editedTraceIsWrittenAndReadBackEqual() throws Exception {
        SorHandle original = SorUtils.deserialize(raw(R.raw.sample1310_lowdr));
        // The edits go to a clone, and the original must keep its comment, as checked below.
        SorHandle h = (SorHandle) original.clone();
        // The texts mix characters inside and outside Latin-1, so both kinds must survive the
        // write and read.
        SorInfo.setComment(h, "Zürich – Ørsted");
        SorInfo.setOperator(h, "Пётр");
        SorInfo.setJobId(h, "Jöb 7");
        SorInfo.setGroup(h, "Grüppe");
        SorInfo.setFiberType(h, 657);
        SorInfo.setPonType(h, 2);
        SorInfo.setFirstSplitter(h, 1, 8);
        SorInfo.setSecondSplitter(h, 2, 32);
        SorInfo.setDirection(h, true);
        SorInfo.setGpsCoordinate(h, 45.5f, -73.6f);
        SorInfo.setBackscatterCoefficient(h, -80.125);
        SorInfo.setReflectanceThreshold(h, -60);
        SorInfo.setSpanBeginIndex(h, 1);
        SorInfo.setSpanEndIncludeEventLoss(h, true);
        SorInfo.setSpanCompensatedLoss(h, 0.25);
        // Moves event 1 to 2.0 km with new markers, as the distance check below reads back.
        SorInfo.setEventDistanceAndMarkers(h, 1, 0.5, 1.95, 2.0, 2.05, 3.9);
        // Copies event 1 into a new event at 3.0 km and returns the index the new event took,
        // which must be 2.
        int added = SorInfo.copyEvent(h, 1, 2.6, 2.9, 3.0, 3.05, 3.9);
        // Deleting one event after the copy brings the count back to five.
        SorInfo.deleteEvent(h, 4);

        assertEquals(2.0, SorInfo.getEventDistance(h, 1), 1e-9);
        assertEquals(2, added);
        assertEquals(3.0, SorInfo.getEventDistance(h, added), 1e-9);
        assertEquals("Synthetic sample trace", SorInfo.getComment(original));
        byte[] bytes = SorUtils.serialize(h);
        String latin1 = new String(bytes, StandardCharsets.ISO_8859_1);
        // Decoding the whole file as Latin-1 must find Grüppe followed by its NUL, so a text that
        // fits in 8 bits is stored one byte per character.
        assertTrue("8-bit text stays Latin-1 in the file", latin1.contains("Grüppe\0"));

        SorHandle back = SorUtils.deserialize(bytes);
        // Text fields, event kinds and the nullness of loss and reflectance must match exactly.
        assertEquals(strings(h), strings(back));
        double[] before = numbers(h), after = numbers(back);
        assertEquals(before.length, after.length);
        // Numbers only need to match within 5e-3, since they are read back from the file's stored
        // form.
        for (int i = 0; i < before.length; i++) assertEquals("value " + i, before[i], after[i], 5e-3);
    }

    /**
     * Collects the values compared exactly; the nullness of loss and reflectance is kept here so
     * that a null read back as 0 in numbers() still shows up.
     */
    private static List<Object> strings(SorHandle h) {
        List<Object> s = new ArrayList<>(Arrays.asList(SorInfo.getComment(h), SorInfo.getOperator(h), SorInfo.getJobId(h),
                SorInfo.getGroup(h), SorInfo.getCableId(h), SorInfo.getTraceType(h), SorInfo.getCondition(h),
                SorInfo.getFiberType(h), SorInfo.getPonType(h), SorInfo.getFirstSplitter(h), SorInfo.getSecondSplitter(h),
                SorInfo.getDirection(h), SorInfo.getSpanBegin(h), SorInfo.getSpanEnd(h), SorInfo.getSpanEndIncludeEventLoss(h),
                SorInfo.getDateTime(h), SorInfo.getGpsLatitudeCoordinate(h), SorInfo.getGpsLongitudeCoordinate(h)));
        for (int i = 0; i < SorInfo.getEventsCount(h); i++) {
            s.addAll(Arrays.asList(SorInfo.getEventKind(h, i), SorInfo.getEventReflectanceType(h, i),
                    SorInfo.getEventLoss(h, i) == null, SorInfo.getEventReflectance(h, i) == null));
        }
        return s;
    }

    /**
     * Collects every numeric field, with each event's distance, four markers, attenuation, loss,
     * reflectance and cumulative loss in index order; a null loss or reflectance becomes 0.
     */
    private static double[] numbers(SorHandle h) {
        List<Double> v = new ArrayList<>(Arrays.asList(SorInfo.getBackscatterCoefficient(h), SorInfo.getReflectanceThreshold(h),
                SorInfo.getRefractionIndex(h), SorInfo.getLoss(h), SorInfo.getOrl(h), SorInfo.getSignalPowerDetected(h)));
        for (int i = 0; i < SorInfo.getEventsCount(h); i++) {
            SorInfo.EventMarkers m = SorInfo.getEventMarkers(h, i);
            Double loss = SorInfo.getEventLoss(h, i), reflectance = SorInfo.getEventReflectance(h, i);
            v.addAll(Arrays.asList(SorInfo.getEventDistance(h, i), m.getLeftOuter(), m.getLeftInner(), m.getRightInner(),
                    m.getRightOuter(), SorInfo.getEventAttenuation(h, i), loss == null ? 0 : loss,
                    reflectance == null ? 0 : reflectance, SorInfo.getEventCumulativeLoss(h, i)));
        }
        return v.stream().mapToDouble(Double::doubleValue).toArray();
    }

    @Test
    public void traceMathsRecoverTheSyntheticLink() throws Exception {
        SorHandle h = SorUtils.deserialize(raw(R.raw.sample1310_lowdr));
        // connector made with 0.45 dB loss and -48 dB reflectance on 0.34 dB/km fibre
        double[] p = SorInfo.getEventParameters(h, 4.05, new double[]{2.2, 4.048, 4.062, 5.5});
        assertEquals(0.45, p[0], 0.02);
        assertEquals(-48, p[1], 0.5);
        assertEquals(0.34, p[2], 0.01);
        // The line fitted over 0.5 to 1.5 km falls 0.34 dB per km, so its first value, the slope,
        // is -0.34.
        assertEquals(-0.34, SorInfo.getApproximationLine(h, 0.5, 1.5)[0], 0.01);
        // The level at 1 km is -8 at the start less one km of 0.34 dB/km, which gives -8.34.
        assertEquals(-8 - 0.34, SorInfo.lengthToLevel(h, 1.0), 0.02);
        // span 0..end without the edge events: fibre plus the three inner events
        assertEquals(0.34 * 7.3 + 0.12 + 0.45 + 0.08, SorInfo.getLoss(h), 0.02);
        // Setting the span end to event 1 moves the section end to 5.6 km.
        SorInfo.setSpanEndIndex(h, 1);
        assertEquals(5.6, SorInfo.getSectionEnd(h), 1e-4);
        SorInfo.deleteEvent(h, 1);
        assertEquals("the span end is still counted back from the last event", 5.6, SorInfo.getSectionEnd(h), 1e-4);
        // The length is time of flight over the group index, so raising the index to 1.5 shortens
        // 7.3 km to 7.3 × 1.4677 / 1.5 ≈ 7.143 km.
        SorInfo.setRefractionIndex(h, 1.5);
        assertEquals(7.3 * 1.4677 / 1.5, SorInfo.getLength(h), 1e-4);
        // Four events remain after the deletion, so index 4 is out of range.
        assertThrows(IndexOutOfBoundsException.class, () -> SorInfo.getEventDistance(h, 4));
    }

    /**
     * Writes each text NUL-terminated in Latin-1, the way the file stores its strings.
     */
    private static void text(ByteBuffer b, String... texts) {
        for (String t : texts) b.put((t + "\0").getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void readsIssue1FileFromAnotherWriter() throws Exception {
        // Blocks in file order; the map lists them in this order, and the last block holds only
        // the checksum.
        String[] names = {"GenParams", "SupParams", "FxdParams", "KeyEvents", "DataPts", "Cksum"};
        // The map header takes 8 bytes (2-byte version, 4-byte size, 2-byte block count), and each
        // entry adds its name, a NUL, a 2-byte version and a 4-byte size, so length + 7 bytes.
        // Here that makes 8 + 48 + 6 × 7 = 98 bytes.
        int mapSize = 8;
        for (String name : names) mapSize += name.length() + 7;
        // SR-4731 stores its numbers little-endian; 512 bytes is enough room, and the array is
        // trimmed to the real size later.
        ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        // The blocks are written first, after the space kept for the map, because the map needs
        // their sizes.
        b.position(mapSize);
        // End offset of each block; each block's size is the difference between consecutive ends.
        int[] ends = new int[names.length];
        b.put("EN".getBytes());
        text(b, "Câble 1", "F1");
        b.putShort((short) 1550);
        text(b, "A", "B", "");
        b.put("BC".getBytes()).putInt(0);
        text(b, "op", "Crème");
        // The first block ends here, and the seven empty texts that follow make up the second.
        ends[0] = b.position();
        text(b, "", "", "", "", "", "", "");
        ends[1] = b.position();
        // 10 points 50 x 100 ps apart, group index 1.5, 100 ns pulse
        b.putInt(0).put("mt".getBytes()).putShort((short) 15500).putInt(0).putShort((short) 1).putShort((short) 100)
                .putInt(500000).putInt(10).putInt(150000).putShort((short) 800).putInt(1).putInt(500).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 50).putShort((short) 65000).putShort((short) 3000);
        ends[2] = b.position();
        // Two events follow, which are read back as events 0 and 1.
        b.putShort((short) 2);
        b.putShort((short) 1).putInt(0).putShort((short) 0).putShort((short) 0).putInt(-45000).put("1F9999LS".getBytes());
        text(b, "");
        b.putShort((short) 2).putInt(400).putShort((short) 350).putShort((short) 200).putInt(0).put("0E9999LS".getBytes());
        text(b, "");
        b.putInt(0).putInt(0).putInt(400);
        ends[3] = b.position();
        b.putInt(10).putShort((short) 1).putInt(10).putShort((short) 1000);
        // Ten data points, eight rising from 1000 in steps of 10 and two at 20000; the asserts
        // expect levels of -1 dB and -20 dB from the lowest and highest values.
        for (int i = 0; i < 10; i++) b.putShort((short) (i < 8 ? 1000 + 10 * i : 20000));
        ends[4] = b.position();
        // The checksum block is just the two CRC bytes.
        ends[5] = ends[4] + 2;
        b.position(0);
        // Map header, whose block count includes the map itself.
        b.putShort((short) 100).putInt(mapSize).putShort((short) (names.length + 1));
        for (int k = 0; k < names.length; k++) {
            text(b, names[k]);
            // Each block's size is its end less the previous end, and the first block starts right
            // after the map.
            b.putShort((short) 100).putInt(ends[k] - (k == 0 ? mapSize : ends[k - 1]));
        }
        // Trims the buffer to the real file length before the CRC is computed.
        byte[] bytes = Arrays.copyOf(b.array(), ends[5]);
        int crc = crc16(bytes, bytes.length - 2);
        // The CRC is stored low byte first, as in the samples.
        bytes[bytes.length - 2] = (byte) crc;
        bytes[bytes.length - 1] = (byte) (crc >> 8);

        SorHandle h = SorUtils.deserialize(bytes);
        assertEquals("Crème", SorInfo.getComment(h));
        assertEquals("Câble 1", SorInfo.getCableId(h));
        assertEquals(1550, SorInfo.getActualWavelength(h), 0);
        assertEquals(100, SorInfo.getPulseWidth(h), 0);
        assertEquals(-1.0, SorInfo.getMaxLevel(h), 1e-9);
        assertEquals(-20.0, SorInfo.getMinLevel(h), 1e-9);
        assertEquals(SorInfo.EventKind.REFLECTANCE, SorInfo.getEventKind(h, 0));
        assertEquals(SorInfo.EventKind.END_O, SorInfo.getEventKind(h, 1));
        assertEquals(0.2, SorInfo.getEventLoss(h, 1), 1e-9);
        // An event time of 400 units of 100 ps, times the distance light covers in 100 ps, divided
        // by group index 1.5, gives about 0.0079945 km.
        double end = 400 * 2.99792458e-5 / 1.5;
        assertEquals(end, SorInfo.getLength(h), 1e-9);
        assertEquals("markers reach to the neighbouring event", end, SorInfo.getEventMarkers(h, 0).getRightOuter(), 1e-9);
        assertEquals(-65, SorInfo.getReflectanceThreshold(h), 0);
    }

    @Test
    public void badChecksumAndTruncatedBlockAreRefused() throws Exception {
        byte[] bytes = raw(R.raw.sample1550_lowdr);
        byte[] corrupt = bytes.clone();
        // Flipping one bit must break the checksum, so the read must be refused.
        corrupt[300] ^= 1;
        assertThrows(EOFException.class, () -> SorUtils.deserialize(corrupt));
        // Half the file cuts a block short, and that is refused the same way.
        assertThrows(EOFException.class, () -> SorUtils.deserialize(Arrays.copyOf(bytes, bytes.length / 2)));
    }

    @Test
    public void drawerPaintsTheTraceIntoRgb565Pixels() throws Exception {
        SorHandle h = SorUtils.deserialize(raw(R.raw.sample1310_lowdr));
        // A 200 by 100 pixel bitmap in RGB_565, the pixel format the drawer test names.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.RGB_565);
        // The drawer paints into this buffer, so the pixels are copied out before drawing and back
        // in afterwards.
        ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(pixels);
        SorDrawer.draw(h, 1, 1, 0, 0, bitmap, pixels, Color.RED);
        bitmap.copyPixelsFromBuffer(pixels);
        // 1 km is column 20; the level there maps to the row drawn
        double level = SorInfo.lengthToLevel(h, 1.0);
        // The row comes from where the level lies between the maximum level (row 0) and the
        // minimum level (row 100).
        int row = (int) Math.round((SorInfo.getMaxLevel(h) - level) / (SorInfo.getMaxLevel(h) - SorInfo.getMinLevel(h)) * 100);
        assertEquals(Color.RED, bitmap.getPixel(20, row));
        // Row 95 in the same column stays unpainted, so the colour does not fill the whole column.
        assertNotEquals(Color.RED, bitmap.getPixel(20, 95));
    }
}
