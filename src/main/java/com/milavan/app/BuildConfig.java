package com.milavan.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.milavan.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.2.0";
  public static final String STORE = "direct";
}
