/*
 * Exercises DutyManager's duty creation and completion, and AnswerStats' error counts, on
 * hand-built exam results. res builds a result whose wrong entries name a theme and a question.
 * create clears the stored duties and runs creation on a history that ends in the new result.
 * pending lists the themes of the open duties. The tests cover default thresholds, settings saved
 * from JSON, completion limits, and counting of given wrong answers.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DutyRulesTest extends AppTest {

    /** An exam result; each wrong entry "t_q" is a given wrong answer, "t_q0" one left unanswered. */
    static JSONObject res(int theme, int percent, int state, String end, String... wrong) throws Exception {
        JSONArray a = new JSONArray();
        for (String w : wrong) {
            String[] p = w.split("_");
            // An entry whose question part ends in 0, such as "9_10" or "1_40", is stored with
            // answer 0, meaning unanswered. Every other entry gets answer 2, a given wrong answer.
            a.put(new JSONObject().put("theme_id", Integer.parseInt(p[0])).put("question_id", Integer.parseInt(p[1]))
                    .put("answer", p[1].endsWith("0") ? 0 : 2).put("correct", false));
        }
        return new JSONObject().put("theme", theme).put("percent", percent).put("state", state).put("end", end).put("answers", a);
    }

    String create(JSONObject r, JSONObject... earlier) {
        JSONArray all = new JSONArray();
        for (JSONObject e : earlier) all.put(e);
        all.put(r);
        // Duties are cleared first, so each call sees only the duties this result creates.
        DutyManager.writeDutiesJson(app, new JSONArray());
        DutyManager.createDutiesFromResult(app, all, r);
        return pending();
    }

    String pending() {
        StringBuilder b = new StringBuilder();
        for (Object d : DutyManager.getPendingDuties(app)) b.append(((Answer) d).theme).append(' ');
        return b.toString().trim();
    }

    /** Default duty rules: percent threshold (theme 28 its own), attempts on state 4, unanswered ignored. */
    @Test
    public void dutiesFollowPercentAndAttempts() throws Exception {
        String d = "2026-01-0";
        // At percent 20 and state 4, the given wrong answers on themes 1 and 2 make duties. "9_10"
        // is unanswered and adds nothing.
        assertEquals("1 2", create(res(3, 20, 4, d + "5", "2_1", "1_1", "1_2", "9_10")));
        // 19 is below the default threshold of 20, so no duty is made.
        assertEquals("", create(res(3, 19, 3, d + "5", "1_1")));
        // The only wrong entry is unanswered, so even at 25 percent there is nothing to make a
        // duty of.
        assertEquals("", create(res(3, 25, 3, d + "5", "9_10")));
        // Theme 28 uses its own threshold of 10, so 10 creates a duty and 9 on the next line does
        // not.
        assertEquals("1", create(res(28, 10, 3, d + "5", "1_1")));
        assertEquals("", create(res(28, 9, 3, d + "5", "1_1")));
        JSONObject r = res(3, 5, 4, d + "5", "1_1");
        // Of the earlier results, one ends after this one and one is on theme 4, so the attempt
        // rule is not met.
        assertEquals("", create(r, res(3, 50, 4, d + "1"), res(3, 50, 4, d + "7"), res(4, 50, 4, d + "2")));
        // Two earlier state-4 results on theme 3 that end before this one meet the attempt rule,
        // even at 5 percent.
        assertEquals("1", create(r, res(3, 50, 4, d + "1"), res(3, 50, 4, d + "2")));
        // The same history makes no duty when the new result is state 3.
        assertEquals("", create(res(3, 5, 3, d + "5", "1_1"), res(3, 50, 4, d + "1"), res(3, 50, 4, d + "2")));
    }

    /** Settings saved from the server's JSON replace the defaults; completeDuty obeys maxErrors. */
    @Test
    public void savedSettingsAndCompleteDuty() throws Exception {
        // Keys left out keep their defaults, so the theme-28 threshold and the attempt threshold
        // stay unchanged.
        DutyManager.saveDutySettings(app, "{\"percentThreshold\":50,\"themeErrorThreshold\":2,\"maxErrors\":0}");
        // At a threshold of 50, 40 percent is too low.
        assertEquals("", create(res(3, 40, 3, "x", "1_1", "1_2")));
        // Theme 1 has two wrong answers, reaching themeErrorThreshold 2, while theme 2 has only
        // one.
        assertEquals("1", create(res(3, 50, 3, "x", "1_1", "1_2", "2_1")));
        // One error exceeds maxErrors 0, so completion fails and the duty stays pending.
        assertFalse(DutyManager.completeDuty(app, 1, 1));
        assertEquals("1", pending());

        // "{}" restores every default.
        DutyManager.saveDutySettings(app, "{}");
        create(res(3, 20, 3, "x", "1_1", "2_1", "1_2"));
        // Without clearing, a second result adds another theme-1 duty next to the first, giving "1
        // 2 1".
        DutyManager.createDutiesFromResult(app, new JSONArray(), res(3, 20, 3, "x", "1_1"));
        assertEquals("1 2 1", pending());
        // Two errors exceed the default maxErrors of 1, and theme 3 has no duty, so both calls
        // return false.
        assertFalse(DutyManager.completeDuty(app, 1, 2));
        assertFalse(DutyManager.completeDuty(app, 3, 0));
        // Completing theme 1 closes both of its pending duties and leaves theme 2. Completed
        // duties stay stored, so the total is still 3.
        assertTrue(DutyManager.completeDuty(app, 1, 1));
        assertEquals("2", pending());
        assertEquals(3, DutyManager.getDuties(app).size());
    }

    /** Work on mistakes: only given wrong answers count; questions wrong 3+ times, up to the limit. */
    @Test
    public void frequentErrorsCountGivenWrongAnswers() throws Exception {
        // Each result has "1_1", "1_2" and "2_1" wrong and "1_40" unanswered. "2_2" appears only
        // in the first result and "1_3" in the last two.
        for (int i = 0; i < 3; i++)
            AppPrefs.appendResult(app, res(3, 0, 4, "x", "1_1", "1_2", "2_1", "1_40", i > 0 ? "1_3" : "2_2"));
        JSONArray all = AppPrefs.getResults(app);
        // "1_3" is counted twice, and the unanswered "1_40" is not counted at all.
        assertEquals(2, (int) AnswerStats.countWrongAnswers(all).get("1_3"));
        assertNull(AnswerStats.countWrongAnswers(all).get("1_40"));
        // With -1, all three questions that were wrong in every result come back; a limit of 2
        // keeps two of them.
        assertEquals("[1_1, 1_2, 2_1]", String.valueOf(AnswerStats.getFrequentErrors(app, -1)));
        assertEquals(2, AnswerStats.getFrequentErrors(app, 2).size());
    }
}
