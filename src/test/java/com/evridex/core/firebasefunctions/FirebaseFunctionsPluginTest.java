/*
 * Checks FirebaseFunctionsPlugin against fakes of FirebaseFunctions and FirebaseDatabase. A direct
 * call returns the function's data. An enqueued call runs as FirebaseFunctionWorker work when
 * "work" is run. Failures are set per function name in the fake's failures map. Its calls list
 * records every attempt, so its size counts retries as well as first calls.
 */
package com.evridex.core.firebasefunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evridex.personal_safety.host.Host;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseFunctionsPluginTest {
    @Test
    public void callAndEnqueueReachTheFunctions() {
        Host host = Host.start();
        host.run("signin u1");
        // The fake answers with null data, which the plugin wraps as {"data":null}.
        assertEquals("OK {\"data\":null}", Host.describe(host.exec("FirebaseFunctionsPlugin", "call", "[\"user_ping\",{\"a\":1},{\"timeout\":5}]").get(0)));
        host.run("FirebaseFunctionsPlugin.enqueue [\"user_queued\",{\"b\":2},{\"maxRetries\":2}]");
        host.run("work");
        assertTrue(host.out.contains("work: FirebaseFunctionWorker SUCCEEDED {}"));
        // The direct call and the one run by the worker make two.
        assertEquals(2, FirebaseFunctions.getInstance().calls.size());
        assertEquals("user_queued", FirebaseFunctions.getInstance().calls.get(1).name);
    }

    @Test
    public void failedCallGivesItsCode() {
        Host host = Host.start();
        FirebaseFunctions.getInstance().failures.put("user_ping", FirebaseFunctionsException.Code.PERMISSION_DENIED);
        String result = Host.describe(host.exec("FirebaseFunctionsPlugin", "call", "[\"user_ping\",null,null]").get(0));
        // The error result is a JSON object whose code is the exception code lowercased and
        // hyphenated, so PERMISSION_DENIED becomes "permission-denied".
        assertTrue(result, result.startsWith("ERROR {") && result.contains("\"code\":\"permission-denied\""));
    }

    @Test
    public void enqueuedCallThatKeepsFailingIsRetriedThenSunk() {
        Host host = Host.start();
        host.run("signin u1");
        // UNAVAILABLE is retried. With maxRetries 2 the worker makes three attempts, the first
        // plus two retries, and then records the call under sink_functionsEnqueue/u1.
        FirebaseFunctions.getInstance().failures.put("user_queued", FirebaseFunctionsException.Code.UNAVAILABLE);
        host.run("FirebaseFunctionsPlugin.enqueue [\"user_queued\",{\"b\":2},{\"maxRetries\":2}]");
        host.run("work");
        assertEquals(3, FirebaseFunctions.getInstance().calls.size());
        String sink = String.valueOf(FirebaseDatabase.getInstance().getReference("sink_functionsEnqueue/u1").get().getResult().getValue());
        // runAttempt=2 is the count of the third and last attempt, since attempts are counted from
        // 0.
        assertTrue(sink, sink.contains("fName=user_queued") && sink.contains("runAttempt=2"));
    }

    @Test
    public void enqueuedCallWithANonRetryableErrorFailsWithoutRetry() {
        Host host = Host.start();
        host.run("signin u1");
        // PERMISSION_DENIED is not retried: one attempt is made, and the worker fails with the
        // code in its output.
        FirebaseFunctions.getInstance().failures.put("user_queued", FirebaseFunctionsException.Code.PERMISSION_DENIED);
        host.run("FirebaseFunctionsPlugin.enqueue [\"user_queued\",{\"b\":2},{\"maxRetries\":2}]");
        host.run("work");
        assertEquals(1, FirebaseFunctions.getInstance().calls.size());
        assertTrue(String.join("\n", host.out), host.out.contains("work: FirebaseFunctionWorker FAILED {error=PERMISSION_DENIED}"));
    }
}
