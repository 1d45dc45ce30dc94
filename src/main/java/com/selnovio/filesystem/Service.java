package com.selnovio.filesystem;

import android.content.Context;
import android.util.Pair;

import com.selnovio.utils.observer.Subscription;

import java.net.URI;

/**
 * A data source the user can browse: its provider plus connection and log-in state. Observers are
 * held weakly; the returned Subscription keeps them alive.
 */
public interface Service {
    interface StateChangesObserver {
        void loggedIn();

        void loggedOut();
    }

    interface LogInProcessObserver {
        enum SuccessDetails {
            NoDetails,
            WrongMinorVersion
        }

        enum FailureDetails {
            NoDetails,
            WrongMajorVersion
        }

        void logInStarted();

        void logInSuccess(SuccessDetails details);

        void logInFailure(FailureDetails details);

        void logInFinished();
    }

    interface UserNameRequestCallback {
        void userNameReceived(String userName);
    }

    Subscription weakSubscribeToStateChanges(StateChangesObserver observer);

    Subscription weakSubscribeToLogInProcessNotifications(LogInProcessObserver observer);

    Provider getProvider();

    String getScheme();

    boolean isRemote();

    boolean isHasPermission();

    boolean isConnected();

    URI getBackendURL();

    boolean isAsyncLoginInProgress();

    boolean isLoginRequired();

    boolean isAutoLogInPossible();

    /**
     * Starts logging in; the outcome reaches the log-in observers. The returned finalizer is run
     * when the activity resumes.
     */
    AuthenticationFinalizer asyncLogIn(Pair<String, String> credentials, Context activityContext);

    void asyncLogOut();

    void asyncAutoLogIn();

    void requestUserName(UserNameRequestCallback callback);

    void prolongAuthentication();
}
