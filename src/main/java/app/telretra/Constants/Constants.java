/*
 * Defines one mutable base URL and fixed string names for an auth token, a timestamp, activation
 * and expiry dates, the active user, server credentials and IP, and a server response.
 */
package app.telretra.Constants;

public class Constants {

    /**
     * Not final, so any code may reassign it at runtime, and the one static value is shared by
     * every user of this class.
     */
    public static  String BASE_URL = "";

    public static final String TIMESTAMP = "timestamp";
    public static final String AUTH_TOKEN = "authtoken";
    public static final String ACTIVATION_DATE = "activationDate";
    public static final String EXPIRY_DATE = "expiryDate";
    public static final String REAL_EXPIRY_TIME = "realExpiryDate";
    public static final String ACTIVE_USER = "activeUser";
    public static final String SERVER_USERNAME = "serverusername";
    public static final String SERVER_PASSWORD = "serverpassword";
    public static final String SERVER_IP = "serverIp";
    public static final String SERVER_RESPONSE = "serverResponse";

}
