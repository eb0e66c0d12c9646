/*
 * Runs the lection screens in both course modes. Basic mode picks a theme, and the viewer unpacks
 * that lection from the archive into the cache directory for reading. Extended mode takes a
 * lection through missing, installed, outdated and reinstalled states, opens it and deletes it. It
 * then covers a download held open by a local socket, two exports by one extractor, and viewers
 * opened for lections that cannot be loaded. Later steps share the stored serverLections and
 * localLections preferences and edit those JSON strings before starting new screens.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class LectionTest extends CourseFlowTest {

    /** Job 8: basic mode shows open lections from the archive, refuses locked ones, logs the reading. */
    @Test
    public void basicLectionFromArchive() throws Exception {
        install(false);
        login();
        MainMenuActivity m = start(MainMenuActivity.class);
        click(m, R.id.lectionButton);
        ThemeSelectActivity s = go(m);
        // Row 2 is a locked theme and only shows the lock message; row 0 is open and starts the
        // viewer.
        row(s, R.id.themeList, 2, R.id.itemButton);
        assertTrue(dialogMessage().startsWith("Эта лекция откроется после"));
        row(s, R.id.themeList, 0, R.id.itemButton);
        LectionsViewerActivity v = go(s);
        WebView w = v.findViewById(R.id.web_view);
        // The page is loaded only after the viewer has prepared its files, so the test waits for a
        // URL before reading the cache.
        waitUntil(() -> shadowOf(w).getLastLoadedUrl() != null);
        File f = new File(v.getCacheDir(), "index.htm");
        assertEquals(f.toURI().toURL().toString(), shadowOf(w).getLastLoadedUrl());
        String html = read(f);
        // The unpacked page points at the picture by a relative name and has no big_image marker.
        assertTrue(html.contains("Лекция 1.") && html.contains("src=\"pic.png\"") && !html.contains("big_image"));
        assertTrue(new File(v.getCacheDir(), "pic.png").exists());
        // The reading is logged when the viewer is left, so the activity entry is read only after
        // back.
        v.onBackPressed();
        JSONObject e = AppPrefs.getUserActivity(app).getJSONObject(0);
        assertEquals("lection_read", e.getString("type"));
        assertEquals(1, e.getInt("theme"));
    }

    /** Job 9: extended mode lection states, download/update, open and delete. */
    @Test
    public void extendedLectionsDownloadOpenDelete() throws Exception {
        install(true);
        MainMenuActivity m = start(MainMenuActivity.class);
        click(m, R.id.lectionButton);
        LectionSelectAndDownloadActivity s = go(m);
        // The server list arrives asynchronously; waiting for https_link in the stored copy
        // ensures the states below are built from it.
        waitUntil(() -> AppUtils.getPrefs(app).getString("serverLections", "").contains("https_link"));
        assertEquals(0, st(s, 0));
        row(s, R.id.lections_list, 0, R.id.lection_action);
        assertEquals("Лекция отсутствует и будет загружена", dialogMessage());
        // -1 is DialogInterface.BUTTON_POSITIVE, so this confirms the download.
        clickDialog(-1);
        waitUntil(() -> st(s, 0) == 2);
        // A 2020 date stored for lection 1 marks the copy on disk as outdated, so after
        // onDataChanged its state is 1.
        AppUtils.getPrefsEditor(app).putString("localLections", "{\"1\":{\"date\":\"2020-01-01 00:00:00\"}}").commit();
        s.onDataChanged();
        assertEquals(1, st(s, 0));
        row(s, R.id.lections_list, 0, R.id.lection_action);
        assertEquals("Лекция устарела и будет обновлена", dialogMessage());
        clickDialog(-1);
        waitUntil(() -> st(s, 0) == 2);
        row(s, R.id.lections_list, 2, R.id.lection_item);
        assertTrue(dialogMessage().startsWith("Эта лекция откроется после"));
        row(s, R.id.lections_list, 0, R.id.lection_item);
        LectionsViewerActivity v = go(s);
        WebView w = v.findViewById(R.id.web_view);
        waitUntil(() -> shadowOf(w).getLastLoadedUrl() != null);
        String html = read(new File(v.getCacheDir(), "index.htm"));
        assertTrue(html.contains("Лекция 1.") && !html.contains("big_image"));
        // Unlike basic mode's flat pic.png, extended mode puts the picture under a folder named
        // after the lection, 1.files.
        assertTrue(new File(v.getCacheDir(), "1.files/pic.png").exists());
        s.onOptionsItemSelected(new RoboMenuItem());
        LectionDeleteActivity d = go(s);
        row(d, R.id.lection_list, 0, R.id.delete_button);
        // Deleting removes both the file and the lection's localLections entry, which leaves "{}".
        assertFalse(new File(app.getFilesDir(), "lection1.asd").exists());
        assertEquals("{}", AppUtils.getPrefs(app).getString("localLections", ""));
        // After the refresh, the menu finds no downloaded lection and shows the message instead of
        // the delete list.
        s.onDataChanged();
        s.onOptionsItemSelected(new RoboMenuItem());
        assertEquals("У Вас пока нет ни одной загруженной лекции", dialogMessage());

        // Reopened while the last lection's download hangs: the progress stays up until it fails.
        ServerSocket hold = new ServerSocket(0);
        JSONObject links = new JSONObject(AppUtils.getPrefs(app).getString("serverLections", ""));
        links.getJSONObject("4").put("https_link", "http://127.0.0.1:" + hold.getLocalPort() + "/");
        AppUtils.getPrefsEditor(app).putString("serverLections", links.toString()).commit();
        LectionSelectAndDownloadActivity s2 = start(LectionSelectAndDownloadActivity.class);
        Dialog p = ShadowDialog.getLatestDialog();
        // The stored list losing the held port shows that the screen fetched and saved a fresh
        // server list, yet p is still showing while the download hangs.
        waitUntil(() -> !AppUtils.getPrefs(app).getString("serverLections", "").contains(":" + hold.getLocalPort()));
        assertTrue(p.isShowing());
        // Closing the socket makes the pending download fail, and the wait below checks that this
        // takes the progress dialog down.
        hold.close();
        waitUntil(() -> !p.isShowing());
        // One extractor exports two lections in turn.
        for (int k = 1; k <= 2; k++) {
            // Rows 1 and 2 are lections 2 and 3, each downloaded and awaited until installed.
            row(s2, R.id.lections_list, k, R.id.lection_action);
            clickDialog(-1);
            // Copied into a final local so that the lambda can capture the loop's current value.
            final int i = k;
            waitUntil(() -> st(s2, i) == 2);
        }
        // The same extractor exports lection 2 and then lection 3. Afterwards the cache holds
        // lection 3's page and 3.files, but not 2.files, so the second export replaced the first
        // one's picture folder.
        LectionExtractor x = new LectionExtractor();
        x.exportLection(app, ((LectionManager.LectionState) s2.lections.get(1)).lection);
        x.exportLection(app, ((LectionManager.LectionState) s2.lections.get(2)).lection);
        assertTrue(read(new File(app.getCacheDir(), "index.htm")).contains("Лекция 3."));
        assertTrue(new File(app.getCacheDir(), "3.files/pic.png").exists());
        assertFalse(new File(app.getCacheDir(), "2.files/pic.png").exists());

        // A lection whose download fails: the error shows and back still leaves.
        links = new JSONObject(AppUtils.getPrefs(app).getString("serverLections", ""));
        // Points lection 4 at a /none path under the status address, so its download fails.
        links.getJSONObject("4").put("https_link", app.getString(R.string.status) + "/none");
        AppUtils.getPrefsEditor(app).putString("serverLections", links.toString()).commit();
        // The viewer takes the lection to show from AppBootstrap.lection, so it is set before the
        // screen starts.
        AppBootstrap.lection = ((LectionManager.LectionState) s2.lections.get(3)).lection;
        LectionsViewerActivity f = start(LectionsViewerActivity.class);
        waitUntil(() -> "Не удалось загрузить лекцию".equals(dialogMessage()));
        f.onBackPressed();
        assertTrue(f.isFinishing());
        // Not listed by the server (never loaded offline): the same error, and back leaves.
        Dialog shown = ShadowDialog.getLatestDialog();
        links.remove("4");
        AppUtils.getPrefsEditor(app).putString("serverLections", links.toString()).commit();
        LectionsViewerActivity g = start(LectionsViewerActivity.class);
        waitUntil(() -> ShadowDialog.getLatestDialog() != shown);
        assertEquals("Не удалось загрузить лекцию", dialogMessage());
        g.onBackPressed();
        assertTrue(g.isFinishing());
    }

    /**
     * Reads the status of row i from the screen's lections list; the tests compare it with 0
     * (missing), 1 (outdated) and 2 (installed).
     */
    static int st(LectionSelectAndDownloadActivity s, int i) {
        return ((LectionManager.LectionState) s.lections.get(i)).status;
    }
}
