package app.transcode2;

import app.decode.DecodePath;
import app.decode.LoadPath;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import app.pool.ThrowableListPool;

import app.key.MultiClassKey;

/**
 * A cache class for storing and retrieving {@link DecodePath}s for a given data, decoded
 * resource, and transcoded resource class.
 *
 * <p>Instances of this class are thread safe.
 */
public class TranscoderCache {
  /**
   * Guarded by synchronizing on the map itself; every read and write below takes that lock.
   */
  private final androidx.collection.a_2<MultiClassKey, DecodePath<?, ?, ?>> keyMap =
      new androidx.collection.a_2<>();
  /**
   * Holds at most one spare lookup key. getAndSet(null) hands it to one thread at a time, so
   * concurrent lookups never mutate the same key.
   */
  private final AtomicReference<MultiClassKey> reusableKey = new AtomicReference<>();

  /**
   * Marker stored for classes with no path. It lets get tell "known to have no path" apart from
   * "not cached yet" (null).
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private static final DecodePath<?, ?, ?> EMPTY_PATH = new DecodePath(Object.class,
      Object.class, Object.class,
      Collections.singletonList(
          new LoadPath(
          Object.class,
          Object.class,
          Object.class,
          Collections.emptyList(),
          new ThrowableListPool(), null)),
      null);

  // Reuses a single key instance for lookups when one is available.
  private MultiClassKey getLookupKey(Class<?> dataClass, Class<?> resourceClass,
      Class<?> transcodeClass) {
    // Taking the key out leaves null behind, so a lookup that overlaps this one allocates its own
    // key instead of sharing it.
    MultiClassKey key = reusableKey.getAndSet(null);
    if (key == null) {
      key = new MultiClassKey();
    }
    key.set(dataClass, resourceClass, transcodeClass);
    return key;
  }

  /**
   * Returns the cached {@link DecodePath} if it exists or null otherwise.
   *
   * <p> A null response indicates that there was no entry in the cache. A response of {@link
   * #EMPTY_PATH} indicates that there was an entry in the cache that indicates that no path
   * exists. A non null non empty response indicates that there was a valid path in the cache.
   * </p>
   *
   * @param dataClass The class that the resource to decode will come from.
   * @param resourceClass The class that the resource will be decoded into.
   * @param transcodeClass The class that the resource will be transcoded to.
   * @param <Data> The type that the resource will be decoded from.
   * @param <TResource> The type that the resource will be decoded to.
   * @param <Transcode> The type the resource will be transcoded to.
   */
  @SuppressWarnings("unchecked")
  public <Data, TResource, Transcode> DecodePath<Data, TResource, Transcode> get(
      Class<Data> dataClass, Class<TResource> resourceClass,
      Class<Transcode> transcodeClass) {
    final DecodePath<Data, TResource, Transcode> result;
    MultiClassKey key = getLookupKey(dataClass, resourceClass, transcodeClass);
    synchronized (keyMap) {
      result = (DecodePath<Data, TResource, Transcode>) keyMap.get(key);
    }
    // Return the key only after the map read has finished with it. Only one spare is kept; a later
    // set replaces it.
    reusableKey.set(key);
    return result;
  }

  /**
   * Sets the provided {@link DecodePath} in the cache for the given data, resource, and
   * transcode classes.
   *
   * <p> Callers should pass null to indicate that no such path exists; null is stored as
   * {@link #EMPTY_PATH}. Passing null repeatedly for the same classes has the same effect as
   * passing it once.
   * </p>
   *
   * @param dataClass The class that the resource to decode will come from.
   * @param resourceClass The class that the resource will be decoded into.
   * @param transcodeClass The class that the resource will be transcoded to.
   * @param decodePath The {@link DecodePath}.
   */
  public void put(
      Class<?> dataClass,
      Class<?> resourceClass,
      Class<?> transcodeClass,
      DecodePath<?, ?, ?> decodePath) {
    synchronized (keyMap) {
      // Stored entries get a fresh key, never the reusable one, because a key inside the map must
      // not change after insertion.
      keyMap.put(
          new MultiClassKey(dataClass, resourceClass, transcodeClass),
          decodePath == null ? EMPTY_PATH : decodePath);
    }
  }

  /**
   * Returns true if the given path is the marker stored for classes without a path.
   */
  public boolean isEmptyPath(DecodePath<?, ?, ?> path) {
    return EMPTY_PATH.equals(path);
  }
}
