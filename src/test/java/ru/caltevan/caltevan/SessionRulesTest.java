/*
 * Checks Session scoring and state rules, and QuestionBank and ExamConfig parsing, against the
 * data that install(true) puts in place. play() replays a pattern string over a session, and
 * themes() reduces its answer records to a sorted digest of theme ids. bank() reads the latest
 * bank from VersionHistory, so each test installs data before it calls bank().
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class SessionRulesTest extends AppTest {

    /** Answers question i right (R), wrong (W) or not at all (-), moving on as TrialActivity does. */
    static Session play(Session s, String p) {
        for (int i = 0; i < p.length(); i++) {
            // The session moves on only between questions, so the last answered question is still
            // current when play() returns.
            if (i > 0) s.nextQuestion();
            char c = p.charAt(i);
            ArrayList a = s.getCurrentQuestion().answers;
            // Finds the first answer whose correct flag matches the wanted outcome. If no such
            // answer exists, get() runs past the list and throws. For '-' the loop is skipped and
            // nothing is selected.
            int k = 0;
            while (c != '-' && ((PendingItem) a.get(k)).correct != (c == 'R')) k++;
            if (c != '-') s.selectAnswer(k);
        }
        return s;
    }

    static QuestionBank bank() {
        return VersionHistory.getInstance().getLatest();
    }

    static String themes(Session s) {
        StringBuilder b = new StringBuilder();
        for (Object o : s.answers) {
            AnswerRecord r = (AnswerRecord) o;
            // Every record id must be 1 or 2.
            assertTrue(r.id <= 2);
            b.append(r.themeId);
        }
        char[] c = b.toString().toCharArray();
        // Sorting makes the digest independent of draw order: themes 2,1,2,1 give "1122". This
        // only works while theme ids are single digits.
        java.util.Arrays.sort(c);
        return new String(c);
    }

    /** Session rules: counts with unanswered questions, score, isFinished. */
    @Test
    public void countsSeparateWrongFromUnanswered() throws Exception {
        install(true);
        Session s = play(bank().createExam(4, false), "RW");
        // The exam has four questions: one wrong plus two unanswered gives 3 when unanswered
        // questions count, and 1 when they don't.
        assertEquals(3, s.countErrors(true));
        assertEquals(1, s.countErrors(false));
        assertEquals(1, s.countCorrect());
        // The max score is 2 because only two questions have been passed so far.
        assertEquals(1, s.getScore());
        assertEquals(2, s.getMaxScore());
        // The pointer is on question 2 of 4 here. Two more moves bring it to the end, and only
        // then is the session finished.
        assertFalse(s.isFinished());
        s.nextQuestion();
        s.nextQuestion();
        assertTrue(s.isFinished());
    }

    /** getState: 1 interrupted, 2 within maxErrors, 3 one more on a non-strict exam, else 4. */
    @Test
    public void stateFollowsErrorsAndStrictness() throws Exception {
        install(true);
        QuestionBank b = bank();
        // Exam 4 tolerates one error. A second error gives 3, and a third gives 4. "RR--" also
        // gives 3, so unanswered questions count as errors for the state.
        assertEquals(2, play(b.createExam(4, false), "RRRR").getState());
        assertEquals(2, play(b.createExam(4, false), "WRRR").getState());
        assertEquals(3, play(b.createExam(4, false), "WWRR").getState());
        assertEquals(3, play(b.createExam(4, false), "RR--").getState());
        assertEquals(4, play(b.createExam(4, false), "WWWR").getState());
        // Exam 3 also allows one error, but it is strict, so two errors go straight to 4 with no
        // state-3 step.
        assertEquals(2, play(b.createExam(3, false), "WRRR").getState());
        assertEquals(4, play(b.createExam(3, false), "WWRR").getState());
        Session s = play(b.createExam(4, false), "RRRR");
        // The interrupted flag overrides the state of a run with no errors.
        s.interrupted = true;
        assertEquals(1, s.getState());
    }

    /** A result is stored once; sessions don't share records; loadImage by theme and id. */
    @Test
    public void resultStoredOnceAndSessionsIndependent() throws Exception {
        install(true);
        QuestionBank b = bank();
        // Index 2 is the third theme in bank order.
        Lesson t3 = (Lesson) b.getThemes().get(2);
        Session x = play(b.createThemeExam(t3, true), "W");
        Session y = b.createThemeExam(t3, true);
        // A fresh session from the same bank starts with no answers and no errors, while x keeps
        // its own error.
        assertEquals(0, y.getAnsweredCount());
        assertEquals(0, b.createThemeExam(t3, true).countErrors(false));
        assertEquals(1, x.countErrors(false));
        // The installed data has an image for the first question of this theme and none for the
        // second.
        assertNotNull(x.loadImage(x.getCurrentQuestion()));
        y.nextQuestion();
        assertNull(y.loadImage(y.getCurrentQuestion()));

        AppBootstrap.session = b.createExam(4, false);
        TrialActivity a = start(TrialActivity.class);
        // After two back presses exactly one result must be stored, and it must carry state 1.
        a.onBackPressed();
        a.onBackPressed();
        assertEquals(1, AppPrefs.getResults(app).length());
        assertEquals(1, AppPrefs.getResults(app).getJSONObject(0).getInt("state"));
    }

    /** QuestionBank/ExamConfig parsing: hard, additional, strict and final flags, counts, bad configs. */
    @Test
    public void bankParsesFlagsAndCounts() throws Exception {
        install(true);
        QuestionBank b = bank();
        Lesson t1 = (Lesson) b.getThemes().get(0);
        assertEquals(3, b.createThemeExam(t1, false).questions.size());
        // The boolean adds one question to theme 1's training, going from 3 to 4.
        assertEquals(4, b.createThemeExam(t1, true).questions.size());
        Session e3 = b.createExam(3, true), e4 = b.createExam(4, true);
        // Exam 3 draws two questions each from themes 1 and 2; exam 4 draws one from 1, one from 2
        // and two from 3.
        assertEquals("1122", themes(e3));
        assertEquals("1233", themes(e4));
        assertTrue(e3.config.isStrict);
        assertFalse(e3.config.isFinal);
        assertFalse(e4.config.isStrict);
        assertTrue(e4.config.isFinal);
        assertEquals(20, e4.config.timeLimit);
        // An exam number that has no config gives null rather than an exception.
        assertNull(b.createExam(5, true));
        for (String q : new String[]{"1", "a-1", ""}) {
            // Each malformed questions spec ("1", "a-1", empty) must be rejected even though time
            // and errors_count are present.
            JSONObject c = new JSONObject().put("time", 1).put("errors_count", 1).put("questions", q);
            assertThrows(RuntimeException.class, () -> new ExamConfig(9, false, false, c));
        }
        // A valid "1-1" spec is still rejected when time and errors_count are missing. The lenient
        // JSON parser accepts the unquoted key and single quotes.
        assertThrows(RuntimeException.class, () -> new ExamConfig(9, false, false, new JSONObject("{questions:'1-1'}")));

        AppUtils.getPrefsEditor(app).putInt("visibleLections", 4).putInt("visibleTrainings", 4).commit();
        AuthPrefs.saveToken(app, "t", "n");
        // With four visible lessons and trainings and a saved token, all four themes are
        // available, while the preview list stops at three, the last being theme 3.
        assertEquals(4, b.getAvailableThemes(app).size());
        ArrayList p = b.getPreviewThemes(app);
        assertEquals(3, p.size());
        assertEquals(3, ((Lesson) p.get(2)).number);
    }
}
