/*
 * Shows an intro for the session stored in AppBootstrap.session and, when the start button is
 * tapped, opens TrialActivity and finishes itself.
 */
package ru.caltevan.caltevan;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TrialInfoActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        // TrialActivity takes the same session from AppBootstrap.session, so the intent carries
        // nothing.
        Intent intent = new Intent(getApplicationContext(), TrialActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    void setupContent() {
        setContentView(R.layout.trial_info);

        TextView infoText = findViewById(R.id.infoText);
        Button trialStart = findViewById(R.id.start);
        trialStart.setOnClickListener(this);

        Session session = AppBootstrap.session;

        /* Описание экзамена/тренировки */
        String text;
        // A config marks a test and gives its number, question count and limit in minutes;
        // otherwise the session is a training, where a lesson number of 0 or below means work on
        // mistakes.
        if (session.config != null) {
            text = "Начинаем зачёт - допуск к новому занятию № " + session.config.number + "\n\n";
            text += "Количество задач для допуска - " + session.questions.size() + "\n\n";
            text += "Время на выполнение - " + session.config.timeLimit + " минут";
        } else {
            // Тренировка
            if (session.lesson.number > 0) {
                text = "Начинаем решение задач по теме № " + session.lesson.number + "\n\n";
                text += "Количество задач для тренировки по этой теме - " + session.questions.size();
            } else {
                text = "Начинаем работу над ошибками" + "\n\n";
                text += "Количество задач для тренировки - " + session.questions.size();
            }
        }

        infoText.setText(text);
    }
}
