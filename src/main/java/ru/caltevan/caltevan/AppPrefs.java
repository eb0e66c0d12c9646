/*
 * Keeps the app's progress, results, activity log and sync data as keys in the "caltevan"
 * preferences file from AppUtils.getPrefs, and commits every write synchronously. Results and the
 * activity log are JSON arrays stored as strings, so each update reads the whole array, changes it
 * and writes it back. buildReport produces a result object with a fresh uuid. After a sync,
 * saveSyncData stores the uuids the server holds, and removeSynced filters results against them.
 * Lection and training visibility counts grow with finished sessions and are capped at 2 while the
 * user is not logged in.
 */
package ru.caltevan.caltevan;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class AppPrefs {

    /**
     * State 2 sets both visibility counts to the session's config number and, for a final config,
     * marks the course completed. State 3 sets only the lection count, and any other state writes
     * nothing. The number is written as given, without comparing it to the stored value.
     */
    static void saveSessionState(Context context, Session session) {
        int st = session.getState();
        if (st == 2) {
            if (session.config.isFinal) {
                markCompleted(context);
            }
            final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
            ed.putInt("visibleLections", session.config.number);
            ed.putInt("visibleTrainings", session.config.number);
            ed.commit();
        } else if (st == 3) {
            final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
            ed.putInt("visibleLections", session.config.number);
            ed.commit();
        }
    }

    static int getVisibleLections(Context context) {
        final SharedPreferences prefs = AppUtils.getPrefs(context);
        // Defaults to 2. When logged out the result is capped at 2 without changing the stored
        // value, so a stored 5 reads as 2 until login.
        int l = prefs.getInt("visibleLections", 2);
        if(!AuthPrefs.isLoggedIn(context)) {
            if(l > 2) {
                l = 2;
            }
        }
        Log.e("visibleLections", String.valueOf(l));
        return l;
    }

    static int getVisibleTrainings(Context context) {
        final SharedPreferences prefs = AppUtils.getPrefs(context);
        // Same default and logged-out cap of 2 as getVisibleLections.
        int l = prefs.getInt("visibleTrainings", 2);
        if(!AuthPrefs.isLoggedIn(context)) {
            if(l > 2) {
                l = 2;
            }
        }
        Log.e("visibleTrainings", String.valueOf(l));
        return l;
    }

    /**
     * Compares two different keys. For example, currentLevel 2 while logged out, with visible
     * trainings capped to 2, gives true.
     */
    static boolean isLastLevel(Context context) {
        final int visLev = getCurrentLevel(context);
        final int maxLev = getVisibleTrainings(context);
        return visLev == maxLev;
    }

    /**
     * Only raises the level: a value equal to or below the stored one is ignored, so stored 3 with
     * level 2 leaves 3.
     */
    static void setCurrentLevel(Context context, int level) {
        final int l = getCurrentLevel(context);
        if(level > l) {
            final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
            ed.putInt("currentLevel", level);
            ed.commit();
        }
    }

    static void incrementSkipTimes(Context context) {
        final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
        // Reads the stored count and writes it back plus one, so the first call on a fresh install
        // stores 1.
        ed.putInt("skipTimes", getSkipTimes(context) + 1);
        ed.commit();
    }

    static void resetSkipTimes(Context context) {
        final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
        ed.putInt("skipTimes", 0);
        ed.commit();
    }

    /**
     * A lection is open when its number is at most one past the current level. With level 0,
     * lection 1 is open and lection 2 is not.
     */
    static boolean isLectionAvailable(Context context, Lesson lection) {
        return lection.number <= getMaxAvailableLevel(context);
    }

    static int getMaxAvailableLevel(Context context) {
        return getCurrentLevel(context) + 1;
    }

    /**
     * Reads, appends to and saves the whole results array; the returned array already holds the
     * new entry.
     */
    static JSONArray appendResult(Context context, JSONObject result) {
        final JSONArray sessions = getResults(context);
        sessions.put(result);
        saveResults(context, sessions);
        return sessions;
    }

    // ========== Prefs ==========

    static boolean isCompleted(Context context) {
        return AppUtils.getPrefs(context).getBoolean("isCompleted", false);
    }

    /**
     * Parses the stored list on each call and scans it for an exact string match. If no list has
     * been stored, it reads as empty and the result is false.
     */
    static boolean isServerUuid(Context context, String uuid) {
        try {
            final SharedPreferences prefs = AppUtils.getPrefs(context);
            String data = prefs.getString("serverUuids", "[]");
            JSONArray a = new JSONArray(data);
            for(int i = 0; i < a.length(); ++i) {
                String u = a.getString(i);
                if(u.equals(uuid)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /**
     * Keeps the result uuids the server holds, which isServerUuid and removeSynced read, and
     * drops the pending activity that this sync delivered.
     */
    static void saveSyncData(Context context, JSONObject data) {
        try {
            final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
            ed.putString("serverUuids", data.getJSONArray("serverUuids").toString());
            ed.commit();
            clearUserActivity(context);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing while logged out or after the course is completed. Otherwise it appends one
     * entry, with dates in the AppUtils format, to the pending activity list that saveSyncData and
     * importBackup clear.
     */
    static void logActivity(Context context,
                            Date start, Date end, String type,
                            int theme, int additional1, int additional2, int additional3) {
        if (!AuthPrefs.isLoggedIn(context)) {
            return;
        }
        if(isCompleted(context)) {
            return;
        }
        DateFormat sdf = AppUtils.createDateFormat();

        JSONObject entry = new JSONObject();
        try {
            entry.put("start", sdf.format(start));
            entry.put("end", sdf.format(end));
            entry.put("type", type);
            entry.put("theme", theme);
            entry.put("additional1", additional1);
            entry.put("additional2", additional2);
            entry.put("additional3", additional3);
        } catch(JSONException e) {
        }

        final JSONArray ua = getUserActivity(context);
        ua.put(entry);

        final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
        ed.putString("userActivityNew", ua.toString());
        ed.commit();
    }

    /**
     * Builds a new array of the entries whose uuid is not among the stored server uuids, leaving
     * data untouched. An entry without a uuid raises a RuntimeException.
     */
    static JSONArray removeSynced(JSONArray data, Context context) {
        final JSONArray result = new JSONArray();
        try {
            for (int i = 0; i < data.length(); ++i) {
                final JSONObject entry = data.getJSONObject(i);
                if (isServerUuid(context, entry.getString("uuid"))) {
                    continue;
                }
                result.put(entry);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    static JSONObject buildReport(Context context, Session session) {
        DateFormat f = AppUtils.createDateFormat();

        // A random UUID with dashes removed and letters upper-cased, giving 32 hex characters.
        final String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();

        final JSONObject data = new JSONObject();
        final int wrongs = session.countErrors(true);
        final int realWrongs = session.countErrors(false);
        try {
            data.put("questions_version", session.bank.version);

            data.put("name", AuthPrefs.getUserName(context));
            data.put("uuid", uuid);
            data.put("start", f.format(session.startTime));
            data.put("end", f.format(session.endTime));
            // secondsBetween subtracts its second argument from its first, so end comes first.
            // Integer division gives whole minutes, so 150 seconds gives 2.
            data.put("time", AppUtils.secondsBetween(session.endTime, session.startTime) / 60);
            data.put("questions", session.answers.size());
            data.put("correct_answers", session.countCorrect());
            data.put("theme", session.config.number);
            data.put("errors", wrongs);
            data.put("real_errors", realWrongs);
            // Percent uses integer division over the counted errors: 3 errors in 20 answers gives
            // 15, and 1 in 3 gives 33.
            data.put("percent", wrongs * 100 / session.answers.size());

            // A session in view mode is reported with state 1 whatever its own state.
            if (session.viewMode) {
                data.put("state", 1);
            } else {
                data.put("state", session.getState());
            }

            final JSONArray answers = new JSONArray();
            for(final AnswerRecord ar : session.answers) {
                final JSONObject a = new JSONObject();
                a.put("theme_id", ar.themeId);
                a.put("question_id", ar.id);
                a.put("answer", ar.answer);
                // Only result 1 counts as correct. countWrongAnswers reads this flag together with
                // the theme and question ids written here.
                a.put("correct", ar.result == 1);
                answers.put(a);
            }
            data.put("answers", answers);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return data;
    }

    static int getCurrentLevel(Context context) {
        // Defaults to 0, so getMaxAvailableLevel starts at 1.
        final int lev = AppUtils.getPrefs(context).getInt("currentLevel", 0);
        Log.e("currentLevel", String.valueOf(lev));
        return lev;
    }

    static boolean isExtendedMode(Context context) {
        return AppUtils.getPrefs(context).getBoolean("extendedMode", false);
    }

    /**
     * Also sets modeSelected, so isModeSelected is true after the first call whichever mode was
     * chosen.
     */
    static void setMode(Context context, boolean extended) {
        final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
        ed.putBoolean("modeSelected", true);
        ed.putBoolean("extendedMode", extended);
        ed.commit();
    }

    static boolean isModeSelected(Context context) {
        return AppUtils.getPrefs(context).getBoolean("modeSelected", false);
    }


    /**
     * A missing key reads as an empty array; stored text that is not a JSON array raises a
     * RuntimeException.
     */
    static JSONArray getResults(Context context) {
        final String r = AppUtils.getPrefs(context).getString("results", "[]");
        try {
            return new JSONArray(r);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the whole stored history with results.
     */
    private static void saveResults(Context context, JSONArray results) {
        final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
        ed.putString("results", results.toString());
        ed.commit();
    }

    private static void clearUserActivity(Context context) {
        final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
        ed.putString("userActivityNew", "[]");
        ed.commit();
    }

    static JSONArray getUserActivity(Context context) {
        final String r = AppUtils.getPrefs(context).getString("userActivityNew", "[]");
        try {
            return new JSONArray(r);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static void markCompleted(Context context) {
        final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
        ed.putBoolean("isCompleted", true);
        ed.commit();
    }

    static int getSkipTimes(Context context) {
        return AppUtils.getPrefs(context).getInt("skipTimes", 0);
    }
    /**
     * The text is stored only when blocking. Unblocking leaves the last text in place, so
     * getMaxBlockText can still return it.
     */
    static void setMaxBlock(Context context, boolean blocked, String text) {
        final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
        ed.putBoolean("maxBlock", blocked);
        if (blocked) {
            ed.putString("maxBlockText", text);
        }
        ed.commit();
    }

    static boolean isMaxBlock(Context context) {
        return AppUtils.getPrefs(context).getBoolean("maxBlock", false);
    }

    static String getMaxBlockText(Context context) {
        return AppUtils.getPrefs(context).getString("maxBlockText", "");
    }

    static void setUseAdditionalQuestions(Context context, boolean value) {
        final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
        ed.putBoolean("useAdditionalQuestions", value);
        ed.commit();
    }

    static boolean isUseAdditionalQuestions(Context context) {
        // Defaults to true when never set.
        return AppUtils.getPrefs(context).getBoolean("useAdditionalQuestions", true);
    }

    /**
     * Restores history, duties, visibility counts, the completed flag and server uuids from a
     * backup object, then clears pending activity. Any missing key raises a RuntimeException.
     */
    static void importBackup(Context context, JSONObject backup) {
        try {
            JSONArray results = backup.getJSONArray("history");
            saveResults(context, results);

            JSONArray duties = backup.getJSONArray("duties");
            DutyManager.writeDutiesJson(context, duties);

            final SharedPreferences.Editor ed = AppUtils.getPrefsEditor(context);
            final int backupLevel = backup.getInt("currentLevel");
            final int storedLevel = getCurrentLevel(context);
            ed.putInt("visibleLections", backup.getInt("visibleLections"));
            ed.putInt("visibleTrainings", backup.getInt("visibleTrainings"));
            // The level only goes up on import: stored 4 and backup 2 keep 4.
            ed.putInt("currentLevel", Math.max(storedLevel, backupLevel));
            ed.putBoolean("isCompleted", backup.getBoolean("isCompleted"));
            JSONArray serverUuids = backup.getJSONArray("serverUuids");
            ed.putString("serverUuids", serverUuids.toString());
            ed.commit();

            clearUserActivity(context);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
