/*
 * Robolectric tests run the whole app with a shadow microphone fed from mic and every AudioTrack
 * write collected in speaker. launch starts the activity and its surface and waits for the
 * repeater to unpause. say, touch and awaitSpeech then drive the app and wait by polling, since
 * the repeater, event handler and drawing threads run in real time. A half-second 440 Hz tone is
 * expected back an octave higher at about the same length.
 */
package com.caldetia.smacktalkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.*;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.*;
import android.widget.TextView;

import java.io.*;
import java.nio.*;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The microphone hears ten times as fast as real time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmackTalkFreeTest {
	ActivityController<SmackTalkFree> controller;
	SmackTalkFree activity;
	Animation animation;
	ByteArrayOutputStream speaker = new ByteArrayOutputStream();
	volatile ByteArrayInputStream mic = new ByteArrayInputStream(new byte[0]);

	void launch() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Sleeps a tenth of the real duration: size bytes are size/2 samples, so a
				// 2204-byte chunk waits about 5 ms instead of 50.
				LockSupport.parkNanos(size * 50_000_000L / Repeater.RATE);
				// Zeroed first, so once mic is used up the reads give silence.
				Arrays.fill(data, offset, offset + size, (byte) 0);
				mic.read(data, offset, size);
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> speaker.write(data, 0, data.length));
		controller = Robolectric.buildActivity(SmackTalkFree.class).setup();
		activity = controller.get();
		animation = (Animation) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
		// The surface callbacks are called by hand here, and surfaceCreated starts the drawing
		// thread.
		for (SurfaceHolder.Callback callback : shadowOf(animation).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(animation.getHolder());
		await(() -> !((Repeater) ReflectionHelpers.getField(activity, "repeater")).paused);
	}

	@After
	public void pause() {
		if (ReflectionHelpers.getField(activity, "animation") != null)
			controller.pause();
	}

	void say(byte[] pcm) throws Exception {
		mic = new ByteArrayInputStream(pcm);
		// Returns once the repeater has read every byte of pcm.
		await(() -> mic.available() == 0);
	}

	byte[] awaitSpeech() throws Exception {
		await(() -> speaker.size() > 0);
		// Waits until the speaker output stops growing across 300 ms, taken as the end of speech.
		for (int size = -1; size != speaker.size(); Thread.sleep(300))
			size = speaker.size();
		return speaker.toByteArray();
	}

	/** Touches a button, then lets the UI thread's clock run on. */
	void touch(int action, int button, long millis) throws Exception {
		// 6 px above the bottom lies inside the button row, whose rectangles stop 2 px short; x
		// walks right to the button's first column.
		int y = animation.getHeight() - 6, x = 0;
		while (animation.getButtonHit(x, y) != button)
			x++;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x + 5, y + 50, 0);
		event.offsetLocation(0, -50);
		activity.dispatchTouchEvent(event);
		// Lets the UI clock run, such as 1000 ms held for a long press, then waits for the event
		// queue to drain and 200 ms more for the repeater to act.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(millis));
		await(activity.eventQueue::isEmpty);
		Thread.sleep(200);
	}

	static void await(BooleanSupplier condition) throws Exception {
		for (int tries = 0; !condition.getAsBoolean(); tries++) {
			assertTrue(tries < 1000);
			Thread.sleep(10);
		}
	}

	/** The app's start (see README): it says back the WAV file -Dmic, else the tone. */
	@Test
	public void start() throws Exception {
		AudioFormat format = new AudioFormat(Repeater.RATE, 16, 1, true, false);
		String mic = System.getProperty("mic");
		launch();
		Thread[] threads = { ReflectionHelpers.getField(activity, "repeaterThread"),
				ReflectionHelpers.getField(activity, "eventHandlerThread"), animation.getThread() };
		say(mic == null ? tone() : AudioSystem.getAudioInputStream(new File(mic)).readAllBytes());
		byte[] said = awaitSpeech();
		if (mic == null)
			assertToneSaidBack(said);
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		controller.pause().stop();
		for (Thread thread : threads)
			assertEquals(Thread.State.TERMINATED, thread.getState());
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(said), format, said.length / 2), AudioFileFormat.Type.WAVE, new File("target/said.wav"));
		System.out.println("Said back: target/said.wav\nScreen: target/screen.png");
	}

	@Implements(AudioRecord.class)
	public static class NoMicrophone {
		@Implementation
		public int getState() {
			return AudioRecord.STATE_UNINITIALIZED;
		}
	}

	@Test
	@Config(shadows = NoMicrophone.class)
	public void withoutMicrophoneADialogShowsAndCancelFinishes() {
		controller = Robolectric.buildActivity(SmackTalkFree.class).setup();
		activity = controller.get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/** Half a second of 440 Hz. */
	static byte[] tone() {
		// RATE bytes are RATE/2 samples, or half a second; an amplitude of 10000 is well over
		// Repeater.THRESHOLD.
		ByteBuffer tone = ByteBuffer.allocate(Repeater.RATE).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; tone.hasRemaining(); i++)
			tone.putShort((short) (10000 * Math.sin(2 * Math.PI * 440 * i / Repeater.RATE)));
		return tone.array();
	}

	/** The Guinea Pig says the tone back an octave higher, in the same time. */
	static void assertToneSaidBack(byte[] pcm) {
		var said = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		// first and last are the outer samples above 1000 in magnitude, and cycles counts rises
		// from negative to zero or above.
		int first = -1, last = 0, cycles = 0;
		for (int i = 1; i < said.limit(); i++) {
			if (Math.abs(said.get(i)) > 1000) {
				first = first < 0 ? i : first;
				last = i;
			}
			if (said.get(i - 1) < 0 && said.get(i) >= 0)
				cycles++;
		}
		// The length must be within a tenth of a second of half a second.
		assertEquals(Repeater.RATE / 2, last - first, Repeater.RATE / 10);
		// The frequency is cycles over the span: 440 rises in 11025 samples give 880 Hz, within
		// 45.
		assertEquals(880, cycles * Repeater.RATE / (last - first), 45);
	}

	@Test
	public void greetingRecordedByLongPressPlaysOnTap() throws Exception {
		launch();
		// A 1000 ms hold on button 1 records a greeting, and the release stores it without
		// speaking; a quick tap then plays it.
		touch(MotionEvent.ACTION_DOWN, 1, 1000);
		say(tone());
		touch(MotionEvent.ACTION_UP, 1, 300);
		assertEquals(0, speaker.size());
		touch(MotionEvent.ACTION_DOWN, 1, 0);
		touch(MotionEvent.ACTION_UP, 1, 0);
		assertToneSaidBack(awaitSpeech());
	}

	@Test
	public void recordNowRecordsWhileHeldAndSaysItOnRelease() throws Exception {
		launch();
		// While recording, quiet does not end a phrase, so nothing is said until the release.
		touch(MotionEvent.ACTION_DOWN, 7, 200);
		say(tone());
		Thread.sleep(300);
		assertEquals(0, speaker.size());
		touch(MotionEvent.ACTION_UP, 7, 0);
		assertToneSaidBack(awaitSpeech());
	}

	/**
	 * Draws one frame into a bitmap on the test thread, and each call takes one value off the
	 * mouth queue.
	 */
	Bitmap frame() {
		Bitmap frame = Bitmap.createBitmap(animation.getWidth(), animation.getHeight(), Bitmap.Config.ARGB_8888);
		animation.getThread().drawFrame(new Canvas(frame));
		return frame;
	}

	boolean mouthShown() {
		Bitmap frame = frame();
		for (int i = 0; i < frame.getWidth() * frame.getHeight(); i++)
			if (frame.getPixel(i % frame.getWidth(), i / frame.getWidth()) == Color.rgb(90, 0, 20))
				return true;
		return false;
	}

	/** The buttons hit along a row of the panel, each where the frame shows a button. */
	String buttonsHit() {
		Bitmap frame = frame();
		String hits = "";
		for (int x = 0, y = frame.getHeight() - 6; x < frame.getWidth(); x++) {
			int hit = animation.getButtonHit(x, y);
			// Each column must be hit exactly where the frame has the button colour, so drawing
			// and hit testing agree.
			assertEquals(frame.getPixel(x, y) == Color.rgb(200, 200, 210), hit != 0);
			// Appends an id once per run of columns, giving one digit per button.
			if (hit != 0 && !hits.endsWith("" + hit))
				hits += hit;
		}
		return hits;
	}

	@Test
	public void mouthFollowsMeterAndButtonsAreHitWhereDrawn() throws Exception {
		launch();
		// mouthShown consumes the first value, and the flush clears the second, so no mouth shows.
		activity.addMeterValue(1, 2);
		assertTrue(mouthShown());
		activity.addMeterValue(1, 2);
		activity.nextCharacter();
		activity.previousCharacter();
		activity.animationQueueFlush();
		assertTrue(!mouthShown());
		assertEquals("123457", buttonsHit());
		activity.controlsHideShow();
		assertEquals("", buttonsHit());
	}

	@Test
	public void buttonsTwoAndThreeOpenInfoAndMoreScreens() throws Exception {
		launch();
		for (int button = 2; button <= 3; button++) {
			touch(MotionEvent.ACTION_DOWN, button, 0);
			touch(MotionEvent.ACTION_UP, button, 0);
			await(() -> shadowOf(activity).peekNextStartedActivity() != null);
			var intent = shadowOf(activity).getNextStartedActivity();
			Class<? extends Info> screen = button == 2 ? Info.class : More.class;
			assertEquals(screen.getName(), activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
			TextView text = (TextView) shadowOf(Robolectric.buildActivity(screen, intent).setup().get()).getContentView();
			assertEquals(activity.getString(button == 2 ? R.string.info_text : R.string.more_text), text.getText().toString());
		}
	}
}
