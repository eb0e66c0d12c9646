/*
 * Lets the user choose between the basic and the extended course, or open a web page comparing
 * them. A click on the basic or extended button opens a confirmation dialog that names the course
 * and warns that changing it later needs a reinstall. Only the dialog's confirm button calls
 * applyMode, which stores the choice through AppPrefs and replaces this screen with StartActivity.
 * The compare button, and the dialog's neutral button, open the comparison page in a browser.
 */
package ru.caltevan.caltevan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import android.support.v7.app.AppCompatActivity;

public class ModeSelectActivity extends AppCompatActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_mode_select);
	}
	
	/**
	 * Any id other than the two course buttons stores nothing, but StartActivity is still opened.
	 */
	private void applyMode(int idButton) {
		if (idButton == R.id.button_basic_course)
			AppPrefs.setMode(this, false);
		else if (idButton == R.id.button_extended_course)
			AppPrefs.setMode(this, true);
		
		startActivity(new Intent(getApplicationContext(), StartActivity.class));
		// Finishing removes this screen from the back stack, so Back from StartActivity does not
		// return to the course choice.
		finish();
	}
	
	private void openComparisonPage()
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://driving-course.example/pdd-onlayn/bazovyy-i-rasshirennyy-kurs/")));
	}
	
	@Override
	public void onClick(View view) {
		int idButton = view.getId();

		if (idButton == R.id.button_compare_courses) {
			openComparisonPage();
		} else {
			// Any button other than the basic one is named as the extended course in the message;
			// for example, the extended button gives "расширенный".
			String modeName = "базовый";
			if (idButton != R.id.button_basic_course)
				modeName = "расширенный";

			String message = "Пожалуйста, убедитесь в том, что Вы выбрали правильный курс: "+modeName+". Сейчас приложение начнёт скачивать необходимые файлы. Для смены курса потребуется переустановка приложения.";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Внимание!");
			builder.setMessage(message)
					.setPositiveButton("Подтвердить выбор", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// The course is stored only here. Cancelling leaves the preference
							// untouched and keeps this screen open.
							applyMode(idButton);
						}
					})
					.setNeutralButton("Просмотреть различия", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							openComparisonPage();
						}
					})
					.setNegativeButton("Выбрать другой курс", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					})
					.setCancelable(false)
					.create()
					.show();
		}
	}
}
