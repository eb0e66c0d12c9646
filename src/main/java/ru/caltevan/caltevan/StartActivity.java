/*
 * Splash screen that routes the user at launch. onCreate first settles the stored mode from the
 * build type and login state. It then sends the user to mode selection or to the downloader if
 * either step is still needed. Otherwise it runs AppBootstrap.init on a background thread, unless
 * AppBootstrap.initialized is already set, and only then opens the main menu or the welcome
 * screen.
 */
package ru.caltevan.caltevan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import android.support.v7.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {
    private void runInitTask() {
        // Init runs off the main thread, and onPostExecute runs on the main thread, so the next
        // screen never opens before init returns.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AppBootstrap.init(StartActivity.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                openNextScreen();
            }
        };
        task.execute();
    }

    private void openNextScreen() {
        boolean loggedIn = AuthPrefs.isLoggedIn(this);
        // A logged-in user goes to the main menu and anyone else to the welcome screen; finish
        // removes the splash from the back stack.
        Class targetClass = loggedIn ? MainMenuActivity.class : WelcomeActivity.class;

        Intent intent = new Intent(getApplicationContext(), targetClass);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Нельзя закрыть экран заставки
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start);

        boolean loggedIn = AuthPrefs.isLoggedIn(this);

        // Test builds always store mode false, while a user who is not logged in is reset to mode
        // true.
        if (AppUtils.isTestBuild()) {
            AppPrefs.setMode(this, false);
        } else if (!loggedIn) {
            AppPrefs.setMode(this, true);
        }

        boolean modeSelected = AppPrefs.isModeSelected(this);
        // A logged-in user with no stored mode gets mode false, so mode selection is skipped.
        if (loggedIn && !modeSelected) {
            AppPrefs.setMode(this, false);
            modeSelected = true;
        }

        if (!modeSelected) {
            Intent intent = new Intent(getApplicationContext(), ModeSelectActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        VersionHistory versions = VersionHistory.getInstance();
        // With no downloaded bank version the downloader comes first.
        if (versions.isEmpty(this)) {
            Intent intent = new Intent(getApplicationContext(), DownloaderActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        if (AppBootstrap.initialized) {
            openNextScreen();
        } else {
            runInitTask();
        }
    }
}
