/*
 * Backs the events panel of a measured trace: a short list of trace totals and a list that
 * interleaves section rows with event rows, both read from the current document's SOR handle. Rows
 * are built by the static builders, which also refill the application-wide eventViewModelList, and
 * the panel copies that shared list into Events when it refreshes. Commands and broadcast
 * subscriptions connect the list to the plot. Selecting a row sends marker broadcasts, and in
 * list-editing mode dragged markers are kept on the row until Apply writes them into the SOR data.
 * Threshold checks colour failing rows and raise SetGeneralFailEventsPanel, which switches the
 * pass/fail banner to the fail state.
 */
package com.selnovio.fiberizer.viewmodels;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.document.SorDocument;
import com.selnovio.fiberizer.events.EventPosition;
import com.selnovio.fiberizer.storage.models.AnalysisThreshold;
import com.selnovio.fiberizer.threshold.EventThreshold;
import com.selnovio.fiberizer.threshold.ThresholdsContainer;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.sor.SorParameter;
import com.selnovio.sor.SorParameterProvider;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.Observable;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

import java.util.ArrayList;
import java.util.List;

public class EventsPanelViewModel implements Backable {

    /**
     * The order matters: buildInfosArray compares each parameter with infoParameters[0], [1] and
     * [2] to decide whether to check fiber length, total ORL or total loss.
     */
    private static SorParameterProvider.Parameter[] infoParameters = new SorParameterProvider.Parameter[] {
        SorParameterProvider.Parameter.TRACE_LENGTH,
        SorParameterProvider.Parameter.TRACE_ORL,
        SorParameterProvider.Parameter.TRACE_LOSS
    };

    //region Properties
    public final Observable<MeasResultsDocument> MeasResultsDoc = new Observable<MeasResultsDocument>(
            MeasResultsDocument.class);
    /**
     * Holds the three trace-total rows produced by buildInfosArray; it is cleared and refilled on
     * every refresh rather than updated in place.
     */
    public final ArrayListObservable<NameValueListItemViewModel> InfoEntries = new ArrayListObservable<NameValueListItemViewModel>(
            NameValueListItemViewModel.class);
    /**
     * Rows appear in trace order, and a section row carries the same SOR index as the event that
     * follows it. EventIndex is a position in this list, not an SOR event index, so the two must
     * not be mixed.
     */
    public final ArrayListObservable<EventViewModel> Events = new ArrayListObservable<EventViewModel>(EventViewModel.class);
    //endregion

    //region Binding Properties
    public final IntegerObservable EventIndex = new IntegerObservable(-1);
    /**
     * NavigatingModeActive and ListEditingModeActive are set through switchNavigatingMode, which
     * leaves exactly one of them true; back() uses them to decide what Back does.
     */
    public final BooleanObservable NavigatingModeActive = new BooleanObservable(true);
    public final BooleanObservable ListEditingModeActive = new BooleanObservable(false);
    public final StringObservable PassFailThresholdText = new StringObservable();
    /**
     * Holds a colour resource id, not a colour value. Refresh paths reset it to green before rows
     * are rebuilt, and setGeralFailEvent turns it to the fail colour.
     */
    public final IntegerObservable PassFailThresholdBackround  = new IntegerObservable(R.color.progress_horizontal_11);

    /**
     * The four edit-button flags below are always set together by visibilityEditEventMode, in the
     * order apply, new, undo, delete.
     */
    public final BooleanObservable PassFailThresholdVisibility = new BooleanObservable(false);
    public final BooleanObservable ApplyEventVisibility = new BooleanObservable(false);
    public final BooleanObservable NewEventVisibility = new BooleanObservable(false);
    public final BooleanObservable UndoEventVisibility = new BooleanObservable(false);
    public final BooleanObservable DeleteEventVisibility = new BooleanObservable(false);

    /**
     * Expects the tapped EventViewModel as the first binding argument; a call with no arguments
     * does nothing.
     */
    public final Command ShowEvent_2 = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            if (args.length > 0) {
                EventViewModel evto = (EventViewModel) args[0];

                showEventOnPlot(evto);
            }
        }
    };
    public final Command GoBack_2 = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            goBack();
        }
    };
    /**
     * Entering editing mode clears the selection (EventIndex -1). showEventOnPlot(null) only
     * deselects every row and sends no marker broadcast, so HideMarkers is sent explicitly
     * afterwards.
     */
    public final Command GoToListEditingMode = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            BroadcastCommands.EventEditingStarted.send(this);
            switchNavigatingMode(NavigatingMode.ListEditingMode);
            EventIndex.set(-1);

            showEventOnPlot(null);
            BroadcastCommands.HideMarkers.send(this);
        }
    };

    /**
     * Asks for confirmation, then runs a new automatic analysis on the current trace, replacing
     * all of its events.
     */
    public final Command SetAnalysisOpenEvent = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(R.string.analyze_trace_agian);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    SorDocument sorDocument = MeasResultsDoc.get().getCurrentSorDocument();
                    ThresholdsContainer thresholdContainer = Application.current().getThresholdsContainer();
                    // The banner is reset to green before the rows are rebuilt. Any failing row
                    // rebuilt below broadcasts SetGeneralFailEventsPanel, which switches it back
                    // to the fail colour.
                    PassFailThresholdVisibility.set(thresholdContainer.isEnable());
                    PassFailThresholdBackround.set(R.color.green_text_color);

                    SorHandle sorHandle = sorDocument.getSorHandle();
                    // Thresholds from the stored analysis settings must be on the handle before
                    // measureAutoData, because the analysis runs on that handle.
                    setAnalysisThresholds(sorHandle);
                    OtdrMeasEngine.measureAutoData(sorHandle);
                    // Rebuilding refills the shared eventViewModelList, and replaceEventPanel then
                    // copies that list into Events and refreshes the totals, so the two calls must
                    // run in this order.
                    buildEventsViewModels(sorHandle);
                    replaceEventPanel();
                    BroadcastCommands.ChangeEventMarkers.send(this);
                    sorDocument.setDirty(true);
                }
            });

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                }
            });
            builder.create().show();
        }
    };

    public final Command CancelListEditingAndGoBack = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            cancelListEditingAndGoBack();
        }
    };

    public final Command UndoEventModifications = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // The SOR data is left untouched here. The selected row is shown again and only the
            // delete button stays visible.
            EventViewModel evto = getSelectedEventViewModel();
            if (evto == null)
                return;
            showEventOnPlot(evto);
            visibilityEditEventMode(false, false, false, true);
         }
    };

    /**
     * Removes the selected event from the SOR data by its SOR index. The list is then rebuilt,
     * both marker broadcasts are sent, and every edit button is hidden.
     */
    public final Command DeleteEventModifications = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            SorDocument sorDocument = MeasResultsDoc.get().getCurrentSorDocument();
            EventViewModel evto = getSelectedEventViewModel();
            if (evto == null)
                return;
            SorInfo.deleteEvent(sorDocument.getSorHandle(), evto.getIndex());
            // rebuildEventPanel reads the SOR data again after the deletion; replaceEventPanel
            // then recomputes the totals rows and copies the same shared list into Events.
            rebuildEventPanel();
            replaceEventPanel();

            BroadcastCommands.ChangeEventMarkers.send(this);
            BroadcastCommands.HideMarkers.send(this);

            visibilityEditEventMode(false, false, false, false);
            sorDocument.setDirty(true);

        }
    };

    /**
     * Commits the marker positions dragged onto the selected row into the SOR data, rebuilds the
     * list and selects the same event again.
     */
    public final Command ApplyEventModifications = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            SorHandle sorHandle = MeasResultsDoc.get().getCurrentSorDocument().getSorHandle();
            EventViewModel evto = getSelectedEventViewModel();
            if (evto == null)
                return;
            EventPosition eventLocation = evto.getEventPositionCurrent();
            setEventPosition(evto.getIndex(), sorHandle, eventLocation);
            // The SOR index is read from the old row object; the rebuild below replaces every row,
            // so setSelectedItem has to find the event again by that index.
            int index = evto.getIndex();

            List<EventViewModel> listeview = rebuildEventPanel();
            setSelectedItem(listeview, index);           
        }
    };

     /**
      * Duplicates the selected event in the SOR data at the row's current dragged position, then
      * rebuilds the list and selects the new copy.
      */
     public final Command AddNewEventModifications = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
             SorHandle sorHandle = MeasResultsDoc.get().getCurrentSorDocument().getSorHandle();
             EventViewModel evto = getSelectedEventViewModel();
             if (evto == null)
                 return;
             EventPosition eventLocation = evto.getEventPositionCurrent();
             // copyEvent returns the SOR index of the new event, and setSelectedItem uses that
             // index to select the copy after the rebuild.
             int index = SorInfo.copyEvent(sorHandle, evto.getIndex(), eventLocation.leftArmOuter,
                                                                       eventLocation.leftArmInner,
                                                                       eventLocation.center,
                                                                       eventLocation.rightArmInner,
                                                                       eventLocation.rightArmOuter);

             List<EventViewModel> listeview = rebuildEventPanel();
             setSelectedItem(listeview, index);
         }
     };

    //endregion

    //region Privates

    private Subscriptions subscriptions = new Subscriptions();

    //endregion

    public EventsPanelViewModel(MeasResultsDocument measResultDocument) {
        // A null document is rejected here, so the null check inside setSorHandle is never reached
        // from this constructor.
        ExceptionsUtils.throwIfArgumentIsNull(measResultDocument, "measResultDocument");

        ThresholdsContainer thresholdContainer = Application.current().getThresholdsContainer();
        PassFailThresholdVisibility.set(thresholdContainer.isEnable());

        // Fills Events from the shared eventViewModelList, which it does not rebuild; the panel
        // starts empty unless that list was built before.
        setSorHandle(measResultDocument);
        subscribeToBroadcastCommands();

        // The panel starts in navigating mode, and this broadcast announces to other listeners
        // that no editing is in progress.
        BroadcastCommands.EventEditingFinished.send(this);
    }

    //region Private Methods

    private void visibilityEditEventMode(boolean applyEvent, boolean newEv, boolean undoEv, boolean deleteEv)
    {
        ApplyEventVisibility.set(applyEvent);
        NewEventVisibility.set(newEv);
        UndoEventVisibility.set(undoEv);
        DeleteEventVisibility.set(deleteEv);
    }

    /**
     * A null row only clears the selection. An event row asks the plot for five markers and a
     * section row for two. In editing mode the delete button is shown for events only.
     */
    private void showEventOnPlot(EventViewModel evto)
    {
        selectSingleEvent(evto);
        if (evto != null) {
            BroadcastCommands.ShowEvent.send(this, evto.getIndex());
            if (evto.isEvent()) {
                BroadcastCommands.ShowFiveMarkers.send(this);
                if (ListEditingModeActive.get())
                    visibilityEditEventMode(false, false, false, true);
             } else {
                 BroadcastCommands.ShowTwoMarkers.send(this);

                if (ListEditingModeActive.get())
                    visibilityEditEventMode(false, false, false, false);
            }
        }
    }

    /**
     * Works on a copy of Events so the live list is not changed. remove drops the given row, so
     * every other row is deselected and only that row is selected; with null, all rows are
     * deselected.
     */
    private void selectSingleEvent(EventViewModel evto) {
        List<EventViewModel> copiedEventViewsModel = new ArrayList<EventViewModel>(Events);
        copiedEventViewsModel.remove(evto);

        for (EventViewModel copiedEvto : copiedEventViewsModel)
            AndroidBindingUtils.setIfDiffers(copiedEvto.Selected, false);

        if (evto != null)
            AndroidBindingUtils.setIfDiffers(evto.Selected, true);
    }

    private void goBack() {
        BroadcastCommands.GoBack.send(this);
    }

    /**
     * Copies splice loss, reflectance and fiber-end thresholds from the stored analysis settings
     * into the SOR handle, which the next automatic analysis reads.
     */
    private void setAnalysisThresholds(SorHandle sorHandle) {
        AnalysisThreshold analysisThresholds = Application.current().getAnalysisThresholdsContainer().getAnalysisThreshold();
        SorInfo.setEventLossThreshold(sorHandle, analysisThresholds.getSpliceLoss());
        SorInfo.setReflectanceThreshold(sorHandle, analysisThresholds.getReflectance());
        SorInfo.setEndOfFiberThreshold(sorHandle, analysisThresholds.getFiberEnd());
    }

    /**
     * Writes each event row's original position back into the SOR data, undoing every drag and
     * Apply made in this editing session. It then reloads Events from the shared list and returns
     * to navigating mode; it sends no GoBack broadcast itself.
     */
    public void cancelListEditingAndGoBack() {
        SorHandle sorHandle = MeasResultsDoc.get().getCurrentSorDocument().getSorHandle();

        for (EventViewModel eventViewModel : Events) {
            if (eventViewModel.isEvent())
                setEventPosition(eventViewModel.getIndex(), sorHandle, eventViewModel.getOriginalEventPosition());
        }

        Events.clear();
        Events.addAll(Application.current().eventViewModelList);
        BroadcastCommands.EventEditingFinished.send(this);

        switchNavigatingMode(NavigatingMode.NavigatingMode);
    }

    /**
     * EventIndex is a position in Events, so the result may be a section row. A value of -1 means
     * no selection and returns null; any other value must be within the list.
     */
    private EventViewModel getSelectedEventViewModel() {
        if (EventIndex.get() == -1)
            return null;
        return Events.get(EventIndex.get());
    }

    /**
     * Rebuilds all rows from the SOR data and replaces Events with them. The returned list is the
     * shared eventViewModelList, so it holds the same row objects as Events.
     */
    private List<EventViewModel> rebuildEventPanel() {
        SorHandle sorHandle = MeasResultsDoc.get().getCurrentSorDocument().getSorHandle();
        ThresholdsContainer thresholdContainer = Application.current().getThresholdsContainer();
        PassFailThresholdVisibility.set(thresholdContainer.isEnable());
        PassFailThresholdBackround.set(R.color.green_text_color);
        List<EventViewModel> listeview = buildEventsViewModels(sorHandle);
        Events.clear();
        Events.addAll(listeview);
        
        return listeview;
    }

    /**
     * The match only considers event rows, because a section row has the same SOR index as the
     * event after it. For example, with rows [E0, S1, E1, S2, E2] and indexEvent 1, EventIndex
     * becomes 2 and E1 is selected.
     */
    private void setSelectedItem(List<EventViewModel> listeview, int indexEvent)
    {
         SorDocument sorDocument = MeasResultsDoc.get().getCurrentSorDocument();
         for (int i = 0; i < listeview.size(); i++) {
            EventViewModel eventViewModel = listeview.get(i);
            if (eventViewModel.isEvent()) {
                if (indexEvent == eventViewModel.getIndex()) {
                    AndroidBindingUtils.setIfDiffers(eventViewModel.Selected, true);
                    EventIndex.set(i);
                }
                else
                    AndroidBindingUtils.setIfDiffers(eventViewModel.Selected, false);
            }
         }

         if (ListEditingModeActive.get())
             visibilityEditEventMode(false, false, false, true);

         // Selecting after an apply or copy also marks the document dirty and tells the plot to
         // redraw its markers and to show the event by its SOR index.
         BroadcastCommands.ChangeEventMarkers.send(this);
         sorDocument.setDirty(true);

         BroadcastCommands.ShowEvent.send(this, indexEvent);

    }

    /**
     * Reformats every row in place after the length unit changes, without rebuilding rows from the
     * SOR data.
     */
    public void updateUnitOfLength()
    {
        SorHandle sorHandle = MeasResultsDoc.get().getCurrentSorDocument().getSorHandle();

        InfoEntries.clear();
        InfoEntries.addAll(buildInfosArray(sorHandle));
        List<EventViewModel> listeview = Application.current().eventViewModelList;
        PassFailThresholdBackround.set(R.color.green_text_color);
        // The banner text and colour are reset to the second status_scope entry and green first,
        // because updating a failing row broadcasts SetGeneralFailEventsPanel, which sets the fail
        // state again.
        PassFailThresholdText.set(Application.current().getBaseContext().getResources().getStringArray(R.array.status_scope)[1]);
        // Walks the shared eventViewModelList rather than Events; each row is updated as an event
        // or a section by isEvent.
        for (int i = 0; i < listeview.size(); i++ ) {
            EventViewModel evto = listeview.get(i);
            if (listeview.get(i).isEvent())
                updateEventViewModel(sorHandle, evto);
            else
                updateSectionViewModel(sorHandle, evto);
        }
    }

    /**
     * The subscriptions are weak, so they are kept in the subscriptions field for as long as this
     * view model lives.
     */
    private void subscribeToBroadcastCommands() {

        subscriptions.add(BroadcastCommands.EventMoved.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object sender, Bundle data) {
                // Drag updates only apply in list-editing mode. EventIndex is used as a list
                // position without a -1 check, so a row must already be selected when markers
                // move.
                int index = EventIndex.get();
                if (ListEditingModeActive.get())
                {
                    SorDocument sorDocument = MeasResultsDoc.get().getCurrentSorDocument();
                    EventViewModel evto = Events.get(index);
                    // Before moving, the row records the position currently stored in the SOR
                    // data, which changes only when Apply runs.
                    evto.setEventPositionBeforeMoving(getEventPosition(Events.get(index).getIndex(), sorDocument.getSorHandle()));
                    evto.setInMovement(true);
                    // Any drag shows all four edit buttons, so the apply check below is always
                    // true here. The five bundle floats then become the row's current position.
                    visibilityEditEventMode(true, true, true, true);
                    if (ApplyEventVisibility.get())
                        moveCurrentEvent(Events.get(index), data.getFloat("LeftArmOuter"),
                                                                    data.getFloat("LeftArmInner"),
                                                                    data.getFloat("Center"),
                                                                    data.getFloat("RightArmInner"),
                                                                    data.getFloat("RightArmOuter"));
                }
            }
        }));

        subscriptions.add(BroadcastCommands.ReplaceEventPanel.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object sender, Bundle data) {

                replaceEventPanel();
            }
        }));
        // Maps an SOR event index chosen on the plot to its position in the list, matching event
        // rows only. When no event row matches, the selection is cleared and markers are hidden.
        subscriptions.add(BroadcastCommands.CheckedEventInPanel.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object sender, Bundle data) {
                int indexEvent = data.getInt("EventIndex");
               List<EventViewModel> copiedEventViewsModel = new ArrayList<EventViewModel>(Events);
               boolean noneEvent = true;

                for (int i = 0; i < copiedEventViewsModel.size(); i++ ) {
                    EventViewModel evto = copiedEventViewsModel.get(i);
                    if (evto.isEvent()) {
                        if (indexEvent == evto.getIndex()) {
                            EventIndex.set(i);
                            showEventOnPlot(evto);
                            noneEvent = false;
                         }
                    }
                 }

                if (noneEvent) {
                    EventIndex.set(-1);
                    showEventOnPlot(null);
                    BroadcastCommands.HideMarkers.send(this);
                }
            }
        }));

        subscriptions.add(BroadcastCommands.SetGeneralFailEventsPanel.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object sender, Bundle data) {

                setGeralFailEvent();
            }
        }));

    }

    /**
     * A row with SOR index -1 is left unchanged.
     */
    private void moveCurrentEvent(EventViewModel evto, float left_arm_outer, float left_arm_inner, float center, float right_arm_inner, float right_arm_outer)
    {
        if (evto.getIndex() != -1) {
            evto.setCurrentEventPosition(new EventPosition(left_arm_outer,
                                                                         left_arm_inner,
                                                                         center,
                                                                         right_arm_inner,
                                                                         right_arm_outer));
        }
    }

    /**
     * Both flags are cleared before the requested one is set, so the two modes can never be active
     * together.
     */
    private void switchNavigatingMode(NavigatingMode navigatingMode) {
        AndroidBindingUtils.setIfDiffers(NavigatingModeActive, false);
        AndroidBindingUtils.setIfDiffers(ListEditingModeActive, false);

        switch (navigatingMode) {
            case NavigatingMode:
                NavigatingModeActive.set(true);
                break;
            case ListEditingMode:
                ListEditingModeActive.set(true);
                break;
        }
    }

    /**
     * Returns true when Back was handled: navigating mode sends GoBack, and editing mode discards
     * the edits. If neither flag is set, the caller handles Back.
     */
    @Override
    public boolean back() {
        if (NavigatingModeActive.get()) {
            goBack();
        } else if (ListEditingModeActive.get()) {
            cancelListEditingAndGoBack();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Stores the document, builds the totals rows and copies the shared cached rows into Events;
     * Events stays empty if that cache is empty.
     */
    private void setSorHandle(MeasResultsDocument measResultDocument) {

        if (measResultDocument == null)
            return;
        this.MeasResultsDoc.set(measResultDocument);
        SorHandle sorHandle = this.MeasResultsDoc.get().getCurrentSorDocument().getSorHandle();

        InfoEntries.clear();
        InfoEntries.addAll(buildInfosArray(sorHandle));

        Events.clear();
        if (Application.current().eventViewModelList.size() != 0)
            Events.addAll(Application.current().eventViewModelList);
    }

    /**
     * Returns early when the current SOR handle is null, leaving the panel as it was. Otherwise it
     * refreshes the totals, copies the shared rows into Events and reapplies the threshold banner
     * visibility.
     */
    public void replaceEventPanel() {
        SorDocument sorDocument = MeasResultsDoc.get().getCurrentSorDocument();
        SorHandle sorHandle = sorDocument.getSorHandle();
        if (sorHandle == null) {
            return;
        }
        InfoEntries.clear();
        InfoEntries.addAll(buildInfosArray(sorHandle));
        Events.clear();
        if (Application.current().eventViewModelList.size() != 0)
            Events.addAll(Application.current().eventViewModelList);

        ThresholdsContainer thresholdContainer = Application.current().getThresholdsContainer();
        PassFailThresholdVisibility.set(thresholdContainer.isEnable());
    }

    /**
     * Switches the pass/fail banner to the third status_scope entry and the fail colour. It has no
     * matching reset; refresh paths set the green colour themselves.
     */
    private void setGeralFailEvent()
    {
        PassFailThresholdText.set(Application.current().getBaseContext().getResources().getStringArray(R.array.status_scope)[2]);
        PassFailThresholdBackround.set(R.color.progress_horizontal_7);
    }

    /**
     * Builds one row for each of trace length, ORL and loss. When thresholds are found for the
     * trace, rows that fail them use the fail colour and switch the banner to fail.
     */
    private ArrayList<NameValueListItemViewModel> buildInfosArray(SorHandle sorHandle) {

        SorParameterProvider sorInfoProvider = new SorParameterProvider(sorHandle, Application.current(),
                Application.current().getUnitFormatter());
        ArrayList<NameValueListItemViewModel> infos = new ArrayList<NameValueListItemViewModel>(infoParameters.length);

        Context context = Application.current();

        Pair<Boolean, EventThreshold> thresholded = EventThreshold.findThresholdsFromSorData(Application.current().getThresholdsContainer(), sorHandle);

        int totalEvents = SorInfo.getEventsCount(sorHandle);
        // With fewer than two events there are no totals to show, so the three rows get labels and
        // empty values, and no threshold check runs.
        if (totalEvents < 2) {
            infos.add(new NameValueListItemViewModel(context.getString(R.string.trace_length), "", R.color.list_background_color) );
            infos.add(new NameValueListItemViewModel(context.getString(R.string.trace_orl), "", R.color.list_background_color) );
            infos.add(new NameValueListItemViewModel(context.getString(R.string.trace_loss), "", R.color.list_background_color) );
            return infos;
        }

        for (SorParameterProvider.Parameter parameter : infoParameters) {
            SorParameter sorParameter = sorInfoProvider.getParameter(parameter);
            // This starting colour never survives. The length branch sets either the fail or the
            // normal colour for every parameter, and a trace without thresholds gets the normal
            // colour.
            int color_item = R.color.list_background_color_fail;
            if (thresholded.first) {
                EventThreshold evth = thresholded.second;

                if ((infoParameters[0] == parameter) && (!evth.checkFiberLength(SorInfo.getLength(sorHandle)))) {
                    setGeralFailEvent();
                    color_item = R.color.list_background_color_fail;
                } else
                    color_item = R.color.list_background_color;

                if ((infoParameters[1] == parameter) && (!evth.checkTotalOrl(SorInfo.getOrl(sorHandle)))) {
                    setGeralFailEvent();
                    color_item = R.color.list_background_color_fail;
                }

                if ((infoParameters[2] == parameter) && (!evth.checkTotalLoss(SorInfo.getLoss(sorHandle)))) {
                    setGeralFailEvent();
                    color_item = R.color.list_background_color_fail;
                }
            }
            else
                color_item = R.color.list_background_color;

            // The unit is appended after a space when present; for example, a value of 12.5 with
            // unit dB gives "12.5 dB".
            String value = sorParameter.value + (sorParameter.unit == null ? "" : " " + sorParameter.unit);
            // A loss of -Double.MAX_VALUE is shown as an empty value instead of a formatted
            // number.
            if ((infoParameters[2] == parameter) && (SorInfo.getLoss(sorHandle) == -Double.MAX_VALUE))
                infos.add(new NameValueListItemViewModel(sorParameter.name, "", color_item) );
            else
                infos.add(new NameValueListItemViewModel(sorParameter.name, value, color_item) );
        }

        return infos;
    }

    //endregion

    //region Static Methods

    public static List<EventViewModel> buildEventsViewModels(SorHandle sorHandle) {

        int count = SorInfo.getEventsCount(sorHandle);
        List<EventViewModel> events = new ArrayList<EventViewModel>(count);
        int i = 0;
        int currentEventNumber = 0;
        int currentMergeEvent = 0;
        while (i < count) {
            if (!SorInfo.getMergeEvent(sorHandle, i)) {
                if ((i == 0) && (!(SorInfo.getSectionDistance(sorHandle, 0) == 0))) {
                    events.add(buildSectionViewModel(sorHandle,
                                                                       i, Pair.create(currentEventNumber, Integer.valueOf(0))));
                }
                if (i != 0) {
                    events.add(buildSectionViewModel(sorHandle, i, Pair.create(currentEventNumber, Integer.valueOf(0))));
                }
                events.add(buildEventViewModel(sorHandle, i, Pair.create(currentEventNumber, Integer.valueOf(0))));
                currentEventNumber++;
                currentMergeEvent = 1;
            } else {
                events.add(buildEventViewModel(sorHandle, i, Pair.create(currentEventNumber - 1, currentMergeEvent)));
                currentMergeEvent++;
            }
            i++;
        }

        // The shared eventViewModelList is replaced and returned, so every caller receives that
        // same list object.
        Application.current().eventViewModelList.clear();
        Application.current().eventViewModelList.addAll(events);

        return Application.current().eventViewModelList;
    }

    /**
     * The centre comes from the event distance and the four arms from the event markers, each
     * narrowed from double to float.
     */
    private static EventPosition getEventPosition(int index, SorHandle sorHandle) {
        float pointEvt = (float)SorInfo.getEventDistance(sorHandle, index);
        SorInfo.EventMarkers eventMarkers = SorInfo.getEventMarkers(sorHandle, index);
        return new EventPosition((float)eventMarkers.getLeftOuter(),
                                                 (float)eventMarkers.getLeftInner(),
                                                 pointEvt,
                                                 (float)eventMarkers.getRightInner(),
                                                 (float)eventMarkers.getRightOuter());
    }

    /**
     * Writes all five positions back together; the order of the arguments must match
     * EventPosition's fields.
     */
    private static void setEventPosition(int index, SorHandle sorHandle, EventPosition eventLocation) {
        SorInfo.setEventDistanceAndMarkers(sorHandle, index,
                                                               eventLocation.leftArmOuter,
                                                               eventLocation.leftArmInner,
                                                               eventLocation.center,
                                                               eventLocation.rightArmInner,
                                                               eventLocation.rightArmOuter);       
    }

    /**
     * The span end is counted from the last event. With 6 events, span begin 1 and span end 1,
     * endSpan is 6-1-1=4. Index 1 returns the begin include-loss flag, index 4 the end flag, 2 and
     * 3 return true, and 0 and 5 return false. If begin and end coincide, the begin flag is used.
     */
    private static boolean isIncludeSpanIndex(SorHandle sorHandle, int index)
    {
        int eventsCount = SorInfo.getEventsCount(sorHandle);
        int beginSpan = SorInfo.getSpanBegin(sorHandle);
        int endSpan = ((eventsCount - SorInfo.getSpanEnd(sorHandle)) - 1);

        if (beginSpan == index)
            return SorInfo.getSpanBeginIncludeEventLoss(sorHandle);
        else if (endSpan == index)
            return SorInfo.getSpanEndIncludeEventLoss(sorHandle);
        else if ((index > beginSpan) && (index < endSpan))
            return true;
        return false;
    }

    /**
     * Both bounds are inclusive, and both section ends must lie in the span. Callers pass the
     * events on either side of section i, that is i-1 and i.
     */
    private static boolean isIncludeSpanBooleanSection(SorHandle sorHandle, int begin_section, int end_section)
    {
        int eventsCount = SorInfo.getEventsCount(sorHandle);
        int beginSpan = SorInfo.getSpanBegin(sorHandle);
        int endSpan = ((eventsCount - SorInfo.getSpanEnd(sorHandle)) - 1);

        return (((begin_section >= beginSpan) && (begin_section <= endSpan)) &&
                   ((end_section >= beginSpan) && (end_section <= endSpan)));
    }

    /**
     * Fills an event row from the SOR data and applies thresholds. It can change the event kind
     * stored in the SOR data, and it broadcasts the panel fail state when a check fails.
     */
    private static void updateEventViewModel(SorHandle sorHandle, EventViewModel evo) {

        Context context = Application.current();
        UnitFormatter formatter = Application.current().getUnitFormatter();
        int eventIndex = evo.getIndex();
        SorInfo.EventKind eventKind;

        Pair<Boolean, EventThreshold> thresholded = EventThreshold.findThresholdsFromSorData(Application.current().getThresholdsContainer(), sorHandle);

        eventKind = SorInfo.getEventKind(sorHandle, eventIndex);

        // SpanVisibility is only ever set to VISIBLE here, never hidden again.
        if (isIncludeSpanIndex(sorHandle, evo.getIndex()))
            evo.SpanVisibility.set(View.VISIBLE);
        // All five backgrounds are cleared first, so a fail colour from an earlier update does not
        // remain once the value passes.
        evo.EventThresholdBackground.set(R.color.empty_backround_color);
        evo.LossBackground.set(R.color.empty_backround_color);
        evo.AttenuationBackground.set(R.color.empty_backround_color);
        evo.ReflectanceBackground.set(R.color.empty_backround_color);
        evo.CumulativeLossBackground.set(R.color.empty_backround_color);

        boolean lastEvent;

        AndroidBindingUtils.setIfDiffers(evo.KindIndex, eventKind.getIndex());
        lastEvent = (SorInfo.getEventsCount(sorHandle) == (eventIndex + 1));

        // An END kind on an event that is neither first nor last is rewritten in the SOR data, and
        // the row's kind is read again.
        if ((eventIndex != 0) && (!lastEvent) && ((eventKind == SorInfo.EventKind.END) ||
                                   (eventKind == SorInfo.EventKind.END_O) || (eventKind == SorInfo.EventKind.END_R))) {
            SorInfo.setNoLastEventKind(sorHandle, eventIndex);
            eventKind = SorInfo.getEventKind(sorHandle, eventIndex);
            AndroidBindingUtils.setIfDiffers(evo.KindIndex, eventKind.getIndex());
        }

        String description = "";
        // The first event is always labelled begin of fiber, and the last is labelled end of fiber
        // and forced to the last-event kind. Kinds not listed below leave an empty description.
        if (eventIndex == 0)
            description = context.getString(R.string.begin_of_fiber);
        else if (lastEvent) {
            description = context.getString(R.string.end_of_fiber);
            SorInfo.setLastEventKind(sorHandle, eventIndex);
            eventKind = SorInfo.getEventKind(sorHandle, eventIndex);
            AndroidBindingUtils.setIfDiffers(evo.KindIndex, eventKind.getIndex());
        } else if (eventKind == SorInfo.EventKind.REFLECTANCE)
            description = context.getString(R.string.reflectance);
        else if ((eventKind == SorInfo.EventKind.SPLICE_1) || (eventKind == SorInfo.EventKind.SPLICE_2))
            description = context.getString(R.string.splice_loss);
        else if (eventKind == SorInfo.EventKind.SUM) {
            evo.KindIndex.set(SorInfo.EventKind.SUM.getIndex());
            description = context.getString(R.string.sum_event);
        } else if (eventKind == SorInfo.EventKind.MERGED)
            description = context.getString(R.string.merged);
        AndroidBindingUtils.setIfDiffers(evo.Description, description);

        AndroidBindingUtils.setIfDiffers(evo.Distance, formatter.formatLengthWithUnit(SorInfo.getEventDistance(sorHandle, eventIndex)));

        SorInfo.EventReflectanceType typeRefl = SorInfo.getEventReflectanceType(sorHandle, eventIndex);
        // TINY reflectance shows nothing and skips the reflectance check. HUGE gets a leading ">"
        // because the value is a lower bound.
        if (!typeRefl.equals(SorInfo.EventReflectanceType.TINY))
        {
            Double reflectanceValue = SorInfo.getEventReflectance(sorHandle, eventIndex);
            String reflectance = (reflectanceValue != null)
                            ? formatter.formatLevelDbWithUnit(reflectanceValue)
                            : "";

            reflectance = ((reflectanceValue != null) && (typeRefl.equals(SorInfo.EventReflectanceType.HUGE)))
                                    ? ">" + reflectance
                                    : reflectance;

            AndroidBindingUtils.setIfDiffers(evo.Reflectance, reflectance);

            // Thresholds are checked only for in-span events other than the last one. The fail
            // broadcast uses the application context as sender and reaches every subscribed panel.
            if ((!lastEvent) && (isIncludeSpanIndex(sorHandle, evo.getIndex()))) {
                if ((thresholded.first) && (!thresholded.second.checkReflectance(reflectanceValue))) {
                    evo.EventThresholdBackground.set(R.color.list_background_color_fail);
                    evo.ReflectanceBackground.set(R.color.marker_color_3);

                    BroadcastCommands.SetGeneralFailEventsPanel.send(context);
                }
            } 

        } else
            AndroidBindingUtils.setIfDiffers(evo.Reflectance, "");

        Double lossValue = SorInfo.getEventLoss(sorHandle, eventIndex);
        if (lossValue != null) {
            AndroidBindingUtils.setIfDiffers(evo.Loss, formatter.formatLevelDbWithUnit(lossValue));
            if ((!lastEvent) && (isIncludeSpanIndex(sorHandle, evo.getIndex()))) {
                if (thresholded.first) {
                    // The loss limit depends on reflectance: TINY events are checked against the
                    // splice-loss limit, and the others against the connector-loss limit.
                    if (typeRefl.equals(SorInfo.EventReflectanceType.TINY))
                    {
                        if (!thresholded.second.checkSpliceLoss(lossValue)) {
                            evo.EventThresholdBackground.set(R.color.list_background_color_fail);
                            evo.LossBackground.set(R.color.marker_color_3);

                            BroadcastCommands.SetGeneralFailEventsPanel.send(context);
                        }
                    } else {
                        if (!thresholded.second.checkConnLoss(lossValue)) {
                            evo.EventThresholdBackground.set(R.color.list_background_color_fail);
                            evo.LossBackground.set(R.color.marker_color_3);

                            BroadcastCommands.SetGeneralFailEventsPanel.send(context);
                        }
                    }
                }
             } 
        }
        else
            AndroidBindingUtils.setIfDiffers(evo.Loss, "");

        Double cumulativeValue = SorInfo.getEventCumulativeLoss(sorHandle, eventIndex);
        String cumulativeValueStr = (cumulativeValue != null)
                                ? formatter.formatLevelDbWithUnit(cumulativeValue)
                                : "";
        AndroidBindingUtils.setIfDiffers(evo.CumulativeLoss, cumulativeValueStr);

        // The row's current position is refreshed from the SOR data, which discards any position
        // dragged but not applied.
        EventPosition eventLocation = getEventPosition(eventIndex, sorHandle);
        evo.setCurrentEventPosition(eventLocation);
    }

    /**
     * Fills a section row: distance, loss, slope and a cumulative loss derived from the previous
     * event.
     */
    private static void updateSectionViewModel(SorHandle sorHandle, EventViewModel evo) {
        Context context = Application.current();
        UnitFormatter formatter = Application.current().getUnitFormatter();
        int sectionIndex = evo.getIndex();
        Pair<Boolean, EventThreshold> thresholded = EventThreshold.findThresholdsFromSorData(
            Application.current().getThresholdsContainer(), sorHandle);

        boolean isSpan = isIncludeSpanIndex(sorHandle, sectionIndex);
        AndroidBindingUtils.setIfDiffers(evo.KindIndex, SorInfo.EventKind.SECTION.getIndex());
        AndroidBindingUtils.setIfDiffers(evo.Description, context.getString(R.string.section));

        // Span visibility needs both bordering events inside the span, while the slope check below
        // uses isSpan, which looks at the section index alone.
        if (isIncludeSpanBooleanSection(sorHandle, sectionIndex - 1, sectionIndex))
            evo.SpanVisibility.set(View.VISIBLE);

        double sectionDistanceValue = SorInfo.getSectionDistance(sorHandle, sectionIndex);
        AndroidBindingUtils.setIfDiffers(evo.Distance, formatter.formatLengthWithUnit(sectionDistanceValue));

        Double sectionLossWithoutBorders = SorInfo.getSectionLoss(sorHandle, sectionIndex);
        String sectionLoss = (sectionLossWithoutBorders != null)
                                                ? formatter.formatLevelDbWithUnit(sectionLossWithoutBorders)
                                                : "";
        AndroidBindingUtils.setIfDiffers(evo.Loss, sectionLoss);

        double slopeValue = SorInfo.getEventAttenuation(sorHandle, sectionIndex);
        String slope = formatter.formatLevelPerLengthDbKmWithUnit(slopeValue);
        double ifd = SorInfo.getFiberLossThreshold(sorHandle);
        // A slope above the fiber loss threshold stored in the SOR data gets a leading "*", and a
        // slope of zero or below is shown empty.
        slope = (slopeValue > ifd) ? "*" + slope
                            : (slopeValue <= 0.0) ? ""
                            : slope;
        AndroidBindingUtils.setIfDiffers(evo.Attenuation, slope);
        if (isSpan) {
            if (thresholded.first) {
                double slopeValueThreshold = SorInfo.getEventAttenuation(sorHandle, sectionIndex);
                if (!thresholded.second.checkSlope(slopeValueThreshold)) {
                    evo.EventThresholdBackground.set(R.color.list_background_color_fail);
                    evo.AttenuationBackground.set(R.color.marker_color_3);

                    BroadcastCommands.SetGeneralFailEventsPanel.send(context);
                }
            } 
        }
        // Cumulative loss is the previous event's cumulative loss plus this section's loss; for
        // example, 1.2 plus 0.3 shows as 1.5. A missing previous value counts as 0, and section 0
        // shows nothing.
        if (sectionIndex != 0) {
            Double cumulativeValue = SorInfo.getEventCumulativeLoss(sorHandle, sectionIndex - 1);
            double cumulativeLoss = cumulativeValue != null
                                                ? cumulativeValue.doubleValue()
                                                : 0.0D;

            String cumulativeLossStr = (sectionLossWithoutBorders != null)
                                                ? formatter.formatLevelDbWithUnit(sectionLossWithoutBorders.doubleValue() + cumulativeLoss)
                                                : "";
            AndroidBindingUtils.setIfDiffers(evo.CumulativeLoss, cumulativeLossStr);
        } else
            AndroidBindingUtils.setIfDiffers(evo.CumulativeLoss, "");

        EventPosition eventLocation = getEventPosition(sectionIndex, sorHandle);
        evo.setCurrentEventPosition(eventLocation);
    }

    /**
     * The trailing true sets this row apart from section rows, which buildSectionViewModel creates
     * with false. The starting position comes from the SOR data.
     */
    private static EventViewModel buildEventViewModel(SorHandle sorHandle, int index, Pair<Integer, Integer> nameParam) {
        EventViewModel evo = new EventViewModel(getEventPosition(index, sorHandle),
                index, nameParam, true);
        updateEventViewModel(sorHandle, evo);
        return evo;
    }

    private static EventViewModel buildSectionViewModel(
        SorHandle sorHandle, int index, Pair<Integer, Integer> nameParam) {
        EventViewModel evo = new EventViewModel(getEventPosition(index, sorHandle),
                index, nameParam, false);
        updateSectionViewModel(sorHandle, evo);
        return evo;
    }

    /**
     * The two modes correspond to NavigatingModeActive and ListEditingModeActive and are applied
     * by switchNavigatingMode.
     */
    private enum NavigatingMode {
        NavigatingMode, ListEditingMode
    }

    //endregion
}
