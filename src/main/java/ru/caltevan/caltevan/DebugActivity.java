/*
 * Shows the text passed in the launching intent's "debugText" extra in a single text view.
 */
package ru.caltevan.caltevan;

import android.widget.TextView;

public class DebugActivity extends BaseActivity {

	@Override
	void setupContent() {
		setContentView(R.layout.debug_layout);
		((TextView) findViewById(R.id.debugText)).setText(
				this.getIntent().getStringExtra("debugText")
		);
	}

}
