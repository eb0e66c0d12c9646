/*
 * Runs one question session taken from AppBootstrap.session, either a training (session.lesson
 * set) or a timed test (session.config set). setupContent binds the views, startSession starts the
 * clock for a test, and showQuestion draws the current question. Each submitted answer goes to the
 * session; in a training it then passes through AnswerStatusActivity before showNextQuestion
 * advances. When the session is finished, a training shows a score dialog, while a test saves its
 * report through saveResults and opens the results screen. Remaining time lives in secondsLeft,
 * which the ticking timer, onPause and onResume all adjust.
 */
package ru.caltevan.caltevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.support.percent.PercentRelativeLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrialActivity extends BaseActivity implements View.OnClickListener {
    private Session session;

    /* Элементы управления интерфейса */
    private TextView questionView;

    private ImageView questionImage;

    private Button submitButton;

    private Button nextButton;
    private Button prevButton;
    private Button skipButton;

    private ArrayList<RadioButton> answerButtons;
    private RadioGroup answerGroup;

    private LinearLayout resultPanel;
    private PercentRelativeLayout imageContainer;

    private TextView startTimeView;
    private TextView timeLeftView;
    private TextView progressView;

    /* Прочее */
    private CountDownTimer countDownTimer;
    /**
     * Remaining test time in seconds; the test limit is kept here, not in the timer's own
     * duration.
     */
    private long secondsLeft;

    /**
     * Set when the activity object is created and logged as the training start in
     * showResultDialog.
     */
    private final Date startedAt = new Date();
    /**
     * Set on each pause; onResume deducts the time since then from secondsLeft.
     */
    private Date pausedAt;

    private void showNextQuestion() {
        // After the last answer a training ends with the score dialog and a test with finishExam;
        // otherwise the session moves on and the new question is drawn.
        if (session.isFinished()) {
            if (session.lesson != null) {
                showResultDialog();
            } else {
                finishExam();
            }
        } else {
            session.nextQuestion();
            showQuestion();
        }
    }

    private void onImageClick(View view) {
        openImage();
    }

    private void clearSelection() {
        answerGroup.clearCheck();
    }

    private void startTimer() {
        // Trainings have no config and so never get a timer.
        if (this.session.config == null) {
            return;
        }

        // Cancels any running timer first, so a second call, such as onResume after startSession,
        // does not leave two timers each taking a second off per tick.
        stopTimer();

        // Runs 360000 seconds with one tick per second and only drives updateTimer, which ends the
        // test when secondsLeft reaches zero, so onFinish is left empty.
        countDownTimer = new CountDownTimer(360000 * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateTimer();
            }

            @Override
            public void onFinish() {

            }
        };

        countDownTimer.start();
    }

    private JSONObject saveResults() {
        // The report is built on every call, but state saving, appending the result and creating
        // duties from it happen only while session.isSaved() is false.
        JSONObject json = AppPrefs.buildReport(this, session);
        if (!session.isSaved()) {
            AppPrefs.saveSessionState(this, this.session);
            JSONArray data = AppPrefs.appendResult(this, json);
            DutyManager.createDutiesFromResult(this, data, json);
        }
        return json;
    }

    private void finishExam() {
        stopTimer();
        session.endTime = new Date();
        JSONObject json = saveResults();

        // All themes open when a final test ends with getState() equal to 2; the finalExamDebug
        // preference forces this.
        boolean openAllThemes = (session.config.isFinal && session.getState() == 2);
        if (AppUtils.getPrefs(this).getBoolean("finalExamDebug", false)) {
            openAllThemes = true;
        }

        // Показать результат
        Intent intent = new Intent(getApplicationContext(), ResultsViewerActivity.class);
        intent.putExtra("result", json.toString());

        // The results screen is asked to check duties only when themes are not being opened and
        // some duties are still pending.
        if (!openAllThemes) {
            ArrayList<Answer> results = DutyManager.getPendingDuties(this);
            if (!results.isEmpty()) {
                intent.putExtra("checkDuties", true);
            }
        }
        startActivity(intent);

        // The lecture viewer starts after the results screen, so it lands on top, and it shows the
        // last entry of the available theme list.
        if (openAllThemes) {
            QuestionBank bank = this.session.bank;
            ArrayList<Lesson> allThemes = bank.getAvailableThemes(this);
            AppBootstrap.lection = allThemes.get(allThemes.size() - 1);

            Intent intent2 = new Intent(getApplicationContext(), LectionsViewerActivity.class);
            startActivity(intent2);
        }

        finish();
    }

    private void stopTimer() {
        if (countDownTimer == null) {
            return;
        }

        countDownTimer.cancel();
        countDownTimer = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the AnswerStatusActivity started on submit in a training; any result
        // other than RESULT_OK leaves the same question on screen.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                showNextQuestion();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving a test early stops the clock, marks the session interrupted and saves it;
        // leaving a training saves nothing.
        if (session.config != null) {
            // Экзамен остановлен
            stopTimer();
            session.interrupted = true;
            session.endTime = new Date();
            saveResults();
        }

        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.submit) {
            // Если не выбран вариант ответа
            int answerIndex = getSelectedIndex();
            if (answerIndex < 0) {
                return;
            }

            session.selectAnswer(answerIndex);

            if (session.lesson != null) {
                // Тренировка. Показать результат пользователю
                Intent intent = new Intent(this, AnswerStatusActivity.class);
                startActivityForResult(intent, 1);
            } else {
                // Экзамен. Продолжить.
                showNextQuestion();
            }
        } else if (id == R.id.next) {
            // Picks the last correct answer of the current question, or index 0 if none is
            // correct, and submits it without the answer status screen.
            int index = 0;
            for (PendingItem answer : this.session.getCurrentQuestion().answers) {
                if (answer.correct) {
                    index = this.session.getCurrentQuestion().answers.indexOf(answer);
                }
            }

            session.selectAnswer(index);
            showNextQuestion();
        } else if (id == R.id.prev) {
            // Repeats the correct-answer click until the session is finished; the last click's
            // showNextQuestion then shows the dialog or ends the test.
            while (!session.isFinished()) {
                this.onClick(this.nextButton);
            }
        } else if (id == R.id.skip) {
            // Works like next but picks the last wrong answer, or index 0 if every answer is
            // correct.
            int index = 0;
            for (PendingItem answer : this.session.getCurrentQuestion().answers) {
                if (!answer.correct) {
                    index = this.session.getCurrentQuestion().answers.indexOf(answer);
                }
            }

            session.selectAnswer(index);
            showNextQuestion();
        }
    }

    private void showQuestion() {
        Question question = session.getCurrentQuestion();
        clearSelection();

        questionView.setText(question.text);

        // Progress reads answered over total, for example 4/20.
        String answered = session.getAnsweredCount() + "/" + session.questions.size();
        progressView.setText(answered);

        Bitmap image = session.loadImage(question);
        questionImage.setImageBitmap(image);
        // The image area is hidden when loadImage returns no bitmap.
        imageContainer.setVisibility(image == null ? View.GONE : View.VISIBLE);

        // Only five radio buttons exist: a question with 3 answers shows buttons 1 to 3 and hides
        // and clears 4 and 5. Button index equals answer index, which getSelectedIndex relies on.
        for (int i = 0; i < 5; i++) {
            RadioButton button = answerButtons.get(i);

            if (i < question.answers.size()) {
                button.setVisibility(View.VISIBLE);
                PendingItem answer = question.answers.get(i);
                button.setText((i + 1) + ". " + answer.name);
            } else {
                button.setVisibility(View.GONE);
                button.setText("");
            }
        }
    }

    /**
     * Returns the position of the checked button, which is also the answer index, or -1 when none
     * is checked.
     */
    private int getSelectedIndex() {
        for (RadioButton radio : answerButtons) {
            if (radio.isChecked()) {
                return answerButtons.indexOf(radio);
            }
        }

        return -1;
    }

    private void startSession() {
        if (this.session.lesson != null) {
            // Тренировка
            resultPanel.setVisibility(View.GONE);
        } else {
            session.startTime = new Date();
            // The limit is in minutes, so a 30-minute test starts at 1800 seconds; updateTimer
            // then takes one second off at once, showing 00:29:59.
            secondsLeft = session.config.timeLimit * 60;

            DateFormat format = new SimpleDateFormat("HH:mm", Locale.ROOT);
            String time = "Начало зачёта: " + format.format(session.startTime);

            startTimeView.setText(time);
            updateTimer();
            startTimer();
        }
    }

    private void updateTimer() {
        secondsLeft--;
        // Clamped at zero because onResume can subtract more seconds than are left.
        if (secondsLeft < 0) {
            secondsLeft = 0;
        }

        // Splits seconds into hours, minutes and seconds, so 3725 becomes 01:02:05.
        String timeLeft = "Осталось: %02d:%02d:%02d";
        timeLeft = String.format(Locale.ROOT, timeLeft,
                secondsLeft / 3600,
                (secondsLeft / 60) % 60,
                secondsLeft % 60);

        timeLeftView.setText(timeLeft);
        if (secondsLeft == 0) {
            finishExam();
        }
    }

    private void showResultDialog() {
        int lesson = session.lesson.number;
        // Stores the lesson number as the current level before scoring.
        AppPrefs.setCurrentLevel(this, lesson);

        int successLimit = session.questions.size();
        int successCount = session.countCorrect();
        // completeDuty gets the number of wrong answers, and its result picks the logged action
        // type and the debug toast.
        boolean success = DutyManager.completeDuty(this, lesson, successLimit - successCount);

        Date finishedAt = new Date();
        int failed = session.questions.size() - successCount;
        String message = "Всего вопросов: " + session.questions.size() + "\n";
        message += "Верных ответов: " + successCount + "\n";
        // Integer percent, truncated: 7 correct of 9 gives 77.7, shown as 77%.
        int percent = (int) ((double) successCount * 100. / session.questions.size());
        message += percent + "%";

        String actionType = success ? "duty_completed" : "training_completed";
        AppPrefs.logActivity(this, startedAt, finishedAt, actionType, lesson, session.questions.size(), failed, session.skipped);
        if (success) {
            AppUtils.showDebugToast(this, "Сдан долг по теме: " + lesson);
        }

        // The dialog cannot be cancelled, so its only way out is the close button, which finishes
        // the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Вопросов больше нет!")
                .setMessage(message)
                .setPositiveButton("Закрыть", this::closeResult)
                .setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void closeResult(DialogInterface dialog, int id) {
        finish();
    }

    public void openImage() {
        Intent intent = new Intent(getApplicationContext(), ImageActivity.class);
        // The current question's bitmap travels to ImageActivity as an intent extra.
        intent.putExtra("image", session.loadImage(session.getCurrentQuestion()));
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The clock stops while the activity is paused, and onResume charges the time elapsed
        // instead.
        pausedAt = new Date();
        stopTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTimer();

        // pausedAt is null until the first pause, so the first resume takes nothing off.
        if (pausedAt != null) {
            long seconds = AppUtils.secondsBetween(new Date(), pausedAt);
            secondsLeft -= seconds;
        }
    }

    @Override
    void setupContent() {
        setContentView(R.layout.trial);

        // The session must already be in AppBootstrap.session, as ThemeSelectActivity sets it
        // before this activity opens.
        this.session = AppBootstrap.session;

        questionView = findViewById(R.id.questionText);

        startTimeView = findViewById(R.id.startTimeText);
        timeLeftView = findViewById(R.id.timeLeftText);
        progressView = findViewById(R.id.progressText);

        questionImage = findViewById(R.id.questionImage);

        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(this);

        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        prevButton = findViewById(R.id.prev);
        prevButton.setOnClickListener(this);

        skipButton = findViewById(R.id.skip);
        skipButton.setOnClickListener(this);

        // The order matches answer indexes, so answer1 is index 0.
        answerButtons = new ArrayList<>();
        answerButtons.add(findViewById(R.id.answer1));
        answerButtons.add(findViewById(R.id.answer2));
        answerButtons.add(findViewById(R.id.answer3));
        answerButtons.add(findViewById(R.id.answer4));
        answerButtons.add(findViewById(R.id.answer5));

        answerGroup = findViewById(R.id.answerGroup);
        resultPanel = findViewById(R.id.resultPanel);

        imageContainer = findViewById(R.id.imageContainer);

        if (AppUtils.isDebugBuild()) {
            LinearLayout debugPanel = findViewById(R.id.debugPanel);
            debugPanel.setVisibility(View.VISIBLE);
        }

        questionImage.setOnClickListener(view -> onImageClick(view));

        // startSession runs before showQuestion so a test's start time and clock are set when the
        // first question appears.
        startSession();
        showQuestion();
    }
}
