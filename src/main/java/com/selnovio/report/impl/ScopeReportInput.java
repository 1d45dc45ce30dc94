package com.selnovio.report.impl;

import com.selnovio.report.ReportGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Input of a fiber scope report: the end-face pictures (JPEG files, with the analysis result the
 * app stores in them).
 */
public class ScopeReportInput extends ReportInput {
    final List<ReportGenerator.InputEntry> pictures = new ArrayList<>();

    public void addScopeData(String name, byte[] jpeg) {
        pictures.add(new ReportGenerator.InputEntry(name, jpeg));
    }

    @Override
    public void free() {
        super.free();
        pictures.clear();
    }
}
