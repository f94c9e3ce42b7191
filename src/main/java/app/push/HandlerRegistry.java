/*
 * Routes push actions to native handler services by storing a table from action string to handler
 * class name in the private preferences file "Push_HandlerRegistry". registerHandlers must run
 * before startNativeHandler can find anything, because both read and write the same file.
 * startNativeHandler looks up the class name for the action, builds an explicit intent that
 * carries the push extras, and passes it to BackgroundServiceUtil. Its boolean result tells the
 * caller whether a registered handler was started, so it can fall back to other handling.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.device.BackgroundServiceUtil;

import com.evridex.personal_safety.pushhandler.admin.LogoutHandler;
import com.evridex.personal_safety.pushhandler.admin.ReloadRemoteConfigHandler;
import com.evridex.personal_safety.pushhandler.connection.AcceptedRequestHandler;
import com.evridex.personal_safety.pushhandler.connection.ConnectionDeletedHandler;
import com.evridex.personal_safety.pushhandler.contact.AcceptBaxtaIdHandler;
import com.evridex.personal_safety.pushhandler.contact.ShareLocationHandler;
import com.evridex.personal_safety.pushhandler.requests.currentlocation.CurrentLocationRequestHandler;
import com.evridex.personal_safety.pushhandler.requests.currentlocation.CurrentLocationResponseHandler;
import com.evridex.personal_safety.pushhandler.rts.RemovedFromSessionHandler;
import com.evridex.personal_safety.pushhandler.rts.SessionEndedHandler;
import com.evridex.personal_safety.pushhandler.rts.SessionInvitationHandler;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class HandlerRegistry {
  
  public static final Companion Companion = new Companion();
  
  public static final class Companion {
    // Returns null when no handler class is registered for the action
    private final Intent createHandlerIntent(Context context, String action, Bundle extras) {
      // The preferences file is the only state shared with registerHandlers. Nothing is cached in
      // memory here, so each call reads the current table.
      SharedPreferences sharedPreferences = getHandlerPrefs(context);
      // An unregistered action such as "foo" yields the default "", so the blank check below
      // returns null.
      String str = sharedPreferences.getString(action, "");
      // bool ends up true for a null or blank value, and false only for a real class name.
      boolean bool = true;
      if (str != null) {
        if (!StringsKt.isBlank(str))
          bool = false; 
      } else {
        bool = true;
      } 
      if (bool)
        return null; 
      Intent intent = new Intent();
      // setClassName with a Context targets a class in this app's own package, so only handlers
      // inside the app can be started.
      intent.setClassName(context, str);
      // The handler service reads all of its data back from these extras.
      intent.putExtras(extras);
      return intent;
    }
    
    // Maps push actions to the class names of their handler services
    public final void registerHandlers(Context context) {
      Intrinsics.checkNotNullParameter(context, "appContent");
      SharedPreferences sharedPreferences = getHandlerPrefs(context);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      Intrinsics.checkNotNullExpressionValue(editor, "getSharedPref(appContent).edit()");
      // Keys are the exact action strings that callers pass to startNativeHandler. Matching is
      // case-sensitive, since these are plain preference keys.
      editor.putString("connection.acceptedRequest", AcceptedRequestHandler.class.getName());
      editor.putString("connection.deleted", ConnectionDeletedHandler.class.getName());
      editor.putString("contact.requestBaxtaIdResponse", AcceptBaxtaIdHandler.class.getName());
      editor.putString("admin.logOut", LogoutHandler.class.getName());
      editor.putString("admin.reloadRemoteConfig", ReloadRemoteConfigHandler.class.getName());
      editor.putString("request.currentLocation", CurrentLocationRequestHandler.class.getName());
      editor.putString("response.currentLocation", CurrentLocationResponseHandler.class.getName());
      editor.putString("session.sessionInvitation", SessionInvitationHandler.class.getName());
      editor.putString("session.removeVc", RemovedFromSessionHandler.class.getName());
      editor.putString("session.sessionEnded", SessionEndedHandler.class.getName());
      editor.putString("contact.shareLocation", ShareLocationHandler.class.getName());
      // Two actions share one handler: both "request.currentLocation" and
      // "contact.requestLocation" map to the same class name.
      editor.putString("contact.requestLocation", CurrentLocationRequestHandler.class.getName());
      // apply updates the in-memory preferences at once and writes to disk in the background, so a
      // lookup right after this call already sees the table.
      editor.apply();
    }
    
    /**
     * Returns false when no handler class is registered, and true once the start call has been
     * made for a registered class.
     */
    public final boolean startNativeHandler(Context context, String action, Bundle extras) {
      Intrinsics.checkNotNullParameter(context, "appContext");
      Intrinsics.checkNotNullParameter(action, "action");
      Intrinsics.checkNotNullParameter(extras, "extras");
      Intent intent = createHandlerIntent(context, action, extras);
      if (intent == null) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(Intrinsics.stringPlus("No native handler for - ", action));
        return false;
      } 
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(Intrinsics.stringPlus("Starting handler - ", action));
      // The action string is passed along with the intent.
      BackgroundServiceUtil.startServiceSafely(context, intent, action);
      return true;
    }
    
    private Companion() {}
    
    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private final SharedPreferences getHandlerPrefs(Context context) {
      return context.getSharedPreferences("Push_HandlerRegistry", Context.MODE_PRIVATE);
    }
  }

}
