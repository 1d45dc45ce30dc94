/*
 * Single-line text field that accepts only letters, digits and the characters - . _ #, and drops
 * its focus when the back key is released. Every constructor puts the character filter ahead of
 * any existing filters and then sets single-line mode.
 */
package com.selnovio.gui;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import gueei.binding.IBindableView;
import gueei.binding.ViewAttribute;

public class KeyboardEditText extends EditText implements IBindableView<KeyboardEditText> {
    public KeyboardEditText (Context context) {
        super(context);
        // Instance field initialisers run before a constructor body, so charaterFilter already
        // exists when it is added here.
        addFilterLetterOrDigit();
        setSingleLine();
    }

    public KeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addFilterLetterOrDigit();
        setSingleLine();
    }

    public KeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addFilterLetterOrDigit();
        setSingleLine();
    }

    @Override
    public ViewAttribute<? extends View, ?> createViewAttribute(String viewAttribute) {
        // Returns null for every attribute name, so the binding library gets no custom attribute
        // from this view.
        return null;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {

        // On release of back, turning focusability off clears the field's focus, and turning it
        // back on lets the field be tapped again. The event still goes to super, so the input
        // method also sees it.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            && (event.getAction() == KeyEvent.ACTION_UP))
        {
            setFocusable(false);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        return super.onKeyPreIme(keyCode, event);
    }

    InputFilter charaterFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // One disallowed character rejects the whole insertion. For example, pasting "ab c"
            // yields "" because of the space, while "ab-c" is kept as typed because null is
            // returned.
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i)) && !isIncludeChar(source.charAt(i))) {

                    return "";
                }
            }
            return null;
        }
    };

    private void addFilterLetterOrDigit()
    {
        InputFilter[] oldFilters = this.getFilters();
        InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];

        // Index 0 gets the character filter and each existing filter moves up one place, so the
        // character filter runs first.
        for (int i = 0; i < newFilters.length; i++)
        {
            if (i == 0) newFilters[0] = charaterFilter;
            else newFilters[i] = oldFilters[i - 1];
        }

        this.setFilters(newFilters);
    }

    private boolean isIncludeChar(char c) {
        char [] incudeChars = {'-','.','_','#'};
        for (char include:incudeChars) {
            if (include == c) {
                return true;
            }
        }
        return false;
    }


}
