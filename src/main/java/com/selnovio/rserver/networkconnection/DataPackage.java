package com.selnovio.rserver.networkconnection;

/**
 * One R-Server message: its type and its payload. A null payload goes on the wire with length 0,
 * and a received message of length 0 has a null payload.
 */
public class DataPackage {
    public int type;
    public byte[] data;
}
