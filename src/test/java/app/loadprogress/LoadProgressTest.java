package app.loadprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.evridex.personal_safety.R;
import com.evridex.personal_safety.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadProgressTest {
    @Test
    public void splashShowsProgressTakesStatusAndClosesWhenRootPageIsReady() {
        Host host = Host.start();
        host.idleFor(1_000);
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        TextView text = splash.findViewById(R.id.splash_textView);
        assertTrue(text.getText().toString(), text.getText().toString().matches("Loading {2}- {2}\\d+%"));

        host.exec("IonicAppLoadProgressPlugin", "setStatus", "[\"Syncing\"]");
        assertEquals("Syncing", text.getText().toString());

        host.exec("IonicAppLoadProgressPlugin", "informPlatformReady", "[]");
        host.idleFor(100);
        assertEquals("Loading  -  100%", text.getText().toString());

        host.exec("IonicAppLoadProgressPlugin", "rootPageReady", "[]");
        host.idleFor(100);
        assertFalse(splash.isShowing());
    }
}
