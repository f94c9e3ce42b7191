/*
 * Shares one Gson instance that reads and writes only fields annotated with @Expose.
 */
package app.device;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonProvider {
   private static final Gson gson = (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation().create();

   public static Gson getGson() {
      return gson;
   }
}
