/*
 * Holds the view model and layout id of each panel in four observables that are set in the
 * constructor before anything subscribes. Any later change to one of them is reported to every
 * registered Screen.Observer through one shared binding observer. There is no way to unsubscribe.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import java.util.ArrayList;
import java.util.List;

import gueei.binding.Observable;
import gueei.binding.observables.IntegerObservable;

/**
 * A tablet screen: a view model and layout for each of the left and right panels. Subclasses swap
 * them through the protected observables, and every change is passed on at once to the screen's
 * observers.
 */
public abstract class Screen {

    public interface Observer {
        void onScreenChanged(Screen screen);
    }

    /**
     * Subclasses replace panel content by setting these observables; getters return the current
     * values.
     */
    protected final Observable<Object> leftPanelVM = new Observable<>(Object.class);
    protected final IntegerObservable leftPanelLayoutId = new IntegerObservable();
    protected final Observable<Object> rightPanelVM = new Observable<>(Object.class);
    protected final IntegerObservable rightPanelLayoutId = new IntegerObservable();

    private final List<Observer> observers = new ArrayList<>();
    /**
     * A single instance is subscribed to all four observables, so a change to any one of them
     * fires notifyObservers.
     */
    private final gueei.binding.Observer changesObserver = (observable, initiators) -> notifyObservers();

    protected Screen(Object leftVM, int leftLayoutId, Object rightVM, int rightLayoutId) {
        leftPanelVM.set(leftVM);
        leftPanelLayoutId.set(leftLayoutId);
        rightPanelVM.set(rightVM);
        rightPanelLayoutId.set(rightLayoutId);

        // Subscribing only after the initial values are set keeps construction from notifying
        // anyone.
        leftPanelVM.subscribe(changesObserver);
        leftPanelLayoutId.subscribe(changesObserver);
        rightPanelVM.subscribe(changesObserver);
        rightPanelLayoutId.subscribe(changesObserver);
    }

    public Object getLeftPanelVM() {
        return leftPanelVM.get();
    }

    public int getLeftPanelLayoutId() {
        return leftPanelLayoutId.get();
    }

    public Object getRightPanelVM() {
        return rightPanelVM.get();
    }

    public int getRightPanelLayoutId() {
        return rightPanelLayoutId.get();
    }

    public void subscribeToChanges(Observer observer) {
        observers.add(observer);
    }

    private void notifyObservers() {
        // Iterates over a copy, so an observer may subscribe another one while being notified
        // without disturbing the loop.
        for (Observer observer : new ArrayList<>(observers)) {
            observer.onScreenChanged(this);
        }
    }
}
