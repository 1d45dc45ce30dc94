/*
 * Base for tablet screens that show a measurement document: the right pane holds the trace panel,
 * and the left pane switches between the subclass's own panel, an events panel and an info panel.
 * lastPanel remembers which of these is up, so that a MeasurementDataChange broadcast rebuilds the
 * same left panel for new data. replaceDocument is the entry point: it stores the document, hands
 * it to the trace panel view model and sends MeasurementDataChange, which this screen handles
 * itself. The events and info panels open only when the document has a current SOR document, while
 * GoBack always restores the original panel.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import android.app.Activity;
import android.os.Bundle;

import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.viewmodels.AndroidBindingUtils;
import com.selnovio.fiberizer.viewmodels.EventsPanelViewModel;
import com.selnovio.fiberizer.viewmodels.InfoPanelViewModel;
import com.selnovio.fiberizer.viewmodels.TracePanelViewModel;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;

public abstract class SorDocumentScreen extends Screen {
    private final Activity activity;
    /**
     * Keeps the subscreen's own left panel so that GoBack and data changes can restore it after
     * the base pane fields are overwritten.
     */
    private final Object originalLeftPanelViewModel;
    /**
     * Holds the layout resource id passed in the layout slot of the super call, despite its name.
     */
    private final int originalLeftPanelViewModelId;
    private final TracePanelViewModel tracePanelViewModel;
    /**
     * Null until replaceDocument is first called; until then, requests for the events or info
     * panels are ignored.
     */
    private MeasResultsDocument currDocument;
    /**
     * 0 means the original panel, 1 the events panel and 2 the info panel; it starts at 0.
     */
    private int lastPanel;
    private final Subscriptions subscriptions = new Subscriptions();

    protected SorDocumentScreen(Activity activity,
                                Object leftPanelViewModel,
                                int leftPanelViewModelId,
                                TracePanelViewModel tracePanelViewModel) {
        super(leftPanelViewModel, leftPanelViewModelId,
                tracePanelViewModel, R.layout.trace_panel_tablet);
        this.activity = activity;
        this.originalLeftPanelViewModel = leftPanelViewModel;
        this.originalLeftPanelViewModelId = leftPanelViewModelId;
        this.tracePanelViewModel = tracePanelViewModel;
        lastPanel = 0;
        subscribeToBroadcastCommands();
    }

    private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.GoBack.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                showOriginalLeftPanel();
                lastPanel = 0;
            }
        }));
        subscriptions.add(BroadcastCommands.ShowEventsPanel.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                // Without a SOR document the request is dropped, and both lastPanel and the pane
                // stay as they were.
                if (isHasSorHandle()) {
                    lastPanel = 1;
                    showEventsPanel();
                }
            }
        }));
        subscriptions.add(BroadcastCommands.ShowInfoPanel.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                if (isHasSorHandle()) {
                    lastPanel = 2;
                    showInfoPanel();
                }
            }
        }));
        subscriptions.add(BroadcastCommands.MeasurementDataChange.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                // Rebuilds the remembered panel against the new document. For example, after the
                // events panel is shown, replaceDocument(doc) sends this event, and case 1 builds
                // a fresh EventsPanelViewModel over doc. If doc has no current SOR document, the
                // old panel stays up and lastPanel stays 1.
                switch (lastPanel) {
                    case 0:
                        showOriginalLeftPanel();
                        break;
                    case 1:
                        if (isHasSorHandle()) {
                            showEventsPanel();
                        }
                        break;
                    case 2:
                        if (isHasSorHandle()) {
                            showInfoPanel();
                        }
                        break;
                    default:
                }
            }
        }));
    }

    /**
     * True only when a document is loaded and it has a current SOR document.
     */
    private boolean isHasSorHandle() {
        return currDocument != null
                && (currDocument instanceof MeasResultsDocument)
                && currDocument.getCurrentSorDocument() != null;
    }

    private void showOriginalLeftPanel() {
        AndroidBindingUtils.setIfDiffers(leftPanelVM, originalLeftPanelViewModel);
        AndroidBindingUtils.setIfDiffers(leftPanelLayoutId, originalLeftPanelViewModelId);
    }

    private void showEventsPanel() {
        if (currDocument == null) {
            return;
        }
        // A new view model is built on each call, bound to whatever currDocument holds at that
        // moment.
        AndroidBindingUtils.setIfDiffers(leftPanelVM, new EventsPanelViewModel(currDocument));
        AndroidBindingUtils.setIfDiffers(leftPanelLayoutId, R.layout.events_panel_tablet);
    }

    private void showInfoPanel() {
        if (currDocument == null) {
            return;
        }
        // The info panel receives only the current SOR document, not the whole measurement
        // document.
        AndroidBindingUtils.setIfDiffers(leftPanelVM, new InfoPanelViewModel(activity, currDocument.getCurrentSorDocument()));
        AndroidBindingUtils.setIfDiffers(leftPanelLayoutId, R.layout.info_panel);
    }

    public void replaceDocument(MeasResultsDocument currDocument) {
        // The field must be set before the broadcast below, because the MeasurementDataChange
        // handler reads currDocument to rebuild the left panel.
        this.currDocument = currDocument;
        tracePanelViewModel.replaceCurrDocument(currDocument);
        BroadcastCommands.MeasurementDataChange.send(this);
    }
}
