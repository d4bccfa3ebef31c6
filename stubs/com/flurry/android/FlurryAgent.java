/* Stand-in for the Flurry analytics SDK, which no registry here serves: it logs the sessions. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	/**
	 * Only logs and ignores apiKey, unlike Flurry, which starts an analytics session.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "session started: " + context);
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "session ended: " + context);
	}
}
