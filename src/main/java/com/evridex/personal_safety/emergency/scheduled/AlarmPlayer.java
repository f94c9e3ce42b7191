/*
 * Plays one shared looping alarm sound: play prepares a MediaPlayer on first use and starts it,
 * and stop halts and releases it so the next play prepares a fresh one. The sound is the default
 * alarm, falling back to the default notification sound and then the ringtone. The player is
 * static, so every caller drives the same sound through INSTANCE.
 */
package com.evridex.personal_safety.emergency.scheduled;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

final class AlarmPlayer {
    private static MediaPlayer player;
    public static final AlarmPlayer INSTANCE;

    private final Uri getDefaultAlarmUri() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }

        return uri;
    }

    private final void prepare(Context context) {
        MediaPlayer mediaPlayer = null;
        try {
            Uri uri = this.getDefaultAlarmUri();
            if (uri != null) {
                mediaPlayer = new MediaPlayer();
                AudioAttributes attributes = (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_ALARM).build();
                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.setAudioAttributes(attributes);
                mediaPlayer.setLooping(true);
                // prepare() is synchronous, so play can start right away; player is assigned only
                // after every setup step succeeds.
                mediaPlayer.prepare();
                player = mediaPlayer;
            }
        } catch (Throwable e) {
            // A player that failed to set up is released before the failure is rethrown.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            // The original exception, checked or not, is rethrown as it is, without wrapping.
            throw rethrow(e);
        }
    }

    public final void play(Context appContext) {
        if (player == null) {
            this.prepare(appContext);
        }

        MediaPlayer current = player;
        current.start();
    }

    public final void stop() {
        MediaPlayer current = player;
        if (current != null) {
            current.stop();
            current.release();
        }

        // Cleared even when already null, so further stop calls do nothing.
        player = null;
    }

    private AlarmPlayer() {
    }

    static {
        INSTANCE = new AlarmPlayer();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
