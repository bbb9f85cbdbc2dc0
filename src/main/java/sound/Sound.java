/*
 * Preloads one Clip per named wav resource and plays each at a gain set from a volume factor. play
 * and setMusic both go through prepare, which stops, rewinds and sets the gain of the stored clip,
 * so playing a sound again restarts it instead of overlapping it. setMusic loops its clip until
 * stopMusic or the next setMusic.
 */
package sound;

import java.io.BufferedInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

public class Sound {

	public static final String POWER_UP = "power_up.wav";
	public static final String POWER_DOWN = "power_down.wav";
	public static final String CLICK = "click.wav";
	public static final String AMBIENT = "ambient.wav";
	public static final String[] GEIGERS = { "geiger1.wav", "geiger2.wav", "geiger3.wav" };

	private double volume;
	private Map<String, Clip> clips = new HashMap<String, Clip>();
	private Clip music;

	public Sound(double volume) {
		this.volume = volume;
		// Only these names are put in the map, so play or setMusic with any other name gets null
		// from prepare's lookup.
		for (String s : new String[] { POWER_UP, POWER_DOWN, CLICK, AMBIENT })
			clips.put(s, load(s));
		for (String s : GEIGERS)
			clips.put(s, load(s));
	}

	private static Clip load(String name) {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(Sound.class.getResourceAsStream(name)))) {
			Clip clip = AudioSystem.getClip();
			clip.open(in);
			return clip;
		} catch (Exception e) {
			throw new RuntimeException("could not load " + name, e);
		}
	}

	public void play(String s) {
		play(s, 1);
	}

	public void play(String s, double v) {
		Clip clip = prepare(s, v);
		clip.start();
	}

	/**
	 * loops s as the music, in place of any music that plays
	 */
	public void setMusic(String s) {
		stopMusic();
		music = prepare(s, 1);
		music.loop(Clip.LOOP_CONTINUOUSLY);
	}

	public void stopMusic() {
		if (music != null)
			music.stop();
	}

	private Clip prepare(String s, double v) {
		Clip clip = clips.get(s);
		clip.stop();
		clip.setFramePosition(0);
		FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
		// Converts the linear factor to decibels: volume 0.5 with v 1 gives about -6.02 dB, and
		// volume 0 gives negative infinity, which the next line clamps to the control's minimum.
		float dB = (float) (20 * Math.log10(volume * v));
		gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), dB)));
		return clip;
	}
}
