/*
 * Adapts an FX meter reached over Bluetooth to the PowermeterDevice interface by forwarding calls
 * to the static OpmEngine, which passes no device handle to the native side. Only connection,
 * naming and stored-result download are wired. Live power reading, modes and wavelengths report
 * nothing. The name, serial and download calls rely on connect having succeeded first.
 */
package com.selnovio.powermeter.FXSeriesPowerMeter;

import android.content.Context;
import android.text.TextUtils;

import com.selnovio.powermeter.PowerResult;
import com.selnovio.powermeter.PowermeterDevice;
import com.selnovio.powermeter.PowermeterReadException;

public class FxBluetoothDevice implements PowermeterDevice {


    private Context mContext;
    private String mAddress;


    public FxBluetoothDevice(Context mContext, String mAddress) {
        this.mContext = mContext;
        this.mAddress = mAddress;
    }

    @Override
    public String getName() {
        return "FX-" + OpmEngine.getOpticalModuleSerialNumber();
    }

    @Override
    public String getSerialNumber() {
        String serialNumber = com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.getDeviceSerialNumber();
        // A null or empty serial from the engine falls back to the name, which is "FX-" followed
        // by the optical module number.
        return TextUtils.isEmpty(serialNumber) ? getName() : serialNumber;
    }


    @Override
    public boolean isAvailableReadPower() {
        return false;
    }

    @Override
    public PowerResult readPower() {
        return null;
    }

    @Override
    public String[] getListMode() {
        return new String[0];
    }

    @Override
    public void setMode(int indexMode) {
    }

    @Override
    public String[] getListWavelength() {
        return new String[0];
    }

    @Override
    public void setWavelength(int indexWaveLength) {
    }

    @Override
    public boolean isAvailableDownloadResult() {
        return true;
    }

    @Override
    public String resultsDownload(boolean isSingle, int from, int count) throws PowermeterReadException {
        String result = com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.getResultsFromDevice(
                true, isSingle, from, count);
        if (result == null || result.isEmpty()) {
            throw new PowermeterReadException("Internal exception!");
        }
        return result;
    }

    @Override
    public boolean connect() {
        try {
            com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.connectOpmByBluetooth(mContext, mAddress);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void disconnect() {
        com.selnovio.powermeter.FXSeriesPowerMeter.OpmEngine.disconnected();
    }
}
