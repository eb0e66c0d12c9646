/*
 * Builds HTTP requests for the server endpoints and sends each one asynchronously through one
 * shared helper, send, which reports the outcome through ApiCallback. Each request method takes
 * the context from the callback and reads the endpoint URL from a string resource, often picking
 * an extended variant when AppPrefs reports extended mode. Where needed it adds the session token
 * from AuthPrefs, then builds a form POST or a plain GET. Methods that need a token return
 * silently when no session is logged in, so neither callback method is called. send posts every
 * outcome to the callback's Handler: the server's "code" value, -1 for a network failure, or -2
 * for a body that cannot be parsed.
 */
package ru.caltevan.caltevan;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;


import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract only so it cannot be instantiated; it holds nothing but static request methods.
 */
abstract class Api {

    /**
     * Posts the session token to the levels endpoint, using the extended URL in extended mode.
     */
    static void getLevels(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();
        AuthPrefs.AuthState session = AuthPrefs.getSession(context);
        if (!session.loggedIn) {
            return;
        }
        String token = session.token;
        FormBody post = new FormBody.Builder().add("token", token).build();
        // url holds a string resource id, not the address itself; context.getString resolves it
        // when the request is built.
        int url = 0;
        if (AppPrefs.isExtendedMode(context)) {
            url = R.string.levelsExtended;
        } else {
            url = R.string.levels;
        }
        Request request = new Request.Builder().url(context.getString(url)).post(post).build();
        send(requestId, request, callback);
    }

    /**
     * Sends a GET with no token, so it also works while logged out.
     */
    static void getRating(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();
        int url = 0;
        if (AppPrefs.isExtendedMode(context)) {
            url = R.string.ratingExtended;
        } else {
            url = R.string.rating;
        }
        Request request = new Request.Builder().url(context.getString(url)).build();
        send(requestId, request, callback);
    }

    /**
     * Sends the answer hash under the form key answer_code together with the token, always to the
     * same endpoint whatever the mode.
     */
    static void submitAnswer(int requestId, String answerHash, final ApiCallback callback) {
        Context context = callback.getContext();
        AuthPrefs.AuthState session = AuthPrefs.getSession(context);
        if (!session.loggedIn) {
            return;
        }
        String token = session.token;
        FormBody post = new FormBody.Builder().add("token", token).add("answer_code", answerHash).build();
        int url = R.string.answer;
        Request request = new Request.Builder().url(context.getString(url)).post(post).build();
        send(requestId, request, callback);
    }

    /**
     * The empty form body makes this a POST; OkHttp builds a GET when no method is set.
     */
    static void getConfig(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();
        FormBody post = new FormBody.Builder().build();
        int url = R.string.config;
        Request request = new Request.Builder().url(context.getString(url)).post(post).build();
        send(requestId, request, callback);
    }


    /**
     * Uploads a local progress snapshot in one form: current level, visible lection and training
     * counts, the completion flag as 1 or 0, and results, user activity and duties as JSON array
     * strings.
     */
    static void syncProgress(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();
        AuthPrefs.AuthState session = AuthPrefs.getSession(context);
        if (!session.loggedIn) {
            return;
        }
        String token = session.token;

        // Results go through AppPrefs.removeSynced before upload. Duties are the raw stored array
        // from DutyManager, closed ones with an end date included.
        JSONArray results = AppPrefs.removeSynced(AppPrefs.getResults(context), context);
        JSONArray actions = AppPrefs.getUserActivity(context);
        JSONArray duties = DutyManager.loadDutiesJson(context);

        FormBody post = new FormBody.Builder()
                .add("currentLevel", String.valueOf(AppPrefs.getCurrentLevel(context)))
                .add("visibleLections", String.valueOf(AppPrefs.getVisibleLections(context)))
                .add("visibleTrainings", String.valueOf(AppPrefs.getVisibleTrainings(context)))
                .add("isCompleted", String.valueOf(AppPrefs.isCompleted(context) ? 1 : 0))
                .add("token", token)
                .add("data", results.toString())
                .add("actions", actions.toString())
                .add("duties", duties.toString())
                .build();
        int url = AppPrefs.isExtendedMode(context) ? R.string.syncExtended : R.string.sync;
        Request request = new Request.Builder().url(context.getString(url)).post(post).build();
        send(requestId, request, callback);
    }

    /**
     * An empty POST with no token, like getConfig.
     */
    static void getLessons(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();
        FormBody post = new FormBody.Builder().build();
        int url = R.string.lessons;
        Request request = new Request.Builder().url(context.getString(url)).post(post).build();
        send(requestId, request, callback);
    }

    /**
     * Registration sends no token. OkHttp's FormBody.Builder.add rejects null values, so every
     * RegistrationForm field must be non-null.
     */
    static void sendProfile(int requestId, final RegistrationForm profile, final ApiCallback callback) {
        Context context = callback.getContext();
        FormBody post = new FormBody.Builder()
                .add("name", profile.name)
                .add("surname", profile.surname)
                .add("city", profile.city)
                .add("school", profile.school)
                .add("email", profile.email)
                .add("phone", profile.phone)
                .build();
        Request request = new Request.Builder().url(context.getString(R.string.registration)).post(post).build();
        send(requestId, request, callback);
    }

    // авторизация по логину и паролю
    static void login(int requestId, String login, String password, String device, final ApiCallback callback) {
        Context context = callback.getContext();
        // device_type is fixed to android and device is sent as a free-form description. No token
        // is sent, and the URL switches to the extended one in extended mode.
        FormBody post = new FormBody.Builder()
                .add("login", login)
                .add("password", password)
                .add("device_type", "android")
                .add("device_description", device)
                .build();
        int url = 0;
        if (AppPrefs.isExtendedMode(context)) {
            url = R.string.loginExtended;
        } else {
            url = R.string.login;
        }
        Request request = new Request.Builder().url(context.getString(url)).post(post).build();
        send(requestId, request, callback);
    }

    /**
     * Sends the current token to the logout endpoint. The local session state in AuthPrefs is not
     * changed here.
     */
    public static void logout(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();
        AuthPrefs.AuthState session = AuthPrefs.getSession(context);
        if (!session.loggedIn) {
            return;
        }
        String token = session.token;
        FormBody post = new FormBody.Builder().add("token", token).build();
        int url = R.string.logout;
        Request request = new Request.Builder().url(context.getString(url)).post(post).build();
        send(requestId, request, callback);
    }

    /**
     * A plain GET with no token or body.
     */
    static void getStatus(int requestId, final ApiCallback callback) {
        Context context = callback.getContext();

        int url = R.string.status;

        Request request = new Request.Builder().url(context.getString(url)).build();
        send(requestId, request, callback);
    }

    /**
     * Logged-in users send token, question and question_text to the question endpoint. Guests send
     * question_text and email to guestQuestion. So question is ignored for guests and email for
     * logged-in users.
     */
    static void sendQuestion(int requestId, String question, String questionText, String email, final ApiCallback callback) {
        Context context = callback.getContext();
        AuthPrefs.AuthState session = AuthPrefs.getSession(context);

        FormBody post = null;
        int url = 0;
        if (session.loggedIn) {
            String token = session.token;
            post = new FormBody.Builder()
                    .add("token", token)
                    .add("question", question)
                    .add("question_text", questionText)
                    .build();
            url = R.string.question;
        } else {
            post = new FormBody.Builder()
                    .add("question_text", questionText)
                    .add("email", email)
                    .build();
            url = R.string.guestQuestion;
        }

        Request request = new Request.Builder().url(context.getString(url)).post(post).build();
        send(requestId, request, callback);
    }

    private static void send(final int requestId, Request request, final ApiCallback callback) {
        // A new client is created for each call and the call is enqueued, so the method returns at
        // once and the response arrives on an OkHttp worker thread.
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Handler handler = callback.getHandler();
                // Reading the body is blocking I/O, so it runs on the worker thread and only the
                // resulting string is handed to the handler.
                final String body = response.body().string();
                handler.post(() -> {
                    JSONObject res = null;
                    // error stays 0 when the JSON has no code field. For example, {"code":5} gives
                    // onError(id, 5), while {"items":[]} and {"code":0} both give onSuccess.
                    int error = 0;
                    try {
                        res = new JSONObject(body);
                        if (res.has("code")) {
                            error = res.getInt("code");
                        }
                    } catch (Exception e) {
                        // Any parse failure maps to -2, including a non-JSON body or a code value
                        // that is not an integer.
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
            public void onFailure(Call call, IOException e) {
                // A failure before any response arrives maps to -1 and is delivered on the same
                // handler as a success.
                callback.getHandler().post(() -> {
                    callback.onError(requestId, -1);
                });
            }
        });
    }

    /**
     * Supplies the context for prefs and resources and the Handler on which results are delivered.
     * requestId is passed through unchanged, so one callback can tell several requests apart.
     */
    interface ApiCallback {
         void onSuccess(int requestId, JSONObject result);

         void onError(int requestId, int error);

         Context getContext();

         Handler getHandler();
    }
}
