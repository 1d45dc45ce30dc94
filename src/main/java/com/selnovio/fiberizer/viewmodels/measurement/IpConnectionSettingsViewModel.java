package com.selnovio.fiberizer.viewmodels.measurement;

import com.selnovio.utils.common.NumberUtils;

import gueei.binding.Command;
import gueei.binding.observables.StringObservable;

/**
 * The Wi-Fi connection dialog: the OTDR's address (IP or host name) and port. Ok and Cancel are
 * set by the dialog's owner.
 */
public class IpConnectionSettingsViewModel {
    public final StringObservable IpOrHostname = new StringObservable("");
    public final StringObservable Port = new StringObservable("");

    public Command Cancel;
    public Command Ok;

    private final int initialPort;

    public IpConnectionSettingsViewModel(String ipOrHostname, int port) {
        initialPort = port;
        IpOrHostname.set(ipOrHostname != null ? ipOrHostname : "");
        Port.set(String.valueOf(port));
    }

    public String getIpOrHostname() {
        String text = IpOrHostname.get();
        return text != null ? text.trim() : "";
    }

    /**
     * The port typed; the one the dialog opened with when the text is no port number.
     */
    public int getPort() {
        String text = Port.get() != null ? Port.get().trim() : "";
        int port = text.matches("\\d{1,5}") ? NumberUtils.toInt(text) : 0;
        return port > 0 && port <= 65535 ? port : initialPort;
    }
}
