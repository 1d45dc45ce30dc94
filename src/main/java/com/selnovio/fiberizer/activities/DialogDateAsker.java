/*
 * Shows a date-picker dialog for the powermeter panel and passes the picked year, month and day to
 * the callback.
 */
package com.selnovio.fiberizer.activities;

import android.content.Context;

import com.selnovio.fiberizer.viewmodels.powermeter.PowermeterMeasurementPanelViewModel;
import com.selnovio.gui.DateSetDialog;
import com.selnovio.utils.common.ExceptionsUtils;

public class DialogDateAsker implements PowermeterMeasurementPanelViewModel.DateAsker
{
    private Context context;

    public DialogDateAsker(Context context)
    {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;
    }

    @Override
    public void askForDate(long selectedDate,
                           long minDate,
                           long maxDate,
                           final Callback callback)
    {
        // selectedDate, minDate and maxDate are passed to the dialog as longs. The lambda forwards
        // the month exactly as the dialog reports it, with no conversion.
        DateSetDialog.show(context, null, selectedDate, minDate, maxDate, (view, year, month, dayOfMonth) ->
                callback.onDateReceived(year, month, dayOfMonth));
    }
}
