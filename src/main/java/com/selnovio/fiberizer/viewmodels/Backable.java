package com.selnovio.fiberizer.viewmodels;

/**
 * A panel that handles the back key itself. back() returns true when it did something.
 */
public interface Backable {
    boolean back();
}
