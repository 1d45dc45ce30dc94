package com.selnovio.report.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Input of a power meter report: the result files (.oxlts, JSON) with their names.
 */
public class OxltsReportInput extends ReportInput {
    static final class Results {
        final String name;
        final String json;

        Results(String name, String json) {
            this.name = name;
            this.json = json;
        }
    }

    final List<Results> results = new ArrayList<>();

    public void addOxlts(String name, String json) {
        results.add(new Results(name, json));
    }

    @Override
    public void free() {
        super.free();
        results.clear();
    }
}
