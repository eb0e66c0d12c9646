/*
 * Fills the registration form field by field and checks that each submit stops at the next failed
 * check. The server then refuses the request until the e-mail is marked paid. The login intent
 * that registration produces is used to build the login screen, which logs in with nothing typed.
 * The second test goes on to the confirm screen and advances the main looper's clock to find when
 * the retry button appears.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistrationActivityTest extends AppTest {

    /**
     * Puts text into the EditText with that id on the given screen.
     */
    static void put(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Job 7: e-mails, school and form are checked in turn; unpaid is refused; paid opens login, which logs in. */
    @Test
    public void registersAfterChecksAndLogsIn() throws Exception {
        install(true);
        RegistrationActivity a = start(RegistrationActivity.class);
        // A single-space surname gets past the e-mail and school checks and is refused only at the
        // required-fields check, which shows the order in which the checks run.
        put(a, R.id.edit_surname, " ");
        put(a, R.id.edit_name, "Пётр");
        put(a, R.id.edit_city, "Тула");
        put(a, R.id.edit_email, "ta@mail.ru");
        // The confirmation differs by one character, so the e-mail check fails first.
        put(a, R.id.edit_email_confirm, "ta@mail.r");
        click(a, R.id.button_submit);
        assertEquals("Email-адреса должны совпадать", dialogMessage());
        put(a, R.id.edit_email_confirm, "ta@mail.ru");
        click(a, R.id.button_submit);
        assertTrue(dialogMessage().startsWith("Введите название Вашей автошколы"));
        // "нет" is accepted as the school, so the next submit reaches the required-fields check.
        put(a, R.id.edit_school, "нет");
        click(a, R.id.button_submit);
        assertTrue(dialogMessage().startsWith("Пожалуйста, заполните все обязательные поля"));
        put(a, R.id.edit_surname, "Петров");
        click(a, R.id.button_submit);
        // The form is complete, but the e-mail is not yet paid, so the server refuses the request.
        waitUntil(() -> dialogMessage().startsWith("Ваша заявка не была отправлена"));
        server.markPaid("ta@mail.ru");
        click(a, R.id.button_submit);
        waitUntil(a::isFinishing);
        Intent i = next(a);
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        // The login screen gets no typed fields; it finishes and stores the name using only what
        // the intent carries.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
        waitUntil(l::isFinishing);
        // The stored name is the first name followed by the surname from the form.
        assertEquals("Пётр Петров", AuthPrefs.getUserName(app));
    }

    /** Job 7: Continue (extended mode) hands the form to Confirm; donate opens the page and hides; Retry shows after a minute and resends the stored form. */
    @Test
    public void confirmRetriesAfterDonate() throws Exception {
        install(true);
        RegistrationActivity r = start(RegistrationActivity.class);
        put(r, R.id.edit_surname, "Сидоров");
        put(r, R.id.edit_name, "Иван");
        put(r, R.id.edit_city, "Тула");
        put(r, R.id.edit_school, "нет");
        put(r, R.id.edit_email, "tb@mail.ru");
        put(r, R.id.edit_email_confirm, "tb@mail.ru");
        assertTrue(r.findViewById(R.id.button_continue).isShown());
        click(r, R.id.button_continue);
        // The confirm screen is built from the intent that Continue produced, so it works on the
        // form filled in above.
        ConfirmActivity a = Robolectric.buildActivity(ConfirmActivity.class, next(r)).setup().get();
        View retry = a.findViewById(R.id.retryButton);
        click(a, R.id.donateButton);
        assertEquals("https://donatty.com/testovik", next(a).getDataString());
        assertEquals(View.GONE, a.findViewById(R.id.donateButton).getVisibility());
        // After 59 seconds of main-looper time retry is still hidden; two more seconds, 61 in all,
        // make it visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(View.GONE, retry.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Retry resends the stored form; the first attempt is refused as unpaid, and the second
        // succeeds after markPaid.
        click(a, R.id.retryButton);
        waitUntil(() -> dialogMessage().startsWith("Ваша заявка не была отправлена"));
        server.markPaid("tb@mail.ru");
        click(a, R.id.retryButton);
        waitUntil(a::isFinishing);
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
        // After success, the first of the stored credentials begins with student.
        assertTrue(VersionHistory.getInstance().credentials.first.startsWith("student"));
    }
}
