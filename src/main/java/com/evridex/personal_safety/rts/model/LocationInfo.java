/*
 * Holds one location sample with six optional fields, time as a Long and the rest as Doubles, and
 * lets kotlinx.serialization read and write it through the nested $serializer. Deserializing
 * builds a bit mask of the fields actually read and passes it to the mask constructor, which sets
 * every unread field to null. Serializing goes through write$Self, which writes a field only when
 * it is non-null or the format asks for defaults. The Companion's serializer() returns the single
 * $serializer instance.
 */
package com.evridex.personal_safety.rts.model;

import androidx.annotation.Keep;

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
import kotlinx.serialization.internal.DoubleSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;

/**
 * Keep marks the class so minification does not remove it.
 */
@Keep
@Serializable
public final class LocationInfo {
  public static final Companion Companion = new Companion(null);
  private final Double acc;
  private final Double alt;
  private final Double br;
  private final Double lat;
  private final Double lng;
  /**
   * Every field is nullable and null means absent: a missing key and an explicit null both end up
   * as null here.
   */
  private final Long time;

  public static final class Companion {
    private Companion() {}

    public Companion(DefaultConstructorMarker defaultConstructorMarker) {
      this();
    }

    public final KSerializer<LocationInfo> serializer() {
      return $serializer.INSTANCE;
    }
  }

  /**
   * Passing 63, binary 111111, sets all six default bits, so every argument is replaced by null
   * whatever was passed.
   */
  public LocationInfo() {
    this(null, null, null, null, null, null, 63, null);
  }

  /**
   * Used by the serializer; each bit of {@code seenFields} marks a field that was read.
   */
  public LocationInfo(int seenFields, Long time, Double lng, Double lat, Double alt, Double acc, Double br, SerializationConstructorMarker serializationConstructorMarker) {
    // With a required mask of 0 this test is never true, so no input throws a missing-field error.
    if ((seenFields & 0) != 0) {
      PluginExceptionsKt.throwMissingFieldException(seenFields, 0, $serializer.INSTANCE.getDescriptor());
    }
    // Each bit selects one field in descriptor order: 1 time, 2 lng, 4 lat, 8 alt, 16 acc, 32 br.
    // For example, seenFields 6 keeps lng and lat and sets the other four to null regardless of
    // the arguments passed.
    if ((seenFields & 1) == 0) {
      this.time = null;
    } else {
      this.time = time;
    }
    if ((seenFields & 2) == 0) {
      this.lng = null;
    } else {
      this.lng = lng;
    }
    if ((seenFields & 4) == 0) {
      this.lat = null;
    } else {
      this.lat = lat;
    }
    if ((seenFields & 8) == 0) {
      this.alt = null;
    } else {
      this.alt = alt;
    }
    if ((seenFields & 16) == 0) {
      this.acc = null;
    } else {
      this.acc = acc;
    }
    if ((seenFields & 32) == 0) {
      this.br = null;
    } else {
      this.br = br;
    }
  }

  /**
   * Stores the values as given, nulls included.
   */
  public LocationInfo(Long time, Double lng, Double lat, Double alt, Double acc, Double br) {
    this.time = time;
    this.lng = lng;
    this.lat = lat;
    this.alt = alt;
    this.acc = acc;
    this.br = br;
  }

  /**
   * Bit n of defaults replaces argument n with null before the plain constructor runs. For
   * example, defaults 48 (16 + 32) nulls acc and br and keeps the first four arguments.
   */
  public LocationInfo(Long time, Double lng, Double lat, Double alt, Double acc, Double br, int defaults, DefaultConstructorMarker defaultConstructorMarker) {
    this((defaults & 1) != 0 ? null : time, (defaults & 2) != 0 ? null : lng, (defaults & 4) != 0 ? null : lat, (defaults & 8) != 0 ? null : alt, (defaults & 16) != 0 ? null : acc, (defaults & 32) != 0 ? null : br);
  }

  /**
   * Describes the six elements and converts between a Decoder or Encoder and LocationInfo.
   */
  public static final class $serializer implements GeneratedSerializer<LocationInfo> {
    public static final $serializer INSTANCE;
    public static final SerialDescriptor descriptor;

    private $serializer() {
    }

    static {
      $serializer serializer = new $serializer();
      INSTANCE = serializer;
      // The names and their indexes 0 to 5 must match the switch in deserialize, the bits in the
      // mask constructor and the order in write$Self. Each element is added as optional (true),
      // which is why no field is required.
      PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.evridex.personal_safety.rts.model.LocationInfo", serializer, 6);
      pluginGeneratedSerialDescriptor.addElement("time", true);
      pluginGeneratedSerialDescriptor.addElement("lng", true);
      pluginGeneratedSerialDescriptor.addElement("lat", true);
      pluginGeneratedSerialDescriptor.addElement("alt", true);
      pluginGeneratedSerialDescriptor.addElement("acc", true);
      pluginGeneratedSerialDescriptor.addElement("br", true);
      descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public KSerializer<?>[] childSerializers() {
      DoubleSerializer doubleSerializer = DoubleSerializer.INSTANCE;
      // One nullable serializer per element in index order, Long for time and Double for the other
      // five, so null values are accepted.
      return new KSerializer[]{BuiltinSerializersKt.getNullable(LongSerializer.INSTANCE), BuiltinSerializersKt.getNullable(doubleSerializer), BuiltinSerializersKt.getNullable(doubleSerializer), BuiltinSerializersKt.getNullable(doubleSerializer), BuiltinSerializersKt.getNullable(doubleSerializer), BuiltinSerializersKt.getNullable(doubleSerializer)};
    }

    @Override
    public SerialDescriptor getDescriptor() {
      return descriptor;
    }

    @Override
    public KSerializer<?>[] typeParametersSerializers() {
      return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
    }

    @Override
    public LocationInfo deserialize(Decoder decoder) {
      Object br;
      Object alt;
      int seenFields;
      Object acc;
      Object lng;
      Object lat;
      Object time;
      SerialDescriptor desc = getDescriptor();
      CompositeDecoder composite = decoder.beginStructure(desc);
      // Formats that decode sequentially deliver all six elements in index order, so each is read
      // once and the mask is set to 63 without tracking presence.
      if (composite.decodeSequentially()) {
        Object decodedTime = composite.decodeNullableSerializableElement(desc, 0, LongSerializer.INSTANCE, null);
        DoubleSerializer doubleSerializer = DoubleSerializer.INSTANCE;
        Object decodedLng = composite.decodeNullableSerializableElement(desc, 1, doubleSerializer, null);
        Object decodedLat = composite.decodeNullableSerializableElement(desc, 2, doubleSerializer, null);
        Object decodedAlt = composite.decodeNullableSerializableElement(desc, 3, doubleSerializer, null);
        Object decodedAcc = composite.decodeNullableSerializableElement(desc, 4, doubleSerializer, null);
        br = composite.decodeNullableSerializableElement(desc, 5, doubleSerializer, null);
        acc = decodedAcc;
        alt = decodedAlt;
        lat = decodedLat;
        lng = decodedLng;
        time = decodedTime;
        seenFields = 63;
      } else {
        br = null;
        alt = null;
        Object readLng = null;
        Object readTime = null;
        Object readAcc = null;
        Object readLat = null;
        int readFields = 0;
        boolean reading = true;
        // Otherwise elements arrive in any order and may be absent; each index read sets its bit,
        // and the loop ends on DECODE_DONE. For input holding only lat and time, readFields ends
        // as 4 | 1 = 5, so lng, alt, acc and br become null.
        while (reading) {
          int index = composite.decodeElementIndex(desc);
          switch (index) {
            case CompositeDecoder.DECODE_DONE:
              reading = false;
              break;
            case 0:
              readTime = composite.decodeNullableSerializableElement(desc, 0, LongSerializer.INSTANCE, readTime);
              readFields |= 1;
              break;
            case 1:
              readLng = composite.decodeNullableSerializableElement(desc, 1, DoubleSerializer.INSTANCE, readLng);
              readFields |= 2;
              break;
            case 2:
              readLat = composite.decodeNullableSerializableElement(desc, 2, DoubleSerializer.INSTANCE, readLat);
              readFields |= 4;
              break;
            case 3:
              alt = composite.decodeNullableSerializableElement(desc, 3, DoubleSerializer.INSTANCE, alt);
              readFields |= 8;
              break;
            case 4:
              readAcc = composite.decodeNullableSerializableElement(desc, 4, DoubleSerializer.INSTANCE, readAcc);
              readFields |= 16;
              break;
            case 5:
              br = composite.decodeNullableSerializableElement(desc, 5, DoubleSerializer.INSTANCE, br);
              readFields |= 32;
              break;
            default:
              // Any index other than 0 to 5 or DECODE_DONE aborts decoding with
              // UnknownFieldException.
              throw new UnknownFieldException(index);
          }
        }
        seenFields = readFields;
        acc = readAcc;
        lng = readLng;
        lat = readLat;
        time = readTime;
      }
      composite.endStructure(desc);
      // The decoded Objects are cast to their field types, and the mask then decides which of them
      // are kept.
      return new LocationInfo(seenFields, (Long) time, (Double) lng, (Double) lat, (Double) alt, (Double) acc, (Double) br, null);
    }

    @Override
    public void serialize(Encoder encoder, LocationInfo value) {
      SerialDescriptor desc = getDescriptor();
      CompositeEncoder composite = encoder.beginStructure(desc);
      // Element writing is delegated to write$Self between beginStructure and endStructure.
      LocationInfo.write$Self(value, composite, desc);
      composite.endStructure(desc);
    }
  }

  public static final void write$Self(LocationInfo self, CompositeEncoder output, SerialDescriptor serialDesc) {
    // A null field is skipped unless shouldEncodeElementDefault returns true for its index, in
    // which case it is written as null; a non-null field is always written. With a format that
    // omits defaults, a sample with only lat and lng set produces just those two elements.
    if (output.shouldEncodeElementDefault(serialDesc, 0) || self.time != null) {
      output.encodeNullableSerializableElement(serialDesc, 0, LongSerializer.INSTANCE, self.time);
    }
    if (output.shouldEncodeElementDefault(serialDesc, 1) || self.lng != null) {
      output.encodeNullableSerializableElement(serialDesc, 1, DoubleSerializer.INSTANCE, self.lng);
    }
    if (output.shouldEncodeElementDefault(serialDesc, 2) || self.lat != null) {
      output.encodeNullableSerializableElement(serialDesc, 2, DoubleSerializer.INSTANCE, self.lat);
    }
    if (output.shouldEncodeElementDefault(serialDesc, 3) || self.alt != null) {
      output.encodeNullableSerializableElement(serialDesc, 3, DoubleSerializer.INSTANCE, self.alt);
    }
    if (output.shouldEncodeElementDefault(serialDesc, 4) || self.acc != null) {
      output.encodeNullableSerializableElement(serialDesc, 4, DoubleSerializer.INSTANCE, self.acc);
    }
    if (output.shouldEncodeElementDefault(serialDesc, 5) || self.br != null) {
      output.encodeNullableSerializableElement(serialDesc, 5, DoubleSerializer.INSTANCE, self.br);
    }
  }

  public final Double getAcc() {
    return this.acc;
  }

  public final Double getAlt() {
    return this.alt;
  }

  public final Double getBr() {
    return this.br;
  }

  public final Double getLat() {
    return this.lat;
  }

  public final Double getLng() {
    return this.lng;
  }

  public final Long getTime() {
    return this.time;
  }
}
