/*
 * Drives the FAQ screen end to end. It waits for the server list to show and checks the second
 * row, whose answer starts hidden and is shown by a tap. It then plants an exam session and checks
 * that the contact button clears it before the teacher-contact screen is started.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class FaqActivityTest extends AppTest {

    /** Job 14: server FAQ listed, a tap expands the answer, contact drops a stale session and opens teacher contact. */
    @Test
    public void listsExpandsAndContacts() throws Exception {
        install(true);
        FaqActivity f = start(FaqActivity.class);
        RecyclerView list = f.findViewById(R.id.faq_list);
        // The list turns visible only once loading has finished, so the item count is read after
        // this wait and not before.
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(3, list.getAdapter().getItemCount());
        View r = ResultsTest.row(list, 1);
        assertEquals("Что такое задолженность?", ((TextView) r.findViewById(R.id.question_text)).getText().toString());
        TextView a = r.findViewById(R.id.answer_text);
        assertEquals(View.GONE, a.getVisibility());
        assertTrue(r.performClick());
        // The row is looked up again after the click instead of reusing r, so the check reads the
        // view the list now shows at position 1.
        a = ResultsTest.row(list, 1).findViewById(R.id.answer_text);
        assertEquals(View.VISIBLE, a.getVisibility());
        assertTrue(a.getText().toString().startsWith("Тема, по которой"));

        // A session is stored first so that the null check after the click shows the contact
        // button dropping it.
        AppBootstrap.session = VersionHistory.getInstance().getLatest().createExam(1, false);
        click(f, R.id.contact_button);
        assertNull(AppBootstrap.session);
        assertEquals(ContactWithTeacherActivity.class.getName(), next(f).getComponent().getClassName());
    }
}
