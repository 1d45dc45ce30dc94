/*
 * Connects an AnalysisProfileDialog to the views of an inflated layout and later releases them.
 * bind hands the work to InnerUnbinder, whose constructor looks up each view by resource id in the
 * source and writes it into the dialog's package-private fields. unbind sets those same fields
 * back to null. The dialog's fields must therefore stay non-private and in this package, and every
 * listed id must exist in the layout passed in.
 */
package com.selnovio.gui;

import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.selnovio.fiberizer.R;

public class AnalysisProfileDialog$$ViewBinder<T extends AnalysisProfileDialog>
        implements ViewBinder<T> {
    /**
     * The returned Unbinder is the only handle for clearing the bindings; it keeps the target so
     * that unbind can reach the same fields.
     */
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        return new InnerUnbinder<>(target, finder, source);
    }

    /**
     * Holds the target between bind and unbind; it is non-final so it can be nulled to mark the
     * bindings as cleared.
     */
    protected static class InnerUnbinder<T extends AnalysisProfileDialog>
            implements Unbinder {
        protected T target;

        /**
         * findRequiredViewAsType fails rather than returning null when an id is missing from the
         * source or the view is of another class; the quoted field name is used in that failure
         * message. Binding therefore either completes for all sixteen fields or stops at the first
         * bad one, leaving the earlier fields already set.
         */
        protected InnerUnbinder(T target, Finder finder, Object source) {
            this.target = target;

            target.etShortName = finder.findRequiredViewAsType(source,
                    R.id.etShortName, "field 'etShortName'", EditText.class);
            target.etFullName = finder.findRequiredViewAsType(source,
                    R.id.etFullName, "field 'etFullName'", EditText.class);
            target.cbApcMode = finder.findRequiredViewAsType(source,
                    R.id.cbApcMode, "field 'cbApcMode'", CheckBox.class);
            target.cbMultiMode = finder.findRequiredViewAsType(source,
                    R.id.cbMultiMode, "field 'cbMultiMode'", CheckBox.class);
            target.etCoreDefectSizeMin = finder.findRequiredViewAsType(source,
                    R.id.etCoreDefectSizeMin, "field 'etCoreDefectSizeMin'", EditText.class);
            target.etCoreDefectSizeMax = finder.findRequiredViewAsType(source,
                    R.id.etCoreDefectSizeMax, "field 'etCoreDefectSizeMax'", EditText.class);
            target.etCoreDefectCountMax = finder.findRequiredViewAsType(source,
                    R.id.etCoreDefectCountMax, "field 'etCoreDefectCountMax'", EditText.class);
            target.etCladdingDefectSizeMin = finder.findRequiredViewAsType(source,
                    R.id.etCladdingDefectSizeMin, "field 'etCladdingDefectSizeMin'", EditText.class);
            target.etCladdingDefectSizeMax = finder.findRequiredViewAsType(source,
                    R.id.etCladdingDefectSizeMax, "field 'etCladdingDefectSizeMax'", EditText.class);
            target.etCladdingDefectCountMax = finder.findRequiredViewAsType(source,
                    R.id.etCladdingDefectCountMax, "field 'etCladdingDefectCountMax'", EditText.class);
            target.etAdhesiveDefectSizeMin = finder.findRequiredViewAsType(source,
                    R.id.etAdhesiveDefectSizeMin, "field 'etAdhesiveDefectSizeMin'", EditText.class);
            target.etAdhesiveDefectSizeMax = finder.findRequiredViewAsType(source,
                    R.id.etAdhesiveDefectSizeMax, "field 'etAdhesiveDefectSizeMax'", EditText.class);
            target.etAdhesiveDefectCountMax = finder.findRequiredViewAsType(source,
                    R.id.etAdhesiveDefectCountMax, "field 'etAdhesiveDefectCountMax'", EditText.class);
            target.etContactDefectSizeMin = finder.findRequiredViewAsType(source,
                    R.id.etContactDefectSizeMin, "field 'etContactDefectSizeMin'", EditText.class);
            target.etContactDefectSizeMax = finder.findRequiredViewAsType(source,
                    R.id.etContactDefectSizeMax, "field 'etContactDefectSizeMax'", EditText.class);
            target.etContactDefectCountMax = finder.findRequiredViewAsType(source,
                    R.id.etContactDefectCountMax, "field 'etContactDefectCountMax'", EditText.class);
        }

        /**
         * Clearing drops the dialog's references to the views, so the dialog no longer holds the
         * layout after unbinding.
         */
        @Override
        public void unbind() {
            T target = this.target;
            // A second call finds target already null and throws, so each Unbinder can be used
            // once.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            target.etShortName = null;
            target.etFullName = null;
            target.cbApcMode = null;
            target.cbMultiMode = null;
            target.etCoreDefectSizeMin = null;
            target.etCoreDefectSizeMax = null;
            target.etCoreDefectCountMax = null;
            target.etCladdingDefectSizeMin = null;
            target.etCladdingDefectSizeMax = null;
            target.etCladdingDefectCountMax = null;
            target.etAdhesiveDefectSizeMin = null;
            target.etAdhesiveDefectSizeMax = null;
            target.etAdhesiveDefectCountMax = null;
            target.etContactDefectSizeMin = null;
            target.etContactDefectSizeMax = null;
            target.etContactDefectCountMax = null;

            // Cleared last, after the fields, so the guard above reflects a completed unbind.
            this.target = null;
        }
    }
}
