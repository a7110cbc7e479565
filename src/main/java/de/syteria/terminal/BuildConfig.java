package de.syteria.terminal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.syteria.terminal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "syteria";
  public static final int VERSION_CODE = 319;
  public static final String VERSION_NAME = "V10.05.55";
  // Field from build type: release
  public static final boolean UPDATES = true;
}
