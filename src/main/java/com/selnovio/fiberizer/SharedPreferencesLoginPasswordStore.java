/*
 * Keeps the cloud login and password as two strings in the given SharedPreferences and writes them
 * together in one synchronous commit.
 */
package com.selnovio.fiberizer;

import android.content.SharedPreferences;
import android.util.Pair;

import com.selnovio.utils.common.LoginPasswordStore;

public class SharedPreferencesLoginPasswordStore implements LoginPasswordStore
{
    private static final String LOGIN_KEY_NAME="Login";
    private static final String PASSWORD_KEY_NAME="Password";

    private final SharedPreferences preferences;

    public SharedPreferencesLoginPasswordStore(SharedPreferences preferences)
    {
        this.preferences = preferences;
    }

    @Override
    public void store(String login, String password)
    {
        editPreferences(login, password);
    }

    private void editPreferences(String login, String password)
    {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(LOGIN_KEY_NAME, login);
        editor.putString(PASSWORD_KEY_NAME, password);

        // commit writes synchronously, so a retreive right after store sees the new values.
        editor.commit();
    }

    @Override
    public Pair<String, String> retreive()
    {
        final String login = preferences.getString(LOGIN_KEY_NAME, null);
        final String password = preferences.getString(PASSWORD_KEY_NAME, null);

        // A pair is returned only when both values exist; a single missing key counts as no
        // credentials, and isEmpty relies on that.
        return (login == null || password==null) ? null : Pair.create(login, password);
    }

    @Override
    public boolean isEmpty()
    {
        return retreive() == null;
    }

    @Override
    public void reset()
    {
        // In a SharedPreferences editor, putting null for a key removes it, so after reset
        // retreive returns null and isEmpty is true.
        editPreferences(null, null);
    }
}
