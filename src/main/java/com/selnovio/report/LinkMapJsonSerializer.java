package com.selnovio.report;

import com.selnovio.report.impl.TreportC;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorUtils;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to serialize a link map into json.
 */
public class LinkMapJsonSerializer {
    public LinkMapJsonSerializer() {

    }

    /**
     * Serializes link map for given SOR files into json.
     *
     * @param sors              SOR files
     * @param macrobendsThresh  macrobend threshold
     * @return json
     * @throws EOFException    in case of problems with SOR handles
     * @throws ReportException in case of problems with internal native lib
     */
    public String serialize(List<SorHandle> sors, double macrobendsThresh) throws ReportException, EOFException {
        ExceptionsUtils.throwIfArgumentIsNull(sors, "sors");
        if (sors.isEmpty()) {
            throw new IllegalArgumentException("sors can't be empty");
        }

        // Both handles start at 0 and the finally block frees them on every exit path, including
        // when an early step throws before a handle is created.
        long mapHandle = 0, listHandle = 0;
        try {
            listHandle = TreportC.makeTraceReportInput();
            if (listHandle == 0) {
                throw new IllegalStateException("can't create traces list");
            }

            List<byte[]> sorsData = new ArrayList<>(sors.size());
            // Every SOR is serialized before any trace is added, so a null element throws
            // IllegalArgumentException while the list is still empty.
            getDataListFromSorHandle(sors, sorsData);
            for (byte[] e : sorsData) {
                // Every trace is added under the same fixed name with 0 as the last argument. A
                // zero return means the native side rejected the serialized bytes.
                if (TreportC.addTraceToTraceReportInput(listHandle, e, "trace-name", 0) == 0) {
                    throw new ReportException("can't add trace to traces list; broken sor data ?");
                }
            }
            mapHandle = TreportC.makeLinkMap(listHandle, macrobendsThresh);
            if (mapHandle == 0) {
                throw new IllegalStateException("can't create link map");
            }

            String json = TreportC.serializeLinkMapToJson(mapHandle);
            if (json == null) {
                throw new ReportException("can't serialize link map to json");
            }

            return json;
        } finally {
            TreportC.freeReportInput(listHandle);
            TreportC.freeLinkMap(mapHandle);
        }
    }

    /**
     * Keeps input order. A null element throws IllegalArgumentException, and the entries added
     * before it stay in dataList.
     */
    private void getDataListFromSorHandle(List<SorHandle> list, List<byte[]> dataList) throws EOFException {
        for (SorHandle s : list) {
            if (s == null) {
                throw new IllegalArgumentException("one of sors is null");
            }
            byte[] data = SorUtils.serialize(s);
            dataList.add(data);
        }
    }
}
