package com.prinefen.ezledger;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.prinefen.ezledger";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 508;
  public static final String VERSION_NAME = "1.30";
  public static final String APP_RELEASE_DATE = "2026-10-12";
  public static final String APP_SOURCE_VERSION = "0.3.6.6";
  public static final String APP_UPDATE_API_URL = "https://ledger-app.example/wp-json/appvendor/v1/app-update";
  public static final String APP_USER_API_BASE = "https://ledger-app.example/wp-json/appvendor/v1/app-users";
  public static final String I18N_API_BASE = "https://ledger-app.example/wp-json/appvendor/v1/i18n";
}
