package com.segment.analytics.android.integrations.google.analytics;

public final class R {

  private R() {
  }

  public static final class attr {

    private attr() {
    }

    public static final int circleCrop = 0x7f030080;
    public static final int imageAspectRatio = 0x7f03011d;
    public static final int imageAspectRatioAdjust = 0x7f03011e;
  }

  public static final class drawable {

    private drawable() {
    }

    public static final int common_full_open_on_phone = 0x7f070114;
  }

  public static final class id {

    private id() {
    }

    public static final int adjust_height = 0x7f080020;
    public static final int adjust_width = 0x7f080021;
    public static final int none = 0x7f08017f;
  }

  public static final class integer {

    private integer() {
    }

    public static final int google_play_services_version = 0x7f090008;
  }

  public static final class string {

    private string() {
    }

    public static final int common_google_play_services_enable_button = 0x7f0e0053;
    public static final int common_google_play_services_enable_text = 0x7f0e0054;
    public static final int common_google_play_services_enable_title = 0x7f0e0055;
    public static final int common_google_play_services_install_button = 0x7f0e0056;
    public static final int common_google_play_services_install_title = 0x7f0e0058;
    public static final int common_google_play_services_notification_ticker = 0x7f0e005a;
    public static final int common_google_play_services_unknown_issue = 0x7f0e005b;
    public static final int common_google_play_services_unsupported_text = 0x7f0e005c;
    public static final int common_google_play_services_update_button = 0x7f0e005d;
    public static final int common_google_play_services_update_text = 0x7f0e005e;
    public static final int common_google_play_services_update_title = 0x7f0e005f;
    public static final int common_google_play_services_updating_text = 0x7f0e0060;
    public static final int common_open_on_phone = 0x7f0e0062;
  }

  public static final class styleable {

    private styleable() {
    }

    public static final int[] LoadingImageView = {0x7f030080, 0x7f03011d, 0x7f03011e};

    public static final int LoadingImageView_circleCrop = 0x00000000;
    public static final int LoadingImageView_imageAspectRatio = 0x00000001;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000002;
  }
}
