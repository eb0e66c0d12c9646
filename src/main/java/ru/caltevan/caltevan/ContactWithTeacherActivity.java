/*
 * Sends a question to the teacher. Logged-in users skip the email field, while guests must give an
 * address that matches a simple pattern. When the shared session exists, the question is linked to
 * the current answer by a lesson-ticket-question-answer id; otherwise the id is empty. The title
 * and message from the server's reply are shown in a dialog, and dismissing it closes the screen.
 */
package ru.caltevan.caltevan;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactWithTeacherActivity extends BaseActivity implements View.OnClickListener {

	private Button sendButton;
	private Button cancelButton;
	private EditText questionField;
	private EditText emailField;

	private Session session;

	private boolean hideEmail;

	private void closeOnDismiss(DialogInterface dialog, int id)
	{
		finish();
	}


	@Override
	void setupContent() {
		setContentView(R.layout.contact_layout);

		sendButton = findViewById(R.id.sendButton);
		sendButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);

		questionField = findViewById(R.id.questionField);
		emailField = findViewById(R.id.emailField);

		// Logged-in users are not asked for an email, and an empty string is sent in its place.
		hideEmail = AuthPrefs.isLoggedIn(this);
		if (hideEmail)
		{
			emailField.setVisibility(View.GONE);
		}

		session = AppBootstrap.session;
		// With no session the question is not tied to a task, so the hint stays generic.
		if (session == null) {
			questionField.setHint("Ваш вопрос");
		} else {
			questionField.setHint("Ваш вопрос об этой задаче");
		}
	}

	@Override
	public void onError(int requestId, int errorCode) {
		// обработчик ошибок
		// Диалог
		hideProgress();
		AppUtils.showMessage(this, "Ошибка", "Пожалуйста, попробуйте ещё раз или повторите запрос позднее");
	}

	@Override
	public void onSuccess(int requestId, JSONObject resp) {
		hideProgress();
		String title;
		String message;
		try {
			title = resp.getJSONObject("data").getString("title");
			// A reply missing data.title or data.message throws an unchecked exception.
			message = resp.getJSONObject("data").getString("message");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		// Dismissing the server's message closes this screen.
		// Диалог
		AppUtils.showMessage(this, title, message, this::closeOnDismiss);
	}

	//обработка нажатий
	@Override
	public void onClick(View v)
	{
		int viewId = v.getId();
		// Кнопка "Отмена"
		if (viewId == R.id.cancelButton)
		{
			finish();
		}
		else if (viewId == R.id.sendButton)
		{
			// Отправка вопроса
			String question = questionField.getText().toString();
			// Questions shorter than 10 characters are rejected before any request is made.
			if (question.length() < 10)
			{
				// Диалог
				AppUtils.showMessage(this, "Ошибка", "В вопросе должно быть более 10 символов");
				return;
			}

			// отправка вопроса куратору
			String answerId = "";
			if (session != null)
			{
				AnswerRecord ar =  session.getCurrentAnswer();
				answerId = session.lesson.number + "-" + ar.ticket +
						"-" + ar.question + "-" + ar.answer;
			}
			String email = "";
			if (!hideEmail) {
				// проверка адреса на корректность
				email = emailField.getText().toString();
				String emailRegex = "^.+@.+\\..{2,}$";
				if (!email.matches(emailRegex)) {
					AppUtils.showMessage(this, "Ошибка", "Введите корректный email");
					return;
				}
			}
			showProgress();
			Api.sendQuestion(1, answerId, question, email, this);
		}
	}

}
