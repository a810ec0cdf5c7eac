/*
 * Plays a sound through one lazily created SoundPool on the system stream; load must run before
 * play, which plays sample ID 1 once at full volume.
 */
package me.sydezo.android.xbase.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer {

	private static SoundPool soundPool;

	public static void load(Context context, int resId) {
		if (soundPool == null) {
			soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		}
		soundPool.load(context, resId, 1);
	}

	public static void play() {
		soundPool.play(1, 1, 1, 0, 0, 1);
	}

}
