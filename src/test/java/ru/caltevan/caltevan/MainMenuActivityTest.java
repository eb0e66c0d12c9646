/*
 * Checks the main menu for a guest, for a logged-in student and for a failing or outdated server.
 * shown counts every dialog displayed so far whose message contains a fragment, so the tests can
 * tell a dialog shown once from one shown again after a resume. vis reads a view's visibility. The
 * student test builds the activity through a controller so it can pause and resume it, which makes
 * the menu sync again.
 */
package ru.caltevan.caltevan;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainMenuActivityTest extends AppTest {

    /**
     * Goes through every dialog shown during the test, dismissed ones included, and counts those
     * whose standard message view contains part. Dialogs without such a view are skipped.
     */
    static long shown(String part) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (m != null && m.getText().toString().contains(part)) n++;
        }
        return n;
    }

    static int vis(MainMenuActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Job 5: a guest sees "-", the login button and no student-only buttons. */
    @Test
    public void guestMenu() throws Exception {
        install(true);
        MainMenuActivity a = start(MainMenuActivity.class);
        assertEquals("Студент: -", text(a, R.id.statusText));
        assertEquals("Вход на новом устройстве", text(a, R.id.actionButton));
        assertFalse(a.findViewById(R.id.resultsButton).isEnabled());
        assertFalse(a.findViewById(R.id.startTrialButton).isEnabled());
        assertTrue(a.findViewById(R.id.trainingButton).isEnabled());
        assertEquals(View.GONE, vis(a, R.id.errorsButton));
        click(a, R.id.actionButton);
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }

    /** Job 5: logged in: name, intro, sync upload with uuids and activity sent once, teacher letter, block message, completion. */
    @Test
    public void studentMenuSyncsAndObeysBlock() throws Exception {
        install(true);
        String login = login();
        AppPrefs.appendResult(app, new JSONObject().put("uuid", "U1"));
        // One activity entry is logged so the sync has an action to upload; once it is sent, the
        // local list is empty.
        AppPrefs.logActivity(app, new Date(), new Date(), "training_completed", 1, 10, 0, 0);
        server.setTeacherLetter(login, true);
        server.setMaxBlock(login, "Оплатите курс");
        // With showIntro set, the menu shows the intro dialog once and resets the flag, as the
        // next two checks confirm.
        VersionHistory.getInstance().showIntro = true;
        ActivityController<MainMenuActivity> c = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity a = c.get();
        assertEquals(1, shown("Сейчас Вы можете пройти две первых темы"));
        assertFalse(VersionHistory.getInstance().showIntro);
        assertEquals("Студент: Иван Петров", text(a, R.id.statusText));
        assertEquals(View.GONE, vis(a, R.id.actionButton));
        assertTrue(a.findViewById(R.id.startTrialButton).isEnabled());
        assertEquals(View.VISIBLE, vis(a, R.id.errorsButton));
        // Both the uuid being marked as on the server and the max-block flag come from the sync,
        // so waiting on both means the sync has finished.
        waitUntil(() -> AppPrefs.isServerUuid(app, "U1") && AppPrefs.isMaxBlock(app));
        assertEquals("U1", server.synced(login).getJSONArray("history").getJSONObject(0).getString("uuid"));
        waitUntil(() -> shown("Преподаватель прислал Вам новое письмо") == 1);
        assertEquals(1, server.synced(login).getJSONArray("actions").length());
        assertEquals(0, AppPrefs.getUserActivity(app).length());
        // Pause and resume trigger a second sync. The letter dialog appears again, but the server
        // still holds one action, because the logged entry was already sent and removed.
        c.pause().resume();
        waitUntil(() -> shown("Преподаватель прислал Вам новое письмо") == 2);
        assertEquals(1, server.synced(login).getJSONArray("actions").length());
        // With the block flag set, training shows the server's block text and starts nothing,
        // while FAQ still opens.
        click(a, R.id.trainingButton);
        assertEquals(1, shown("Оплатите курс"));
        assertNull(next(a));
        click(a, R.id.faqButton);
        assertEquals(FaqActivity.class.getName(), next(a).getComponent().getClassName());

        // After the course is marked completed, a resume turns the action button into a reset,
        // disables training and hides errors. Pressing the action button then asks about a repeat
        // course.
        AppPrefs.markCompleted(app);
        c.pause().resume();
        assertEquals("Сброс результатов", text(a, R.id.actionButton));
        assertFalse(a.findViewById(R.id.trainingButton).isEnabled());
        assertEquals(View.GONE, vis(a, R.id.errorsButton));
        click(a, R.id.actionButton);
        assertEquals(1, shown("повторный курс"));
    }

    /** Job 5: a sync the server refuses (unknown token) shows the error dialog only once. */
    @Test
    public void syncFailureShownOnce() throws Exception {
        install(true);
        // The server does not know this token, so the sync started by the menu is refused.
        AuthPrefs.saveToken(app, "unknown", "Гость");
        MainMenuActivity a = start(MainMenuActivity.class);
        waitUntil(() -> shown("свяжитесь с преподавателем") == 1);
        // A further error reported straight to the menu does not add a network-connection dialog
        // after the first failure.
        a.onError(5, -1);
        assertEquals(0, shown("подключение к сети"));
    }

    /** Job 3 via job 5: a differing server date offers the update, postponable until three times. */
    @Test
    public void newServerDateOffersUpdate() throws Exception {
        install(true);
        // An old date on the latest question bank makes the server's date differ, which triggers
        // the update offer.
        VersionHistory.getInstance().getLatest().date = "2000-01-01 00:00:00";
        // Two earlier skips plus the one below make three, and after that the next offer hides the
        // negative button.
        AppPrefs.incrementSkipTimes(app);
        AppPrefs.incrementSkipTimes(app);
        start(MainMenuActivity.class);
        waitUntil(() -> shown("новая версия") == 1);
        clickDialog(BUTTON_NEGATIVE);
        assertEquals(3, AppPrefs.getSkipTimes(app));
        MainMenuActivity b = start(MainMenuActivity.class);
        waitUntil(() -> shown("новая версия") == 2);
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).getVisibility());
        clickDialog(BUTTON_POSITIVE);
        Intent i = next(b);
        assertEquals(DownloaderActivity.class.getName(), i.getComponent().getClassName());
        // The downloader intent carries the update as JSON with version 1.0.0, and the menu
        // finishes once it has started the downloader.
        assertEquals("1.0.0", new JSONObject(i.getStringExtra("update")).getString("version"));
        assertTrue(b.isFinishing());
    }
}
