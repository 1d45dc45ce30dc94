/*
 * Supplies the common toolbar's bindable state: four boolean flags that the layout reads and five
 * commands that its buttons invoke. Four commands only send an application broadcast. The R-server
 * save command instead asks the hosting MainActivity's documentOperationsHelper for a save dialog.
 * The flags stay current in two ways: broadcast listeners registered in the constructor, and
 * callers invoking updateCurrDocument or clearSorDataFromDocument. The listeners and those two
 * methods share the currDocument field, so the last document passed in decides what later
 * FileModified and FileCommitedOrReverted broadcasts do.
 */
package com.selnovio.fiberizer.viewmodels;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.document.Document;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;

public class CommonToolbarViewModel {
    //region Properties

    public final BooleanObservable EventsEditingMode = new BooleanObservable(false);

    /**
     * True only while the held document is non-null and dirty. updateCurrDocument and FileModified
     * recompute it, and a matching FileCommitedOrReverted or clearSorDataFromDocument clears it.
     */
    public final BooleanObservable CurrentSorDocumentHasModifications = new BooleanObservable(false);

    public final BooleanObservable CurrentSorDocumentExists = new BooleanObservable(false);

    /**
     * Mirrors the "isConnect" extra of the latest ConnectRserver broadcast.
     */
    public final BooleanObservable ConnectToRServer = new BooleanObservable(false);
    //endregion

    //region Commands

    public Command ShowInfoPanel_2 = new Command() {
        public void Invoke(View view, Object... args) {
            BroadcastCommands.ShowInfoPanel.send(this);
        }
    };

    public Command ShowEventsPanel_2 = new Command() {
        public void Invoke(View view, Object... args) {
            BroadcastCommands.ShowEventsPanel.send(this);
        }
    };

    public Command SaveSorDocument = new Command() {
        public void Invoke(View view, Object... args) {
            BroadcastCommands.SaveCurrentDocument.send(this);
        }
    };

    public Command SaveAsSorDocument = new Command() {
        public void Invoke(View view, Object... args) {
            askFileNameSaveAs();
        }
    };

    /**
     * Works only when the context given to the constructor is a MainActivity, because
     * askFileNameSaveAsRserver casts it.
     */
    public Command SaveRserverAsSorDocument = new Command() {
        public void Invoke(View view, Object... args) {
            askFileNameSaveAsRserver();
        }
    };

    //endregion

    //region Members

    private Activity context;

    /**
     * Shared with the broadcast listeners. Null means that no document is shown, and the listeners
     * then leave the flags alone.
     */
    private MeasResultsDocument currDocument;

    /**
     * Keeps the handle of each subscription made in subscribeToBroadcastCommands.
     */
    private Subscriptions subscriptions = new Subscriptions();

    //endregion

    //region Constructor

    public CommonToolbarViewModel(Activity context, MeasResultsDocument currDocument) {
        // Only context is checked for null, because a null document is a valid state that
        // updateCurrDocument maps to both flags false.
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        this.context = context;

        subscribeToBroadcastCommands();
        updateCurrDocument(currDocument);
    }

    //endregion

    //region Methods

    public void updateCurrDocument(MeasResultsDocument currDocument) {
        this.currDocument = currDocument;

        // For example, null gives false and false, and a clean non-null document gives false and
        // true. Only a dirty document sets the modifications flag.
        this.CurrentSorDocumentHasModifications.set(currDocument != null && currDocument.isDirty());
        this.CurrentSorDocumentExists.set(currDocument != null);
    }

    /**
     * Keeps the document but reports both flags as false even when it is non-null. A later
     * FileModified broadcast can still set the modifications flag again from this document's
     * isDirty.
     */
    public void clearSorDataFromDocument(MeasResultsDocument currDocument) {
        this.currDocument = currDocument;

        this.CurrentSorDocumentHasModifications.set(false);
        this.CurrentSorDocumentExists.set(false);
    }

    private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.EventEditingStarted.weakSubscribe(new EventSubscriber() {
            public void onEventTriggered(String event, Object sender, Bundle data) {
                EventsEditingMode.set(true);
            }
        }));

        subscriptions.add(BroadcastCommands.EventEditingFinished.weakSubscribe(new EventSubscriber() {
            public void onEventTriggered(String event, Object sender, Bundle data) {
                EventsEditingMode.set(false);
            }
        }));

        subscriptions.add(BroadcastCommands.FileModified.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String event, Object data, Bundle extras) {
                // The broadcast comes from one of the document's SOR documents or from another
                // file, so the flag follows this document's own dirty state.
                if (currDocument != null) {
                    CurrentSorDocumentHasModifications.set(currDocument.isDirty());
                }
            }
        }));

        subscriptions.add(BroadcastCommands.FileCommitedOrReverted.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String event, Object data, Bundle extras) {
                if (currDocument != null) {
                    // Only a commit or revert whose "Url" extra equals this document's
                    // getUrlWithIds string clears the flag, so broadcasts about other files change
                    // nothing.
                    if (extras.getString("Url").equals(currDocument.getUrlWithIds())) {
                        CurrentSorDocumentHasModifications.set(false);
                    }
                }
            }
        }));

        subscriptions.add(BroadcastCommands.ConnectRserver.weakSubscribe(new EventSubscriber() {
            public void onEventTriggered(String event, Object sender, Bundle data) {
                // The observable is set inside a Runnable posted to the activity's UI thread, not
                // directly on the broadcast's thread.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Bundle.getBoolean returns false when the key is absent, so a broadcast
                        // without the extra shows as disconnected.
                        boolean isConnect = data.getBoolean("isConnect");
                        ConnectToRServer.set(isConnect);
                    }
                });
            }
        }));
    }

    /**
     * Reads the application-wide current document, which can be a different object from the
     * currDocument field.
     */
    private Document GetCurrentDocument(){
        return Application.current().getDocumentsList().getCurrentDocument();
    }

    /**
     * The suggested file name comes from the application's current document, while the document
     * passed to the dialog is currDocument. A null current document or a non-MainActivity context
     * ends in an exception here.
     */
    private void askFileNameSaveAsRserver() {
        Document doc = GetCurrentDocument();
        String fileName;

        fileName = doc.getNameWithoutExtension();

        MainActivity act = ((MainActivity) context);
        act.documentOperationsHelper.saveDialogRserver(currDocument, fileName);
    }

    private void askFileNameSaveAs() {
        BroadcastCommands.SaveAsCurrentDocument.send(this);
    }

    //endregion
}
