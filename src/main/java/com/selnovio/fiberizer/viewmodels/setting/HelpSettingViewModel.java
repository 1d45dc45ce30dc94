/*
 * Sets up an in-app help panel: a web view showing the bundled HTML user guide, a back button that
 * appears only after scrolling far enough, and a button that opens the same guide in a dialog. The
 * constructor posts initView to a handler on the creating thread, so the views are looked up only
 * after the current message has run. The back arrow's rotation state lives in the button's view
 * tag. Both the click listener and the page-finished callback change it, and only through
 * rotateBy.
 */
package com.selnovio.fiberizer.viewmodels.setting;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.selnovio.fiberizer.R;
import com.selnovio.gui.HelpUserDialog;
import com.selnovio.gui.HelpUserWebView;

public class HelpSettingViewModel {
    /**
     * The same URL is loaded into the panel, passed to the dialog, and compared in onPageFinished
     * to tell the guide's main page from any page reached by a link.
     */
    private static final String PATH = "file:///android_asset/UserGuide/FB-mob-Andr.html";
    /**
     * This is the scroll offset, in pixels, at which the back button shows: a scrollY of 499 hides
     * it and 500 shows it. It is also passed to the dialog.
     */
    private static final int MAX_POSITION = 500;
    private Activity activity;

    public HelpSettingViewModel(Activity activity) {
        this.activity = activity;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initView();
            }
        });
    }

    public void initView() {
        final HelpUserWebView webView = (HelpUserWebView) activity.findViewById(R.id.wv_help_panel);
        final ImageView ivBack = (ImageView) activity.findViewById(R.id.btn_back_help_panel);
        ImageView fullButton = (ImageView) activity.findViewById(R.id.btn_full_help_panel);

        // Only the web view is checked for null, so both buttons must exist whenever it does.
        if(webView != null) {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setOnScrollChangedCallback(new HelpUserWebView.OnScrollChangedCallback() {
                @Override
                public void onScroll(int l, int t) {
                    // The offset is read from the web view itself rather than from the callback's
                    // arguments.
                    int position = webView.getScrollY();
                    int visibility = ivBack.getVisibility();
                    int newVisibility = (position >= MAX_POSITION) ? View.VISIBLE : View.GONE;
                    // Visibility is set only when it actually changes, not on every scroll event.
                    if(visibility != newVisibility)
                        ivBack.setVisibility(newVisibility);
                }
            });

            // The button starts hidden until the first scroll reaches MAX_POSITION.
            ivBack.setVisibility(View.GONE);
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With history, the button goes back one page and resets the arrow once no
                    // history is left; without history, it resets the arrow and returns to the top
                    // of the guide.
                    if (webView.canGoBack()) {
                        webView.goBack();
                        if (!webView.canGoBack())
                            rotateBy(ivBack, false);
                    } else {
                        webView.clearHistory();
                        rotateBy(ivBack, false);
                        webView.scrollTo(0, 0);
                    }
                }
            });

            fullButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HelpUserDialog.show(activity, PATH, MAX_POSITION);
                }
            });


            webView.loadUrl(PATH);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Any page other than the guide's main page turns the arrow to its rotated
                    // state.
                    if (!url.equals(PATH))
                        rotateBy(ivBack, true);
                }
            });
        }
    }

    /**
     * A null tag counts as false. The early return stops repeated calls from stacking rotation, so
     * true (-90°) followed by false (+90°) nets zero. The tag changes at once, before the 200 ms
     * animation ends.
     */
    private void rotateBy(ImageView view, boolean position) {
        Object oldPosition = view.getTag();
        if((oldPosition != null ? ((Boolean) oldPosition).booleanValue() : false) == position)
            return;

        ViewPropertyAnimator animator = view.animate();
        animator.setDuration(200);
        animator.rotationBy(position ? -90f : 90f);
        view.setTag(position);
    }
}
