/*
 * WebView that forwards each scroll change, after the superclass has handled it, to one optional
 * callback, passing the new horizontal and vertical offsets.
 */
package com.selnovio.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports each scroll change to one callback.
 */
public class HelpUserWebView extends WebView {

    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }

    /**
     * Only one listener is held; setting another replaces it, and null stops reporting.
     */
    private OnScrollChangedCallback onScrollChangedCallback;

    public HelpUserWebView(Context context) {
        super(context);
    }

    public HelpUserWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HelpUserWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Checked because the callback is optional and stays unset until
        // setOnScrollChangedCallback is called.
        if (onScrollChangedCallback != null) {
            onScrollChangedCallback.onScroll(l, t);
        }
    }
}
