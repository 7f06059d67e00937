/*
 * Maps the app environment raw strings to constants, with $UNKNOWN standing in for any string that
 * matches none of them.
 */
package com.torvaria.app.appapiv3.generated.type;

/**
 * The app environments
 */
public enum AppEnvironment {
  IOS("ios"),
  ANDROID("android"),
  WEB("web"),
  /**
   * Auto generated constant for unknown enum values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  AppEnvironment(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return this.rawValue;
  }

  /**
   * Linear scan over values(); a null or unmatched raw value such as "tv" falls through to
   * $UNKNOWN instead of throwing.
   */
  public static AppEnvironment safeValueOf(String rawValue) {
    for (AppEnvironment enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
