/*
 * Drives the results list end to end: results are seeded straight into AppPrefs, the list is
 * opened from the main menu, its rows are read as text, the list is re-sorted through the sort
 * dialog, and rows are clicked to open the viewer. The helpers share one pattern: open() turns the
 * Intent that one screen started into a running activity, and row() forces a layout pass before it
 * reads a holder.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ResultsTest extends AppTest {

    /** Job 13: results by date or theme with state and "Отправлен"; a row opens its page; another data version warns. */
    @Test
    public void listsSortsAndOpensResults() throws Exception {
        install(true);
        login();
        add("A", 3, 2, 2, "1.0.0");
        MainMenuActivity m = start(MainMenuActivity.class);
        // Waits until A is recorded as known to the server before B, C and D are added, so A is
        // the only row marked "Отправлен".
        waitUntil(() -> AppPrefs.isServerUuid(app, "A"));
        add("B", 4, 1, 4, "0.9.0");
        add("C", 1, 3, 1, "1.0.0");
        add("D", 3, 0, 3, "1.0.0");
        click(m, R.id.resultsButton);
        ResultsListActivity l = open(next(m));
        RecyclerView list = l.findViewById(R.id.results_list);
        // Start order with day 0 first gives D, B, A, C, and the labels show the state codes: 1
        // прерван, 2 зачёт, 3 условно, 4 незачёт.
        assertEquals("3 условно ,4 незачёт ,3 зачёт Отправлен,1 прерван ,", rows(list));
        // Option 1 of the sort dialog sorts by theme, giving C(1), D(3), A(3), B(4); D and A,
        // which share a theme, stay in start order.
        shadowOf(l).clickMenuItem(R.id.action_sort);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("1 прерван ,3 условно ,3 зачёт Отправлен,4 незачёт ,", rows(list));

        // After row 0 (C, version 1.0.0) is opened, the latest dialog must still be the sort
        // dialog, so no version warning was shown for it.
        Dialog sort = ShadowDialog.getLatestDialog();
        page(l, list, 0);
        assertSame(sort, ShadowDialog.getLatestDialog());
        // Row 3 is now B, stored with data version 0.9.0, so opening it must raise the
        // "изменились" warning and still write the page and its images to the cache.
        page(l, list, 3);
        assertTrue(dialogMessage().contains("изменились"));
        String html = new String(Files.readAllBytes(new File(app.getCacheDir(), "index.htm").toPath()), "UTF-8");
        assertTrue(html.contains("\"uuid\":\"B\"") && html.contains("Кто считается водителем?"));
        for (String f : new String[] {"1_1.jpg", "correct.png", "wrong.png", "undefined.png"})
            assertTrue(f, new File(app.getCacheDir(), f).exists());
    }

    /**
     * The day is appended to a fixed prefix, so only one-digit days give a well-formed start. Each
     * result holds one wrong answer, to theme 1, question 1.
     */
    void add(String id, int theme, int day, int state, String ver) throws Exception {
        AppPrefs.appendResult(app, new JSONObject().put("questions_version", ver).put("uuid", id)
                .put("start", "2024-01-0" + day + " 10:00:00").put("theme", theme).put("errors", 1)
                .put("percent", 10).put("state", state).put("answers", new JSONArray().put(new JSONObject()
                        .put("theme_id", 1).put("question_id", 1).put("answer", 2).put("correct", false))));
    }

    /**
     * The class is taken from the Intent's explicit component, so an Intent without a component
     * fails here. The unchecked cast means a wrong activity type only fails at the caller's
     * assignment.
     */
    static <A extends Activity> A open(Intent i) throws Exception {
        return Robolectric.buildActivity((Class<A>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /**
     * Idling applies pending adapter work, and the tall 4000-pixel layout lets every seeded row
     * get a holder; a position with no holder would throw here.
     */
    static View row(RecyclerView list, int i) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.measure(480, 4000);
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String rows(RecyclerView list) {
        String s = "";
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View r = row(list, i);
            // Each row becomes "theme state sent," with the "Тема " prefix removed. An empty sent
            // label leaves a space before the comma, for example "1 прерван ,".
            for (int id : new int[] {R.id.text_theme, R.id.text_state, R.id.text_sent})
                s += ((TextView) r.findViewById(id)).getText().toString().replace("Тема ", "") + (id == R.id.text_sent ? "," : " ");
        }
        return s;
    }

    void page(Activity l, RecyclerView list, int i) throws Exception {
        // performClick returns true only if a click listener was attached to the row.
        assertTrue(row(list, i).performClick());
        ResultsViewerActivity v = open(next(l));
        WebView w = v.findViewById(R.id.web_view);
        waitUntil(() -> shadowOf(w).getLastLoadedUrl() != null);
    }
}
