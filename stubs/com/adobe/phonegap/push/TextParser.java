// Stand-in for the push plugin's hook for notification texts (the plugin's own build can't be
// had). The plugin instantiates the class named in the "Push_TextParser" preferences and runs
// each title and message through it before it shows the notification.
package com.adobe.phonegap.push;

import android.content.Context;
import android.os.Bundle;

public interface TextParser {
    String parse(String text, Bundle extras, Context appContext);
}
