/*
 * Builds each game-service call as a URL-encoded UTF-8 POST to a script under HOST and returns the
 * response body as text; downloadFileFromHub instead fetches a file with GET and saves it to disk.
 * The POST methods share one pattern: collect name/value pairs, hash any password with getMD5
 * first, then pass them to sendDataToServer. Failures are never thrown to the caller: errors are
 * printed and become an empty or partial string, which callers such as WebQueryTask must treat as
 * a failed request.
 */
package com.valtavik.extensions.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WebRequestHandler {
	/*
	 * WebRequestHandler class
	 * 
	 * SINGLETON.
	 * 
	 * Class to handle all the connexion with the server.
	 * 
	 * 
	 * */
	
	// Setting: the system property gamecenter.server.url points it elsewhere.
	private static final String HOST = System.getProperty("gamecenter.server.url", "http://203.0.113.10/v3/"); 
	private static final String CLOUD_HOST = "http://203.0.113.10/cloud/";
	//TODO remove cloud host if not in use
	
	private static WebRequestHandler s_instance = null;
	
	
	private WebRequestHandler(){
		
		
	}
	
	public static WebRequestHandler getInstance(){
		
		// Created on the first call and reused after that; the handler keeps no per-request
		// fields, so each call works only on its own parameters.
		if(s_instance == null){
			s_instance = new WebRequestHandler();
		}
		return s_instance;
	}
	private void print(Object msg){
		Log.i("GameCenter", msg.toString());
	}
	
	
	
	private String sendDataToServer(String p_url, ArrayList<NameValuePair> p_params){
		/*
		 * Send data to the server.
		 * 
		 * params: p_url Is the URL where the data is sent
		 * p_params Is the actual data	 
		 * 
		 * */
		
		
		String toReturn = "";
		// A new client per call means no connection or cookie state carries over between requests.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(p_url);
		
		try {
			// Sends the pairs as a form-encoded body in UTF-8, so non-ASCII user ids or emails
			// keep their characters.
			httppost.setEntity(new UrlEncodedFormEntity(p_params, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));
			String s = "";
			// Every line is rejoined with "\r\n", so even a one-line reply "1" comes back as
			// "1\r\n"; callers compare only after trimming.
			while((s = reader.readLine()) != null){
				toReturn += s + "\r\n";
			}
			
		    print("response " + toReturn);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return toReturn;
	}
	
	/**
	 * Hashes the bytes of p_string in the platform default charset and renders the 16-byte digest
	 * as lowercase hex; if MD5 is unavailable the empty string is returned.
	 */
	private String getMD5(String p_string){
	
		String md5pass = "";
		
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(p_string.getBytes());
			// Signum 1 reads the digest as a positive number, so a digest whose first byte is 0x80
			// or higher never renders with a minus sign.
			md5pass = new BigInteger(1, md5.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {			
			e.printStackTrace();
		}
		
		
	    return md5pass;
	}
	
	public String getLeaderboards(String p_appID){
		String toReturn = "";
		String url = HOST + "getleaderboardslist.php";
		
		ArrayList<NameValuePair> parameters	= new ArrayList<NameValuePair>();
		
		parameters.add(new BasicNameValuePair("gameid", p_appID));
		
		toReturn = sendDataToServer(url, parameters);
		
		return toReturn;
	}
	
	public String getAchievementList(String p_appID){
		String toReturn = "";
		String url = HOST + "getachievementlist.php";
		
		ArrayList<NameValuePair> parameters	= new ArrayList<NameValuePair>();
		
		parameters.add(new BasicNameValuePair("gameid", p_appID));
		
		toReturn = sendDataToServer(url, parameters);
		
		return toReturn;
	}

	public String getGameInfoFromServer(String p_appID){
		String toReturn = "";
		String url = HOST + "getgameinfo.php";
		
		ArrayList<NameValuePair> parameters	= new ArrayList<NameValuePair>();
		
		parameters.add(new BasicNameValuePair("gameid", p_appID));
		
		toReturn = sendDataToServer(url, parameters);
		
		return toReturn;
	}
	
	/**
	 * Sends the score string as given; WebQueryTask holds back scores over nine characters before
	 * calling this.
	 */
	public String reportScoreToServer(String p_appID, String p_userId, String p_leaderboardID, String p_score){
		String toReturn = "";
		String url = HOST + "reportscore.php";
		
		ArrayList<NameValuePair> parameters	= new ArrayList<NameValuePair>();
		
		parameters.add(new BasicNameValuePair("gameid", p_appID));
		parameters.add(new BasicNameValuePair("userid", p_userId));
		parameters.add(new BasicNameValuePair("leaderid", p_leaderboardID));
		parameters.add(new BasicNameValuePair("score", p_score));
		
		toReturn = sendDataToServer(url, parameters);
		
		return toReturn;
	}
	
	public String reportAchievementToServer(String p_appID, String p_userId, String p_achievementID){
		String toReturn = "";
		String url = HOST + "reportachievement.php";
		
		ArrayList<NameValuePair> parameters	= new ArrayList<NameValuePair>();
		
		parameters.add(new BasicNameValuePair("gameid", p_appID));
		parameters.add(new BasicNameValuePair("userid", p_userId));
		parameters.add(new BasicNameValuePair("achievementid", p_achievementID));
		
		toReturn = sendDataToServer(url, parameters);
		
		return toReturn;
	}
	
	/**
	 * Here the leaderboard id comes before the user id, unlike reportScoreToServer, so callers
	 * must pass arguments in this signature's order.
	 */
	public String getMyScoreFromServer(String p_appID, String p_leaderboardID, String p_userId, String p_rankMode, String p_sortMode){
		String toReturn = "";
		String url = HOST + "getscore.php";
		
		ArrayList<NameValuePair> parameters	= new ArrayList<NameValuePair>();
		
		parameters.add(new BasicNameValuePair("gameid", p_appID));
		parameters.add(new BasicNameValuePair("leaderid", p_leaderboardID));
		parameters.add(new BasicNameValuePair("userid", p_userId));
		parameters.add(new BasicNameValuePair("rank", p_rankMode));
		parameters.add(new BasicNameValuePair("sort", p_sortMode));
		
		toReturn = sendDataToServer(url, parameters);
		
		return toReturn;
	}
	
	
	/**
	 * Same fields as getMyScoreFromServer plus "page"; pageNumber is the fourth argument, between
	 * user id and rank mode.
	 */
	public String getGlobalsScoreFromServer(String p_appID, String p_leaderboardID, String p_userId, String pageNumber, String p_rankMode, String p_sortMode){
		String toReturn = "";
		String url = HOST + "getmyscorelist.php";
		
		ArrayList<NameValuePair> parameters	= new ArrayList<NameValuePair>();
		
		parameters.add(new BasicNameValuePair("gameid", p_appID));
		parameters.add(new BasicNameValuePair("leaderid", p_leaderboardID));
		parameters.add(new BasicNameValuePair("userid", p_userId));
		parameters.add(new BasicNameValuePair("page", pageNumber));
		parameters.add(new BasicNameValuePair("rank", p_rankMode));
		parameters.add(new BasicNameValuePair("sort", p_sortMode));
		
		toReturn = sendDataToServer(url, parameters);
		
		return toReturn;
	}
	
	public String getAchievementsFromServer(String p_appID, String p_userId){
		String toReturn = "";
		String url = HOST + "getmyachievementslist.php";
		
		ArrayList<NameValuePair> parameters	= new ArrayList<NameValuePair>();
		
		parameters.add(new BasicNameValuePair("gameid", p_appID));
		parameters.add(new BasicNameValuePair("userid", p_userId));
		
		toReturn = sendDataToServer(url, parameters);
		
		return toReturn;
	}
	
	/**
	 * Only the MD5 hex of the password is posted; createProfile and changePasswordProfile hash it
	 * the same way, and they must stay in step for a login to match.
	 */
	public String login(String p_userId, String p_password){
		String toReturn = "";
		String url = HOST + "login.php";
		
		ArrayList<NameValuePair> parameters	= new ArrayList<NameValuePair>();
		String md5Pass = getMD5(p_password);
		parameters.add(new BasicNameValuePair("userid", p_userId));
		parameters.add(new BasicNameValuePair("password", md5Pass));
		
		toReturn = sendDataToServer(url, parameters);
		
		return toReturn;
	}
	
	public String createProfile(String p_userId, String p_password, String p_email){
		String toReturn = "";
		String url = HOST + "registeruser.php";
		
		ArrayList<NameValuePair> parameters	= new ArrayList<NameValuePair>();
		
		parameters.add(new BasicNameValuePair("userid", p_userId));
		parameters.add(new BasicNameValuePair("password", getMD5(p_password)));	
		parameters.add(new BasicNameValuePair("email", p_email));
		
		toReturn = sendDataToServer(url, parameters);
		
		return toReturn;
	}
	
	
	public String recoverProfile(String p_userId){
		String toReturn = "";
		String url = HOST + "recoverpassword.php";
		
		ArrayList<NameValuePair> parameters	= new ArrayList<NameValuePair>();
		
		parameters.add(new BasicNameValuePair("userid", p_userId));
		
		toReturn = sendDataToServer(url, parameters);
		
		return toReturn;
	}
	
	/**
	 * The passcode goes as "code" unhashed, next to the hashed new password.
	 */
	public String changePasswordProfile(String p_userId, String p_password, String p_passcode){
		String toReturn = "";
		String url = HOST + "changepassword.php";
		
		ArrayList<NameValuePair> parameters	= new ArrayList<NameValuePair>();
		String md5Pass = getMD5(p_password);
		parameters.add(new BasicNameValuePair("userid", p_userId));
		parameters.add(new BasicNameValuePair("password", md5Pass));
		parameters.add(new BasicNameValuePair("code", p_passcode));
		
		toReturn = sendDataToServer(url, parameters);
		
		return toReturn;
	}
	
	
	/**
	 * Removes every "/v3/" from the link before prefixing HOST, e.g. "/v3/img/a.png" becomes
	 * "img/a.png" and is fetched from HOST + "img/a.png"; it returns the saved path or an empty
	 * string.
	 */
	public String downloadFileFromHub(String downloadFile, String filename){
		String toReturn = "";
		if(downloadFile.contains("/v3/")){
			downloadFile = downloadFile.replace("/v3/", "");
		}
		print("DL link: " + HOST + downloadFile);
		toReturn = downloadImage(HOST + downloadFile, filename); 
		return toReturn;
		
	}
	
	public String downloadImage(String p_url, String p_fileName){
		/*
		 * Downloads the file at p_url and saves it to p_fileName.
		 * 
		 * params: 
		 * p_url = Path from which we want to retrieve the file
		 * p_fileName = path where we'll save the file
		 * 
		 * Returns p_fileName, or an empty string on failure.
		 * 
		 * */
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(p_url);
	  
	  try {
	    HttpResponse response = client.execute(request);
	    final int status = response.getStatusLine().getStatusCode();
	    // Any status other than 200 returns an empty string before any file is opened.
	    if (status != 200) {
	      print("Error " + status
	                            + " while retrieving bitmap from " + p_url);
	      return "";
	    }
	    final HttpEntity entity = response.getEntity();
	    // With no entity nothing is written, yet the method still falls through and returns
	    // p_fileName.
	    if (entity != null) {
	      InputStream inputStream = null;
	      FileOutputStream output = null;
	      inputStream = entity.getContent();
	      try {
	        File file = new File(p_fileName);
	        // FileOutputStream creates or truncates the target, so an existing file at p_fileName
	        // is overwritten.
	        output = new FileOutputStream(file);
	        
		        final byte[] buffer = new byte[1024];
	        int read;
	        
	        // Copies in 1 KB chunks until read returns -1 at end of stream; read may fill less
	        // than the buffer, so only the bytes read are written.
	        while ((read = inputStream.read(buffer)) != -1) {
	          output.write(buffer, 0, read);
	        }
	        
	      } finally {
	        // Closing in finally releases the file and the stream even when a write fails; an
	        // IOException raised here reaches the outer catch and yields an empty string.
	        if (output != null) {
	          output.close();
	        }

	        if( inputStream != null ) {
	              inputStream.close();
	          }
	          if(entity != null ) {
	              entity.consumeContent();
	          }
	        
	      }
	    }
	  } catch (IOException e) {
	    // Aborting releases the connection held by the failed request before the empty string is
	    // returned.
	    request.abort();
	    print("Something went wrong while"
	                          + " retrieving bitmap from " + p_url + e.toString());
	    return "";
	  }
		
	    return p_fileName;
	}
	
}
