package app.device;

import java.util.Map;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * Encodes the whole map as a single JSON string value.
 */
public final class MapStringAnySerializer implements KSerializer<Map<String, ? extends Object>> {
  public static final MapStringAnySerializer INSTANCE = new MapStringAnySerializer();
  private static final SerialDescriptor descriptor;

  static {
    String name = MapStringAnySerializer.class.getName();
    Intrinsics.checkNotNullExpressionValue(name, "MapStringAnySerializer::class.java.name");
    descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor(name, PrimitiveKind.STRING.INSTANCE);
  }

  @Override
  public Map<String, Object> deserialize(Decoder decoder) {
    Intrinsics.checkNotNullParameter(decoder, "decoder");

    return new JsonString(decoder.decodeString()).parseMap();
  }

  @Override
  public SerialDescriptor getDescriptor() {
    return descriptor;
  }

  @Override
  public void serialize(Encoder encoder, Map<String, ? extends Object> value) {
    Intrinsics.checkNotNullParameter(encoder, "encoder");
    Intrinsics.checkNotNullParameter(value, "value");
    // Values must be types JSONObject can represent; nested maps and collections follow org.json
    // conversion.
    String string = new JSONObject(value).toString();
    Intrinsics.checkNotNullExpressionValue(string, "JSONObject(value).toString()");
    encoder.encodeString(string);
  }

  private MapStringAnySerializer() {

  }
}
