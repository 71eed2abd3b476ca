package com.example.new_make_money;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean ALLOW_DEBUG_RELEASE_SIGNING = true;
  public static final String APPLICATION_ID = "com.example.new_make_money";
  public static final String BUILD_TYPE = "release";
  public static final String OFFICIAL_CERT_SHA256 = "";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "2.0.4";
}
