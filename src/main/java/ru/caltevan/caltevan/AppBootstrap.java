/*
 * Static process-wide state: the current session and lesson, plus a flag set after init loads
 * version history.
 */
package ru.caltevan.caltevan;

import android.content.Context;

abstract class AppBootstrap {

    static boolean initialized = false;

    static Session session;
    static Lesson lection;

    static void init(Context context) {
        VersionHistory.getInstance().loadVersions(context);
        initialized = true;
    }
}
