package ru.caltevan.caltevan;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

import config.Urls;

import o0.a0_2;
import o0.d_2;
import o0.e_2;
import o0.p_2;
import o0.v_2;
import o0.y_2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static request builders for the server API. Every call takes its context from the callback,
 * reads login and mode from prefs, and hands the request to send. Results arrive only through the
 * callback.
 */
abstract class Api {

    static void getLevels(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();
        AuthPrefs.Session session = AuthPrefs.getSession(context);
        // With no session the method returns without calling the callback, so a caller waiting for
        // onSuccess or onError never hears back.
        if (!session.loggedIn) {
            return;
        }
        String token = session.token;
        p_2 post = new p_2.a_2().a("token", token).b();
        int url = 0;
        // Extended mode switches to a separate set of endpoint resources. The same check appears
        // in getRating, syncProgress and login.
        if (AppPrefs.isExtendedMode(context)) {
            url = Urls.levelsExtended;
        } else {
            url = Urls.levels;
        }
        y_2 request = new y_2.a_2().g(context.getString(url)).e(post).a();
        send(requestId, request, callback);
    }

    /**
     * This call sends no token, so it works without a login.
     */
    static void getRating(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();
        int url = 0;
        if (AppPrefs.isExtendedMode(context)) {
            url = Urls.ratingExtended;
        } else {
            url = Urls.rating;
        }
        y_2 request = new y_2.a_2().g(context.getString(url)).a();
        send(requestId, request, callback);
    }

    static void submitAnswer(int requestId, String answerHash, final ApiCallback callback) {
        Context context = callback.getContext();
        AuthPrefs.Session session = AuthPrefs.getSession(context);
        if (!session.loggedIn) {
            return;
        }
        String token = session.token;
        p_2 post = new p_2.a_2().a("token", token).a("answer_code", answerHash).b();
        int url = Urls.answer;
        y_2 request = new y_2.a_2().g(context.getString(url)).e(post).a();
        send(requestId, request, callback);
    }

    static void getConfig(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();
        p_2 post = new p_2.a_2().b();
        int url = Urls.config;
        y_2 request = new y_2.a_2().g(context.getString(url)).e(post).a();
        send(requestId, request, callback);
    }


    static void syncProgress(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();
        AuthPrefs.Session session = AuthPrefs.getSession(context);
        if (!session.loggedIn) {
            return;
        }
        String token = session.token;

        // The upload carries what removeSynced returns, plus the stored activity and the current
        // duties.
        JSONArray results = AppPrefs.removeSynced(AppPrefs.getResults(context), context);
        JSONArray actions = AppPrefs.getUserActivity(context);
        JSONArray duties = DutyManager.loadDutiesJson(context);

        // Every field goes as a string. isCompleted is sent as 1 or 0, not true or false.
        p_2 post = new p_2.a_2()
                .a("currentLevel", String.valueOf(AppPrefs.getCurrentLevel(context)))
                .a("visibleLections", String.valueOf(AppPrefs.getVisibleLections(context)))
                .a("visibleTrainings", String.valueOf(AppPrefs.getVisibleTrainings(context)))
                .a("isCompleted", String.valueOf(AppPrefs.isCompleted(context) ? 1 : 0))
                .a("token", token)
                .a("data", results.toString())
                .a("actions", actions.toString())
                .a("duties", duties.toString())
                .b();
        int url = AppPrefs.isExtendedMode(context) ? Urls.syncExtended : Urls.sync;
        y_2 request = new y_2.a_2().g(context.getString(url)).e(post).a();
        send(requestId, request, callback);
    }

    static void getLessons(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();
        p_2 post = new p_2.a_2().b();
        int url = Urls.lessons;
        y_2 request = new y_2.a_2().g(context.getString(url)).e(post).a();
        send(requestId, request, callback);
    }

    // форма собирается, но не отправляется
    static void sendProfile(int requestId, final RegistrationForm profile, final ApiCallback callback) {
        callback.getContext();
        new p_2.a_2()
                .a("name", profile.name)
                .a("surname", profile.surname)
                .a("city", profile.city)
                .a("school", profile.school)
                .a("email", profile.email)
                .a("phone", profile.phone)
                .b();
    }

    // авторизация по логину и паролю
    static void login(int requestId, String login, String password, String device, final ApiCallback callback) {
        Context context = callback.getContext();
        p_2 post = new p_2.a_2()
                .a("login", login)
                .a("password", password)
                .a("device_type", "android")
                .a("device_description", device)
                .b();
        int url = 0;
        if (AppPrefs.isExtendedMode(context)) {
            url = Urls.loginExtended;
        } else {
            url = Urls.login;
        }
        y_2 request = new y_2.a_2().g(context.getString(url)).e(post).a();
        send(requestId, request, callback);
    }

    public static void logout(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();
        AuthPrefs.Session session = AuthPrefs.getSession(context);
        if (!session.loggedIn) {
            return;
        }
        String token = session.token;
        p_2 post = new p_2.a_2().a("token", token).b();
        int url = Urls.logout;
        y_2 request = new y_2.a_2().g(context.getString(url)).e(post).a();
        send(requestId, request, callback);
    }

    static void getStatus(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();

        int url = Urls.status;

        y_2 request = new y_2.a_2().g(context.getString(url)).a();
        send(requestId, request, callback);
    }

    /**
     * A logged-in user sends token, question and question_text to one endpoint. A guest sends
     * question_text and email to another. email is ignored when logged in, and question is ignored
     * for a guest.
     */
    static void sendQuestion(int requestId, String question, String questionText, String email, final ApiCallback callback) {
        Context context = callback.getContext();
        AuthPrefs.Session session = AuthPrefs.getSession(context);

        p_2 post = null;
        int url = 0;
        if (session.loggedIn) {
            String token = session.token;
            post = new p_2.a_2()
                    .a("token", token)
                    .a("question", question)
                    .a("question_text", questionText)
                    .b();
            url = Urls.question;
        } else {
            post = new p_2.a_2()
                    .a("question_text", questionText)
                    .a("email", email)
                    .b();
            url = Urls.guestQuestion;
        }

        y_2 request = new y_2.a_2().g(context.getString(url)).e(post).a();
        send(requestId, request, callback);
    }

    /**
     * Every request goes through here. Both outcomes are posted to the callback's handler, so
     * onSuccess and onError run on the thread that handler belongs to.
     */
    private static void send(final int requestId, y_2 request, final ApiCallback callback) {
        v_2 client = new v_2();
        client.r(request).e(new e_2() {
            @Override
            public void a(d_2 call, a0_2 response) {
                Handler handler = callback.getHandler();
                // The body is read to a string before posting, so the posted task only works with
                // that string.
                final String body = response.e().A();
                handler.post(() -> {
                    JSONObject res = null;
                    // error 0 means success. A JSON body with no "code" field counts as success,
                    // and any non-zero "code" is passed to onError unchanged. A body that is not a
                    // JSON object, or a "code" that is not an int, gives -2.
                    int error = 0;
                    try {
                        res = new JSONObject(body);
                        if (res.has("code")) {
                            error = res.getInt("code");
                        }
                    } catch (Exception e) {
                        error = -2;
                    }
                    if (error == 0) {
                        callback.onSuccess(requestId, res);
                    } else {
                        callback.onError(requestId, error);
                    }
                });
            }

            @Override
            public void b(d_2 call, IOException e) {
                // A failure that arrives with an IOException is reported as -1, so callers can
                // tell it apart from -2 and from server codes.
                callback.getHandler().post(() -> {
                    callback.onError(requestId, -1);
                });
            }
        });
    }

    /**
     * getContext is used for prefs and string resources. getHandler decides which thread receives
     * the results.
     */
    interface ApiCallback {
         void onSuccess(int requestId, JSONObject result);

         void onError(int requestId, int error);

         Context getContext();

         Handler getHandler();
    }
}
