/*
 * Finds an attached USB device that a filter from an XML resource matches. readFilter turns each
 * usb-device element into a pair {vendor id, product id}, with -1 for a missing attribute, and
 * getDeviceByFilter tests each attached device against every pair in turn.
 */
package com.selnovio.utils.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsbUtils {

    /**
     * The first attached device that a device filter (res/xml: usb-device entries with vendor-id
     * and product-id, either left out to match any) matches; null when none does.
     */
    public static UsbDevice getDeviceByFilter(Context context, int filterXml) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) return null;

        List<int[]> filters = readFilter(context, filterXml);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int[] filter : filters) {
                // -1 works as a wildcard, so the filter {1234, -1} matches any device with vendor
                // id 1234. getDeviceList returns a HashMap, so when several devices match, which
                // one is returned is not fixed.
                if ((filter[0] == -1 || filter[0] == device.getVendorId())
                        && (filter[1] == -1 || filter[1] == device.getProductId())) {
                    return device;
                }
            }
        }
        return null;
    }

    private static List<int[]> readFilter(Context context, int filterXml) {
        List<int[]> filters = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(filterXml)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new int[]{
                            parser.getAttributeIntValue(null, "vendor-id", -1),
                            parser.getAttributeIntValue(null, "product-id", -1)});
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse failure is logged, and the filters read up to that point are returned, so a
            // broken resource leads to fewer matches or none instead of an exception.
            Log.e("Fiberizer", "Unreadable USB device filter", e);
        }
        return filters;
    }
}
