/*
 * Shows a modal dialog with a live input power gauge and three buttons, and reports the outcome
 * through Callback.onStart. The constructor builds and shows the dialog, then starts a background
 * thread that calls OtdrMeasEngine.readInputPower every two seconds and hands each reading to the
 * UI thread. The volatile isShowDialog flag is shared by the buttons, the poller and its posted
 * updates. Whichever path clears it first closes the dialog and ends polling.
 */
package com.selnovio.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.selnovio.fiberizer.R;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;
import com.selnovio.utils.common.ExceptionsUtils;

public class InputPowerMeasurementDialog {

    /**
     * Receives true when either start button is pressed or when a reading's first flag is false,
     * and false on cancel. buttonHandler and the poller's UI runnable each call it and then close
     * the dialog.
     */
    public interface Callback {
        void onStart(boolean isStarted);
    }

    private Activity activity;
    private Callback callback;

    private AppCompatButton btnStartMeasurement;
    private AppCompatButton btnStartMeasurementAnyWay;
    private AppCompatButton btnStartMeasurementCancel;

    private InputPowerView ipvState;
    private Dialog dialog;

    /**
     * Written on the UI thread and read by the polling thread, hence volatile. It is true from
     * just before the poller starts until a button or a false reading flag closes the dialog.
     */
    private volatile boolean isShowDialog = false;

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both start buttons report true and cancel reports false; clicks from any other view
            // id do nothing.
            switch (view.getId()) {
                case R.id.btn_dialog_inputpower_meas_start: {
                    buttonHandler(true);
                    break;
                }
                case R.id.btn_dialog_inputpower_meas_start_anyway: {
                    buttonHandler(true);
                    break;
                }
                case R.id.btn_dialog_inputpower_meas_cancel: {
                    buttonHandler(false);
                    break;
                }
            }
        }
    };

    /**
     * Reports the choice first, then clears the flag so the poller stops and any reading already
     * posted to the UI thread is dropped, then closes the dialog.
     */
    private void buttonHandler(boolean isStart) {
        callback.onStart(isStart);
        isShowDialog = false;
        dialog.cancel();
    }

    /**
     * startInputPower sets the gauge and the start button's state before the first poll.
     * isStartDialog chooses start or continue wording for the two start buttons. Activity and
     * callback are checked with ExceptionsUtils.throwIfArgumentIsNull before any view work.
     */
    public InputPowerMeasurementDialog(final Activity activity, double startInputPower, final boolean isStartDialog, Callback callback) {
        ExceptionsUtils.throwIfArgumentIsNull(activity, "activity");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

        this.activity = activity;
        this.callback = callback;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.input_power_detected);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = layoutInflater.inflate(R.layout.inputpower_meas_dialog, null);
        btnStartMeasurement = convertView.findViewById(R.id.btn_dialog_inputpower_meas_start);
        btnStartMeasurementAnyWay = convertView.findViewById(R.id.btn_dialog_inputpower_meas_start_anyway);
        btnStartMeasurementCancel = convertView.findViewById(R.id.btn_dialog_inputpower_meas_cancel);

        ipvState = convertView.findViewById(R.id.ipv_dialog_inputpower_meas_state);

        int txtIdAnyWay = R.string.continue_anyway;
        if (isStartDialog) {
            txtIdAnyWay = R.string.start_anyway;
        }
        btnStartMeasurement.setText(activity.getString(isStartDialog ? R.string.start : R.string.continue_text));
        btnStartMeasurementAnyWay.setText(activity.getString(txtIdAnyWay));
        btnStartMeasurementCancel.setText(activity.getString(R.string.cancel));
        // The start button is enabled only when setInputPowerChecked reports a good reading (at or
        // below the -40 limit). Start anyway stays enabled, so the user can always go on.
        btnStartMeasurement.setEnabled(ipvState.setInputPowerChecked(startInputPower));

        btnStartMeasurement.setOnClickListener(onClickListener);
        btnStartMeasurementAnyWay.setOnClickListener(onClickListener);
        btnStartMeasurementCancel.setOnClickListener(onClickListener);

        builder.setView(convertView);
        builder.setCancelable(false); //disable cancelable by back button

        dialog = builder.show();
        // Must be set before the thread starts; otherwise the loop condition would be false at
        // once and no reading would ever be taken.
        isShowDialog = true;
        // The poller ends at its next loop check after the flag is cleared. At most one read that
        // began before closing can still post a result, and the UI runnable then discards it.
        Thread threadIPChecker = new Thread(new Runnable() {
            @Override
            public void run() {
                //Main loop for get Input Power value
                while (isShowDialog) {
                    try {
                        // first is the flag handled in the UI runnable; second.first decides
                        // whether second.second is shown on the gauge.
                        final Pair<Boolean, Pair<Boolean, Double>> inputPower = OtdrMeasEngine.readInputPower();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A false first flag stops polling and reports true to the
                                // callback. This path also closes the dialog. A reading posted
                                // after the dialog closed is dropped.
                                if (!isShowDialog) {
                                    return;
                                }
                                if (!inputPower.first) {
                                    isShowDialog = false;
                                    callback.onStart(true);
                                    dialog.cancel();
                                }
                                else if (inputPower.second.first) {
                                    // Each accepted reading moves the gauge and re-evaluates the
                                    // start button, so the button can switch between enabled and
                                    // disabled as power changes.
                                    boolean isGood = ipvState.setInputPowerChecked(inputPower.second.second);
                                    btnStartMeasurement.setEnabled(isGood);
                                }
                            }
                        });
                        // Two-second pause between reads. The UI update is posted, not awaited, so
                        // the wait starts as soon as the runnable is queued.
                        Thread.sleep(2000);
                    }
                    catch (Exception ex) {

                    }
                }
            }
        });
        threadIPChecker.start();

    }
}
