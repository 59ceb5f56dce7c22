package com.obtezo.kk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obtezo.kk";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "32463132463335";
  public static final int VERSION_CODE = 126;
  public static final String VERSION_NAME = "1.2.6";
}
