/*
 * Carries an app version, a client timestamp in epoch milliseconds and a device identifier, with a
 * kotlinx.serialization serializer that maps them to elements 0, 1 and 2. createDefaultClientInfo,
 * also reached through create, fills the version from a fixed string, the time from
 * System.currentTimeMillis and the id from the DeviceInfo singleton's composite id. Decoding goes
 * through $serializer.deserialize, which records in a bitmask which elements arrived and passes it
 * to the marker constructor for checking. Encoding goes through serialize, which hands the element
 * writes to write$Self. Both paths rely on the element names and order fixed by the descriptor
 * built in $serializer's static block.
 */
package com.evridex.personal_safety.firebasefunctions;

import app.device.DeviceInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

@Serializable
public final class ClientInfo {
    /**
     * Created eagerly when the class loads, so create and Companion.serializer work without any
     * setup.
     */
    public static final Companion Companion = new Companion(null);
    private final String appVersion;
    private final long clientTime;
    private final String deviceId;

    /**
     * Deserialization constructor where bit 0 of seen stands for appVersion, bit 1 for clientTime
     * and bit 2 for deviceId. For example, seen = 5 (appVersion and deviceId only) gives 5 & 7 =
     * 5, not 7, so clientTime is reported missing. The marker parameter only keeps this signature
     * apart from the public one.
     */
    public ClientInfo(int seen, String appVersion, long clientTime, String deviceId,
            SerializationConstructorMarker marker) {
        // All three fields are required
        if (7 != (seen & 7)) {
            // Throws a missing-field exception that names each element whose bit is clear, taken
            // from the descriptor's element names.
            PluginExceptionsKt.throwMissingFieldException(seen, 7, $serializer.INSTANCE.getDescriptor());
        }
        this.appVersion = appVersion;
        this.clientTime = clientTime;
        this.deviceId = deviceId;
    }

    /**
     * No checks here: null strings or any clientTime are stored as given.
     */
    public ClientInfo(String appVersion, long clientTime, String deviceId) {
        this.appVersion = appVersion;
        this.clientTime = clientTime;
        this.deviceId = deviceId;
    }

    /**
     * Writes all three elements in descriptor index order without skipping defaults, so every
     * encoded ClientInfo has all three. The caller must already have begun the structure and must
     * end it afterwards.
     */
    public static final void write$Self(ClientInfo self, CompositeEncoder output, SerialDescriptor serialDesc) {
        output.encodeStringElement(serialDesc, 0, self.appVersion);
        output.encodeLongElement(serialDesc, 1, self.clientTime);
        output.encodeStringElement(serialDesc, 2, self.deviceId);
    }

    public final long getClientTime() {
        return clientTime;
    }

    /**
     * Each call reads the clock again, so two calls give different clientTime values.
     */
    public static ClientInfo create() {
        return Companion.createDefaultClientInfo();
    }

    public static final class Companion {
        public final ClientInfo createDefaultClientInfo() {
            // The timestamp is wall-clock milliseconds at the moment of creation, and the device
            // id comes from the shared DeviceInfo instance.
            return new ClientInfo("1.19.1", System.currentTimeMillis(),
                    DeviceInfo.Companion.getInstance().getCompositeId());
        }

        private Companion() {}

        /**
         * Lets the static Companion field reach the private constructor; the marker is ignored.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<ClientInfo> serializer() {
            return $serializer.INSTANCE;
        }
    }

    public static final class $serializer implements GeneratedSerializer<ClientInfo> {
        public static final $serializer INSTANCE = new $serializer();
        /**
         * Shared by every use of INSTANCE and set once in the static block below.
         */
        public static final SerialDescriptor descriptor;

        static {
            // INSTANCE is already set here because its initializer comes earlier in the text.
            // Passing it lets the descriptor ask this serializer for its child serializers. The 3
            // is the element count.
            PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor(
                    "com.evridex.personal_safety.firebasefunctions.ClientInfo", INSTANCE, 3);
            // Marking each element as not optional matches the constructor's 7 mask.
            serialDescriptor.addElement("appVersion", false);
            serialDescriptor.addElement("clientTime", false);
            serialDescriptor.addElement("deviceId", false);
            descriptor = serialDescriptor;
        }

        @Override
        public ClientInfo deserialize(Decoder decoder) {
            SerialDescriptor descriptor = getDescriptor();
            CompositeDecoder input = decoder.beginStructure(descriptor);
            String appVersion;
            String deviceId;
            long clientTime;
            int seen;
            // Formats that promise elements in order are read straight through, and seen is set to
            // 7 without any per-element tracking.
            if (input.decodeSequentially()) {
                appVersion = input.decodeStringElement(descriptor, 0);
                clientTime = input.decodeLongElement(descriptor, 1);
                deviceId = input.decodeStringElement(descriptor, 2);
                seen = 7;
            } else {
                appVersion = null;
                clientTime = 0L;
                seen = 0;
                // Otherwise elements may arrive in any order; each one read sets its bit, and a
                // repeated index overwrites the earlier value.
                boolean decoding = true;
                deviceId = null;
                while (decoding) {
                    int index = input.decodeElementIndex(descriptor);
                    if (index != CompositeDecoder.DECODE_DONE) {
                        if (index != 0) {
                            if (index != 1) {
                                if (index != 2) {
                                    // An index outside 0 to 2 aborts decoding.
                                    throw new UnknownFieldException(index);
                                }
                                deviceId = input.decodeStringElement(descriptor, 2);
                                seen |= 4;
                                continue;
                            }
                            clientTime = input.decodeLongElement(descriptor, 1);
                            seen |= 2;
                            continue;
                        }
                        appVersion = input.decodeStringElement(descriptor, 0);
                        seen |= 1;
                        continue;
                    }
                    // DECODE_DONE ends the loop. An absent element keeps null or 0 and its bit
                    // stays clear, so the constructor rejects it.
                    decoding = false;
                }
            }
            // The structure is closed before construction, so a missing-field error comes only
            // after the input has been fully consumed.
            input.endStructure(descriptor);
            return new ClientInfo(seen, appVersion, clientTime, deviceId, null);
        }

        @Override
        public void serialize(Encoder encoder, ClientInfo value) {
            SerialDescriptor descriptor = getDescriptor();
            CompositeEncoder output = encoder.beginStructure(descriptor);
            ClientInfo.write$Self(value, output, descriptor);
            output.endStructure(descriptor);
        }

        private $serializer() {}

        @Override
        public KSerializer<?>[] childSerializers() {
            // Array positions match the descriptor's element indices, which puts the long
            // serializer at index 1.
            KSerializer<?>[] serializers = new KSerializer[3];
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            serializers[0] = stringSerializer;
            serializers[1] = LongSerializer.INSTANCE;
            serializers[2] = stringSerializer;
            return serializers;
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
        }
    }
}
