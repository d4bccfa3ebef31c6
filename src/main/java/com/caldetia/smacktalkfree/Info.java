/*
 * Shows a plain TextView holding the string resource in text; subclasses set text in their
 * constructor, before onCreate reads it.
 */
package com.caldetia.smacktalkfree;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The screen that infoButton() opens. */
public class Info extends Activity {
	protected int text = R.string.info_text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText(text);
		setContentView(view);
	}
}
