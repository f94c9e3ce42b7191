/*
 * Gives typed access to one contact's JSONObject. Each field is read through a delegate created by
 * JsonWrapper for a JSON key, and the getters pass the matching KProperty from `properties`. Every
 * field except internalId has a default value: an empty string, or false for useInEmergency. The
 * stored location-request string is exposed only as a parsed LocationRequestMode enum, and only
 * baxtaId and connectionId have setters.
 */
package app.userdata;

import app.device.JsonWrapper;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import java.util.Locale;

import org.json.JSONObject;

public final class Contact {
  /**
   * The order here must match the indexes the getters pass: 0 internalId up to 7 connectionId.
   */
  static final KProperty<?>[] properties = {
      Reflection.mutableProperty1(new MutablePropertyReference1Impl(Contact.class, "internalId",
          "getInternalId()Ljava/lang/String;", 0)),
      Reflection.mutableProperty1(new MutablePropertyReference1Impl(Contact.class, "baxtaId", "getBaxtaId()Ljava/lang/String;", 0)),
      Reflection.mutableProperty1(new MutablePropertyReference1Impl(Contact.class, "displayName",
          "getDisplayName()Ljava/lang/String;", 0)),
      Reflection.mutableProperty1(new MutablePropertyReference1Impl(Contact.class, "phoneNumber",
          "getPhoneNumber()Ljava/lang/String;", 0)),
      Reflection.mutableProperty1(new MutablePropertyReference1Impl(Contact.class, "useInEmergency",
          "getUseInEmergency()Z", 0)),
      Reflection.mutableProperty1(new MutablePropertyReference1Impl(Contact.class, "msg", "getMsg()Ljava/lang/String;", 0)),
      Reflection.mutableProperty1(new MutablePropertyReference1Impl(Contact.class, "lrmString",
          "getLrmString()Ljava/lang/String;", 0)),
      Reflection.mutableProperty1(new MutablePropertyReference1Impl(Contact.class, "connectionId",
          "getConnectionId()Ljava/lang/String;", 0))
  };
  /**
   * The Companion holds no state and exists only as a shared instance.
   */
  public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
  private final JsonWrapper json;
  private final ReadWriteProperty internalIdDelegate;
  private final ReadWriteProperty baxtaIdDelegate;
  private final ReadWriteProperty nameDelegate;
  private final ReadWriteProperty phoneNumberDelegate;
  private final ReadWriteProperty useInEmergencyDelegate;
  private final ReadWriteProperty msgDelegate;
  private final ReadWriteProperty lrmStringDelegate;
  private final ReadWriteProperty connectionIdDelegate;

  public Contact(JSONObject contactJson) {
    Intrinsics.checkNotNullParameter(contactJson, "contactJson");
    this.json = new JsonWrapper(contactJson);
    // internalId is the only field created with `property` and no default. Every other field falls
    // back to "" or false through `propertyWithDefault`.
    this.internalIdDelegate = this.json.property("internalId");
    this.baxtaIdDelegate = this.json.propertyWithDefault("baxtaId", "");
    // The display name is read from the JSON key "name", while the KProperty passed for it is
    // displayName (index 2).
    this.nameDelegate = this.json.propertyWithDefault("name", "");
    this.phoneNumberDelegate = this.json.propertyWithDefault("phoneNumber", "");
    this.useInEmergencyDelegate = this.json.propertyWithDefault("useInEmergency", false);
    this.msgDelegate = this.json.propertyWithDefault("msg", "");
    // The mode is stored under "locationRequestMode". It is reached only through the private
    // `getLrmString` and parsed in `getLocationRequestMode`.
    this.lrmStringDelegate = this.json.propertyWithDefault("locationRequestMode", "");
    this.connectionIdDelegate = this.json.propertyWithDefault("connectionId", "");
  }

  public final String getInternalId() {
    // Each getter and setter passes the `properties` entry at its field's index. A wrong index
    // would hand the delegate another field's property metadata.
    return (String) this.internalIdDelegate.getValue(this, properties[0]);
  }

  public final String getBaxtaId() {
    return (String) this.baxtaIdDelegate.getValue(this, properties[1]);
  }

  public final void setBaxtaId(String baxtaId) {
    // `setBaxtaId` rejects null through Intrinsics. `setConnectionId` has no such check, so a null
    // value goes straight to its delegate.
    Intrinsics.checkNotNullParameter(baxtaId, "<set-?>");
    this.baxtaIdDelegate.setValue(this, properties[1], baxtaId);
  }

  public final String getDisplayName() {
    return (String) this.nameDelegate.getValue(this, properties[2]);
  }

  public final String getPhoneNumber() {
    return (String) this.phoneNumberDelegate.getValue(this, properties[3]);
  }

  public final boolean getUseInEmergency() {
    // The delegate returns a boxed Boolean, which is unboxed here; an absent key reads as the
    // default false.
    return (Boolean) this.useInEmergencyDelegate.getValue(this, properties[4]);
  }

  public final String getMsg() {
    return (String) this.msgDelegate.getValue(this, properties[5]);
  }

  /**
   * Parses the stored mode case-insensitively; empty or unknown values fall back to Confirm.
   */
  public final LocationRequestMode getLocationRequestMode() {
    // The stored value is lowercased with the default locale before comparing. For example "AUTO"
    // becomes "auto" and maps to Auto, "" maps to Confirm, and "later" matches nothing and also
    // maps to Confirm.
    String lrmString = this.getLrmString();
    String lowerLrm;
    // A null stored value is treated the same as an empty one.
    if (lrmString == null) {
      lowerLrm = "";
    } else {
      Locale locale = Locale.getDefault();
      Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
      lowerLrm = lrmString.toLowerCase(locale);
      Intrinsics.checkNotNullExpressionValue(lowerLrm, "this as java.lang.String).toLowerCase(locale)");
    }

    LocationRequestMode mode;
    // Checks run in order: empty, then "ignore", "confirm" and "auto". Both empty and unknown
    // values end as Confirm, so the method never returns null.
    if (Intrinsics.areEqual(lowerLrm, "")) {
      mode = LocationRequestMode.Confirm;
    } else if (!Intrinsics.areEqual(lowerLrm, LocationRequestMode.Ignore.getValue())) {
      if (Intrinsics.areEqual(lowerLrm, LocationRequestMode.Confirm.getValue())) {
        mode = LocationRequestMode.Confirm;
      } else if (Intrinsics.areEqual(lowerLrm, LocationRequestMode.Auto.getValue())) {
        mode = LocationRequestMode.Auto;
      } else {
        new StringBuilder().append("getLocationRequestMode: Unknown value - ").append(lowerLrm);
        mode = LocationRequestMode.Confirm;
      }
    } else {
      mode = LocationRequestMode.Ignore;
    }

    return mode;
  }

  public final String getConnectionId() {
    return (String) this.connectionIdDelegate.getValue(this, properties[7]);
  }

  public final void setConnectionId(String connectionId) {
    this.connectionIdDelegate.setValue(this, properties[7], connectionId);
  }

  /**
   * The raw string stays private; callers see only the parsed enum.
   */
  private final String getLrmString() {
    return (String) this.lrmStringDelegate.getValue(this, properties[6]);
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

  /**
   * Each constant carries the lowercase string it is matched against in `getLocationRequestMode`.
   */
  public enum LocationRequestMode {
    Ignore("ignore"),
    Confirm("confirm"),
    Auto("auto");

    private final String strValue;

    LocationRequestMode(String strValue) {
      this.strValue = strValue;
    }

    public final String getValue() {
      return this.strValue;
    }

  }
}
