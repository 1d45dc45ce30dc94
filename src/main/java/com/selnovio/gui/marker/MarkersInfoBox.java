/*
 * Shows marker readings as a table of name and value rows, and converts marker positions into
 * trace length and level values through the SorHandle it is given. As an abstract
 * OnMarkerPositionChangedListener, it leaves reacting to marker moves to subclasses, which fill
 * the rows through setRowName and setRowValueText.
 */
package com.selnovio.gui.marker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.sor.SorHandle;

public abstract class MarkersInfoBox extends TableLayout implements MarkerLayer.OnMarkerPositionChangedListener{
    private UnitFormatter unitFormatter;
    private SorHandleHolder sorHandleHolder;
    private int color = Color.WHITE;

    public MarkersInfoBox(Context context, AttributeSet set){
        super(context, set);
        // Only index 1 of the MarkerInfoBox styleable is read, as the text color of every row.
        TypedArray array = context.obtainStyledAttributes(set, R.styleable.MarkerInfoBox);
        color = array.getColor(1, color);
        array.recycle();
    }

    public void setStringFormatter(UnitFormatter formatter) {
        unitFormatter = formatter;
    }

    public void setSorHandle(SorHandle traceHolder) {
        // A null handle clears the holder; getSorHandle then returns null and both conversions
        // return 0.
        sorHandleHolder = traceHolder != null ? new SorHandleHolder(traceHolder) : null;
    }

    public SorHandle getSorHandle() {
        return sorHandleHolder != null ? sorHandleHolder.sorHandle : null;
    }

    public UnitFormatter getUnitFormatter() {
        return unitFormatter;
    }

    /**
     * A row's index is its place among all of this table's children, so with no other children it
     * is the order of addRow calls.
     */
    public void addRow(String name) {
        Context context = getContext();
        TableRow row = new TableRow(context);

        // Child 0 holds the name and child 1 the value; setRowName and setRowValueText depend on
        // this order.
        TextView nameView = new TextView(context);
        nameView.setPadding(5, 0, 5, 0);
        nameView.setText(name);
        nameView.setTextColor(color);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_markers_infobox));
        row.addView(nameView);

        TextView valueView = new TextView(context);
        valueView.setPadding(5, 0, 5, 0);
        valueView.setTextColor(color);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_markers_infobox));
        row.addView(valueView);

        addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRowValueText(int row, String text){
        // row must be an index given by an earlier addRow; past the end, getChildAt returns null.
        TableRow tableRow = (TableRow)getChildAt(row);
        TextView valueView = (TextView)tableRow.getChildAt(1);
        valueView.setText(text);
    }

    public void setRowName(int row, String name){
        TableRow tableRow = (TableRow)getChildAt(row);
        TextView nameView = (TextView)tableRow.getChildAt(0);
        nameView.setText(name);
    }

    protected double markerToKm(Marker marker) {
        if (sorHandleHolder == null) return 0;
        // Linear in x. Example: min length 0, length 50 and x 0.3 give 15.
        return sorHandleHolder.getMinLength() + sorHandleHolder.getLength() * marker.getX();
    }

    protected double markerToDb(Marker marker) {
        if (sorHandleHolder == null) return 0;
        // y is inverted, because relative y 0 is the top. Example: min level -40, level 40 and y
        // 0.25 give -40 + 40 * 0.75 = -10.
        return sorHandleHolder.getMinLevel() + sorHandleHolder.getLevel() * (1.0 - marker.getY());
    }
}
