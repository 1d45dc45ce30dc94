// Stand-in for the PDF viewer library's global initialisation (com.radaee.pdf.Global), which no
// package registry serves. It holds no licence keys and accepts none: Init never activates a
// licence.
package com.radaee.pdf;

import android.app.Activity;

public class Global {
    /** Whether Init activated the library; the library's views open documents only then. */
    public static boolean activated;

    /**
     * Would activate the library for the given licensee and serial. This stand-in knows no valid
     * serial, so the licence stays inactive and Init returns false for any arguments.
     */
    public static boolean Init(Activity activity, int licenseType, String companyName, String mail, String serial) {
        activated = false;
        return activated;
    }
}
