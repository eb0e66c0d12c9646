/*
 * Tracks downloadable lection files for the screen that owns this manager. loadLections asks the
 * server for its list, which onSuccess stores under "serverLections". downloadLection fetches one
 * file with OkHttp into the app's files folder and records the server's date under
 * "localLections". buildStates compares those two records and the file on disk to give each
 * lection a status. Each change is reported through notifyChanged on the owner's handler, and the
 * owner must also be a Context because getContext casts it.
 */
package ru.caltevan.caltevan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

class LectionManager implements Api.ApiCallback {
    private final LectionOwner owner;
    /**
     * Downloads started and not yet ended; a screen keeps its progress shown while any runs.
     */
    final AtomicInteger downloads = new AtomicInteger();

    interface LectionOwner {
        Handler getHandler();
        void onDataChanged();
    }

    @Override
    public Context getContext() {
        return (Context) owner;
    }

    /**
     * status takes the codes that buildStates assigns. size is the file length in bytes and stays
     * 0 when no file exists.
     */
    static class LectionState {
        short status;
        long size;
        Lesson lection;

        LectionState(short status, long size, Lesson lection) {
            this.status = status;
            this.size = size;
            this.lection = lection;
        }
    }

    LectionManager(LectionOwner owner) {
        this.owner = owner;
    }

    void loadLections() {
        Api.getStatus(0, this);
    }

    /**
     * Needs the server entry for this lection's number with "https_link" and "date". The counter
     * rises before the call is queued, and every callback path lowers it and notifies the owner,
     * so it returns to its earlier value once the download ends.
     */
    void downloadLection(Lesson lection) {
        try {
            final SharedPreferences prefs = AppUtils.getPrefs(getContext());
            String serverLections = prefs.getString("serverLections", "{}");
            final JSONObject lections = new JSONObject(serverLections);
            final String key = String.valueOf(lection.number);

            // Lections the server did not list are skipped; the owner still hears that nothing runs.
            if(!lections.has(key)) {
                notifyChanged();
                return;
            }
            JSONObject info = lections.getJSONObject(key);

            String url = info.getString("https_link");
            final String date = info.getString("date");

            Request request = new Request.Builder().url(url).build();
            final OkHttpClient client = new OkHttpClient.Builder().build();

            final File file = lectionFile(lection);
            downloads.incrementAndGet();
            // OkHttp runs these callbacks off the main thread, which is why results reach the
            // owner only through notifyChanged.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    FileUtils.deleteIfExists(file);
                    downloads.decrementAndGet();
                    notifyChanged();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful()) {
                        response.close();
                        FileUtils.deleteIfExists(file);
                        downloads.decrementAndGet();
                        notifyChanged();
                        return;
                    }

                    try {
                        InputStream is = response.body().byteStream();
                        FileUtils.copyStream(is, file);
                        response.close();

                        // The date saved is the server date read when the download began, so
                        // buildStates sees the copy as current until the server lists a later
                        // date.
                        String data = prefs.getString("localLections", "{}");
                        JSONObject localLections = new JSONObject(data);

                        JSONObject localInfo = new JSONObject();
                        localInfo.put("date", date);

                        localLections.put(key, localInfo);

                        SharedPreferences.Editor ed = AppUtils.getPrefsEditor(getContext());
                        ed.putString("localLections", localLections.toString());
                        ed.commit();
                    } catch (Exception e) {
                        // Any failure while copying or recording removes the partial file, and the
                        // local record is left as it was. buildStates then reports status 0
                        // because the file is gone.
                        response.close();
                        FileUtils.deleteIfExists(file);
                    }
                    downloads.decrementAndGet();
                    notifyChanged();
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops the local record before deleting the file. If the stored record cannot be parsed, the
     * method returns with the file kept and no notice sent.
     */
    public void removeLection(Lesson lection) {
        try {
            final SharedPreferences prefs = AppUtils.getPrefs(getContext());
            String data = prefs.getString("localLections", "{}");
            JSONObject localLections = new JSONObject(data);
            final String key = String.valueOf(lection.number);
            localLections.remove(key);

            SharedPreferences.Editor ed = AppUtils.getPrefsEditor(getContext());
            ed.putString("localLections", localLections.toString());
            ed.commit();
        } catch (Exception e) {
            return;
        }
        lectionFile(lection).delete();
        notifyChanged();
    }

    File lectionFile(Lesson lection) {
        // Lection 7 maps to lection7.asd in the app's private files folder.
        String name = String.format(Locale.ROOT, "lection%d.asd", lection.number);
        return new File(getContext().getFilesDir(), name);
    }

    /**
     * Status follows the local record and the dates, but a missing file forces 0, and size is read
     * only when the file exists. A bad date or record raises a RuntimeException.
     */
    ArrayList<LectionState> buildStates(ArrayList<Lesson> lections) {
        ArrayList<LectionState> result = new ArrayList<>();
        try {
            final SharedPreferences prefs = AppUtils.getPrefs(getContext());
            String serverLections = prefs.getString("serverLections", "{}");
            final JSONObject slections = new JSONObject(serverLections);

            String localLections = prefs.getString("localLections", "{}");
            final JSONObject llections = new JSONObject(localLections);

            for (Lesson lection : lections) {
                final String key = String.valueOf(lection.number);

                JSONObject sinfo = null;
                if(slections.has(key)) {
                    sinfo = slections.getJSONObject(key);
                }
                JSONObject linfo = null;
                if(llections.has(key)) {
                    linfo = llections.getJSONObject(key);
                }
                short status = 0; // не загружен
                if (linfo == null) {
                    status = 0; // не загружен
                } else {
                    status = 2; // установлен
                    if (sinfo != null) {
                        Date ld = AppUtils.createDateFormat().parse(linfo.getString("date"));
                        Date sd = AppUtils.createDateFormat().parse(sinfo.getString("date"));
                        // secondsBetween gives server time minus local time, so any later server
                        // date, even by one second, marks status 1.
                        if(AppUtils.secondsBetween(sd, ld) > 0) {
                            status = 1; // на сервере более новая версия
                        }
                    }
                }

                LectionState state = new LectionState(status, 0, lection);
                if (lectionFile(lection).exists()) {
                    state.size = lectionFile(lection).length();
                } else { // файла нет
                    state.status = 0;
                }

                result.add(state);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    @Override
    public Handler getHandler() {
        return owner.getHandler();
    }

    @Override
    public void onSuccess(int reqId, JSONObject resp) {
        // The whole response is stored as is; downloadLection and buildStates read its keys as
        // lection numbers.
        SharedPreferences.Editor ed = AppUtils.getPrefsEditor(getContext());
        ed.putString("serverLections", resp.toString());
        ed.commit();
        notifyChanged();
    }

    @Override
    public void onError(int reqId, int code) {
    }

    /**
     * Posting makes onDataChanged run on the owner's handler thread, even when called from a
     * download callback.
     */
    void notifyChanged() {
        owner.getHandler().post(new Runnable() {
            @Override
            public void run() {
                owner.onDataChanged();
            }
        });
    }

    /**
     * True for status 1 or 2, meaning a local record exists and the file is on disk.
     */
    boolean isAvailable(Lesson lection) {
        ArrayList<Lesson> lections = new ArrayList<>();
        lections.add(lection);
        ArrayList<LectionState> states = buildStates(lections);
        return states.get(0).status != 0;
    }
}
