package ru.caltevan.caltevan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;

/** Helpers to walk the screens the way the app joins them. */
abstract class CourseFlowTest extends AppTest {

    /** Starts the screen the given one started last, with its Intent. */
    @SuppressWarnings("unchecked")
    static <A extends Activity> A go(Activity from) throws Exception {
        return go(next(from));
    }

    @SuppressWarnings("unchecked")
    static <A extends Activity> A go(Intent i) throws Exception {
        assertNotNull(i);
        return (A) Robolectric.buildActivity((Class<A>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    static void row(Activity a, int list, int pos, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        RecyclerView rv = a.findViewById(list);
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the right or a wrong answer of the current question and submits it. */
    static void answer(Activity t, boolean right) {
        java.util.List q = AppBootstrap.session.getCurrentQuestion().answers;
        int i = 0;
        while (((PendingItem) q.get(i)).correct != right) i++;
        ((RadioButton) t.findViewById(new int[]{R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4, R.id.answer5}[i])).setChecked(true);
        click(t, R.id.submit);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
