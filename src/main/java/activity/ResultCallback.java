package activity;

import android.content.Intent;

/** Receives the result of an activity started for result through {@link ActivityHelper}. */
public interface ResultCallback {
    void onResult(int resultCode, Intent data);
}
