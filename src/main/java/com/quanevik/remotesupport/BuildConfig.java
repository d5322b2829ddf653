package com.quanevik.remotesupport;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quanevik.remotesupport";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1030;
  public static final String VERSION_NAME = "1.3";
}
