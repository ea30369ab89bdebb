package co.zallario.base;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "recommendme.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "recommendme";
  public static final int VERSION_CODE = 71;
  public static final String VERSION_NAME = "4.0.2";
  public static final String LOGO = "ic_launcher_imarket";
}
