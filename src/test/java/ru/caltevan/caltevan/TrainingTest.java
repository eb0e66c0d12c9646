/*
 * Walks one theme training from the main menu to the final score dialog with one pending duty,
 * which the training must close. Helpers go(), row() and answer() come from CourseFlowTest. Each
 * answer screen's result is handed back to the trial screen by hand through receiveResult before
 * the next question shows.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

public class TrainingTest extends CourseFlowTest {

    /** Job 10: a theme training question by question, the answer screen, its teacher contact, the final dialog and closed duty. */
    @Test
    public void trainingAnswersScoresAndClosesDuty() throws Exception {
        install(true);
        login();
        ArrayList d = new ArrayList();
        d.add(new Answer("D1", 1, new Date(), null));
        // Saves one pending duty so that finishing the training has something to close.
        DutyManager.saveDuties(app, d);
        MainMenuActivity m = start(MainMenuActivity.class);
        click(m, R.id.trainingButton);
        ThemeSelectActivity s = go(m);
        // The second theme is refused with a "too early" dialog, while the first opens its info
        // screen.
        row(s, R.id.themeList, 1, R.id.itemButton);
        assertTrue(dialogMessage().startsWith("Вам ещё рано"));
        row(s, R.id.themeList, 0, R.id.itemButton);
        TrialInfoActivity i = go(s);
        assertTrue(text(i, R.id.infoText).contains("по теме № 1"));
        click(i, R.id.start);
        TrialActivity t = go(i);
        java.util.List q = AppBootstrap.session.questions;
        assertEquals(((Question) q.get(0)).text, text(t, R.id.questionText));
        click(t, R.id.submit);
        // Submitting with no answer chosen must start no screen.
        assertNull(next(t));
        answer(t, false);
        Intent req = next(t);
        AnswerStatusActivity a = go(req);
        assertEquals("ОШИБКА", text(a, R.id.resultText));
        assertEquals(AppBootstrap.session.getCurrentAnswer().comment, text(a, R.id.commentText));
        assertEquals("0 из 1 (0%)", text(a, R.id.scoreText));
        assertTrue(a.findViewById(R.id.contactButton).isShown());
        click(a, R.id.contactButton);
        // The button label returning to its normal text signals that the extended comment has
        // arrived. That comment must name the correct answer and hold exactly one ImageSpan.
        waitUntil(() -> text(a, R.id.contactButton).equals("Связаться с преподавателем"));
        CharSequence c = ((TextView) a.findViewById(R.id.commentText)).getText();
        assertTrue(c.toString().contains("Правильный ответ"));
        assertEquals(1, ((Spanned) c).getSpans(0, c.length(), ImageSpan.class).length);
        click(a, R.id.contactButton);
        // -1 is DialogInterface.BUTTON_POSITIVE.
        clickDialog(-1);
        assertEquals(ContactWithTeacherActivity.class.getName(), next(a).getComponent().getClassName());
        click(a, R.id.okButton);
        // Delivers whatever result code the answer screen set when OK was pressed.
        shadowOf(t).receiveResult(req, shadowOf(a).getResultCode(), null);
        assertEquals(((Question) q.get(1)).text, text(t, R.id.questionText));
        int n = q.size();
        for (int k = 1; k < n; k++) {
            answer(t, true);
            // -1 is Activity.RESULT_OK.
            shadowOf(t).receiveResult(next(t), -1, null);
        }
        // The percent uses integer division: with n = 4 it gives 3 * 100 / 4 = 75, and with n = 3
        // it gives 66.
        assertEquals("Всего вопросов: " + n + "\nВерных ответов: " + (n - 1) + "\n" + (n - 1) * 100 / n + "%", dialogMessage());
        // Passing the training raises the current level to 1, and the closed duty is logged as a
        // "duty_completed" activity.
        assertEquals(1, AppPrefs.getCurrentLevel(app));
        assertTrue(DutyManager.getPendingDuties(app).isEmpty());
        assertEquals("duty_completed", AppPrefs.getUserActivity(app).getJSONObject(0).getString("type"));
    }
}
