package ru.caltevan.caltevan;

import java.util.ArrayList;

/**
 * What the trial screen shows: the text and the answers as PendingItem (name = answer text,
 * correct = the right one). record is the session's own copy of the question's data.
 */
class Question {
    final String text;
    final ArrayList<PendingItem> answers;
    final AnswerRecord record;

    Question(String text, ArrayList<PendingItem> answers, AnswerRecord record) {
        this.text = text;
        this.answers = answers;
        this.record = record;
    }
}
