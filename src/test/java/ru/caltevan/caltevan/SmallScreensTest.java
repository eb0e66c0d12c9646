/*
 * Covers the small single-purpose screens (About, Image, Debug and Tickets) and the home-screen
 * shortcut made by the main menu. Where a test clears VersionHistory's loaded flag, it checks that
 * a screen closes itself without data before data is installed.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmallScreensTest extends AppTest {

    /** Job 16: without data the screen closes; with it, the app version and the installed data file. */
    @Test
    public void aboutShowsVersions() throws Exception {
        VersionHistory.getInstance().loaded = false;
        assertTrue(start(AboutActivity.class).isFinishing());
        install(true);
        String t = text(start(AboutActivity.class), R.id.aboutText);
        assertTrue(t, t.contains("Версия приложения: 6.0.1") && t.contains("версия 1.0.0 (от 2026-12-01 10:00:00)"));
    }

    /** Job 17: image and debug screens show their extras; tickets opens the store, else the web page. */
    @Test
    public void imageDebugAndTickets() throws Exception {
        install(true);
        Bitmap b = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ImageActivity i = Robolectric.buildActivity(ImageActivity.class,
                new Intent(app, ImageActivity.class).putExtra("image", b)).setup().get();
        // The ImageView must show the very Bitmap instance passed in the extra.
        assertSame(b, ((BitmapDrawable) ((ImageView) i.findViewById(R.id.image_view)).getDrawable()).getBitmap());
        DebugActivity d = Robolectric.buildActivity(DebugActivity.class,
                new Intent(app, DebugActivity.class).putExtra("debugText", "trace 42")).setup().get();
        assertEquals("trace 42", text(d, R.id.debugText));

        TicketsActivity t = start(TicketsActivity.class);
        // Robolectric doesn't check resolvers by default, so the store-scheme Intent is recorded
        // as started.
        click(t, R.id.buttonDownloadApp);
        assertEquals("market://details?id=ru.lmd.pdd", next(t).getDataString());
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.lmd.pdd"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "browser";
        ri.activityInfo.name = "browser.Main";
        // Registers a resolver only for the web address of the same store page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, ri);
        // With checking on, starting an Intent that nothing resolves throws, so the store-scheme
        // launch fails and the screen must fall back to the registered web Intent.
        shadowOf(app).checkActivities(true);
        click(t, R.id.buttonDownloadApp);
        assertEquals(web.getData(), next(t).getData());
    }

    /** Job 17: the main menu asks once for the pinned home-screen shortcut and sets the flag. */
    @Test
    public void homeShortcutMadeOnce() throws Exception {
        install(true);
        start(MainMenuActivity.class);
        ShortcutManager s = app.getSystemService(ShortcutManager.class);
        assertEquals("CaltevanShortcutId", s.getPinnedShortcuts().get(0).getId());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isAppInstalled", false));
        // reset() clears the recorded pins, so an empty list proves the second start didn't ask
        // again, because isAppInstalled is already true.
        org.robolectric.shadows.ShadowShortcutManager.reset();
        start(MainMenuActivity.class);
        assertTrue(s.getPinnedShortcuts().isEmpty());
    }
}
