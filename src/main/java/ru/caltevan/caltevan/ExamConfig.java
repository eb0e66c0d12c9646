/*
 * Parses one exam's settings from a JSON object: time limit, allowed error count and a
 * comma-separated list of question references, stored with the number and flags passed in. All
 * fields are final and set once. A missing JSON field becomes a RuntimeException.
 */
package ru.caltevan.caltevan;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class ExamConfig {
    final int maxErrors;
    final ArrayList<QuestionRef> questions;
    final boolean isFinal;
    final boolean isStrict;
    final int timeLimit;
    final int number;

    ExamConfig(int number, boolean isStrict, boolean isFinal, JSONObject config) {
        this.number = number;
        this.isStrict = isStrict;
        this.isFinal = isFinal;

        try {
            this.timeLimit = config.getInt("time");
            this.maxErrors = config.getInt("errors_count");
            // Spaces are stripped first, so "3-2, 5-1" yields the refs (3,2) and (5,1). An entry
            // without a dash throws ArrayIndexOutOfBoundsException.
            String questionsString = config.getString("questions").replace(" ", "");
            this.questions = new ArrayList<>();
            String[] entries = questionsString.split(",");

            // записи вида "вопрос-вариант"
            for(String questionConfig : entries) {
                String[] questionData = questionConfig.split("-");
                this.questions.add(new QuestionRef(Integer.parseInt(questionData[0]), Integer.parseInt(questionData[1])));
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static class QuestionRef {
        final int themeId;
        final int count;

        QuestionRef(int themeId, int count) {
            this.themeId = themeId;
            this.count = count;
        }
    }
}
