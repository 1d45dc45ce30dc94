/*
 * Exposes local storage as a Service whose node access is handed to a Provider rooted at the given
 * path. It reports itself as connected, not remote and needing no login. Its permission state
 * follows the app's storage permission check. Every authentication operation throws
 * UnsupportedOperationException, and both subscriptions keep a reference to the observer without
 * ever notifying it.
 */
package com.selnovio.filesystem.local;

import android.content.Context;
import android.util.Pair;

import com.selnovio.fiberizer.AppPerms;
import com.selnovio.fiberizer.Application;
import com.selnovio.filesystem.AuthenticationFinalizer;
import com.selnovio.filesystem.Service;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.utils.observer.Subscription;

import java.net.URI;
import java.net.URISyntaxException;

public class Filesystem implements Service {
    public final static String SCHEME = "com-selnovio-filesystem-local";

    private Provider provider;

    public Filesystem(String rootPath, TypesMapper typesMapper) {
        this.provider = new Provider(rootPath, typesMapper);
    }

    @Override
    public Subscription weakSubscribeToStateChanges(final StateChangesObserver observer) {
        // No state changes are ever published, so the subscription only holds the observer and
        // unsubscribe has nothing to undo.
        return new Subscription() {
            final StateChangesObserver storedObserver = observer;

            @Override
            public void unsubscribe() {}
        };
    }

    @Override
    public Subscription weakSubscribeToLogInProcessNotifications(final LogInProcessObserver observer) {
        // Login is never in progress, so no notifications are sent and unsubscribing does nothing.
        return new Subscription() {
            final LogInProcessObserver storedObserver = observer;

            @Override
            public void unsubscribe() {
            }
        };
    }

    @Override
    public com.selnovio.filesystem.local.Provider getProvider() {
        return provider;
    }

    @Override
    public String getScheme() {
        return SCHEME;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean isHasPermission() {
        return AppPerms.hasStoragePermission(Application.current());
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public URI getBackendURL() {
        try {
            // java.net.URI rejects a relative path when a scheme is given. The provider root path
            // comes from an absolute path, so the exception branch signals an invalid root.
            return new URI(LOCAL_FILESYSTEM_SCHEME, null, provider.getRootPath(), null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("wrong scheme or path of filesystem service ?");
        }
    }

    @Override
    public boolean isAsyncLoginInProgress() {
        return false;
    }

    @Override
    public boolean isLoginRequired() {
        return false;
    }

    @Override
    public boolean isAutoLogInPossible() {
        return false;
    }

    private void throwLocalFilesystemDoesntSupportAuthentication() {
        throw new UnsupportedOperationException(
            "Local filesystem doesn't support authentication");
    }

    @Override
    public AuthenticationFinalizer asyncLogIn(Pair<String, String> credentials, Context activityContext) {
        // The helper always throws, so this method never reaches its return statement.
        throwLocalFilesystemDoesntSupportAuthentication();
        return null;
    }

    @Override
    public void asyncLogOut() {
        throwLocalFilesystemDoesntSupportAuthentication();
    }

    @Override
    public void asyncAutoLogIn() {
        throwLocalFilesystemDoesntSupportAuthentication();
    }

    @Override
    public void requestUserName(UserNameRequestCallback callback) {
        throwLocalFilesystemDoesntSupportAuthentication();
    }

    @Override
    public void prolongAuthentication() {
        throwLocalFilesystemDoesntSupportAuthentication();
    }

    /**
     * The "file" URI scheme used only for getBackendURL, separate from the SCHEME that locators
     * carry.
     */
    private static final String LOCAL_FILESYSTEM_SCHEME = "file";
}
