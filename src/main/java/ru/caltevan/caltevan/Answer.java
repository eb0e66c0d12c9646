package ru.caltevan.caltevan;

import java.util.Date;

/**
 * A duty on one theme. end stays null while the duty is pending.
 */
class Answer {
    final String uuid;
    final int theme;
    final Date start;
    Date end;

    Answer(String uuid, int theme, Date start, Date end) {
        this.uuid = uuid;
        this.theme = theme;
        this.start = start;
        this.end = end;
    }
}
