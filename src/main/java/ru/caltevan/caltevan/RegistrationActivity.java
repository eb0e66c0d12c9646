package ru.caltevan.caltevan;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import appresources.LayoutIds;
import appresources.ViewIds;

public class RegistrationActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener, ApiClient.ApiCallback {
	
	private EditText surnameField;
	private EditText nameField;
	private EditText cityField;
	private EditText schoolField;
	private EditText emailField;
	private EditText emailConfirmField;
	private EditText phoneField;
	
	private Button submitButton;
	private Button continueButton;
	private Button cancelButton;
	
	@Override
	void setupContent() {
		setContentView(LayoutIds.activity_registration);
		
		submitButton = findViewById(ViewIds.button_submit);
		submitButton.setOnClickListener(this);
		
		continueButton = findViewById(ViewIds.button_continue);
		continueButton.setOnClickListener(this);
		
		AppSettings.isExtendedMode(this);
		continueButton.setVisibility(View.GONE);
		
		cancelButton = findViewById(ViewIds.button_cancel);
		cancelButton.setOnClickListener(this);
		
		surnameField = findViewById(ViewIds.edit_surname);
		nameField = findViewById(ViewIds.edit_name);
		cityField = findViewById(ViewIds.edit_city);
		schoolField = findViewById(ViewIds.edit_school);
		emailField = findViewById(ViewIds.edit_email);
		emailConfirmField = findViewById(ViewIds.edit_email_confirm);
		phoneField = findViewById(ViewIds.edit_phone);
	}
	
	@Override
	public void onError(int code, int error) {
		hideProgress();
		
		String title = "Ошибка";
		String message = "Ваша заявка не была отправлена. Пожалуйста, проверьте Ваше интернет-подключение и попробуйте ещё раз.";
		
		Dialogs.showMessage(this, title, message);
	}
	
	@Override
	public void onSuccess(int code, JSONObject data) {
		hideProgress();
		
		// Code 1 means credentials will come by e-mail. Closing that dialog finishes this screen
		// through onClick(DialogInterface, int). Code 2 carries login and password directly. Any
		// other code only hides the progress indicator.
		if (code == 1) {
			String title = "Заявка успешно отправлена!";
			String message = "На указанный e-mail придет письмо с данными для входа в систему. Это займет некоторое время, но уже сейчас Вы можете пройти два первых занятия. Для этого воспользуйтесь пунктами меню \"Лекции\" и \"Тренировка\".";
			
			Dialogs.showMessageWithListener(this, title, message, this);
		}
		
		if (code == 2) {
			try {
				JSONObject usr = data.getJSONObject("data");
				
				String login = usr.getString("login");
				String password = usr.getString("password");
				
				// Credentials are put in the shared container before LoginActivity starts, so that
				// screen can read them.
				AppContainer.getContainer().credentials = new Credentials(login, password);
				
				startActivity(new Intent(getApplicationContext(), LoginActivity.class));
				finish();
				
			} catch (JSONException e) {
				// A malformed code-2 payload keeps the user here and shows no message.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		// Cancel closes the screen without any validation.
		if (id == ViewIds.button_cancel) {
			finish();
			return;
		}
		
		// Checks run in order: matching emails, then a non-empty school, then form.isValid(). The
		// first failure shows its message and returns, so nothing is sent. Emails are compared
		// with String.equals, so case and surrounding spaces must match exactly.
		if (!emailField.getText().toString().equals(emailConfirmField.getText().toString())) {
			String title = "Ошибка";
			String message = "Email-адреса должны совпадать";
			
			Dialogs.showMessage(this, title, message);
			return;
		}
		
		// An empty school is rejected before the form is built. The message tells the user to type
		// a word meaning "none" instead of leaving it blank.
		if (schoolField.getText().toString().isEmpty()) {
			String title = "Ошибка";
			String message = "Введите название Вашей автошколы или слово \"нет\"";
			
			Dialogs.showMessage(this, title, message);
			return;
		}
		
		RegistrationForm form = new RegistrationForm(
				surnameField.getText().toString(),
				nameField.getText().toString(),
				cityField.getText().toString(),
				schoolField.getText().toString(),
				emailField.getText().toString(),
				phoneField.getText().toString()
		);
		
		if (!form.isValid()) {
			String title = "Ошибка";
			String message = "Пожалуйста, заполните все обязательные поля и проверьте корректность email-адреса";
			
			Dialogs.showMessage(this, title, message);
			return;
		}
		
		// Continue makes no network call. The validated form goes through the container to
		// ConfirmActivity.
		if (id == ViewIds.button_continue) {
			AppContainer.getContainer().registrationForm = form;
			
			startActivity(new Intent(getApplicationContext(), ConfirmActivity.class));
			finish();
			
		} else if (id == ViewIds.button_submit) {
			// showProgress is undone by hideProgress in both onError and onSuccess.
			showProgress();
			ApiClient.sendProfile(2, form, this);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		finish();
	}
}
