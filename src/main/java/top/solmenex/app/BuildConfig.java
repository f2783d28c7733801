package top.solmenex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "top.solmenex.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2026.05.28";
  public static final int VERSION_CODE = 20260528;
}
