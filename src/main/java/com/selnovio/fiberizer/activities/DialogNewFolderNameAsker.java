/*
 * Asks the user for a new folder name in a file-name dialog prefilled with the given default. The
 * entered text goes to the filesystem view model's callback.
 */
package com.selnovio.fiberizer.activities;

import android.content.Context;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.FilesystemViewModel;
import com.selnovio.gui.FileNameDialog;
import com.selnovio.utils.common.ExceptionsUtils;

class DialogNewFolderNameAsker implements FilesystemViewModel.FilesystemNodeNameAsker
{
    private Context context;

    DialogNewFolderNameAsker(Context context)
    {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;
    }

    @Override
    public void askForString(String defaultName, final Callback callback)
    {
        FileNameDialog.show(context.getString(R.string.new_folder_name_entering_request),
                defaultName,
                context,
                new FileNameDialog.Callback()
                {
                    @Override
                    public void onOk(String string)
                    {
                        // Only the OK path reaches the callback; if the dialog closes any other
                        // way, the callback is never called.
                        callback.onUserStringReceived(string);

                    }
                });
    }
}
