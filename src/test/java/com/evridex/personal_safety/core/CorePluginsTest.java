/*
 * Checks that the three services that take coolMethod each echo back a non-empty string and reject
 * an empty one with the same error text.
 */
package com.evridex.personal_safety.core;

import static org.junit.Assert.assertEquals;

import com.evridex.personal_safety.host.Host;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CorePluginsTest {
    @Test
    public void coolMethodEchoesAndRejectsEmptyInEachPlugin() {
        Host host = Host.start();
        for (String service : new String[] {"CorePlugin", "AppEvents", "Plugin"}) {
            List<PluginResult> ok = host.exec(service, "coolMethod", "[\"hi\"]");
            assertEquals("OK \"hi\"", Host.describe(ok.get(0)));
            // An empty string is treated as if the one argument were absent.
            List<PluginResult> error = host.exec(service, "coolMethod", "[\"\"]");
            assertEquals("ERROR \"Expected one non-empty string argument.\"", Host.describe(error.get(0)));
        }
    }
}
