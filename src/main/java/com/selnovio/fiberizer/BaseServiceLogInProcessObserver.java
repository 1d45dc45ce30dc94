/*
 * Turns service login outcomes into long on-screen messages. A success with WrongMinorVersion and
 * a failure with WrongMajorVersion each broadcast a ShowMessage; every other detail, and the
 * started and finished notifications, do nothing.
 */
package com.selnovio.fiberizer;

import com.selnovio.filesystem.Service;

public class BaseServiceLogInProcessObserver implements Service.LogInProcessObserver {
    @Override
    public void logInSuccess(SuccessDetails details) {
        if (details == SuccessDetails.WrongMinorVersion) {
            BroadcastCommands.ShowMessage.send(this, R.string.service_new_minor_version_detected,
                    BroadcastCommands.ShowMessage.Duration.Long);
        }
    }

    @Override
    public void logInStarted() {
    }

    @Override
    public void logInFailure(FailureDetails details) {
        if (details == FailureDetails.WrongMajorVersion) {
            BroadcastCommands.ShowMessage.send(this, R.string.service_new_major_version_detected,
                    BroadcastCommands.ShowMessage.Duration.Long);
        }
    }

    @Override
    public void logInFinished() {
    }
}
