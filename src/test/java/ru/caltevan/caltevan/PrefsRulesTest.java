/*
 * Checks preference rules by calling AppPrefs directly. The first test reads the capped visible
 * counts before and after a token is saved, then tries to lower the level. It also imports backups
 * over local data and removes results the server already holds. The second test feeds played exams
 * into saveSessionState and reads the raw stored counts and the completed flag.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PrefsRulesTest extends AppTest {

    /** Visible counts capped at 2 without login; level only rises; backup keeps the higher level; synced results dropped. */
    @Test
    public void levelsVisibilityBackupAndSync() throws Exception {
        SharedPreferences p = AppUtils.getPrefs(app);
        // Stored values 4 and 3 read back as 2 while no token is saved, though the raw value stays
        // 4; after saveToken the stored values are returned as they are.
        p.edit().putInt("visibleLections", 4).putInt("visibleTrainings", 3).commit();
        assertEquals(2, AppPrefs.getVisibleLections(app));
        assertEquals(2, AppPrefs.getVisibleTrainings(app));
        assertEquals(4, p.getInt("visibleLections", 0));
        AuthPrefs.saveToken(app, "t", "n");
        assertEquals(4, AppPrefs.getVisibleLections(app));
        assertEquals(3, AppPrefs.getVisibleTrainings(app));

        AppPrefs.setCurrentLevel(app, 3);
        // Setting 2 after 3 is ignored, so the level stays 3.
        AppPrefs.setCurrentLevel(app, 2);
        assertEquals(3, AppPrefs.getCurrentLevel(app));
        // An activity entry is logged so the import can be seen to clear it.
        AppPrefs.logActivity(app, new java.util.Date(), new java.util.Date(), "x", 1, 0, 0, 0);
        // The backup holds results A and B, level 1 and server uuid A. After import, the local
        // level 3 stays, the activity log is empty, and removing synced results leaves only B.
        JSONObject b = new JSONObject("{history:[{uuid:'A'},{uuid:'B'}],duties:[],currentLevel:1,visibleLections:3,"
                + "visibleTrainings:3,isCompleted:false,serverUuids:['A']}");
        AppPrefs.importBackup(app, b);
        assertEquals(3, AppPrefs.getCurrentLevel(app));
        assertEquals(0, AppPrefs.getUserActivity(app).length());
        JSONArray left = AppPrefs.removeSynced(AppPrefs.getResults(app), app);
        assertEquals("[{\"uuid\":\"B\"}]", left.toString());
        // The backup's level 5 is above the local 3, so this time it is taken.
        AppPrefs.importBackup(app, b.put("currentLevel", 5));
        assertEquals(5, AppPrefs.getCurrentLevel(app));

        // Sync data listing both A and B marks every stored result as synced, so nothing is left.
        AppPrefs.saveSyncData(app, new JSONObject("{serverUuids:['A','B']}"));
        assertEquals(0, AppPrefs.removeSynced(AppPrefs.getResults(app), app).length());
    }

    /** saveSessionState: a pass opens lections and trainings (final marks completed), state 3 lections only. */
    @Test
    public void sessionStateOpensThemes() throws Exception {
        install(true);
        QuestionBank b = VersionHistory.getInstance().getLatest();
        SharedPreferences p = AppUtils.getPrefs(app);
        // The theme 3 exam played with this pattern raises visible trainings to 3.
        AppPrefs.saveSessionState(app, SessionRulesTest.play(b.createExam(3, false), "RRRR"));
        assertEquals(3, p.getInt("visibleTrainings", 0));
        // With exam 4, the second pattern raises lections to 4 but leaves trainings at 3. The
        // third pattern changes neither completion nor trainings, and only the last one sets
        // completed and raises trainings to 4.
        AppPrefs.saveSessionState(app, SessionRulesTest.play(b.createExam(4, false), "WWRR"));
        assertEquals(4, p.getInt("visibleLections", 0));
        assertEquals(3, p.getInt("visibleTrainings", 0));
        AppPrefs.saveSessionState(app, SessionRulesTest.play(b.createExam(4, false), "WWWR"));
        assertFalse(AppPrefs.isCompleted(app));
        assertEquals(3, p.getInt("visibleTrainings", 0));
        AppPrefs.saveSessionState(app, SessionRulesTest.play(b.createExam(4, false), "RRRR"));
        assertTrue(AppPrefs.isCompleted(app));
        assertEquals(4, p.getInt("visibleTrainings", 0));
    }
}
