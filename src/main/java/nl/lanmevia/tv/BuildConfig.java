package nl.lanmevia.tv;

@SuppressWarnings("unused")
public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "nl.lanmevia.tv.connect";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 6;

    public static final String VERSION_NAME = "1.5";

    public static final String APP_URL = "";

    public static final String APP_NAME = "LanmeviaTV";

    public static final String APP_KEY = "";

    public static final String LAN_URL = "";

    public static final String LOGIN_USER = "";

    public static final String LOGIN_PASS = "";

    public static final boolean CONNECT = true;

    public static final String LICENSE_KEY = "MFkwEwPACyDIdr6GORTNPxDUze7ZMRjQLaLZX6iS/nUYNlbE7aJ4Lwh++FHk8VyIhTIBUparnUkiBAf9EhlZvWwVwukph4OzGRFceU5Qmts+Aqdqa2y+65S5VJ==";

    public static final String LICENSE_URL = "https://licenses.example/";
}
