/*
 * Holds one character's fixed name, pitch and tempo factors and look, the index into Animation's
 * LOOKS.
 */
package com.caldetia.smacktalkfree;

public class Character {
	public final String name;
	public final float pitch, tempo;
	public final int look;

	public Character(String name, float pitch, float tempo, int look) {
		this.name = name;
		this.pitch = pitch;
		this.tempo = tempo;
		this.look = look;
	}
}
