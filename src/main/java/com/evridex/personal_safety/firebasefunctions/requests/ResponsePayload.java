/*
 * Models a reply to a request: a request id, client details, an approved or declined status, and
 * an optional auto flag, error and typed payload, plus the kotlinx.serialization code that encodes
 * and decodes it. Callers build instances through the Companion factories, which go through a
 * private constructor that takes the current client info from FunctionBase. Encoding runs through
 * $serializer.serialize, which hands off to the static write method. Decoding reads elements into
 * locals, sets one bit in seen1 for each element index it reads, and passes everything to the
 * seen1 constructor, which rejects input that lacks any of the first three fields. The payload
 * type is fixed by passing its serializer to Companion.serializer.
 */
package com.evridex.personal_safety.firebasefunctions.requests;

import com.evridex.personal_safety.firebasefunctions.ClientInfo;
import com.evridex.personal_safety.firebasefunctions.FunctionBase;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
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
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

@Serializable
public final class ResponsePayload<T> {

    /**
     * Holds the factories and the serializer lookup; the static forwarders below call into it.
     */
    public static final ResponsePayload.Companion Companion = new ResponsePayload.Companion(null);
    private final String requestId;
    private final ClientInfo clientInfo;
    private final ResponsePayload.ResponseStatus status;
    /**
     * Optional in the wire format: null when omitted, and left out on encode when null unless the
     * format encodes defaults.
     */
    private final Boolean isAuto;
    private final ResponsePayload.ResponseError error;
    /**
     * Its encoding depends on the KSerializer for T passed to Companion.serializer.
     */
    private final T payload;
    /**
     * Lists the six serial elements in index order 0 to 5; the seen1 constructor uses it only to
     * report missing fields.
     */
    private static final SerialDescriptor descriptor;

    // Used by the generated serializer; the bits of seen1 mark which fields were read.
    public ResponsePayload(int seen1, String requestId, ClientInfo clientInfo, ResponsePayload.ResponseStatus status, Boolean isAuto, ResponsePayload.ResponseError error, Object payload, SerializationConstructorMarker serializationConstructorMarker) {
        // Bits 1, 2 and 4 stand for requestId, clientInfo and status, and all three must be set;
        // reading only requestId and clientInfo gives seen1 = 3, and 3 & 7 = 3, so a missing-field
        // exception is thrown.
        if (7 != (seen1 & 7)) {
            PluginExceptionsKt.throwMissingFieldException(seen1, 7, descriptor);
        }

        this.requestId = requestId;
        this.clientInfo = clientInfo;
        this.status = status;
        // Bits 8, 16 and 32 mark isAuto, error and payload; each unset bit leaves its field null,
        // so seen1 = 7 yields a response with all three null.
        if ((seen1 & 8) == 0) {
            this.isAuto = null;
        } else {
            this.isAuto = isAuto;
        }

        if ((seen1 & 16) == 0) {
            this.error = null;
        } else {
            this.error = error;
        }

        if ((seen1 & 32) == 0) {
            this.payload = null;
        } else {
            // The cast to T is unchecked; the value's real type comes from the payload serializer
            // used while decoding.
            this.payload = (T) payload;
        }

    }

    /**
     * Reads the client info at construction time, so each factory-built response carries whatever
     * FunctionBase reports at that moment.
     */
    private ResponsePayload(String requestId, ResponsePayload.ResponseStatus status, Boolean isAuto, ResponsePayload.ResponseError error, T payload) {
        this(requestId, FunctionBase.Companion.getClientInfo(), status, isAuto, error, payload);
    }

    private ResponsePayload(String requestId, ClientInfo clientInfo, ResponsePayload.ResponseStatus status, Boolean isAuto, ResponsePayload.ResponseError error, T payload) {
        super();
        this.requestId = requestId;
        this.clientInfo = clientInfo;
        this.status = status;
        this.isAuto = isAuto;
        this.error = error;
        this.payload = payload;
    }

    /**
     * Writes elements by index in descriptor order. Indices 0 to 2 are always written; 3 to 5 are
     * skipped when null unless the encoder asks for defaults. A declined response has a null error
     * and payload, so it encodes only requestId, clientInfo, status and, if set, isAuto.
     */
    public static final <T0> void write(ResponsePayload<T0> self, CompositeEncoder output, SerialDescriptor serialDesc, KSerializer<T0> typeSerial0) {
        output.encodeStringElement(serialDesc, 0, self.requestId);
        output.encodeSerializableElement(serialDesc, 1, ClientInfo.$serializer.INSTANCE, self.clientInfo);
        output.encodeSerializableElement(serialDesc, 2, ResponsePayload.ResponseStatus.Companion.serializer(), self.status);
        if (output.shouldEncodeElementDefault(serialDesc, 3) || self.isAuto != null) {
            output.encodeNullableSerializableElement(serialDesc, 3, BooleanSerializer.INSTANCE, self.isAuto);
        }

        if (output.shouldEncodeElementDefault(serialDesc, 4) || self.error != null) {
            output.encodeNullableSerializableElement(serialDesc, 4, ResponsePayload.ResponseError.$serializer.INSTANCE, self.error);
        }

        // The same skipping rule, inverted into an early return for the last element.
        if (!output.shouldEncodeElementDefault(serialDesc, 5) && self.payload == null) {
            return;
        }

        output.encodeNullableSerializableElement(serialDesc, 5, typeSerial0, self.payload);
    }

    static {
        // Built with a null serializer argument; $serializer builds its own descriptor with the
        // same names and optional flags, and the two must stay in step.
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("com.evridex.personal_safety.firebasefunctions.requests.ResponsePayload", null, 6);
        desc.addElement("requestId", false);
        desc.addElement("clientInfo", false);
        desc.addElement("status", false);
        // The true flag marks isAuto, error and payload as optional, matching the bits the seen1
        // constructor lets be absent.
        desc.addElement("isAuto", true);
        desc.addElement("error", true);
        desc.addElement("payload", true);
        descriptor = desc;
    }

    /**
     * Entry point for the Companion factories; the marker argument is ignored and payload is cast
     * to T unchecked.
     */
    public ResponsePayload(String requestId, ResponsePayload.ResponseStatus status, Boolean isAuto, ResponsePayload.ResponseError error, Object payload, DefaultConstructorMarker marker) {
        this(requestId, status, isAuto, error, (T) payload);
    }

    /** The Companion's factories, for Kotlin callers. */
    public static <T> ResponsePayload<T> approved(String requestId, T payload, Boolean isAuto) {
        return Companion.approved(requestId, payload, isAuto);
    }

    public static <T> ResponsePayload<T> declined(String requestId, Boolean isAuto) {
        return Companion.declined(requestId, isAuto);
    }

    public static <T> ResponsePayload<T> approvedWithError(String requestId, ResponsePayload.ResponseError error, Boolean isAuto, T payload) {
        return Companion.approvedWithError(requestId, error, isAuto, payload);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Substitutes null for the optional arguments flagged in mask.
        public static ResponsePayload approvedWithError$default(ResponsePayload.Companion companion, String requestId, ResponsePayload.ResponseError error, Boolean isAuto, Object payload, int mask, Object handler) {
            if ((mask & 4) != 0) {
                isAuto = null;
            }

            if ((mask & 8) != 0) {
                payload = null;
            }

            return companion.approvedWithError(requestId, error, isAuto, payload);
        }

        /**
         * Approved with no error; a null isAuto is dropped from the encoded form.
         */
        public final <T> ResponsePayload<T> approved(String requestId, T payload, Boolean isAuto) {
            return new ResponsePayload<>(requestId, ResponsePayload.ResponseStatus.Approved, isAuto, null, payload, null);
        }

        /**
         * Declined responses carry neither an error nor a payload.
         */
        public final <T> ResponsePayload<T> declined(String requestId, Boolean isAuto) {
            return new ResponsePayload<>(requestId, ResponsePayload.ResponseStatus.Declined, isAuto, null, null, null);
        }

        /**
         * Status is still Approved, but an error is attached alongside the payload.
         */
        public final <T> ResponsePayload<T> approvedWithError(String requestId, ResponsePayload.ResponseError error, Boolean isAuto, T payload) {
            return new ResponsePayload<>(requestId, ResponsePayload.ResponseStatus.Approved, isAuto, error, payload, null);
        }

        /**
         * Returns a new serializer on each call, bound to the caller's serializer for T.
         */
        public final <T0> KSerializer<ResponsePayload<T0>> serializer(KSerializer<T0> typeSerial0) {
            return new ResponsePayload.$serializer<>(typeSerial0);
        }
    }

    /**
     * Serializer for one payload type: typeSerial0 handles element 5, and the other elements use
     * fixed serializers.
     */
    public static final class $serializer<T> implements GeneratedSerializer<ResponsePayload<T>> {
        public final SerialDescriptor descriptor;
        /**
         * Set by the public constructor right after the private one has built the descriptor.
         */
        private KSerializer<T> typeSerial0;

        private $serializer() {
            // Registers this serializer as the descriptor's owner; names, order and optional flags
            // must match write and the static descriptor.
            PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("com.evridex.personal_safety.firebasefunctions.requests.ResponsePayload", this, 6);
            desc.addElement("requestId", false);
            desc.addElement("clientInfo", false);
            desc.addElement("status", false);
            desc.addElement("isAuto", true);
            desc.addElement("error", true);
            desc.addElement("payload", true);
            this.descriptor = desc;
        }

        @Override
        public ResponsePayload<T> deserialize(Decoder decoder) {
            SerialDescriptor desc = this.getDescriptor();
            CompositeDecoder input = decoder.beginStructure(desc);
            String requestId = null;
            ClientInfo clientInfo = null;
            ResponsePayload.ResponseStatus status = null;
            Boolean isAuto = null;
            ResponsePayload.ResponseError error = null;
            T payload = null;
            int seen1 = 0;
            // Sequential mode means the format supplies every element in index order, so all six
            // are read once and seen1 becomes 63, with all six bits set.
            if (input.decodeSequentially()) {
                requestId = input.decodeStringElement(desc, 0);
                clientInfo = input.decodeSerializableElement(desc, 1, ClientInfo.$serializer.INSTANCE, null);
                status = input.decodeSerializableElement(desc, 2, ResponsePayload.ResponseStatus.Companion.serializer(), null);
                isAuto = input.decodeNullableSerializableElement(desc, 3, BooleanSerializer.INSTANCE, null);
                error = input.decodeNullableSerializableElement(desc, 4, ResponsePayload.ResponseError.$serializer.INSTANCE, null);
                payload = input.decodeNullableSerializableElement(desc, 5, this.typeSerial0, null);
                seen1 = 63;
            } else {
                // Otherwise elements may come in any order or be missing; the loop runs until
                // DECODE_DONE and ORs in the bit 1 << index for each element read.
                boolean reading = true;

                while (reading) {
                    int index = input.decodeElementIndex(desc);
                    switch (index) {
                        case CompositeDecoder.DECODE_DONE:
                            reading = false;
                            break;
                        case 0:
                            requestId = input.decodeStringElement(desc, 0);
                            seen1 |= 1;
                            break;
                        case 1:
                            // If a key repeats, the earlier value goes back to the decoder as the
                            // previous value.
                            clientInfo = input.decodeSerializableElement(desc, 1, ClientInfo.$serializer.INSTANCE, clientInfo);
                            seen1 |= 2;
                            break;
                        case 2:
                            status = input.decodeSerializableElement(desc, 2, ResponsePayload.ResponseStatus.Companion.serializer(), status);
                            seen1 |= 4;
                            break;
                        case 3:
                            isAuto = input.decodeNullableSerializableElement(desc, 3, BooleanSerializer.INSTANCE, isAuto);
                            seen1 |= 8;
                            break;
                        case 4:
                            error = input.decodeNullableSerializableElement(desc, 4, ResponsePayload.ResponseError.$serializer.INSTANCE, error);
                            seen1 |= 16;
                            break;
                        case 5:
                            payload = input.decodeNullableSerializableElement(desc, 5, this.typeSerial0, payload);
                            seen1 |= 32;
                            break;
                        default:
                            // Any index outside 0 to 5 stops decoding.
                            throw new UnknownFieldException(index);
                    }
                }
            }

            // The structure is closed before validation, so a missing-field error comes from the
            // constructor after all input is consumed.
            input.endStructure(desc);
            // Required-field checks and null defaults for absent optional fields happen in the
            // seen1 constructor.
            return new ResponsePayload<>(seen1, requestId, clientInfo, status, isAuto, error, payload, null);
        }

        @Override
        public void serialize(Encoder encoder, ResponsePayload<T> value) {
            SerialDescriptor desc = this.getDescriptor();
            CompositeEncoder output = encoder.beginStructure(desc);
            // All element rules live in write, so encoding and the skipping rules stay in one
            // place.
            ResponsePayload.write(value, output, desc, this.typeSerial0);
            output.endStructure(desc);
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            // Order must match element indices 0 to 5; the last three are wrapped as nullable to
            // match their optional fields.
            KSerializer<?>[] serializers = new KSerializer[]{StringSerializer.INSTANCE, ClientInfo.$serializer.INSTANCE, ResponsePayload.ResponseStatus.Companion.serializer(), BuiltinSerializersKt.getNullable(BooleanSerializer.INSTANCE), BuiltinSerializersKt.getNullable(ResponsePayload.ResponseError.$serializer.INSTANCE), BuiltinSerializersKt.getNullable(this.typeSerial0)};
            return serializers;
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return this.descriptor;
        }

        public $serializer(KSerializer<T> typeSerial0) {
            this();
            this.typeSerial0 = typeSerial0;
        }

        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            // The payload serializer is the only type-parameter serializer.
            return new KSerializer[]{this.typeSerial0};
        }
    }

    @Serializable
    public static final class ResponseError {
        public static final ResponsePayload.ResponseError.Companion Companion = new ResponsePayload.ResponseError.Companion(null);
        private final String code;
        private final String reason;

        public ResponseError(int seen1, String code, String reason, SerializationConstructorMarker serializationConstructorMarker) {
            // Bit 1 is code; seen1 = 2, with only reason present, throws a missing-field
            // exception.
            if (1 != (seen1 & 1)) {
                PluginExceptionsKt.throwMissingFieldException(seen1, 1, ResponsePayload.ResponseError.$serializer.INSTANCE.getDescriptor());
            }

            this.code = code;
            // An absent reason defaults to null.
            if ((seen1 & 2) == 0) {
                this.reason = null;
            } else {
                this.reason = reason;
            }

        }

        public ResponseError(String code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        /**
         * Code is always written; reason is written only when non-null or when the encoder encodes
         * defaults.
         */
        public static final void write(ResponsePayload.ResponseError self, CompositeEncoder output, SerialDescriptor serialDesc) {
            output.encodeStringElement(serialDesc, 0, self.code);
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.reason != null) {
                output.encodeNullableSerializableElement(serialDesc, 1, StringSerializer.INSTANCE, self.reason);
            }

        }

        public static final class Companion {
            private Companion() {
            }

            public final KSerializer<ResponsePayload.ResponseError> serializer() {
                return ResponsePayload.ResponseError.$serializer.INSTANCE;
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }

        public static final class $serializer implements GeneratedSerializer<ResponsePayload.ResponseError> {
            /**
             * Shared instance with no state; the static descriptor below refers to it, and
             * declaration order makes sure INSTANCE is set first.
             */
            public static final ResponsePayload.ResponseError.$serializer INSTANCE = new ResponsePayload.ResponseError.$serializer();
            public static final SerialDescriptor descriptor;

            static {
                PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("com.evridex.personal_safety.firebasefunctions.requests.ResponsePayload.ResponseError", INSTANCE, 2);
                desc.addElement("code", false);
                desc.addElement("reason", true);
                descriptor = desc;
            }

            private $serializer() {
            }

            @Override
            public ResponsePayload.ResponseError deserialize(Decoder decoder) {
                SerialDescriptor desc = this.getDescriptor();
                CompositeDecoder input = decoder.beginStructure(desc);
                String code = null;
                String reason = null;
                int seen1 = 0;
                if (input.decodeSequentially()) {
                    code = input.decodeStringElement(desc, 0);
                    reason = input.decodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, null);
                    // Sequential mode reads both elements, so seen1 = 3.
                    seen1 = 3;
                } else {
                    boolean reading = true;

                    while (reading) {
                        int index = input.decodeElementIndex(desc);
                        switch (index) {
                            case CompositeDecoder.DECODE_DONE:
                                reading = false;
                                break;
                            case 0:
                                code = input.decodeStringElement(desc, 0);
                                seen1 |= 1;
                                break;
                            case 1:
                                reason = input.decodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, reason);
                                seen1 |= 2;
                                break;
                            default:
                                throw new UnknownFieldException(index);
                        }
                    }
                }

                input.endStructure(desc);
                return new ResponsePayload.ResponseError(seen1, code, reason, null);
            }

            @Override
            public void serialize(Encoder encoder, ResponsePayload.ResponseError value) {
                SerialDescriptor desc = this.getDescriptor();
                CompositeEncoder output = encoder.beginStructure(desc);
                ResponsePayload.ResponseError.write(value, output, desc);
                output.endStructure(desc);
            }

            @Override
            public KSerializer<?>[] childSerializers() {
                // Element order is code, then a nullable reason.
                KSerializer<?>[] serializers = new KSerializer[]{StringSerializer.INSTANCE, BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE)};
                return serializers;
            }

            @Override
            public SerialDescriptor getDescriptor() {
                return descriptor;
            }

            @Override
            public KSerializer<?>[] typeParametersSerializers() {
                // There are no type parameters, so the library's default applies.
                return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
            }
        }
    }

    @Serializable
    public static enum ResponseStatus {
        Approved,
        Declined;

        public static final ResponsePayload.ResponseStatus.Companion Companion = new ResponsePayload.ResponseStatus.Companion(null);
        /**
         * Built on first use; in PUBLICATION mode concurrent first calls may each run the factory,
         * but all of them see the first stored result.
         */
        private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate;

        public static final Lazy getCachedSerializerDelegate() {
            return $cachedSerializer$delegate;
        }

        static {
            $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, ResponseStatusSerializerFactory.INSTANCE);
        }

        public static final class Companion {
            private Companion() {
            }

            private final Lazy getCachedSerializerDelegate() {
                return ResponsePayload.ResponseStatus.getCachedSerializerDelegate();
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Casts the cached serializer, typed as KSerializer<Object>, to the enum's serializer
             * type.
             */
            public final KSerializer<ResponsePayload.ResponseStatus> serializer() {
                return (KSerializer) this.getCachedSerializerDelegate().getValue();
            }
        }
    }
}
