package com.ixsalia.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.ixsalia.track.util.DebugUtil;

/**
 * 按键音：用系统音调发出短促的提示音。release() 之后不再发声。
 */
public class SoundPlayer {
    private static final int KEY_TONE_MILLIS = 60;

    private ToneGenerator toneGenerator;

    public SoundPlayer() {
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 60);
        } catch (RuntimeException e) {
            // 没有可用的音频输出时不发声
            DebugUtil.logException(e);
            toneGenerator = null;
        }
    }

    /** 播放一次按键音 */
    public synchronized void playKeyTone() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, KEY_TONE_MILLIS);
        }
    }

    public synchronized void release() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
