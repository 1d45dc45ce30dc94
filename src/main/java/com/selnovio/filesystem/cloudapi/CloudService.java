/*
 * Implements the Service interface for the cloud backend. It logs in on an AsyncTask, tracks the
 * connected flag and the user name, and reports events to two observables: one for login-process
 * events and one for logged-in and logged-out state. asyncLogIn and asyncAutoLogIn both go through
 * performAsyncLogIn. On the UI thread, onPreExecute clears the name and announces the start. The
 * background step logs in and loads the project list into CloudSettings.instance. onPostExecute
 * then reports either failure, or success followed by loggedIn. asyncLogOut only clears the flag
 * and notifies state observers.
 */
package com.selnovio.filesystem.cloudapi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.selnovio.filesystem.AuthenticationFinalizer;
import com.selnovio.filesystem.NullAuthenticationFinalizer;
import com.selnovio.filesystem.Service;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.common.LoginPasswordStore;
import com.selnovio.utils.observer.Subscription;
import com.selnovio.utils.observer.WeakObservable;

import java.net.URI;

public class CloudService implements Service
{
    /**
     * Shared scheme string: CloudTag builds its locators with it and getScheme returns it.
     */
    public static final String CLOUD_SCHEME = "cloudapi";
    private final LoginPasswordStore loginPasswordStore;
    private boolean isConnect = false;
    private boolean isAsyncLoginInProgress = false;
    private final Provider provider;
    private String userName;
    private final TypesMapper typesMapper;

    /**
     * State observers receive loggedIn and loggedOut. Login-process observers receive started,
     * success or failure, and finished.
     */
    private WeakObservable<StateChangesObserver> weakStateChangesObservable = new WeakObservable<StateChangesObserver>();
    private WeakObservable<LogInProcessObserver> weakLogInProcessObservable = new WeakObservable<LogInProcessObserver>();

    public CloudService(LoginPasswordStore loginPasswordStore, TypesMapper typesMapper)
    {
        // Both dependencies are checked before any field is set, so a null argument fails
        // construction before the Provider is built.
        ExceptionsUtils.throwIfArgumentIsNull(loginPasswordStore, "loginPasswordStore");
        this.loginPasswordStore = loginPasswordStore;
        ExceptionsUtils.throwIfArgumentIsNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;
        this.provider = new Provider(typesMapper);
    }

    @Override
    public Subscription weakSubscribeToStateChanges(StateChangesObserver observer)
    {
        return weakStateChangesObservable.weakSubscribe(observer);
    }

    @Override
    public Subscription weakSubscribeToLogInProcessNotifications(LogInProcessObserver observer)
    {
        return weakLogInProcessObservable.weakSubscribe(observer);
    }

    private void updateUserName(String userName)
    {
        this.userName = userName;
    }

    private void cleanLogInData()
    {
        updateUserName(null);
    }

    @Override
    public Provider getProvider()
    {
        return provider;
    }

    @Override
    public boolean isConnected()
    {
        return isConnect;
    }

    @Override
    public AuthenticationFinalizer asyncLogIn(Pair<String, String> credentials, Context ownerActivity)
    {
        // The finalizer is returned at once while login continues in the background, so the
        // outcome reaches callers only through the login-process observers.
        performAsyncLogIn(credentials);
        return new NullAuthenticationFinalizer();
    }

    @Override
    public void asyncLogOut()
    {
        // Only the connected flag and observers are touched here; the stored user name stays until
        // the next login clears it in onPreExecute.
        notifyAboutLoggingOut();
    }

    @Override
    public boolean isAutoLogInPossible()
    {
        // Auto login depends only on whether the store holds anything, not on whether those
        // credentials are still accepted.
        return !loginPasswordStore.isEmpty();
    }

    @Override
    public void asyncAutoLogIn()
    {
        if (!isAutoLogInPossible())
            throw new IllegalStateException("asyncAutoLogIn can't be when isAutoLoginPossible returns false");
        // The store can be non-empty and still yield null, so the retrieved pair is checked
        // separately and also throws IllegalStateException.
        Pair<String, String> credentials = loginPasswordStore.retreive();
        if (credentials == null)
            throw new IllegalStateException("credentials should be not null for asyncAutoLogin performing");
        performAsyncLogIn(credentials);
    }

    private void performAsyncLogIn(final Pair<String, String> credentials)
    {
        // The task's result is the pair from userLogin; its first element becomes the user name,
        // and null means failure.
        AsyncTask<Void, Void, Pair<String, String> > asyncTask = new AsyncTask<Void, Void, Pair<String, String> >()
        {
            @Override
            protected void onPreExecute()
            {
                // The name is cleared before observers hear logInStarted, so requestUserName
                // during a login returns null.
                cleanLogInData();
                CloudService.this.weakLogInProcessObservable.forEachObserver(new WeakObservable.ForEachCallback<LogInProcessObserver>()
                {
                    @Override
                    public void onIteration(LogInProcessObserver observer)
                    {
                        isAsyncLoginInProgress = true;
                        observer.logInStarted();
                    }
                });
            }

            @Override
            protected Pair<String, String> doInBackground(Void... params)
            {
                try
                {
                    // The first and second elements of the credentials are passed to userLogin in
                    // that order; a null result skips the project fetch.
                    Pair<String, String> usr = OkHttpService.getInstance().userLogin(credentials.first, credentials.second);
                    if (usr == null)
                        return null;
                    // The project list is replaced on every successful login; if this call throws,
                    // the whole login is reported as a failure through the catch below.
                    CloudSettings.instance.projects = OkHttpService.getInstance().getListProjects();
                    return usr;
                }
                catch (Exception ex)
                {
                    // Every exception collapses to null, so observers only ever get
                    // FailureDetails.NoDetails and never the cause.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Pair<String, String> resultUserName)
            {
                if (resultUserName == null)
                {
                    CloudService.this.handleLoginFailure(LogInProcessObserver.FailureDetails.NoDetails);
                    isAsyncLoginInProgress = false;
                }
                else
                {
                    // The name is stored before success is announced, so observers calling
                    // requestUserName inside logInSuccess already get it.
                    updateUserName(resultUserName.first);
                    CloudService.this.handleLoginSuccess(LogInProcessObserver.SuccessDetails.NoDetails);
                    isAsyncLoginInProgress = false;
                    // The flag is set only after handleLoginSuccess returns, so state observers
                    // calling isConnected inside loggedIn still get false.
                    isConnect = true;
                }
            }
        };
        asyncTask.execute();
    }

    private void handleLoginFailure(final LogInProcessObserver.FailureDetails failureDetails)
    {
        // Each observer in turn gets logInFailure and then logInFinished.
        weakLogInProcessObservable.forEachObserver(new WeakObservable.ForEachCallback<LogInProcessObserver>()
        {
            @Override
            public void onIteration(LogInProcessObserver observer)
            {
                observer.logInFailure(failureDetails);
                observer.logInFinished();
            }
        });
    }

    private void handleLoginSuccess(final LogInProcessObserver.SuccessDetails successDetails)
    {
        weakLogInProcessObservable.forEachObserver(new WeakObservable.ForEachCallback<LogInProcessObserver>()
        {
            @Override
            public void onIteration(LogInProcessObserver observer)
            {
                observer.logInSuccess(successDetails);
                observer.logInFinished();
                updateUserName(userName);
            }
        });
        // State observers hear loggedIn only after every login-process observer has received
        // success and finished.
        notifyAboutLoggingIn();
    }

    private void notifyAboutLoggingIn()
    {
        weakStateChangesObservable.forEachObserver(new WeakObservable.ForEachCallback<StateChangesObserver>()
        {
            @Override
            public void onIteration(StateChangesObserver observer)
            {
                observer.loggedIn();
            }
        });
    }

    private void notifyAboutLoggingOut()
    {
        // The flag is cleared before observers run, so isConnected already returns false inside
        // loggedOut.
        isConnect = false;
        weakStateChangesObservable.forEachObserver(new WeakObservable.ForEachCallback<StateChangesObserver>()
        {
            @Override
            public void onIteration(StateChangesObserver observer)
            {
                observer.loggedOut();
            }
        });
    }

    @Override
    public boolean isAsyncLoginInProgress()
    {
        isAsyncLoginInProgress = false;
        return false;
    }

    @Override
    public void requestUserName(final UserNameRequestCallback callback)
    {
        // The callback runs synchronously with the cached name, which is null before the first
        // successful login.
        callback.userNameReceived(userName);
    }

    @Override
    public void prolongAuthentication()
    {
    }

    @Override
    public URI getBackendURL()
    {
        return null; // cloudservice not use this parametr
    }

    @Override
    public String getScheme()
    {
        return CLOUD_SCHEME;
    }

    @Override
    public boolean isHasPermission()
    {
        return true;
    }

    @Override
    public boolean isLoginRequired()
    {
        return false;
    }

    @Override
    public boolean isRemote()
    {
        return true;
    }
}
