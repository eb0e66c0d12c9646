/*
 * Checks login against the test server. The first test stores a result, a level and a duty, syncs
 * them up, wipes the local preferences and then logs in. After the wipe, the values seen after
 * login can only come from the server's backup. The second test registers an account, then sets a
 * device limit and a block on it, checking each refusal message. logIn fills both fields and
 * presses the button.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LoginActivityTest extends AppTest {

    static void logIn(LoginActivity a, String login, String password) {
        ((EditText) a.findViewById(R.id.login_edit)).setText(login);
        ((EditText) a.findViewById(R.id.password_edit)).setText(password);
        click(a, R.id.login_button);
    }

    /** Job 6: a wrong password is refused; the right one saves the session and imports the server's backup. */
    @Test
    public void loginImportsBackup() throws Exception {
        install(true);
        String login = login();
        AppPrefs.appendResult(app, new JSONObject().put("uuid", "B1"));
        AppPrefs.setCurrentLevel(app, 3);
        DutyManager.writeDutiesJson(app, new JSONArray("[{\"uuid\":\"D1\",\"theme\":2,\"start\":\"2026-01-01 10:00:00\"}]"));
        Api.syncProgress(1, new Callback());
        // The clear below is done only once the server holds a synced copy for this login, so a
        // backup exists to import.
        waitUntil(() -> server.synced(login) != null);
        // Clearing the caltevan preferences drops the token and all local progress, including the
        // mode, which is therefore set again.
        app.getSharedPreferences("caltevan", 0).edit().clear().commit();
        AppPrefs.setMode(app, true);

        LoginActivity a = start(LoginActivity.class);
        logIn(a, login, "wrong");
        // The wrong password is only refused; the same screen stays open for the second try.
        waitUntil(() -> dialogMessage().equals("Пользователь с введенными данными не найден."));
        logIn(a, login, "secret");
        waitUntil(a::isFinishing);
        assertEquals("Иван Петров", AuthPrefs.getUserName(app));
        assertEquals("B1", AppPrefs.getResults(app).getJSONObject(0).getString("uuid"));
        assertTrue(AppPrefs.isServerUuid(app, "B1"));
        assertEquals(3, AppPrefs.getCurrentLevel(app));
        assertEquals("D1", DutyManager.loadDutiesJson(app).getJSONObject(0).getString("uuid"));
    }

    /** Job 6: the device limit (code 5) and a blocked profile (code 6) give their messages. */
    @Test
    public void deviceLimitAndBlockRefused() throws Exception {
        install(true);
        server.addAccount("ta-limited", "pw", "Лимит");
        // A limit of 0 devices makes the very first login fail with the device message.
        server.setDeviceLimit("ta-limited", 0);
        LoginActivity a = start(LoginActivity.class);
        logIn(a, "ta-limited", "pw");
        waitUntil(() -> dialogMessage().contains("слишком большого количества устройств"));
        server.blockUser("ta-limited");
        // The second press reuses the login and password still in the fields.
        click(a, R.id.login_button);
        waitUntil(() -> dialogMessage().startsWith("Ваш профиль заблокирован"));
        // Neither refusal stores a login or closes the screen.
        assertFalse(AuthPrefs.isLoggedIn(app));
        assertFalse(a.isFinishing());
    }
}
