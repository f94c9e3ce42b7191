package base;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's Cordova activity: loads the launch page from config.xml once created, through the
 * overridable loadUrl.
 */
public class BaseActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A start in the background (e.g. by a push) keeps the task out of sight.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        loadUrl(launchUrl);
    }
}
