/*
 * Sends one HTTP request to a URL and stores the body text or an ERROR_ code for getResponse. The
 * request is either a GET with the parameters in the query string, or a multipart POST with the
 * parameters and an optional file part. runSynchronous starts a worker thread that runs doRequest
 * and polls it every 100 ms for up to 30 s. The two threads share state only through the volatile
 * m_isRunning and m_lastResponse fields. Started as a Thread, run does the same wait on its own
 * thread and then calls the listener. Parameters have to be put into the getQueryParameters map
 * before the request starts.
 */
package com.pelnera.gaia.internals;

import android.net.Uri;

import com.pelnera.gaia.Gaia;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WebQuery extends Thread {
    /**
     * Optional file part for a POST; it is only sent when data is non-null and non-empty, under
     * the form field "sv" with name as its filename.
     */
    public static class WebUpload {
        public String name;
        public byte[] data;
   }

    /**
     * Result codes stored in m_lastResponse in place of a body; ERROR_RUNNING marks a request
     * still in flight, and runSynchronous compares against that exact string instance.
     */
    public final static String ERROR_REQUEST_GENERIC = "-1001";
    public final static String ERROR_REQUEST_UNAVAILABLE = "-1002";
    public final static String ERROR_REQUEST_TIMEOUT = "-1003";
    public final static String ERROR_RUNNING = "0";

    /**
     * Upper bound on how long runSynchronous waits for the worker, checked against wall-clock time
     * after each 100 ms sleep, so it gives up after about 300 polls.
     */
    private static final long DATA_TIMEOUT = 30 * 1000; // 30s
    private static final String liveHost = Gaia.SERVER_URL;
    private static final String debugHost = Gaia.SERVER_URL_DEBUG;

    /**
     * Chooses the branch in doRequest; only the two-argument constructor can set it, so the
     * one-argument form sends a GET.
     */
    private boolean m_usePost = false;
    private String m_url = null;
    private Map<String,String> m_queryParameters = null;
    private WebUpload m_file = null;
    private WebListener m_listener = null;
    /**
     * Written by the worker thread and read by the waiting thread, hence volatile; clearing
     * m_isRunning is what lets runSynchronous return.
     */
    private volatile boolean m_isRunning = false;
    private volatile String m_lastResponse = "";
    private byte[] m_lastRawResponse = null;

    /**
     * Every occurrence of the live host in the URL is replaced with the debug host when
     * Log.isDebugServer is true. The parameter map and empty file part are created here so later
     * code never finds them null.
     */
    public WebQuery(String p_url) {
        // Change base address and port in debug mode
        m_url = (Log.isDebugServer()) ? p_url.replace(liveHost,debugHost) : p_url;
        m_queryParameters = new HashMap<String, String>();
        m_file = new WebUpload();
    }

    /**
     * Same as the one-argument form, but p_isPost true makes doRequest build a multipart POST
     * instead of a GET.
     */
    public WebQuery(String p_url,boolean p_isPost) {

        // Change base address and port in debug mode
        m_url = (Log.isDebugServer()) ? p_url.replace(liveHost,debugHost) : p_url;
        m_queryParameters = new HashMap<String, String>();
        m_file = new WebUpload();
        m_usePost = p_isPost;

    }
    public String getUrl() { return m_url; }
    /**
     * Returns the field itself, so callers add parameters by putting them into this map before the
     * request runs.
     */
    public Map<String,String> getQueryParameters() { return m_queryParameters; }

    /**
     * Called once per run, after the result is final, whether that result is a body or an error
     * code.
     */
    public static interface WebListener { public void onResponse(WebQuery query);  }

    public void setListener(WebListener p_listener) { m_listener = p_listener; }
    public boolean isRunning() { return m_isRunning; }

    /**
     * When started with start(), this blocks its own thread until runSynchronous ends, then
     * notifies the listener, so the listener runs on this thread and not the caller's.
     */
    public void run() {
        runSynchronous();

        // Now we can notify the listener
        if (m_listener!=null) m_listener.onResponse(this);
    }

    /**
	 * Send Request to the server
	 * 
	 */
	private void doRequest() {

        // Runs on the helper thread created by runSynchronous. Each failure path stores an ERROR_
        // code and clears m_isRunning before returning, which lets the polling loop stop.
        m_isRunning = true;

        // Collects the whole POST body in memory first, so it can be logged and then written to
        // the connection in one go.
        ByteArrayOutputStream urlParameters = new ByteArrayOutputStream();
		StringBuffer response = new StringBuffer();

        // ConnectException and SocketTimeoutException are caught before IOException because both
        // are subclasses of it. A connect failure maps to ERROR_REQUEST_UNAVAILABLE, a timeout to
        // ERROR_REQUEST_TIMEOUT, and any other I/O error to ERROR_REQUEST_UNAVAILABLE.
        try {

            HttpURLConnection con = null;

            if (m_usePost) {

                // Header building with a POST query
                URL url = null;
                try { url = new URL(m_url); }
                catch(NullPointerException e) { m_lastResponse=ERROR_REQUEST_UNAVAILABLE; m_isRunning = false; return;}

                try {
                    con = (HttpURLConnection) url.openConnection();
                    // POST connections wait 15 s to connect, half the 30 s used for GET; both stay
                    // within the 30 s DATA_TIMEOUT of runSynchronous.
                    con.setConnectTimeout(15000);
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    con.setRequestMethod("POST");
                } catch(NullPointerException e) { m_lastResponse=ERROR_REQUEST_UNAVAILABLE; m_isRunning = false; return;}

                // Multipart separator
                String lineEnd = "\r\n";
                String twoHyphens = "--";
                String boundary = "---------------------------This is the boundary";
                // Written before the first part and after every part; the Content-Type header
                // carries the boundary without the two leading hyphens, which is how the server
                // splits the parts.
                byte[] boundaryMarker = (twoHyphens+boundary+lineEnd).getBytes();

                // multipart form building
                con.setRequestProperty("Connection","Keep-Alive");
                con.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

                // Starting params sequence
                urlParameters.write(boundaryMarker);

                // Params : building parameters
                if(m_queryParameters!=null) {
                    // Each parameter becomes one part: a Content-Disposition header naming the
                    // key, a blank line, the value bytes in the platform default charset, CRLF,
                    // then the marker. With keys a and b the body reads: marker, part a, marker,
                    // part b, marker.
                    for (Map.Entry<String, String> entry : m_queryParameters.entrySet()) {

                        // Add parameter key
                        urlParameters.write((	"Content-Disposition: form-data; name=\""+ entry.getKey() +"\""+lineEnd).getBytes());

                        // Params : Leaving a blank
                        urlParameters.write(lineEnd.getBytes());
                        // Params : Adding the value
                        urlParameters.write(entry.getValue().getBytes());
                        // End of the field
                        urlParameters.write(lineEnd.getBytes());
                        urlParameters.write(boundaryMarker);

                    }
                }

                // Params : Adding the savefile
                if(m_file.data!=null && m_file.data.length>0) {

                    urlParameters.write((	"Content-Disposition: form-data; name=\"sv\";filename=\""+m_file.name+"\""+lineEnd).getBytes());

                    // Params : blank line
                    urlParameters.write(lineEnd.getBytes());
                    // Params : body
                    urlParameters.write(m_file.data);
                    // Params : file completed
                    urlParameters.write(lineEnd.getBytes());
                    urlParameters.write(boundaryMarker);

                    // Flushing output stream
                    urlParameters.flush();
                    urlParameters.close();
                }

                Log.d("Gaia","Sending 'POST' request to URL : " + m_url + " size:" + m_queryParameters.entrySet().size());
                Log.d("Gaia","Post parameters : " + urlParameters);

                // Send post request
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                // Transform arrayBuffer to byteArray
                wr.write(urlParameters.toByteArray());
                // Finish
                wr.flush();
                // Closing the request stream completes the upload; the server's reply is read
                // below through getResponseCode.
                wr.close();

            } else {

                // Header building with GET query
                URL url = null;

                try {

                    // Uri.Builder encodes each key and value as it appends them, so values with
                    // spaces or & keep the query string intact. Any failure here ends the request
                    // as ERROR_REQUEST_UNAVAILABLE.
                    Uri.Builder uri = Uri.parse(m_url).buildUpon();
                    if(m_queryParameters!=null) {
                        for (Map.Entry<String, String> entry : m_queryParameters.entrySet())
                            uri.appendQueryParameter(entry.getKey(),entry.getValue());
                    }
                    String gURI = uri.build().toString();
                    Log.d("Gaia","Sending 'GET' request to URL : " + m_url);
                    Log.d("Gaia","Get parameters : " + gURI);
                    Log.d("Gaia","------------- logs -------------");
                    Log.d("Gaia",gURI);
                    Log.d("Gaia","------------- posting logs -------------");
                    url = new URL(gURI);
                }
                catch(Exception e) { m_lastResponse=ERROR_REQUEST_UNAVAILABLE; m_isRunning = false; return; }

                try {
                    con = (HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(30000);     //set timeout to 30 seconds
                    con.setRequestMethod("GET");
                    con.setDoOutput(false);

                } catch(Exception e) { m_lastResponse=ERROR_REQUEST_UNAVAILABLE; m_isRunning = false; return;}

            }

            // Read the response
            int responseCode = con.getResponseCode();
            Log.d("Gaia","Response Code : " + responseCode);

            // getResponseCode above performs the exchange, so connect and timeout failures surface
            // there as exceptions. Only 200 yields a body; 503 maps to unavailable, and 504 and
            // 408 map to timeout. Every other code, including other 2xx codes such as 201, becomes
            // ERROR_REQUEST_GENERIC.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    String content_transfer_encoding = con.getHeaderField("Content-Transfer-Encoding");

                    // A body sent with Content-Transfer-Encoding exactly "binary" is not read at
                    // all, and the query reports ERROR_REQUEST_UNAVAILABLE as if the server were
                    // down.
                    if (content_transfer_encoding!=null && content_transfer_encoding.contentEquals("binary")) {
                        Log.d("Gaia","Disabled processing of http binary data.");
                        m_lastResponse = WebQuery.ERROR_REQUEST_UNAVAILABLE;
                        m_lastRawResponse = null;
                        break;
                    }

                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine;

                    // readLine drops line terminators and the lines are appended with nothing
                    // between them, so a body "a\nb" is stored as "ab".
                    while ((inputLine = in.readLine()) != null) { response.append(inputLine);    }

                    in.close();

                    m_lastResponse = response.toString();
                    m_lastRawResponse = null;

                    Log.d("Gaia","Response String : " + m_lastResponse);

                } break;

                case HttpURLConnection.HTTP_UNAVAILABLE: // 503
                {
                    // These branches return directly, so they clear m_isRunning themselves instead
                    // of reaching the reset at the end.
                    m_lastResponse = WebQuery.ERROR_REQUEST_UNAVAILABLE;  m_isRunning = false; return;
                }

                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: // 504
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT: // 408
                {
                    m_lastResponse = WebQuery.ERROR_REQUEST_TIMEOUT; m_isRunning = false; return;
                }

                default: {
                    m_lastResponse = WebQuery.ERROR_REQUEST_GENERIC; m_isRunning = false; return;
                }
            }

        } catch(ConnectException e) {
            m_lastResponse = WebQuery.ERROR_REQUEST_UNAVAILABLE;
            m_lastRawResponse = null;
            Log.e("Gaia","ConnectException", e);
        } catch (SocketTimeoutException e) {
            m_lastResponse = WebQuery.ERROR_REQUEST_TIMEOUT;
            m_lastRawResponse = null;
            Log.e("Gaia", "SocketTimeoutException", e);
        } catch(IOException e) {
            m_lastResponse = WebQuery.ERROR_REQUEST_UNAVAILABLE;
            m_lastRawResponse = null;
            Log.e("Gaia", "IOException", e);
        }

        // Reached after a 200 reply or a caught I/O exception; this releases the polling loop in
        // runSynchronous.
        m_isRunning = false;
	}

    /**
     * Blocks the calling thread until the request finishes or DATA_TIMEOUT passes, and leaves the
     * result for getResponse.
     */
    public void runSynchronous() {
        m_isRunning = true;
        // Marks the result as pending with the ERROR_RUNNING instance itself, which the timeout
        // check later recognises by identity.
        m_lastResponse = WebQuery.ERROR_RUNNING;

        // Do the request
        Thread httpThread = new Thread( new Runnable() { public void run() { doRequest(); } });
        // The request runs on its own thread so this thread can stop waiting after the timeout
        // even if the connection does not answer.
        httpThread.start();

        long startTime = System.currentTimeMillis();
        while (m_isRunning) {
            try {
                Thread.sleep(100);
                // Before 30 s have passed, polling continues; the loop condition ends the wait as
                // soon as the worker clears m_isRunning.
                if(System.currentTimeMillis() - startTime < DATA_TIMEOUT) continue;
                if (!m_isRunning) continue;

                // The response is replaced by ERROR_REQUEST_TIMEOUT only if no result has been
                // stored yet; a result that arrived during the last poll is kept.
                if (WebQuery.ERROR_RUNNING == m_lastResponse) {
                    m_isRunning = false;
                    m_lastResponse = WebQuery.ERROR_REQUEST_TIMEOUT;
                    m_lastRawResponse = null;
                }
                // After interrupting the worker, the loop is left through the break below, so the
                // timeout path runs once.
                httpThread.interrupt();

            } catch (Exception e) {
                // An exception here, such as an InterruptedException while sleeping, ends the wait
                // at once and keeps whatever response was stored, possibly still ERROR_RUNNING.
                m_isRunning = false;
                Log.e("Gaia","Error happened, oops");
                break;
            }
            break;
        }

        Log.d("Gaia","Time elapsed: " + (System.currentTimeMillis() - startTime));

    }


    /**
     * Returns the body text of a 200 reply, one of the ERROR_ codes, or ERROR_RUNNING while the
     * request is in flight.
     */
    public String getResponse() { return m_lastResponse; }
}
