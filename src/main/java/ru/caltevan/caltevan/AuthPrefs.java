/*
 * Keeps the login token and user name in the app's shared preferences. saveSession and saveToken
 * write both keys together, and getSession reads them back into an AuthState. The convenience
 * getters rebuild that state from preferences on every call.
 */
package ru.caltevan.caltevan;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AuthPrefs {

    static class AuthState {
        boolean loggedIn = false;
        String token;
        String userName;
    }

    static AuthState getSession(Context context) {

        AuthState result = new AuthState();

        SharedPreferences prefs = AppUtils.getPrefs(context);
        String token = prefs.getString("appToken", "");

        // A missing or empty token means logged out, and the returned state then has loggedIn
        // false and a null token and userName.
        if (token.isEmpty()) {
            return result;
        }

        result.loggedIn = true;
        result.token = token;
        result.userName = prefs.getString("userName", "");
        return result;
    }

    static String getUserName(Context context) {
        return getSession(context).userName;
    }

    static boolean isLoggedIn(Context context) {
        return getSession(context).loggedIn;
    }

    /**
     * Both "token" and "name" must be present in authData; otherwise the JSONException is rethrown
     * unchecked and nothing is written.
     */
    static void saveSession(Context context, JSONObject authData) {
        try {
            String token = authData.getString("token");
            String name = authData.getString("name");
            saveToken(context, token, name);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static void saveToken(Context context, String token, String name) {
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(context);
        editor.putString("appToken", token);
        editor.putString("userName", name);
        editor.commit();
    }
}
