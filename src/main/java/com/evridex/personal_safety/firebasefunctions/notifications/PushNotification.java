/*
 * Builds and serializes a push message addressed to a list of direct-message topics, carrying
 * client info, a send time, an optional generic payload and an optional numeric id.
 * Companion.createDefault, also reached through create, makes a fresh ClientInfo and turns each
 * receiver id into a topic through TopicSubscriber. It copies the ClientInfo's clientTime so both
 * timestamps match. Because the payload type T varies, Companion.serializer wraps a payload
 * serializer in a new $serializer each time. That serializer decodes into a presence bitmask that
 * the marker constructor checks, and it encodes through write$Self. Elements 0 to 2 are required,
 * while data and notificationId are optional and default to null.
 */
package com.evridex.personal_safety.firebasefunctions.notifications;

import com.evridex.personal_safety.firebasefunctions.ClientInfo;

import app.push.TopicSubscriber;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

@Serializable
public final class PushNotification<T> {
    public static final Companion Companion = new Companion(null);
    /**
     * Class-level descriptor built with no serializer attached. It is used only to name missing
     * fields in the marker constructor and matches each $serializer descriptor in name and
     * elements.
     */
    private static final SerialDescriptor $cachedDescriptor;
    private final ClientInfo clientInfo;
    private final List<String> receivers;
    private final long clientTime;
    private final T data;
    private final Long notificationId;

    static {
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor(
                "com.evridex.personal_safety.firebasefunctions.notifications.PushNotification", null, 5);
        serialDescriptor.addElement("clientInfo", false);
        serialDescriptor.addElement("receivers", false);
        serialDescriptor.addElement("clientTime", false);
        serialDescriptor.addElement("data", true);
        serialDescriptor.addElement("notificationId", true);
        $cachedDescriptor = serialDescriptor;
    }

    /**
     * Bits 0 to 2 of seen mark clientInfo, receivers and clientTime; bit 3 (8) marks data and bit
     * 4 (0x10) marks notificationId. Only bits 0 to 2 are checked. For example, seen = 15 passes
     * because 15 & 7 = 7, keeps data, and leaves notificationId null.
     */
    public PushNotification(int seen, ClientInfo clientInfo, List<String> receivers, long clientTime, T data,
            Long notificationId, SerializationConstructorMarker marker) {
        // The first three fields are required, data and notificationId are optional
        if (7 != (seen & 7)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 7, $cachedDescriptor);
        }
        this.clientInfo = clientInfo;
        this.receivers = receivers;
        this.clientTime = clientTime;
        // An optional element whose bit is clear is stored as null, whatever argument was passed
        // in.
        if ((seen & 8) == 0) {
            this.data = null;
        } else {
            this.data = data;
        }
        if ((seen & 0x10) == 0) {
            this.notificationId = null;
        } else {
            this.notificationId = notificationId;
        }
    }

    /**
     * No validation; only the marker overload below calls it.
     */
    private PushNotification(ClientInfo clientInfo, List<String> receivers, long clientTime, T data,
            Long notificationId) {
        this.clientInfo = clientInfo;
        this.receivers = receivers;
        this.clientTime = clientTime;
        this.data = data;
        this.notificationId = notificationId;
    }

    /**
     * Public entry used by Companion.createDefault; the marker argument is ignored.
     */
    public PushNotification(ClientInfo clientInfo, List<String> receivers, long clientTime, T data,
            Long notificationId, DefaultConstructorMarker marker) {
        this(clientInfo, receivers, clientTime, data, notificationId);
    }

    /**
     * The three required elements are always written. data and notificationId are written only
     * when non-null or when the format asks for defaults, so with both null and defaults declined,
     * only three elements are written.
     */
    public static final <T0> void write$Self(PushNotification<T0> self, CompositeEncoder output,
            SerialDescriptor serialDesc, KSerializer<T0> typeSerial0) {
        output.encodeSerializableElement(serialDesc, 0, ClientInfo.$serializer.INSTANCE, self.clientInfo);
        // A new list serializer is built on every write.
        output.encodeSerializableElement(serialDesc, 1, new ArrayListSerializer<>(StringSerializer.INSTANCE),
                self.receivers);
        output.encodeLongElement(serialDesc, 2, self.clientTime);
        if (output.shouldEncodeElementDefault(serialDesc, 3) || self.data != null) {
            output.encodeNullableSerializableElement(serialDesc, 3, typeSerial0, self.data);
        }
        if (output.shouldEncodeElementDefault(serialDesc, 4) || self.notificationId != null) {
            output.encodeNullableSerializableElement(serialDesc, 4, LongSerializer.INSTANCE, self.notificationId);
        }
    }

    public final long getClientTime() {
        return clientTime;
    }

    /** PushNotification.create(receiverIds, data) as the Kotlin callers write it: no notification id. */
    public static <T> PushNotification<T> create(List<String> receiverIds, T data) {
        // Passes a null notificationId, so element 4 is left out of the encoding unless the format
        // writes defaults.
        return Companion.createDefault(receiverIds, data, null);
    }

    public static final class Companion {
        /**
         * Each receiver id becomes one topic, in the same order and with duplicates kept. An empty
         * list gives an empty receivers list, which is still a required element.
         */
        public final <T> PushNotification<T> createDefault(List<String> receiverIds, T data, Long notificationId) {
            ClientInfo clientInfo = ClientInfo.Companion.createDefaultClientInfo();
            // collectionSizeOrDefault yields the collection's size, or 10 for a non-Collection
            // iterable, and is used only as the initial capacity.
            ArrayList<String> receiverTopics = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(receiverIds, 10));
            for (String receiverId : receiverIds) {
                receiverTopics.add(TopicSubscriber.instance.directMessageTopic(receiverId));
            }
            // Reusing the ClientInfo time, instead of reading the clock again, keeps the two
            // timestamps identical.
            long clientTime = clientInfo.getClientTime();
            return new PushNotification<>(clientInfo, receiverTopics, clientTime, data, notificationId, null);
        }

        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Default-argument bridge where mask bit 2 replaces data with null and bit 4 replaces
         * notificationId; the list is always passed through. For example, mask = 6 calls
         * createDefault(list, null, null). The last parameter is ignored.
         */
        public static PushNotification createDefault$default(Companion companion, List list, Object data,
                Long notificationId, int mask, Object unused) {
            return companion.createDefault(list, (mask & 2) != 0 ? null : data,
                    (mask & 4) != 0 ? null : notificationId);
        }

        /**
         * Each call builds a new serializer and descriptor, and the payload serializer given must
         * match T.
         */
        public final <T0> KSerializer<PushNotification<T0>> serializer(KSerializer<T0> typeSerial0) {
            return new $serializer<>(typeSerial0);
        }
    }

    public static final class $serializer<T> implements GeneratedSerializer<PushNotification<T>> {
        /**
         * Built per instance because it is tied to this serializer, unlike the class-level
         * descriptor.
         */
        public final SerialDescriptor descriptor;
        /**
         * Set only by the public constructor; the private one leaves it null.
         */
        private KSerializer<T> typeSerial0;

        private $serializer() {
            // Registering this lets the descriptor obtain childSerializers and
            // typeParametersSerializers from this instance.
            PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor(
                    "com.evridex.personal_safety.firebasefunctions.notifications.PushNotification", this, 5);
            serialDescriptor.addElement("clientInfo", false);
            serialDescriptor.addElement("receivers", false);
            serialDescriptor.addElement("clientTime", false);
            serialDescriptor.addElement("data", true);
            serialDescriptor.addElement("notificationId", true);
            descriptor = serialDescriptor;
        }

        @Override
        public PushNotification<T> deserialize(Decoder decoder) {
            SerialDescriptor descriptor = getDescriptor();
            CompositeDecoder input = decoder.beginStructure(descriptor);
            // Formats that return true promise all elements in index order, so no per-element
            // index reads are needed.
            boolean sequential = input.decodeSequentially();
            ClientInfo clientInfo = null;
            List<String> receivers;
            Long notificationId;
            long clientTime;
            int seen;
            T data;
            if (sequential) {
                clientInfo = input.decodeSerializableElement(descriptor, 0, ClientInfo.$serializer.INSTANCE, null);
                receivers = (List<String>) input.decodeSerializableElement(descriptor, 1,
                        new ArrayListSerializer<>(StringSerializer.INSTANCE), null);
                clientTime = input.decodeLongElement(descriptor, 2);
                // The optional elements are decoded here too, which is why seen becomes 31, all
                // five bits.
                data = input.decodeNullableSerializableElement(descriptor, 3, typeSerial0, null);
                notificationId = input.decodeNullableSerializableElement(descriptor, 4, LongSerializer.INSTANCE,
                        null);
                seen = 31;
            } else {
                // Here any element that never arrives keeps the null or 0 set below, and its bit
                // stays clear.
                notificationId = null;
                clientTime = 0L;
                seen = 0;
                boolean decoding = true;
                receivers = null;
                data = null;
                while (decoding) {
                    int index = input.decodeElementIndex(descriptor);
                    if (index != CompositeDecoder.DECODE_DONE) {
                        if (index != 0) {
                            if (index != 1) {
                                if (index != 2) {
                                    if (index != 3) {
                                        if (index != 4) {
                                            throw new UnknownFieldException(index);
                                        }
                                        notificationId = input.decodeNullableSerializableElement(descriptor, 4,
                                                LongSerializer.INSTANCE, notificationId);
                                        seen |= 0x10;
                                        continue;
                                    }
                                    data = input.decodeNullableSerializableElement(descriptor, 3, typeSerial0, data);
                                    seen |= 8;
                                    continue;
                                }
                                clientTime = input.decodeLongElement(descriptor, 2);
                                seen |= 4;
                                continue;
                            }
                            // Unchecked cast from the list serializer's result to a list of
                            // strings.
                            receivers = (List<String>) input.decodeSerializableElement(descriptor, 1,
                                    new ArrayListSerializer<>(StringSerializer.INSTANCE), receivers);
                            seen |= 2;
                            continue;
                        }
                        clientInfo = input.decodeSerializableElement(descriptor, 0, ClientInfo.$serializer.INSTANCE,
                                clientInfo);
                        seen |= 1;
                        continue;
                    }
                    // DECODE_DONE stops the loop; a required element with a clear bit is rejected
                    // by the constructor.
                    decoding = false;
                }
            }
            // The structure is closed before construction, so missing required fields are reported
            // after input ends.
            input.endStructure(descriptor);
            return new PushNotification<>(seen, clientInfo, receivers, clientTime, data, notificationId, null);
        }

        @Override
        public void serialize(Encoder encoder, PushNotification<T> value) {
            SerialDescriptor descriptor = getDescriptor();
            CompositeEncoder output = encoder.beginStructure(descriptor);
            // Forwards typeSerial0 so the payload uses the serializer chosen when this instance
            // was made.
            PushNotification.write$Self(value, output, descriptor, typeSerial0);
            output.endStructure(descriptor);
        }

        /**
         * The private constructor runs first to build the descriptor; only then is the payload
         * serializer stored.
         */
        public $serializer(KSerializer<T> typeSerial0) {
            this();
            this.typeSerial0 = typeSerial0;
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            KSerializer<?>[] serializers = new KSerializer[5];
            serializers[0] = ClientInfo.$serializer.INSTANCE;
            serializers[1] = new ArrayListSerializer<>(StringSerializer.INSTANCE);
            LongSerializer longSerializer = LongSerializer.INSTANCE;
            serializers[2] = longSerializer;
            // Nullable wrappers let null data and a null id be encoded and decoded.
            serializers[3] = BuiltinSerializersKt.getNullable(typeSerial0);
            serializers[4] = BuiltinSerializersKt.getNullable(longSerializer);
            return serializers;
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            // The payload serializer is the only type-parameter serializer this class reports.
            return new KSerializer[]{typeSerial0};
        }
    }
}
