/*
 * Opens a date picker preset to the given millisecond timestamp, with optional lower and upper
 * bounds and an optional title, and hands the chosen date to the caller's listener. The dialog is
 * shown immediately and nothing is returned.
 */
package com.selnovio.gui;

import android.app.DatePickerDialog;
import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Calendar;

public class DateSetDialog {

    public static void show(Context context, @Nullable String title, long date, long minDate, long maxDate, DatePickerDialog.OnDateSetListener listener) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(context, listener, currentYear, currentMonth, currentDayOfMonth);

        // A bound of zero or less leaves that side unlimited, so passing 0 for either one means no
        // limit.
        if (minDate > 0) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        if (maxDate > 0) {
            dialog.getDatePicker().setMaxDate(maxDate);
        }
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.show();
    }

}
