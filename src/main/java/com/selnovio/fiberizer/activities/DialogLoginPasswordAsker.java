/*
 * Builds a small form in code (a login field, a masked password field and a remember checkbox
 * stacked vertically), shows it in an alert dialog, and hands the typed texts and the checkbox
 * state to the callback when OK is tapped. Cancel only dismisses the dialog, so the callback never
 * runs for it. The context given at construction is used for every view and for the dialog.
 */
package com.selnovio.fiberizer.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.setting.DataSourcesSettingsViewModel;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Asks for the cloud login and password, and whether to remember them.
 */
class DialogLoginPasswordAsker implements DataSourcesSettingsViewModel.LoginPasswordAsker
{
    private Context context;

    DialogLoginPasswordAsker(Context context)
    {
        // A null context is rejected here, so askForLoginPassword cannot fail later while building
        // its views.
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;
    }

    /**
     * The fields start with the current values, which may be null. The callback is invoked only
     * on OK, with the texts as typed (never null).
     */
    @Override
    public void askForLoginPassword(String currentLogin, String currentPassword, final Callback callback)
    {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(10, 0, 10, 0);

        final EditText etLogin = new EditText(context);
        etLogin.setHint(R.string.login_hint);
        // The email-address variation chooses a keyboard suited to addresses; the text itself is
        // passed on as typed.
        etLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etLogin.setText(currentLogin);
        linearLayout.addView(etLogin);

        final EditText etPassword = new EditText(context);
        etPassword.setHint(R.string.password_hint);
        // The password variation hides the characters as they are typed.
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPassword.setText(currentPassword);
        linearLayout.addView(etPassword);

        final CheckBox cbRemember = new CheckBox(context);
        cbRemember.setText(R.string.remember_login);
        // A null login starts the box unchecked; any other login, even an empty one, starts it
        // checked.
        cbRemember.setChecked(currentLogin != null);
        linearLayout.addView(cbRemember);

        // The OK listener reads the fields only when tapped, so the callback gets what the user
        // typed into the dialog, not the initial values.
        new AlertDialog.Builder(context)
                .setView(linearLayout)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        callback.onLoginPasswordReceived(etLogin.getText().toString(),
                                etPassword.getText().toString(),
                                cbRemember.isChecked()))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .show();
    }
}
