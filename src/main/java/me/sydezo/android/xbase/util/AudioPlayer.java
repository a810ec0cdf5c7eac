/*
 * Plays one audio source at a time through a single MediaPlayer kept in a static field. play gets
 * that player from getPlayer, which creates or resets it. The paused flag lets resume restart only
 * playback that pause stopped. After release, the next getPlayer builds a new player.
 */
package me.sydezo.android.xbase.util;

import android.media.MediaPlayer;

public class AudioPlayer {
    public static MediaPlayer player;
    public static boolean paused;

    public static MediaPlayer getPlayer() {
        if (player == null)
            player = new MediaPlayer();
        else
            player.reset();

        return player;
    }

    public static void play(String audioFile, MediaPlayer.OnCompletionListener listener) {
        try {
            paused = false;
            AudioPlayer.getPlayer();
            player.setOnCompletionListener(listener);
            player.setDataSource(audioFile);
            // prepare is synchronous. On any failure in this sequence nothing plays and the
            // listener is told, as the player does on an error.
            player.prepare();
            player.start();
        } catch (Exception ex) {
            if (listener != null) {
                listener.onCompletion(player);
            }
        }
    }

    public static void pause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                // The flag is set only when audio was actually playing, so resume after a finished
                // track does nothing.
                paused = true;
            }
        }
    }

    public static void resume() {
        if (player != null) {
            if (paused) {
                player.start();
                paused = false;
            }
        }
    }

    public static void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
