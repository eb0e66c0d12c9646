/*
 * Signs the user in with a login and password, either typed in or passed through
 * VersionHistory.credentials for automatic sign-in. login shows progress and calls Api.login with
 * tag 1, both fields and the device id; the result comes back through onSuccess or onError. On
 * success the "data" object is saved as the session and passed to backup import, then the screen
 * closes. Error codes 4, 5 and 6 get their own messages and any other code a generic one; every
 * path hides the progress.
 */
package ru.caltevan.caltevan;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity
    extends BaseActivity
    implements View.OnClickListener, Api.ApiCallback {

    private EditText loginField;
    private EditText passwordField;

    /**
     * A missing or non-object "data" field throws JSONException and shows the server-error message
     * instead of closing.
     */
    private void onLoginSuccess(JSONObject json) {
        hideProgress();
        try {
            // Сохраняем данные пользователя в настройках
            JSONObject obj = json.getJSONObject("data");
            AuthPrefs.saveSession(this, obj);
            // Импортируем резервные данные
            AppPrefs.importBackup(this, obj);
            // Информируем пользователя
            Toast.makeText(
                this,
                "Вы успешно авторизовались!",
                Toast.LENGTH_LONG
            ).show();
            // Закрываем окно логина
            finish();
        } catch (JSONException ex) {
            showError("Ошибка сервера. Пожалуйста, попробуйте позже.");
        }
    }

    private void showError(String msg) {
        hideProgress();
        AppUtils.showMessage(this, "Ошибка", msg);
    }

    private void login() {
        showProgress();
        // Запрашиваем данные пользователя
        DeviceInfo deviceInfo = new DeviceInfo();
        // Tag 1 is echoed to the callbacks, which ignore it.
        Api.login(
            1,
            loginField.getText().toString(),
            passwordField.getText().toString(),
            deviceInfo.getDeviceId(),
            this
        );
    }

    @Override
    void setupContent() {
        setContentView(R.layout.activity_login);
        // Настраиваем кнопки
        Button btn = findViewById(R.id.login_button);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.cancel_button);
        btn.setOnClickListener(this);
        // Настраиваем поля ввода данных пользователя
        loginField = findViewById(R.id.login_edit);
        passwordField = findViewById(R.id.password_edit);
        // Если переданы данные для входа - получаем логин и пароль
        if (VersionHistory.getInstance().credentials == null) return;
        String login = VersionHistory.getInstance().credentials.first;
        String password = VersionHistory.getInstance().credentials.second;
        // Credentials are cleared once read, so recreating this screen does not sign in again.
        VersionHistory.getInstance().credentials = null;
        VersionHistory.getInstance().showIntro = true;
        // Автоматически выполняем вход
        loginField.setText(login);
        passwordField.setText(password);
        login();
    }

    @Override
    public void onError(int tag, int code) {
        if (code == 4) {
            showError("Пользователь с введенными данными не найден.");
        } else if (code == 5) {
            showError(
                "Вы пытаетесь зайти в систему со слишком большого количества устройств. " +
                "Пожалуйста, свяжитесь с преподавателем."
            );
        } else if (code == 6) {
            showError(
                "Ваш профиль заблокирован. Пожалуйста, свяжитесь с преподавателем."
            );
        } else {
            showError("Пожалуйста, проверьте Ваши данные и Интернет-соединение");
        }
    }

    @Override
    public void onSuccess(int tag, JSONObject json) {
        onLoginSuccess(json);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_button) {
            finish();
        } else if (id == R.id.login_button) {
            login();
        }
    }

}
