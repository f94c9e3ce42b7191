package com.evridex.personal_safety.emergency.scheduled;

import alarm.AudioHelper;

import android.content.Context;

/**
 * Volume holder fixed to stream type 4. The Context constructor captures that stream's current
 * volume so it can be put back later; the default is 50.
 */
final class AlarmVolume extends StreamVolume {
    public static final AlarmVolume.Companion Companion = new AlarmVolume.Companion();
    private static final AlarmVolume DEFAULT = new AlarmVolume(50);

    public static final AlarmVolume getDefault() {
        return DEFAULT;
    }

    public AlarmVolume(int volume) {
        super(4, volume);
    }

    public AlarmVolume(Context appContext) {
        super(4, AudioHelper.getAudioManager(appContext).getStreamVolume(4));
    }

    public static final class Companion {
        public final AlarmVolume getDefault() {
            return AlarmVolume.getDefault();
        }

        private Companion() {
        }
    }
}
