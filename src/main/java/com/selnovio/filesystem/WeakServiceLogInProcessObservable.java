/*
 * Broadcasts the stages of a log-in process to the Service.LogInProcessObserver instances held in
 * a WeakObservable. Callers register through weakSubscribe and keep the returned Subscription.
 * Each notifyAbout method then walks the observable's observers with forEachObserver and calls one
 * matching callback on each. The class does not enforce any order of the started, success, failure
 * and finished notifications; the caller chooses the sequence.
 */
package com.selnovio.filesystem;

import com.selnovio.utils.observer.Subscription;
import com.selnovio.utils.observer.WeakObservable;

public class WeakServiceLogInProcessObservable {
    /**
     * Single registry shared by all four notify methods, so one subscription receives every stage.
     */
    private WeakObservable<Service.LogInProcessObserver> observable = new WeakObservable<>();

    /**
     * Delegates to WeakObservable.weakSubscribe; the returned Subscription is the caller's handle
     * for that registration.
     */
    public Subscription weakSubscribe(Service.LogInProcessObserver observer) {
        return observable.weakSubscribe(observer);
    }

    public void notifyAboutLogInStarted() {
        observable.forEachObserver(
                new WeakObservable.ForEachCallback<Service.LogInProcessObserver>() {
                    @Override
                    public void onIteration(Service.LogInProcessObserver observer) {
                        observer.logInStarted();
                    }
                });
    }

    /**
     * The same details object is passed to every observer; the final parameter lets the anonymous
     * callback capture it.
     */
    public void notifyAboutLogInSuccess(final Service.LogInProcessObserver.SuccessDetails details) {
        observable.forEachObserver(
                new WeakObservable.ForEachCallback<Service.LogInProcessObserver>() {
                    @Override
                    public void onIteration(Service.LogInProcessObserver observer) {
                        observer.logInSuccess(details);
                    }
                });
    }

    public void notifyAboutLogInFailure(final Service.LogInProcessObserver.FailureDetails details) {
        observable.forEachObserver(
                new WeakObservable.ForEachCallback<Service.LogInProcessObserver>() {
                    @Override
                    public void onIteration(Service.LogInProcessObserver observer) {
                        observer.logInFailure(details);
                    }
                });
    }

    public void notifyAboutLogInFinished() {
        observable.forEachObserver(
                new WeakObservable.ForEachCallback<Service.LogInProcessObserver>() {
                    @Override
                    public void onIteration(Service.LogInProcessObserver observer) {
                        observer.logInFinished();
                    }
                });
    }
}
