/*
 * Keeps "duties": themes a learner must retrain after an exam result, stored as a JSON array
 * string in SharedPreferences under userDuties. createDutiesFromResult checks one exam result
 * against earlier results and adds one duty per theme whose wrong-answer count reaches a
 * threshold. completeDuty later closes the open duties for a theme. Thresholds come from a
 * DutySettings JSON stored under dutySettings. Reads go through loadDutiesJson and getDuties, and
 * writes replace the whole array through saveDuties, so each change is a read-modify-write on a
 * freshly loaded list.
 */
package ru.caltevan.caltevan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import config.DutySettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class DutyManager {
    /**
     * Duties are created only when both conditions hold. First, the result passes the gate:
     * percent at or above the threshold, or state 4 with enough earlier results on the theme.
     * Second, at least one theme reaches themeErrorThreshold wrong answers.
     */
    static void createDutiesFromResult(Context context, JSONArray results, JSONObject result) {
        DutySettings settings = getDutySettings(context);
        boolean hasDuty;
        int theme;
        try {
            theme = result.getInt("theme");
            int percent = result.getInt("percent");
            int state = result.getInt("state");
            String end = result.getString("end");
            // Theme 28 uses its own percent threshold from settings; every other theme uses
            // percentThreshold.
            int percentThreshold = (theme == 28 ? settings.theme28PercentThreshold : settings.percentThreshold);
            hasDuty = (percent >= percentThreshold);
            // иначе при state == 4 учитываются более ранние результаты по этой теме
            if(!hasDuty && state == 4) {
                // Counts earlier results on the same theme, where earlier means a
                // lexicographically smaller end string; the current result has an equal end and is
                // skipped. With attemptThreshold 3, the third earlier match sets hasDuty, while
                // two matches leave it false.
                int count = 0;
                for(int j = 0; j < results.length(); j++) {
                    JSONObject previous = results.getJSONObject(j);
                    if(previous.getInt("theme") != theme) {
                        continue;
                    }
                    if(previous.getString("end").compareTo(end) < 0) {
                        if (++count < settings.attemptThreshold) {
                            continue;
                        }
                        hasDuty = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // A missing or mistyped field in result, or in a scanned earlier result, ends in an
            // unchecked exception.
            throw new RuntimeException(e);
        }

        // Computed even when hasDuty is false. The themes found here come from the result's
        // answers and may differ from result's own theme.
        ArrayList<Integer> dutyThemesFromAnswers = findThemesWithDebt(result, settings.themeErrorThreshold);
        if(hasDuty && !dutyThemesFromAnswers.isEmpty()) {
            AppUtils.showDebugToast(context, "Образовался долг по темам: " + dutyThemesFromAnswers);
            ArrayList<Answer> duties = getDuties(context);
            for(int dutyTheme : dutyThemesFromAnswers) {
                // The uuid is 32 upper-case hex characters: a random UUID with its dashes removed.
                String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                duties.add(new Answer(uuid, dutyTheme, new Date(), null));
                // Each new duty is also logged as a duty_created activity entry for its theme.
                AppPrefs.logActivity(context, new Date(), new Date(), "duty_created", dutyTheme, 0, 0, 0);
            }

            // New duties are appended to the stored list, so a theme can gain another open duty
            // while one is still open; completeDuty closes all of them together.
            saveDuties(context, duties);
        }

    }


    static DutySettings getDutySettings(Context context) {
        // With nothing stored, the settings are parsed from an empty object, so every value comes
        // from DutySettings.fromJson's handling of absent keys.
        SharedPreferences prefs = AppUtils.getPrefs(context);
        return DutySettings.fromJson(prefs.getString("dutySettings", "{}"));
    }

    static void writeDutiesJson(Context context, JSONArray duties) {
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(context);
        editor.putString("userDuties", duties.toString());
        // commit writes synchronously, so the duties are stored before the method returns.
        editor.commit();
    }

    /**
     * Returns an empty array when nothing is stored. A corrupt stored string raises a
     * RuntimeException rather than being discarded.
     */
    static JSONArray loadDutiesJson(Context context) {
        SharedPreferences prefs = AppUtils.getPrefs(context);
        String json = prefs.getString("userDuties", "[]");

        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            throw new RuntimeException("Failed to parse duties", e);
        }
    }

    /**
     * An end stored as JSON null becomes null, which is what marks a duty as pending. A single bad
     * entry or unparseable date fails the whole load.
     */
    static ArrayList<Answer> getDuties(Context context) {
        ArrayList<Answer> result = new ArrayList<>();
        JSONArray duties = loadDutiesJson(context);

        int i;
        try {
            for(i = 0; i < duties.length(); i++) {
                JSONObject item = duties.getJSONObject(i);
                // Uses the same date format factory as saveDuties, so the stored strings parse
                // back.
                DateFormat df = AppUtils.createDateFormat();
                Answer answer = new Answer(
                    item.getString("uuid"),
                    item.getInt("theme"),
                    df.parse(item.getString("start")),
                    !item.isNull("end") ? df.parse(item.getString("end")) : null
                );
                result.add(answer);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    static ArrayList<Answer> getPendingDuties(Context context) {
        ArrayList<Answer> duties = getDuties(context);
        ArrayList<Answer> pendingDuties = new ArrayList<>();

        for(Answer duty : duties) {
            if(duty.end == null) {
                pendingDuties.add(duty);
            }
        }

        return pendingDuties;
    }

    /**
     * Returns false with no change when errorCount exceeds maxErrors; with maxErrors 1, 0 or 1
     * errors are accepted. Otherwise it closes every open duty on the theme with the current time.
     * It saves only when something was closed and returns whether it did.
     */
    static boolean completeDuty(Context context, int theme, int errorCount) {
        DutySettings settings = getDutySettings(context);
        if (errorCount > settings.maxErrors) {
            return false;
        } else {
            ArrayList<Answer> duties = getDuties(context);
            boolean changed = false;

            for (Answer duty : duties) {
                if (duty.theme == theme && duty.end == null) {
                    duty.end = new Date();
                    changed = true;
                }
            }

            if (changed) {
                saveDuties(context, duties);
            }

            return changed;
        }
    }

    /**
     * Rewrites the full list, replacing what was stored. An open duty gets an explicit JSON null
     * end so getDuties reads it back as null.
     */
    static void saveDuties(Context context, ArrayList<Answer> duties) {
        JSONArray dutiesJson = new JSONArray();
        try {
            for(Answer duty : duties) {
                JSONObject json = new JSONObject();
                json.put("uuid", duty.uuid);
                json.put("theme", duty.theme);
                DateFormat df = AppUtils.createDateFormat();
                json.put("start", df.format(duty.start));
                if (duty.end != null) {
                    json.put("end", df.format(duty.end));
                } else {
                    json.put("end", JSONObject.NULL);
                }

                dutiesJson.put(json);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        writeDutiesJson(context, dutiesJson);
    }

    static void showFailedDutyDialog(Context context, List<Answer> duties) {
        // Titles come from the latest question bank, and getLatest needs at least one loaded
        // version. A duty whose theme has no matching lesson is left out of the list, but the
        // dialog is still shown.
        QuestionBank questionBank = VersionHistory.getInstance().getLatest();
        ArrayList<Lesson> lessons = questionBank.getThemes();
        Map<Integer, String> titles = new HashMap<>();
        for(Lesson lesson : lessons) {
            titles.put(lesson.number, lesson.title);
        }

        StringBuilder builder = new StringBuilder();
        for(Answer duty : duties) {
            String title = titles.get(duty.theme);
            if(title != null) {
                builder.append("\n• ").append(duty.theme).append(". ").append(title);
            }
        }

        String message = "В прошлом зачете Вы допустили слишком много ошибок. Больше всего ошибок сделано в задачах на следующие темы:" + builder + "\n\nВам нужно заново выполнить тренировки по этим темам и добиться, чтобы в каждой тренировке осталось не более одной ошибки. После этого Вы сможете повторить попытку выполнения этого зачета.\n\nДля продолжения занятий выберите в меню пункт \"Тренировка\".";
        (new AlertDialog.Builder(context)).setTitle("Проблема с Вашим зачетом").setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Stores the settings JSON exactly as given, with no validation; getDutySettings parses it on
     * each read.
     */
    static void saveDutySettings(Context context, String duties) {
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(context);
        editor.putString("dutySettings", duties);
        editor.commit();
    }

    // ищет номера тем, по которым набралось не менее minCount ошибок. По этим темам нужны задолженности
    private static ArrayList<Integer> findThemesWithDebt(JSONObject examResults, int minCount) {
        // Wraps the single result in an array so AnswerStats.countWrongAnswers can be reused. Each
        // key of the map it returns counts as one error.
        JSONArray results = new JSONArray();
        results.put(examResults);
        LinkedHashMap<String, Integer> wrongAnswers = AnswerStats.countWrongAnswers(results);
        HashMap<Integer, Integer> errorsPerTheme = new HashMap<>();
        // ключ начинается с номера темы до "_"
        for(String questionKey : wrongAnswers.keySet()) {
            // A key such as "12_3" adds one error to theme 12. A key that does not start with a
            // number throws NumberFormatException.
            int theme = Integer.parseInt(questionKey.split("_")[0]);
            if(errorsPerTheme.containsKey(theme)) {
                errorsPerTheme.put(theme, errorsPerTheme.get(theme) + 1);
            } else {
                errorsPerTheme.put(theme, 1);
            }
        }

        ArrayList<Integer> themes = new ArrayList<>();

        for(Integer key : errorsPerTheme.keySet()) {
            // With minCount 2, the counts {3:1, 7:2} give [7].
            if(errorsPerTheme.get(key) >= minCount) {
                themes.add(key);
            }
        }

        // Sorted ascending because HashMap iteration order is not defined, so the toast and the
        // order of new duties stay stable.
        Collections.sort(themes);

        return themes;
    }

    /**
     * Returns true when no duty is open. Otherwise it shows the failed-duty dialog as a side
     * effect and returns false, so the context must be able to show a dialog.
     */
    static boolean hasNoPendingDuties(Context context) {
        ArrayList<Answer> pendingDuties = getPendingDuties(context);
        if(!pendingDuties.isEmpty()) {
            showFailedDutyDialog(context, pendingDuties);
            return false;
        } else {
            return true;
        }
    }
}
