/*
 * Checks two file rules. One is how committing a temporary download installs a version file beside
 * existing files, depending on the course mode. The other is how the lection manager rates each
 * lection from the server list, the locally stored dates and the files on disk. touch and commit
 * work in the app's files directory, and commit folds the directory listing and the installed
 * file's text into one string. Owner counts data-change callbacks in the shared changed field, and
 * the lection test waits on that counter to keep its load, download and check steps in order.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class FileRulesTest extends AppTest {

    /**
     * Writes the text as UTF-8 to a file of that name in the files directory, overwriting any file
     * already there.
     */
    File touch(String name, String text) throws Exception {
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /**
     * Puts the version string into tmp.asd, commits it, then returns the sorted names followed by
     * the text of version.asd, e.g. "[0.9.1.asd, 1.0.7.asd, lection1.asd]1.0.7". The trailing text
     * equal to the version proves tmp.asd's content was moved into place, and tmp.asd itself no
     * longer appears in the list.
     */
    String commit(String version) throws Exception {
        touch("tmp.asd", version);
        FileUtils.commitTmpFile(app, version);
        String[] names = app.getFilesDir().list();
        Arrays.sort(names);
        return Arrays.toString(names) + new String(Files.readAllBytes(new File(app.getFilesDir(), version + ".asd").toPath()), "UTF-8");
    }

    /** commitTmpFile: replaces the same short version, keeps others, drops non-version files only in basic mode. */
    @Test
    public void commitInstallsVersionAndCleansUp() throws Exception {
        AppPrefs.setMode(app, true);
        touch("0.9.1.asd", "");
        touch("1.0.5.asd", "");
        touch("lection1.asd", "");
        // With mode true, 1.0.5.asd is gone and 1.0.7.asd takes its place, while 0.9.1.asd and the
        // non-version lection1.asd remain.
        assertEquals("[0.9.1.asd, 1.0.7.asd, lection1.asd]1.0.7", commit("1.0.7"));
        AppPrefs.setMode(app, false);
        // With mode false, 1.0.8 displaces 1.0.7 and lection1.asd is removed as well, leaving only
        // the two version files.
        assertEquals("[0.9.1.asd, 1.0.8.asd]1.0.8", commit("1.0.8"));
    }

    /**
     * Raised by Owner.onDataChanged; the lection test waits for 1 after the server list loads and
     * for 2 after the first download.
     */
    int changed = 0;

    /**
     * Minimal lection owner that wraps the application context and hands the manager a handler on
     * the main looper for its callbacks.
     */
    class Owner extends ContextWrapper implements LectionManager.LectionOwner {
        Owner() {
            super(app);
        }

        @Override
        public Handler getHandler() {
            return new Handler(Looper.getMainLooper());
        }

        @Override
        public void onDataChanged() {
            changed++;
        }
    }

    /** buildStates: installed (2), outdated (1), missing (0), listed locally without a file (0). */
    @Test
    public void lectionStatesFromServerListAndFiles() throws Exception {
        LectionManager m = new LectionManager(new Owner());
        m.loadLections();
        waitUntil(() -> changed == 1);
        ArrayList ls = new ArrayList();
        for (int n = 1; n <= 4; n++) ls.add(new Lesson(n, ""));
        m.downloadLection((Lesson) ls.get(0));
        waitUntil(() -> changed == 2);
        // Lection 1's entry comes from the real download. Lection 2 gets a date and a file
        // containing "x", lection 3 copies lection 1's entry but has no file, and lection 4 has
        // neither. Read in order, the states are 2, 1, 0, 0.
        JSONObject local = new JSONObject(AppUtils.getPrefs(app).getString("localLections", "{}"));
        local.put("2", new JSONObject().put("date", "2026-11-30 10:00:00"));
        local.put("3", local.get("1"));
        AppUtils.getPrefsEditor(app).putString("localLections", local.toString()).commit();
        touch("lection2.asd", "x");
        StringBuilder s = new StringBuilder();
        for (Object o : m.buildStates(ls)) s.append(((LectionManager.LectionState) o).status);
        assertEquals("2100", s.toString());
        // The installed state reports the file's length as its size, and the length is over 100
        // bytes, so the match cannot come from an empty file.
        assertEquals(m.lectionFile((Lesson) ls.get(0)).length(), ((LectionManager.LectionState) m.buildStates(ls).get(0)).size);
        assertTrue(m.lectionFile((Lesson) ls.get(0)).length() > 100);
    }
}
