/*
 * Holds an application context statically and opens private SharedPreferences by name. init must
 * run before getPrefs, since appContext stays null until then.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {
    private static Context appContext;
    public static final PrefsStore INSTANCE = new PrefsStore();

    private PrefsStore() {
    }

    public final void init(Context context) {
        appContext = context;
    }

    public final SharedPreferences getPrefs(String name) {
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
