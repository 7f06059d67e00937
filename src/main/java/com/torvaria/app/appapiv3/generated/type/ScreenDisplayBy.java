package com.torvaria.app.appapiv3.generated.type;

/**
 * Method that the screen should be displayed
 */
public enum ScreenDisplayBy {
  SHOWINLINE("showInline"),
  LAUNCHUSINGNATIVE("launchUsingNative"),
  LAUNCHUSINGINAPPBROWSER("launchUsingInAppBrowser"),
  /**
   * Auto generated constant for unknown enum values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  ScreenDisplayBy(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return this.rawValue;
  }

  /**
   * Exact, case-sensitive match on the wire value, e.g. "showInline" gives SHOWINLINE; null or any
   * other string returns $UNKNOWN rather than throwing.
   */
  public static ScreenDisplayBy safeValueOf(String rawValue) {
    for (ScreenDisplayBy enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
