/*
 * Checks the course-mode screen. Each course button first shows a confirmation naming the course.
 * Negative leaves the mode unset and starts nothing, while positive stores the mode, starts
 * StartActivity and finishes the screen. The compare button and the dialog's neutral button both
 * open the same comparison page through a view intent, without choosing a mode.
 */
package ru.caltevan.caltevan;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;

public class ModeSelectActivityTest extends AppTest {

    /** Job 2: a course button asks first; cancelling stores nothing, confirming stores the mode and restarts. */
    @Test
    public void courseButtonsConfirmThenStoreModeAndRestart() {
        ModeSelectActivity a = start(ModeSelectActivity.class);
        click(a, R.id.button_basic_course);
        assertTrue(dialogMessage().contains("базовый"));
        clickDialog(BUTTON_NEGATIVE);
        assertFalse(AppPrefs.isModeSelected(app));
        assertNull(next(a));
        click(a, R.id.button_extended_course);
        assertTrue(dialogMessage().contains("расширенный"));
        clickDialog(BUTTON_POSITIVE);
        assertTrue(AppPrefs.isExtendedMode(app));
        assertEquals(StartActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());

        // A fresh screen confirms that choosing basic stores extended mode as false, even though
        // extended was stored before.
        ModeSelectActivity b = start(ModeSelectActivity.class);
        click(b, R.id.button_basic_course);
        clickDialog(BUTTON_POSITIVE);
        assertFalse(AppPrefs.isExtendedMode(app));
        assertEquals(StartActivity.class.getName(), next(b).getComponent().getClassName());
    }

    /** Job 2: "compare" and the dialog's neutral button open the comparison page. */
    @Test
    public void compareOpensComparisonPage() {
        ModeSelectActivity a = start(ModeSelectActivity.class);
        click(a, R.id.button_compare_courses);
        Intent i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getDataString().contains("bazovyy-i-rasshirennyy-kurs"));
        click(a, R.id.button_extended_course);
        clickDialog(BUTTON_NEUTRAL);
        // The neutral button opens the same address as the compare button, and no mode is stored.
        assertEquals(i.getDataString(), next(a).getDataString());
        assertFalse(AppPrefs.isModeSelected(app));
    }
}
