/*
 * Connects the trace panel of the measurement screen to the current measurement-results document.
 * It exposes observables and commands to a data-binding layout, turns broadcast events into panel
 * state, and converts marker positions between the trace's normalized 0..1 coordinates and fiber
 * lengths. The constructor loads the document through replaceCurrDocument first, then registers
 * the engine progress listener, the spinner-selection observer and all broadcast handlers; release
 * removes only the engine listener. Choosing a spinner entry switches the current SOR document, or
 * the link map, which takes spinner position 0 whenever it exists. Starting a new measurement
 * clears the panel, after a save prompt if the document is dirty.
 */
package com.selnovio.fiberizer.viewmodels;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.activities.DocumentOperationsHelper;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.document.LinkMapDocument;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.gui.TraceView;
import com.selnovio.gui.marker.MarkersPosition;
import com.selnovio.linkmap.LinkMapViewGenerator;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;
import com.selnovio.otdrmeasengine.listeners.MeasurementListener;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.utils.FileNamingPrefUtils;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.DependentObservable;
import gueei.binding.IObservable;
import gueei.binding.Observable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.FloatObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TracePanelViewModel {
    /**
     * Bound copy of the shown document; most methods read the private measDocument field instead,
     * and replaceCurrDocument and the selection observer set both together.
     */
    public final Observable<MeasResultsDocument> MeasResultsDoc = new Observable<>(MeasResultsDocument.class);
    public final Observable<CommonToolbarViewModel> AdditionalButtons = new Observable<>(CommonToolbarViewModel.class);
    public final StringObservable Title = new StringObservable();
    public final IntegerObservable TitleColor = new IntegerObservable();
    /**
     * Holds NONE, TWO_MARKERS or FIVE_MARKERS; the constructor starts it at NONE, and
     * TwoMarkersShown and FiveMarkersShown are derived from it.
     */
    public final Observable<TraceView.MarkersMode> MarkersMode_2 = new Observable<>(TraceView.MarkersMode.class);
    public final BooleanObservable CurrentSorDocumentHasModifications = new BooleanObservable(false);
    /**
     * Stays -1 until a ShowEvent broadcast stores the selected event index; the move and delete
     * commands use it as the event being edited.
     */
    public final IntegerObservable EventIndex = new IntegerObservable(-1);
    /**
     * Spinner entries built by toStringViewModelArray: the link-map entry first when one exists,
     * then one entry per SOR document.
     */
    public final ArrayListObservable<SpinnerViewModel> SorHandleItem = new ArrayListObservable<>(SpinnerViewModel.class);
    public final IntegerObservable ShowVscout = new IntegerObservable(View.GONE);
    /**
     * Spinner position, not a SOR index: with a link map, position p means SOR index p - 1 and
     * position 0 means the link map.
     */
    public final IntegerObservable SorHandleSelectedPosition = new IntegerObservable();
    public final IntegerObservable IsFewSorHandleTitle = new IntegerObservable(View.GONE);
    public final IntegerObservable IsLiveSaveVisible = new IntegerObservable(View.VISIBLE);
    public final IntegerObservable IsLiveTextnameVisible = new IntegerObservable(View.VISIBLE);
    public final IntegerObservable IsLiveProgressVisible = new IntegerObservable(View.GONE);
    public final StringObservable LiveWiveName = new StringObservable("");
    public final BooleanObservable IsVisibilityProgress = new BooleanObservable(false);
    public final IntegerObservable ColorNameWive = new IntegerObservable();
    public final StringObservable NameWive = new StringObservable();
    public final FloatObservable MeasurementProgress = new FloatObservable();
    public final BooleanObservable ShowStopButton = new BooleanObservable(false);
    public final BooleanObservable ShowOlsWavelengthText = new BooleanObservable(false);
    public final StringObservable OlsWavelengthText = new StringObservable("");
    public final BooleanObservable DeleteEditEventVisibility = new BooleanObservable(false);

    /**
     * Set to null by clearTracePanel, so handlers that may run after a clear check it before use.
     */
    private MeasResultsDocument measDocument;

    /**
     * Listing MarkersMode_2 as the dependency makes the value recalculate on every mode change.
     */
    public final DependentObservable<Boolean> TwoMarkersShown = new DependentObservable<Boolean>(Boolean.class, MarkersMode_2) {
        @Override
        public Boolean calculateValue(Object... args) throws Exception {
            return TracePanelViewModel.this.MarkersMode_2.get() == TraceView.MarkersMode.TWO_MARKERS;
        }
    };

    public final DependentObservable<Boolean> FiveMarkersShown = new DependentObservable<Boolean>(Boolean.class, MarkersMode_2) {
        @Override
        public Boolean calculateValue(Object... args) throws Exception {
            return TracePanelViewModel.this.MarkersMode_2.get() == TraceView.MarkersMode.FIVE_MARKERS;
        }
    };

    public final Observable<MarkersPosition> FiveMarkerLayerMarkersPosition = new Observable<>(MarkersPosition.class);
    public final Observable<MarkersPosition> TwoMarkersLayerMarkersPosition = new Observable<>(MarkersPosition.class);
    public final BooleanObservable EventsEditingMode = new BooleanObservable(false);

    /**
     * Only broadcasts the stop request; stopping the engine is left to whichever component handles
     * MeasureStop.
     */
    public final Command Stop = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            BroadcastCommands.MeasureStop.send(TracePanelViewModel.this);
        }
    };

    /**
     * Goes through toggleMarkersMode, so a second press of the same button returns to NONE.
     */
    public final Command ShowFiveMarkers_2 = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            toggleMarkersMode(TraceView.MarkersMode.FIVE_MARKERS);
        }
    };

    public final Command ShowTwoMarkers_2 = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            toggleMarkersMode(TraceView.MarkersMode.TWO_MARKERS);
        }
    };

    /**
     * args[0] holds the dragged five-marker position in normalized x; startOffset and baseLength
     * map it to length as startOffset + x * baseLength, e.g. min 0.5 and max 10.5 give baseLength
     * 10, and x = 0.3 becomes 3.5.
     */
    public final Command SendEventMovedEvents = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            MarkersPosition markersPosition = (MarkersPosition) args[0];
            int selectedEventIndex = EventIndex.get();
            if ((measDocument != null) && (measDocument.getCurrentSorDocument() != null)) {
                SorHandle sorHandle = measDocument.getCurrentSorDocument().getSorHandle();
                float startOffset = (float) SorInfo.getMinLength(sorHandle);
                final float baseLength = (float) SorInfo.getMaxLength(sorHandle) - startOffset;

                // Only in editing mode may the center snap onto a neighbouring event, which is the
                // only case that shows the delete button.
                if (EventsEditingMode.get().booleanValue()) {
                    setEventEditingMoved(sorHandle, selectedEventIndex, startOffset, baseLength, markersPosition);
                } else {
                    setEventMoved(startOffset, baseLength, markersPosition);
                    DeleteEditEventVisibility.set(false);
                }
            }
        }
    };

    /**
     * Deletes the neighbour the center has snapped onto; the snapped position comes from the same
     * eventToMarkersPos call, so its center PointF equals the neighbour's exactly.
     */
    public final Command DeleteEditEventOnclick = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            SorHandle sorHandle = MeasResultsDoc.get().getCurrentSorDocument().getSorHandle();
            int originalEventIndex = EventIndex.get();
            MarkersPosition currentMarkers = FiveMarkerLayerMarkersPosition.get();
            int eventsCount = SorInfo.getEventsCount(sorHandle);
            // The first and last events have no previous or next neighbour; null rules out that
            // side.
            MarkersPosition previousMarkers = originalEventIndex >= 1 ? eventToMarkersPos(originalEventIndex - 1) : null;
            MarkersPosition nextMarkers = originalEventIndex < (eventsCount - 1) ? eventToMarkersPos(originalEventIndex + 1) : null;

            // The previous neighbour is checked first; if the center matches neither neighbour,
            // the click does nothing.
            if (previousMarkers != null && currentMarkers.center.equals(previousMarkers.center)) {
                deleteEventAndRebuildPanel(sorHandle, false, eventsCount);
            } else if (nextMarkers != null && currentMarkers.center.equals(nextMarkers.center)) {
                deleteEventAndRebuildPanel(sorHandle, true, eventsCount);
            }
        }
    };

    public final Command BringMarkersToView = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            //Do nothing
        }
    };

    public final Command ResetPanAndZoom = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            //Do nothing
        }
    };

    private Activity context;
    private boolean isShowVscoutWarning = false;
    /**
     * Runs whenever the spinner position changes after construction and repoints the document,
     * locator and panel views at the chosen entry.
     */
    private final Observer sorSelectionObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> observable, Collection<Object> args) {
            if (observable == SorHandleSelectedPosition) {
                boolean isLinkMap = measDocument.getLinkMapDocument() != null;

                int selectedSorIndex = SorHandleSelectedPosition.get();
                // With a link map the position shifts down by one, e.g. position 2 selects SOR
                // index 1 and position 0 gives -1, meaning the link map.
                selectedSorIndex = isLinkMap ? selectedSorIndex - 1 : selectedSorIndex;
                if (isLinkMap && selectedSorIndex == -1) {
                    setViewVScout(measDocument.getLinkMapDocument().getData());
                    // The link map has no SOR of its own, so the current SOR position is pinned to
                    // 0 while it is shown.
                    measDocument.setCurrentPositionSorDocument(0);
                    ShowVscout.set(View.VISIBLE);
                    measDocument.setLocator(measDocument.getLinkMapDocument().getLocator());
                    // Both branches broadcast the chosen locator's URL with ids, which
                    // VeexFileSwitch later matches against to select an entry.
                    BroadcastCommands.VeexFileChecked.send(this, measDocument.getLinkMapDocument().getUrlWithIds());
                } else {
                    measDocument.setCurrentPositionSorDocument(selectedSorIndex);
                    ShowVscout.set(View.GONE);
                    measDocument.setLocator(measDocument.getCurrentSorDocument().getLocator());
                    BroadcastCommands.VeexFileChecked.send(this, measDocument.getCurrentSorDocument().getUrlWithIds());
                }
                MeasResultsDoc.set(TracePanelViewModel.this.measDocument);
                // The same instance is set again, so notifyChanged is called as well to make bound
                // views re-read the switched current SOR.
                MeasResultsDoc.notifyChanged();
                AdditionalButtons.get().CurrentSorDocumentHasModifications.set(measDocument.isDirty());
                BroadcastCommands.MeasurementDataChange.send(this);
            }
        }
    };

    /**
     * Only progress is handled; it may arrive off the UI thread, so the bound value is set through
     * runOnUiThread.
     */
    private final MeasurementListener measurementListener = new MeasurementListener() {
        @Override
        public void onMeasurementStarted() {
            // empty method
        }

        @Override
        public void onMeasurementProgress(final float progress) {
            context.runOnUiThread(() -> MeasurementProgress.set(progress));
        }

        @Override
        public void onMeasurementFinished(List<SorHandle> results, Pair<Boolean, String> error) {
            // empty method
        }
    };

    /**
     * Collects the handles returned by each weakSubscribe call in subscribeToBroadcastCommands.
     */
    private Subscriptions subscriptions = new Subscriptions();

    public TracePanelViewModel(Activity context, MeasResultsDocument measDocument, CommonToolbarViewModel bottomToolbarViewModel) {
        // Only context is required; measDocument may be null, which replaceCurrDocument handles as
        // an empty panel.
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;
        MarkersMode_2.set(TraceView.MarkersMode.NONE);
        // The toolbar is set before replaceCurrDocument so that it also receives
        // updateCurrDocument for the initial document.
        AdditionalButtons.set(bottomToolbarViewModel);
        this.measDocument = measDocument;

        // Runs before the selection observer is subscribed. Any spinner position set while
        // building the initial title therefore does not trigger the document-switch logic in
        // sorSelectionObserver.
        replaceCurrDocument(measDocument);

        // This listener stays registered until release is called.
        OtdrMeasEngine.addMeasurementListener(measurementListener);
        SorHandleSelectedPosition.subscribe(sorSelectionObserver);
        subscribeToBroadcastCommands();
    }

    /**
     * Removes the engine listener; MainActivity calls it when it is destroyed.
     */
    public void release() {
        OtdrMeasEngine.removeMeasurementListener(measurementListener);
    }

    /**
     * Each SOR entry takes its color from traceColorArray at its own index, and the link map uses
     * index 10, so the SOR count must stay within the array's length or indexing throws.
     */
    public List<SpinnerViewModel> toStringViewModelArray(MeasResultsDocument measDocument, boolean isLinkMap) {
        List<SpinnerViewModel> spinnerViewModelArray = new ArrayList<>();

        if (isLinkMap) {
            LinkMapDocument linkMapDocument = measDocument.getLinkMapDocument();
            spinnerViewModelArray.add(new SpinnerViewModel(linkMapDocument.getNameWithoutExtension(), TraceView.traceColorArray[10], true));
        }
        for (int i = 0; i < measDocument.getSizeSorDocumentList(); i++) {
            spinnerViewModelArray.add(new SpinnerViewModel(measDocument.getSorDocummentByIndex(i).getNameWithoutExtension(), TraceView.traceColorArray[i], false));
        }

        return spinnerViewModelArray;
    }

    /**
     * Deleting next removes index + 1 unless it is the last event, e.g. with 5 events and
     * selection 3 the next event 4 is last and a toast is shown; deleting previous removes index -
     * 1 unless the selection is 1, which keeps event 0.
     */
    private void deleteEventAndRebuildPanel(SorHandle sorHandle, boolean deleteNext, int eventsCount) {
        int originalEventIndex = EventIndex.get();
        if (deleteNext) {
            if ((eventsCount - 1) == (originalEventIndex + 1)) {
                Toast.makeText(context, context.getString(R.string.this_event_can_not_be_deleted), Toast.LENGTH_SHORT).show();
            } else {
                SorInfo.deleteEvent(sorHandle, originalEventIndex + 1);
                // Deleting the next event leaves the selected event's index unchanged.
                rebuildPanel(sorHandle, originalEventIndex);
            }
        } else {
            if (originalEventIndex == 1) {
                Toast.makeText(context, context.getString(R.string.this_event_can_not_be_deleted), Toast.LENGTH_SHORT).show();
            } else {
                SorInfo.deleteEvent(sorHandle, originalEventIndex - 1);
                // Deleting the previous event moves the selected event down one, e.g. selection 3
                // with event 2 removed becomes index 2.
                rebuildPanel(sorHandle, originalEventIndex - 1);
            }
        }
    }

    /**
     * Event view models are rebuilt from the changed handle before the panel and markers are told
     * to refresh; the final ShowEvent comes back to this class's own handler, which recomputes
     * both marker layers for the new index.
     */
    private void rebuildPanel(SorHandle sorHandle, int setToEventIndex) {
        DeleteEditEventVisibility.set(false);
        EventsPanelViewModel.buildEventsViewModels(sorHandle);
        BroadcastCommands.ReplaceEventPanel.send(this);
        BroadcastCommands.ChangeEventMarkers.send(this);
        BroadcastCommands.CheckedEventInPanel.send(this, setToEventIndex);
        measDocument.getCurrentSorDocument().setDirty(true);
        BroadcastCommands.ShowEvent.send(this, setToEventIndex);
    }

    /**
     * With two or more events, dragging the center past a neighbour's center snaps to that
     * neighbour, e.g. next at 0.40 and a drag to 0.42 snaps to next; the next event is checked
     * before the previous one.
     */
    private void setEventEditingMoved(SorHandle sorHandle, int selectedEventIndex, float startOffset, float baseLength, MarkersPosition markersPosition) {
        int eventsCount = SorInfo.getEventsCount(sorHandle);
        if (eventsCount > 1) {
            MarkersPosition previousMarkers = selectedEventIndex >= 1 ? eventToMarkersPos(selectedEventIndex - 1) : null;
            MarkersPosition nextMarkers = selectedEventIndex < (eventsCount - 1) ? eventToMarkersPos(selectedEventIndex + 1) : null;

            if (nextMarkers != null && nextMarkers.center.x < markersPosition.center.x) {
                // Writing the neighbour's position back to the layer is what lets
                // DeleteEditEventOnclick find an exact center match.
                FiveMarkerLayerMarkersPosition.set(nextMarkers);
                setEventMoved(startOffset, baseLength, nextMarkers);
                DeleteEditEventVisibility.set(true);
            } else if (previousMarkers != null && previousMarkers.center.x > markersPosition.center.x) {
                FiveMarkerLayerMarkersPosition.set(previousMarkers);
                setEventMoved(startOffset, baseLength, previousMarkers);
                DeleteEditEventVisibility.set(true);
            } else {
                setEventMoved(startOffset, baseLength, markersPosition);
                DeleteEditEventVisibility.set(false);
            }
        } else {
            setEventMoved(startOffset, baseLength, markersPosition);
            DeleteEditEventVisibility.set(false);
        }
    }

    /**
     * Sends five lengths in the order left outer, left inner, center, right inner, right outer,
     * each as startOffset + x * baseLength.
     */
    private void setEventMoved(float startOffset, float baseLength, MarkersPosition markersPosition) {
        BroadcastCommands.EventMoved.send(
                this,
                startOffset + markersPosition.leftArm.first.x * baseLength,
                startOffset + markersPosition.leftArm.second.x * baseLength,
                startOffset + markersPosition.center.x * baseLength,
                startOffset + markersPosition.rightArm.first.x * baseLength,
                startOffset + markersPosition.rightArm.second.x * baseLength
        );
    }

    /**
     * colorIndex is an index into traceColorArray and also the level that picks the child
     * drawable.
     */
    private void setProgressDrawable(int colorIndex, String waveName) {
        ColorNameWive.set(TraceView.traceColorArray[colorIndex]);
        NameWive.set(waveName);
        ProgressBar pd_measurement = context.findViewById(R.id.pd_measurement);
        // A fresh drawable is loaded on each call; setLevel chooses the child, and getCurrent
        // returns that child for the bar.
        LevelListDrawable progressDrawable = (LevelListDrawable) context.getResources().getDrawable(R.drawable.progress_drawable);
        progressDrawable.setLevel(colorIndex);

        // The progress bar is looked up in the activity and may be absent from the current layout,
        // in which case only the name and color observables change.
        if (pd_measurement != null) {
            pd_measurement.setProgressDrawable(progressDrawable.getCurrent());
            pd_measurement.setProgress(0);
        }
    }

    /**
     * Selecting the mode that is already active switches the markers off.
     */
    private void toggleMarkersMode(TraceView.MarkersMode markersMode) {
        TraceView.MarkersMode currentMarkersMode = MarkersMode_2.get();
        MarkersMode_2.set(currentMarkersMode == markersMode ? TraceView.MarkersMode.NONE : markersMode);
    }

    /**
     * A null document resets the bindings and hides the title views; a non-null one rebuilds the
     * title or spinner through setSorDataTitle.
     */
    public void replaceCurrDocument(MeasResultsDocument document) {
        this.measDocument = document;
        isShowVscoutWarning = true;
        if (document != null) {
            boolean isLinkMap = document.getLinkMapDocument() != null;

            MeasResultsDoc.set(document);
            // When called from the constructor, any spinner position set here does not reach
            // sorSelectionObserver, because it is subscribed afterwards.
            setSorDataTitle(isLinkMap, document.isLinkMapVisible());

            CurrentSorDocumentHasModifications.set(document.isDirty());
        } else {
            MeasResultsDoc.set(null);
            MeasResultsDoc.notifyChanged();
            CurrentSorDocumentHasModifications.set(false);
            IsFewSorHandleTitle.set(View.GONE);
            IsLiveTextnameVisible.set(View.GONE);
        }

        CommonToolbarViewModel toolbar = AdditionalButtons.get();
        if (toolbar != null) {
            toolbar.updateCurrDocument(document);
        }

        if (document != null) {
            // The new Handler() binds to the calling thread's looper, so this must run on a looper
            // thread; after 100 ms autoSaveVeex reads the measDocument field, not this argument.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoSaveVeex();
                }
            }, 100);
        }
    }

    /**
     * Saves only when VEEX file naming is chosen, the document comes from the measurement scheme
     * and it has unsaved changes; context must be MainActivity for the cast.
     */
    private void autoSaveVeex() {
        FileNamingPrefUtils fileNamingPrefUtils = FileNamingPrefUtils.getInstance();
        boolean isVeexFileNamingStyle = fileNamingPrefUtils.getFileNamingStyle().equals(FileNamingPrefUtils.FileNamingStyle.VEEX);
        boolean isMeasureDataScheme = measDocument.getScheme().equals("com-selnovio-measurement");

        if (!isVeexFileNamingStyle || !isMeasureDataScheme || !measDocument.isDirty())
            return;

        ((MainActivity) context).documentOperationsHelper.autoSaveVeex(measDocument, new DocumentOperationsHelper.SavingResultCallback() {
            // A completed save clears the document's dirty flag and the panel's modification flag;
            // the other outcomes leave both as they are.
            @Override
            public void onSavingComplete(String newSavingFileUrl) {
                measDocument.setDirty(false);
                CurrentSorDocumentHasModifications.set(false);
            }

            @Override
            public void onNoSavingComplete() {
                //do nothing
            }

            @Override
            public void onCancel() {
                //do nothing
            }
        });
    }

    /**
     * Cases: no SORs and no link map does nothing; no SORs with a link map, or one SOR without a
     * link map, shows a single title; one SOR with a link map, or two or more SORs, shows the
     * spinner.
     */
    private void setSorDataTitle(boolean isLinkMap, boolean isCheckedVScout) {
        int countSorData = measDocument.getSizeSorDocumentList();

        if (countSorData <= 1 && (countSorData != 1 || !isLinkMap)) {
            if (countSorData == 1 || isLinkMap)
                setSorDataOneTitle();
        } else {
            setSorDataListTitle(isLinkMap, isCheckedVScout);
        }
    }

    /**
     * List mode hides the single name text and shows the spinner instead.
     */
    private void setSorDataListTitle(boolean isLinkMap, boolean isCheckedVScout) {
        IsLiveTextnameVisible.set(View.GONE);
        IsFewSorHandleTitle.set(View.VISIBLE);

        setSorHandleSpinner(measDocument, isLinkMap, isCheckedVScout);
    }

    /**
     * Rebuilds the link-map view inside the container; a container that is still empty on entry
     * asks the generator to scale the view.
     */
    private void setViewVScout(String linkMapData) {
        LinearLayout ll_linkmap_trace_panel_container = context.findViewById(R.id.ll_linkmap_trace_panel_container);
        if (ll_linkmap_trace_panel_container == null) return;
        try {
            boolean isNeedScaleViewVscout = false;
            if (ll_linkmap_trace_panel_container.getChildCount() == 0) {
                isNeedScaleViewVscout = true;
            }
            ((ScrollView) ll_linkmap_trace_panel_container.getParent()).scrollTo(0, 0);
            ll_linkmap_trace_panel_container.removeAllViews();

            // A null argument only scrolls the container to the top and clears it; clearTracePanel
            // uses this form.
            if (linkMapData == null) {
                return;
            }

            LinkMapViewGenerator linkMapViewGenerator = new LinkMapViewGenerator();
            View linkMapView = linkMapViewGenerator.generateLinkMapView(context, linkMapData, isNeedScaleViewVscout);

            ll_linkmap_trace_panel_container.addView(linkMapView);
        } catch (Exception e) {
            Toast.makeText(context, R.string.invalid_linkmap_data, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A single trace is always drawn with the first trace color, so the title uses index 0 as
     * well.
     */
    private void setSorDataOneTitle() {
        IsFewSorHandleTitle.set(View.GONE);
        IsLiveTextnameVisible.set(View.VISIBLE);
        TitleColor.set(TraceView.traceColorArray[0]);
        Title.set(measDocument != null ? measDocument.getCurrentSorDocument().getNameWithoutExtension() : "");
        ShowVscout.set(View.GONE);
    }

    /**
     * The position is read from the measDocument field rather than measDoc; isCheckedVScout
     * selects position 0, the link-map entry.
     */
    public void setSorHandleSpinner(MeasResultsDocument measDoc, boolean isLinkMap, boolean isCheckedVScout) {
        SorHandleItem.setAll(toStringViewModelArray(measDoc, isLinkMap));
        int position = measDocument.getCurrentPositionSorDocument();
        position = isLinkMap ? position + 1 : position;
        // Once the observer is subscribed, this set runs sorSelectionObserver and switches the
        // document.
        SorHandleSelectedPosition.set(isCheckedVScout ? 0 : position);
    }

    private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.ShowEvent.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                // The five-marker layer takes the event's markers; the two-marker layer puts one
                // marker at the event's left outer point and one at its left inner point, with the
                // center left at 0,0.
                int eventIndex = bundle.getInt("Index");

                DeleteEditEventVisibility.set(false);

                MarkersPosition markersPosition = eventToMarkersPos(eventIndex);
                FiveMarkerLayerMarkersPosition.set(markersPosition);
                TwoMarkersLayerMarkersPosition.set(new MarkersPosition(
                        Pair.create(markersPosition.leftArm.first, markersPosition.leftArm.first),
                        new PointF(0, 0),
                        Pair.create(markersPosition.leftArm.second, markersPosition.leftArm.second)
                ));
                // EventIndex is set last, after both marker layers have been updated.
                EventIndex.set(eventIndex);
            }
        }));

        subscriptions.add(BroadcastCommands.ShowFiveMarkers.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                MarkersMode_2.set(TraceView.MarkersMode.FIVE_MARKERS);
            }
        }));

        subscriptions.add(BroadcastCommands.ShowTwoMarkers.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                MarkersMode_2.set(TraceView.MarkersMode.TWO_MARKERS);
            }
        }));

        subscriptions.add(BroadcastCommands.EventEditingStarted.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                // Editing always shows the five-marker layer, because snapping and deletion work
                // on that layer.
                MarkersMode_2.set(TraceView.MarkersMode.FIVE_MARKERS);
                EventsEditingMode.set(true);
            }
        }));

        subscriptions.add(BroadcastCommands.EventEditingFinished.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                EventsEditingMode.set(false);
                DeleteEditEventVisibility.set(false);
            }
        }));

        subscriptions.add(BroadcastCommands.FileModified.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                // Setting the same document again refreshes the bindings before the document is
                // marked as modified.
                MeasResultsDoc.set(MeasResultsDoc.get());
                CurrentSorDocumentHasModifications.set(true);
            }
        }));

        subscriptions.add(BroadcastCommands.FileCommitedOrReverted.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                if (measDocument != null) {
                    boolean isLinkMap = measDocument.getLinkMapDocument() != null;
                    // The double negation reduces to isLinkMap && position == 0, meaning the link
                    // map is currently shown.
                    boolean isVScoutCheck = !(!isLinkMap || SorHandleSelectedPosition.get() != 0);

                    setSorDataTitle(isLinkMap, isVScoutCheck);

                    measDocument.setDirty(false);
                }
                AdditionalButtons.get().CurrentSorDocumentHasModifications.set(false);
            }
        }));

        subscriptions.add(BroadcastCommands.FileNameModified.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                if (measDocument != null) {
                    boolean isLinkMap = measDocument.getLinkMapDocument() != null;
                    boolean isVScoutCheck = !(!isLinkMap || SorHandleSelectedPosition.get() != 0);

                    setSorDataTitle(isLinkMap, isVScoutCheck);
                }
                // The broadcast name replaces whatever title setSorDataTitle has just set.
                Title.set(bundle.getString("Name"));
                TitleColor.set(TraceView.traceColorArray[0]);
            }
        }));

        subscriptions.add(BroadcastCommands.NewStartMeasurement.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                int typeMesurement = bundle.getInt("typeStartMeasurement");
                newStartMeasurement(typeMesurement);
            }
        }));

        // Bundle keys: isProgress toggles the bar and stop button, position is the trace-color
        // index and nameWave is the label; the work runs on the UI thread.
        subscriptions.add(BroadcastCommands.ProgressMeasurement.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                TracePanelViewModel.this.context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean isProgress = bundle.getBoolean("isProgress");
                        if (isProgress) {
                            int colorIndex = bundle.getInt("position");
                            String waveName = bundle.getString("nameWave");
                            IsVisibilityProgress.set(true);
                            ShowStopButton.set(true);

                            setProgressDrawable(colorIndex, waveName);
                        } else {
                            IsVisibilityProgress.set(false);
                            ShowStopButton.set(false);
                            NameWive.set("");
                        }
                    }
                });
            }
        }));

        subscriptions.add(BroadcastCommands.ProgressMeasurementOls.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                boolean isProgress = bundle.getBoolean("isProgress");

                if (isProgress) {
                    ShowStopButton.set(true);
                } else {
                    ShowStopButton.set(false);
                    NameWive.set("");
                    // Ending the OLS measurement also clears the wavelength text set by
                    // SetWavelengthMeasurementOls.
                    ShowOlsWavelengthText.set(false);
                    OlsWavelengthText.set("");
                }
            }
        }));

        subscriptions.add(BroadcastCommands.SetWavelengthMeasurementOls.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                String wavelength = bundle.getString("wavelength");
                ShowOlsWavelengthText.set(true);
                OlsWavelengthText.set(wavelength + " " + context.getString(R.string.laser_on));
            }
        }));

        // Live mode hides the save button and name text and shows live progress; isStop restores
        // them.
        subscriptions.add(BroadcastCommands.ProgressMeasurementLive.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                TracePanelViewModel.this.context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isStop = bundle.getBoolean("isStop");
                        if (!isStop) {
                            String title = bundle.getString("title");
                            LiveWiveName.set(title);
                            IsLiveSaveVisible.set(View.GONE);
                            IsLiveTextnameVisible.set(View.GONE);
                            IsLiveProgressVisible.set(View.VISIBLE);
                            ShowStopButton.set(true);
                        } else {
                            IsLiveSaveVisible.set(View.VISIBLE);
                            IsLiveTextnameVisible.set(View.VISIBLE);
                            IsLiveProgressVisible.set(View.GONE);
                            LiveWiveName.set("");
                            ShowStopButton.set(false);
                        }
                    }
                });

            }
        }));

        subscriptions.add(BroadcastCommands.ClearTraceView.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                // An empty document or a document with no SORs is left as it is.
                if (measDocument != null && measDocument.getSizeSorDocumentList() != 0) {
                    clearTracePanel();
                }
            }
        }));

        subscriptions.add(BroadcastCommands.HideMarkers.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                MarkersMode_2.set(TraceView.MarkersMode.NONE);
                DeleteEditEventVisibility.set(false);
            }
        }));

        subscriptions.add(BroadcastCommands.MeasurementUpdateControl.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                // Restores the bar color from the current ColorNameWive by finding its index in
                // traceColorArray; if no entry matches, the drawable keeps its default level.
                // Unlike setProgressDrawable, progress is not reset.
                ProgressBar pd_measurement = context.findViewById(R.id.pd_measurement);
                if (pd_measurement == null) return;
                LevelListDrawable progressDrawable = (LevelListDrawable) ContextCompat.getDrawable(context, R.drawable.progress_drawable);
                if (ColorNameWive.get() != null) {
                    for (int i = 0; i < TraceView.traceColorArray.length; i++) {
                        if (TraceView.traceColorArray[i] == ColorNameWive.get()) {
                            progressDrawable.setLevel(i);
                            break;
                        }
                    }
                }
                pd_measurement.setProgressDrawable(progressDrawable.getCurrent());
            }
        }));

        subscriptions.add(BroadcastCommands.VeexFileSwitch.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                String url = bundle.getString("Url");
                // The link map takes spinner slot 0, so SOR matches are offset by one when it
                // exists.
                int correction = 0;

                if (measDocument.getLinkMapDocument() != null) {
                    if (measDocument.getLinkMapDocument().getLocator().toStringWithIds().equals(url)) {
                        SorHandleSelectedPosition.set(0);
                    }
                    correction = 1;
                }

                int countSorDocuments = measDocument.getSizeSorDocumentList();

                for (int i = 0; i < countSorDocuments; i++) {
                    String urlSor = measDocument.getSorDocummentByIndex(i).getLocator().toStringWithIds();
                    // Every match sets the position and runs the selection observer; if several
                    // SORs share the URL, the last one stays selected.
                    if (urlSor.equals(url)) {
                        SorHandleSelectedPosition.set(i + correction);
                    }
                }
            }
        }));

    }

    public static class SpinnerViewModel {
        public final StringObservable Value = new StringObservable();
        public final IntegerObservable Color = new IntegerObservable();
        public final IntegerObservable Icon = new IntegerObservable();

        public SpinnerViewModel(String value, int traceColor, boolean isLinkMap) {
            Value.set(value);
            Color.set(traceColor);
            // The icon tells link-map entries apart from trace entries in the spinner.
            Icon.set(isLinkMap ? R.drawable.file_list_lmap : R.drawable.file_list_trace);
        }
    }

    /**
     * A dirty document goes through the save prompt first; otherwise the panel is cleared (if a
     * document exists) and the start is cleared to proceed with the same type.
     */
    public void newStartMeasurement(int typeStartMeasurement) {
        if (measDocument != null && measDocument.isDirty()) {
            startAlertDialogSave(typeStartMeasurement);
        } else {
            if (measDocument != null)
                clearTracePanel();
            BroadcastCommands.ResolutionStartMeasurement.send(this, typeStartMeasurement);
        }
    }

    /**
     * Saving and declining to save both clear the panel and let the measurement start; cancelling
     * sends -1 as the type instead.
     */
    public void startAlertDialogSave(int typeStartMeasurement) {

        ((MainActivity) context).documentOperationsHelper.saveFilesSorLocally(measDocument, new DocumentOperationsHelper.SavingResultCallback() {
            @Override
            public void onSavingComplete(String newSavingFileUrl) {
                clearTracePanel();
                BroadcastCommands.ResolutionStartMeasurement.send(TracePanelViewModel.this, typeStartMeasurement);
            }

            @Override
            public void onNoSavingComplete() {
                clearTracePanel();
                BroadcastCommands.ResolutionStartMeasurement.send(TracePanelViewModel.this, typeStartMeasurement);
            }

            @Override
            public void onCancel() {
                BroadcastCommands.ResolutionStartMeasurement.send(TracePanelViewModel.this, -1);
            }
        });
    }

    /**
     * Clears the application's current document, then resets every binding through
     * replaceCurrDocument(null), empties the link-map container and clears the toolbar's SOR data.
     */
    private void clearTracePanel() {
        Application.current().getDocumentsList().setCurrentDocument(null);
        measDocument = null;
        replaceCurrDocument(measDocument);
        ShowVscout.set(View.GONE);
        Title.set("");
        setViewVScout(null);
        AdditionalButtons.get().clearSorDataFromDocument(measDocument);
    }

    /**
     * Normalizes to the trace's 0..1 space: x = (length - minLength) / lengthRange and y =
     * (maxLevel - level) / levelRange, e.g. lengths 0..20 put 5 at x 0.25, and levels -10..30 put
     * 20 at y 0.25, higher levels nearer the top.
     */
    private MarkersPosition eventToMarkersPos(int eventIndex) {
        SorHandle sorHandle = measDocument.getCurrentSorDocument().getSorHandle();
        double minLength = SorInfo.getMinLength(sorHandle);
        double lengthRange = SorInfo.getMaxLength(sorHandle) - minLength;
        double minLevel = SorInfo.getMinLevel(sorHandle);
        double maxLevel = SorInfo.getMaxLevel(sorHandle);
        double levelRange = maxLevel - minLevel;

        // The four arm points come from the event's markers; the center uses the event distance
        // instead.
        SorInfo.EventMarkers eventMarkers = SorInfo.getEventMarkers(sorHandle, eventIndex);
        PointF leftOuter = new PointF(
                (float) ((eventMarkers.getLeftOuter() - minLength) / lengthRange),
                (float) ((maxLevel - SorInfo.lengthToLevel(sorHandle, eventMarkers.getLeftOuter())) / levelRange)
        );
        PointF leftInner = new PointF(
                (float) ((eventMarkers.getLeftInner() - minLength) / lengthRange),
                (float) ((maxLevel - SorInfo.lengthToLevel(sorHandle, eventMarkers.getLeftInner())) / levelRange)
        );
        double eventDistance = SorInfo.getEventDistance(sorHandle, eventIndex);
        float centerLength = (float) ((eventDistance - minLength) / lengthRange);
        PointF center = new PointF(
                centerLength,
                (float) ((maxLevel - SorInfo.lengthToLevel(sorHandle, eventDistance)) / levelRange)
        );
        PointF rightInner = new PointF(
                (float) ((eventMarkers.getRightInner() - minLength) / lengthRange),
                (float) ((maxLevel - SorInfo.lengthToLevel(sorHandle, eventMarkers.getRightInner())) / levelRange)
        );
        PointF rightOuter = new PointF(
                (float) ((eventMarkers.getRightOuter() - minLength) / lengthRange),
                (float) ((maxLevel - SorInfo.lengthToLevel(sorHandle, eventMarkers.getRightOuter())) / levelRange)
        );
        return new MarkersPosition(
                Pair.create(leftOuter, leftInner),
                center,
                Pair.create(rightInner, rightOuter)
        );
    }
}
