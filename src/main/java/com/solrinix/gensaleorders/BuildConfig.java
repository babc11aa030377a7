package com.solrinix.gensaleorders;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solrinix.gensaleorders";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 41551;
  public static final String VERSION_NAME = "4.15.51";
}
