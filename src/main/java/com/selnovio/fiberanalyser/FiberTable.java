/*
 * Holder filled by the native table calls: per-zone pass flags, a status string and HTML for
 * display.
 */
package com.selnovio.fiberanalyser;

public class FiberTable {
    public boolean isACorePass;
    public boolean isBCladdingPass;
    public boolean isCAdhesivePass;
    public boolean isDContactPass;
    public String status;
    public String htmlForTable;
}
