package ink.sandu.rili;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ink.sandu.rili";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "2.0.28";
  public static final String APP_VERSION_NAME = "2.0.28";
  public static final String APP_API_URL = "https://calendar.example/app_api.php";
  public static final String WEATHER_URL = "https://calendar.example/weather.php";
  public static final String BASE_URL = "https://calendar.example/";
}
