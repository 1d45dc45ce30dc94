/*
 * Builds a full-screen dialog with a HelpUserWebView filling a FrameLayout and two 48 dp image
 * buttons laid over its top corners. It then wires the scroll, click and key listeners, loads the
 * url and shows the dialog. The back button's visibility is recomputed on each scroll from the web
 * view's vertical offset.
 */
package com.selnovio.gui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.common.Utils;

/**
 * Shows the user guide full screen. The top-left button appears once the page is scrolled at least
 * maxPosition px down; it goes back in the page history, or returns to the top when there is none.
 * The top-right button and the back key (with no history left) close the dialog.
 */
public class HelpUserDialog {

    public static void show(Activity activity, String url, final int maxPosition) {
        ExceptionsUtils.throwIfArgumentIsNull(activity, "activity");

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        FrameLayout root = new FrameLayout(activity);
        final HelpUserWebView webView = new HelpUserWebView(activity);
        // Together with the wide viewport, lays the page out at its own width and zooms out to fit
        // it on screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int buttonSize = (int) Utils.dpToPx(48, activity);
        final ImageView ivBack = new ImageView(activity);
        ivBack.setImageResource(android.R.drawable.ic_menu_revert);
        // Starts hidden because the page opens at the top; only a scroll callback can show it.
        ivBack.setVisibility(View.GONE);
        root.addView(ivBack, new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.START));

        ImageView ivClose = new ImageView(activity);
        ivClose.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        root.addView(ivClose, new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.END));

        webView.setOnScrollChangedCallback((l, t) -> {
            // Reads the view's scrollY rather than the passed offsets; with maxPosition 300, 299
            // hides the button and 300 shows it.
            int newVisibility = webView.getScrollY() >= maxPosition ? View.VISIBLE : View.GONE;
            // Set only on change, so the many scroll callbacks do not each touch the view.
            if (ivBack.getVisibility() != newVisibility) {
                ivBack.setVisibility(newVisibility);
            }
        });
        ivBack.setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                webView.scrollTo(0, 0);
            }
        });
        ivClose.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // The dialog closes on back at key-up, so consuming key-up while history remains goes
            // back a page instead; returning false otherwise lets the dialog close.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            return false;
        });

        dialog.setContentView(root);
        webView.loadUrl(url);
        dialog.show();
    }
}
