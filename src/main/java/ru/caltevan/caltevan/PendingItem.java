package ru.caltevan.caltevan;

class PendingItem {

    final String name;
    final boolean correct;
    boolean done;

    /**
     * Name and correct are fixed after construction, and done always starts false.
     */
    PendingItem(String name, boolean correct) {
        this.name = name;
        this.correct = correct;
        done = false;
    }
}
