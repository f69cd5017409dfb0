package kr.solvovik.sky;

public final class BuildConfig {
  public static final String APPLICATION_ID = "kr.solvovik.sky";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "0.1";

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String API_BASE = "http://127.0.0.1:8080";

  public static final boolean PUSH = true;
}
