/*
 * First-run screen that shows a welcome text and, through its single button, moves on to the main
 * menu.
 */
package ru.caltevan.caltevan;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

	private Button continueButton;
	private TextView messageView;

	/**
	 * Sets the layout, registers this activity as the button's click listener and fills in the
	 * message.
	 */
	@Override
	void setupContent() {

		setContentView(R.layout.activity_welcome);

		continueButton = findViewById(R.id.continue_button);
		continueButton.setOnClickListener(this);

		messageView = findViewById(R.id.welcome_text);

		String msg;

		// Test builds say that two trainings are open and that testing needs registration. Other
		// builds say the first two lessons are open and the rest need the login and password sent
		// by the driving school.
		if (AppUtils.isTestBuild()) {
			msg = "Вы установили приложение для тестирования Ваших знаний Правил дорожного движения."
					+ " Сейчас Вам доступны две тренировки для повторения теории и подготовки к тесту."
					+ " Для перехода к ним нажмите кнопку Тренировка в меню приложения."
					+ " Пояснения к тренировкам можно прочитать, нажав кнопку Лекции в том же меню.\n\n\n"

					+ "Прохождение тестирования станет доступно после того как Вы пройдете регистрацию."
					+ " Для этого выберите в меню пункт Регистрация программы и следуйте подсказкам на экране."
					+ "\n\n\n"

					+ "Желаем успехов!";
		}
		else {
			msg = "Вы установили обучающую программу Штурвал."
					+ " Сейчас Вам доступны первые два занятия."
					+ " Для перехода к ним нажмите кнопку \"Лекции\" в меню программы."
					+ " После прочтения лекции выберите в меню пункт \"Тренировка\"."
					+ "\n\n\n"

					+ "Дальнейшие занятия станут доступны после того как Вы введете логин и пароль, отправленные Вашей автошколой по электронной почте."
					+ " Для этого выберите в меню программы кнопку \"Вход на новом устройстве\"."
					+ "\n\n\n"

					+ "Желаем успехов!";
		}

		messageView.setText(msg);
	}

	/**
	 * Finishing after starting the menu removes this screen from the back stack, so Back from the
	 * menu does not return here.
	 */
	@Override
	public void onClick(View view) {
		startActivity(new Intent(getApplicationContext(), MainMenuActivity.class));
		finish();
	}

}
