/*
 * Fetches the platform AudioManager from a context's system services; the private constructor
 * prevents any instance.
 */
package alarm;

import android.content.Context;
import android.media.AudioManager;

public final class AudioHelper {
    private AudioHelper() {
    }

    public static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
