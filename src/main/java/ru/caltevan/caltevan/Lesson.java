package ru.caltevan.caltevan;

/**
 * One theme of the course: the number and title that its lection and training share.
 */
class Lesson {
    final int number;
    final String title;

    Lesson(int number, String title) {
        this.number = number;
        this.title = title;
    }
}
