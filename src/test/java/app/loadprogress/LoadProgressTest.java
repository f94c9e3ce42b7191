package app.loadprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.TextWatcher;
import android.text.Editable;
import android.widget.TextView;

import com.evridex.personal_safety.R;
import com.evridex.personal_safety.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The progress ticks reach the splash from an IO thread, so the test waits (at most 10 s) for the
 * texts it expects and checks the texts the splash showed, not the one it shows at a given moment.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadProgressTest {
    @Test
    public void splashShowsProgressTakesStatusAndClosesWhenRootPageIsReady() {
        Host host = Host.start();
        host.idleFor(1_000);
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        TextView text = splash.findViewById(R.id.splash_textView);
        // the progress both steps have reached, once the last tick has arrived
        String progress = "Loading  -  " + (int) (MainActivityLoadStep.INSTANCE.getCurrentProgress()
                + WebAppLoadStep.INSTANCE.getCurrentProgress()) + "%";
        host.settle(() -> text.getText().toString().equals(progress), 10_000);
        assertEquals(progress, text.getText().toString());

        List<String> shown = new ArrayList<>();
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        host.exec("IonicAppLoadProgressPlugin", "setStatus", "[\"Syncing\"]");
        host.settle(() -> shown.contains("Syncing"), 10_000);
        assertTrue(shown.toString(), shown.contains("Syncing"));

        host.exec("IonicAppLoadProgressPlugin", "informPlatformReady", "[]");
        host.settle(() -> shown.contains("Loading  -  100%"), 10_000);
        assertTrue(shown.toString(), shown.contains("Loading  -  100%"));

        host.exec("IonicAppLoadProgressPlugin", "rootPageReady", "[]");
        host.idleFor(100);
        assertFalse(splash.isShowing());
    }
}
