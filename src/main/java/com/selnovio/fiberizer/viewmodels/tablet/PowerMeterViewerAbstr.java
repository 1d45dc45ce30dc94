/*
 * Displays and saves one PowerMeterDocument, which is held in the shared document field.
 * setDocument stores it and publishes its name, and restoreExpandedForTable rebuilds the list from
 * its OpmModel. The save commands and every row's check listener read that same field, so a
 * document must be set before any of them runs. Both commands serialize first and stop if that
 * yields null. They then hand the bytes to the DocumentOperationsHelper of the activity, which
 * must be a MainActivity, and clear the dirty flag only from the helper's success callback.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.SerializationException;
import com.selnovio.fiberizer.activities.DocumentOperationsHelper;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.document.PowerMeterDocument;
import com.selnovio.fiberizer.viewmodels.PowerMeterItemChild;
import com.selnovio.powermeter.OpmModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import gueei.binding.Binder;
import gueei.binding.Command;
import gueei.binding.observables.StringObservable;

/**
 * Shows a power meter results document (.oxlts): its name, and in the ExpandableListView
 * elv_power_meter of the bound layout one group per stored result (its date and note) with a row
 * per wavelength and direction. In edit mode the rows carry check boxes: an unchecked direction is
 * left out when the document is saved, and the change marks the document modified. Save writes it back to its file,
 * Save As to a new file the user names, which is then opened.
 */
public abstract class PowerMeterViewerAbstr {
    /**
     * Used for toasts, strings, finding the list view and inflating rows, and cast to MainActivity
     * to reach the document helper.
     */
    protected final Activity activity;
    /**
     * Fixed at construction and passed to every row the adapter builds.
     */
    private final boolean editMode;
    /**
     * Null until setDocument runs; restoreExpandedForTable does nothing while it is null.
     */
    protected PowerMeterDocument document;

    /**
     * Holds the document name without its extension; setDocument keeps it current.
     */
    public final StringObservable NameDocument = new StringObservable();

    public final Command SaveDocument = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // A null result means serialization failed and a toast was already shown, so nothing
            // is handed to the helper.
            byte[] data = serialize();
            if (data != null) {
                documentOperations().updateFileOpm(document, data, new DocumentOperationsHelper.UpdateResultCallback() {
                    @Override
                    public void onUpdateOk() {
                        // Cleared only when the helper reports success, so a failed update leaves
                        // the document marked modified.
                        document.setDirty(false);
                        Toast.makeText(activity, activity.getString(R.string.file_updated_successfully,
                                document.getNameWithoutExtension()), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onUpdateError(String message) {
                        // The helper's message is shown as it is, and the dirty flag is left set.
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    public final Command SaveAsDocument = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            byte[] data = serialize();
            if (data != null) {
                // The dialog opens in the document's folder; the file saved there is opened next, this one left as saved.
                documentOperations().saveAsPowerMeterDocument(document.getNameWithoutExtension(), "oxlts",
                        document.getLocator(), data, new DocumentOperationsHelper.SaveResultCallback() {
                            @Override
                            public void onSaveOk(String fileName) {
                                // Clears the flag on the document this viewer still holds, not on
                                // the newly named file.
                                document.setDirty(false);
                            }

                            @Override
                            public void onSaveError(String message) {
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }

                            // Cancelling the dialog changes nothing, and the dirty flag stays as
                            // it was.
                            @Override
                            public void onCancel() {
                            }
                        });
            }
        }
    };

    public PowerMeterViewerAbstr(Activity activity, boolean editMode) {
        this.activity = activity;
        this.editMode = editMode;
    }

    /**
     * Shows another document. Its results are the file's own, so none is marked as new.
     */
    public void replace(PowerMeterDocument doc) {
        // Visits every table and wavelength; a direction that is null is skipped, because a
        // wavelength may carry only one of ab and ba.
        for (OpmModel.Table table : doc.getOpmModel().tables) {
            for (OpmModel.Wavelength wavelength : table.wavelengthList) {
                if (wavelength.ab != null) wavelength.ab.isNewPowerMeterData = false;
                if (wavelength.ba != null) wavelength.ba.isNewPowerMeterData = false;
            }
        }
        // Must come before restoreExpandedForTable, which reads the document field to build the
        // list.
        setDocument(doc);
        restoreExpandedForTable();
    }

    /**
     * Unlike replace, it leaves the new-data flags and the list as they are; a caller who wants
     * the list redrawn calls restoreExpandedForTable next.
     */
    protected void setDocument(PowerMeterDocument doc) {
        document = doc;
        NameDocument.set(doc.getNameWithoutExtension());
    }

    private DocumentOperationsHelper documentOperations() {
        // Throws ClassCastException if the activity is not a MainActivity.
        return ((MainActivity) activity).documentOperationsHelper;
    }

    private byte[] serialize() {
        try {
            return document.serialize();
        } catch (SerializationException e) {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Fills the table of the layout on screen with the document, every result expanded. Runs once
     * the layout is bound and after each change of the document.
     */
    public void restoreExpandedForTable() {
        ExpandableListView list = activity.findViewById(R.id.elv_power_meter);
        if (list == null || document == null) {
            return;
        }
        // A new adapter is built on each call, so rows and their check states come from the model
        // as it is now.
        TablesAdapter adapter = new TablesAdapter(document.getOpmModel());
        list.setAdapter(adapter);
        // Expands each group after the new adapter is set, so every result shows its rows.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            list.expandGroup(i);
        }
    }

    private class TablesAdapter extends BaseExpandableListAdapter {
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        private final List<OpmModel.Table> tables;
        /**
         * Entry i holds the rows of tables.get(i); both lists are built once in the constructor,
         * and later model changes show only after a new adapter is made.
         */
        private final List<List<PowerMeterItemChild>> rows = new ArrayList<>();

        TablesAdapter(OpmModel model) {
            // Copies the table list, so the group count stays fixed for the life of this adapter.
            tables = new ArrayList<>(model.tables);
            for (OpmModel.Table table : tables) {
                List<PowerMeterItemChild> children = new ArrayList<>();
                for (OpmModel.Wavelength wavelength : table.wavelengthList) {
                    // Within each wavelength the AB row comes before the BA row; a wavelength with
                    // only ab measured yields one row, and one with both yields two.
                    addRow(children, R.string.ab, wavelength.wavelengthName, wavelength.ab);
                    addRow(children, R.string.ba, wavelength.wavelengthName, wavelength.ba);
                }
                rows.add(children);
            }
        }

        /**
         * name is a string resource id; a null direction adds no row.
         */
        private void addRow(List<PowerMeterItemChild> children, int name, String wavelength, OpmModel.Direction direction) {
            if (direction != null) {
                // The listener ignores the new value and only calls notifyModified, which is how a
                // check change marks the document modified.
                children.add(new PowerMeterItemChild(direction.isDirectionChecked, editMode,
                        activity.getString(name), wavelength, direction, isChecked -> document.notifyModified()));
            }
        }

        @Override
        public int getGroupCount() {
            return tables.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return rows.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return tables.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return rows.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, which matches hasStableIds returning false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Reuses convertView when given; the platform item layout's root is a TextView, which
            // makes the cast valid.
            TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(activity)
                    .inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
            OpmModel.Table table = tables.get(groupPosition);
            // A table without a date shows "--" in its place.
            String date = table.getDate() != null ? dateFormat.format(table.getDate()) : "--";
            // A null or empty note shows the date alone; otherwise the header reads the date, two
            // spaces, then the note.
            view.setText(table.note == null || table.note.isEmpty() ? date : date + "  " + table.note);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Inflates a new view on each call, ignoring convertView, and binds it to the row
            // model through android-binding.
            return Binder.bindView(activity, Binder.inflateView(activity, R.layout.power_meter_item_child, parent, false),
                    rows.get(groupPosition).get(childPosition));
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are never selectable as list items.
            return false;
        }
    }
}
