package com.evridex.core.toast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.device.RepeatingActionKt;

import com.evridex.personal_safety.host.Host;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToastPluginTest {
    @Test
    public void showRepeatsTheToastUntilTheDurationHasPassed() {
        Host host = Host.start();
        assertEquals("OK \"OK\"", Host.describe(host.exec("ToastPlugin", "show", "[\"Sent\", 3000]").get(0)));
        // Shown at 0 s and again at 2.5 s; the 3 s timeout stops the repeats.
        host.run("wait 5000");
        assertEquals(2, shadowOf(host.app).getShownToasts().size());
    }

    @Test
    public void theRepeatsEndAndTheCallerCarriesOn() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // Runs at 0, 400 and 800 ms; at 1000 ms the repeats stop and the call returns.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> RepeatingActionKt.repeatFor(1000, 400, k -> { runs.incrementAndGet(); return Unit.INSTANCE; }, c));
        assertEquals(3, runs.get());
    }
}
