package dk.torrodex.android.babymonitor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "dk.torrodex.android.babymonitor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavourBabyMonitorFree";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "2.1.9";
}
