package ru.caltevan.caltevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class LectionTest extends CourseFlowTest {

    /** Job 8: basic mode shows open lections from the archive, refuses locked ones, logs the reading. */
    @Test
    public void basicLectionFromArchive() throws Exception {
        install(false);
        login();
        MainMenuActivity m = start(MainMenuActivity.class);
        click(m, R.id.lectionButton);
        ThemeSelectActivity s = go(m);
        row(s, R.id.themeList, 2, R.id.itemButton);
        assertTrue(dialogMessage().startsWith("Эта лекция откроется после"));
        row(s, R.id.themeList, 0, R.id.itemButton);
        LectionsViewerActivity v = go(s);
        WebView w = v.findViewById(R.id.web_view);
        waitUntil(() -> shadowOf(w).getLastLoadedUrl() != null);
        File f = new File(v.getCacheDir(), "index.htm");
        assertEquals(f.toURI().toURL().toString(), shadowOf(w).getLastLoadedUrl());
        String html = read(f);
        assertTrue(html.contains("Лекция 1.") && html.contains("src=\"pic.png\""));
        assertTrue(new File(v.getCacheDir(), "pic.png").exists());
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
        waitUntil(() -> AppUtils.getPrefs(app).getString("serverLections", "").contains("https_link"));
        assertEquals(0, st(s, 0));
        row(s, R.id.lections_list, 0, R.id.lection_action);
        assertEquals("Лекция отсутствует и будет загружена", dialogMessage());
        clickDialog(-1);
        waitUntil(() -> st(s, 0) == 2);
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
        assertTrue(read(new File(v.getCacheDir(), "index.htm")).contains("Лекция 1."));
        assertTrue(new File(v.getCacheDir(), "1.files/pic.png").exists());
        s.onOptionsItemSelected(new RoboMenuItem());
        LectionDeleteActivity d = go(s);
        row(d, R.id.lection_list, 0, R.id.delete_button);
        assertFalse(new File(app.getFilesDir(), "lection1.asd").exists());
        assertEquals("{}", AppUtils.getPrefs(app).getString("localLections", ""));
        s.onDataChanged();
        s.onOptionsItemSelected(new RoboMenuItem());
        assertEquals("У Вас пока нет ни одной загруженной лекции", dialogMessage());
    }

    static int st(LectionSelectAndDownloadActivity s, int i) {
        return ((LectionManager.LectionState) s.lections.get(i)).status;
    }
}
