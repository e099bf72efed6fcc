package com.gallenex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String DASHBOARD_URL = "https://dashboard.example";

  public static final String APPLICATION_ID = "com.gallenex.app.dev";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "dev";

  public static final int VERSION_CODE = 778;

  public static final String VERSION_NAME = "1.0.778-dev";
}
