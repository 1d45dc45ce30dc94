/*
 * Binds the file-naming settings screen to stored preferences, reading each naming style's options
 * from the FileNamingPrefUtils singleton into public observable fields and writing later changes
 * back. The constructor loads every value first and only then attaches the observers, so the
 * initial load writes nothing back. The three style flags select which style is stored as active.
 * Separate observers persist the veex and custom options, and the custom observer rebuilds the
 * sample name after each change. Selecting the custom style also posts a rebuild of a draggable
 * list; its child order is restored from, and saved to, an int array of view tags.
 */
package com.selnovio.fiberizer.viewmodels.setting;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.selnovio.fiberizer.R;
import com.selnovio.gui.layout.DragLinearLayout;
import com.selnovio.utils.FileNamingPrefUtils;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The public observable fields and the Command are bound to views by name through the gueei
 * binding library; the view model only reads and writes them and lets the observers turn changes
 * into preference writes.
 */
public class SaveSettingViewModel {

    //<editor-fold desc="Activity">
    private Activity activity;
    //</editor-fold>

    //<editor-fold desc="Fields">
    private FileNamingPrefUtils prefUtils;
    /**
     * Created with the no-argument Handler constructor, so it posts to the Looper of the thread
     * that builds this view model; posted work runs after the current message finishes.
     */
    private Handler handler;
    //</editor-fold>

    //<editor-fold desc="ViewModels">
    public static class StringViewModel {
        /**
         * Holds the text of one list entry so that spinner-like lists can bind to it as an
         * observable item.
         */
        public final StringObservable Value = new StringObservable();

        /**
         * Sets the wrapped text once at creation; nothing here changes it afterwards.
         */
        public StringViewModel(String value) {
            Value.set(value);
        }
    }

    /**
     * Java runs all field initializers, including the observables and anonymous observers declared
     * further down, before this body runs, so they are ready when initView and subscribeControls
     * use them.
     */
    public SaveSettingViewModel(Activity activity) {
        this.activity = activity;
        this.handler = new Handler();
        prefUtils = FileNamingPrefUtils.getInstance();
        // Loading must come before subscribing: if the order were reversed, every value set during
        // loading would reach the observers and be saved straight back, and selecting the custom
        // flag would post a layout rebuild during construction.
        initView();
        subscribeControls();
    }

    /**
     * Loads initial text, positions and states from preferences into the controls
     */
    public void initView() {
        // When run from the constructor, these loads do not reach the save observers; calling this
        // method again later would, because the observers are attached by then.
        initGeneralView();
        initDefaultStyleView();
        initVeexStyleView();
        initCustomStyleView();
    }

    /**
     * Sets only the flag that matches the stored style and never clears the other two, so a stored
     * style that matches none of the three cases leaves every flag false.
     */
    private void initGeneralView() {
        FileNamingPrefUtils.FileNamingStyle fileNamingStyle = prefUtils.getFileNamingStyle();
        if (FileNamingPrefUtils.FileNamingStyle.DEFAULT.equals(fileNamingStyle)) {
            IsDefaultSelected.set(true);
        } else if (FileNamingPrefUtils.FileNamingStyle.VEEX.equals(fileNamingStyle)) {
            IsVeexSelected.set(true);
        } else if (FileNamingPrefUtils.FileNamingStyle.CUSTOM.equals(fileNamingStyle)) {
            IsCustomSelected.set(true);
        }
    }

    private void initDefaultStyleView() {
        // Loaded from the DEFAULT group so the checkboxes show stored values, although the
        // observer for these three flags writes nothing.
        DefaultNamingIsAddDate.set(prefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.DEFAULT, FileNamingPrefUtils.DEFAULT_STYLE_PARAM.IS_ADD_DATE.name()));
        DefaultNamingIsWavelength.set(prefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.DEFAULT, FileNamingPrefUtils.DEFAULT_STYLE_PARAM.IS_WAVELENGTH.name()));
        DefaultNamingIsPulseWidth.set(prefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.DEFAULT, FileNamingPrefUtils.DEFAULT_STYLE_PARAM.IS_PULSE_WIDTH.name()));
    }

    private void initVeexStyleView() {
        // The item list is filled before its selected position is set, so the stored position
        // refers to entries that are already loaded.
        VeexNamingAutoSave.setArray(toStringViewModelArray(activity.getResources().getStringArray(R.array.auto_save_array)));
        VeexNamingAutoSavePosition.set(prefUtils.getIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.AUTO_SAVE_POSITION.name()));

        VeexNamingAskBeforeSaveChecked.set(prefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.IS_ASK_BEFORE.name()));

        VeexNamingJobIdText.set(prefUtils.getTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.JOB_NAME.name()));
        VeexNamingCableIdText.set(prefUtils.getTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.CABLE_NAME.name()));
        VeexNamingFiberIdText.set(prefUtils.getTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.FIBER_NAME.name()));
        VeexNamingTestIdText.set(prefUtils.getTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.TEST_NAME.name()));
        // The stored int is shown as text, for example 5 becomes "5"; the observer converts the
        // edited text back through saveIntParamFromText.
        VeexNamingIndexFiberId.set(String.valueOf(prefUtils.getIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.FIBER_INDEX.name())));
        VeexNamingIndexTestId.set(String.valueOf(prefUtils.getIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.TEST_INDEX.name())));

        VeexNamingIncrementSave.setArray(toStringViewModelArray(activity.getResources().getStringArray(R.array.increment_array)));
        // Position 0 in this list is what the observer treats as incrementing the fiber id; any
        // other position clears that flag.
        VeexNamingIncrementSavePosition.set(prefUtils.getIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.INCREMENT_INDEX_POSITION.name()));

    }

    private void initCustomStyleView() {
        // The sample is built by FileNamingPrefUtils from the stored preferences, not from these
        // observables, so it reflects only values that have already been saved.
        CustomNamingExample.set(prefUtils.getFullNameCustomStyleSample());
        // Each list is filled from a string-array resource, and its selected index comes from the
        // matching *_POSITION preference.
        CustomNamingDelimiter.setArray(toStringViewModelArray(activity.getResources().getStringArray(R.array.file_naming_delimeter)));
        CustomNamingDelimiterPosition.set(prefUtils.getIntParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.DELIMITER_POSITION.name()));

        CustomNamingCustomNameChecked.set(prefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_CUSTOM_NAME.name()));
        CustomNamingCustomNameText.set(prefUtils.getTextParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.CUSTOM_NAME.name()));

        CustomNamingDate.setArray(toStringViewModelArray(activity.getResources().getStringArray(R.array.file_naming_date_format)));

        CustomNamingDateChecked.set(prefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_DATE.name()));
        CustomNamingDatePosition.set(prefUtils.getIntParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.DATE_FORMAT_POSITION.name()));

        CustomNamingTime.setArray(toStringViewModelArray(activity.getResources().getStringArray(R.array.file_naming_time_format)));

        CustomNamingTimeChecked.set(prefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_TIME.name()));
        CustomNamingTimePosition.set(prefUtils.getIntParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TIME_FORMAT_POSITION.name()));

        CustomNamingWavelengthChecked.set(prefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_WAVELENGTH.name()));
        CustomNamingPulseWidthChecked.set(prefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_PULSE_WIDTH.name()));

        CustomNamingFromToChecked.set(prefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_FROM_TO.name()));
        CustomNamingCustomFromText.set(prefUtils.getTextParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TEXT_FROM.name()));
        CustomNamingCustomToText.set(prefUtils.getTextParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TEXT_TO.name()));

        CustomNamingCustomTestIdChecked.set(prefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_TEST.name()));
        // The test number is kept as an int in preferences but edited as text, just as the veex
        // index fields are.
        CustomNamingCustomTestIdText.set(String.valueOf(prefUtils.getIntParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TEST_NUMBER.name())));
        CustomNamingTestIdSubFolderChecked.set(prefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_TEST_SUB_FOLDER.name()));
    }
    //</editor-fold>

    //<editor-fold desc="Subscribe for view changes">
    private final Observer generalControlsObserver = new Observer() {
        // Saves the active style when one of the three selection flags changes; the flags are
        // compared by identity with the observable that fired.
        @Override
        public void onPropertyChanged(IObservable<?> newval, Collection<Object> initiator) {
            if (newval == IsDefaultSelected) {
                // Only a flag that becomes true is saved; when the selection moves, the flag that
                // turns false is ignored, so exactly one save happens for the newly chosen style.
                if (IsDefaultSelected.get()) {
                    prefUtils.saveFileNamingStyle(FileNamingPrefUtils.FileNamingStyle.DEFAULT);
                }
            } else if (newval == IsVeexSelected) {
                if (IsVeexSelected.get()) {
                    prefUtils.saveFileNamingStyle(FileNamingPrefUtils.FileNamingStyle.VEEX);
                }
            } else if (newval == IsCustomSelected) {
                if (IsCustomSelected.get()) {
                    prefUtils.saveFileNamingStyle(FileNamingPrefUtils.FileNamingStyle.CUSTOM);
                    // The layout rebuild is posted rather than called directly, so it runs after
                    // the current change notification has finished and the views are looked up
                    // then.
                    handler.post(()->setDragLinearLayout());
                }
            }
        }
    };

    /**
     * Subscribed to the three default-style flags; each branch matches one of them and takes no
     * action.
     */
    private final Observer defaultStyleControlsObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> newval, Collection<Object> initiator) {
            //default style options are not saved
            if (newval == DefaultNamingIsAddDate) {
            } else if (newval == DefaultNamingIsWavelength) {
            } else if (newval == DefaultNamingIsPulseWidth) {
            }
        }
    };

    /**
     * Writes each veex option to the VEEX preference group as soon as its observable changes; the
     * branch is chosen by comparing the notifier's identity with each field.
     */
    private final Observer veexStyleControlsObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> newval, Collection<Object> initiator) {
            if (newval == VeexNamingAutoSavePosition) {
                prefUtils.saveIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.AUTO_SAVE_POSITION.name(), VeexNamingAutoSavePosition.get());
            } else if (newval == VeexNamingAskBeforeSaveChecked) {
                prefUtils.saveBooleanParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.IS_ASK_BEFORE.name(), VeexNamingAskBeforeSaveChecked.get());
            } else if (newval == VeexNamingJobIdText) {
                prefUtils.saveTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.JOB_NAME.name(), VeexNamingJobIdText.get());
            } else if (newval == VeexNamingCableIdText) {
                prefUtils.saveTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.CABLE_NAME.name(), VeexNamingCableIdText.get());
            } else if (newval == VeexNamingFiberIdText) {
                prefUtils.saveTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.FIBER_NAME.name(), VeexNamingFiberIdText.get());
            } else if (newval == VeexNamingTestIdText) {
                prefUtils.saveTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.TEST_NAME.name(), VeexNamingTestIdText.get());
            } else if (newval == VeexNamingIndexFiberId) {
                // The text from the index field is handed over as is; how it is parsed into an
                // int, and how text that is not a number is handled, is left to
                // saveIntParamFromText.
                prefUtils.saveIntParamFromText(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.FIBER_INDEX.name(), VeexNamingIndexFiberId.get());
            } else if (newval == VeexNamingIndexTestId) {
                prefUtils.saveIntParamFromText(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.TEST_INDEX.name(), VeexNamingIndexTestId.get());
            } else if (newval == VeexNamingIncrementSavePosition) {
                int position = VeexNamingIncrementSavePosition.get();
                prefUtils.saveIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.INCREMENT_INDEX_POSITION.name(), position);
                // The chosen position is stored, and a derived flag is also stored: position 0
                // saves true, while position 1 or any other value saves false.
                boolean isIncrementFiberId = position == 0;
                prefUtils.saveBooleanParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.IS_INCREMENT_FIBER_ID.name(), isIncrementFiberId);
            }
        }
    };

    /**
     * Writes each custom option to the CUSTOM preference group and then rebuilds the sample name,
     * so the preview always matches what was just saved.
     */
    private final Observer customStyleControlsObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> newval, Collection<Object> initiator) {
            if (newval == CustomNamingDelimiterPosition) {
                prefUtils.saveIntParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.DELIMITER_POSITION.name(), CustomNamingDelimiterPosition.get());
            } else if (newval == CustomNamingCustomNameChecked) {
                prefUtils.saveBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_CUSTOM_NAME.name(), CustomNamingCustomNameChecked.get());
            } else if (newval == CustomNamingCustomNameText) {
                prefUtils.saveTextParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.CUSTOM_NAME.name(), CustomNamingCustomNameText.get());
            } else if (newval == CustomNamingDateChecked) {
                prefUtils.saveBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_DATE.name(), CustomNamingDateChecked.get());
            } else if (newval == CustomNamingDatePosition) {
                prefUtils.saveIntParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.DATE_FORMAT_POSITION.name(), CustomNamingDatePosition.get());
            } else if (newval == CustomNamingTimeChecked) {
                prefUtils.saveBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_TIME.name(), CustomNamingTimeChecked.get());
            } else if (newval == CustomNamingTimePosition) {
                prefUtils.saveIntParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TIME_FORMAT_POSITION.name(), CustomNamingTimePosition.get());
            } else if (newval == CustomNamingWavelengthChecked) {
                prefUtils.saveBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_WAVELENGTH.name(), CustomNamingWavelengthChecked.get());
            } else if (newval == CustomNamingPulseWidthChecked) {
                prefUtils.saveBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_PULSE_WIDTH.name(), CustomNamingPulseWidthChecked.get());
            } else if (newval == CustomNamingFromToChecked) {
                prefUtils.saveBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_FROM_TO.name(), CustomNamingFromToChecked.get());
            } else if (newval == CustomNamingCustomFromText) {
                prefUtils.saveTextParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TEXT_FROM.name(), CustomNamingCustomFromText.get());
            } else if (newval == CustomNamingCustomToText) {
                prefUtils.saveTextParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TEXT_TO.name(), CustomNamingCustomToText.get());
            } else if (newval == CustomNamingCustomTestIdChecked) {
                prefUtils.saveBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_TEST.name(), CustomNamingCustomTestIdChecked.get());
                // Unchecking the test id also clears the subfolder flag; that set notifies this
                // same observer again, which saves the cleared subfolder value and refreshes the
                // sample before control returns here.
                if (!CustomNamingCustomTestIdChecked.get()) {
                    CustomNamingTestIdSubFolderChecked.set(false);
                }
            } else if (newval == CustomNamingCustomTestIdText) {
                prefUtils.saveIntParamFromText(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TEST_NUMBER.name(), CustomNamingCustomTestIdText.get());
            } else if (newval == CustomNamingTestIdSubFolderChecked) {
                prefUtils.saveBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_TEST_SUB_FOLDER.name(), CustomNamingTestIdSubFolderChecked.get());
                // The checked state is saved first and then undone when the test id is off. For
                // example, checking the subfolder while the test id is off saves true, then the
                // reset re-enters this observer and saves false.
                if (!CustomNamingCustomTestIdChecked.get() && CustomNamingTestIdSubFolderChecked.get()) {
                    CustomNamingTestIdSubFolderChecked.set(false);
                }
            }
            // Runs after any branch, so every custom change, including the nested ones above, ends
            // with a fresh sample read from the stored preferences.
            CustomNamingExample.set(prefUtils.getFullNameCustomStyleSample());//refresh sample
        }
    };

    /**
     * Attaches one observer per group; this must run after initView so that loading does not
     * trigger writes.
     */
    private void subscribeControls() {
        subscribeGeneralControls();
        subscribeDefaultStyleControls();
        subscribeVeexStyleControls();
        subscribeCustomStyleControls();
    }

    /**
     * The same observer instance serves all three flags and tells them apart by reference.
     */
    private void subscribeGeneralControls() {
        IsDefaultSelected.subscribe(generalControlsObserver);
        IsVeexSelected.subscribe(generalControlsObserver);
        IsCustomSelected.subscribe(generalControlsObserver);
    }

    private void subscribeDefaultStyleControls() {
        DefaultNamingIsAddDate.subscribe(defaultStyleControlsObserver);
        DefaultNamingIsWavelength.subscribe(defaultStyleControlsObserver);
        DefaultNamingIsPulseWidth.subscribe(defaultStyleControlsObserver);
    }

    /**
     * The veex observer receives notifications from every observable subscribed here, and it acts
     * only on the fields it has a branch for.
     */
    private void subscribeVeexStyleControls() {
        VeexNamingAutoSavePosition.subscribe(veexStyleControlsObserver);

        VeexNamingAskBeforeSaveChecked.subscribe(veexStyleControlsObserver);

        VeexNamingJobIdText.subscribe(veexStyleControlsObserver);
        VeexNamingCableIdText.subscribe(veexStyleControlsObserver);
        VeexNamingFiberIdText.subscribe(veexStyleControlsObserver);
        VeexNamingTestIdText.subscribe(veexStyleControlsObserver);
        VeexNamingIndexFiberId.subscribe(veexStyleControlsObserver);
        VeexNamingIndexTestId.subscribe(veexStyleControlsObserver);

        VeexNamingIncrementSavePosition.subscribe(veexStyleControlsObserver);

        VeexNamingDirectionChecked.subscribe(veexStyleControlsObserver);
    }

    /**
     * Every custom field that the observer saves is subscribed here; the list fields themselves
     * are not subscribed, only their position fields.
     */
    private void subscribeCustomStyleControls() {
        CustomNamingDelimiterPosition.subscribe(customStyleControlsObserver);

        CustomNamingCustomNameChecked.subscribe(customStyleControlsObserver);
        CustomNamingCustomNameText.subscribe(customStyleControlsObserver);

        CustomNamingDateChecked.subscribe(customStyleControlsObserver);
        CustomNamingDatePosition.subscribe(customStyleControlsObserver);

        CustomNamingTimeChecked.subscribe(customStyleControlsObserver);
        CustomNamingTimePosition.subscribe(customStyleControlsObserver);

        CustomNamingWavelengthChecked.subscribe(customStyleControlsObserver);
        CustomNamingPulseWidthChecked.subscribe(customStyleControlsObserver);

        CustomNamingFromToChecked.subscribe(customStyleControlsObserver);
        CustomNamingCustomFromText.subscribe(customStyleControlsObserver);
        CustomNamingCustomToText.subscribe(customStyleControlsObserver);

        CustomNamingCustomTestIdChecked.subscribe(customStyleControlsObserver);
        CustomNamingCustomTestIdText.subscribe(customStyleControlsObserver);
        CustomNamingTestIdSubFolderChecked.subscribe(customStyleControlsObserver);
    }

    /**
     * Rebuilds the draggable list in the stored order, then saves the new order whenever two rows
     * swap. Each child must be a ViewGroup whose tag, if set, is an Integer, because of the casts
     * below.
     */
    private void setDragLinearLayout() {
        final DragLinearLayout dragLinearLayout = (DragLinearLayout) activity.findViewById(R.id.drag_linear_layout);
        final ScrollView containerScrollView = (ScrollView) activity.findViewById(R.id.container_scroll);

        //dragLinearLayout may be null
        if (dragLinearLayout == null) {
            // The method returns when the layout is not currently present in the activity, and
            // then no listener is attached.
            return;
        }

        //prepare list of views, where position tag is a key
        List<ViewGroup> list = new ArrayList<>();
        // Untagged children get their current index as tag; tags already set are kept, so a row
        // keeps the same identity across repeated rebuilds even after it has been moved.
        for (int i = 0; i < dragLinearLayout.getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) dragLinearLayout.getChildAt(i);
            if (viewGroup.getTag() == null) {
                viewGroup.setTag(i);
            }
            list.add(viewGroup);
        }
        // All children are detached so that they can be added back one by one in the stored order.
        dragLinearLayout.removeAllViews();

        // The stored array lists tags in display order. For example, with children tagged 0, 1 and
        // 2 and a stored array of [2,0,1], the rows are added back as 2, then 0, then 1.
        int[] array = FileNamingPrefUtils.getInstance().getIntArrayParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.LIST_POSITIONS.name());
        for (int i = 0; i < array.length; i++) {
            // A linear search finds the first child whose tag equals the entry and stops there. A
            // tag missing from the array is never added back, and an entry that matches no tag is
            // skipped.
            for (ViewGroup viewGroup : list) {
                int tag = (int) viewGroup.getTag();
                if (array[i] == tag) {
                    // Each row is added back with its own last child passed as the second argument
                    // to addDragView.
                    dragLinearLayout.addDragView(viewGroup, viewGroup.getChildAt(viewGroup.getChildCount() - 1));
                    break;
                }
            }
        }

        // The swap arguments are not used here; the order is read again from the layout's children
        // as they stand when the listener runs.
        dragLinearLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {

                // The saved array has one tag per current child, in child order, which is the same
                // format the rebuild above reads back.
                int[] array = new int[dragLinearLayout.getChildCount()];
                for (int i = 0; i < dragLinearLayout.getChildCount(); i++) {
                    ViewGroup viewGroup = (ViewGroup) dragLinearLayout.getChildAt(i);
                    array[i] = (int) viewGroup.getTag();
                }
                prefUtils.saveIntArrayParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.LIST_POSITIONS.name(), array);
                // Refreshed after the order is saved because the sample is built from the stored
                // positions.
                CustomNamingExample.set(prefUtils.getFullNameCustomStyleSample());
            }
        });
        dragLinearLayout.setContainerScrollView(containerScrollView);
    }
    //</editor-fold>

    //<editor-fold desc="observer-variables">
    //GENERAL
    public final BooleanObservable IsDefaultSelected = new BooleanObservable();
    /**
     * The three selection flags are set one at a time by initGeneralView; the
     * generalControlsObserver saves whichever of them turns true.
     */
    public final BooleanObservable IsVeexSelected = new BooleanObservable();
    public final BooleanObservable IsCustomSelected = new BooleanObservable();
    public final BooleanObservable DefaultNamingIsAddDate = new BooleanObservable();
    public final BooleanObservable DefaultNamingIsWavelength = new BooleanObservable();
    public final BooleanObservable DefaultNamingIsPulseWidth = new BooleanObservable();
    //VEEX
    public final ArrayListObservable<StringViewModel> VeexNamingAutoSave = new ArrayListObservable<StringViewModel>(StringViewModel.class);
    /**
     * Position fields such as this one hold an index into the matching list field, and that index
     * is stored as an int preference.
     */
    public final IntegerObservable VeexNamingAutoSavePosition = new IntegerObservable();
    public final BooleanObservable VeexNamingAskBeforeSaveChecked = new BooleanObservable();
    public final StringObservable VeexNamingJobIdText = new StringObservable();
    public final StringObservable VeexNamingCableIdText = new StringObservable();
    public final StringObservable VeexNamingFiberIdText = new StringObservable();
    public final StringObservable VeexNamingTestIdText = new StringObservable();
    /**
     * The two veex index fields hold ints as text; they are filled with String.valueOf when loaded
     * and parsed back when saved.
     */
    public final StringObservable VeexNamingIndexFiberId = new StringObservable();
    public final StringObservable VeexNamingIndexTestId = new StringObservable();
    public final ArrayListObservable<StringViewModel> VeexNamingIncrementSave = new ArrayListObservable<StringViewModel>(StringViewModel.class);
    public final IntegerObservable VeexNamingIncrementSavePosition = new IntegerObservable();
    /**
     * This flag is subscribed to the veex observer but is never loaded from preferences in this
     * class.
     */
    public final BooleanObservable VeexNamingDirectionChecked = new BooleanObservable();
    //CUSTOM
    public final StringObservable CustomNamingExample = new StringObservable();
    public final ArrayListObservable<StringViewModel> CustomNamingDelimiter = new ArrayListObservable<StringViewModel>(StringViewModel.class);
    public final IntegerObservable CustomNamingDelimiterPosition = new IntegerObservable();
    public final BooleanObservable CustomNamingCustomNameChecked = new BooleanObservable();
    public final StringObservable CustomNamingCustomNameText = new StringObservable();
    public final BooleanObservable CustomNamingDateChecked = new BooleanObservable();
    public final ArrayListObservable<StringViewModel> CustomNamingDate = new ArrayListObservable<StringViewModel>(StringViewModel.class);
    public final IntegerObservable CustomNamingDatePosition = new IntegerObservable();
    public final BooleanObservable CustomNamingTimeChecked = new BooleanObservable();
    public final ArrayListObservable<StringViewModel> CustomNamingTime = new ArrayListObservable<StringViewModel>(StringViewModel.class);
    public final IntegerObservable CustomNamingTimePosition = new IntegerObservable();
    public final BooleanObservable CustomNamingWavelengthChecked = new BooleanObservable();
    public final BooleanObservable CustomNamingPulseWidthChecked = new BooleanObservable();
    public final BooleanObservable CustomNamingFromToChecked = new BooleanObservable();
    public final StringObservable CustomNamingCustomFromText = new StringObservable();
    public final StringObservable CustomNamingCustomToText = new StringObservable();
    /**
     * While this flag is false, the custom observer keeps CustomNamingTestIdSubFolderChecked
     * false.
     */
    public final BooleanObservable CustomNamingCustomTestIdChecked = new BooleanObservable();
    public final StringObservable CustomNamingCustomTestIdText = new StringObservable();
    public final BooleanObservable CustomNamingTestIdSubFolderChecked = new BooleanObservable();

    //</editor-fold>

    //<editor-fold desc="command-variables">
    //CUSTOM
    public final Command SwapFromToText = new Command() {
        // Swaps the from and to texts, but only when the view's animator reports a duration of
        // 300; otherwise nothing happens, not even the rotation.
        @Override
        public void Invoke(View view, Object... args) {
            if (view.animate().getDuration() == 300) {
                // The view is rotated by half a turn at the same time as the texts are exchanged.
                view.animate().rotationBy(180);
                String textFrom = CustomNamingCustomFromText.get();
                String textTo = CustomNamingCustomToText.get();
                // Each set notifies the custom observer, so two saves and two sample refreshes
                // follow. For example, with from "A" and to "B", TEXT_FROM is saved as "B" while
                // the stored to value is still "B", and then TEXT_TO is saved as "A".
                CustomNamingCustomFromText.set(textTo);
                CustomNamingCustomToText.set(textFrom);
            }
        }
    };
    //</editor-fold>

    private StringViewModel[] toStringViewModelArray(String[] source) {
        // Wraps each resource string in its own StringViewModel, keeping the same order; an empty
        // source array gives an empty result.
        StringViewModel[] destination = new StringViewModel[source.length];
        for (int i = 0; i < destination.length; i++) {
            destination[i] = new StringViewModel(source[i]);
        }

        return destination;
    }
}
