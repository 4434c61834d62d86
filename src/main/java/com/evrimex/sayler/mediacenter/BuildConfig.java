package com.evrimex.sayler.mediacenter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evrimex.sayler.mediacenter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "base";
  public static final int VERSION_CODE = 249;
  public static final String VERSION_NAME = "0.3.3";
}
