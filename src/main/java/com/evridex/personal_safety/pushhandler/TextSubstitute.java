/*
 * Fills the {{senderName}} and {{senderTime}} placeholders in push message text with values taken
 * from the message's extras Bundle. parse builds a key-to-value map from two helpers and passes it
 * to StrSubstitutor, with {{ and }} as delimiters. The sender name starts from a JSON "sender"
 * extra, which is decoded into the nested SenderInfo type. That id is looked up in the contact
 * repository, falling back to the JSON display name and then a fixed marker. The time comes from a
 * "senderTime" extra in epoch milliseconds, or the current time when that extra is absent or
 * unparseable.
 */
package com.evridex.personal_safety.pushhandler;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.device.TextUtilsKt;
import app.userdata.Contact;
import com.evridex.core.data.contacts.ContactRepository;
import com.adobe.phonegap.push.TextParser;

import org.apache.commons.lang3.text.StrSubstitutor;

import reporting.ErrorReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.SerializersKt;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.json.Json;

/**
 * Holds no instance state: each parse call reads everything from its arguments, so one instance
 * can be reused across messages.
 */
public final class TextSubstitute implements TextParser {

    /**
     * JSON shape of the "sender" extra. Both keys are optional and default to "" when absent;
     * displayName may also be an explicit JSON null, which id may not.
     */
    @Serializable
    private final static class SenderInfo {
        public static final Companion Companion = new Companion(null);
        private final String id;
        private final String displayName;

        // Used by the serializer; the bits of seen1 mark which fields were present in the input.
        public SenderInfo(int seen1, String id, String displayName, SerializationConstructorMarker serializationConstructorMarker) {
            if (0 != (seen1 & 0)) {
                PluginExceptionsKt.throwMissingFieldException(seen1, 0, SenderInfo.$serializer.INSTANCE.getDescriptor());
            }
            // Example: input {"id":"7"} gives seen1 = 1, so id is "7" and displayName falls back
            // to "".
            if ((seen1 & 1) == 0) {
                this.id = "";
            } else {
                this.id = id;
            }
            if ((seen1 & 2) == 0) {
                this.displayName = "";
            } else {
                this.displayName = displayName;
            }
        }

        public SenderInfo(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        // Each set bit of defaultsMask replaces the matching argument with "".
        public SenderInfo(String id, String displayName, int defaultsMask, DefaultConstructorMarker marker) {
            this((defaultsMask & 1) != 0 ? "" : id, (defaultsMask & 2) != 0 ? "" : displayName);
        }

        /**
         * Mask 3 sets both bits, so this form yields id and displayName both equal to "".
         */
        public SenderInfo() {
            this(null, null, 3, null);
        }

        // Fields still holding their default value are only written when the format asks for defaults.
        public static final void writeSelf(SenderInfo self, CompositeEncoder output, SerialDescriptor serialDesc) {
            boolean shouldEncode = true;
            // id is written when it is non-empty or when the format forces defaults; under
            // Json.Default an empty id is left out of the output.
            if (output.shouldEncodeElementDefault(serialDesc, 0) || !Intrinsics.areEqual(self.id, "")) {
                output.encodeStringElement(serialDesc, 0, self.id);
            }
            if (!output.shouldEncodeElementDefault(serialDesc, 1) && Intrinsics.areEqual(self.displayName, "")) {
                shouldEncode = false;
            }
            if (shouldEncode) {
                // displayName goes through the nullable serializer, so a null value encodes as
                // JSON null instead of failing.
                output.encodeNullableSerializableElement(serialDesc, 1, StringSerializer.INSTANCE, self.displayName);
            }
        }

        public final String getDisplayName() {
            return this.displayName;
        }

        public final String getId() {
            return this.id;
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Returns null when the extra is missing, null or only whitespace, so callers must
             * check for null. Malformed JSON, or keys other than id and displayName under
             * Json.Default's strict settings, throw from the decode and are not caught here.
             */
            public final SenderInfo fromBundle(Bundle extras) {
                String str = extras.getString("sender", "");
                boolean blank = true;
                if (str != null) {
                    if (!StringsKt.isBlank(str)) {
                        blank = false;
                    }
                }

                if (blank) {
                    return null;
                } else {
                    Json json = Json.Default;
                    KSerializer serializer = SerializersKt.serializer(json.getSerializersModule(), Reflection.typeOf(SenderInfo.class));
                    return (SenderInfo) json.decodeFromString(serializer, str);
                }
            }

            public final KSerializer<SenderInfo> serializer() {
                return SenderInfo.$serializer.INSTANCE;
            }
        }

        /**
         * Treats SenderInfo as a two-element structure: index 0 is id as a plain string, and index
         * 1 is displayName as a nullable string.
         */
        public static final class $serializer implements GeneratedSerializer<SenderInfo> {
            public static final SenderInfo.$serializer INSTANCE;
            public static final SerialDescriptor descriptor;

            private $serializer() {
            }

            @Override
            public KSerializer<?>[] childSerializers() {
                KSerializer[] serializerArray = new KSerializer[2];
                serializerArray[0] = StringSerializer.INSTANCE;
                serializerArray[1] = BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE);
                return serializerArray;
            }

            @Override
            public SenderInfo deserialize(Decoder decoder) {
                SerialDescriptor descriptor = this.getDescriptor();
                CompositeDecoder input = decoder.beginStructure(descriptor);
                String displayName = null;
                String id = null;
                int seen;
                // Sequential formats deliver every element in declared order, so both are read
                // directly and marked present with seen = 3.
                if (input.decodeSequentially()) {
                    id = input.decodeStringElement(descriptor, 0);
                    displayName = input.decodeNullableSerializableElement(descriptor, 1, StringSerializer.INSTANCE, null);
                    seen = 3;
                } else {
                    String previousDisplayName = displayName;
                    int seen1 = 0;
                    boolean reading = true;
                    // Otherwise elements may arrive in any order or be missing, and each read sets
                    // its bit. Example: with only displayName present, seen is 2 and id becomes ""
                    // in the constructor.
                    while (reading) {
                        int index = input.decodeElementIndex(descriptor);
                        switch (index) {
                            case CompositeDecoder.DECODE_DONE:
                                reading = false;
                                break;
                            case 0:
                                id = input.decodeStringElement(descriptor, 0);
                                seen1 |= 1;
                                break;
                            case 1:
                                // A repeated displayName key passes the earlier value in as the
                                // previous value, and the latest one read is kept.
                                displayName = input.decodeNullableSerializableElement(descriptor, 1, StringSerializer.INSTANCE, previousDisplayName);
                                seen1 |= 2;
                                previousDisplayName = displayName;
                                break;
                            default:
                                // Any index beyond the two declared elements aborts decoding.
                                throw new UnknownFieldException(index);
                        }
                    }
                    seen = seen1;
                }

                // The structure is closed before the object is built, so the decoder finishes
                // consuming the input.
                input.endStructure(descriptor);
                return new SenderInfo(seen, id, displayName, null);
            }

            @Override
            public SerialDescriptor getDescriptor() {
                return descriptor;
            }

            @Override
            public void serialize(Encoder encoder, SenderInfo value) {
                SerialDescriptor descriptor = this.getDescriptor();
                CompositeEncoder output = encoder.beginStructure(descriptor);
                SenderInfo.writeSelf(value, output, descriptor);
                output.endStructure(descriptor);
            }

            @Override
            public KSerializer<?>[] typeParametersSerializers() {
                return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
            }

            static {
                SenderInfo.$serializer serializer = new SenderInfo.$serializer();
                INSTANCE = serializer;
                // Both elements are registered as optional (the true flag), which lets absent keys
                // take their defaults instead of raising missing-field errors.
                PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.evridex.personal_safety.pushhandler.TextSubstitute.SenderInfo", serializer, 2);
                serialDescriptor.addElement("id", true);
                serialDescriptor.addElement("displayName", true);
                descriptor = serialDescriptor;
            }
        }
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Tries a contact found by id in the repository first, then the display name carried in the
     * JSON, then the literal <<No Name>>. A missing or blank sender extra yields "", so the
     * placeholder simply disappears from the text.
     */
    private final String resolveSenderName(Bundle bundle, Context context) {
        SenderInfo senderInfo = SenderInfo.Companion.fromBundle(bundle);
        if ((senderInfo == null)) {
            return "";
        } else {
            ContactRepository contactRepository = ContactRepository.getInstance(context);

            // When the JSON had no id, the lookup receives "".
            Contact theSender = contactRepository.findById(senderInfo.getId());
            if (theSender != null) {
                return theSender.getDisplayName();
            } else if (TextUtilsKt.hasText(senderInfo.getDisplayName())) {
                return senderInfo.getDisplayName();
            } else {
                return "<<No Name>>";
            }
        }
    }

    /**
     * Uses the device's default time zone and locale. A missing or empty extra keeps the current
     * time; for example, "0" formats the epoch instant.
     */
    private final String formatSenderTime(Bundle bundle) {
        long nowStamp = System.currentTimeMillis();
        String str = bundle.getString("senderTime", "");

        if (!Intrinsics.areEqual(str, "")) {
            // A non-numeric value is logged and reported but not rethrown, so nowStamp stays at
            // the current time.
            try {
                nowStamp = Long.parseLong(str);
            } catch (Exception e) {
                Log.e("TextSubstitute", Intrinsics.stringPlus("Unable to convert to long: ", str), e);
                ErrorReporter.Companion.getInstance().logException(e);
            }
        }

        Date date = new Date(nowStamp);
        // The pattern gives an abbreviated month, a two-digit day, an unpadded 12-hour hour,
        // minutes and an AM/PM marker, with no year. A new formatter is created on each call.
        SimpleDateFormat spf = new SimpleDateFormat("MMM dd, h:mm a");
        return spf.format(date);
    }

    @Override
    public String parse(String text, Bundle extras, Context appContext) {
        Map substitutes = new LinkedHashMap();
        // Both values are computed on every call, even when the text has neither placeholder, so
        // malformed sender JSON throws from here regardless of the text.
        substitutes.put("senderName", resolveSenderName(extras, appContext));
        substitutes.put("senderTime", formatSenderTime(extras));
        // Only the {{name}} form is replaced, as in "From {{senderName}} at {{senderTime}}".
        // Unknown keys such as {{other}} stay in the text unchanged, and null text returns null.
        return new StrSubstitutor(substitutes, "{{", "}}").replace(text);
    }
}
