/*
 * Runs the main menu screen: ten buttons share one click handler, and most of them are held back
 * while the server has sent a blocking message. On each resume, refreshButtons redraws the buttons
 * from stored preferences, then Api requests go out; their replies come back through onSuccess and
 * onError, which save results to preferences and may show dialogs or call refreshButtons again.
 * Trial and mistake sessions are built from the latest question bank and passed to
 * TrialInfoActivity through the static AppBootstrap.session field. Two per-instance flags stop the
 * sync error and the final-exam warning from appearing again.
 */
package ru.caltevan.caltevan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends BaseActivity implements View.OnClickListener, Api.ApiCallback {
    private Button actionButton;
    private Button startTrialButton;
    private Button lectionButton;
    private Button trainingButton;
    private Button resultsButton;
    private Button errorsButton;
    private Button faqButton;
    private Button aboutButton;
    private Button debugButton;
    private Button exitButton;

    private TextView statusText;

    /**
     * Set on the first final-exam warning and never cleared, so each instance of this activity
     * warns at most once.
     */
    private boolean finalWarningShown = false;
    /**
     * Set after the first sync error dialog and never cleared, so later sync failures stay silent
     * until the activity is recreated.
     */
    private boolean syncErrorShown = false;

    @Override
    void setupContent() {
        setContentView(R.layout.main_menu);
        // bindViews must run before refreshButtons, which reads the button fields; onResume and
        // the endpoint 5 reply both call it.
        bindViews();

        Api.getRating(1, this);
        AppUtils.addHomeShortcut(this);
    }

    @Override
    public void onError(int endpoint, int errorCode) {
        // Only endpoint 5, the id passed to Api.syncProgress in onResume, shows a dialog; error
        // code 6 is ignored entirely, and failures on every other endpoint produce no visible
        // effect.
        if (endpoint == 5 && ! syncErrorShown && errorCode != 6) {
            String message;
            // Code -1 gets the connectivity text; any other code asks the user to contact the
            // teacher.
            if (errorCode == -1) {
                message = "Пожалуйста, проверьте подключение к сети Интернет";
            } else {
                message = "Пожалуйста, свяжитесь с преподавателем, если это сообщение продолжит появляться";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Ошибка автоматической синхронизации с сервером")
                    .setMessage(message)
                    .setPositiveButton("OK", (dialog, which) -> {
                    })
                    .setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();

            syncErrorShown = true;
        }
    }

    @Override
    public void onSuccess(int endpoint, JSONObject response) {
        // The branches match the first argument passed to the Api calls in setupContent and
        // onResume (1, 3, 6, 5, 7). Branches 1, 3 and 6 log a JSONException and carry on, while 5
        // and 7 rethrow it unchecked.
        if (endpoint == 1) {
            String newDate;
            try {
                newDate = response.getString("date");
                // The dialog appears on any difference from the date of the latest local question
                // bank, not only on a newer date.
                if (! VersionHistory.getInstance().getLatest().date.equals(newDate)) {
                    showUpdateAvailable(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (endpoint == 3) {
            try {
                JSONObject data = response.getJSONObject("data");
                boolean maxBlock = data.getBoolean("max_block");
                String message = data.getString("max_block_text");
                // The flag and text stored here are what showServerMessageIfAny reads on every
                // click of a gated button.
                AppPrefs.setMaxBlock(this, maxBlock, message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (endpoint == 6) {
            try {
                JSONObject data = response.getJSONObject("data");
                // The server sends an integer; any positive value turns additional questions on,
                // and zero or a negative value turns them off.
                boolean useAdditional = (data.getInt("need_use_additional_questions") > 0);
                AppPrefs.setUseAdditionalQuestions(this, useAdditional);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (endpoint == 5) {
            try {
                JSONObject data = response.getJSONObject("data");
                boolean newMessage = data.getBoolean("reviewsAvailable");
                // Data is saved before the toast and alert, so if the save throws, neither of them
                // is shown.
                AppPrefs.saveSyncData(this, data);
                AppUtils.showToast(this, "New sync OK");
                if (newMessage) {
                    showNewMessageAlert();
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Redraws the buttons from the preferences just written, so login and completion state
            // match the synced data without waiting for the next resume.
            refreshButtons();
        } else if (endpoint == 7) {
            try {
                JSONObject data = response.getJSONObject("data");
                JSONObject dutyConfig = data.getJSONObject("duty");
                AppUtils.showToast(this, "Настройки долгов обновлены");
                // The duty object is stored as its JSON text; the toast is shown before the save.
                DutyManager.saveDutySettings(this, dutyConfig.toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        System.exit(0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // These buttons stay usable while a server message blocks the rest
        Set<Integer> allowedWhenMessageBlocks = new HashSet<>();
        allowedWhenMessageBlocks.add(R.id.actionButton);
        allowedWhenMessageBlocks.add(R.id.faqButton);
        allowedWhenMessageBlocks.add(R.id.aboutButton);
        allowedWhenMessageBlocks.add(R.id.debugButton);
        allowedWhenMessageBlocks.add(R.id.exitButton);

        if (allowedWhenMessageBlocks.contains(id) || ! showServerMessageIfAny()) {
            if (id == R.id.actionButton) {
                openLoginOrRepeat();
            } else if (id == R.id.startTrialButton) {
                checkAndStartTrial();
            } else if (id == R.id.lectionButton) {
                openLectionSelect();
            } else if (id == R.id.trainingButton) {
                openThemeTraining();
            } else if (id == R.id.resultsButton) {
                openResults();
            } else if (id == R.id.errorsButton) {
                showErrorsModeDialog();
            } else if (id == R.id.faqButton) {
                openFaq();
            } else if (id == R.id.aboutButton) {
                openAbout();
            } else if (id == R.id.debugButton) {
                toggleLectureDebug();
            } else if (id == R.id.exitButton) {
                exitApp();
            }
        }
    }

    private void bindViews() {

        actionButton = findViewById(R.id.actionButton);
        actionButton.setOnClickListener(this);

        startTrialButton = findViewById(R.id.startTrialButton);
        startTrialButton.setOnClickListener(this);

        lectionButton = findViewById(R.id.lectionButton);
        lectionButton.setOnClickListener(this);

        trainingButton = findViewById(R.id.trainingButton);
        trainingButton.setOnClickListener(this);

        resultsButton = findViewById(R.id.resultsButton);
        resultsButton.setOnClickListener(this);

        errorsButton = findViewById(R.id.errorsButton);
        errorsButton.setOnClickListener(this);

        faqButton = findViewById(R.id.faqButton);
        faqButton.setOnClickListener(this);

        aboutButton = findViewById(R.id.aboutButton);
        aboutButton.setOnClickListener(this);

        debugButton = findViewById(R.id.debugButton);
        debugButton.setOnClickListener(this);

        exitButton = findViewById(R.id.exitButton);
        exitButton.setOnClickListener(this);

        statusText = findViewById(R.id.statusText);
    }

    private void refreshButtons() {
        // Example: logged in, not finished: action button hidden, trial and training enabled,
        // errors visible. Finished: action button shows reset, trial and training disabled, errors
        // hidden.
        boolean completed = AppPrefs.isCompleted(this);
        boolean logged = AuthPrefs.isLoggedIn(this);

        actionButton.setVisibility(
                (! logged || completed) ? View.VISIBLE : View.GONE
        );

        actionButton.setText(
                completed ? "Сброс результатов" : "Вход на новом устройстве"
        );

        resultsButton.setEnabled(logged);
        startTrialButton.setEnabled(logged && !completed);
        trainingButton.setEnabled(!completed);
        // Visibility rather than enabled state is used, so the errors entry disappears from the
        // layout instead of showing as disabled.
        errorsButton.setVisibility(
                logged && ! completed ? View.VISIBLE : View.GONE
        );
        debugButton.setVisibility(
                AppUtils.isDebugBuild() ? View.VISIBLE : View.GONE
        );

        // When logged out, a dash is shown in place of the name.
        String statusString = "Студент: " + (logged ? AuthPrefs.getUserName(this) : "-");
        statusText.setText(statusString);
    }

    private boolean showServerMessageIfAny() {
        boolean blocked = AppPrefs.isMaxBlock(this);
        String message = AppPrefs.getMaxBlockText(this);
        // Both conditions must hold: a block flag with empty text lets the click through with no
        // dialog. A true return means the caller drops the click.
        if (blocked && !message.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setPositiveButton("OK", (dialog, which) -> {
                    })
                    .setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
        return false;
    }

    private boolean checkTrainingDone() {
        // isLastLevel from AppPrefs decides whether training counts as done; if it does not, a
        // message explains why the trial is refused.
        if (! AppPrefs.isLastLevel(this)) {
            AppUtils.showMessage(this, "Ошибка", "Перед сдачей зачёта необходимо пройти тренировку");
            return false;
        }
        return true;
    }

    /**
     * A trial needs passed training first; DutyManager.hasNoPendingDuties can then still stop it.
     */
    private void checkAndStartTrial() {
        if (checkTrainingDone()) {
            if (DutyManager.hasNoPendingDuties(this)) {
                startTrialSession();
            }
        }
    }

    private void startTrialSession() {
        QuestionBank bank = VersionHistory.getInstance().getLatest();
        boolean useAdditional = AppPrefs.isUseAdditionalQuestions(this);
        // The exam is built from the highest level stored in preferences and from the
        // additional-questions flag set by the endpoint 6 reply.
        Session session = bank.createExam(
                AppPrefs.getMaxAvailableLevel(this),
                useAdditional
        );
        boolean isFinal = session.config.isFinal;
        // The first tap on a final exam only shows the warning and returns; a second tap in the
        // same instance proceeds. Test builds skip the warning and start at once.
        if (isFinal && ! finalWarningShown) {
            if (! AppUtils.isTestBuild()) {
                finalWarningShown = true;
                AppUtils.showMessage(
                        this,
                        "Внимание!",
                        "Это последний зачёт нашего курса. После его выполнения все задания станут недоступны. Если Вы хотите повторить пройденные темы, отложите сдачу зачёта и выберите в меню пункт \"Тренировка\"."
                );
                return;
            }
        }

        // The session reaches TrialInfoActivity through the static AppBootstrap.session field, not
        // through the Intent, so the field must be set before startActivity.
        AppBootstrap.session = session;
        startActivity(new Intent(getApplicationContext(), TrialInfoActivity.class));
    }

    private void openRepeatedErrors(int limit) {
        // showAllErrors passes -1; onErrorCountEntered passes the typed number or -1.
        List<String> errors = AnswerStats.getFrequentErrors(this, limit);

        // An empty list gets a message instead of an empty mistakes session.
        if (errors.isEmpty()) {
            AppUtils.showMessage(
                    MainMenuActivity.this,
                    "Ошибка",
                    "У Вас пока нет повторяющихся ошибок"
            );
        } else {
            // Like startTrialSession, the session goes through the static field, which must be set
            // before startActivity.
            AppBootstrap.session = VersionHistory.getInstance().getLatest().createMistakesExam(errors);
            startActivity(
                    new Intent(getApplicationContext(), TrialInfoActivity.class)
            );
        }
    }

    private void openLectionSelect() {
        Intent intent;
        // Extended mode opens the download-capable lecture list; otherwise ThemeSelectActivity
        // opens with mode 2, the same screen that openThemeTraining opens with mode 1.
        if (AppPrefs.isExtendedMode(this)) {
            intent = new Intent(
                    getApplicationContext(),
                    LectionSelectAndDownloadActivity.class
            );
        } else {
            intent = new Intent(
                    getApplicationContext(),
                    ThemeSelectActivity.class
            );
            intent.putExtra("mode", 2);
        }

        startActivity(intent);
    }

    private void openThemeTraining() {
        Intent intent = new Intent(
                getApplicationContext(),
                ThemeSelectActivity.class
        );
        intent.putExtra("mode", 1);

        startActivity(intent);
    }

    private void showNewMessageAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Внимание!")
                .setMessage("Преподаватель прислал Вам новое письмо. Пожалуйста, проверьте почту.")
                .setPositiveButton("OK", (dialog, which) -> {
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The dialog cannot be cancelled, so the user must either update or postpone.
     */
    private void showUpdateAvailable(JSONObject response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Внимание!");
        builder.setMessage("Появилась новая версия теоретического материала. Вам необходимо обновить архив с лекциями и задачами.")
                .setPositiveButton("Обновить сейчас", (dialog, which) -> startDownloader(response, dialog, which))
                .setCancelable(false);

        // The postpone button is offered only while the skip count is below 3. With counts 0, 1
        // and 2 it appears; after the third postponement, only the update button remains the next
        // time a date mismatch shows this dialog.
        if (AppPrefs.getSkipTimes(this) < 3) {
            builder.setNegativeButton("Отложить обновление", (dialog, which) -> postponeUpdate(dialog, which));
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void postponeUpdate(DialogInterface dialog, int which) {
        // The dialog and which arguments are unused; only the counter that showUpdateAvailable
        // checks is raised.
        AppPrefs.incrementSkipTimes(this);
    }

    private void openAbout() {
        startActivity(new Intent(getApplicationContext(), AboutActivity.class));
    }

    private void startDownloader(JSONObject response, DialogInterface dialog, int which) {
        // The whole server response is passed on as JSON text under the extra "update".
        Intent intent = new Intent(getApplicationContext(), DownloaderActivity.class);
        intent.putExtra("update", response.toString());
        startActivity(intent);
        // The menu is finished so that the back button in the downloader does not return to it.
        finish();
    }

    /**
     * Positive shows every recorded error at once; negative asks how many of the latest errors to
     * include.
     */
    private void showErrorsModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Выберите режим")
                .setPositiveButton("Показать все ошибки", (dialog, which) -> showAllErrors(dialog, which))
                .setNegativeButton("Показать последние ошибки", (dialog, which) -> showLastErrorsDialog(dialog, which))
                .setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showAllErrors(DialogInterface dialog, int which) {
        openRepeatedErrors(-1);
    }

    private void showLastErrorsDialog(DialogInterface d, int which) {
        AlertDialog.Builder builder = buildErrorCountDialog();
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private AlertDialog.Builder buildErrorCountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Сколько последних ошибок показать?");
        builder.setMessage("Введите число:");

        EditText input = new EditText(this);
        // Numeric input without a signed flag limits typing to digits, so a typed 0 is the
        // smallest value that reaches openRepeatedErrors unchanged.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> onErrorCountEntered(input, dialog, which));
        builder.setNegativeButton("Отмена", (dialog, which) -> dialog.cancel());

        return builder;
    }

    private void onErrorCountEntered(EditText input, DialogInterface dialog, int which) {
        String errorCount = input.getText().toString();
        // An empty field, or a count too large for an int, falls back to -1, the same as showing
        // all errors.
        int limit = -1;
        try {
            limit = Integer.parseInt(errorCount);
        } catch (NumberFormatException e) {
        }
        openRepeatedErrors(limit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The buttons are first drawn from local preferences, so the menu is usable before any
        // reply arrives.
        refreshButtons();

        Api.getLevels(3, this); // Проверка сообщений для студентов

        // The additional-questions setting (6) is requested only in extended mode; sync (5) and
        // duties (7) are requested only when logged in.
        if (AppPrefs.isExtendedMode(this)) {
            Api.getConfig(6, this); // Нужны ли дополниельные вопросы
        }

        if (AuthPrefs.isLoggedIn(this)) {
            Api.syncProgress(5, this);
            Api.getConfig(7, this); // Получаем данные о долгах
        }

        if (VersionHistory.getInstance().showIntro) {
            // The flag is cleared before the dialog is built, so the intro appears once per
            // VersionHistory instance even if onResume runs again.
            VersionHistory.getInstance().showIntro = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Сейчас Вы можете пройти две первых темы, которые состоят из лекции и тренировки. Новые темы будут добавляться после успешной сдачи зачетов. Для доступа к первому зачету у Вас должны быть пройдены тренировки №№ 1 и 2.")
                    .setPositiveButton("OK", (dialog, which) -> {
                    })
                    .setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void exitApp() {
        System.exit(0);
    }

    private void toggleLectureDebug() {
        SharedPreferences settings = AppUtils.getPrefs(this);
        // The stored flag is read with a default of false, inverted, announced by a toast, and
        // written back under the same key.
        boolean lectureDebug = settings.getBoolean("finalExamDebug", false);

        lectureDebug = ! lectureDebug;

        if (lectureDebug) {
            AppUtils.showToast(this, "Включён показ лекции после любого зачёта");
        } else {
            AppUtils.showToast(this, "Отключён показ лекции после любого зачёта");
        }

        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
        editor.putBoolean("finalExamDebug", lectureDebug);
        // commit writes synchronously, so the new value is stored before the method returns.
        editor.commit();
    }

    private void openLoginOrRepeat() {
        // The action button is visible only when logged out or finished, so this branch covers
        // both cases: after completion it only explains how to repeat the course; otherwise it
        // opens login.
        boolean isPassed = AppPrefs.isCompleted(this);
        if (isPassed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Если Вы хотите пройти повторный курс в приложении, свяжитесь пожалуйста с администратором Вашей автошколы.")
                    .setPositiveButton("OK", (dialog, which) -> {
                    })
                    .setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        }
    }

    private void openResults() {
        startActivity(new Intent(getApplicationContext(), ResultsListActivity.class));
    }

    private void openFaq() {
        startActivity(new Intent(getApplicationContext(), FaqActivity.class));
    }
}
