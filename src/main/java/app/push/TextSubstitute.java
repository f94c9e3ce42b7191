/*
 * Fills placeholders in push notification text, replacing {{senderName}} and {{senderTime}} with
 * values taken from the push extras. The sender name comes first from the current user's matching
 * contact, then from the sender's own display name, and otherwise "<<No Name>>". It is empty when
 * there is no sender extra. The time is the sender's epoch-millisecond timestamp, or the current
 * time when that is missing or not a number, formatted with the default locale and time zone.
 */
package app.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import reporting.ErrorReporter;
import app.userdata.Contact;
import app.userdata.UserSettings;
import app.device.TextUtilsKt;

import com.adobe.phonegap.push.TextParser;
import com.evridex.personal_safety.pushhandler.fcmmodel.SenderInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.apache.commons.lang3.text.StrSubstitutor;

public final class TextSubstitute implements TextParser {
  public static final Companion Companion = new Companion();
  
  private final SenderInfo getSenderInfo(Bundle paramBundle) {
    // A missing or blank "sender" extra gives null, so getSenderName returns an empty name.
    String str = paramBundle.getString("sender", "");
    if (str != null)
      if (!StringsKt.isBlank(str)) {
        return SenderInfo.Companion.decode(str);
      }  
    return null;
  }
  
  private final String getSenderName(Bundle paramBundle, Context paramContext) {
    SenderInfo senderInfo = getSenderInfo(paramBundle);
    if (senderInfo == null)
      return ""; 
    UserSettings userSettings = UserSettings.forCurrentUser(paramContext);
    Contact contact;
    if (userSettings != null) {
      // Looks up the sender's id among the current user's contacts, so a saved contact's name
      // takes precedence over the name the sender supplied.
      contact = userSettings.getContactByBaxtaId(senderInfo.getId());
    } else {
      contact = null;
    } 
    if (contact != null)
      return contact.getDisplayName(); 
    if (TextUtilsKt.hasText(senderInfo.getDisplayName()))
      return senderInfo.getDisplayName(); 
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("Sender did not supply a display name: ");
    stringBuilder.append(senderInfo.getDisplayName());
    return "<<No Name>>";
  }
  
  /**
   * For example, a "senderTime" of "abc" fails to parse, is logged and reported, and the current
   * time is shown instead.
   */
  private final String getSenderTime(Bundle paramBundle) {
    long time;
    long now = System.currentTimeMillis();
    String str = paramBundle.getString("senderTime", "");
    time = now;
    // An empty or missing extra skips parsing and keeps the current time.
    if (!Intrinsics.areEqual(str, "")) {
      try {
        Intrinsics.checkNotNullExpressionValue(str, "str");
        time = Long.parseLong(str);
      } catch (Exception exception) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Unable to convert to long: ");
        stringBuilder.append(str);
        Log.e("TextSubstitute", stringBuilder.toString(), exception);
        ErrorReporter.Companion.getInstance().report(exception);
        time = now;
      } 
    }
    Date date = new Date(time);
    // The pattern gives a short month, day, 12-hour time and AM/PM marker, with no year.
    str = (new SimpleDateFormat("MMM dd, h:mm a")).format(date);
    Intrinsics.checkNotNullExpressionValue(str, "spf.format(date)");
    return str;
  }
  
  @Override
  public String parse(String paramString, Bundle paramBundle, Context paramContext) {
    Intrinsics.checkNotNullParameter(paramString, "text");
    Intrinsics.checkNotNullParameter(paramBundle, "extras");
    Intrinsics.checkNotNullParameter(paramContext, "appContext");
    // Both values are computed on every call, even when the text contains neither placeholder.
    Map<String, String> map = new LinkedHashMap<String, String>();
    map.put("senderName", getSenderName(paramBundle, paramContext));
    map.put("senderTime", getSenderTime(paramBundle));
    // Placeholders are written as {{name}}. Any placeholder not in the map is left in the text
    // unchanged.
    StrSubstitutor templateSubstitution = new StrSubstitutor(map, "{{", "}}");
    paramString = templateSubstitution.replace(paramString);
    Intrinsics.checkNotNullExpressionValue(paramString, "sub.replace(text)");
    return paramString;
  }
  
  public static final class Companion {
    private Companion() {}
  }
}
