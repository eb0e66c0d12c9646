package ru.caltevan.caltevan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import app.AppActivity;

public class StartActivity extends AppActivity {
    private void runInitTask() {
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
        boolean loggedIn = SessionUtils.isLoggedIn(this);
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

        setContentView(AppResources.LayoutIds.start);

        boolean loggedIn = SessionUtils.isLoggedIn(this);

        if (Dialogs.isTestBuild()) {
            AppSettings.setMode(this, false);
        } else if (!loggedIn) {
            AppSettings.setMode(this, true);
        }

        boolean modeSelected = AppSettings.isModeSelected(this);
        if (loggedIn && !modeSelected) {
            AppSettings.setMode(this, false);
            modeSelected = true;
        }

        if (!modeSelected) {
            Intent intent = new Intent(getApplicationContext(), ModeSelectActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        AppContainer container = AppContainer.getInstance();
        if (container.isEmpty2(this)) {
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
