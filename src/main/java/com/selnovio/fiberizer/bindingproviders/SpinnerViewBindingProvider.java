/*
 * Creates the Spinner's attributes by id; the three attribute classes find each other by looking
 * up attributes on the same Spinner through Binder.getAttributeForView. A new template value calls
 * Items.refresh. Items.refresh reads both templates, sets the adapter again, and asks Position to
 * apply the view model's position to the rebuilt rows. Position holds that position and is also
 * the Spinner's selection listener, so it decides which selections are written back.
 */
package com.selnovio.fiberizer.bindingproviders;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import gueei.binding.Binder;
import gueei.binding.CollectionAdapter;
import gueei.binding.ViewAttribute;
import gueei.binding.bindingProviders.BindingProvider;

/**
 * Spinner attributes: itemSource (rows from itemTemplate, dropdown rows from dropDownTemplate or
 * itemTemplate) and two-way selectedPosition. When the items change, the view model's position is
 * put back. Only a selection that differs from the view model's position is written back, so the
 * selection events a Spinner posts after layout write nothing; an out-of-range position is ignored.
 */
public class SpinnerViewBindingProvider extends BindingProvider {

    @Override
    public ViewAttribute<?, ?> createAttributeForView(View view, String attributeId) {
        // Returning null means this provider makes no attribute for the view or id.
        if (!(view instanceof Spinner)) {
            return null;
        }
        Spinner spinner = (Spinner) view;
        switch (attributeId) {
            case "itemSource":
                return new Items(spinner);
            case "itemTemplate":
            // Both template ids use one class; Items.template tells them apart by looking each id
            // up separately.
            case "dropDownTemplate":
                return new Template(spinner);
            case "selectedPosition":
                return new Position(spinner);
            default:
                return null;
        }
    }

    private static final class Template extends ViewAttribute<Spinner, Integer> {
        int layoutId;

        Template(Spinner view) {
            super(view);
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            // A null or non-Integer value gives layout 0, and Items.template also returns 0 when
            // no Template attribute exists.
            layoutId = newValue instanceof Integer ? (Integer) newValue : 0;
            ((Items) Binder.getAttributeForView(view, "itemSource")).refresh();
        }
    }

    private static final class Items extends ViewAttribute<Spinner, Object> {
        private final CollectionAdapter adapter;

        Items(Spinner view) {
            super(view);
            // The adapter is given refresh as its callback, so the adapter can rebuild the Spinner
            // through the same path as a template change.
            adapter = new CollectionAdapter(view.getContext(), null, this::refresh);
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            adapter.setItems(newValue);
        }

        /** Setting the adapter again makes the Spinner take the new rows at once. */
        void refresh() {
            // Templates are read again on each refresh, so a template bound later still takes
            // effect on the next refresh.
            adapter.setTemplate(template("itemTemplate"));
            adapter.setDropDownTemplate(template("dropDownTemplate"));
            view.setAdapter(adapter);
            ((Position) Binder.getAttributeForView(view, "selectedPosition")).select();
        }

        private int template(String attributeId) {
            ViewAttribute<?, ?> template = Binder.getAttributeForView(view, attributeId);
            return template instanceof Template ? ((Template) template).layoutId : 0;
        }

        @Override
        protected void onUnbind() {
            adapter.release();
        }
    }

    private static final class Position extends ViewAttribute<Spinner, Integer>
            implements AdapterView.OnItemSelectedListener {
        private Integer modelPosition;

        Position(Spinner view) {
            super(view);
            view.setOnItemSelectedListener(this);
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            // Null is kept, and select then leaves the Spinner's selection as it is.
            modelPosition = (Integer) newValue;
            select();
        }

        void select() {
            // For example, with 3 rows and position 5 nothing is selected. Passing false to
            // setSelection asks for no animation.
            if (modelPosition != null && modelPosition >= 0 && modelPosition < view.getCount()) {
                view.setSelection(modelPosition, false);
            }
        }

        @Override
        public Integer get() {
            // Reports the Spinner's own selection, not modelPosition, so the source receives what
            // the user picked.
            return view.getSelectedItemPosition();
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View row, int position, long id) {
            // For example, with a model position of 2 and 5 rows, picking 4 writes back, while the
            // Spinner reporting 2 after setSelection writes nothing. A model position of 7 writes
            // nothing, and a null model position writes back every selection.
            boolean inRange = modelPosition != null && modelPosition >= 0 && modelPosition < view.getCount();
            if (modelPosition == null || (inRange && position != modelPosition)) {
                notifyChanged();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
