package ru.caltevan.caltevan;

class PendingItem {

    final String name;
    final boolean active;
    boolean done;

    /**
     * Name and active are fixed after construction, and done always starts false.
     */
    PendingItem(String name, boolean active) {
        this.name = name;
        this.active = active;
        done = false;
    }
}
