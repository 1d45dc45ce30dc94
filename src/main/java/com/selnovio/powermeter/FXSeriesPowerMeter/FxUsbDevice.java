/*
 * Adapts an FX meter attached over USB to the PowermeterDevice interface, forwarding each call to
 * the static OpmEngine. connect opens the engine connection, and then init caches the engine's
 * mode list without the modes whose name contains "ORL". getListMode and setMode therefore work on
 * positions in that filtered list, while the engine receives its own mode IDs. Wavelengths are not
 * cached and are read from the engine on every call. Every call other than connect relies on a
 * prior successful connect.
 */
package com.selnovio.powermeter.FXSeriesPowerMeter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Pair;

import com.selnovio.powermeter.PowerResult;
import com.selnovio.powermeter.PowermeterDevice;
import com.selnovio.powermeter.PowermeterReadException;

import java.util.ArrayList;
import java.util.List;

public class FxUsbDevice implements PowermeterDevice {


    private UsbDevice mDevice;
    private Context mContext;
    /**
     * A device whose product ID equals this value takes the FX80 path both when connecting and
     * when downloading results.
     */
    private final int fx80Id = 32803;

    private boolean isFX80Series() {
        return mDevice.getProductId() == fx80Id;
    }

    public FxUsbDevice(Context mContext, UsbDevice mDevice) {
        this.mContext = mContext;
        this.mDevice = mDevice;
    }

    @Override
    public String getName() {
        return "FX-" + OpmEngine.getOpticalModuleSerialNumber();
    }

    @Override
    public String getSerialNumber() {
        String serialNumber = com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.getDeviceSerialNumber();
        return TextUtils.isEmpty(serialNumber) ? getName() : serialNumber;
    }


    @Override
    public boolean isAvailableReadPower() {
        return true;
    }

    @Override
    public PowerResult readPower() throws PowermeterReadException {
        try {
            return com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.readPower();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PowermeterReadException("Internal exception!(ompengine.cpp)");
        }
    }

    /**
     * Holds pairs of engine mode ID and mode name. Only init fills it, so getListMode returns an
     * empty array until connect succeeds.
     */
    private List<Pair<Integer, String>> modeList = new ArrayList<>();

    @Override
    public String[] getListMode() {
        String[] result = new String[modeList.size()];
        for (int i = 0; i < modeList.size(); i++) {
            result[i] = modeList.get(i).second;
        }
        return result;
    }

    @Override
    public void setMode(int indexMode) {
        // An index past the end of the cached list is silently ignored. The stored engine ID is
        // sent rather than indexMode, because removed ORL entries shift positions: engine modes 0
        // A, 1 ORL, 2 B give the list [(0,A),(2,B)], so index 1 switches to engine mode 2.
        if (modeList.size() > indexMode) {
            com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.switchMode(modeList.get(indexMode).first);
        }
    }

    @Override
    public String[] getListWavelength() {
        // The array size comes from the engine's count, so it is empty when the engine reports
        // zero wavelengths.
        int wlsNum = OpmEngine.getWavelengthsNum();
        String[] result = new String[wlsNum];
        for (int i = 0; i < wlsNum; i++) {
            result[i] = String.valueOf(OpmEngine.getWavelength(i));
        }
        return result;
    }

    @Override
    public void setWavelength(int indexWaveLength) {
        // The index goes to the engine unchanged, matching the positions returned by
        // getListWavelength.
        com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.switchWavelengthByIndex(indexWaveLength);
    }

    @Override
    public boolean isAvailableDownloadResult() {
        return true;
    }

    @Override
    public String resultsDownload(boolean isSingle, int from, int count) throws PowermeterReadException {
        String result = com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.getResultsFromDevice(
                this.isFX80Series(), isSingle, from, count);
        if (result == null || result.isEmpty()) {
            throw new PowermeterReadException("Internal exception!");
        }
        return result;
    }

    @Override
    public boolean connect() {
        try {
            if (mDevice == null) return false;
            com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.connectOpmByUsb(
                    mContext,
                    mDevice.getDeviceName(),
                    this.isFX80Series());
            // init runs only after the engine connection succeeds, because it queries the
            // connected engine's modes.
            this.init();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void init() {
        // Clearing first stops a repeated connect from appending duplicate entries.
        modeList.clear();

        int modesNum = com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.getModesNum();
        for (int i = 0; i < modesNum; i++) {
            if (!com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.getModeName(i).contains("ORL")) {
                modeList.add(Pair.create(i, com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.getModeName(i)));
            }
        }
    }

    @Override
    public void disconnect() {
        com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.disconnected();
    }
}
