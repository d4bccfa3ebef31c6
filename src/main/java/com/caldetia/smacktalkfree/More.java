/*
 * Info's screen showing more_text, which is set before onCreate reads it.
 */
package com.caldetia.smacktalkfree;

/** The screen that moreButton() opens. */
public class More extends Info {
	public More() {
		text = R.string.more_text;
	}
}
