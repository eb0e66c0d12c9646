/*
 * Collects a learner's registration details, checks them, and then either submits them to the
 * server or passes them on to a confirmation screen. Clicks are checked in order: cancel, matching
 * e-mails, non-empty school, then RegistrationForm.isValid. Submit sends the form through
 * Api.sendProfile and shows a progress indicator until onSuccess or onError runs. Continue, which
 * is shown only in extended mode, stores the form on the VersionHistory singleton for
 * ConfirmActivity. A server reply with code 2 puts the returned login and password on the same
 * singleton before LoginActivity opens.
 */
package ru.caltevan.caltevan;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;


public class RegistrationActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener, Api.ApiCallback {
	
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
		setContentView(R.layout.activity_registration);
		
		submitButton = findViewById(R.id.button_submit);
		submitButton.setOnClickListener(this);
		
		continueButton = findViewById(R.id.button_continue);
		continueButton.setOnClickListener(this);
		
		// In basic mode the continue path is hidden, so only submit and cancel are reachable.
		if (!AppPrefs.isExtendedMode(this))
			continueButton.setVisibility(View.GONE);
		
		cancelButton = findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
		
		surnameField = findViewById(R.id.edit_surname);
		nameField = findViewById(R.id.edit_name);
		cityField = findViewById(R.id.edit_city);
		schoolField = findViewById(R.id.edit_school);
		emailField = findViewById(R.id.edit_email);
		emailConfirmField = findViewById(R.id.edit_email_confirm);
		phoneField = findViewById(R.id.edit_phone);
	}
	
	@Override
	public void onError(int code, int error) {
		// Each callback hides the progress indicator first, because showProgress was called before
		// the request was sent.
		hideProgress();
		
		// The same connection message is shown whatever code and error are passed in.
		String title = "Ошибка";
		String message = "Ваша заявка не была отправлена. Пожалуйста, проверьте Ваше интернет-подключение и попробуйте ещё раз.";
		
		AppUtils.showMessage(this, title, message);
	}
	
	@Override
	public void onSuccess(int code, JSONObject data) {
		hideProgress();
		
		if (code == 1) {
			String title = "Заявка успешно отправлена!";
			String message = "На указанный e-mail придет письмо с данными для входа в систему. Это займет некоторое время, но уже сейчас Вы можете пройти два первых занятия. Для этого воспользуйтесь пунктами меню \"Лекции\" и \"Тренировка\".";
			
			// This activity is the dialog's listener, so closing the success message reaches
			// onClick(DialogInterface) and finishes the screen.
			AppUtils.showMessage(this, title, message, this);
		}
		
		if (code == 2) {
			try {
				// Expects a reply shaped like {"data":{"login":…,"password":…}}. If either key is
				// missing, the exception is only logged and the screen stays open.
				JSONObject usr = data.getJSONObject("data");
				
				String login = usr.getString("login");
				String password = usr.getString("password");
				
				// LoginActivity can read the credentials from the shared VersionHistory instance,
				// so they are set before it starts.
				VersionHistory.getInstance().credentials = new StringPair(login, password);
				
				startActivity(new Intent(getApplicationContext(), LoginActivity.class));
				finish();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		// Cancel is handled before any validation, so it always closes the screen, even when the
		// fields are invalid.
		if (id == R.id.button_cancel) {
			finish();
			return;
		}
		
		if (!emailField.getText().toString().equals(emailConfirmField.getText().toString())) {
			String title = "Ошибка";
			String message = "Email-адреса должны совпадать";
			
			AppUtils.showMessage(this, title, message);
			return;
		}
		
		// The message asks users with no school to type a word instead, so empty is the only value
		// rejected here.
		if (schoolField.getText().toString().isEmpty()) {
			String title = "Ошибка";
			String message = "Введите название Вашей автошколы или слово \"нет\"";
			
			AppUtils.showMessage(this, title, message);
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
			
			AppUtils.showMessage(this, title, message);
			return;
		}
		
		// Both continue and submit reach this point only after all the checks above have passed.
		if (id == R.id.button_continue) {
			VersionHistory.getInstance().registrationForm = form;
			
			startActivity(new Intent(getApplicationContext(), ConfirmActivity.class));
			finish();
			
		} else if (id == R.id.button_submit) {
			showProgress();
			// The progress indicator stays visible until Api calls onSuccess or onError on this
			// activity.
			Api.sendProfile(2, form, this);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Only the success dialog sets this activity as its listener, so any button on it closes
		// the registration screen.
		finish();
	}
}
