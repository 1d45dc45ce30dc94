package com.selnovio.utils.common;

import android.util.Pair;

/**
 * Keeps one login and password pair.
 */
public interface LoginPasswordStore {
    void store(String login, String password);

    /**
     * The stored pair, or null when nothing is stored.
     */
    Pair<String, String> retreive();

    boolean isEmpty();

    void reset();
}
