package com.selnovio.fiberizer.bindingproviders;

import android.view.View;
import android.widget.ToggleButton;

import gueei.binding.ViewAttribute;
import gueei.binding.bindingProviders.BindingProvider;

/**
 * ToggleButton attribute checked: the view always shows the view model's value. A user toggle is
 * written back when the source is writable, before the button's onClick command runs; when the
 * source is computed (e.g. TwoMarkersShown) the button returns to the model's value, and the
 * onClick command is what changes it.
 */
public class ToggleButtonBindingProvider extends BindingProvider {

    @Override
    public ViewAttribute<?, ?> createAttributeForView(View view, String attributeId) {
        if (!(view instanceof ToggleButton) || !attributeId.equals("checked")) {
            return null;
        }
        return new Checked((ToggleButton) view);
    }

    private static final class Checked extends ViewAttribute<ToggleButton, Boolean> {
        private boolean modelValue;

        Checked(ToggleButton view) {
            super(view);
            view.setOnCheckedChangeListener((button, isChecked) -> {
                if (isChecked != modelValue) {
                    // A writable source echoes the value back through doSetAttributeValue.
                    notifyChanged();
                    if (isChecked != modelValue) {
                        view.setChecked(modelValue);
                    }
                }
            });
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            modelValue = Boolean.TRUE.equals(newValue);
            if (view.isChecked() != modelValue) {
                view.setChecked(modelValue);
            }
        }

        @Override
        public Boolean get() {
            return view.isChecked();
        }
    }
}
