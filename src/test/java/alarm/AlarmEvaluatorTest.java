/*
 * Checks AlarmEvaluator under Robolectric. Each evaluation runs in runBlocking on a pool thread
 * while the test thread advances the main looper. The first run uses alarms the shadow fires on
 * time. The second uses alarms fired by hand later than the interval plus tolerance allows.
 */
package alarm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmEvaluatorTest {
    /** The adaptive scheduler's check (five alarms a minute apart, 5 s tolerance): alarms on time pass, late ones fail. */
    @Test
    public void alarmsOnTimePassAndLateOnesFail() throws Exception {
        // With auto-schedule on, the shadow fires each alarm once the clock reaches its trigger
        // time, so idling 60 s at a time delivers them on schedule.
        ShadowAlarmManager.setAutoSchedule(true);
        CompletableFuture<Boolean> onTime = evaluate();
        // Six steps of 60 s give 360 s, one interval more than the five samples need.
        for (int minute = 0; minute < 6; minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        }
        // The timeout bounds the wait on the evaluation thread, so a stuck evaluation fails the
        // test instead of hanging it.
        assertTrue(onTime.get(10, TimeUnit.SECONDS));

        // With auto-schedule off, nothing fires by itself, so the loop below fires each pending
        // alarm by hand.
        ShadowAlarmManager.setAutoSchedule(false);
        CompletableFuture<Boolean> late = evaluate();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (int sample = 0; sample < 5; sample++) {
            // Each alarm fires 75 s after the previous one, which is 15 s past the 60 s interval
            // and 10 s beyond the 5 s tolerance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            // Idling runs whatever the fired alarm posted to the main looper before the next
            // sample.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(late.get(10, TimeUnit.SECONDS));
    }

    /**
     * Runs one evaluation on a pool thread, which keeps the test thread free to drive the looper
     * and the alarms.
     */
    private static CompletableFuture<Boolean> evaluate() {
        AlarmEvaluator evaluator = new AlarmEvaluator(RuntimeEnvironment.getApplication(), 60_000L, 5, 5_000L);
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Calls the suspend function evaluate from Java by passing runBlocking's
                // continuation as its last argument.
                return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> evaluator.evaluate(continuation));
            } catch (InterruptedException e) {
                // runBlocking's checked InterruptedException is rethrown unchecked, because a
                // supplyAsync supplier cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
        });
    }
}
