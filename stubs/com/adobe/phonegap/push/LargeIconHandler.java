// Stand-in for the push plugin's hook for a notification's large icon (the plugin's own build
// can't be had). The plugin instantiates the classes named in the "Push_LargeIconHandlers"
// preferences; a handler answers null when it has no icon for the message.
package com.adobe.phonegap.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

public interface LargeIconHandler {
    Bitmap getLargeIcon(Bundle extras, Context appContext);
}
