package com.evridex.personal_safety.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): creates the application, launches MyActivity and runs the calls file named
 * by -Dcalls=FILE. Surefire leaves it out of the test run unless named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null || calls.isEmpty()) {
            throw new IllegalArgumentException("Name the calls file: -Dcalls=FILE");
        }
        Host host = Host.start();
        host.runFile(calls);
        host.stop();
    }
}
