/*
 * Contract for a power meter driver: identity, wavelength and mode lists chosen by index,
 * capability flags, connection control, and reads that raise PowermeterReadException on failure.
 */
package com.selnovio.powermeter;

public interface PowermeterDevice {
    String getName();
    String getSerialNumber();

    String[] getListWavelength();
    String[] getListMode();

    boolean isAvailableDownloadResult();

    boolean isAvailableReadPower();

    boolean connect();
    void disconnect();
    void setWavelength(int index);
    void setMode(int index);

    PowerResult readPower() throws PowermeterReadException;
    String resultsDownload(boolean latest, int modeIndex, int wavelengthIndex) throws PowermeterReadException;
}
