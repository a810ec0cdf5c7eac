/*
 * Checks AudioPlayer's pause and resume when another track plays in between, using Robolectric's
 * MediaPlayer shadow and the static AudioPlayer.player.
 */
package me.sydezo.android.xbase.util;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioPlayerTest {

	// a track is paused, another is played to its end, then resume
	@Test
	public void resumeDoesNotRestartATrackPlayedAfterThePause() {
		for (String file : new String[]{"a.mp3", "b.mp3"}) {
			// ShadowMediaPlayer needs media info for each data source before it can prepare it;
			// each track lasts 1000 ms with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		AudioPlayer.play("a.mp3", null);
		AudioPlayer.pause();
		AudioPlayer.play("b.mp3", null);
		// Two seconds of main-looper time play b past its 1000 ms end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(AudioPlayer.player.isPlaying());

		AudioPlayer.resume();
		// After b has ended, resume leaves the player stopped rather than restarting b or picking
		// up a.
		assertFalse(AudioPlayer.player.isPlaying());
	}
}
