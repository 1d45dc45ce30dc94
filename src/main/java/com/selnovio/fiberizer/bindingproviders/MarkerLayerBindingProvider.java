package com.selnovio.fiberizer.bindingproviders;

import android.view.View;

import com.selnovio.gui.marker.Marker;
import com.selnovio.gui.marker.MarkerLayer;
import com.selnovio.gui.marker.MarkersPosition;

import gueei.binding.Command;
import gueei.binding.ViewAttribute;
import gueei.binding.bindingProviders.BindingProvider;

/**
 * Marker layer attributes: markersPosition, two-way (the view model's position moves the markers,
 * and every later move of the markers is written back), and onMarkersMoved, a command run with
 * args[0] = the new MarkersPosition after each drag by the user.
 */
public class MarkerLayerBindingProvider extends BindingProvider {

    @Override
    public ViewAttribute<?, ?> createAttributeForView(View view, String attributeId) {
        if (!(view instanceof MarkerLayer)) {
            return null;
        }
        switch (attributeId) {
            case "markersPosition":
                return new Position((MarkerLayer) view);
            case "onMarkersMoved":
                return new Moved((MarkerLayer) view);
            default:
                return null;
        }
    }

    /**
     * The layer keeps its listeners weakly, so the attribute is the listener and stays subscribed
     * only while bound. The layer reports once at subscription: that call is not a move.
     */
    private static final class Position extends ViewAttribute<MarkerLayer, MarkersPosition>
            implements MarkerLayer.OnMarkerPositionChangedListener {
        private boolean subscribed;

        Position(MarkerLayer view) {
            super(view);
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            if (!subscribed) {
                view.subscribeOnMarkerPositionChanges(this);
                subscribed = true;
            }
            view.setMarkersPosition((MarkersPosition) newValue);
        }

        @Override
        public MarkersPosition get() {
            return view.getMarkersPosition();
        }

        @Override
        public void onMarkerPositionChanged(MarkerLayer markerLayer, Marker[] markers) {
            if (subscribed) {
                notifyChanged();
            }
        }

        @Override
        protected void onUnbind() {
            view.unsubscribeFromMarkerPositionChanges(this);
            subscribed = false;
        }
    }

    private static final class Moved extends ViewAttribute<MarkerLayer, Command>
            implements MarkerLayer.OnMarkerDraggingListener {
        private Command command;
        private boolean subscribed;

        Moved(MarkerLayer view) {
            super(view);
        }

        @Override
        protected void doSetAttributeValue(Object newValue) {
            command = newValue instanceof Command ? (Command) newValue : null;
            if (!subscribed) {
                view.subscribeOnMarkerDragging(this);
                subscribed = true;
            }
        }

        @Override
        public void onMarkerWasDragged(MarkerLayer markerLayer, Marker[] markers) {
            if (subscribed && command != null) {
                command.InvokeCommand(markerLayer, markerLayer.getMarkersPosition());
            }
        }

        @Override
        protected void onUnbind() {
            view.unsubscribeFromMarkerDragging(this);
            subscribed = false;
        }
    }
}
