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

/**
 * Resolves push actions to handler service classes through class names stored in private shared
 * preferences.
 */
public final class HandlerRegistry {
  
  public static final Companion Companion = new Companion();
  
  public static final class Companion {
    // Returns null when no handler class is registered for the action
    private final Intent createHandlerIntent(Context param1Context, String param1String, Bundle param1Bundle) {
      SharedPreferences sharedPreferences = getHandlerPrefs(param1Context);
      // A missing key and a blank value both count as unregistered.
      String str = sharedPreferences.getString(param1String, "");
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
      // The class is looked up by name in this context's package, so a renamed or moved handler
      // resolves only after registerHandlers stores its new name.
      intent.setClassName(param1Context, str);
      intent.putExtras(param1Bundle);
      return intent;
    }
    
    // Maps push actions to the class names of their handler services
    public final void registerHandlers(Context param1Context) {
      Intrinsics.checkNotNullParameter(param1Context, "appContent");
      SharedPreferences sharedPreferences = getHandlerPrefs(param1Context);
      // Keys are only added or overwritten. An action stored by an earlier run and not listed here
      // keeps its old class.
      SharedPreferences.Editor editor = sharedPreferences.edit();
      Intrinsics.checkNotNullExpressionValue(editor, "getSharedPref(appContent).edit()");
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
      // Shares its handler with request.currentLocation.
      editor.putString("contact.requestLocation", CurrentLocationRequestHandler.class.getName());
      // apply() updates the in-memory preferences at once and writes to disk in the background, so
      // lookups in this process see the new entries immediately.
      editor.apply();
    }
    
    /**
     * Returns false when the action has no handler. True only means the start was requested, not
     * that the service has run.
     */
    public final boolean startNativeHandler(Context param1Context, String param1String, Bundle param1Bundle) {
      Intrinsics.checkNotNullParameter(param1Context, "appContext");
      Intrinsics.checkNotNullParameter(param1String, "action");
      Intrinsics.checkNotNullParameter(param1Bundle, "extras");
      Intent intent = createHandlerIntent(param1Context, param1String, param1Bundle);
      if (intent == null) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(Intrinsics.stringPlus("No native handler for - ", param1String));
        return false;
      } 
      StringBuilder stringBuilder1 = new StringBuilder();
      stringBuilder1.append(Intrinsics.stringPlus("Starting handler - ", param1String));
      BackgroundServiceUtil.startServiceSafely(param1Context, intent, param1String);
      return true;
    }
    
    private Companion() {}
    
    private final SharedPreferences getHandlerPrefs(Context context) {
      return context.getSharedPreferences("Push_HandlerRegistry", 0);
    }
  }

}
