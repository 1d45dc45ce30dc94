package com.selnovio.rserver;

import android.util.Pair;

/**
 * The kind of result an upload carries: the code sent in MSG_RESULT_INFO and the title used for
 * its report and shown in the upload dialog.
 */
public final class ResultType {
    public static final int OTDR_RESULT = 1;
    public static final int OTDR_VSCOUT = 2;

    private ResultType() {
    }

    public static Pair<Integer, String> getResultType(boolean isVscout) {
        return isVscout
                ? new Pair<>(OTDR_VSCOUT, "OTDR V-Scout")
                : new Pair<>(OTDR_RESULT, "OTDR Result");
    }
}
