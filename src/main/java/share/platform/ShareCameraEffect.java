/*
 * Single-constant enum implementing h_2, where a() returns the minimum version given at
 * construction and b() returns the fixed action string.
 */
package share.platform;

import k5.h_2;

public enum ShareCameraEffect implements h_2 {
  SHARE_CAMERA_EFFECT(20170417);

  @Override
  public int a() {
    return minVersion;
  }

  @Override
  public String b() {
    return ACTION_NAME;
  }

  private final String ACTION_NAME = "com.facebook.platform.action.request.CAMERA_EFFECT";
  private final int minVersion;

  ShareCameraEffect(int minVersion) {
    this.minVersion = minVersion;
  }
}
