/*
 * Process-wide holder of the question banks loaded from the version files in the app's files
 * directory, plus shared UI state fields. loadVersions must run before findVersion or getLatest.
 * It rebuilds the list from FileUtils.listVersionFiles and sorts it by date, so index 0 holds the
 * oldest bank and the last index the newest.
 */
package ru.caltevan.caltevan;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class VersionHistory {
    private static VersionHistory instance = null;
    boolean loaded = false;
    RegistrationForm registrationForm = null;
    StringPair credentials = null;
    boolean showIntro = false;
    private final ArrayList<QuestionBank> versions = new ArrayList<>();

    static VersionHistory getInstance() {
        // Creation is synchronized on the class so concurrent first calls get one shared instance.
        synchronized (VersionHistory.class) {
            if (instance == null) {
                instance = new VersionHistory();
            }
        }

        return instance;
    }

    // при отсутствии совпадения возвращается первая версия
    QuestionBank findVersion(String version) {
        // Banks are compared by short version, so the earliest-dated match wins. With no match,
        // index 0 is returned, and an empty list throws.
        String code = AppUtils.shortVersion(version);
        for (QuestionBank bank : this.versions) {
            if (AppUtils.shortVersion(bank.version).equals(code)) {
                return bank;
            }
        }

        return this.versions.get(0);
    }

    String describeVersions() {
        String text = "";

        for (QuestionBank bank : this.versions) {
            text += "версия " + bank.version + " (от " + bank.date + ")\n";
        }

        return text;
    }

    QuestionBank getLatest() {
        // Returns the newest bank by date; throws IndexOutOfBoundsException if nothing is loaded.
        return this.versions.get(this.versions.size() - 1);
    }

    boolean isEmpty(Context context) {
        // Looks at the files on disk, not at the loaded list.
        ArrayList<String> files = FileUtils.listVersionFiles(context);
        return files.isEmpty();
    }

    void loadVersions(Context context) {
        // Clearing first makes a reload replace the list instead of adding to it.
        this.versions.clear();
        ArrayList<String> files = FileUtils.listVersionFiles(context);
        boolean loadExtended = AppPrefs.isExtendedMode(context);

        for (String file : files) {
            QuestionBank bank = new QuestionBank(context, file, loadExtended);
            this.versions.add(bank);
        }

        Collections.sort(this.versions, new Comparator<QuestionBank>() {
            public int compare(QuestionBank first, QuestionBank second) {
                return first.date.compareTo(second.date);
            }
        });
        this.loaded = true;
    }
}
