package vn.fenverio.camai;

final public class BuildConfig {
  public static final String APPLICATION_ID = "vn.fenverio.camai";
  public static final String BUILD_TYPE = "debug";
  public static final String FCM_API_KEY = "";
  public static final String FCM_APP_ID = "";
  public static final String FCM_PROJECT_ID = "";
  public static final String FCM_SENDER_ID = "";
  public static final int VERSION_CODE = 1300;
  public static final String VERSION_NAME = "0.13.0";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
