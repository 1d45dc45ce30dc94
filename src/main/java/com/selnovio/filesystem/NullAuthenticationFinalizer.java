package com.selnovio.filesystem;

/**
 * Finalizer for log-ins that need no completion.
 */
public final class NullAuthenticationFinalizer implements AuthenticationFinalizer {
    @Override
    public void finalizeAuthentication() {
    }
}
