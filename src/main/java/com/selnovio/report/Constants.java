package com.selnovio.report;

/**
 * Defaults shared by the reports and the link maps.
 */
public final class Constants {
    /**
     * Macrobend threshold in dB: a loss at 1550 nm that exceeds the loss at 1310 nm at the same
     * place by more than this is taken as a macrobend.
     */
    public static final double DEFAULT_MACROBEND_THRESHOLD = 0.5;

    private Constants() {
    }
}
