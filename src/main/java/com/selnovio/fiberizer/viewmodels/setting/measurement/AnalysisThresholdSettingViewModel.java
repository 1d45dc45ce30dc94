/*
 * Shows four analysis thresholds (splice loss, reflectance, fiber end, macrobend) as text fields
 * taken from the application-wide AnalysisThresholdContainer. Clicking a field opens a
 * decimal-entry dialog; its confirm callback updates the container, saves it and refreshes that
 * field. A Default checkbox switches the container's default mode, saves, and re-reads all four
 * fields. Field initializers, the observer among them, run before the constructor, which calls
 * init before subscribeControls so the initial values never reach the observer.
 */
package com.selnovio.fiberizer.viewmodels.setting.measurement;

import android.content.Context;
import android.view.View;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.storage.models.AnalysisThreshold;
import com.selnovio.fiberizer.threshold.AnalysisThresholdContainer;
import com.selnovio.gui.DecimalDialog;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

import java.util.Collection;

public class AnalysisThresholdSettingViewModel {
    public final StringObservable SettingAnalysisSpliceLossText = new StringObservable();
    /**
     * The dialog gets the current text and the splice-loss range. On confirm, the value goes into
     * the container first, is saved, and only then is shown, so the field displays what was
     * stored.
     */
    public final Command SettingAnalysisSpliceLossTextClick = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            DecimalDialog.show(mContext, mContext.getString(R.string.splice_loss_db),
                    mContext.getString(R.string.set_value_within), SettingAnalysisSpliceLossText.get(),
                    AnalysisThreshold.getSliceLossRange(),
                    value -> {
                        mAnalysisThresholdsContainer.getAnalysisThreshold().
                                setSpliceLoss(value);
                        mAnalysisThresholdsContainer.saveToStorage();
                        SettingAnalysisSpliceLossText.set(String.valueOf(value));
                    });
        }
    };
    public final StringObservable SettingAnalysisReflectanceText = new StringObservable();
    /**
     * Same flow as splice loss, using the reflectance range.
     */
    public final Command SettingAnalysisReflectanceTextClick = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            DecimalDialog.show(mContext, mContext.getString(R.string.reflectance_db),
                    mContext.getString(R.string.set_value_within), SettingAnalysisReflectanceText.get(),
                    AnalysisThreshold.getReflectanceRange(),
                    value -> {
                        mAnalysisThresholdsContainer.getAnalysisThreshold().
                                setReflectance(value);
                        mAnalysisThresholdsContainer.saveToStorage();
                        SettingAnalysisReflectanceText.set(String.valueOf(value));
                    });
        }
    };
    public final StringObservable SettingAnalysisFiberEndText = new StringObservable();
    /**
     * Same flow, using the fiber-end range.
     */
    public final Command SettingAnalysisFiberEndTextClick = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            DecimalDialog.show(mContext, mContext.getString(R.string.fiber_end_db),
                    mContext.getString(R.string.set_value_within), SettingAnalysisFiberEndText.get(),
                    AnalysisThreshold.getFiberEndRange(),
                    value -> {
                        mAnalysisThresholdsContainer.getAnalysisThreshold().
                                setFiberEnd(value);
                        mAnalysisThresholdsContainer.saveToStorage();
                        SettingAnalysisFiberEndText.set(String.valueOf(value));
                    });
        }
    };
    public final StringObservable SettingAnalysisMacrobendText = new StringObservable();
    /**
     * Unlike the other three, this uses the DecimalDialog.show form without a range argument, so
     * no AnalysisThreshold range is passed.
     */
    public final Command SettingAnalysisMacrobendTextClick = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            DecimalDialog.show(mContext, mContext.getString(R.string.macrobend),
                    mContext.getString(R.string.set_value_within), SettingAnalysisMacrobendText.get(),
                    value -> {
                        mAnalysisThresholdsContainer.getAnalysisThreshold().
                                setMacrobend(value);
                        mAnalysisThresholdsContainer.saveToStorage();
                        SettingAnalysisMacrobendText.set(String.valueOf(value));
                    });
        }
    };
    /**
     * Mirrors the container's isDefaultEnabled, and it is the only observable the observer acts
     * on.
     */
    public final BooleanObservable SettingAnalysisDefaultChecked = new BooleanObservable(false);

    /**
     * The commands read this at click time, both for their strings and as the dialog's context.
     */
    private Context mContext;
    private AnalysisThresholdContainer mAnalysisThresholdsContainer;

    public AnalysisThresholdSettingViewModel(Context context) {
        mContext = context;
        mAnalysisThresholdsContainer = Application.current().getAnalysisThresholdsContainer();
        init();
        subscribeControls();
    }

    /**
     * Reads through getAnalysisThreshold each time, so it shows whatever the container reports
     * now, for example right after the default mode changes.
     */
    private void setAnalysisThresholdInView() {
        AnalysisThreshold analysisThreshold = mAnalysisThresholdsContainer.getAnalysisThreshold();
        SettingAnalysisSpliceLossText.set(String.valueOf(analysisThreshold.getSpliceLoss()));
        SettingAnalysisReflectanceText.set(String.valueOf(analysisThreshold.getReflectance()));
        SettingAnalysisFiberEndText.set(String.valueOf(analysisThreshold.getFiberEnd()));
        SettingAnalysisMacrobendText.set(String.valueOf(analysisThreshold.getMacrobend()));
    }

    /**
     * Public so the screen can be refreshed from the container. The constructor also runs it,
     * before the observer is subscribed.
     */
    public void init() {
        setAnalysisThresholdInView();
        SettingAnalysisDefaultChecked.set(mAnalysisThresholdsContainer.isDefaultEnabled());
    }

    private final Observer analysisThresholdsParametersControlsObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> iObservable, Collection<Object> collection) {
            // An identity check on the checkbox. The handler sets the mode, saves it, and then
            // refreshes the texts, so their values are read after the mode change.
            if (iObservable == SettingAnalysisDefaultChecked) {
                mAnalysisThresholdsContainer.setDefaultEnabled(SettingAnalysisDefaultChecked.
                        get().booleanValue());
                mAnalysisThresholdsContainer.saveToStorage();
                setAnalysisThresholdInView();
            }
        }
    };

    /**
     * Only the checkbox is observed; the text fields are saved by their dialog callbacks instead.
     */
    private void subscribeControls() {
        SettingAnalysisDefaultChecked.subscribe(analysisThresholdsParametersControlsObserver);
    }
}
