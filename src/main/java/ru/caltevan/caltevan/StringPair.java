/*
 * Holds two fixed string references as one value.
 */
package ru.caltevan.caltevan;

class StringPair {
    final String first;
    final String second;

    StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
