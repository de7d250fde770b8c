package cn.com.brivotia.mobile.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cn.com.brivotia.mobile.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "3.0.13.2";
  public static final String VERSION_NAME_CODE = "移动安全中间件主线3.0.13.2_Android_build20241217";
}
