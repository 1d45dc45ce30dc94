package com.selnovio.rserver.model;

import java.util.Arrays;

/**
 * The server's answer to MSG_GET_SERVER_INFO, kept as received; the app reads none of its fields.
 */
public class ServerInfo {
    private final byte[] data;

    public ServerInfo(byte[] data) {
        this.data = Arrays.copyOf(data, data.length);
    }
}
