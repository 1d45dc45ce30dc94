/*
 * Maps each TraceView attribute id to a small attribute. The three value attributes pass the bound
 * value to the view, turning null into a clear, NONE or -1. The two command attributes listen to
 * whichever Command is bound and run a TraceView method after each invocation of that command.
 */
package com.selnovio.fiberizer.bindingproviders;

import android.view.View;

import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.gui.TraceView;

import gueei.binding.Command;
import gueei.binding.ViewAttribute;
import gueei.binding.bindingProviders.BindingProvider;

/**
 * TraceView attributes: measDocument (null clears the view; every notify, the same document
 * included, redraws it), markersMode (null means NONE), eventIndex, and bringMarkersToView /
 * resetPanAndZoom, which name commands after whose run the view does that.
 */
public class TraceViewBindingProvider extends BindingProvider {

    @Override
    public ViewAttribute<?, ?> createAttributeForView(View view, String attributeId) {
        // Null tells the binder this provider has no attribute for other views.
        if (!(view instanceof TraceView)) {
            return null;
        }
        final TraceView traceView = (TraceView) view;
        switch (attributeId) {
            case "measDocument":
                return new ViewAttribute<TraceView, MeasResultsDocument>(traceView) {
                    @Override
                    protected void doSetAttributeValue(Object newValue) {
                        // A null document calls clearTraceView instead of passing null on to
                        // setMeasDocument.
                        if (newValue == null) {
                            view.clearTraceView();
                        } else {
                            view.setMeasDocument((MeasResultsDocument) newValue);
                        }
                    }
                };
            case "markersMode":
                return new ViewAttribute<TraceView, TraceView.MarkersMode>(traceView) {
                    @Override
                    protected void doSetAttributeValue(Object newValue) {
                        view.setMarkersMode(newValue == null ? TraceView.MarkersMode.NONE : (TraceView.MarkersMode) newValue);
                    }
                };
            case "eventIndex":
                return new ViewAttribute<TraceView, Integer>(traceView) {
                    @Override
                    protected void doSetAttributeValue(Object newValue) {
                        // Null becomes -1, which is passed on as the index when no event is
                        // chosen.
                        view.setEventIndex(newValue == null ? -1 : (Integer) newValue);
                    }
                };
            case "bringMarkersToView":
                // The method reference is bound to this traceView, so the action always acts on
                // the view the attribute belongs to.
                return new AfterCommand(traceView, traceView::bringMarkersToView);
            case "resetPanAndZoom":
                return new AfterCommand(traceView, traceView::resetPanAndZoom);
            default:
                return null;
        }
    }

    /** Runs a view action each time the bound command has run. */
    private static final class AfterCommand extends ViewAttribute<TraceView, Command> implements Command.CommandListener {
        private final Runnable action;
        private Command command;

        AfterCommand(TraceView view, Runnable action) {
            super(view);
            this.action = action;
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            // Detaching first means a rebind never leaves the old command calling this action. A
            // value that is not a Command leaves nothing attached.
            onUnbind();
            if (newValue instanceof Command) {
                command = (Command) newValue;
                command.addCommandListener(this);
            }
        }

        /**
         * The invoked command, sender and args are ignored; the action runs only for the command
         * this listener was added to.
         */
        @Override
        public void onAfterInvoke(Command invoked, View sender, Object... args) {
            action.run();
        }

        @Override
        protected void onUnbind() {
            // Clearing command makes a second call do nothing.
            if (command != null) {
                command.removeCommandListener(this);
                command = null;
            }
        }
    }
}
