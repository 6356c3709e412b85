/*
 * Lazily created single player for the hold sound, built on the application context so no activity
 * is retained. The sound is loaded into a one-stream SoundPool on creation, and play plays it once
 * at full volume on both channels without looping.
 */
package com.ixsalia.pos.hold;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ixsalia.infrastructure.R;

public class HoldSoundPlayer {
    private static HoldSoundPlayer instance;
    private Context context;
    private SoundPool soundPool;
    private int soundId;

    private HoldSoundPlayer(Context context) {
        this.context = context;
        loadSound();
    }

    public static HoldSoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new HoldSoundPlayer(context.getApplicationContext());
        }
        return instance;
    }

    private void loadSound() {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(context, R.raw.hold, 1);
    }

    public void play() {
        soundPool.play(soundId, 1, 1, 0, 0, 1);
    }
}
