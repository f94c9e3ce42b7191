/*
 * Raises one audio stream to its maximum and can later put back the volume given to the
 * constructor. raiseToMax sets volumeRaised only when setting the volume succeeds. restore writes
 * the stored volume only while that flag is set and clears it on success. Failures are sent to
 * ErrorReporter rather than thrown, so restore without a successful raise does nothing, and a
 * failed restore can be tried again.
 */
package com.evridex.personal_safety.emergency.scheduled;

import alarm.AudioHelper;

import android.content.Context;
import android.media.AudioManager;

import reporting.ErrorReporter;

class StreamVolume {
    private final int streamType;
    private final int volume;
    private boolean volumeRaised;

    public StreamVolume(int streamType, int volume) {
        this.streamType = streamType;
        this.volume = volume;
    }

    private void restoreVolume(AudioManager audioManager) {
        if (this.volumeRaised) {
            Throwable exception = null;
            try {
                audioManager.setStreamVolume(this.streamType, this.volume, 0);
            } catch (Throwable e) {
                exception = e;
            }

            if (exception == null) {
                this.volumeRaised = false;
            }

            if (exception != null) {
                ErrorReporter.Companion.getInstance().recordExceptionWithMessage(exception, "Unable to restore volume [stream: " + this.streamType + "] [vol: " + this.volume + ']');
            }
        }

    }

    public final void restore(Context context) {
        this.restoreVolume(AudioHelper.getAudioManager(context));
    }

    public final void raiseToMax(Context context) {
        AudioManager audioManager = AudioHelper.getAudioManager(context);
        int maxVolume = audioManager.getStreamMaxVolume(this.streamType);
        Throwable exception = null;
        try {
            // Flags 0 changes the volume without showing the volume UI or playing a sound.
            audioManager.setStreamVolume(this.streamType, maxVolume, 0);
        } catch (Throwable e) {
            exception = e;
        }

        if (exception == null) {
            this.volumeRaised = true;
        }

        if (exception != null) {
            ErrorReporter.Companion.getInstance().recordExceptionWithMessage(exception, "Unable to set volume [stream: " + this.streamType + ']');
        }

    }
}
