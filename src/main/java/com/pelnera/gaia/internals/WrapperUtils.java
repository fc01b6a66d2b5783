/*
 * Static helpers for the providers: an MD5 hex digest, a Base64 AES key, random alphanumeric
 * strings, connectivity checks on the active network, a formatted timestamp, and log calls that do
 * nothing unless DEBUG_MODE is set. The random string generator is a nested class built fresh for
 * each request. Its static initialiser logs through logD, so that output depends on DEBUG_MODE the
 * first time the class is used.
 */
package com.pelnera.gaia.internals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class WrapperUtils {
	/**
	 * Public and mutable; every log method checks it on each call, so clearing it at runtime
	 * silences later logging.
	 */
	public static boolean DEBUG_MODE = true;
	/**
	 * Tag used by the shorter log overloads that take no tag.
	 */
	public static String PROVIDER_TAG = "*gaia-providers";

	// ------------------------------------------------------------------
	// Common Java functions
	// ------------------------------------------------------------------
	public static final String md5(final String s) {
	    
		final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        // The input is hashed as UTF-8 bytes, so a given text gives the same digest regardless
	        // of the platform's default charset.
	        digest.update(s.getBytes("UTF-8"));
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuilder hexString = new StringBuilder(messageDigest.length*2);
	        for (byte aMessageDigest : messageDigest) {
	        	// Masking with 0xFF turns the signed byte into 0-255, and values below 16 get a
	        	// leading zero, so each byte is exactly two hex digits. Byte -1 becomes 255 and
	        	// "ff"; byte 5 becomes "05". The 16-byte MD5 digest thus yields 32 characters.
	        	int uibyte = aMessageDigest & 0xFF;
	            if (uibyte<16) hexString.append('0');
	            hexString.append(Integer.toHexString(uibyte));
	        }
	        return hexString.toString();
	        
	    } catch (NoSuchAlgorithmException e) {
	    	// Checked lookup failures are rethrown unchecked, so callers do not have to handle
	    	// them.
	    	throw new RuntimeException("Huh, MD5 should be supported?", e);
	    } catch (UnsupportedEncodingException e) {
	    	throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	    } 

	}

    @SuppressLint("TrulyRandom")
	public static final String getAes(int p_lengthInBits) {
        String out = null;

        try {
            SecureRandom sr = new SecureRandom();
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            // p_lengthInBits must be a length the AES key generator accepts, such as 128 or 256;
            // otherwise the exception is swallowed and null is returned.
            kg.init(p_lengthInBits,sr);
            SecretKey sk = kg.generateKey();
            // Base64.DEFAULT wraps long output and ends with a newline, so trim the result before
            // comparing or embedding it.
            out = Base64.encodeToString(sk.getEncoded(),Base64.DEFAULT);

        } catch(Exception e) { }

        return out;

    }

	private static final class TdRandomString {
		private final Random m_rand;
		private final char[] m_buffer;
		/**
		 * 62 characters: digits, then uppercase, then lowercase letters, so index 0 is '0', 10 is
		 * 'A' and 36 is 'a'.
		 */
		private static final char[] s_tdCharset;

		static {
            StringBuilder strBuilder = new StringBuilder();

			for (char cnum = '0'; cnum<='9'; cnum ++) strBuilder.append(cnum);
			for (char cualpha = 'A'; cualpha<='Z'; cualpha ++) strBuilder.append(cualpha);
			for (char clalpha = 'a'; clalpha<='z'; clalpha ++) strBuilder.append(clalpha);

            String tempString = strBuilder.toString();
            logD(tempString);

			s_tdCharset = strBuilder.toString().toCharArray();
		}
		
		/**
		 * p_length fixes the output length; zero gives an empty string, and a negative value
		 * throws when the buffer is allocated.
		 */
		public TdRandomString(int p_length) {
			m_buffer = new char[p_length];
			m_rand = new SecureRandom();
		}
		
		/**
		 * Each call refills the buffer with uniform picks from the charset via SecureRandom and
		 * returns a new String built from it, so later calls leave earlier results unchanged.
		 */
		public String getNext() {
			for (int i=0; i<m_buffer.length; i++)
				m_buffer[i] = s_tdCharset[m_rand.nextInt(s_tdCharset.length)];
			return new String(m_buffer);
		}
		
	}

	public static final String getRandomString(int p_length) {
		// A new generator and SecureRandom are made on every call, so concurrent callers share no
		// state.
		TdRandomString tdrs = new TdRandomString(p_length);
		String randStr =  tdrs.getNext();
		return randStr;
	}

	// ------------------------------------------------------------------
	// Android related utils
	// ------------------------------------------------------------------
	public static final NetworkInfo getCurrentNetworkInfo(Context p_context) {
		NetworkInfo out = null;
        ConnectivityManager cm =
            (ConnectivityManager)p_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which the checks
        // below treat as not connected.
        out = cm.getActiveNetworkInfo();
		return out;
	}
	public static final boolean isNetworkConnected(Context p_context) {
		NetworkInfo ni = getCurrentNetworkInfo(p_context);
		return (ni!=null && ni.isConnected());
	}
	public static final boolean isNetworkWifi(Context p_context) {
		NetworkInfo ni = getCurrentNetworkInfo(p_context);
		// True only for a connected active Wi-Fi network; a connected mobile network gives false
		// here and true in isNetworkMobile.
		return (ni!=null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI);
		
	}
	public static final boolean isNetworkMobile(Context p_context) {
		NetworkInfo ni = getCurrentNetworkInfo(p_context);
		return (ni!=null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE);			
	}

	// ------------------------------------------------------------------
	// Date manipulation (timer)
	//	- para: format de la date
	// ------------------------------------------------------------------
	@SuppressLint("SimpleDateFormat")
	public static final String getDateTimeStamp(String p_format) {
		SimpleDateFormat dateFormat;
		
		// An invalid pattern throws IllegalArgumentException and a null one throws
		// NullPointerException. Both fall back to "yyyyMMddHHmmssSSSS", where milliseconds are
		// padded to four digits, so 7 ms prints as 0007. The default locale and time zone apply.
		try {
			dateFormat = new SimpleDateFormat(p_format);
		} catch (Exception ex) {
			dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
		}
		
		Date date = new Date();
		return dateFormat.format(date);
	}	

	// ------------------------------------------------------------------
	// Logs
	// ------------------------------------------------------------------
	public static final void logI(String p_message) { logI(PROVIDER_TAG, p_message); }
	/**
	 * Each level forwards to android.util.Log only while DEBUG_MODE is true; otherwise the message
	 * is dropped.
	 */
	public static final void logI(String p_tag, String p_message) {
		if (DEBUG_MODE)
			android.util.Log.i(p_tag, p_message);
	}
	
	public static final void logD(String p_message) { logD(PROVIDER_TAG, p_message); }	
	public static final void logD(String p_tag, String p_message) {
		if (DEBUG_MODE)
			android.util.Log.d(p_tag, p_message);
	}

	public static final void logW(String p_message, Throwable p_exception) { logW(PROVIDER_TAG, p_message, p_exception); }	
	public static final void logW(String p_tag, String p_message, Throwable p_exception) {
		if (DEBUG_MODE)
			android.util.Log.w(p_tag, p_message,p_exception);
	}	

	public static final void logE(String p_message, Throwable p_exception) { logE(PROVIDER_TAG, p_message, p_exception); }
	public static final void logE(String p_tag, String p_message, Throwable p_exception) {
		if (DEBUG_MODE)
			android.util.Log.e(p_tag, p_message, p_exception);
	}	
}
