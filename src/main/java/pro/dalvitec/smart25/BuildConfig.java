package pro.dalvitec.smart25;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "pro.dalvitec.smart25";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 124;
  public static final String VERSION_NAME = "2.5.124";
}
