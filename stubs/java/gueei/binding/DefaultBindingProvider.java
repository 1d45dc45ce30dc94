// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import gueei.binding.bindingProviders.BindingProvider;

import java.util.List;
import java.util.function.Consumer;

/** The attributes every layout may use; asked after the application's own providers. */
final class DefaultBindingProvider extends BindingProvider {

    @Override
    public ViewAttribute<?, ?> createAttributeForView(final View view, String attributeId) {
        switch (attributeId) {
            case "text":
                return view instanceof TextView ? new Text((TextView) view) : null;
            case "textColor":
                return view instanceof TextView ? new OneWay<>(view, value -> {
                    if (value instanceof Integer) {
                        ((TextView) view).setTextColor((Integer) value);
                    }
                }) : null;
            case "visibility":
                return new OneWay<>(view, value -> view.setVisibility(value instanceof Integer
                        ? (Integer) value : Boolean.TRUE.equals(value) ? View.VISIBLE : View.GONE));
            case "enabled":
                return new OneWay<>(view, value -> view.setEnabled(Statement.truthy(value)));
            case "selected":
                return new OneWay<>(view, value -> view.setSelected(Statement.truthy(value)));
            case "checked":
                return view instanceof CompoundButton ? new Checked((CompoundButton) view) : null;
            case "background":
                return new OneWay<>(view, value -> {
                    if (value instanceof Drawable || value == null) {
                        view.setBackground((Drawable) value);
                    } else if (value instanceof Integer) {
                        view.setBackgroundResource((Integer) value);
                    }
                });
            case "source":
                return view instanceof ImageView ? new OneWay<>(view, value -> {
                    ImageView image = (ImageView) view;
                    if (value instanceof Bitmap) {
                        image.setImageBitmap((Bitmap) value);
                    } else if (value instanceof Integer && (Integer) value != 0) {
                        image.setImageResource((Integer) value);
                    } else {
                        image.setImageDrawable(value instanceof Drawable ? (Drawable) value : null);
                    }
                }) : null;
            case "progress":
                return view instanceof ProgressBar ? new OneWay<>(view, value -> {
                    ProgressBar bar = (ProgressBar) view;
                    if (value instanceof Float || value instanceof Double) {
                        bar.setProgress(Math.round(((Number) value).floatValue() * bar.getMax()));
                    } else {
                        bar.setProgress(value instanceof Integer ? (Integer) value : 0);
                    }
                }) : null;
            case "onClick":
                return new Click(view, false);
            case "onLongClick":
                return new Click(view, true);
            case "layoutId":
            case "dataSource":
                return view instanceof ViewGroup ? new Container((ViewGroup) view, attributeId.equals("layoutId")) : null;
            case "itemSource":
                return view instanceof ViewGroup ? new ItemSource((ViewGroup) view) : null;
            case "itemTemplate":
                return view instanceof ViewGroup ? new Holder(view, "itemSource") : null;
            case "checkedItemPosition":
                return view instanceof ListView ? new CheckedItemPosition((ListView) view) : null;
            case "onItemClicked":
            case "onItemLongClicked":
                return view instanceof ViewGroup ? new Holder(view, null) : null;
            default:
                return null;
        }
    }

    static Command command(Object value) {
        return value instanceof Command ? (Command) value : null;
    }

    /** Model to view only, through a setter. */
    private static final class OneWay<V extends View> extends ViewAttribute<V, Object> {
        private final Consumer<Object> setter;

        OneWay(V view, Consumer<Object> setter) {
            super(view);
            this.setter = setter;
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            setter.accept(newValue);
        }
    }

    /** toString() of the value (null shows ""); an EditText writes what the user types back. */
    private static final class Text extends ViewAttribute<TextView, String> implements TextWatcher {
        Text(TextView view) {
            super(view);
            if (view instanceof EditText) {
                view.addTextChangedListener(this);
            }
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            String text = newValue == null ? "" : newValue.toString();
            if (!text.contentEquals(view.getText())) {
                view.setText(text);
            }
        }

        @Override
        public String get() {
            return view.getText().toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            notifyChanged();
        }
    }

    /** Two-way; the toggle reaches the model before the view's onClick command runs. */
    private static final class Checked extends ViewAttribute<CompoundButton, Boolean> {
        Checked(CompoundButton view) {
            super(view);
            view.setOnCheckedChangeListener((button, isChecked) -> notifyChanged());
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            boolean checked = Boolean.TRUE.equals(newValue);
            if (view.isChecked() != checked) {
                view.setChecked(checked);
            }
        }

        @Override
        public Boolean get() {
            return view.isChecked();
        }
    }

    /** Two-way: the checked row of a single-choice list (-1: none); a tap checks its row before onItemClicked runs. */
    private static final class CheckedItemPosition extends ViewAttribute<ListView, Integer> {
        CheckedItemPosition(ListView view) {
            super(view);
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            int position = newValue instanceof Integer ? (Integer) newValue : -1;
            if (position < 0) {
                view.clearChoices();
            } else {
                view.setItemChecked(position, true);
            }
        }

        @Override
        public Integer get() {
            return view.getCheckedItemPosition();
        }
    }

    /** Runs the command with the clicked view; a long click is consumed. */
    private static final class Click extends ViewAttribute<View, Command> {
        private Command command;

        Click(View view, boolean longClick) {
            super(view);
            if (longClick) {
                view.setOnLongClickListener(v -> {
                    if (command != null) {
                        command.InvokeCommand(v);
                    }
                    return true;
                });
            } else {
                view.setOnClickListener(v -> {
                    if (command != null) {
                        command.InvokeCommand(v);
                    }
                });
            }
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            command = command(newValue);
        }
    }

    /** Keeps a value that another attribute of the view reads, and refreshes that one. */
    private static final class Holder extends ViewAttribute<View, Object> {
        private final String refreshes;
        Object value;

        Holder(View view, String refreshes) {
            super(view);
            this.refreshes = refreshes;
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            value = newValue;
            ViewAttribute<?, ?> other = refreshes == null ? null : Binder.getAttributeForView(view, refreshes);
            if (other instanceof ItemSource && ((ItemSource) other).adapter != null) {
                ((ItemSource) other).refresh();
            }
        }

        static Object of(View view, String attributeId) {
            ViewAttribute<?, ?> holder = Binder.getAttributeForView(view, attributeId);
            return holder instanceof Holder ? ((Holder) holder).value : null;
        }
    }

    /**
     * layoutId + dataSource: on a change of either, the old content is unbound and removed, and the
     * layout is inflated into the view and bound to the data source, synchronously.
     */
    private static final class Container extends ViewAttribute<ViewGroup, Object> {
        private final boolean isLayout;
        private Object value;
        private boolean set;
        private List<Binding> content;

        Container(ViewGroup view, boolean isLayout) {
            super(view);
            this.isLayout = isLayout;
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            value = newValue;
            set = true;
            Container layout = (Container) Binder.getAttributeForView(view, "layoutId");
            Container data = (Container) Binder.getAttributeForView(view, "dataSource");
            Binder.unbind(layout.content);
            layout.content = null;
            view.removeAllViews();
            if (layout.set && layout.value instanceof Integer && (Integer) layout.value != 0) {
                Binder.InflateResult inflated = Binder.inflateView(view.getContext(), (Integer) layout.value, view, true);
                Object content = data.set ? data.value : layout.model;
                if (content != null) {
                    layout.content = Binder.bind(view.getContext(), inflated, content, null);
                }
            }
        }

        @Override
        protected void onUnbind() {
            if (isLayout) {
                Binder.unbind(content);
                content = null;
            }
        }
    }

    /**
     * itemSource (+ itemTemplate, onItemClicked, onItemLongClicked): rows of an AdapterView through
     * a CollectionAdapter, or children of any other ViewGroup (e.g. a LinearLayout), rebuilt on each
     * change. Item commands get (row view, item view model, position).
     */
    private static final class ItemSource extends ViewAttribute<ViewGroup, Object> {
        CollectionAdapter adapter;

        ItemSource(ViewGroup view) {
            super(view);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        protected void doSetAttributeValue(Object newValue) {
            if (adapter == null) {
                adapter = new CollectionAdapter(view.getContext(), model, this::rebuildChildren);
                if (view instanceof AdapterView && !(view instanceof AbsSpinner)) {
                    AdapterView list = (AdapterView) view;
                    list.setOnItemClickListener((parent, row, position, id) -> {
                        ViewAttribute<?, ?> checked = Binder.getAttributeForView(view, "checkedItemPosition");
                        if (checked != null) {
                            checked.notifyChanged();
                        }
                        invoke("onItemClicked", row, position);
                    });
                    list.setOnItemLongClickListener((parent, row, position, id) ->
                            invoke("onItemLongClicked", row, position));
                }
            }
            adapter.setTemplate(template());
            adapter.setItems(newValue);
        }

        private int template() {
            Object template = Holder.of(view, "itemTemplate");
            return template instanceof Integer ? (Integer) template : 0;
        }

        /** A new template: rows are made afresh. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        void refresh() {
            adapter.setTemplate(template());
            if (view instanceof AdapterView) {
                ((AdapterView) view).setAdapter(adapter);
            } else {
                rebuildChildren();
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void rebuildChildren() {
            if (view instanceof AdapterView) {
                if (((AdapterView) view).getAdapter() != adapter) {
                    ((AdapterView) view).setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            view.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                final int position = i;
                final View row = adapter.getView(i, null, view);
                if (Holder.of(view, "onItemClicked") != null) {
                    row.setOnClickListener(v -> invoke("onItemClicked", row, position));
                }
                if (Holder.of(view, "onItemLongClicked") != null) {
                    row.setOnLongClickListener(v -> invoke("onItemLongClicked", row, position));
                }
                view.addView(row);
            }
        }

        private boolean invoke(String attributeId, View row, int position) {
            Command command = command(Holder.of(view, attributeId));
            if (command != null && position < adapter.getCount()) {
                command.InvokeCommand(row, adapter.getItem(position), position);
            }
            return command != null;
        }

        @Override
        protected void onUnbind() {
            if (adapter != null) {
                adapter.release();
            }
        }
    }
}
