/*
 * A toggle button whose on, off and current labels are all emptied, so neither state shows any
 * text.
 */
package com.selnovio.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class PulldownToolbarButton extends ToggleButton {

    public PulldownToolbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTextOff("");
        setTextOn("");
        setText("");
    }
}
