/*
 * Gaia is the process-wide entry point. initInstance stores the activity, builds the single Gaia
 * instance and sets debug logging. That instance creates one provider per service name and hands
 * them out through get_service. The static activity must be set before the private constructor
 * runs, because every provider is built from it. Gaia also offers a blocking progress dialog,
 * toggled on the UI thread, and a device identifier derived from hashed telephony, Wi-Fi and
 * Android ID values.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelnera.gaia.internals.Log;

import java.security.MessageDigest;
import java.util.UUID;

public class Gaia {

    // --- Constants ---

    public static final String JANUS_SERVICE       = "janus";
    /**
     * These names are lookup keys for get_service, matched without regard to case, so "AGON" also
     * finds the Agon provider.
     */
    public static final String HESPERIA_SERVICE    = "hesperia";
    public static final String RICAH_SERVICE       = "ricah";
    public static final String HESTIA_SERVICE      = "hestia";
    public static final String AGON_SERVICE        = "agon";
    public static final String IRIS_SERVICE        = "iris";
    public static final String ICHNAEA_SERVICE     = "ichnaea";
    public static final String HEPHAESTUS_SERVICE  = "hephaestus";
    
    /**
     * Providers read this at request time. It stays "gaia_app_default" unless the four-argument
     * initInstance replaces it.
     */
    public static String       m_app_id = "gaia_app_default";

    /**
     * The constructor and the dialog methods share this field; it is null until initInstance runs.
     */
    public static Activity     g_activity;

    // --- Initialization ---
    // Settings: the system properties gaia.server.url and gaia.server.url.debug point them elsewhere.
    public static String SERVER_URL = System.getProperty("gaia.server.url", "http://203.0.113.10/v6/");
    /**
     * Like SERVER_URL, this is read from system properties once, at class initialization.
     * Providers copy SERVER_URL into their own endpoint constants when they initialize, so a later
     * change only reaches providers not yet loaded.
     */
    public static String SERVER_URL_DEBUG = System.getProperty("gaia.server.url.debug", "http://203.0.113.10/v6/");

    public static void initInstance
        (Activity p_activity)
    {
        

        // A null activity is rejected before any field changes, so a failed call leaves g_activity
        // and g_instance as they were.
        if (p_activity == null) {
            throw new IllegalArgumentException ("Gaia: No activity defined for initialization."); 
        }

        // This assignment must come before the constructor call, because the constructor builds
        // every provider from g_activity.
        g_activity = p_activity;
        // Each call creates a new instance and new providers, replacing the previous ones.
        g_instance = new Gaia ();

        // Debug logging is set from the application's FLAG_DEBUGGABLE bit; setDebuggable can turn
        // it on afterwards.
        Log.setDebugMode ((p_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        
    }

    public static void initInstance
        (Activity p_activity, String p_ReleaseIP, String p_DebugIp)
    {
	    initInstance (p_activity);
    }

    public static void initInstance
        (Activity p_activity, String p_ReleaseIP, String p_DebugIp, String p_app_id)
    {
        initInstance (p_activity, p_ReleaseIP, p_DebugIp);
        // The app id is set after the base initialization. Providers already built still see it,
        // because they read Gaia.m_app_id at request time.
        m_app_id = p_app_id;
    }

    /**
     * Returns null until initInstance has succeeded once.
     */
    public static Gaia getInstance () { return g_instance; }

    public static void setDebuggable ()
    {
        Log.setDebugMode (true);
    }

    public static void setDebugServer ()
    {
        Log.setDebugServer (true);
    }

    public static boolean isGaiaDebug () {
        return Log.isDebugMode ();
    }


    // --- Attributes ---

    private static Gaia g_instance;

    /**
     * This field is written and cleared only inside runnables posted to the UI thread.
     */
    private ProgressDialog    m_dialog;

    private Janus             m_janus;
    private Hesperia          m_hesperides;
    private Ricah             m_ricah;
    private Agon              m_agon;
    private Hestia            m_hestia;
    private Iris              m_iris;
    private Ichnaea           m_ichnaea;
    private Hephaestus        m_hephaestus;

    public String deviceUDID(Activity mainActivity) {

		TelephonyManager tm = (TelephonyManager) mainActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice, androidId;
		String tmMACAddressHex;
		// Each source is prefixed with "", so a null result becomes the text "null" instead of
		// failing when hashCode is called.
		tmDevice = "" + tm.getDeviceId();
		String tmMACAddress = "" + getDeviceMacAddress(mainActivity);

		androidId = ""
				+ Settings.Secure.getString(mainActivity
						.getContentResolver(),
						Settings.Secure.ANDROID_ID);

		// Only the MAC string is SHA-256 hashed. The hex digest's hashCode then feeds the UUID
		// alongside the hashCodes of the plain strings.
		tmMACAddressHex = generateSHA256Hash(tmMACAddress);

		// Each 64-bit half is formed by shifting one int hash left 32 bits and OR-ing another int
		// hash into it. The most significant half uses the Android ID and the hashed MAC; the
		// least significant half uses the device ID and the raw MAC. The same inputs always give
		// the same UUID string.
		UUID deviceUuid = new UUID((long) androidId.hashCode() << 32
				| tmMACAddressHex.hashCode(), ((long) tmDevice
				.hashCode() << 32) | tmMACAddress.hashCode());

		String deviceId = deviceUuid.toString();

		return deviceId;
	}
    
    private String generateSHA256Hash(String strData){
        
        // The buffer starts empty, so a failure before any byte is written returns an empty
        // string.
        StringBuffer hexString= new StringBuffer("");
         
        try{
            
            MessageDigest digest= MessageDigest.getInstance("SHA-256");         
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // on different platforms.
            byte[] hash= digest.digest(strData.getBytes());                 
            hexString=new StringBuffer();
         
            for (int i=0;i<hash.length;i++){
                // Masking with 0xff turns the signed byte into 0..255; for example, byte -1 gives
                // 255 and "ff". A one-digit result, such as "a" for 10, gets a leading '0', so
                // every byte yields two characters and the 32-byte digest gives 64.
                String hex=Integer.toHexString(0xff & hash[i]);
                if(hex.length()==1)
                    hexString.append('0');
                hexString.append(hex);
            }
         
        }
        catch(Exception e){
            // Errors are logged, not thrown, so the caller receives the partial or empty hex
            // string.
            Log.e("*Gaia generateSHA256Hash","Error",e);
        }
         
        return hexString.toString();
    }

    private String getDeviceMacAddress(Activity main_activity) {
		WifiManager wifiManager = (WifiManager) main_activity
				.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo ();
        
        // deviceUDID prefixes this value with "", so a null MAC here becomes "null".
        return wInfo.getMacAddress();
	}
    
    private Gaia ()
    {
    	// The constructor reads the static g_activity, so it only works after initInstance has
    	// assigned it. Each provider also receives this instance.
    	m_janus    = new Janus (g_activity, this);
        m_hesperides=new Hesperia (g_activity, this);
        m_ricah    = new Ricah (g_activity, this);
        m_agon     = new Agon (g_activity, this);
        m_hestia   = new Hestia (g_activity, this);
        m_iris     = new Iris (g_activity, this);
        m_ichnaea  = new Ichnaea (g_activity, this);
        m_hephaestus = new Hephaestus (g_activity, this);
    }


    public void showDialog ()
    {
        
        // ProgressDialog must be created and shown on the UI thread, so the work is posted with
        // runOnUiThread and may run after this method returns.
        g_activity.runOnUiThread (new Runnable () { public void run () {
            m_dialog = new ProgressDialog (g_activity);
            // The dialog is not cancelable and is indeterminate, so it stays until hideDialog
            // dismisses it.
            m_dialog.setCancelable (false);
            m_dialog.setIndeterminate (true);
            m_dialog.show ();
         }});
    }

    public void hideDialog ()
    {
        
        g_activity.runOnUiThread (new Runnable () { public void run () {
            // The null check makes hideDialog a no-op when no dialog is showing, including on a
            // second call.
            if (m_dialog != null) {
                m_dialog.dismiss ();
                m_dialog = null;
            }

        }});
    }


    // --- Services ---

    public ServiceProvider get_service (String p_service)
    {
        
        // An unknown name returns null, and a null name throws NullPointerException from
        // equalsIgnoreCase.
        ServiceProvider result = null;
        if (p_service.equalsIgnoreCase (JANUS_SERVICE)) {
            result = m_janus;
        } else if (p_service.equalsIgnoreCase (HESPERIA_SERVICE)) {
            result = m_hesperides;
        } else if (p_service.equalsIgnoreCase (RICAH_SERVICE)) {
        	result = m_ricah;
        } else if (p_service.equalsIgnoreCase (HESTIA_SERVICE)) {
        	result = m_hestia;
        } else if (p_service.equalsIgnoreCase (AGON_SERVICE)) {
        	result = m_agon;
        } else if (p_service.equalsIgnoreCase (IRIS_SERVICE)) {
        	result = m_iris;
        } else if (p_service.equalsIgnoreCase (ICHNAEA_SERVICE)) {
        	result = m_ichnaea;
        } else if (p_service.equalsIgnoreCase (HEPHAESTUS_SERVICE)) {
            result = m_hephaestus;
	    }

        return result;
    }
}
