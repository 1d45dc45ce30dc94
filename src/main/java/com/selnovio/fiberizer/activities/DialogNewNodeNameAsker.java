package com.selnovio.fiberizer.activities;

import android.content.Context;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.FilesystemViewModel;
import com.selnovio.gui.FileNameDialog;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Asks for the new name of a file or folder being renamed.
 */
class DialogNewNodeNameAsker implements FilesystemViewModel.FilesystemNodeNameAsker
{
    private Context context;

    DialogNewNodeNameAsker(Context context)
    {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;
    }

    @Override
    public void askForString(String initialValue, final Callback callback)
    {
        // The callback is invoked only from onOk, so a cancelled rename changes nothing.
        FileNameDialog.show(context.getString(R.string.new_node_name_entering_request),
                initialValue,
                context,
                new FileNameDialog.Callback()
                {
                    @Override
                    public void onOk(String string)
                    {
                        callback.onUserStringReceived(string);
                    }
                });
    }
}
