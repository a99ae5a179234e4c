package com.pellavio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.Lethe.app";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "playstore";

  public static final int VERSION_CODE = 310128;

  public static final String VERSION_NAME = "10.4.240";

  public static final boolean IS_FOSS = false;
}
