// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import gueei.binding.collections.ArrayListObservable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows for a list of item view models: each row is its template inflated and bound to its item
 * (with the list owner's model as $parent). Follows an ArrayListObservable's changes; onChanged
 * (or notifyDataSetChanged when null) runs on the main thread after each.
 */
public class CollectionAdapter extends BaseAdapter implements CollectionObserver, Observer {
    private final Context context;
    private final Object parentModel;
    private final Runnable onChanged;
    private final Map<View, Row> rows = new HashMap<>();
    private List<?> items = Collections.emptyList();
    private ArrayListObservable<?> observed;
    private int template;
    private int dropDownTemplate;

    public CollectionAdapter(Context context, Object parentModel, Runnable onChanged) {
        this.context = context;
        this.parentModel = parentModel;
        this.onChanged = onChanged;
    }

    /** An ArrayListObservable (followed), another List (a snapshot) or null (no rows). */
    public void setItems(Object source) {
        release();
        if (source instanceof ArrayListObservable) {
            observed = (ArrayListObservable<?>) source;
            observed.subscribe((CollectionObserver) this);
            observed.subscribe((Observer) this);
        }
        items = source instanceof List ? (List<?>) source : Collections.emptyList();
        changed();
    }

    public void setTemplate(int layoutId) {
        template = layoutId;
    }

    public void setDropDownTemplate(int layoutId) {
        dropDownTemplate = layoutId;
    }

    /** Unbinds every row and stops following the items. */
    public void release() {
        for (Row row : rows.values()) {
            Binder.unbind(row.bindings);
        }
        rows.clear();
        if (observed != null) {
            observed.unsubscribe((CollectionObserver) this);
            observed.unsubscribe((Observer) this);
            observed = null;
        }
    }

    @Override
    public int getCount() {
        return template == 0 ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView, parent, template);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView, parent, dropDownTemplate != 0 ? dropDownTemplate : template);
    }

    private View row(int position, View convertView, ViewGroup parent, int layoutId) {
        Row row = convertView == null ? null : rows.get(convertView);
        if (row != null) {
            Binder.unbind(row.bindings);
            if (row.layoutId != layoutId) {
                rows.remove(convertView);
                row = null;
            }
        }
        if (row == null) {
            row = new Row(layoutId, Binder.inflateView(context, layoutId, parent, false));
            rows.put(row.inflated.rootView, row);
        }
        row.bindings = Binder.bind(context, row.inflated, items.get(position), parentModel);
        return row.inflated.rootView;
    }

    private void changed() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::changed);
        } else if (onChanged != null) {
            onChanged.run();
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onCollectionChanged(IObservableCollection<?> sender, CollectionChangedEventArg args, Collection<Object> initiators) {
        changed();
    }

    @Override
    public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
        changed();
    }

    private static final class Row {
        final int layoutId;
        final Binder.InflateResult inflated;
        List<Binding> bindings;

        Row(int layoutId, Binder.InflateResult inflated) {
            this.layoutId = layoutId;
            this.inflated = inflated;
        }
    }
}
