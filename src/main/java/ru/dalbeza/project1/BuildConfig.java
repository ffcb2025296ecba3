package ru.dalbeza.project1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.dalbeza.project1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorUfin";
  public static final int VERSION_CODE = 186;
  public static final String VERSION_NAME = "3.7.1";
}
