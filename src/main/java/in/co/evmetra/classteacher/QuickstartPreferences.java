package in.co.evmetra.classteacher;

/**
 * Shared preference keys and constants used across the application.
 */
public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String REG_ID_MY = "Token";
    public static final String TAG = "TAG";
    /**
     * Student id from the selected "name : id" entry, stored by childAtten.
     */
    public static final String USERNAME = "UNAME";
    public static final String AUSER = "AUSER";
    public static final String APNO = "APNO";
    public static final String DISC = "DISC";
    public static final String STUDENTNAME = "SNAME";
    /**
     * Written at login from the chosen institute. Later screens put it before url_name as the
     * subdomain.
     */
    public static final String SCODE = "SCODE";
    // Server domain, prefixed with the school code as subdomain
    public static final String url_name = "campus-portal.example/";


}
