/*
 * One queued request for EventHandler, told apart only by its numeric code.
 */
package com.caldetia.smacktalkfree;

public class STEvent {
	public final int code;

	public STEvent(int code) {
		this.code = code;
	}
}
