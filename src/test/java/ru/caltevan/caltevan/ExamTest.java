/*
 * Runs the exam through the real screens with the extended course installed and an account logged
 * in. begin opens the exam from the main menu, checks the info text and starts the trial screen;
 * last reads the newest stored result. The tests check gating by training and by pending duties,
 * the timer, and the pass and fail states with their effect on visible lections and duties. They
 * also cover an interrupted attempt and the final exam that completes the course.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ExamTest extends CourseFlowTest {

    TrialActivity begin(MainMenuActivity m, int exam) throws Exception {
        click(m, R.id.startTrialButton);
        TrialInfoActivity i = go(m);
        // The info text gives the exam number, the 4 tasks and the 20 minutes.
        assertEquals("Начинаем зачёт - допуск к новому занятию № " + exam + "\n\nКоличество задач для допуска - 4\n\nВремя на выполнение - 20 минут", text(i, R.id.infoText));
        click(i, R.id.start);
        return go(i);
    }

    static JSONObject last() throws Exception {
        // Results are appended, so the newest one sits at length minus one.
        return AppPrefs.getResults(RuntimeEnvironment.getApplication()).getJSONObject(AppPrefs.getResults(RuntimeEnvironment.getApplication()).length() - 1);
    }

    /** Job 11: the exam needs the trainings and no duties; a timed pass is stored and opens the next theme. */
    @Test
    public void examGatedTimedAndPassed() throws Exception {
        install(true);
        login();
        MainMenuActivity m = start(MainMenuActivity.class);
        // The button stays enabled even when the exam is not yet allowed; the refusal comes as a
        // dialog.
        assertTrue(m.findViewById(R.id.startTrialButton).isEnabled());
        click(m, R.id.startTrialButton);
        assertEquals("Перед сдачей зачёта необходимо пройти тренировку", dialogMessage());
        // At level 2 the training check no longer refuses. Of the two theme-2 duties, only the one
        // with a null end is pending.
        AppPrefs.setCurrentLevel(app, 2);
        ArrayList d = new ArrayList();
        d.add(new Answer("D1", 2, new Date(), new Date()));
        d.add(new Answer("D2", 2, new Date(), null));
        DutyManager.saveDuties(app, d);
        click(m, R.id.startTrialButton);
        // The message lists the pending duty's theme and no screen starts.
        assertTrue(dialogMessage().contains("\n• 2. Дорожные знаки\n"));
        assertNull(next(m));
        // With theme 2's duty completed at 0 errors the exam opens, and from level 2 it is exam 3.
        DutyManager.completeDuty(app, 2, 0);
        TrialActivity t = begin(m, 3);
        // The 20-minute countdown has already started, so it shows 19 minutes and some seconds.
        assertTrue(text(t, R.id.timeLeftText).startsWith("Осталось: 00:19:"));
        while (!t.isFinishing()) answer(t, true);
        JSONObject r = last();
        assertEquals(2, r.getInt("state"));
        // A pass from level 2 makes lection and training 3 visible.
        assertEquals(3, AppPrefs.getVisibleLections(app));
        assertEquals(3, AppPrefs.getVisibleTrainings(app));
        Intent v = next(t);
        assertEquals(ResultsViewerActivity.class.getName(), v.getComponent().getClassName());
        assertEquals(r.getString("uuid"), new JSONObject(v.getStringExtra("result")).getString("uuid"));
        // A passed exam leaves no duties to check, so the extra is absent.
        assertFalse(v.hasExtra("checkDuties"));
    }

    /** Job 11: Back interrupts the exam (state 1); a failed exam creates duties and asks the results screen to show them. */
    @Test
    public void examInterruptedThenFailedCreatesDuties() throws Exception {
        install(true);
        login();
        AppPrefs.setCurrentLevel(app, 2);
        MainMenuActivity m = start(MainMenuActivity.class);
        TrialActivity t = begin(m, 3);
        // Back stops the exam and stores it as state 1 without creating duties.
        t.onBackPressed();
        assertTrue(t.isFinishing());
        assertEquals(1, last().getInt("state"));
        assertTrue(DutyManager.getDuties(app).isEmpty());
        t = begin(m, 3);
        while (!t.isFinishing()) answer(t, false);
        assertEquals(4, last().getInt("state"));
        // With every answer wrong the result is state 4. It leaves two pending duties and keeps
        // the lections at 2.
        assertEquals(2, DutyManager.getPendingDuties(app).size());
        assertEquals(2, AppPrefs.getVisibleLections(app));
        // The results screen is asked to check duties.
        assertTrue(next(t).getBooleanExtra("checkDuties", false));
    }

    /** Job 11: the final exam warns first, starts on the second tap and, passed, completes the course and opens the last lection. */
    @Test
    public void finalExamCompletesCourse() throws Exception {
        install(true);
        login();
        AppPrefs.setCurrentLevel(app, 3);
        // Level 3 with three trainings visible makes the next exam the last one.
        AppUtils.getPrefsEditor(app).putInt("visibleTrainings", 3).commit();
        MainMenuActivity m = start(MainMenuActivity.class);
        click(m, R.id.startTrialButton);
        assertTrue(dialogMessage().startsWith("Это последний зачёт нашего курса."));
        // The first tap only warns, and begin's tap is the one that starts the exam.
        assertNull(next(m));
        TrialActivity t = begin(m, 4);
        while (!t.isFinishing()) answer(t, true);
        assertTrue(AppPrefs.isCompleted(app));
        // Two screens are started, and the queue gives the last lection first and then the
        // results.
        assertEquals(LectionsViewerActivity.class.getName(), next(t).getComponent().getClassName());
        assertEquals(ResultsViewerActivity.class.getName(), next(t).getComponent().getClassName());
        // The lection that opens is number 4.
        assertEquals(4, AppBootstrap.lection.number);
    }
}
