package com.selnovio.report.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A table of a report: a header row and rows of text cells, each cell with an optional background
 * color (0 for none).
 */
final class Table {
    static final int PASS_COLOR = 0xFFC8E6C9;
    static final int FAIL_COLOR = 0xFFFFCDD2;

    static final class Row {
        final String[] cells;
        final int[] colors;

        Row(String[] cells) {
            this.cells = cells;
            this.colors = new int[cells.length];
        }

        Row color(int column, int color) {
            colors[column] = color;
            return this;
        }

        Row color(int color) {
            Arrays.fill(colors, color);
            return this;
        }
    }

    final String[] header;
    final List<Row> rows = new ArrayList<>();

    Table(String... header) {
        this.header = header;
    }

    /** Null cells are written empty. */
    Row row(String... cells) {
        if (cells.length != header.length) {
            throw new IllegalArgumentException("a row has " + header.length + " cells");
        }
        String[] copy = new String[cells.length];
        for (int i = 0; i < cells.length; i++) {
            copy[i] = cells[i] == null ? "" : cells[i];
        }
        Row row = new Row(copy);
        rows.add(row);
        return row;
    }
}
