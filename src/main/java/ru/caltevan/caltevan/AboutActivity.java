/*
 * Builds the about screen text from the app title, a suffix added only on test builds, the version
 * line and the installed data file descriptions from VersionHistory.
 */
package ru.caltevan.caltevan;

import android.widget.TextView;

public class AboutActivity extends BaseActivity {

	@Override
	void setupContent() {
		setContentView(R.layout.about_layout);
		TextView aboutText = findViewById(R.id.aboutText);

		String textStr = "";
		textStr += "\n" + "ТЕСТОВИК" + (AppUtils.isTestBuild() ? " Про" : "") + " Android";
		textStr += "\n" + "Версия приложения: 6.0.1";
		textStr += "\n\n";

		// Файлы данных
		textStr += "Установленные файлы данных:\n";
		textStr += VersionHistory.getInstance().describeVersions();

		aboutText.setText(textStr);
	}

}
