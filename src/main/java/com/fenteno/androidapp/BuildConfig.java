package com.fenteno.androidapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenteno.androidapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "symbols";
  public static final int VERSION_CODE = 102;
  public static final String VERSION_NAME = "5.6.1.2022.08.18";
  public static final String COLBENSON_PLATFORM = "24s";
  public static final String URL_HOST = "api.bookapp.example";
  public static final boolean hasAds = true;
  public static final boolean hasPushNotifications = true;
  public static final boolean shareEnable = true;
  public static final boolean is24sModel = true;
  public static final boolean hasShake = false;
  public static final boolean needServerToConnectPetition = false;
}
