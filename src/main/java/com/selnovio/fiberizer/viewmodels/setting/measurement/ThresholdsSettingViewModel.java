/*
 * Edits the per-wavelength alarm thresholds held in the application's ThresholdsContainer. init()
 * copies the container's enable and default flags, its wavelength list and the threshold for the
 * selected wavelength into observables. After that, toggling a check box goes through one observer
 * that updates the selected threshold and saves the container. Tapping a value opens a decimal
 * dialog whose result is written to the same threshold, saved and shown. Changing the selected
 * wavelength swaps which threshold every control reads and writes, and
 * MeasurementSettingsViewModel calls updateUIThresholds when the unit of length changes.
 */
package com.selnovio.fiberizer.viewmodels.setting.measurement;

import android.content.Context;
import android.view.View;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.storage.models.Threshold;
import com.selnovio.fiberizer.threshold.ThresholdsContainer;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.fiberizer.viewmodels.StringViewModel;
import com.selnovio.gui.DecimalDialog;

import gueei.binding.Command;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

public class ThresholdsSettingViewModel {
    private Context mContext;
    private UnitFormatter mUnitFormatter;
    /**
     * Obtained once in the constructor. getThresholdByPosition returns the threshold for whatever
     * wavelength position was last set on the container, so each edit below targets the currently
     * selected wavelength.
     */
    private ThresholdsContainer mThresholdsContainer;

    public final BooleanObservable SettingThresholdsEnableChecked = new BooleanObservable();

    /**
     * Built from the container's integer wavelengths; SettingWavelengthSelectedPosition is an
     * index into this list.
     */
    public final ArrayListObservable<StringViewModel> SettingWavelengths = new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable SettingWavelengthSelectedPosition = new IntegerObservable();

    public final BooleanObservable SettingSpliceLossChecked = new BooleanObservable();
    public final StringObservable SettingSpliceLossText = new StringObservable();
    /**
     * Each value command follows the same pattern. It opens DecimalDialog with a title, a hint and
     * the current text. On confirm it writes the result into the threshold for the selected
     * wavelength, saves the whole container, then shows String.valueOf(result). That text replaces
     * any formatter output until setThresholdInView runs again.
     */
    public final Command SettingSpliceLossTextClick = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            DecimalDialog.show(mContext, mContext.getString(R.string.splice_loss_db), mContext.getString(R.string.resulting_value_should_be_less), SettingSpliceLossText.get(),
                    result -> {
                        mThresholdsContainer.getThresholdByPosition().setSpliceLoss(result);
                        mThresholdsContainer.saveToStorage();
                        SettingSpliceLossText.set(String.valueOf(result));
                    });
        }
    };
    public final BooleanObservable SettingConnLossChecked = new BooleanObservable();
    public final StringObservable SettingConnLossText = new StringObservable();
    public final Command SettingConnLossTextClick = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            DecimalDialog.show(mContext, mContext.getString(R.string.conn_loss_db), mContext.getString(R.string.resulting_value_should_be_less), SettingConnLossText.get(),
                    result -> {
                        mThresholdsContainer.getThresholdByPosition().setConnLoss(result);
                        mThresholdsContainer.saveToStorage();
                        SettingConnLossText.set(String.valueOf(result));
                    });
        }
    };
    public final BooleanObservable SettingReflectanceChecked = new BooleanObservable();
    public final StringObservable SettingReflectanceText = new StringObservable();
    public final Command SettingReflectanceTextClick = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            DecimalDialog.show(mContext, mContext.getString(R.string.reflectance_db), mContext.getString(R.string.resulting_value_should_be_less), SettingReflectanceText.get(),
                    result -> {
                        mThresholdsContainer.getThresholdByPosition().setReflectance(result);
                        mThresholdsContainer.saveToStorage();
                        SettingReflectanceText.set(String.valueOf(result));
                    });
        }
    };
    public final BooleanObservable SettingSlopeChecked = new BooleanObservable();
    public final StringObservable SettingSlopeText = new StringObservable();
    /**
     * Holds the slope label with the current dB-per-length unit; setThresholdInView rebuilds it,
     * so it follows a unit change.
     */
    public final StringObservable SettingSlopeTitle = new StringObservable();
    public final Command SettingSlopeTextClick = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // The dialog title is built from the formatter on each tap: the slope label, then "
            // (", the unit text and ") ".
            DecimalDialog.show(mContext, mContext.getString(R.string.slope_db) + " (" + mUnitFormatter.getUnits().getDbKm() + ") ",
                    mContext.getString(R.string.resulting_value_should_be_less), SettingSlopeText.get(),
                    result -> {
                        mThresholdsContainer.getThresholdByPosition().setSlope(result);
                        mThresholdsContainer.saveToStorage();
                        SettingSlopeText.set(String.valueOf(result));
                    });
        }
    };
    public final BooleanObservable SettingTotalLossChecked = new BooleanObservable();
    public final StringObservable SettingTotalLossText = new StringObservable();
    public final Command SettingTotalLossTextClick = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            DecimalDialog.show(mContext, mContext.getString(R.string.total_loss_db), mContext.getString(R.string.resulting_value_should_be_less), SettingTotalLossText.get(),
                    result -> {
                        mThresholdsContainer.getThresholdByPosition().setTotalLoss(result);
                        mThresholdsContainer.saveToStorage();
                        SettingTotalLossText.set(String.valueOf(result));
                    });
        }
    };

    public final BooleanObservable SettingTotalOrlChecked = new BooleanObservable();
    public final StringObservable SettingTotalOrlText = new StringObservable();
    public final Command SettingTotalOrlTextClick = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            DecimalDialog.show(mContext, mContext.getString(R.string.total_orl_db), mContext.getString(R.string.resulting_value_should_be_less), SettingTotalOrlText.get(),
                    result -> {
                        mThresholdsContainer.getThresholdByPosition().setTotalOrl(result);
                        mThresholdsContainer.saveToStorage();
                        SettingTotalOrlText.set(String.valueOf(result));
                    });
        }
    };
    public final BooleanObservable SettingFiberLengthChecked = new BooleanObservable();
    public final StringObservable SettingFiberLengthText = new StringObservable();
    public final StringObservable SettingFiberLengthTitle = new StringObservable();
    public final Command SettingFiberLengthTextClick = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            DecimalDialog.show(mContext, mContext.getString(R.string.fiber_length) + " (" + mUnitFormatter.getLengthUnitName() + ") ",
                    mContext.getString(R.string.resulting_value_should_be_less), SettingFiberLengthText.get(),
                    result -> {
                        // The dialog takes the length in the current display unit.
                        // convertLengthToKm turns it into kilometres before it is stored on the
                        // threshold, while the shown text keeps the value as typed.
                        mThresholdsContainer.getThresholdByPosition().setFiberLength(mUnitFormatter.convertLengthToKm(result));
                        mThresholdsContainer.saveToStorage();
                        SettingFiberLengthText.set(String.valueOf(result));
                    });
        }
    };

    /**
     * Mirrors the container's default flag. After the observer sets it, the view is reloaded from
     * whatever threshold the container then returns for the position.
     */
    public final BooleanObservable SettingDefaultChecked = new BooleanObservable(false);

    /**
     * Reads the formatter and container from Application, which must already provide them. init()
     * runs before subscribeControls, so loading values does not fire any observer.
     */
    public ThresholdsSettingViewModel(Context parentCtx) {
        mContext = parentCtx;
        mUnitFormatter = Application.current().getUnitFormatter();
        mThresholdsContainer = Application.current().getThresholdsContainer();

        init();
        subscribeControls();
    }

    /**
     * The selected position and the threshold both come from the container's own stored position,
     * so the controls shown belong to that wavelength.
     */
    public void init() {
        SettingThresholdsEnableChecked.set(mThresholdsContainer.isEnable());
        SettingWavelengths.setArray(StringViewModel.toStringViewModelFromIntegers(mThresholdsContainer.getWavelengths()));
        SettingWavelengthSelectedPosition.set(mThresholdsContainer.getPositionWavelengthSetting());
        setThresholdInView(mThresholdsContainer.getThresholdByPosition());
        SettingDefaultChecked.set(mThresholdsContainer.isDefaultEnabled());
    }

    private void subscribeControls() {
        SettingThresholdsEnableChecked.subscribe(thresholdsParametersControlsObserver);
        SettingWavelengthSelectedPosition.subscribe(thresholdsParametersControlsObserver);
        // Pushes the new position into the container and reloads every control from that
        // wavelength's threshold.
        SettingWavelengthSelectedPosition.subscribe((observable, collection) -> {
            mThresholdsContainer.setPositionWavelengthSetting(SettingWavelengthSelectedPosition.get());
            setThresholdInView(mThresholdsContainer.getThresholdByPosition());
        });
        SettingDefaultChecked.subscribe(thresholdsParametersControlsObserver);
        SettingSpliceLossChecked.subscribe(thresholdsParametersControlsObserver);
        SettingConnLossChecked.subscribe(thresholdsParametersControlsObserver);
        SettingReflectanceChecked.subscribe(thresholdsParametersControlsObserver);
        SettingSlopeChecked.subscribe(thresholdsParametersControlsObserver);
        SettingTotalLossChecked.subscribe(thresholdsParametersControlsObserver);
        SettingTotalOrlChecked.subscribe(thresholdsParametersControlsObserver);
        SettingFiberLengthChecked.subscribe(thresholdsParametersControlsObserver);
    }

    /**
     * Called by MeasurementSettingsViewModel after a unit change. It re-renders the titles and the
     * slope and length values in the new unit and writes nothing to storage itself.
     */
    void updateUIThresholds() {
        setThresholdInView(mThresholdsContainer.getThresholdByPosition());
    }

    private void setThresholdInView(Threshold threshold) {
        Application app = Application.current();
        // Titles are recomputed on every call rather than once, so they pick up the formatter's
        // current unit.
        SettingSlopeTitle.set(app.getString(R.string.slope_db) + " (" + mUnitFormatter.getUnits().getDbKm() + ") ");
        SettingFiberLengthTitle.set(app.getString(R.string.fiber_length) + " (" + mUnitFormatter.getLengthUnitName() + ") ");

        SettingSpliceLossChecked.set(threshold.isSpliceLossChecked());
        SettingSpliceLossText.set(String.valueOf(threshold.getSpliceLoss()));
        SettingConnLossChecked.set(threshold.isConnLossChecked());
        SettingConnLossText.set(String.valueOf(threshold.getConnLoss()));
        SettingReflectanceChecked.set(threshold.isReflectanceChecked());
        SettingReflectanceText.set(String.valueOf(threshold.getReflectance()));
        SettingSlopeChecked.set(threshold.isSlopeChecked());
        // Only slope and fiber length go through the formatter; the other values are shown with
        // String.valueOf exactly as stored.
        SettingSlopeText.set(mUnitFormatter.formatLevelPerLengthDbKm(threshold.getSlope()));
        SettingTotalLossChecked.set(threshold.isTotalLossChecked());
        SettingTotalLossText.set(String.valueOf(threshold.getTotalLoss()));
        SettingTotalOrlChecked.set(threshold.isTotalOrlChecked());
        SettingTotalOrlText.set(String.valueOf(threshold.getTotalOrl()));
        SettingFiberLengthChecked.set(threshold.isFiberLengthChecked());
        String lengthText = mUnitFormatter.formatLength(threshold.getFiberLength());
        SettingFiberLengthText.set(lengthText);
    }

    private final Observer thresholdsParametersControlsObserver = (prop, initiators) -> {
        // Compares the changed observable by identity against each field to decide what to update.
        ThresholdsContainer tc = Application.current().getThresholdsContainer();
        if (prop == SettingThresholdsEnableChecked) {
            tc.setEnable(SettingThresholdsEnableChecked.get());
            tc.saveToStorage();
        }
        else if (prop == SettingWavelengthSelectedPosition) {
            // Switching wavelength only moves the container's position and reloads the view;
            // nothing is saved in this branch.
            tc.setPositionWavelengthSetting(SettingWavelengthSelectedPosition.get());
            setThresholdInView(tc.getThresholdByPosition());
        }
        else if (prop == SettingDefaultChecked) {
            tc.setDefaultEnabled(SettingDefaultChecked.get());
            setThresholdInView(tc.getThresholdByPosition());
            tc.saveToStorage();
        }
        else {
            // The remaining observables are the per-value check boxes. Each one sets the matching
            // flag on the threshold for the selected wavelength, and the container is saved once
            // after whichever branch ran.
            Threshold threshold = tc.getThresholdByPosition();
            if (prop == SettingSpliceLossChecked) {
                threshold.setSpliceLossChecked(SettingSpliceLossChecked.get());
            }
            else if (prop == SettingConnLossChecked) {
                threshold.setConnLossChecked(SettingConnLossChecked.get());
            }
            else if (prop == SettingReflectanceChecked) {
                threshold.setReflectanceChecked(SettingReflectanceChecked.get());
            }
            else if (prop == SettingSlopeChecked) {
                threshold.setSlopeChecked(SettingSlopeChecked.get());
            }
            else if (prop == SettingTotalLossChecked) {
                threshold.setTotalLossChecked(SettingTotalLossChecked.get());
            }
            else if (prop == SettingTotalOrlChecked) {
                threshold.setTotalOrlChecked(SettingTotalOrlChecked.get());
            }
            else if (prop == SettingFiberLengthChecked) {
                threshold.setFiberLengthChecked(SettingFiberLengthChecked.get());
            }
            tc.saveToStorage();
        }
    };

}
