package com.evridex.personal_safety.emergency.scheduled;

import alarm.AudioHelper;

import android.content.Context;
import android.media.AudioManager;

/**
 * Volume holder fixed to the alarm stream. The Context constructor captures that stream's current
 * volume so it can be put back later; the default is 50.
 */
final class AlarmVolume extends StreamVolume {
    public static final AlarmVolume.Companion Companion = new AlarmVolume.Companion();
    private static final AlarmVolume DEFAULT = new AlarmVolume(50);

    public static final AlarmVolume getDefault() {
        return DEFAULT;
    }

    public AlarmVolume(int volume) {
        super(AudioManager.STREAM_ALARM, volume);
    }

    public AlarmVolume(Context appContext) {
        super(AudioManager.STREAM_ALARM, AudioHelper.getAudioManager(appContext).getStreamVolume(AudioManager.STREAM_ALARM));
    }

    public static final class Companion {
        public final AlarmVolume getDefault() {
            return AlarmVolume.getDefault();
        }

        private Companion() {
        }
    }
}
