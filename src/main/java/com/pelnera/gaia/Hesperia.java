/*
 * Handles numbered requests against one server endpoint: request_for sends each request id to a
 * private helper, which passes the user, app id and session key as query parameters and returns
 * the raw reply, an error-code string or a built URL. Save data is synced both ways through a
 * private local file named by the MD5 hex of the gaia key. That file holds one record,
 * username|timestamp|signature|content, where the signature is the MD5 of
 * username|timestamp|content. sync_down and sync_up compare the local and server records by
 * timestamp. On a conflict they return ERROR_CONFLICT at once, and a non-cancelable dialog on the
 * UI thread lets the user choose a side, whose data arrives later through m_listener.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.pelnera.gaia.internals.Log;
import com.pelnera.gaia.internals.WebQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class Hesperia extends ServiceProvider {


	private void log( String p_msg ) {
    	Log.d( "*Hesperia", p_msg );
    }

	
	/**
	 * Every query in this class goes to this one URL; the kind of request is carried by the "r"
	 * parameter.
	 */
	private static final String HESPERIDES_URL			= Gaia.SERVER_URL + "hesperia";

	/**
	 * Results are returned as strings, so callers compare them as text. The server's own reply
	 * codes are separate: sync_up treats "-3" as a conflict and maps any other reply starting with
	 * "-" to ERROR_SYNC_GENERIC.
	 */
	public static final String ERROR_NONE												= "0";
	public static final String ERROR_SYNC_GENERIC										= "-2";
	public static final String ERROR_REQUEST_INVALID									= "-101";
	public static final String ERROR_INVALID_SESSION									= "-300";
	public static final String ERROR_CONFLICT											= "-2000";
	public static final String ERROR_FILENAME_INVALID									= "-2001";
	
	/**
	 * Each id is the switch key in request_for and is also sent to the server as the "r" value, so
	 * renumbering one changes what the server receives.
	 */
	public static final int REQUEST_SYNC_DOWN 		= 0;
	public static final int REQUEST_SYNC_UP			= 1;
	public static final int REQUEST_ITEMLIST_GET	= 2;
	public static final int REQUEST_ITEM_UPDATE		= 3;
	
	public static final int REQUEST_UPDATE_CHECK		= 4;
	public static final int REQUEST_UPDATE_DOWNLOAD		= 5;
	public static final int REQUEST_UPDATE_DESCRIPTION  = 6;
	
	public static final int REQUEST_DLC_LIST			= 7;
	public static final int REQUEST_DLC_DOWNLOAD		= 8;
	
	public static final int REQUEST_VERSION_CHECK		= 9;
	public static final int REQUEST_NEWS_CHECK = 10;
	public static final int REQUEST_VERSION_LINK = 11;
	/**
	 * These are the positions of the four '|'-separated fields of a save record, in the order
	 * username, timestamp, MD5 signature, content.
	 */
	private static final int DATAPART_USERNAME = 0;
	private static final int DATAPART_TIMESTAMP = 1;
	private static final int DATAPART_MD5SIG = 2;
	private static final int DATAPART_CONTENT = 3;
	/**
	 * getActiveNetworkInfo returns null when there is no active network, so the null check must
	 * come before isConnected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
			  = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		
	}
	
	/**
	 * Returns true only when a network is up and a GET to the probe URL answers exactly 200. The
	 * probe URL comes from the system property gaia.probe.url, or the built-in default. A 204 or a
	 * redirect, any exception, or a connect taking over 1500 ms all give false. Only the connect
	 * timeout is set, so a slow response can still block the caller.
	 */
	private boolean hasActiveInternetConnection() {
		if (isNetworkAvailable()) {
			try {
				HttpURLConnection urlc = (HttpURLConnection) (new URL(System.getProperty("gaia.probe.url", "http://www.google.com")).openConnection());
				urlc.setRequestProperty("User-Agent", "Test");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1500);
				urlc.connect();
				return (urlc.getResponseCode() == 200);
			} catch (Exception e) {
				Log.e("*Hesperia hasActiveInternetConnection", "Error", e);
			}
		} 
		return false;
	}
	
	/**
	 * Reads the file from the app's files directory and joins its lines with no separator, so
	 * "a\nb" becomes "ab". A missing file or a read error gives "", and splitAndVerify rejects
	 * that because "" splits into a single part.
	 */
	private String getFile(String p_filename) {
		log("opening file '"+p_filename+"'");
		String result = "";
		
		File file = new File(this.getActivity().getFilesDir(), p_filename);
		if (!file.exists()) {
			log("file does not exist.");
		} else {
		
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
			
				String text;
				while ((text = br.readLine()) != null) {
					result += text;
				}
			
				br.close();
			} catch (Exception e) {
				// a failed read yields no data at all
				result = "";
			}
		}
		return result;
		
	}
	
	
	/**
	 * Returns the digest as 32 lowercase hex characters, or "" if hashing throws. getBytes uses
	 * the platform default charset, so non-ASCII input hashes by that charset.
	 */
	private String md5(String p_input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(p_input.getBytes());
	        byte messageDigest[] = digest.digest();
	      
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	        	// Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255 and
	        	// then "ff" instead of a negative value.
	        	String h = Integer.toHexString(0xFF & messageDigest[i]);
	        	// Pads short values so each byte gives exactly two characters: byte 10 gives "a",
	        	// which becomes "0a".
	        	while (h.length() < 2) {
	        		h = "0" + h;
	        	}
	            hexString.append(h);
	        }
	        return hexString.toString();
        
		} catch (Exception e) {
			Log.e("*Hesperia md5", "Error", e);
		}
		return "";
	}
	
	/**
	 * Returns the four record fields only when there are exactly four and the signature matches,
	 * and null otherwise. Content containing '|' makes more than four parts and is rejected. An
	 * empty content field, as in "u|5|sig|", gives three parts because String.split drops trailing
	 * empty strings. A non-numeric timestamp throws NumberFormatException instead of returning
	 * null.
	 */
	private String[] splitAndVerify(String p_data) {
		log("data to verify: "+p_data);
		String[] data_parts = p_data.split("\\|");
		if (data_parts.length != 4) {
			data_parts = null;
		} else {
			String username = data_parts[DATAPART_USERNAME];
			// The timestamp is parsed and turned back into a string before hashing, so a record
			// stored with "007" is checked as "7" and fails unless it was signed that way.
			long timestamp = Long.parseLong(data_parts[DATAPART_TIMESTAMP]);
			String md5Sig = data_parts[DATAPART_MD5SIG];
			String data = data_parts[DATAPART_CONTENT];
			
			// The signature is recomputed over the same fields minus the signature itself, joined
			// with '|'.
			String generated_md5 = md5(username+"|"+timestamp+"|"+data);
			log("username: '"+username+"' timestamp: '"+timestamp+"' md5Sig: '"+md5Sig+"' data: '"+data+"'");
			log("md5 sig: "+generated_md5);
			
			if (!generated_md5.equals(md5Sig)) {
				// a signature mismatch rejects the data
				log("not equal!");
				data_parts = null;
			}
		}
		return data_parts;
	}
	
	/**
	 * Replaces the whole file with p_buffer, since MODE_PRIVATE truncates. A write failure is only
	 * logged, and the input is returned either way, so the caller cannot tell whether the write
	 * succeeded.
	 */
	private String write_to_local(String p_buffer, String p_filename) {
		log("writing data for p_user: "+p_filename);
		String cloud_file 			= p_filename;
		
		log("writing data '"+p_buffer+"' to file '"+cloud_file+"'");
		FileOutputStream fos;
		
		try {
			// openFileOutput writes into the same getFilesDir() directory that getFile reads from,
			// which keeps reads and writes on one file per name.
			fos = getActivity().openFileOutput(cloud_file, Context.MODE_PRIVATE);
			fos.write(p_buffer.getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.e("*Hesperia write_to_local", "Error", e);
		}
		
		return p_buffer;
	}
	
	
	/* ---------------------------------------------------------------------- */
	private String get_inventory_for_user(
   		  final String p_user
		, final String p_session_key
		, final String p_app_id
		, final String p_requested_user
	) {
	
		// The "f" parameter carries the user whose items are requested; the reply is returned
		// without parsing.
		WebQuery query = new WebQuery(HESPERIDES_URL);
		query.getQueryParameters().put("r", REQUEST_ITEMLIST_GET+"");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_requested_user);
        query.runSynchronous();

        String response = query.getResponse();
		
		return response;
	}
	
	
	
	/* ---------------------------------------------------------------------- */
	private String set_item_tag(
		  final String p_user
		, final String p_session_key
		, final String p_app_id
		, final String p_tag
	) {
		// "f" carries the tag, which request_for builds as two arguments joined by '|'.
		WebQuery query = new WebQuery(HESPERIDES_URL);
		query.getQueryParameters().put("r", REQUEST_ITEM_UPDATE+"");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_tag);
        query.runSynchronous();

        String response = query.getResponse();
        // Only an exact "0" reply passes through as success. Every other reply, including other
        // error codes, becomes "-300", the value of ERROR_INVALID_SESSION.
        if (response.contentEquals("0"))
        	return "0";
        else
        	return "-300";
		
	}
	
	/* ************************************************************************************** */	
	private void prompt_conflict(
			  final DialogInterface.OnClickListener localListener
			, final DialogInterface.OnClickListener cloudListener
	) {
		// The dialog is posted to the UI thread, so this method returns before the user has
		// answered. setCancelable(false) means the only way out is one of the two buttons:
		// negative for local data, positive for cloud data.
		getActivity().runOnUiThread(new Runnable() {

	         @Override
	         public void run() {
	        	 AlertDialog.Builder conflictErrorPrompt 		= new AlertDialog.Builder(getActivity());
	     				
	     		// show dialog prompt  
	     		String msg = "Your local and online save does not match. Resolve using local save data or online save data?",
	     				local = "local",
	     				cloud = "cloud";
	     				
	     		// Other languages get the English text set above.
	     		String language = java.util.Locale.getDefault().getLanguage();

	     		if (language.equalsIgnoreCase("th")) {

	     		    msg  = "\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e17\u0e35\u0e48\u0e1a\u0e31\u0e19\u0e17\u0e36\u0e01\u0e17\u0e31\u0e49\u0e07\u0e43\u0e19\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e41\u0e25\u0e30\u0e2d\u0e2d\u0e19\u0e44\u0e25\u0e19\u0e4c \u0e41\u0e01\u0e49\u0e44\u0e02\u0e42\u0e14\u0e22\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e17\u0e35\u0e48\u0e1a\u0e31\u0e19\u0e17\u0e36\u0e01\u0e17\u0e31\u0e49\u0e07\u0e43\u0e19\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e2b\u0e23\u0e37\u0e2d\u0e2d\u0e2d\u0e19\u0e44\u0e25\u0e19\u0e4c\u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48";
	     		    local = "ภายในเครื่อง";
	     		    cloud = "เมฆ";	     				
	     		} else if (language.equalsIgnoreCase("id") || language.equalsIgnoreCase("in")) {
		     		msg 			= "Penyimpanan lokal dan online kamu tidak sesuai Putuskan menggunakan data penyimpanan lokal atau data penyimpanan online?";
		     		local 			= "lokal";
		     		cloud 			= "awan";  
	     		} else if (language.equalsIgnoreCase("ja")) {
		     		msg 			= "ローカルセーブデータとオンラインセーブデータが一致しません。ローカルまたはオンラインデータのどちらで上書きしますか？";
		     		local 			= "ローカル";
		     		cloud 			= "オンライン";	     		
	     		} else if (language.equalsIgnoreCase("vi")) {
		     		msg 			= "L\u01b0u tr\u1ef1c tuy\u1ebfn v\u00e0 c\u1ee5c b\u1ed9 kh\u00f4ng ph\u00f9 h\u1ee3p. C\u00f3 kh\u1eafc ph\u1ee5c b\u1eb1ng c\u00e1ch s\u1eed d\u1ee5ng d\u1eef li\u1ec7u tr\u1ef1c tuy\u1ebfn ho\u1eb7c c\u1ee5c b\u1ed9?";
		     		local 			= "\u0111i\u0323a ph\u01b0\u01a1ng";
		     		cloud 			= "m\u00f4\u0323t la\u0340n";		     		
	     		}
	     		
	     		conflictErrorPrompt.setMessage(msg);
	     		conflictErrorPrompt.setNegativeButton(local, localListener );
	     		conflictErrorPrompt.setPositiveButton(cloud, cloudListener );
	     		
	     		conflictErrorPrompt.setCancelable(false);
	     		
	     		conflictErrorPrompt.show(); 
	     	}
	     	     
	     });	
		}

	
	/* ---------------------------------------------------------------------- */
	private String sync_down(
			  final String p_user
			, final String p_session_key
			, final String p_app_id
			, final String p_forceMode
			, final String p_gaia_key
	) {
		// Returns the content of the chosen record, ERROR_SYNC_GENERIC, or ERROR_CONFLICT while a
		// user choice is pending. Each path that picks the server record also writes it to the
		// local file.
		String result;
		
		String[] cloud_data_info;
		String buffer;
		
		// When offline, only the local file is used. Unlike the online path, its username is not
		// compared with p_gaia_key.
		if (!hasActiveInternetConnection()) {
			log("use local file");
			String[] local_data_info = splitAndVerify(getFile(md5(p_gaia_key)));
			result = local_data_info == null ? ERROR_SYNC_GENERIC : local_data_info[DATAPART_CONTENT];
		} else { 
			WebQuery query = new WebQuery(HESPERIDES_URL);
			query.getQueryParameters().put("r", REQUEST_SYNC_DOWN+"");
			query.getQueryParameters().put("u", p_user);
			query.getQueryParameters().put("a", p_app_id);
			query.getQueryParameters().put("i", p_session_key);
            query.runSynchronous();
    
            buffer = query.getResponse();
            
			log("Check if valid cloud file");
			// The server reply must itself be a full signed record; anything else ends in
			// ERROR_SYNC_GENERIC.
			cloud_data_info = splitAndVerify(buffer);
			
			if (cloud_data_info != null) {
				log("'"+cloud_data_info[DATAPART_USERNAME]+"' == '"+p_gaia_key+"'");
			}
			// The server record must also belong to p_gaia_key, or the result is
			// ERROR_SYNC_GENERIC.
			if ( cloud_data_info != null 
					&& cloud_data_info[DATAPART_USERNAME].equals(p_gaia_key) ) {
				// a valid file!
				
				
				log("Check if valid local file");
				String[] local_data_info = splitAndVerify(getFile(md5(p_gaia_key)));	
				
				
				
				// A missing or invalid local file, or one owned by another key, is overwritten by
				// the server record, and the server content wins.
				if ( local_data_info == null  || !local_data_info[DATAPART_USERNAME].equals(p_gaia_key)) {
					// a different user or new file.
					write_to_local(buffer, md5(p_gaia_key)); // write file according to username
					result = cloud_data_info[DATAPART_CONTENT];
				} else {
	
					// Force mode "1" takes the server record without comparing timestamps; the
					// cloud handler in sync_up passes "1".
					if ("1".equals(p_forceMode)) {
						write_to_local(buffer, md5(p_gaia_key)); // write file according to username
						result = cloud_data_info[DATAPART_CONTENT];
					} else {
						log("check which is latest");
						long local_timestamp = Long.parseLong(local_data_info[DATAPART_TIMESTAMP]);
						long cloud_timestamp = Long.parseLong(cloud_data_info[DATAPART_TIMESTAMP]);
						log( ""+cloud_timestamp+" > "+local_timestamp );
						// Ties go to the server: local 100 and cloud 100 write the cloud record,
						// while local 200 and cloud 100 lead to the conflict prompt.
						if ( cloud_timestamp >= local_timestamp ) {
							write_to_local(buffer, md5(p_gaia_key)); // write file according to username
							result = cloud_data_info[DATAPART_CONTENT];
						} else {
							log("conflicted file! waiting for resolution...");
							
							final String localData = local_data_info[DATAPART_CONTENT];
							final String cloudData = cloud_data_info[DATAPART_CONTENT];
							final String finalBuffer = buffer;
							final String username = p_gaia_key;
							// Choosing local leaves the file as it is and hands the local content
							// to m_listener.cloudMessage.
							DialogInterface.OnClickListener localListener =
							        new DialogInterface.OnClickListener() {

							          public void	onClick(DialogInterface dialog, int which) {
							        	log("Use local.");
										if (m_listener != null) {
											m_listener.cloudMessage(localData);
										}
							          }
							        };
							        
							// Choosing cloud first stores the full server record under the key's
							// MD5 name, then hands the server content to the listener.
							DialogInterface.OnClickListener cloudListener =
									        new DialogInterface.OnClickListener() {

									          public void	onClick(DialogInterface dialog, int which) {
									        	log("Use cloud.");
									        	write_to_local(finalBuffer, md5(username));
									        	if (m_listener != null) {
													m_listener.cloudMessage(cloudData);
												}
									          }
									        };
									    
							prompt_conflict(localListener, cloudListener);
							
							
							// This value is returned before the user chooses; the chosen data
							// reaches the caller only through the listener.
							result = ERROR_CONFLICT;
						}
					}
					
				}
			} else {
				result = ERROR_SYNC_GENERIC;
			}
		} // if (!hasActiveInternetConnection())
		
		return result;
	}
	
	
	/* ---------------------------------------------------------------------- */
	private String sync_up(
			  final String p_user
			, final String p_session_key
			, final String p_app_id
			, final String p_data
			, final String p_gaia_key
	) {
		// Uploads p_data, or stores it locally when offline, and returns the stored content or an
		// error code.
		String result;
		
		log("writing data for p_user: "+p_user+" with md5: "+md5(p_gaia_key));
		

		String[] local_data_info = splitAndVerify(getFile(md5(p_gaia_key)));
		
		// With no valid local record of its own, this falls back to a plain download. p_data is
		// not uploaded on this path, and the result is whatever sync_down returns.
		if (local_data_info == null || !local_data_info[DATAPART_USERNAME].equals(p_gaia_key)) {
			log("Local file is not mine or does not exist. Download cloud file.");
			result = sync_down(p_user, p_session_key, p_app_id, "0", p_gaia_key);
		} else {

			String new_local_data;
			
			String[] new_local_data_info;
			String error_code;

			// When offline, the data is kept locally and re-signed with a fixed timestamp.
			if (!hasActiveInternetConnection()) {
				log("updating local file");
				// The timestamp is replaced by this fixed constant. A later online sync_down picks
				// the server record only if the server timestamp is at least this value.
				local_data_info[DATAPART_TIMESTAMP] = "253376027389000";
	
				new_local_data = local_data_info[DATAPART_USERNAME] 
							+ "|" + local_data_info[DATAPART_TIMESTAMP] 
							+ "|" + md5(local_data_info[DATAPART_USERNAME] 
								+ "|" + local_data_info[DATAPART_TIMESTAMP] 
								+ "|" + p_data
					)
					+ "|" + p_data;
					
				 
				// p_data must be non-empty and contain no '|', or this verification returns null.
				new_local_data_info = splitAndVerify(new_local_data);
				
				write_to_local(new_local_data, md5(p_gaia_key));
				
				result = new_local_data_info[DATAPART_CONTENT];
			}else {
				
				// When online, the record is signed with the existing local timestamp before
				// upload.
				new_local_data = local_data_info[DATAPART_USERNAME] 
					+ "|" + local_data_info[DATAPART_TIMESTAMP] 
					+ "|" + md5(local_data_info[DATAPART_USERNAME] 
							+"|" + local_data_info[DATAPART_TIMESTAMP] 
							+ "|" + p_data
					)
					+ "|" + p_data;

				WebQuery query = new WebQuery(HESPERIDES_URL, true);
				query.getQueryParameters().put("r", REQUEST_SYNC_UP+"");
				query.getQueryParameters().put("u", p_user);
				query.getQueryParameters().put("a", p_app_id);
				query.getQueryParameters().put("i", p_session_key);
				// The first upload sends the record with the prefix "a|"; the conflict handler
				// below resends it with "o|".
				query.getQueryParameters().put("f", "a|"+new_local_data);
	            query.runSynchronous();

	            // The reply is either a code starting with "-" or the new timestamp the server
	            // assigned.
	            error_code = query.getResponse();
				log("server returns error code: '"+error_code+"'");
				
				// "-3" marks a conflict; the finals below copy the arguments so the anonymous
				// handlers can use them.
				if (error_code.equals("-3")) {
					log("conflicted file! waiting for resolution...");
					
					final String username = p_user;
					final String appId = p_app_id;
					final String sessionKey = p_session_key;
					final String data = p_data;
					final String gaiaKey = p_gaia_key;
					final String[] local_info = local_data_info;
					
					// Choosing local re-uploads the same data on a new thread, because the click
					// handler runs on the UI thread and the query blocks on the network.
					// showDialog runs before the thread starts, and hideDialog runs once the reply
					// arrives.
					DialogInterface.OnClickListener localListener =
					        new DialogInterface.OnClickListener() {

					          public void	onClick(DialogInterface dialog, int which) {
					        	log("Use local.");
					        	
					        	log("upload local.");
								Gaia.getInstance().showDialog();
					        	Thread t = new Thread(new Runnable(){
					        		public void run(){
					        			
					    				
					    				String new_local_data = local_info[DATAPART_USERNAME] 
					    						+ "|" + local_info[DATAPART_TIMESTAMP] 
					    						+ "|" + md5(local_info[DATAPART_USERNAME] 
					    								+ "|" + local_info[DATAPART_TIMESTAMP] 
					    								+ "|" + data
					    						)
					    						+ "|" + data;

					    				WebQuery query = new WebQuery(HESPERIDES_URL, true);
					    				query.getQueryParameters().put("r", REQUEST_SYNC_UP+"");
					    				query.getQueryParameters().put("u", username);
					    				query.getQueryParameters().put("a", appId);
					    				query.getQueryParameters().put("i", sessionKey);
					    				query.getQueryParameters().put("f", "o|" + new_local_data);
					    	            query.runSynchronous();

					    	            String timestamp = query.getResponse();
					    	        	Gaia.getInstance().hideDialog();
					            		// The reply is parsed as a number after hideDialog has
					            		// already run. A negative value sends ERROR_SYNC_GENERIC
					            		// to the listener, and a non-numeric reply throws inside
					            		// this thread.
					            		if (Long.parseLong(timestamp) < 0) {
					            			if (m_listener != null) {
												m_listener.sendMessage(ERROR_SYNC_GENERIC);
											}
					            		} else {
							    			// The record is re-signed with the server's timestamp
							    			// and stored, so the next sync_down compares against
							    			// the server's value.
							    			new_local_data = local_info[DATAPART_USERNAME] 
							    					+ "|" + timestamp
							    					+ "|" + md5(local_info[DATAPART_USERNAME] 
							    							+ "|" + timestamp
							    							+ "|" + data
							    					)
							    					+ "|" + data;
							    			write_to_local(new_local_data, md5(gaiaKey));
					            		
											if (m_listener != null) {
												m_listener.sendMessage(data);
											}
										}
					       
					        		}
					        	});
					        	
					        	t.start();
					          }
					        };
					        
					// Choosing cloud runs a forced sync_down on a background thread. Whatever it
					// returns, content or an error code, goes to sendMessage before the dialog is
					// hidden.
					DialogInterface.OnClickListener cloudListener =
							        new DialogInterface.OnClickListener() {

							          public void	onClick(DialogInterface dialog, int which) {
							        	log("Download cloud.");
							        	
										Gaia.getInstance().showDialog();
							        	Thread t = new Thread(new Runnable(){
							        		public void run(){
							        			String	new_local_info = sync_down(username, sessionKey, appId, "1", gaiaKey);
							        			
												if (m_listener != null) {
													m_listener.sendMessage(new_local_info);
												}
												Gaia.getInstance().hideDialog();
							        		}
												        		
							        		
							        	});
							        	
							        	t.start();
							        	
							          }
							        };
							    
					prompt_conflict(localListener, cloudListener);
					// As in sync_down, the conflict result is returned at once, and the outcome
					// arrives later through m_listener.sendMessage.
					result = ERROR_CONFLICT;
					
				} else if (error_code.startsWith("-")) {
					result = ERROR_SYNC_GENERIC;
				} else {
					
					
					// update local file with new timestamp
					log("updating local file");
					// On success the reply is the new timestamp. A reply of "42" with user u
					// stores u|42|md5(u|42|data)|data.
					new_local_data = local_data_info[DATAPART_USERNAME] 
							+ "|" + error_code 
							+ "|" + md5(local_data_info[DATAPART_USERNAME] 
									+ "|" + error_code 
									+ "|" + p_data
							)
							+ "|" + p_data;
					
					new_local_data_info = splitAndVerify(new_local_data);
					write_to_local(new_local_data, md5(p_gaia_key));
					
					// The content read back is p_data itself, after the rebuilt record has passed
					// verification.
					result = new_local_data_info[DATAPART_CONTENT];
				}
			}
		}
		return result;
	}

	
	
	/* ---------------------------------------------------------------------- */
	private String checkForUpdates(
			  final String p_user
			, final String p_session_key
			, final String p_app_id
			, final String p_current_version 
	){
		// "f" carries the current version, and the raw reply is returned.
		WebQuery query = new WebQuery(HESPERIDES_URL);
		query.getQueryParameters().put("r", REQUEST_UPDATE_CHECK+"");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_current_version);
        query.runSynchronous();
        return query.getResponse();
	}
	
	
	
	
	/* ---------------------------------------------------------------------- */
	private String downloadUpdates(
			  final String p_user
			, final String p_session_key
			, final String p_app_id 
			, final String p_current_version 
	){
		// No request is sent here. The endpoint URL is built with every query parameter appended,
		// for the caller to fetch.
		WebQuery query = new WebQuery(HESPERIDES_URL);

		query.getQueryParameters().put("r", REQUEST_UPDATE_DOWNLOAD+"");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_current_version);
		
		Uri.Builder uriBuilder = Uri.parse(query.getUrl()).buildUpon();       

		if (query.getQueryParameters() != null) {
			for (java.util.Map.Entry<String, String> entry : query.getQueryParameters().entrySet()) {
				// appendQueryParameter encodes each key and value, so '|' or spaces in the
				// arguments are escaped in the URL.
				uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		
		String url = uriBuilder.build().toString();

	 	return url;
		}
		
	
	/* ---------------------------------------------------------------------- */
	private String getUpdateDescription(
			  final String p_user
			, final String p_session_key
			, final String p_app_id
			, final String p_current_version
	){
		// Same parameters as checkForUpdates under its own request id; the raw reply is returned.
		WebQuery query = new WebQuery(HESPERIDES_URL);
		query.getQueryParameters().put("r", REQUEST_UPDATE_DESCRIPTION+"");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_current_version);
        query.runSynchronous();
        return query.getResponse();
	}
	
	
	/* ---------------------------------------------------------------------- */
	private String getDLCList(
			  final String p_user
			, final String p_session_key
			, final String p_app_id
	){
		// The DLC list request has no "f" parameter.
		WebQuery query = new WebQuery(HESPERIDES_URL);
		query.getQueryParameters().put("r", REQUEST_DLC_LIST+"");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
        query.runSynchronous();
        return query.getResponse();
	}
	
	
	/* ---------------------------------------------------------------------- */
	private String downloadDLC(
			  final String p_user
			, final String p_session_key
			, final String p_app_id
			, final String p_dlc_id
	){
		
		// As with downloadUpdates, this only returns a URL, here with the DLC id as "f".
		WebQuery query = new WebQuery(HESPERIDES_URL);
		query.getQueryParameters().put("r", REQUEST_DLC_DOWNLOAD+"");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_dlc_id);
		
		Uri.Builder uriBuilder = Uri.parse(query.getUrl()).buildUpon();       

		if (query.getQueryParameters() != null) {
			for (java.util.Map.Entry<String, String> entry : query.getQueryParameters().entrySet()) {
				uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		
		String url = uriBuilder.build().toString();

	 	return url;
	}

	
	
	/* ---------------------------------------------------------------------- */
	private String checkForVersionUpdates(
			  final String p_user
			, final String p_session_key
			, final String p_app_id 
			, final String p_current_version 
			, final String p_carrier_id
	){
		// "f" joins the version and carrier id with '|' into one value.
		WebQuery query = new WebQuery(HESPERIDES_URL);

		query.getQueryParameters().put("r", REQUEST_VERSION_CHECK+"");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_current_version+"|"+p_carrier_id);
        query.runSynchronous();
        return query.getResponse();
	}
	
	/* ---------------------------------------------------------------------- */
	private String checkForNewsUpdates(
			  final String p_user
			, final String p_session_key
			, final String p_app_id
	){
		// No "f" parameter; the raw reply is returned.
		WebQuery query = new WebQuery(HESPERIDES_URL);
		query.getQueryParameters().put("r", REQUEST_NEWS_CHECK+"");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
        query.runSynchronous();
        return query.getResponse();
	}
	/* ---------------------------------------------------------------------- */
	private String getVersionLink(
			  final String p_user
			, final String p_session_key
			, final String p_app_id 
			, final String p_current_version 
			, final String p_carrier_id
	){
		// Same parameters as checkForVersionUpdates but sent with the version-link request id.
		WebQuery query = new WebQuery(HESPERIDES_URL);
		query.getQueryParameters().put("r", REQUEST_VERSION_LINK+"");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_current_version+"|"+p_carrier_id);
        query.runSynchronous();
        return query.getResponse();
	}

	
	
	public Hesperia( Activity g_activity, Gaia p_gaia ) {
		super( g_activity, p_gaia );
	}
	
	/**
	 * Arguments are positional: p_arg1 to p_arg3 are always the user, session key and app id, and
	 * p_arg4 and p_arg5 depend on the request. p_arg6 to p_arg10 are not used by any case. An
	 * unknown id returns ERROR_REQUEST_INVALID.
	 */
	@Override
	public String request_for(
			  final int p_request_id
			, final String p_arg1
			, final String p_arg2
			, final String p_arg3
			, final String p_arg4
			, final String p_arg5
			, final String p_arg6
			, final String p_arg7
			, final String p_arg8
			, final String p_arg9
			, final String p_arg10
		) {
			
		String result;
		
		switch (p_request_id) {
			// p_arg4 is the force mode, where "1" skips the timestamp check, and p_arg5 is the
			// gaia key that names the local file.
			case REQUEST_SYNC_DOWN:
				//                         0,          1,          2,          3,          4
				result = sync_down( p_arg1, p_arg2, p_arg3, p_arg4, p_arg5 );
				break;
				
			// p_arg4 is the content to upload, and p_arg5 is the gaia key.
			case REQUEST_SYNC_UP:
					//                     0,          1,          2,          3,          4
				result = sync_up( p_arg1, p_arg2, p_arg3, p_arg4, p_arg5 );
	
				break;
				
			case REQUEST_ITEMLIST_GET:
				//                               0,          1,          2,          3
				result = get_inventory_for_user( p_arg1, p_arg2, p_arg3, p_arg4 );
	
				break;
				
			// The two arguments are joined with '|' into a single "f" value.
			case REQUEST_ITEM_UPDATE:
				//                               0,          1,          2,          3,     4
				result = set_item_tag( p_arg1, p_arg2, p_arg3, p_arg4+"|"+p_arg5 );
				
				break;
			case REQUEST_UPDATE_CHECK:
				//                               0,          1,          2,          3
				result = checkForUpdates( p_arg1, p_arg2, p_arg3, p_arg4 );
				
				break;		
			// Returns a URL to fetch instead of a server reply.
			case REQUEST_UPDATE_DOWNLOAD:
				//                               0,          1,          2,          3
				result = downloadUpdates( p_arg1, p_arg2, p_arg3, p_arg4 );
				
				break;
			case REQUEST_UPDATE_DESCRIPTION:
				//                               0,          1,          2,          3
				result = getUpdateDescription( p_arg1, p_arg2, p_arg3, p_arg4 );
				
				break;
				
			case REQUEST_DLC_LIST:
				//                               0,          1,          2
				result = getDLCList( p_arg1 ,p_arg2 ,p_arg3);
				break;
				
			// Returns a URL to fetch instead of a server reply.
			case REQUEST_DLC_DOWNLOAD:
				//                               0,          1,          2,          3
				result = downloadDLC( p_arg1 ,p_arg2 ,p_arg3, p_arg4);
				break;
			case REQUEST_VERSION_CHECK:
				//                               0,          1,          2,          3,     4
				result = checkForVersionUpdates( p_arg1, p_arg2, p_arg3, p_arg4, p_arg5 );
				break;
				
			case REQUEST_NEWS_CHECK:
				//                               0,          1,          2
				result = checkForNewsUpdates( p_arg1, p_arg2, p_arg3 );
				
				break;
				
			case REQUEST_VERSION_LINK:
				//                               0,          1,          2,          3,     4
				result = getVersionLink( p_arg1, p_arg2, p_arg3, p_arg4, p_arg5 );
				break;
			// Ids outside 0 to 11 reach this case.
			default:
				result = ERROR_REQUEST_INVALID;
		}
		
		return result;
	}

}
