package ru.caltevan.caltevan;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A running training (lesson set, config null) or exam (config set, lesson null). answers holds
 * one record per question from the start, so a stopped exam still reports every question.
 */
class Session {
    final ArrayList<Question> questions;
    final ArrayList<AnswerRecord> answers = new ArrayList<>();
    final ExamConfig config;
    final Lesson lesson;
    final QuestionBank bank;

    Date startTime;
    Date endTime;
    boolean interrupted = false;
    boolean viewMode = false;
    int skipped = 0;

    private int current = 0;
    private boolean saved = false;

    Session(ArrayList<Question> questions, ExamConfig config, QuestionBank bank) {
        this(questions, config, null, bank);
    }

    Session(ArrayList<Question> questions, Lesson lesson, QuestionBank bank) {
        this(questions, null, lesson, bank);
    }

    private Session(ArrayList<Question> questions, ExamConfig config, Lesson lesson, QuestionBank bank) {
        this.questions = questions;
        this.config = config;
        this.lesson = lesson;
        this.bank = bank;
        for (Question q : questions) {
            answers.add(q.record);
        }
    }

    Question getCurrentQuestion() {
        return questions.get(current);
    }

    AnswerRecord getCurrentAnswer() {
        return answers.get(current);
    }

    /**
     * Records answer index + 1 for the current question.
     */
    void selectAnswer(int index) {
        AnswerRecord ar = getCurrentAnswer();
        ar.answer = index + 1;
        ar.result = getCurrentQuestion().answers.get(index).correct ? 1 : 0;
    }

    void nextQuestion() {
        if (getCurrentAnswer().answer == 0) {
            skipped++;
        }
        current++;
    }

    boolean isFinished() {
        return current >= questions.size() - 1;
    }

    int getAnsweredCount() {
        int count = 0;
        for (AnswerRecord ar : answers) {
            if (ar.answer > 0) {
                count++;
            }
        }
        return count;
    }

    int countCorrect() {
        int count = 0;
        for (AnswerRecord ar : answers) {
            if (ar.result == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * With includeUnanswered every question not answered right counts, otherwise only wrong
     * answers given.
     */
    int countErrors(boolean includeUnanswered) {
        int count = 0;
        for (AnswerRecord ar : answers) {
            if (ar.result != 1 && (includeUnanswered || ar.answer > 0)) {
                count++;
            }
        }
        return count;
    }

    int getScore() {
        return countCorrect();
    }

    int getMaxScore() {
        return getAnsweredCount();
    }

    /**
     * 1 interrupted, 2 passed, 3 one error over the limit on a non-strict exam, 4 failed.
     */
    int getState() {
        if (interrupted) {
            return 1;
        }
        int errors = countErrors(true);
        if (errors <= config.maxErrors) {
            return 2;
        }
        if (errors == config.maxErrors + 1 && !config.isStrict) {
            return 3;
        }
        return 4;
    }

    /**
     * The first call reports false and marks the result stored, so it is stored only once.
     */
    boolean isSaved() {
        boolean result = saved;
        saved = true;
        return result;
    }

    Bitmap loadImage(Question question) {
        return bank.loadImage(String.format(Locale.ROOT, "%d_%d.jpg", question.record.themeId, question.record.id));
    }
}
