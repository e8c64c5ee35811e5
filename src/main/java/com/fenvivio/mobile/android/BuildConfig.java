package com.fenvivio.mobile.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenvivio.mobile.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.6.0";
  public static final int VERSION_CODE = 49;
}
