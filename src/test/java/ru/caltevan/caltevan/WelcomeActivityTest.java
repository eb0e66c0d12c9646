package ru.caltevan.caltevan;

import static org.junit.Assert.*;

import org.junit.Test;

public class WelcomeActivityTest extends AppTest {

    /** Job 4: closes at once without data; with data shows the instructions and Continue opens the menu. */
    @Test
    public void showsInstructionsAndContinuesToMenu() throws Exception {
        VersionHistory.getInstance().loaded = false;
        assertTrue(start(WelcomeActivity.class).isFinishing());
        install(true);
        WelcomeActivity a = start(WelcomeActivity.class);
        assertTrue(text(a, R.id.welcome_text).contains("\"Вход на новом устройстве\""));
        click(a, R.id.continue_button);
        assertEquals(MainMenuActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
