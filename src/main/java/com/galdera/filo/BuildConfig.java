package com.galdera.filo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cellularline.eureka";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eurekaShared";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.5";
  public static final String FLAVOR_brand = "eureka";
  public static final String FLAVOR_type = "shared";
  public static final Boolean enableCrashlytics = true;
}
