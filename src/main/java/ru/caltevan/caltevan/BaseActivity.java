/*
 * Base for the app's screens. It gives them a main-thread handler and a single progress dialog,
 * and fills the Api callback with the activity as context, that handler, and empty success and
 * error handlers for subclasses to override. onCreate closes the screen when VersionHistory has
 * not loaded, and otherwise calls setupContent, which subclasses implement.
 */
package ru.caltevan.caltevan;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONObject;

abstract class BaseActivity extends AppCompatActivity implements Api.ApiCallback {
    final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;

    void showProgress() {
        // Dismisses any dialog already shown, so at most one is open.
        hideProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Пожалуйста, подождите");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // ============ ApiCallback ============

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onSuccess(int reqId, JSONObject data) {
    }

    @Override
    public void onError(int reqId, int code) {
    }

    // ============ Handler and lifecycle ============

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips setupContent, so subclass setup never runs on a screen that is
        // being finished.
        if (!VersionHistory.getInstance().loaded) {
            finish();
            return;
        }
        setupContent();
    }

    abstract void setupContent();
}
