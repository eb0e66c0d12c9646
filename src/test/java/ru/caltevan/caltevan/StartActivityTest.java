package ru.caltevan.caltevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void withoutDataOpensDownloaderInExtendedMode() {
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(DownloaderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppPrefs.isExtendedMode(c.get()));
    }
}
