/*
 * Polls the activity's eventQueue every 20 ms once startHandler has run, and calls the activity
 * method for each code. Unknown codes are dropped, and the loop ends on stopHandler or an
 * interrupt.
 */
package com.caldetia.smacktalkfree;

/** Carries out the activity's queued STEvents, off the UI thread. */
public class EventHandler implements Runnable {
	private final SmackTalkFree activity;
	private volatile boolean started, stopped;

	public EventHandler(SmackTalkFree activity) {
		this.activity = activity;
	}

	public void startHandler() {
		started = true;
	}

	public void stopHandler() {
		stopped = true;
	}

	public void run() {
		while (!stopped) {
			STEvent event = started ? activity.eventQueue.poll() : null;
			if (event == null) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
			else switch (event.code) {
			case 2010: activity.recordNowOn(); break;
			case 2011: activity.recordNowOff(); break;
			case 2030: activity.infoButton(); break;
			case 2060: activity.moreButton(); break;
			// Codes 2041 to 2045 are greetings 1 to 5, so 2043 records greeting 3.
			case 2041: case 2042: case 2043: case 2044: case 2045: activity.recordFileOn(event.code - 2040); break;
			}
		}
	}
}
