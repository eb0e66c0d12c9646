package ru.caltevan.caltevan;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of questions/questions.json and, in a session, the answer given to it: answer is
 * 1-based with 0 for none, and result is 1 for a right answer.
 */
class AnswerRecord {
    final int themeId;
    final int id;
    final int ticket;
    final int question;
    final String text;
    final ArrayList<String> answers;
    final int correct;
    final String comment;
    boolean hard = false;
    boolean additional = false;
    int answer = 0;
    int result = 0;

    AnswerRecord(JSONObject json) throws JSONException {
        themeId = json.getInt("theme_id");
        id = json.getInt("id");
        ticket = json.getInt("ticket");
        question = json.getInt("question");
        text = json.getString("text");
        correct = json.getInt("correct");
        comment = json.optString("comment", "");
        answers = new ArrayList<>();
        JSONArray items = json.getJSONArray("answers");
        for (int i = 0; i < items.length(); i++) {
            answers.add(items.getString(i));
        }
    }

    private AnswerRecord(AnswerRecord source) {
        themeId = source.themeId;
        id = source.id;
        ticket = source.ticket;
        question = source.question;
        text = source.text;
        answers = source.answers;
        correct = source.correct;
        comment = source.comment;
    }

    /**
     * Each call gives a fresh record, so a session never changes the bank's entries.
     */
    Question toQuestion() {
        ArrayList<PendingItem> items = new ArrayList<>();
        for (int i = 0; i < answers.size(); i++) {
            items.add(new PendingItem(answers.get(i), i + 1 == correct));
        }
        return new Question(text, items, new AnswerRecord(this));
    }
}
