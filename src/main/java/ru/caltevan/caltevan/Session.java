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
    final ArrayList questions;
    final ArrayList answers = new ArrayList();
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

    Session(ArrayList questions, ExamConfig config, QuestionBank bank) {
        this(questions, config, null, bank);
    }

    Session(ArrayList questions, Lesson lesson, QuestionBank bank) {
        this(questions, null, lesson, bank);
    }

    private Session(ArrayList questions, ExamConfig config, Lesson lesson, QuestionBank bank) {
        this.questions = questions;
        this.config = config;
        this.lesson = lesson;
        this.bank = bank;
        for (Object q : questions) {
            answers.add(((Question) q).record);
        }
    }

    Question getCurrentQuestion() {
        return (Question) questions.get(current);
    }

    AnswerRecord getCurrentAnswer() {
        return (AnswerRecord) answers.get(current);
    }

    /**
     * Records answer index + 1 for the current question.
     */
    void selectAnswer(int index) {
        AnswerRecord ar = getCurrentAnswer();
        ar.answer = index + 1;
        ar.result = ((PendingItem) getCurrentQuestion().answers.get(index)).correct ? 1 : 0;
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
        for (Object o : answers) {
            if (((AnswerRecord) o).answer > 0) {
                count++;
            }
        }
        return count;
    }

    int countCorrect() {
        int count = 0;
        for (Object o : answers) {
            if (((AnswerRecord) o).result == 1) {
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
        for (Object o : answers) {
            AnswerRecord ar = (AnswerRecord) o;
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
