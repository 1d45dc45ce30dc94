/*
 * Asks for a report name in a file-name dialog prefilled with the localized default report name.
 * The entered text goes to the report panel's callback.
 */
package com.selnovio.fiberizer.activities;

import android.content.Context;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.ReportInputPanelViewModel;
import com.selnovio.gui.FileNameDialog;
import com.selnovio.utils.common.ExceptionsUtils;

public class DialogReportNameAsker implements ReportInputPanelViewModel.ReportNameAsker
{
    private Context context;

    public DialogReportNameAsker(Context context)
    {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;
    }

    @Override
    public void askForString(final Callback callback)
    {
        FileNameDialog.show(context.getString(R.string.report_name_request),
                context.getString(R.string.default_report_name),
                context,
                new FileNameDialog.Callback()
                {
                    @Override
                    public void onOk(String string)
                    {
                        // The callback fires only on OK, so a caller gets no answer when the
                        // dialog is closed another way.
                        callback.onUserStringReceived(string);

                    }
                });
    }
}
