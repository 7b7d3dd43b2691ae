package control.smart.expensemanager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "control.smart.expensemanager";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 116;
  public static final String VERSION_NAME = "1.0.8.9";
}
