/*
 * Checks where StartActivity leads. With no data it starts the downloader and turns on extended
 * mode. With data it loads that data and opens the welcome screen, or the main menu once logged
 * in.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class StartActivityTest extends AppTest {

    @Test
    public void withoutDataOpensDownloaderInExtendedMode() {
        StartActivity a = start(StartActivity.class);
        Intent next = next(a);
        assertEquals(DownloaderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppPrefs.isExtendedMode(a));
    }

    @Test
    public void withDataLoadsItAndOpensWelcomeOrMenu() throws Exception {
        install(true);
        // Clearing the flag makes the start screen load the data again. Loading finishes
        // asynchronously, so the test waits for the screen to finish before it reads the next
        // Intent.
        AppBootstrap.initialized = false;
        StartActivity a = start(StartActivity.class);
        waitUntil(() -> a.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(VersionHistory.getInstance().loaded);

        login();
        StartActivity b = start(StartActivity.class);
        waitUntil(() -> b.isFinishing());
        assertEquals(MainMenuActivity.class.getName(), next(b).getComponent().getClassName());
    }
}
