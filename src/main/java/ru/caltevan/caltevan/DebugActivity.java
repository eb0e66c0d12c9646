package ru.caltevan.caltevan;

import android.widget.TextView;

public class DebugActivity extends BaseActivity {

	@Override
	void setupContent() {
		// This shows the string passed in the "debugText" intent extra.
		setContentView(AppResources.Layout2.debugLayout);
		((TextView) findViewById(AppResources.Id.debugText)).setText(
				this.getIntent().getStringExtra("debugText")
		);
	}

}
