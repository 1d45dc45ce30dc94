/*
 * Presents a local jobs folder as a filesystem Service. It owns one JobProvider rooted at the
 * given path and answers the service's connection and login queries with fixed values, since no
 * login or network step is involved. Every authentication entry point throws
 * UnsupportedOperationException, so callers should check isLoginRequired, which returns false,
 * before calling them. Two schemes are kept apart: getScheme reports SCHEME, while getBackendURL
 * builds its URI with LOCAL_FILESYSTEM_SCHEME.
 */
package com.selnovio.filesystem.veex;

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

public class JobSystem implements Service {

    private JobProvider provider;

    public static final String SCHEME = "com-selnovio-jobs";
    public static final String LOCAL_FILESYSTEM_SCHEME = "jobs";

    public JobSystem(String rootPath, TypesMapper typesMapper) {
        provider = new JobProvider(rootPath, typesMapper);
    }


    /**
     * Returns a subscription whose unsubscribe does nothing, as the state this service reports is
     * constant.
     */
    @Override
    public Subscription weakSubscribeToStateChanges(final StateChangesObserver observer) {
        return new Subscription() {
            private final StateChangesObserver storedObserver = observer;

            @Override
            public void unsubscribe() {
            }
        };
    }

    @Override
    public Subscription weakSubscribeToLogInProcessNotifications(final LogInProcessObserver observer) {
        return new Subscription() {
            private final LogInProcessObserver storedObserver = observer;

            @Override
            public void unsubscribe() {
            }
        };
    }

    @Override
    public JobProvider getProvider() {
        return provider;
    }

    /**
     * Re-checked against the current application on every call, so a permission granted or revoked
     * at runtime is reflected at once.
     */
    @Override
    public boolean isHasPermission() {
        return AppPerms.hasStoragePermission(Application.current());
    }

    @Override
    public boolean isLoginRequired() {
        return false;
    }

    @Override
    public boolean isAutoLogInPossible() {
        return false;
    }

    @Override
    public boolean isAsyncLoginInProgress() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    /**
     * With a null host no authority part is written, so a root path of /sdcard/jobs yields
     * jobs:/sdcard/jobs. A relative root path, which the URI constructor rejects when a scheme is
     * given, surfaces as IllegalStateException.
     */
    @Override
    public URI getBackendURL() {
        try {
            return new URI(LOCAL_FILESYSTEM_SCHEME, null,
                    provider.getRootPath(), null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("wrong scheme or path of filesystem service ?");
        }
    }

    private void throwLocalFilesystemDoesntSupportAuthentication() {
        throw new UnsupportedOperationException("Local filesystem doesn't support authentication");
    }


    /**
     * The return statement is never reached because the helper always throws; it only satisfies
     * the declared return type.
     */
    @Override
    public AuthenticationFinalizer asyncLogIn(Pair<String, String> params, Context context) {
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


    @Override
    public String getScheme() {
        return SCHEME;
    }
}
