/*
 * Finds questions a user keeps getting wrong across saved result sessions. countWrongAnswers
 * tallies wrong answers per question from a sessions JSON array. getFrequentErrors loads the
 * stored sessions through AppPrefs.getResults, passes them to that tally, and keeps the questions
 * with three or more errors, up to a limit.
 */
package ru.caltevan.caltevan;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class AnswerStats {

    // Подсчет ошибок по вопросам.
    static LinkedHashMap<String, Integer> countWrongAnswers(JSONArray sessions) {
        // The map keeps insertion order, and sessions are walked newest first, so keys come out in
        // the order each question first failed in the most recent sessions. A missing field in any
        // session or answer turns into a RuntimeException.
        final LinkedHashMap<String, Integer> errCounts = new LinkedHashMap<>();
        try {
            // Идем с конца - сначала свежие сессии
            for(int i = sessions.length()-1; i >= 0; --i) {
                JSONObject session = sessions.getJSONObject(i);

                JSONArray answers = session.getJSONArray("answers");
                for(int j = 0; j < answers.length(); ++j) {
                    JSONObject answer = answers.getJSONObject(j);

                    int a = answer.getInt("answer");
                    boolean correct = answer.getBoolean("correct");

                    // Only answers with a value above 0 that are marked incorrect are counted. The
                    // key joins theme and question ids, so theme 3, question 12 becomes "3_12".
                    if (a > 0 && !correct) {
                        // Ошибка
                        String qid = String.valueOf(answer.getInt("theme_id")) + "_" +
                            String.valueOf(answer.getInt("question_id"));
                        Integer r = errCounts.get(qid);
                        if (r == null) r = 0;
                        ++r;

                        errCounts.put(qid, r);
                    }
                }
            }
            return errCounts;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Возвращает список идентификаторов часто ошибаемых вопросов
    static List<String> getFrequentErrors(Context context, int max) {
        final JSONArray sessions = AppPrefs.getResults(context);
        LinkedHashMap<String, Integer> stats = countWrongAnswers(sessions);

        final ArrayList<String> fe = new ArrayList<>();
        for (Map.Entry<String, Integer> pair : stats.entrySet()) {
            int r = pair.getValue();
            // A negative max means no limit. Example: counts {"3_12":4, "1_5":2, "2_7":3} with max
            // 1 give ["3_12"], and with max -1 they give ["3_12", "2_7"].
            if(r >= 3 && (max < 0 || fe.size() < max)) {
                fe.add(pair.getKey());
            }
        }
        return fe;
    }
}
