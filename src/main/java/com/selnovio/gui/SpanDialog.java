/*
 * Dialog fragment that edits the two edges of the stored Span. onCreateDialog inflates the layout,
 * binds the views, fills them from SpanStorage and installs OK and Cancel; only OK writes the
 * values back. Each edge is set either by index or by distance through a pair of radio buttons,
 * which the click handlers keep mutually exclusive. Distances are shown in the user's length unit
 * and saved in kilometres through UnitFormatter.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.storage.SpanStorage;
import com.selnovio.fiberizer.storage.models.Span;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.utils.common.NumberUtils;

public class SpanDialog extends DialogFragment {
    private Unbinder unbinder;
    private UnitFormatter unitFormatter;
    RadioButton rbSpanBeginIndex;
    EditText etSpanBeginIndex;
    RadioButton rbSpanBeginDistance;
    EditText etSpanBeginDistance;
    CheckBox cbSpanBeginIncludeEventLoss;
    CheckBox cbCompensatedLoss;
    EditText etCompensatedLoss;
    RadioButton rbSpanEndIndex;
    EditText etSpanEndIndex;
    RadioButton rbSpanEndDistance;
    EditText etSpanEndDistance;
    CheckBox cbSpanEndIncludeEventLoss;


    public static SpanDialog newInstance() {
        return new SpanDialog();
    }

    /**
     * Clicking one begin button unchecks the other; any view whose id is not the index button is
     * treated as the distance button.
     */
    public void rbSpanBeginClick(View v) {
        if (v.getId() == R.id.rb_span_begin_index)
            rbSpanBeginDistance.setChecked(false);
        else
            rbSpanBeginIndex.setChecked(false);
    }

    public void rbSpanEndClick(View v) {
        if (v.getId() == R.id.rb_span_end_index)
            rbSpanEndDistance.setChecked(false);
        else
            rbSpanEndIndex.setChecked(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This must be set before init() runs, because init formats distances and unit labels with
        // it.
        unitFormatter = Application.current().getUnitFormatter();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.span_parameters_dialog, null);
        // Binding must come before init(), which writes to the bound fields; the unbinder is kept
        // so onDestroyView can release them.
        unbinder = ButterKnife.bind(this, view);
        init();
        builder.setView(view);
        // OK saves the span; Cancel has no listener, so it only dismisses the dialog and discards
        // the edits.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> saveSpan());
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind throws if called twice, so this relies on a single bind per created dialog.
        unbinder.unbind();
    }

    private void init() {
        SpanStorage spanStorage = Application.current().getStorageProvider().provideSpanStorage();
        Span span = spanStorage.getSpan();
        Span.SpanEdge beginSpanEdge = span.getBeginSpanEdge();
        // Both the index and distance fields are filled whatever the selected unit is, so
        // switching the radio button shows the stored value of the other mode.
        rbSpanBeginIndex.setChecked(beginSpanEdge.getUnit() == Span.SpanEdge.Unit.INDEX);
        etSpanBeginIndex.setText(String.valueOf(beginSpanEdge.getIndex()));
        rbSpanBeginDistance.setChecked(beginSpanEdge.getUnit() == Span.SpanEdge.Unit.DISTANCE);
        String distBeginString = String.format("%s (%s)", getActivity().getString(R.string.distance), unitFormatter.getLengthUnitName());
        rbSpanBeginDistance.setText(distBeginString);
        // formatLength renders the stored distance in the display unit, and saveSpan converts the
        // value back with convertLengthToKm.
        etSpanBeginDistance.setText(unitFormatter.formatLength( beginSpanEdge.getDistance()));
        cbSpanBeginIncludeEventLoss.setChecked(beginSpanEdge.isEventLossIncluded());
        cbCompensatedLoss.setChecked(beginSpanEdge.isCompensatedLossEnabled());
        etCompensatedLoss.setText(String.valueOf(beginSpanEdge.getCompensatedLoss()));
        Span.SpanEdge endSpanEdge = span.getEndSpanEdge();
        rbSpanEndIndex.setChecked(endSpanEdge.getUnit() == Span.SpanEdge.Unit.INDEX);
        etSpanEndIndex.setText(String.valueOf(endSpanEdge.getIndex()));
        rbSpanEndDistance.setChecked(endSpanEdge.getUnit() == Span.SpanEdge.Unit.DISTANCE);
        // The end-distance label adds the reverse string before the distance name and unit.
        String distEndString = String.format("%s %s (%s)", getActivity().getString(R.string.reverse), getActivity().getString(R.string.distance), unitFormatter.getLengthUnitName());
        rbSpanEndDistance.setText(distEndString);
        etSpanEndDistance.setText(unitFormatter.formatLength( endSpanEdge.getDistance()));
        cbSpanEndIncludeEventLoss.setChecked(endSpanEdge.isEventLossIncluded());
    }

    /**
     * The loaded Span object is changed in place and then saved; nothing reaches storage until the
     * final saveSpan call.
     */
    public void saveSpan() {
        SpanStorage spanStorage = Application.current().getStorageProvider().provideSpanStorage();
        Span span = spanStorage.getSpan();
        Span.SpanEdge beginSpanEdge = span.getBeginSpanEdge();
        // The unit is DISTANCE only when the distance button is checked, so if both buttons are
        // unchecked the edge is saved as INDEX.
        beginSpanEdge.setUnit(rbSpanBeginDistance.isChecked() ? Span.SpanEdge.Unit.DISTANCE : Span.SpanEdge.Unit.INDEX);
        beginSpanEdge.setIndex(NumberUtils.toInt(etSpanBeginIndex.getText().toString()));
        double beginDistance = NumberUtils.toDouble(etSpanBeginDistance.getText().toString());
        // The typed value is in the display unit and is converted, so stored distances stay in
        // kilometres whatever unit is shown.
        beginSpanEdge.setDistance(unitFormatter.convertLengthToKm(beginDistance));
        beginSpanEdge.setEventLossIncluded(cbSpanBeginIncludeEventLoss.isChecked());
        beginSpanEdge.setCompensatedLossEnabled(cbCompensatedLoss.isChecked());
        // The loss value is stored even when its checkbox is unchecked; the checkbox is saved as a
        // separate flag.
        beginSpanEdge.setCompensatedLoss(NumberUtils.toDouble(etCompensatedLoss.getText().toString()));

        Span.SpanEdge endSpanEdge = span.getEndSpanEdge();
        endSpanEdge.setUnit(rbSpanEndDistance.isChecked() ? Span.SpanEdge.Unit.DISTANCE : Span.SpanEdge.Unit.INDEX);
        endSpanEdge.setIndex(NumberUtils.toInt(etSpanEndIndex.getText().toString()));
        double endDistance = NumberUtils.toDouble(etSpanEndDistance.getText().toString());
        endSpanEdge.setDistance(unitFormatter.convertLengthToKm(endDistance));
        endSpanEdge.setEventLossIncluded(cbSpanEndIncludeEventLoss.isChecked());
        spanStorage.saveSpan(span);
    }
}
