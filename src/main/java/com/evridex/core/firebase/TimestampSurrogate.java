/*
 * Holds a timestamp as a whole-seconds count plus a nanoseconds part, and serializes it with
 * kotlinx.serialization under the serial name "Timestamp". The nested $serializer owns the single
 * shared descriptor and handles both directions. serialize opens a structure and hands the field
 * writing to the static write method. deserialize reads the fields, records which ones arrived in
 * a bit mask, and passes that mask to the bitmask constructor, which rejects missing fields and
 * negative values.
 */
package com.evridex.core.firebase;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;

@Serializable
final class TimestampSurrogate {

    public static final Companion Companion = new Companion(null);

    /**
     * Whole seconds; the constructor rejects values below zero.
     */
    private final long seconds;

    private final int nanoseconds;

    /**
     * Writes seconds as element 0 and nanoseconds as element 1. These indexes must match the order
     * in which the descriptor declares the elements and the indexes that deserialize reads.
     */
    public static final void write(TimestampSurrogate self, CompositeEncoder output, SerialDescriptor serialDesc) {
        Intrinsics.checkNotNullParameter(self, "self");
        Intrinsics.checkNotNullParameter(output, "output");
        Intrinsics.checkNotNullParameter(serialDesc, "serialDesc");
        output.encodeLongElement(serialDesc, 0, self.seconds);
        output.encodeIntElement(serialDesc, 1, self.nanoseconds);
    }

    /**
     * Bit 1 of seen0 means seconds was read and bit 2 means nanoseconds was read. For example,
     * seen0 = 1 gives 1 & 3 = 1, which is not 3, so a missing-field exception is thrown before any
     * field is assigned.
     */
    public TimestampSurrogate(int seen0, long seconds, int nanoseconds, SerializationConstructorMarker serializationConstructorMarker) {
        if ((seen0 & 3) != 3) {
            PluginExceptionsKt.throwMissingFieldException(seen0, 3, $serializer.INSTANCE.getDescriptor());
        }

        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
        // Both fields are assigned before this check, so a negative value still ends in
        // IllegalArgumentException. For example, seconds = -1 fails even when both fields were
        // present.
        if (!(this.seconds >= 0L && this.nanoseconds >= 0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public static final class $serializer implements GeneratedSerializer<TimestampSurrogate> {

        public static final $serializer INSTANCE;

        public static final SerialDescriptor descriptor;

        static {
            $serializer serializer = new $serializer();
            INSTANCE = serializer;
            // The order of the addElement calls fixes indexes 0 and 1, and false marks neither
            // element optional, which is why both mask bits are required.
            PluginGeneratedSerialDescriptor generatedDescriptor = new PluginGeneratedSerialDescriptor("Timestamp", serializer, 2);
            generatedDescriptor.addElement("seconds", false);
            generatedDescriptor.addElement("nanoseconds", false);
            descriptor = generatedDescriptor;
        }

        private $serializer() {
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            return new KSerializer[]{LongSerializer.INSTANCE, IntSerializer.INSTANCE};
        }

        @Override
        public TimestampSurrogate deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor descriptor = this.getDescriptor();
            CompositeDecoder input = decoder.beginStructure(descriptor);
            long seconds;
            int nanoseconds;
            int seen;
            // In sequential mode the decoder supplies the elements in index order with none
            // missing, so both are read directly and the mask is set to 3.
            if (input.decodeSequentially()) {
                seconds = input.decodeLongElement(descriptor, 0);
                nanoseconds = input.decodeIntElement(descriptor, 1);
                seen = 3;
            } else {
                seconds = 0L;
                nanoseconds = 0;
                seen = 0;
                boolean reading = true;

                // Otherwise the elements arrive by index in any order until the decoder returns
                // -1. Each read sets its bit, and any index other than 0 or 1 fails with
                // UnknownFieldException.
                while (reading) {
                    int index = input.decodeElementIndex(descriptor);
                    switch (index) {
                        case -1:
                            reading = false;
                            break;
                        case 0:
                            seconds = input.decodeLongElement(descriptor, 0);
                            seen |= 1;
                            break;
                        case 1:
                            nanoseconds = input.decodeIntElement(descriptor, 1);
                            seen |= 2;
                            break;
                        default:
                            throw new UnknownFieldException(index);
                    }
                }
            }

            // The structure is closed before construction, so a missing field or a negative value
            // is reported only after the whole input object has been consumed.
            input.endStructure(descriptor);
            return new TimestampSurrogate(seen, seconds, nanoseconds, null);
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public void serialize(Encoder encoder, TimestampSurrogate value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(value, "value");
            SerialDescriptor descriptor = this.getDescriptor();
            CompositeEncoder output = encoder.beginStructure(descriptor);
            TimestampSurrogate.write(value, output, descriptor);
            output.endStructure(descriptor);
        }

        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public final KSerializer<TimestampSurrogate> serializer() {
            return $serializer.INSTANCE;
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
