/*
 * Drives the question-to-teacher screen. A too-short question and a malformed guest email are
 * refused with messages. A guest question and a logged-in one reach the stub server with the
 * expected type and sender fields, and confirming the guest reply closes the screen. Once the user
 * is logged in, the email field is hidden and the server records the login instead.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

public class ContactWithTeacherActivityTest extends AppTest {

    /** Job 15: short question and bad guest e-mail refused; guest and logged-in questions reach the server; OK closes. */
    @Test
    public void sendsGuestAndUserQuestions() throws Exception {
        install(true);
        ContactWithTeacherActivity c = start(ContactWithTeacherActivity.class);
        // The question is below the minimum length, so this message comes before any email check.
        assertEquals("В вопросе должно быть более 10 символов", send(c, "Зачёт?", "a@b.ru"));
        // "a@b" has no dot part, so the email check refuses it even though the question is long
        // enough.
        assertEquals("Введите корректный email", send(c, "Как сдать зачёт?", "a@b"));
        assertTrue(send(c, "Как сдать зачёт?", "a@b.ru").contains("на адрес a@b.ru"));
        JSONObject q = last();
        assertEquals("guest a@b.ru Как сдать зачёт?", q.get("type") + " " + q.get("email") + " " + q.get("question_text"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(c.isFinishing());

        String login = login();
        ContactWithTeacherActivity u = start(ContactWithTeacherActivity.class);
        assertEquals(View.GONE, u.findViewById(R.id.emailField).getVisibility());
        // A logged-in user sends an empty email, and the reply message names the account's name
        // given at login.
        assertTrue(send(u, "Что такое задолженность?", "").contains("Иван Петров"));
        q = last();
        assertEquals("teacher " + login, q.get("type") + " " + q.get("login"));
    }

    static String send(ContactWithTeacherActivity c, String question, String email) {
        ((EditText) c.findViewById(R.id.questionField)).setText(question);
        ((EditText) c.findViewById(R.id.emailField)).setText(email);
        click(c, R.id.sendButton);
        // Sending shows a progress dialog. Once the latest dialog is no longer one, the reply
        // dialog is up and its message can be read.
        waitUntil(() -> !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return dialogMessage();
    }

    static JSONObject last() {
        // The newest question the stub server received is the last in its list.
        return server.questions().get(server.questions().size() - 1);
    }
}
