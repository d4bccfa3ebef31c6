/*
 * Draws the character, its mouth and a bottom row of six buttons on a SurfaceView from its own
 * thread. The thread starts with the surface and decodes the bitmaps, reading character.look, so
 * setCharacter must come first. It then calls activity.animationReady() and draws a frame every 50
 * ms. Other threads queue mouth openings through addMeterValue, one taken per frame, and set the
 * button state that each frame reads. Drawing and getButtonHit share buttonRect.
 */
package com.caldetia.smacktalkfree;

import android.content.Context;
import android.graphics.*;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.ConcurrentLinkedQueue;

/** The character, whose mouth follows the repeater's sound, over the button panel. */
public class Animation extends SurfaceView implements SurfaceHolder.Callback {
	// Greetings 1 to 5, record-now.
	private static final int[] BUTTONS = { 1, 2, 3, 4, 5, 7 };
	// By Character.look.
	private static final int[] LOOKS = { R.drawable.guinea_pig };
	/**
	 * drawFrame picks these by index: 0 mouth, 1 button, 2 active, 3 record. The look bitmap goes
	 * after them, at ART.length.
	 */
	private static final int[] ART = { R.drawable.mouth, R.drawable.button, R.drawable.button_active, R.drawable.button_record };

	private final SmackTalkFree activity;
	private final AnimationThread thread = new AnimationThread();
	private final String[] labels = getResources().getStringArray(R.array.button_labels);
	/**
	 * Indexed by button id from BUTTONS (1 to 7), hence eight entries. A frame draws record mode
	 * over active over plain.
	 */
	private final boolean[] active = new boolean[8], recordMode = new boolean[8];
	private volatile boolean controlsShown = true;

	public Animation(Context context, SmackTalkFree activity) {
		super(context);
		this.activity = activity;
		getHolder().addCallback(this);
	}

	public AnimationThread getThread() {
		return thread;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		thread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.end();
	}

	public void cleanup() {
		thread.end();
	}

	public void activeButton(int index, boolean onOff) {
		active[index] = onOff;
	}

	public void recordModeButton(int index, boolean onOff) {
		recordMode[index] = onOff;
	}

	public void controlsHideShow() {
		controlsShown = !controlsShown;
	}

	/**
	 * Returns the button id, not the slot. On a 600-wide view the slots are 100 wide, so x = 550
	 * gives slot 5, id 7. It returns 0 for no hit or when the controls are hidden.
	 */
	public int getButtonHit(int x, int y) {
		for (int slot = 0; controlsShown && slot < BUTTONS.length; slot++)
			if (buttonRect(slot).contains(x, y))
				return BUTTONS[slot];
		return 0;
	}

	private Rect buttonRect(int slot) {
		int w = getWidth() / BUTTONS.length, h = getHeight();
		// The bottom eighth of the height, inset 2 px: a height of 800 gives y 700 to 798, and
		// slot 0 of width 600 spans x 2 to 98.
		return new Rect(slot * w + 2, h * 7 / 8, (slot + 1) * w - 2, h - 2);
	}

	public class AnimationThread extends Thread {
		private final ConcurrentLinkedQueue<Float> mouthQueue = new ConcurrentLinkedQueue<Float>();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Bitmap[] art = new Bitmap[ART.length + 1];
		private volatile boolean running = true;
		private volatile Character character;

		@Override
		public void run() {
			for (int i = 0; i < ART.length; i++)
				art[i] = BitmapFactory.decodeResource(getResources(), ART[i]);
			art[ART.length] = BitmapFactory.decodeResource(getResources(), LOOKS[character.look]);
			activity.animationReady();
			while (running) {
				Canvas canvas = getHolder().lockCanvas();
				if (canvas != null) {
					drawFrame(canvas);
					getHolder().unlockCanvasAndPost(canvas);
				}
				try {
					// 50 ms a frame is one Repeater chunk, so one meter value per frame keeps the
					// mouth in step with the sound.
					sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/**
		 * Clearing running and interrupting wakes the sleep, and join then waits, so no frame is
		 * drawn after surfaceDestroyed returns.
		 */
		void end() {
			running = false;
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public void setCharacter(Character character) {
			this.character = character;
		}

		public void addMeterValue(float value, float max) {
			mouthQueue.add(value / max);
		}

		public void animationQueueFlush() {
			mouthQueue.clear();
		}

		void drawFrame(Canvas canvas) {
			Float opening = mouthQueue.poll();
			// The character square is two thirds of the shorter side, centred and a tenth down:
			// 600 by 800 gives size 400, left 100, top 80.
			int w = getWidth(), size = Math.min(w, getHeight()) * 2 / 3, left = (w - size) / 2, top = getHeight() / 10;
			canvas.drawColor(Color.rgb(150, 200, 240));
			canvas.drawBitmap(art[ART.length], null, new Rect(left, top, left + size, top + size), null);
			if (opening != null && opening > 0) {
				// The mouth centre sits 70% down the character, with half-height size times
				// opening over 6, at least 1: size 400 and opening 0.5 give 33.
				int y = top + size * 7 / 10, open = Math.max(1, (int) (size * opening / 6));
				canvas.drawBitmap(art[0], null, new Rect(w / 2 - size / 3, y - open, w / 2 + size / 3, y + open), null);
			}
			paint.setTextAlign(Paint.Align.CENTER);
			for (int slot = 0; controlsShown && slot < BUTTONS.length; slot++) {
				int id = BUTTONS[slot];
				Rect rect = buttonRect(slot);
				canvas.drawBitmap(art[recordMode[id] ? 3 : active[id] ? 2 : 1], null, rect, null);
				paint.setTextSize(rect.height() / 3f);
				canvas.drawText(labels[slot], rect.centerX(), rect.centerY() + rect.height() / 8f, paint);
			}
		}
	}
}
