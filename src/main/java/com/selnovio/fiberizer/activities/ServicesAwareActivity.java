/*
 * Connects the app-wide login and logout broadcast commands to the filesystem services supplied by
 * a subclass, and blocks user interaction while a service is logging in. onCreate subscribes both
 * to the broadcast commands and to each registered service's login notifications, and keeps every
 * subscription in one Subscriptions object that onDestroy releases. A login command starts an
 * asynchronous login and stores the AuthenticationFinalizer it returns; onResume then runs and
 * clears the stored finalizers. Subclasses must be able to return their ServicesContainer and
 * UserInteractionBlocker by the time onCreate runs.
 */
package com.selnovio.fiberizer.activities;

import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import com.selnovio.fiberizer.BaseServiceLogInProcessObserver;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.filesystem.AuthenticationFinalizer;
import com.selnovio.filesystem.Service;
import com.selnovio.filesystem.ServicesContainer;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;
import gueei.binding.v30.app.BindingActivityV30;

import java.util.LinkedList;
import java.util.List;

public abstract class ServicesAwareActivity extends BindingActivityV30
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        subscribeToBroadcastCommands();
        subscribeToLoginProcessNotifications();
	}

    private void subscribeToLoginProcessNotifications() {
        ServicesContainer servicesContainer = getServicesContainer();

        // Only services registered when the activity is created get an observer. Each observer is
        // a weak subscription whose handle is held in subscriptions until onDestroy.
        for (String schema : servicesContainer.getRegisteredServicesSchemes()) {
            Service service = servicesContainer.getServiceForScheme(schema);
            subscriptions.add(service.weakSubscribeToLogInProcessNotifications(
                    new UserInteractionBlockingLogInProcessObserver(schema)));
        }
    }

	private List<AuthenticationFinalizer> pendingAuthenticationFinalizers = new LinkedList<>();

	/**
	 * Runs each finalizer in the order the logins were started, then empties the list so that the
	 * next resume does not run them again.
	 */
	private void finalizePendingAuthenticationFinalizers() {
		for (AuthenticationFinalizer authenticationFinalizer : pendingAuthenticationFinalizers) {
			authenticationFinalizer.finalizeAuthentication();
		}
		pendingAuthenticationFinalizers.clear();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A finalizer stored by a login command is not run when the command arrives; it waits
		// until the next onResume.
		finalizePendingAuthenticationFinalizers();
	}
	
	private String getSchemaFromBundle(Bundle eventArguments) {
		return eventArguments.getString("Scheme");
	}

	private Service getServiceAccordingToSchemaInBundle(String schema) {
		Service service = getServicesContainer().getServiceForScheme(schema);
		// An unknown scheme in a broadcast throws here, inside the event handler, instead of being
		// ignored.
		if (service == null) {
			throw new IllegalStateException("trying to interact with unexistant service");
		}

		return service;
	}
	
	private static Pair<String, String> getCredentialsFromBundle(Bundle eventArguments) {
		// Bundle.getString returns null for a missing key, so an absent login or password reaches
		// asyncLogIn as null inside the pair.
		return Pair.create(eventArguments.getString("Login"),
				           eventArguments.getString("Password"));
	}

	private void addPendingAuthentificationFinalizer(AuthenticationFinalizer finalizer) {
		pendingAuthenticationFinalizers.add(finalizer);
	}

	private Subscriptions subscriptions = new Subscriptions();

	private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.LogInToService.subscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object sender, Bundle eventArguments) {
                String schemaForLoggingIn = getSchemaFromBundle(eventArguments);

                // The activity itself is passed to asyncLogIn along with the credentials, and the
                // returned finalizer is kept for onResume.
                AuthenticationFinalizer authenticationFinalizer =
                        getServiceAccordingToSchemaInBundle(schemaForLoggingIn).asyncLogIn(
                                getCredentialsFromBundle(eventArguments),
                                ServicesAwareActivity.this);

                addPendingAuthentificationFinalizer(authenticationFinalizer);
            }
        }));

        subscriptions.add(BroadcastCommands.LogOutFromService.subscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object sender, Bundle eventArguments) {
                String schemaForLoggingOut = getSchemaFromBundle(eventArguments);
                // Unlike login, logout returns nothing that has to be finalized later.
                getServiceAccordingToSchemaInBundle(schemaForLoggingOut).asyncLogOut();
            }
        }));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases all broadcast and login-notification subscriptions, so the handlers stop
		// calling into this activity once it is destroyed.
		subscriptions.unsubscribeAll();
	}

	protected abstract ServicesContainer getServicesContainer();
	protected abstract UserInteractionBlocker getUserInteractionBlocker();

    private class UserInteractionBlockingLogInProcessObserver extends BaseServiceLogInProcessObserver {
	    private String schema;

        public UserInteractionBlockingLogInProcessObserver(final String schema) {
            this.schema = schema;
        }

        @Override
        public void logInStarted() {
            super.logInStarted();

            // Interaction is blocked when a login starts and released only in logInFinished;
            // logInFailure does not unblock it by itself.
            getUserInteractionBlocker().blockInteraction();
        }

        @Override
        public void logInFailure(Service.LogInProcessObserver.FailureDetails details) {
            super.logInFailure(details);

            // Only a failure with NoDetails shows the generic toast. Other FailureDetails values
            // get nothing here beyond what the base class does.
            if (details == Service.LogInProcessObserver.FailureDetails.NoDetails) {
                Toast.makeText(ServicesAwareActivity.this, getString(R.string.login_failure), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void logInFinished() {
            super.logInFinished();

            getUserInteractionBlocker().unblockInteraction();
        }
    }
}
