package com.selnovio.report.impl;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * What every report input holds: the logo of its pages and the image pages at its end.
 */
public abstract class ReportInput {
    static final class Image {
        final String name;
        final Bitmap bitmap;

        Image(String name, Bitmap bitmap) {
            this.name = name;
            this.bitmap = bitmap;
        }
    }

    Bitmap logo;
    final List<Image> images = new ArrayList<>();

    /** A null logo leaves the pages without one. */
    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public void addImage(String name, Bitmap bitmap) {
        if (name == null || bitmap == null) {
            throw new IllegalArgumentException("name and bitmap can't be null");
        }
        images.add(new Image(name, bitmap));
    }

    /** Drops what the input holds; it is not used afterwards. */
    public void free() {
        logo = null;
        images.clear();
    }
}
