/*
 * Registration confirmation screen. The donate button opens a payment page in the browser, hides
 * itself and, one minute later, reveals a retry button. Retry resends the stored registration form
 * through Api.sendProfile. A successful reply carries a login and password, which are stored in
 * VersionHistory before the login screen is opened and this one is closed.
 */
package ru.caltevan.caltevan;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmActivity extends BaseActivity implements View.OnClickListener, Api.ApiCallback {

	private Button donateButton;
	private Button closeButton;
	private Button retryButton;

	@Override
	void setupContent() {
		setContentView(R.layout.confirm_layout);

		donateButton = findViewById(R.id.donateButton);
		closeButton = findViewById(R.id.closeButton);
		retryButton = findViewById(R.id.retryButton);

		donateButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);

		// Retry stays hidden until the delayed task posted by a donate click reveals it.
		retryButton.setVisibility(View.GONE);
	}

	public void showRetryButton()
	{
		retryButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onError(int requestId, int errorCode) {
		hideProgress();
		AppUtils.showMessage(this, "Ошибка", "Ваша заявка не была отправлена. " +
				"Пожалуйста, проверьте Ваше интернет-подключение и попробуйте ещё раз.");
	}

	@Override
	public void onSuccess(int requestId, JSONObject resp) {
		hideProgress();
		// Получение логина и пароля
		try {
			JSONObject data = resp.getJSONObject("data");
			String login = data.getString("login");
			String password = data.getString("password");

			// обновляем данные для входа и открываем экран входа
			VersionHistory.getInstance().credentials = new StringPair(login, password);

			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so Back from the login screen
			// does not return here.
			finish();

		} catch (JSONException e) {
			// A malformed reply is logged and reported. Progress is already hidden and the screen
			// stays open.
			e.printStackTrace();
			AppUtils.showMessage(this, "Ошибка", "Не удалось получить данные для входа. Попробуйте ещё раз.");
		}
	}


	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Открыть страницу доната в браузере
		if (viewId == R.id.donateButton)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://donatty.com/testovik"));
			startActivity(intent);
			donateButton.setVisibility(View.GONE);

			// через минуту даём возможность проверить, прошел ли донат
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showRetryButton();
				}
			}, 60 * 1000);
		}
		else if (viewId == R.id.retryButton)
		{
			showProgress();
			// Progress stays visible until onSuccess or onError hides it.
			Api.sendProfile(1, VersionHistory.getInstance().registrationForm, this);
		}
		else if (viewId == R.id.closeButton)
		{
			finish();
		}

	}
}
