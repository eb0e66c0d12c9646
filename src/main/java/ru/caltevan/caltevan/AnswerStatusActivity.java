/*
 * Shows the result of the current answer from the shared session: the verdict, a short comment and
 * the score. The contact button works in two stages. The first click requests the detailed comment
 * through Api.submitAnswer, and the reply replaces the short comment with formatted HTML and
 * relabels both buttons. After that, a click warns about the daily question limit and then opens
 * ContactWithTeacherActivity. OK returns RESULT_OK and Back returns RESULT_CANCELED.
 */
package ru.caltevan.caltevan;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerStatusActivity extends BaseActivity implements View.OnClickListener, AppUtils.LinkClickMethod.UrlClickListener {

	private TextView resultView;
	private TextView commentView;
	private TextView scoreView;
	private Button contactTeacherButton;
	private Button okButton;

	private Session session;

	/**
	 * Chooses which stage the contact button is in; it is set only after a detailed comment has
	 * been shown.
	 */
	private boolean commentLoaded = false;

	private void finishWithResult(final int result)
	{
		setResult(result, new Intent());
		finish();
	}


	/**
	 * The signature matches a dialog click listener, so it can be passed to AppUtils.showDialog as
	 * a method reference.
	 */
	private void startContactTeacher(DialogInterface dialog, int id) {
		Intent intent = new Intent(this, ContactWithTeacherActivity.class);
		startActivity(intent);
	}

	// Картинка из data-URI в HTML комментария
	private Drawable decodeDataImage(final String htmlImageData) {
		// Strips the data-URI header so only the base64 payload is decoded; the greedy pattern
		// removes everything up to the last ";base64,".
		String base64Data = htmlImageData.replaceFirst("^data:image/.*;base64,", "");
		byte[] decodedString = Base64.decode(base64Data, Base64.DEFAULT);
		Bitmap b = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		// Bitmap pixels are scaled by screen density so images keep their size in dp, e.g. a 100
		// px wide image on a density 2.0 screen gets bounds 200 px wide.
		float density = this.getResources().getDisplayMetrics().density;
		int imgWidth = (int)(b.getWidth() * density);
		int imgHeight = (int)(b.getHeight() * density);

		Drawable d = new BitmapDrawable(this.getResources(), b);
		d.setBounds(0, 0, imgWidth, imgHeight);
		return d;
	}


	@Override
	void setupContent() {
		setContentView(R.layout.answer_status_layout);

		resultView = findViewById(R.id.resultText);
		commentView = findViewById(R.id.commentText);
		scoreView = findViewById(R.id.scoreText);
		session = AppBootstrap.session;

		contactTeacherButton = findViewById(R.id.contactButton);
		contactTeacherButton.setOnClickListener(this);
		okButton = findViewById(R.id.okButton);
		okButton.setOnClickListener(this);

		// Guests cannot contact the teacher, so the button is hidden for them.
		if (!AuthPrefs.isLoggedIn(this))
		{
			contactTeacherButton.setVisibility(View.GONE);
		}

		// Результаты
		if (session.getCurrentAnswer().result == 1) {
			// Правильно
			resultView.setTextColor(Color.rgb(0x2b, 0x67, 0x11));
			resultView.setText("ВЕРНО");

			// Кнопка связи с преподавателем не нужна
			contactTeacherButton.setVisibility(View.GONE);

		} else {
			// Неправильно
			resultView.setTextColor(Color.RED);
			resultView.setText("ОШИБКА");
		}
		commentView.setText(session.getCurrentAnswer().comment);

		// баллы
		String pointsText = "";
		// The percentage uses integer arithmetic and is truncated: a score of 7 of 9 gives 700 / 9
		// = 77%.
		pointsText += session.getScore()
				+ " из " + session.getMaxScore()
				+ " ("+ (session.getScore() * 100 / session.getMaxScore()) + "%)";
		scoreView.setText(pointsText);
	}

	// ссылки в форматированном комментарии
	@Override
	public boolean onUrlClick(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
		return true;
	}

	@Override
	public void onError(int requestId, int errorCode) {
		// Не удалось получить комментарий
		hideProgress();
		AppUtils.showMessage(this, "Ошибка", "Не удалось получить подробный комментарий");
	}

	@Override
	public void onSuccess(int requestId, JSONObject resp) {
		hideProgress();
		// Вывод текста
		String commentText;
		try {
			// A reply without data.comment fails with an unchecked exception, not with an error
			// message.
			commentText = resp.getJSONObject("data").getString("comment");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		// Images in the HTML are resolved by decodeDataImage, which decodes data-URI sources.
		Spanned comment = Html.fromHtml(commentText, this::decodeDataImage, null);
		commentView.setText(comment);
		// The custom movement method sends link taps to onUrlClick, which opens them with an
		// ACTION_VIEW intent.
		commentView.setMovementMethod(new AppUtils.LinkClickMethod(this));
		commentView.setLinksClickable(true);
		commentLoaded = true;
		contactTeacherButton.setText("Связаться с преподавателем");
		okButton.setText("Понятно");
	}

	// нажатие "назад"
	@Override
	public void onBackPressed() {
		finishWithResult(RESULT_CANCELED);
	}

	//обработка нажатий
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// продолжить/понятно
		if (viewId == R.id.okButton) {
			finishWithResult(RESULT_OK);
		}
		//связаться с преподавателем
		else if (viewId == R.id.contactButton) {
			if (commentLoaded)
			{
				// уже получали комментарий - предупреждаем пользователя перед связью с преподавателем
				// Диалог
				AppUtils.showDialog(this, "Внимание!",
						"Вы можете задать преподавателю не более трех вопросов в сутки",
						this::startContactTeacher,
						false);
			}
			else {
				showProgress();
				AnswerRecord ar = session.getCurrentAnswer();
				// The request id is built as lesson-ticket-question-answer, and the reply arrives
				// in onSuccess or onError, which hide the progress again.
				Api.submitAnswer(1, session.lesson.number + "-" + ar.ticket + "-" + ar.question + "-" + ar.answer, this);
			}
		}
	}
}
