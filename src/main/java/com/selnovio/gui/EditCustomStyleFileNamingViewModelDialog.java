/*
 * Backs a dialog that edits the custom file-naming style. Each option is held in a public
 * observable, and every change is written straight to FileNamingPrefUtils under
 * FileNamingStyle.CUSTOM. The constructor subscribes one shared observer to the editable
 * observables. initCustomStyleView then loads the stored values and the selectable lists, and
 * setDragLinearLayout rebuilds the dialog's rows in their stored order and saves the order again
 * after each swap. After each saved change or swap, CustomNamingExample is recomputed from the
 * stored preferences, so the sample name follows what is persisted rather than unsaved view state.
 */
package com.selnovio.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.selnovio.fiberizer.R;
import com.selnovio.gui.layout.DragLinearLayout;
import com.selnovio.utils.FileNamingPrefUtils;
import com.selnovio.utils.FileNamingPrefUtils.CUSTOM_STYLE_PARAM;
import com.selnovio.utils.FileNamingPrefUtils.FileNamingStyle;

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

public class EditCustomStyleFileNamingViewModelDialog {

    /**
     * Used only to read string-array resources for the three selectable lists.
     */
    private Context context;

    /**
     * Shared singleton that every read and write of the custom style goes through; the sample name
     * is always derived from its stored state.
     */
    private FileNamingPrefUtils prefUtils;

    public EditCustomStyleFileNamingViewModelDialog(Context context) {
        this.context = context;
        prefUtils = FileNamingPrefUtils.getInstance();
        // Subscribing here means every later set on these observables, including the loads in
        // initCustomStyleView, reaches customStyleControlsObserver and is written back to
        // preferences.
        subscribeCustomStyleControls();
    }

    /**
     * Exchanges the from and to texts; each set notifies the observer, so both new values are
     * persisted and the sample is refreshed twice.
     */
    public final Command SwapFromToText = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // Acts only when the view's animator reports a 300 ms duration; with any other
            // duration the tap does nothing at all, not even the text swap.
            if(view.animate().getDuration() == 300) {
                view.animate().rotationBy(180);

                // Both values are read before either is set, because the first set would otherwise
                // overwrite the text needed for the second, e.g. "A"/"B" would become "B"/"B"
                // instead of "B"/"A".
                String startingFrom = CustomNamingCustomFromText.get();
                String endingTo = CustomNamingCustomToText.get();
                CustomNamingCustomFromText.set(endingTo);
                CustomNamingCustomToText.set(startingFrom);
            }
        }
    };

    /**
     * Holds the sample file name. It is not subscribed to the observer, so setting it triggers no
     * save.
     */
    public final StringObservable CustomNamingExample = new StringObservable();

    public final ArrayListObservable<StringViewModel> CustomNamingDelimiter
            = new ArrayListObservable<StringViewModel>(StringViewModel.class);
    /**
     * Index into the delimiter list loaded from resources; the stored integer is used as-is, with
     * no range check against the list size.
     */
    public final IntegerObservable CustomNamingDelimiterPosition = new IntegerObservable();

    public final BooleanObservable CustomNamingCustomNameChecked = new BooleanObservable();
    public final StringObservable CustomNamingCustomNameText = new StringObservable();

    public final BooleanObservable CustomNamingDateChecked = new BooleanObservable();
    public final ArrayListObservable<StringViewModel> CustomNamingDate
            = new ArrayListObservable<StringViewModel>(StringViewModel.class);
    /**
     * Index into CustomNamingDate, stored under DATE_FORMAT_POSITION.
     */
    public final IntegerObservable CustomNamingDatePosition = new IntegerObservable();

    public final BooleanObservable CustomNamingTimeChecked = new BooleanObservable();
    public final ArrayListObservable<StringViewModel> CustomNamingTime
            = new ArrayListObservable<StringViewModel>(StringViewModel.class);
    /**
     * Index into CustomNamingTime, stored under TIME_FORMAT_POSITION.
     */
    public final IntegerObservable CustomNamingTimePosition = new IntegerObservable();

    public final BooleanObservable CustomNamingWavelengthChecked = new BooleanObservable();

    public final BooleanObservable CustomNamingPulseWidthChecked = new BooleanObservable();

    public final BooleanObservable CustomNamingFromToChecked = new BooleanObservable();
    public final StringObservable CustomNamingCustomFromText = new StringObservable();
    public final StringObservable CustomNamingCustomToText = new StringObservable();

    public final BooleanObservable CustomNamingCustomTestIdChecked = new BooleanObservable();
    /**
     * Text form of the test number, which is persisted as an integer.
     */
    public final StringObservable CustomNamingCustomTestIdText = new StringObservable();
    public final BooleanObservable CustomNamingTestIdSubFolderChecked = new BooleanObservable();

    /**
     * Wraps each string in its own StringViewModel, keeping the input order, so item positions
     * match the stored index values.
     */
    private StringViewModel[] toStringViewModelArray(String[] strings) {
        StringViewModel[] stringVMs = new StringViewModel[strings.length];
        for (int i = 0; i < stringVMs.length; i++) {
            stringVMs[i] = new StringViewModel(strings[i]);
        }
        return stringVMs;
    }

    /**
     * Loads the resource lists and the stored values into the observables. Because the observer is
     * already subscribed, each set here can also write the loaded value back and recompute the
     * sample.
     */
    void initCustomStyleView() {
        CustomNamingExample.set(prefUtils.getFullNameCustomStyleSample());

        // The delimiter list is filled before its position is set, so the index refers to a
        // populated list when it arrives.
        CustomNamingDelimiter.setArray(toStringViewModelArray(context.getResources()
                .getStringArray(R.array.file_naming_delimeter)));
        CustomNamingDelimiterPosition.set(
                prefUtils.getIntParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.DELIMITER_POSITION.name()));

        CustomNamingCustomNameChecked.set(
                prefUtils.getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_CUSTOM_NAME.name()));
        CustomNamingCustomNameText.set(
                prefUtils.getTextParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.CUSTOM_NAME.name()));

        CustomNamingDate.setArray(toStringViewModelArray(context.getResources()
                .getStringArray(R.array.file_naming_date_format)));
        CustomNamingDateChecked.set(prefUtils.getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_DATE.name()));
        CustomNamingDatePosition.set(prefUtils.getIntParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.DATE_FORMAT_POSITION.name()));

        CustomNamingTime.setArray(toStringViewModelArray(context.getResources()
                .getStringArray(R.array.file_naming_time_format)));
        CustomNamingTimeChecked.set(prefUtils.getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_TIME.name()));
        CustomNamingTimePosition.set(prefUtils.getIntParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.TIME_FORMAT_POSITION.name()));

        CustomNamingWavelengthChecked.set(
                prefUtils.getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_WAVELENGTH.name()));

        CustomNamingPulseWidthChecked.set(
                prefUtils.getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_PULSE_WIDTH.name()));

        CustomNamingFromToChecked.set(prefUtils.getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_FROM_TO.name()));
        CustomNamingCustomFromText.set(prefUtils.getTextParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.TEXT_FROM.name()));
        CustomNamingCustomToText.set(prefUtils.getTextParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.TEXT_TO.name()));

        CustomNamingCustomTestIdChecked.set(prefUtils.getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_TEST.name()));
        // The test number is stored as an int and shown as text, e.g. a stored 7 becomes "7".
        CustomNamingCustomTestIdText.set(String.valueOf(prefUtils.getIntParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.TEST_NUMBER.name())));
        CustomNamingTestIdSubFolderChecked.set(
                prefUtils.getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_TEST_SUB_FOLDER.name()));
    }

    /**
     * Subscribes 15 observables to one observer, which uses identity checks to tell them apart. An
     * observable not listed here is shown but never saved.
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
     * Each notification saves only the field that changed, then recomputes the sample from
     * preferences.
     */
    private final Observer customStyleControlsObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> observable, Collection<Object> arg) {
            // Compares by reference, so each branch matches exactly one field instance.
            if (observable == CustomNamingDelimiterPosition) {
                prefUtils.saveIntParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.DELIMITER_POSITION.name(),
                        CustomNamingDelimiterPosition.get());

            } else if (observable == CustomNamingCustomNameChecked) {
                prefUtils.saveBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_CUSTOM_NAME.name(),
                        CustomNamingCustomNameChecked.get());

            } else if (observable == CustomNamingCustomNameText) {
                prefUtils.saveTextParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.CUSTOM_NAME.name(),
                        CustomNamingCustomNameText.get());

            } else if (observable == CustomNamingDateChecked) {
                prefUtils.saveBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_DATE.name(),
                        CustomNamingDateChecked.get());

            } else if (observable == CustomNamingDatePosition) {
                prefUtils.saveIntParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.DATE_FORMAT_POSITION.name(),
                        CustomNamingDatePosition.get());

            } else if (observable == CustomNamingTimeChecked) {
                prefUtils.saveBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_TIME.name(),
                        CustomNamingTimeChecked.get());

            } else if (observable == CustomNamingTimePosition) {
                prefUtils.saveIntParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.TIME_FORMAT_POSITION.name(),
                        CustomNamingTimePosition.get());

            } else if (observable == CustomNamingWavelengthChecked) {
                prefUtils.saveBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_WAVELENGTH.name(),
                        CustomNamingWavelengthChecked.get());

            } else if (observable == CustomNamingPulseWidthChecked) {
                prefUtils.saveBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_PULSE_WIDTH.name(),
                        CustomNamingPulseWidthChecked.get());

            } else if (observable == CustomNamingFromToChecked) {
                prefUtils.saveBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_FROM_TO.name(),
                        CustomNamingFromToChecked.get());

            } else if (observable == CustomNamingCustomFromText) {
                prefUtils.saveTextParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.TEXT_FROM.name(),
                        CustomNamingCustomFromText.get());

            } else if (observable == CustomNamingCustomToText) {
                prefUtils.saveTextParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.TEXT_TO.name(),
                        CustomNamingCustomToText.get());

            } else if (observable == CustomNamingCustomTestIdChecked) {
                prefUtils.saveBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_TEST.name(),
                        CustomNamingCustomTestIdChecked.get());

                // the sub folder option is only available together with the test ID
                if (!CustomNamingCustomTestIdChecked.get()) {
                    // This set re-enters the observer through the sub-folder branch, which saves
                    // false and recomputes the sample before this outer call recomputes it again.
                    CustomNamingTestIdSubFolderChecked.set(false);
                }
            } else if (observable == CustomNamingCustomTestIdText) {
                // The text is handed to prefUtils to convert to an integer; how non-numeric text
                // is handled depends on saveIntParamFromText.
                prefUtils.saveIntParamFromText(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.TEST_NUMBER.name(),
                        CustomNamingCustomTestIdText.get());

            } else if (observable == CustomNamingTestIdSubFolderChecked) {
                // The new value is saved first and corrected afterwards, so the stored value can
                // be true for a moment.
                prefUtils.saveBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_TEST_SUB_FOLDER.name(),
                        CustomNamingTestIdSubFolderChecked.get());
                // If the sub-folder box is checked while the test ID is off, it is reset to false.
                // The reset notifies the observer again, which overwrites the saved true with
                // false, so the sub-folder option cannot stay on without a test ID.
                if (!CustomNamingCustomTestIdChecked.get() && CustomNamingTestIdSubFolderChecked.get()) {
                    CustomNamingTestIdSubFolderChecked.set(false);
                }
            }

            // Runs after every branch, and also when no branch matches, so the sample always
            // reflects the latest stored state.
            CustomNamingExample.set(prefUtils.getFullNameCustomStyleSample());
        }
    };

    /**
     * Reorders the rows of the drag layout to the stored order and keeps that order saved as rows
     * are swapped. The dialog must already have its content, or the lookups find nothing.
     */
    void setDragLinearLayout(Dialog dialog) {
        View rootView = dialog.getWindow().getDecorView();
        DragLinearLayout dragLinearLayout = (DragLinearLayout) rootView.findViewById(R.id.drag_linear_layout);
        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.container_scroll);
        // If the dialog has no drag layout, nothing is reordered and no swap listener is
        // registered.
        if (dragLinearLayout == null) {
            return;
        }

        // Every child is cast to ViewGroup and later read back as an Integer tag, so each row must
        // be a ViewGroup with either no tag or an Integer tag.
        List<ViewGroup> generalViewList = new ArrayList<>();
        for (int i = 0; i < dragLinearLayout.getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) dragLinearLayout.getChildAt(i);
            if (viewGroup.getTag() == null) {
                // An untagged row gets its original index as its identity, e.g. the third child
                // becomes tag 2; this tag, not the row's current position, is what gets stored.
                viewGroup.setTag(i);
            }
            generalViewList.add(viewGroup);
        }

        // All rows are detached so they can be re-added in stored order. Only rows whose tag
        // appears in the stored array come back.
        dragLinearLayout.removeAllViews();

        int[] listPosition = FileNamingPrefUtils.getInstance().getIntArrayParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.LIST_POSITIONS.name());
        // For each stored tag, in order, the first row with that tag is added. A stored value that
        // matches no tag is skipped. Example: stored [2,0,1] with tags 0..2 re-adds the rows as
        // third, first, second.
        for (int j = 0; j < listPosition.length; j++) {
            for (ViewGroup viewGroup : generalViewList) {
                int tag = ((Integer) viewGroup.getTag()).intValue();
                if (listPosition[j] == tag) {
                    // the last child of each row serves as its drag handle
                    dragLinearLayout.addDragView(viewGroup, viewGroup.getChildAt(viewGroup.getChildCount() - 1));
                    break;
                }
            }
        }

        dragLinearLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
                // Rebuilds the order from the tags of the children in the layout at the moment the
                // listener runs, e.g. rows tagged 0,1,2 with the first two swapped give [1,0,2],
                // which the next call to setDragLinearLayout restores.
                int[] listPositions = new int[dragLinearLayout.getChildCount()];
                for (int i = 0; i < dragLinearLayout.getChildCount(); i++) {
                    ViewGroup vg = (ViewGroup) dragLinearLayout.getChildAt(i);
                    listPositions[i] = (int) vg.getTag();
                }
                // Saving the whole order, not just the two swapped positions, keeps the stored
                // array a complete list of tags.
                prefUtils.saveIntArrayParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.LIST_POSITIONS.name(), listPositions);

                // The sample is recomputed because the row order feeds into the generated name.
                CustomNamingExample.set(prefUtils.getFullNameCustomStyleSample());
            }
        });

        dragLinearLayout.setContainerScrollView(scrollView);
    }

    /**
     * Wraps a single string in an observable so that list items can be bound like the other
     * fields.
     */
    public static class StringViewModel {
        public final StringObservable Value = new StringObservable();

        public StringViewModel(String value) {
            Value.set(value);
        }
    }
}
