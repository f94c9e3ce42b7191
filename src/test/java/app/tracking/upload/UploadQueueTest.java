/*
 * Checks that purging UploadQueue for session "s1" removes only the rows of the batch taken for
 * upload and marked uploaded, not rows enqueued afterwards. Each suspend call goes through run,
 * which blocks in runBlocking on the IO dispatcher.
 */
package app.tracking.upload;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import com.evridex.personal_safety.rts.model.Event;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {
    /**
     * From Java, each lambda passes the continuation c as the last argument of a suspend function,
     * and the result comes back boxed as Object.
     */
    private static Object run(kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<? super Object>, Object> block) throws Exception {
        return BuildersKt.runBlocking(Dispatchers.getIO(), block);
    }

    @Test
    public void purgeDropsOnlyUploadedRowsOfTheBatch() throws Exception {
        UploadQueue queue = new UploadQueue(RuntimeEnvironment.getApplication(), "s1");
        run((s, c) -> queue.enqueue("a", new Event(1000L, null, null, null, null), c));
        UploadQueue.PendingBatch batch = (UploadQueue.PendingBatch) run((s, c) -> queue.getBatchForUpload(c));
        // "b" is enqueued after the batch was taken, so it is not part of that batch and survives
        // the purge.
        run((s, c) -> queue.enqueue("b", new Event(2000L, null, null, null, null), c));
        run((s, c) -> batch.markUploaded(c));
        run((s, c) -> queue.purgeCompleted(c));
        assertEquals(1, run((s, c) -> queue.countPending(c)));
        assertEquals("b", ((kotlin.Pair<?, ?>) run((s, c) -> queue.getLastQueued(c))).getFirst());
    }
}
