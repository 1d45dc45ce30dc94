package com.selnovio.fiberizer.activities;

import android.app.AlertDialog;
import android.content.Context;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.FilesystemViewModel;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Asks the user to confirm the deletion of the selected files and folders.
 */
class DialogNodeDeletionUserPermissionsAsker implements FilesystemViewModel.UserPermissionsAsker
{
    private Context context;

    DialogNodeDeletionUserPermissionsAsker(Context context)
    {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;
    }

    /**
     * Yes grants; No, back or a touch outside the dialog denies. The callback is called exactly
     * once.
     */
    @Override
    public void askForPermission(final Callback callback)
    {
        new AlertDialog.Builder(context)
                .setTitle(R.string.warning)
                .setMessage(R.string.delete_selected_items_request)
                .setPositiveButton(R.string.yes, (dialog, which) ->
                        callback.onPermissionResultReceived(Callback.Result.Granted))
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog ->
                        callback.onPermissionResultReceived(Callback.Result.Denied))
                .show();
    }
}
