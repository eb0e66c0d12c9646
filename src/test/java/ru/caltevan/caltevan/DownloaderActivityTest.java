/*
 * Tests the archive downloader screen. The first test compares the shown version, build date and
 * size with the server's info, then downloads. It checks that the file lands under its version
 * name with the server's size, the temporary file is gone, the skip counter is reset and the final
 * dialog leads back to the start screen. The second test starts the screen with update info that
 * lacks a link, and checks that the retry dialog asks the server again.
 */
package ru.caltevan.caltevan;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DownloaderActivityTest extends AppTest {

    /** Job 3: shows the server's archive info and free space, downloads and installs it, then back to start. */
    @Test
    public void downloadsAndInstallsArchive() throws Exception {
        JSONObject info = new JSONObject(get(app.getString(R.string.rating)));
        // A nonzero skip count before the download lets the test see it reset to 0 afterwards.
        AppPrefs.incrementSkipTimes(app);
        DownloaderActivity a = start(DownloaderActivity.class);
        View button = a.findViewById(R.id.download_button);
        // The button appears only after the info request has answered, so the test waits for it
        // before reading the text.
        waitUntil(() -> button.getVisibility() == View.VISIBLE);
        String shown = text(a, R.id.info_text);
        assertTrue(shown.contains("версия: 1.0.0\nДата сборки: " + info.getString("date")));
        // The size is shown through the same AppUtils.formatBytes call, so the expected text
        // matches whatever units it picks.
        assertTrue(shown.contains(AppUtils.formatBytes(info.getLong("size"), true) + "\nДоступно памяти: "));
        click(a, R.id.download_button);
        File installed = new File(app.getFilesDir(), "1.0.0.asd");
        // The download runs off the main thread, so the test polls until the installed file
        // exists.
        waitUntil(installed::exists);
        assertEquals(info.getLong("size"), installed.length());
        assertFalse(new File(app.getFilesDir(), "tmp.asd").exists());
        assertEquals(0, AppPrefs.getSkipTimes(app));
        assertTrue(dialogMessage().startsWith("Теперь Вы можете"));
        clickDialog(BUTTON_POSITIVE);
        assertEquals(StartActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Job 3: an update reply without a link gives the retry dialog; retry asks the server again. */
    @Test
    public void brokenUpdateInfoOffersRetry() {
        // The update extra holds only a version and no link, which brings up the retry dialog
        // before any download.
        Intent i = new Intent(app, DownloaderActivity.class).putExtra("update", "{\"version\":\"1.0.0\"}");
        DownloaderActivity a = Robolectric.buildActivity(DownloaderActivity.class, i).setup().get();
        assertEquals("Приложение готово к обновлению.", text(a, R.id.status_text));
        assertTrue(dialogMessage().startsWith("Не удалось получить данные"));
        assertEquals(View.GONE, a.findViewById(R.id.download_button).getVisibility());
        clickDialog(BUTTON_POSITIVE);
        // Retry asks the server again, and the button shows once the fresh info has arrived.
        waitUntil(() -> a.findViewById(R.id.download_button).getVisibility() == View.VISIBLE);
        assertTrue(text(a, R.id.info_text).startsWith("Будет установлена версия: 1.0.0"));
    }
}
