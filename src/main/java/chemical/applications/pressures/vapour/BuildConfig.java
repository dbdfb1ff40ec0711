package chemical.applications.pressures.vapour;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "chemical.applications.pressures.vapour";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 41;

  public static final String VERSION_NAME = "5.0";
}
