package com.valvidex.game;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gtahoiuc.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ver_release";
  public static final int VERSION_CODE = 82;
  public static final String VERSION_NAME = "1.0.81";
  public static final boolean IS_DEBUG = false;
  public static final String FLAVOR_NAME = "ver_release";
}
