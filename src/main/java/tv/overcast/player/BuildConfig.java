package tv.overcast.player;

/** Build constants for the Overcast Player. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tv.overcast.player.tv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "tv";
    public static final int VERSION_CODE = 26112009;
    public static final String VERSION_NAME = "1.3.6-tv";
    public static final boolean TV = true;
    public static final long WEB_VERSION = 2611200912L;
    public static final String OTA_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE5PRu8tnUgnLgfrfe7srMVDWsKyGtg/OQD9YqXydReI8m+4r9eFE36NjKI+T4dNnYv1i0aliW2JNeWNbcLAXKOA==";
}
