/*
 * Backs the measurement settings screen. It loads the unit of length and the measurement flags
 * from storage into bindable observables, and one shared observer writes each later change
 * straight back. It also hosts two threshold sub-panels. It mirrors the measurement engine's
 * preparation state: EnableMeasurements starts asynchronous preparation, and a preparation
 * listener registered in the constructor reposts start, progress and finish events onto the
 * handler's thread, where they drive InProgress, Progress and IsNothingToDo. The listener stays
 * registered until release() is called.
 */
package com.selnovio.fiberizer.viewmodels.setting.measurement;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ToggleButton;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.storage.MeasurementStorage;
import com.selnovio.fiberizer.storage.UnitStorage;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.fiberizer.viewmodels.StringViewModel;
import com.selnovio.otdrmeasengine.MeasurementEnginePreparationHelper;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;
import com.selnovio.otdrmeasengine.listeners.PreparationListener;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.FloatObservable;
import gueei.binding.observables.IntegerObservable;

import java.util.Collection;

public class MeasurementSettingsViewModel {
	private Subscriptions subscriptions = new Subscriptions();

	/**
	 * True once the engine reports it is prepared; EnableMeasurements does nothing while it is
	 * true.
	 */
	public final BooleanObservable IsNothingToDo = new BooleanObservable(false);
	public final BooleanObservable InProgress = new BooleanObservable(false);
	public final FloatObservable Progress = new FloatObservable();

	public Activity context;
	/**
	 * Entries come from the unit_of_length string array. UnitOfLengthPosition indexes into this
	 * list, and the same integer goes to the unit formatter and to unit storage.
	 */
	public final ArrayListObservable<StringViewModel> UnitOfLength = new ArrayListObservable<>(StringViewModel.class);
	public final IntegerObservable UnitOfLengthPosition = new IntegerObservable();

	public final BooleanObservable ConnectionQualityChecked = new BooleanObservable(false);

	public final BooleanObservable AddGpsDataToSorChecked = new BooleanObservable(false);
	public final BooleanObservable IsShowAnalogControlInSorViewer = new BooleanObservable(false);

	public final BooleanObservable SettingMeasurementDirectionChecked = new BooleanObservable(false);
	private UnitStorage unitStorage;
	private MeasurementStorage measurementStorage;
	private UnitFormatter unitFormatter;

	private final MeasurementEnginePreparationHelper measurementEnginePreparationHelper;
	/**
	 * Created in the constructor, so it is bound to that thread's looper. Listener callbacks post
	 * onto it, so the observables change on that thread rather than on the thread the engine calls
	 * back on.
	 */
	private final Handler handler;

	public final Observable<ThresholdsSettingViewModel> ThresholdSettingPanel = new Observable<>(ThresholdsSettingViewModel.class);
	public final Observable<AnalysisThresholdSettingViewModel> AnalysisThresholdSettingPanel = new Observable<>(AnalysisThresholdSettingViewModel.class);

	/**
	 * Requires a non-null activity. The steps run in a fixed order. State is read from the
	 * preparation helper before the listener is added. Both panels exist before initView calls
	 * init() on them. Controls are subscribed last, so loading stored values into the observables
	 * does not fire the save observer.
	 */
	public MeasurementSettingsViewModel(Activity parentCtx) {
		ExceptionsUtils.throwIfArgumentIsNull(parentCtx, "context");
		context = parentCtx;
		unitStorage = Application.current().getStorageProvider().provideUnitStorage();
		measurementStorage = Application.current().getStorageProvider().provideMeasurementStorage();
		unitFormatter = Application.current().getUnitFormatter();

		measurementEnginePreparationHelper = new MeasurementEnginePreparationHelper(context);

		handler = new Handler();

		updateUI();
		OtdrMeasEngine.addPreparationListener(preparationListener);

		ThresholdSettingPanel.set(new ThresholdsSettingViewModel(parentCtx));
		AnalysisThresholdSettingPanel.set(new AnalysisThresholdSettingViewModel(parentCtx));

		initView();
		subscribeControls();
	}

	/**
	 * Removes the engine listener; MainActivity calls it when it is destroyed.
	 */
	public void release() {
		OtdrMeasEngine.removePreparationListener(preparationListener);
	}

	/**
	 * Reloads every control from storage and the formatter. The panels' init() runs again here
	 * even though their constructors already called it.
	 */
	public void initView() {
		String[] UnitOfLengthList = context.getResources().getStringArray(R.array.unit_of_length);
		UnitOfLength.setArray(StringViewModel.toStringViewModelFromStrings(UnitOfLengthList));
		UnitOfLengthPosition.set(unitFormatter.getDistanceUnit());

		ConnectionQualityChecked.set(measurementStorage.isCheckConnectionQuality());
		AddGpsDataToSorChecked.set(measurementStorage.isGpsEnable());
		IsShowAnalogControlInSorViewer.set(measurementStorage.isShowAnalogControlInSorViewer());
		SettingMeasurementDirectionChecked.set(measurementStorage.isDirectionEnable());

		ThresholdSettingPanel.get().init();
		AnalysisThresholdSettingPanel.get().init();
	}

	private void subscribeControls() {
		UnitOfLengthPosition.subscribe(measurementSettingsObserver);
		AddGpsDataToSorChecked.subscribe(measurementSettingsObserver);
		IsShowAnalogControlInSorViewer.subscribe(measurementSettingsObserver);
		ConnectionQualityChecked.subscribe(measurementSettingsObserver);
		SettingMeasurementDirectionChecked.subscribe(measurementSettingsObserver);
	}

	private void updateUI() {
		// InProgress and IsNothingToDo are seeded from the helper here; after that, only the
		// preparation listener changes them.
		InProgress.set(measurementEnginePreparationHelper.isPreparing());
		IsNothingToDo.set(measurementEnginePreparationHelper.isEnginePrepared());
	}

	public final Command EnableMeasurements = new Command() {
		public void Invoke(View view, Object... args) {
			// Preparation is requested only when the engine is not yet prepared; progress then
			// arrives through preparationListener.
			if (!IsNothingToDo.get()) {
				measurementEnginePreparationHelper.asyncPrepareEngine();
			}
		}
	};

	private final Observer measurementSettingsObserver = new Observer() {
		@Override
		public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
			// Dispatches on the identity of the changed observable, and each branch persists one
			// value. A unit change also updates the shared formatter and refreshes the threshold
			// panel, so its slope and length texts and titles are reformatted in the new unit.
			if (prop == UnitOfLengthPosition) {
				unitStorage.saveDistancePosition(UnitOfLengthPosition.get());
				unitFormatter.setDistanceUnit(UnitOfLengthPosition.get());
				ThresholdSettingPanel.get().updateUIThresholds();
			}
			else if (prop == AddGpsDataToSorChecked) {
				measurementStorage.saveGpsEnable(AddGpsDataToSorChecked.get());
			}
			else if (prop == IsShowAnalogControlInSorViewer) {
				measurementStorage.saveShowAnalogControlInSorViewer(IsShowAnalogControlInSorViewer.get());
			}
			else if (prop == ConnectionQualityChecked) {
				measurementStorage.saveCheckConnectionQuality(ConnectionQualityChecked.get());
			}
			else if (prop == SettingMeasurementDirectionChecked) {
				measurementStorage.saveDirectionEnable(SettingMeasurementDirectionChecked.get());
			}
		}
	};

	public final Command SettingMeasurementDirectionCommand = new Command() {
		public void Invoke(View view, Object... args) {
			// The bound view must be a ToggleButton, or the cast throws. Setting the observable
			// reaches measurementSettingsObserver, which saves the direction flag.
			SettingMeasurementDirectionChecked.set(((ToggleButton) view).isChecked());
		}
	};

	private final PreparationListener preparationListener = new PreparationListener() {
		@Override
		public void onPreparationStarted() {
			// Progress is reset to 0 at the start of each preparation, so a value left over from a
			// previous run is not shown.
			handler.post(() -> {
				InProgress.set(true);
				Progress.set(0f);
			});
		}

		@Override
		public void onPreparationFinished(boolean nothingToDo) {
			handler.post(() -> {
				InProgress.set(false);
				// The engine's nothingToDo result becomes IsNothingToDo, which then blocks further
				// EnableMeasurements requests.
				IsNothingToDo.set(nothingToDo);
			});
		}

		@Override
		public void onPreparationProgress(float progress) {
			handler.post(() -> Progress.set(progress));
		}
	};

}
