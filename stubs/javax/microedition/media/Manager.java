/*
 * Camera stand-in: this replaces the emulator's Manager, first on the classpath, so that the
 * capture locators ("capture://video", "capture://image") give a working camera player
 * (CapturePlayer). Sound keeps the emulator's players. It is not a real phone's camera.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	public static String[] getSupportedContentTypes(String protocol) {
		return "capture".equals(protocol) ? new String[] { "image/jpeg" } : new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[] { "capture" };
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator != null && locator.startsWith("capture://"))
			return new CapturePlayer();
		// Other locators give null here, where JSR-135 throws MediaException, or
		// IllegalArgumentException for null.
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		Player player = null;
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer sampled = new SampledAudioPlayer();
			if (sampled.open(stream, type))
				player = sampled;
		} else if (type.equals("audio/midi")) {
			MidiAudioPlayer midi = new MidiAudioPlayer();
			if (midi.open(stream, type))
				player = midi;
		}
		if (player != null)
			org.microemu.MIDletBridge.addMediaPlayer(player);
		return player;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		new org.microemu.midp.media.audio.PCTone().play(note, duration, volume);
	}
}
