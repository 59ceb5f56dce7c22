package sunrise.api;

/**
 * Process-wide credentials set by the modules' initSDK; the reader engine's pre-check and sign-in
 * read them.
 */
public class CommonUtil {
    private static CommonUtil instance;

    public String appKey;
    public String appSecret;
    public String password;

    public static synchronized CommonUtil getInstance() {
        if (instance == null) {
            instance = new CommonUtil();
        }
        return instance;
    }

    /** Drops the credentials. */
    public static synchronized void clear() {
        instance = null;
    }

    public String getAppKey() { return appKey; }
    public void setAppKey(String appKey) { this.appKey = appKey; }
    public String getAppSecret() { return appSecret; }
    public void setAppSecret(String appSecret) { this.appSecret = appSecret; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
