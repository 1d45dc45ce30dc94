/*
 * Shows a non-cancelable dialog that reports the measured input power and lets the user continue
 * or stop. The constructor shows the dialog and starts a thread that reads the engine every two
 * seconds. Each reading is posted to the UI thread, where the view's check decides whether Ok is
 * enabled. The volatile isShowDialog flag is shared by both threads; buttonHandler clears it,
 * which ends the loop and makes pending posts return early.
 */
package com.selnovio.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.selnovio.fiberizer.R;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;
import com.selnovio.utils.common.ExceptionsUtils;

public class InputPowerContinueDialog {

    private Callback callback;
    private AppCompatButton btnOk;
    private AppCompatButton btnCancel;
    private InputPowerView ipvState;
    private volatile boolean isShowDialog = false;
    private Dialog dialog;

    public InputPowerContinueDialog(final Activity activity, double lastInputPowerValue, Callback callback) {
        ExceptionsUtils.throwIfArgumentIsNull(activity, "activity");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");
        this.callback = callback;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.input_power_detected);
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.inputpower_continue_dialog, null);

        btnOk = (AppCompatButton) view.findViewById(R.id.btn_dialog_inputpower_continue_ok);
        btnCancel = (AppCompatButton) view.findViewById(R.id.btn_dialog_inputpower_continue_disable);
        ipvState = (InputPowerView) view.findViewById(R.id.ipv_dialog_inputpower_continue_state);
        // Ok starts enabled only if the last known value passes the view's check.
        btnOk.setEnabled(ipvState.setInputPowerChecked(lastInputPowerValue));
        btnOk.setOnClickListener(onClickListener);
        btnCancel.setOnClickListener(onClickListener);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(false);
        this.dialog = alertDialogBuilder.show();
        isShowDialog = true;
        Thread threadAsync = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until buttonHandler clears the flag. The check inside the posted runnable
                // covers readings that arrive after that.
                while (isShowDialog) {
                    try {
                        final Pair<Boolean, Pair<Boolean, Double>> inputPower = OtdrMeasEngine.readInputPower();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isShowDialog) {
                                    return;
                                }
                                // A false outer flag closes the dialog as if the user had
                                // declined.
                                if (!inputPower.first) {
                                    buttonHandler(false);
                                    return;
                                }

                                Pair<Boolean, Double> measure = inputPower.second;
                                // A false inner flag skips this reading, and the view keeps its
                                // last state.
                                if (!measure.first) {
                                    return;
                                }

                                boolean isChecked = ipvState.setInputPowerChecked(measure.second);
                                btnOk.setEnabled(isChecked);
                            }
                        });
                        // Exceptions from the read or the sleep are swallowed, so polling
                        // continues.
                        Thread.sleep(2000);
                    } catch (Exception e)  {
                    }
                }
            }
        });

        threadAsync.start();
    }

    private View.OnClickListener onClickListener = (View v) -> {
        switch (v.getId()) {
            case R.id.btn_dialog_inputpower_continue_ok:
                buttonHandler(true);
                break;
            case R.id.btn_dialog_inputpower_continue_disable:
                buttonHandler(false);
                break;
        }
    };

    /**
     * The argument is true only for Ok. The flag is cleared after the callback, which stops the
     * polling thread and makes later posts return.
     */
    private void buttonHandler(boolean buttonIsOnclick) {
        callback.onContinue(buttonIsOnclick);
        isShowDialog = false;
        dialog.cancel();
    }

    public interface Callback {
        void onContinue(boolean isContinue);
    }
}
