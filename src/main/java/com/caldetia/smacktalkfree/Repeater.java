/*
 * Runs on its own thread and reads the microphone in chunks. While listening, it gathers a phrase
 * from the first loud chunk until half a second of quiet, then plays it back through voice() while
 * feeding the activity's mouth meter. Button actions from other threads are queued in requests and
 * run between reads, so the audio objects and recording state stay on this thread. A record-now
 * take plays on release, and a greeting take is saved to greeting plus its index.
 */
package com.caldetia.smacktalkfree;

import android.content.Context;
import android.media.*;

import java.io.*;
import java.nio.*;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Says back what the microphone hears in the character's voice, and records and plays greetings. */
public class Repeater implements Runnable {
	// 16-bit mono samples a second; a chunk is one animation frame.
	public static final int RATE = 22050, CHUNK = RATE / 20, THRESHOLD = 2000, QUIET = RATE / 2;
	/**
	 * recording holds one of these or a greeting index 1 to 5, which is positive and so never
	 * clashes with them.
	 */
	private static final int LISTEN = -1, RECORD_NOW = 0;

	private final Context context;
	private final SmackTalkFree activity;
	private final ConcurrentLinkedQueue<Runnable> requests = new ConcurrentLinkedQueue<Runnable>();
	public volatile boolean paused;
	private volatile boolean started, stopped;
	private volatile float pitch, tempo;

	// The repeater thread's own.
	private AudioRecord record;
	private AudioTrack track;
	private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
	private int recording = LISTEN; // or RECORD_NOW, or a greeting's index
	private int quietSamples;
	/**
	 * The last unvoiced sound played, for playAgain; it is null until something plays, and play
	 * ignores null.
	 */
	private byte[] lastPhrase;

	public Repeater(Context context, SmackTalkFree activity, float pitch, float tempo) {
		this.context = context;
		this.activity = activity;
		changePitchTempo(pitch, tempo);
	}

	private static AudioRecord newRecord() {
		return new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, RATE);
	}

	public static boolean checkRecordState() {
		AudioRecord test = newRecord();
		boolean ok = test.getState() == AudioRecord.STATE_INITIALIZED;
		test.release();
		return ok;
	}

	public void run() {
		record = newRecord();
		track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, RATE, AudioTrack.MODE_STREAM);
		byte[] chunk = new byte[CHUNK * 2];
		try {
			// Throws with no microphone, where the activity shows its dialog.
			record.startRecording();
			track.play();
			while (!stopped) {
				if (!started || paused)
					Thread.sleep(20);
				else if (!requests.isEmpty())
					requests.poll().run();
				else {
					int n = record.read(chunk, 0, chunk.length);
					if (n > 0)
						hear(chunk, n);
				}
			}
		} catch (IllegalStateException | InterruptedException e) {
			e.printStackTrace();
		} finally {
			record.release();
			track.release();
		}
	}

	public void startRepeater() {
		started = true;
	}

	public void stopRepeater() {
		stopped = true;
	}

	public void changePitchTempo(float pitch, float tempo) {
		this.pitch = pitch;
		this.tempo = tempo;
	}

	public void recordNowOn() {
		requests.add(() -> startRecording(RECORD_NOW));
	}

	public void recordNowOff() {
		requests.add(() -> stopRecording(RECORD_NOW));
	}

	public void recordFileOn(int index) {
		requests.add(() -> startRecording(index));
	}

	public void recordFileOff(int index) {
		requests.add(() -> stopRecording(index));
	}

	/**
	 * A greeting never recorded has no file, so the open throws and nothing plays.
	 */
	public void playGreetingFile(int index) {
		requests.add(() -> {
			try {
				RandomAccessFile file = new RandomAccessFile(context.getFileStreamPath("greeting" + index), "r");
				byte[] sound = new byte[(int) file.length()];
				file.readFully(sound);
				file.close();
				play(sound);
			} catch (IOException e) {
				// never recorded
			}
		});
	}

	public void playAgain() {
		requests.add(() -> play(lastPhrase));
	}

	private void hear(byte[] chunk, int n) {
		boolean loud = level(samples(chunk), 0, n / 2) >= THRESHOLD;
		// While listening, quiet chunks before a phrase are dropped; while recording, every chunk
		// is kept.
		if (recording == LISTEN && heard.size() == 0) {
			if (!loud)
				return;
			// A phrase starts: the mouth stops.
			activity.animationQueueFlush();
		}
		heard.write(chunk, 0, n);
		quietSamples = loud ? 0 : quietSamples + n / 2;
		// Trailing quiet is cut. For example, 6 loud chunks of 1102 samples then 11 quiet ones
		// reach 12122 quiet samples, which is at least QUIET, so of the 17 chunks only the first
		// 6612 samples play.
		if (recording == LISTEN && quietSamples >= QUIET) {
			byte[] phrase = heard.toByteArray();
			heard.reset();
			play(Arrays.copyOf(phrase, phrase.length - quietSamples * 2));
		}
	}

	private void startRecording(int target) {
		recording = target;
		heard.reset();
		activity.animationQueueFlush();
	}

	private void stopRecording(int target) {
		if (recording != target)
			return;
		recording = LISTEN;
		byte[] sound = heard.toByteArray();
		heard.reset();
		if (target == RECORD_NOW)
			play(sound);
		else try {
			OutputStream out = context.openFileOutput("greeting" + target, Context.MODE_PRIVATE);
			out.write(sound);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void play(byte[] sound) {
		if (sound == null)
			return;
		// Keeps the input, not the voice, so playAgain voices it anew with the current pitch and
		// tempo.
		lastPhrase = sound;
		byte[] voice = voice(samples(sound), pitch, tempo);
		ShortBuffer samples = samples(voice);
		// At least 1, so silence gives meter values of 0, not NaN.
		float max = Math.max(1, level(samples, 0, samples.limit()));
		// The microphone is off while the character talks.
		record.stop();
		// Writes one chunk at a time, with its peak as a meter value; checking stopped lets
		// stopRepeater cut a long playback short.
		for (int start = 0; start < samples.limit() && !stopped; start += CHUNK) {
			int end = Math.min(start + CHUNK, samples.limit());
			track.write(voice, start * 2, (end - start) * 2);
			activity.addMeterValue(level(samples, start, end), max);
		}
		record.startRecording();
	}

	private static ShortBuffer samples(byte[] pcm) {
		return ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
	}

	private static int level(ShortBuffer samples, int from, int to) {
		int level = 0;
		for (int i = from; i < to; i++)
			level = Math.max(level, Math.abs(samples.get(i)));
		return level;
	}

	/** The sound pitch times higher and tempo times as fast: resampled grains, Hann windows overlapping by half. */
	static byte[] voice(ShortBuffer sound, float pitch, float tempo) {
		// Grains of 1024 output samples start every 512. A grain at output start reads input from
		// start times tempo, stepping by pitch: with pitch 2 and tempo 1, it reads 2048 input
		// samples into 1024, an octave up at the same length.
		int grain = 1024;
		float[] mix = new float[(int) (sound.limit() / tempo) + grain];
		for (int start = 0; start < mix.length - grain; start += grain / 2)
			for (int i = 0; i < grain && start * tempo + i * pitch < sound.limit(); i++)
				mix[start + i] += sound.get((int) (start * tempo + i * pitch)) * (0.5f - 0.5f * (float) Math.cos(2 * Math.PI * i / grain));
		// Drops the extra grain of room, leaving sound length over tempo samples: 11025 at tempo 1
		// stay 11025.
		byte[] voice = new byte[(mix.length - grain) * 2];
		ShortBuffer samples = samples(voice);
		for (int i = 0; i < samples.limit(); i++)
			samples.put(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i])));
		return voice;
	}
}
