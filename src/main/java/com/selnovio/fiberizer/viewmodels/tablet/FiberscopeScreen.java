/*
 * Fills the two panels of the base Screen with the fiberscope view models and their layouts, and
 * also keeps each view model in a typed public field so callers need not cast the Object values
 * Screen returns.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.fiberscope.FiberscopeImagePanelViewModel;
import com.selnovio.fiberizer.viewmodels.fiberscope.FiberscopePanelViewModel;

/**
 * Fiberscope controls on the left and the live image with its analysis on the right.
 */
public class FiberscopeScreen extends Screen {
    /**
     * Set once from the constructor arguments and never reassigned here, so each field is the same
     * object that was handed to Screen.
     */
    public final FiberscopePanelViewModel fiberscopePanelViewModel;
    public final FiberscopeImagePanelViewModel fiberscopeImagePanelViewModel;

    public FiberscopeScreen(FiberscopePanelViewModel leftVm, FiberscopeImagePanelViewModel rightVm) {
        super(leftVm, R.layout.fiberscope_panel, rightVm, R.layout.fiberscope_image_panel);
        this.fiberscopePanelViewModel = leftVm;
        this.fiberscopeImagePanelViewModel = rightVm;
    }
}
