/*
 * Base for the Robolectric tests. Before each test it starts the stub school server once per run,
 * on the port taken from the app's rating URL, and clears the app's static state. It offers
 * helpers that install the course archive, log in a fresh account, start screens, and click views
 * and dialog buttons. Network replies come on real threads and are delivered through the main
 * looper. Tests therefore call waitUntil, which idles that looper in a loop until the condition
 * holds or 15 seconds pass.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.SchoolServer;

/**
 * Shared setup: the stubs/ server on the port the app's URLs name, data installed the way the
 * downloader and StartActivity do it, and waits that let real network threads finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static so it outlives each test instance: it is started on first use and kept for the rest
     * of the run.
     */
    static SchoolServer server;
    /**
     * Counter for unique login names; it is static because JUnit makes a new instance for every
     * test.
     */
    static int accounts = 0;
    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only the first test starts the server; later tests reuse it on the same port.
        if (server == null) {
            server = SchoolServer.start(new URL(app.getString(R.string.rating)).getPort());
        }
        // Resets the shared static state so that one test's loaded course, session or login does
        // not leak into the next.
        AppBootstrap.initialized = false;
        AppBootstrap.session = null;
        VersionHistory.getInstance().credentials = null;
        VersionHistory.getInstance().showIntro = false;
    }

    /** Downloads the course archive for the mode and loads it as StartActivity does. */
    void install(boolean extended) throws Exception {
        AppPrefs.setMode(app, extended);
        // The mode's info URL returns JSON with the archive link and its version; the extended
        // mode reads its own URL.
        JSONObject info = new JSONObject(get(app.getString(extended ? R.string.ratingExtended : R.string.rating)));
        HttpURLConnection c = (HttpURLConnection) new URL(info.getString("https_link")).openConnection();
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "tmp.asd"))) {
            byte[] b = new byte[8192];
            // Copies until read stops returning bytes. It writes to tmp.asd, the name the
            // downloader also leaves before commitTmpFile installs the archive under its version.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        FileUtils.commitTmpFile(app, info.getString("version"));
        // Called only after the archive is committed, so init loads the installed course.
        AppBootstrap.init(app);
    }

    /** Creates a server account and logs in through the app's own login request. */
    String login() throws Exception {
        // The pre-increment gives user1 on the first call and user2 on the next, so each test's
        // account is new on the shared server.
        String login = "user" + (++accounts);
        server.addAccount(login, "secret", "Иван Петров");
        // A one-element array lets the anonymous callback store the reply from inside.
        final JSONObject[] reply = new JSONObject[1];
        Api.login(1, login, "secret", "test", new Callback() {
            @Override
            public void onSuccess(int requestId, JSONObject result) {
                reply[0] = result;
            }
        });
        waitUntil(() -> reply[0] != null);
        // The reply's data object is saved as the session, so later requests run as this user.
        AuthPrefs.saveSession(app, reply[0].getJSONObject("data"));
        return login;
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Runs the main looper until the condition holds; network replies arrive on real threads. */
    static void waitUntil(BooleanSupplier condition) {
        // Deadline of 15 seconds; once it has passed, the assert fails the test with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the callbacks that network threads posted, and the 20 ms sleep gives
            // those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after the condition holds runs work queued by the callback that satisfied
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <A extends Activity> A start(Class<A> cls) {
        // setup() takes the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    static Intent next(Activity a) {
        // Each call removes the next started Intent from the queue and returns null when none is
        // left.
        return shadowOf(a).getNextStartedActivity();
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // performClick returns false when no listener is set, so the assert catches a view with no
        // handler.
        assertTrue(v.performClick());
        // Idling after the click runs work that the handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog, app or support AlertDialog alike. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d.findViewById(android.R.id.message);
        return m.getText().toString();
    }

    /** Clicks a button (DialogInterface.BUTTON_*) of the latest dialog. */
    static void clickDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The cast follows the dialog's real class, because the framework and support AlertDialog
        // types are unrelated.
        View b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which);
        assertTrue(b.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A callback bound to the main looper, as the screens' own. */
    class Callback implements Api.ApiCallback {
        /**
         * 0 means no error yet; onError overwrites it with the code.
         */
        int error = 0;

        @Override
        public void onSuccess(int requestId, JSONObject result) {
        }

        @Override
        public void onError(int requestId, int code) {
            error = code;
        }

        @Override
        public android.content.Context getContext() {
            return app;
        }

        @Override
        public android.os.Handler getHandler() {
            // Returns a handler on the main looper, so replies run during waitUntil's idle calls.
            return new android.os.Handler(Looper.getMainLooper());
        }
    }
}
