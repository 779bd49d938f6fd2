package br.com.oblarel.nexora;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "br.com.oblarel.nexora.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.4.1-debug";
  public static final String REDMAX_API_BASE_URL = "https://api.streaming-service.example/";
  public static final String REDMAX_LOGIN_PATH = "api/public/xtream/test-login";
}
