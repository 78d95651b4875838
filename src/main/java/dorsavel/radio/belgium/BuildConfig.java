package dorsavel.radio.belgium;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dorsavel.radio.belgium";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.6";
  public static final int VERSION_CODE = 66;
}
