package activity;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * The activity-result channel of the Cordova activity: prepareForResult makes the activity hand
 * the next activity result to the callback set with setResultCallback.
 */
public class ActivityHelper {
    private final CordovaInterface cordova;
    private ResultCallback resultCallback;

    public ActivityHelper(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    public Activity getActivity() {
        return cordova.getActivity();
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void prepareForResult() {
        cordova.setActivityResultCallback(new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                if (resultCallback != null) {
                    resultCallback.onResult(resultCode, intent);
                }
            }
        });
    }
}
