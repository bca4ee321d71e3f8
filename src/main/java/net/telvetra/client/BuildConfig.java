package net.telvetra.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.chaos.client";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 130;
  public static final String VERSION_NAME = "1.0.30";
  public static final String BRAND_APP_NAME = "ChaosM";
  public static final String TENANT_SLUG = "chaos";
  public static final String MASTER_BASE_URL = "https://master.example";
  public static final String TENANT_UPDATE_BASE_URL = "https://master.example";
  public static final String TENANT_PATCH_BASE_URL = "https://tenant.example/patch";
  public static final String TENANT_DATA_BASE_URL = "https://tenant.example/data";
  public static final String TENANT_PATCH_LIST_FILE = "plist.txt";
  public static final String TENANT_PATCH_PROGRESS_FILE = "andro_chaos.dat";
  public static final String TENANT_GRF_FILES = "data.grf";
  public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
  public static final String GOOGLE_AUTH_URL = "";
  public static final boolean TENANT_NAVIGATION_TABLES = true;
}
