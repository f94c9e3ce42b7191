package app.device;

import java.util.Map;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import org.json.JSONObject;

import y8.Intrinsics;

/**
 * Encodes the whole map as a single JSON string value.
 */
public final class MapStringAnySerializer implements KSerializer<Map<String, ? extends Object>> {
  public static final MapStringAnySerializer INSTANCE = new MapStringAnySerializer();
  private static final SerialDescriptor descriptor;

  static {
    String name = MapStringAnySerializer.class.getName();
    Intrinsics.d(name, "MapStringAnySerializer::class.java.name");
    descriptor = q9.h_2.a(name, q9.e_2.i_2.a);
  }

  @Override
  public Map<String, Object> deserialize(Decoder decoder) {
    Intrinsics.e(decoder, "decoder");

    return new JsonString(decoder.m()).parseMap();
  }

  @Override
  public SerialDescriptor getDescriptor() {
    return descriptor;
  }

  @Override
  public void serialize(Encoder encoder, Map<String, ? extends Object> value) {
    Intrinsics.e(encoder, "encoder");
    Intrinsics.e(value, "value");
    // Values must be types JSONObject can represent; nested maps and collections follow org.json
    // conversion.
    String string = new JSONObject(value).toString();
    Intrinsics.d(string, "JSONObject(value).toString()");
    encoder.encodeString(string);
  }

  private MapStringAnySerializer() {

  }
}
