package com.selnovio.rserver.model;

import java.util.Arrays;

/**
 * One job of the server's work list, a 161-byte record. The app only collects the records; it
 * reads none of their fields.
 */
public class JobDetails {
    private final byte[] record;

    public JobDetails(byte[] record) {
        this.record = Arrays.copyOf(record, record.length);
    }
}
