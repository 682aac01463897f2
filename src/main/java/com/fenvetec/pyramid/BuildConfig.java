package com.fenvetec.pyramid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenvetec.pyramid";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5908;
  public static final String VERSION_NAME = "15.9.8";
}
