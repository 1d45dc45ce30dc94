package com.selnovio.filesystem;

/**
 * Completes a log-in that needed the user to leave the application, such as one in a browser. It
 * is run when the activity that started the log-in resumes.
 */
public interface AuthenticationFinalizer {
    void finalizeAuthentication();
}
