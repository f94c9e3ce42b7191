package com.evridex.personal_safety.rts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

import app.tracking.SchedulerType;

/**
 * This enum contains the tracking mode string representations.
 */
enum TrackingMode {
  /**
   * A: adaptive scheduler
   */
  A("A"),
  /**
   * B: alarm scheduler
   */
  B("B"),
  /**
   * C: coroutine scheduler
   */
  C("C");

  /**
   * The tracking mode companion.
   */
  public static TrackingMode fromValue(String value) {
    return Companion.fromValue(value);
  }

  public static final class Companion {
    /**
     * Needs an exact match. An unknown or null value returns null instead of throwing.
     */
    public final TrackingMode fromValue(String value) {
      return TrackingMode.
        getByValue().
      get(value);
    }

    private Companion() {}

    public Companion(DefaultConstructorMarker constructorMarker) {
      this();
    }
  }

  /**
   * The converter used for translating a {@code TrackingMode} to a
   * {@code SchedulerType} and vice versa.
   */
  public static final class ModeConverter {
    /**
     * Each SchedulerType may appear only once, or the inverted map keeps only the last mode for
     * it.
     */
    private static final Map<TrackingMode, SchedulerType> kindToMode = MapsKt.mapOf(
      TuplesKt.to(TrackingMode.A, SchedulerType.Adaptive),
      TuplesKt.to(TrackingMode.B, SchedulerType.Alarm),
      TuplesKt.to(TrackingMode.C, SchedulerType.Coroutine)
    );

    private static final Map<SchedulerType, TrackingMode> modeToKind;

    /**
     * Converts a {@code SchedulerType} to a {@code TrackingMode}
     *
     * @return The converted tracking mode
     */
    public TrackingMode fromMode(SchedulerType schedulerType) {
      // Throws NullPointerException for a null or unmapped scheduler type.
      return Objects.requireNonNull(modeToKind.get(schedulerType));
    }

    /**
     * Converts a {@code TrackingMode} to a {@code SchedulerType}
     *
     * @return The converted scheduler type
     */
    public SchedulerType toMode(TrackingMode mode) {
      return Objects.requireNonNull(kindToMode.get(mode));
    }


    private ModeConverter() {
      super();
    }

    static {
      // kindToMode is declared above this block, so it is already filled. If it were moved below,
      // this block would read null.
      INSTANCE = new ModeConverter();

      Collection<Pair<SchedulerType, TrackingMode>> inverted = new ArrayList<>(kindToMode.size());
      Iterator<Map.Entry<TrackingMode, SchedulerType>> it = kindToMode.entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry<TrackingMode, SchedulerType> entry = it.next();

        inverted.add(new Pair<>(
          entry.getValue(),
          entry.getKey()
        ));
      }
      modeToKind = MapsKt.
        toMap(inverted);
    }

    public static final ModeConverter INSTANCE;
  }

  public static final Companion Companion;
  private static final Map<String, TrackingMode> valueMap;

  private final String value;

  public static final Map<String, TrackingMode> getByValue() {
    return valueMap;
  }

  public final String getValue() {
    return value;
  }

  static {
    TrackingMode[] modes = values();

    // Three modes need far fewer slots, so the capacity is raised to 16.
    Map<String, TrackingMode> byValue = new LinkedHashMap<>(
      RangesKt.coerceAtLeast(MapsKt.mapCapacity(modes.length), 16)
    );

    for (TrackingMode mode : modes) {
      byValue.put(
        mode.getValue(),
        mode
      );
    }
    valueMap = byValue;
    Companion = new Companion(null);
  }

  private TrackingMode(String value) {
    this.value = value;
  }

}
