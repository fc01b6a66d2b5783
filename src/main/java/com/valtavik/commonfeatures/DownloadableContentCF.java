/*
 * Downloads a content pack over HTTP into the app's files directory, unpacks it into an "update"
 * folder and exposes the unpacked assets.xml as a string. initInstance must run first: it stores
 * the activity, which must be an SDLActivity, and the holder instance the AsyncTasks reach through
 * getInstance. download_DLC_Pack starts DownloadFileAsync; when that reaches exactly 100%, its
 * onPostExecute calls unzip_DLC_Pack, which runs ExtractFileAsync on the file named in mFileName,
 * deletes the archive and then fires the UPDATE_DOWNLOAD native callback. Both tasks share the
 * static progress dialog, and the file name and percent pass between them through static fields.
 */
package com.valtavik.commonfeatures;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.valtavik.eve.NativeHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.telrolix.snoopy.Detective.android.R;

import org.libsdl.app.SDLActivity;

public class DownloadableContentCF extends Activity {
	
	public static Activity g_activity;
	/**
	 * Percent of the last download, written on the worker thread and read in onPostExecute; only
	 * exactly 100 leads to unpacking.
	 */
	static int downloadCount = 0;
	/**
	 * Set by download_DLC_Pack and read later on the worker thread to decide whether a network
	 * failure shows showAlert.
	 */
	static boolean useErrorPrompt = false; 
    /**
     * Shared by both tasks; created by showProgressDialog and cleared by hideProgressDialog.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * Name taken from the last download's Content-Disposition header; unzip_DLC_Pack and
     * ExtractFileAsync use it to find and later delete the archive.
     */
    static String mFileName;
    public static boolean m_isDownloadFinish = false;
    private static DownloadableContentCF g_instance;

	/**
	 * Must be called before any other member; a null activity throws IllegalArgumentException. The
	 * holder is created directly with new, only to carry the instance methods.
	 */
	public static void initInstance( Activity p_activity ) {
		
		if( p_activity == null ) {
			throw new IllegalArgumentException("Gaia Common Features: No activity defined for initialization.");
		}		
			
		g_activity = p_activity;
		g_instance = new DownloadableContentCF();
	}

	public static DownloadableContentCF getInstance() {
		return g_instance;
	}

	/**
	 * g_activity is cast to SDLActivity, so any other activity type throws ClassCastException
	 * here. With no network, nothing starts and no prompt appears.
	 */
	public void download_DLC_Pack( String p_Url , boolean p_usePrompt)
	{
		useErrorPrompt = p_usePrompt;
		if(((SDLActivity)g_activity).isNetworkAvailable()){
			new DownloadFileAsync().execute(p_Url);
		}
	}

	/**
	 * Not cancelable, so only hideProgressDialog closes it. Its max stays at the ProgressDialog
	 * default of 100, matching the percent values both tasks set. Called from onPreExecute, which
	 * already runs on the UI thread, runOnUiThread runs the body at once, so the dialog exists
	 * before doInBackground starts.
	 */
	public void showProgressDialog( final String p_msg )
	{
		g_activity.runOnUiThread(new Runnable(){
    		public void run(){
		    	mProgressDialog = new ProgressDialog(g_activity);
		        mProgressDialog.setMessage(p_msg);
		        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        mProgressDialog.setCancelable(false);
		        mProgressDialog.show();
    		}
    	});
    }
	
	/**
	 * Posts to the UI thread, which lets the download's catch block call it from the worker
	 * thread.
	 */
	public static void showAlert()
    {
		g_activity.runOnUiThread(new Runnable(){
    		public void run(){
    			
    			new AlertDialog.Builder(g_activity)
    			    .setTitle("No Internet Connection")
    			    .setMessage("Please check your connection and Try Again")
    			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    			        public void onClick(DialogInterface dialog, int which) { 
    			        }
    			     })
    			    .setIcon(android.R.drawable.ic_dialog_alert)
    			     .show();
    		}
    	});
    }

	/**
	 * The null check makes repeated calls harmless, since the field is cleared after the first
	 * dismiss.
	 */
	public void hideProgressDialog()
	{
		g_activity.runOnUiThread(new Runnable(){
    		public void run(){
		    	if (mProgressDialog != null) {
		    		mProgressDialog.dismiss();
		    		mProgressDialog = null;
		        }
    		}
    	});
    }
	
	/**
	 * Reads with the platform default charset; every line, including the last, ends with "\n", and
	 * "\r\n" line ends become "\n". Closing the reader also closes p_is.
	 */
	private String convertStreamToString(InputStream p_is) throws Exception{
		BufferedReader reader = new BufferedReader(new InputStreamReader(p_is));
		StringBuilder sb = new StringBuilder();
		
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		
		reader.close();
		
		return sb.toString();
	}
	
	public String getStringFromFile(String p_filePath) throws Exception {
		File fl = new File(p_filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		
		// A second close of the stream already closed through the reader has no effect.
		fin.close();
		
		return ret;
	}

	public void unzip_DLC_Pack() throws IOException
	{		
    	// mFileName must hold the name of a finished download; the contents go to files/update.
    	File mFile=new File( g_activity.getFilesDir() + "/" + mFileName) ; 
    	File mLocation=new  File( g_activity.getFilesDir() + "/update" );
    	new ExtractFileAsync(mFile,mLocation).execute();
	}

	/**
	 * Returns an empty string when update/assets.xml is missing or cannot be read.
	 */
	public String get_DLC_xml()
	{
		File lFile=new File( g_activity.getFilesDir()+"/update/assets.xml") ; 

		String  xmlString = ""; 
		if(lFile.exists())
			try {
				xmlString = getStringFromFile( g_activity.getFilesDir()+"/update/assets.xml" );
		} catch (Exception e) {}
		
		return xmlString;
	}
	
	/**
	 * Unpacks zipFile into location on a worker thread, refusing entries that resolve outside
	 * location, and deletes the archive whatever the outcome.
	 */
	static class ExtractFileAsync extends AsyncTask<Void, Integer, Integer> {
		 
		private File zipFile;
		private File location;
		public ExtractFileAsync(File p_zipFile,File p_location){
			zipFile = p_zipFile;
			location = p_location;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getInstance().showProgressDialog(g_activity.getString(R.string.sys_extracting_update));
		}
		@Override
		protected Integer doInBackground(Void... arg0) {
			
 			// Progress is the sum of compressed entry sizes over the archive's file size, so it
 			// stays below 100 because headers also take space. Example: a 1000-byte archive with
 			// entries of 300 and 500 compressed bytes shows 30, then 80.
 			long total_len = zipFile.length();
 			long total_installed_len = 0;
			
		    int percent;
			
			ZipInputStream zis = null;
			try 
			{
			    
				zis = new ZipInputStream(new BufferedInputStream
						(new FileInputStream(zipFile)));
			    
			    ZipEntry ze;
			    
			    int count;
			    byte[] buffer = new byte[8192];
			    try {
				    while ((ze = zis.getNextEntry()) != null) 
				    {
				        File file = new File(this.location, ze.getName());
				        // For a file entry, dir is its parent, created before writing so nested
				        // paths need no separate directory entries.
				        File dir = ze.isDirectory() ? file : file.getParentFile();

				        // refuse entries that would land outside the target directory
				        String canonicalLocation = this.location.getCanonicalPath();
				        String canonicalFile = file.getCanonicalPath();
				        // Example: an entry "../x" resolves beside location, fails both tests and
				        // aborts the whole extraction.
				        if (!canonicalFile.equals(canonicalLocation)
				                && !canonicalFile.startsWith(canonicalLocation + File.separator))
				            throw new FileNotFoundException("Entry outside target directory: " +
				                    ze.getName());
			        
				        total_installed_len += ze.getCompressedSize();
				        percent = (int)((total_installed_len*100)/total_len);
				        
				        // Set straight from the worker thread, not through publishProgress.
				        mProgressDialog.setProgress(percent);
				        
				        
				        if (!dir.isDirectory() && !dir.mkdirs())
				            throw new FileNotFoundException("Failed to ensure directory: " +
				                    dir.getAbsolutePath());
				        
				        if (ze.isDirectory())
				            continue;
				        
				        // An existing file with the same name is overwritten.
				        FileOutputStream fout = new FileOutputStream(file);
				        try {
					        while ((count = zis.read(buffer)) != -1)
					        fout.write(buffer, 0, count);
				        } finally {
				        	fout.close();
				        }
				    }
				} finally {
				    // Archive deletion runs here and again in the catches and outer finally; the
				    // extra closes do nothing once the stream is closed, and each delete is
				    // guarded by exists.
				    zis.close();
				    File mFile=new File( g_activity.getFilesDir() + "/" + mFileName) ; 
		    		if(mFile.exists()){
		    			mFile.delete();
		    		}
				}
				
			}catch(FileNotFoundException e) {
				try {
				    if (zis != null) zis.close();
				} catch (IOException a) {}
				File mFile=new File( g_activity.getFilesDir() + "/" + mFileName) ; 
				if(mFile.exists()){
					mFile.delete();
				}
				return null;
			} catch (IOException e) {
				try {
				    if (zis != null) zis.close();
				} catch (IOException a) {}
				File mFile=new File( g_activity.getFilesDir() + "/" + mFileName) ; 
				if(mFile.exists()){
					mFile.delete();
				}
				return null;
			} finally {
				try {
				    if (zis != null) zis.close();
				} catch (IOException e) {}
				File mFile=new File( g_activity.getFilesDir() + "/" + mFileName) ; 
				if(mFile.exists()){
					mFile.delete();
				}
			}
		 
			return null;
		}
		
		protected void onProgressUpdate(String... progress) {
	         mProgressDialog.setProgress(Integer.parseInt(progress[0]));
	    }
		
		 /**
		  * Runs the UPDATE_DOWNLOAD native callback on every outcome, because doInBackground always
		  * returns null. The callback runs after a 100 ms pause on the UI thread.
		  */
		 protected void onPostExecute(Integer result) {
		        super.onPostExecute(result);
		        getInstance().hideProgressDialog();
		        try {
					Thread.sleep(100);
					SDLActivity.nativeCall(String.valueOf(NativeHandler.UPDATE_DOWNLOAD), NativeHandler.callbacksMap.get(String.valueOf(NativeHandler.UPDATE_DOWNLOAD)));
				} catch (InterruptedException e) {
				}
		 }
	}

	/**
	 * Downloads aurl[0] into the files directory, publishing whole-percent progress, and on
	 * success hands over to unzip_DLC_Pack.
	 */
	static class DownloadFileAsync extends AsyncTask<String, String, String> {

	    @Override
		protected void onPreExecute() {
	    	super.onPreExecute();
	    	getInstance().showProgressDialog(g_activity.getString(R.string.sys_downloading_update));
	    }

	     

	    @Override
	    protected String doInBackground(String... aurl) {
	        int count;
	        // A download that fails before any data arrives must not reuse the last one's 100.
	        downloadCount = 0;

	        try {

	            URL url = new URL(aurl[0]);
	            // This connection supplies only the headers; the body is read through a second
	            // stream from url.openStream().
	            URLConnection connection = url.openConnection();
	            connection.connect();
	            // Takes the text after the first '=': "attachment; filename=pack.zip" gives
	            // "pack.zip". A missing header makes getHeaderField return null, and the
	            // NullPointerException lands in the catch below.
	            String fileName = connection.getHeaderField("Content-Disposition").split("=")[1];
	            File file = new File(g_activity.getFilesDir() + "/" + fileName);
	            String canonicalBase = g_activity.getFilesDir().getCanonicalPath();
	            // A name such as "../x" resolves outside the files directory and is refused before
	            // mFileName is set; downloadCount stays 0, so unpacking never runs.
	            if (!file.getCanonicalPath().startsWith(canonicalBase + File.separator))
	                throw new IOException("File name outside target directory: " + fileName);
	            mFileName = fileName;
	            int lengthOfFile = connection.getContentLength();

	            InputStream input = new BufferedInputStream(url.openStream());
	            OutputStream output = new FileOutputStream(file);

	            byte data[] = new byte[1024];

	            long total = 0;

	            while ((count = input.read(data)) != -1) {
	                total += count;
	                // Example: with a length of 2048, reads of 1024 bytes give 50, then 100. A
	                // reported length of 0 with data arriving throws ArithmeticException, which
	                // the catch below takes.
	                downloadCount = (int) (total * 100 / lengthOfFile);
	                publishProgress("" + downloadCount);
	                output.write(data, 0, count);
	            }

	            // Without a content length (-1), the whole file has arrived once the stream ends.
	            if (lengthOfFile < 0) downloadCount = 100;
	            output.flush();
	            output.close();
	            input.close();
	        } catch (Exception e) {
	        	// Prompts the user and calls the UPDATE_CHECK_STATUS native callback only when the
	        	// network is down. Other failures end silently.
	        	if(!((SDLActivity)g_activity).isNetworkAvailable()){
	        		if(useErrorPrompt){
	        			showAlert();
	        		}
    	        	SDLActivity.nativeCall(String.valueOf(NativeHandler.UPDATE_CHECK_STATUS), NativeHandler.callbacksMap.get(String.valueOf(NativeHandler.UPDATE_CHECK_STATUS)));
    	        }

	        }
	        return null;

	    }

	    @Override
	    protected void onProgressUpdate(String... progress) {
	    	// Runs on the UI thread with the percent string from publishProgress.
	    	mProgressDialog.setProgress(Integer.parseInt(progress[0]));
	    }

	    @Override
	    protected void onPostExecute(String unused) {
	    	getInstance().hideProgressDialog();
	    	try {
				// Any other value, including 0 after a failure, leaves any partial file in place
				// and ends without the UPDATE_DOWNLOAD callback.
				if(downloadCount==100)getInstance().unzip_DLC_Pack();
			} catch (IOException e) {}    	
	    	}
	    }
}
