/*
 * Checks the repeated-errors session built from stored results. a builds one answer record.
 * session opens the errors dialog and takes either all (-1) or a count (-2), typing the count into
 * the dialog's edit field, then waits for the info screen. It returns the session's questions as
 * "theme_question " pairs in order, e.g. "2_2 1_1 ".
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MistakesTest extends CourseFlowTest {

    static JSONObject a(int theme, int q, boolean ok) throws Exception {
        return new JSONObject().put("theme_id", theme).put("question_id", q).put("answer", 2).put("correct", ok);
    }

    /**
     * The count is entered only for the -2 choice; null means the first dialog alone starts the
     * session.
     */
    String session(MainMenuActivity m, int button, String count) throws Exception {
        click(m, R.id.errorsButton);
        clickDialog(button);
        if (count != null) {
            ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(count);
            clickDialog(-1);
        }
        TrialInfoActivity i = go(m);
        String s = "";
        for (Object q : AppBootstrap.session.questions) s += ((Question) q).record.themeId + "_" + ((Question) q).record.id + " ";
        assertTrue(text(i, R.id.infoText).startsWith("Начинаем работу над ошибками"));
        return s;
    }

    /** Job 12: questions wrong in three stored results become a session, all or the last N; none gives a message. */
    @Test
    public void repeatedErrorsBecomeSession() throws Exception {
        install(true);
        login();
        MainMenuActivity m = start(MainMenuActivity.class);
        assertTrue(m.findViewById(R.id.errorsButton).isShown());
        click(m, R.id.errorsButton);
        // No results are stored yet, so choosing all gives the no-errors message instead of a
        // session.
        clickDialog(-1);
        assertEquals("У Вас пока нет повторяющихся ошибок", dialogMessage());
        for (int k = 0; k < 3; k++) {
            // Questions 1/1 and 2/2 are wrong in all three results, with their order swapped in
            // the third. Question 3/1 is correct when k is 1, so it is wrong in only two results
            // and stays out of the session.
            JSONArray r = k < 2 ? new JSONArray().put(a(1, 1, false)).put(a(2, 2, false)) : new JSONArray().put(a(2, 2, false)).put(a(1, 1, false));
            AppPrefs.appendResult(app, new JSONObject().put("answers", r.put(a(3, 1, k == 1))));
        }
        // The expected order, 2_2 then 1_1, matches the third result and not the first two.
        assertEquals("2_2 1_1 ", session(m, -1, null));
        // A count of 1 keeps only 2_2; an empty count gives the full set, as choosing all does.
        assertEquals("2_2 ", session(m, -2, "1"));
        assertEquals("2_2 1_1 ", session(m, -2, ""));
    }
}
