package re.notifica.api;

import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareError;
import re.notifica.util.Log;

/**
 * NOTE: This class is not thread-safe, so should not be executed concurrently in an AsyncTask.
 */
public class Request {

	private static final String TAG = "NotificareApiRequest";
	
	private static final int DEFAULT_MAX_RETRIES = 5;

	private static final int DEFAULT_RETRY_TIMEOUT = 1000;
	
	private static final int DEFAULT_MAX_RETRY_TIMEOUT = 30000;
	
	private static final int DEFAULT_RETRY_BACKOFF_FACTOR = 2;
	
	protected RequestAsyncTask requestAsyncTask;
	
	// Pass through HttpURLConnection interface
	protected URL url;
	
	protected String method;
	
	// Additional properties
	protected Boolean secure;
	
	protected JSONObject content;
	
	protected int maxRetries = DEFAULT_MAX_RETRIES;
	
	protected int retryTimeout = DEFAULT_RETRY_TIMEOUT;
	
	protected int maxRetryTimeout = DEFAULT_MAX_RETRY_TIMEOUT;
	
	protected int retryBackoffFactor = DEFAULT_RETRY_BACKOFF_FACTOR;
	
	protected Callback callback;
	
	// Vars to hold during request phase
	protected int attempt = 0;
	
	public Request(URL url, String method, Boolean secure, JSONObject content, Callback callback) {
		super();
		
		this.url = url;
		this.method = method;
		this.secure = secure;
		this.content = content;
		this.callback = callback;
		
		// work around pre-Froyo bugs in HTTP connection reuse
		this.disableConnectionReuseIfNecessary();
	}
	
	/**
	 * Negative values are clamped to 0, which still allows one attempt.
	 */
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries < 0 ? 0 : maxRetries;
	}
	
	/**
	 * Only unknown host and socket failures count as transient; every other IOException is
	 * reported as a network error without a retry.
	 */
	private boolean isRecoverableException(Exception e) {
		return UnknownHostException.class.isInstance(e) || SocketException.class.isInstance(e);
	}
	
	/**
	 * Sleeps on the calling thread, then multiplies the delay for the next wait, capped at
	 * maxRetryTimeout: with the defaults the waits run 1000, 2000, 4000, 8000, 16000 ms. No wait
	 * follows the last attempt.
	 * The delay and the attempt count are fields, so they carry over if execute is called again on
	 * the same instance.
	 */
	protected void waitForRetry() {
		if (attempt > maxRetries) return;
		SystemClock.sleep(retryTimeout);
		retryTimeout *= retryBackoffFactor;
		if( retryTimeout > maxRetryTimeout ) {
			retryTimeout = maxRetryTimeout;
		}
	}
	
	private void disableConnectionReuseIfNecessary() {
	    // HTTP connection reuse which was buggy pre-froyo
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	        System.setProperty("http.keepAlive", "false");
	    }
	}
	
	protected String getUserAgent() {
		Notificare notificare = Notificare.shared();

		return notificare.getApplicationName() + "/" +
				notificare.getAppVersionName() + " Notificare/" +
				notificare.getSDKVersionName() + " Android/" +
				android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Basic credentials are taken from the production or development key pair, chosen by the
	 * "production" property being exactly "true".
	 */
	protected String buildAuthorizationHeader() {
		// Grab the credentials from properties
		Properties properties = Notificare.shared().getProperties();
		String authorization = "";
		
		if (properties.getProperty("production").equals("true")) {
			authorization = Base64.encodeToString((properties.getProperty("productionApplicationKey") + ":" + properties.getProperty("productionApplicationSecret")).getBytes(),Base64.NO_WRAP);
		} else {
			authorization = Base64.encodeToString((properties.getProperty("developmentApplicationKey") + ":" + properties.getProperty("developmentApplicationSecret")).getBytes(),Base64.NO_WRAP);
		}
		return "Basic " + authorization;
	}
	
	protected String buildContentTypeHeader() {
		return "application/json";
	}
	
	protected byte[] buildPayload() {
		byte[] bytes = null;
		
		if (content != null) {
			String payload = content.toString();
			Log.d(TAG, payload);
			bytes = payload.getBytes();
		}
		
		return bytes;
	}
	
	protected HttpURLConnection openConnection() throws IOException {
		// Both branches return the same object; the cast only documents the HTTPS case.
		return url.getProtocol().equals("https") ?
				(HttpsURLConnection) url.openConnection() :
				(HttpURLConnection) url.openConnection();
	}
	
	public Response execute() {
		
		Response response = new Response();
		
		// States for the loop
		boolean retry = true;
		HttpURLConnection connection = null;

		// Begin the loop
		while (retry && attempt <= maxRetries) {
		
			retry = false;
			
			try {
				// Update counters
				attempt++;
				
				Log.d(TAG, "request " + method + " " + url.toString() + ": attempt " + attempt);
				
				connection = openConnection();
		
				// Set the correct headers
				connection.setConnectTimeout(10000);
				// Asks the server not to keep the connection alive, matching the disconnect after
				// each attempt.
				connection.setRequestProperty("Connection", "close");
				connection.setRequestProperty("User-Agent", this.getUserAgent());
				connection.setRequestProperty("Content-Type", this.buildContentTypeHeader());
				connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
				
				// Tell the connection the correct method to use.
				connection.setRequestMethod(method);
				
				// secure is a Boolean, so a null value throws here when it is unboxed.
				if (secure) {
					// Set the authorization header
					connection.setRequestProperty("Authorization", this.buildAuthorizationHeader());
				}
				
				if ("POST".equals(method) || "PUT".equals(method)) {
					// Prepare POST payload
					byte[] bytes = this.buildPayload();
					
					// An empty or missing payload sends no body at all, even for POST or PUT.
					if (bytes != null && bytes.length > 0) {
						connection.setDoOutput(true);
						// The body length is fixed before writing so the request is not sent
						// chunked; it must equal the bytes written.
						connection.setFixedLengthStreamingMode(bytes.length);
						connection.getOutputStream().write(bytes);
					}
				}
				
				// A non-2xx status makes getInputStream throw, so the body is read from the error
				// stream instead and its "error" field becomes the NotificareError carrying the
				// status code.
				try {
					// Perform the connection
					response.setResponseCode(connection.getResponseCode());
					
					// Get the INPUT stream
					InputStream inputStream = connection.getInputStream();
					if( inputStream != null ) {
						response.parseInputStream(inputStream);
					}
				}
				catch(IOException e) {
					try {
						// Get the ERROR stream
						InputStream errorStream = connection.getErrorStream();
						if( errorStream != null ) {
							response.parseInputStream(errorStream);
							// There is any error?
							response.setError(new NotificareError(response.getResponseData().getString("error"),response.getResponseCode()));
						}
						else {
							// Is a network recoverable situation?
							if( this.isRecoverableException(e) ) {
								// Re-try
								retry = true;
								// Wait
								this.waitForRetry();
							}
							else {
								// Network error
								response.setError(new NotificareError("Network error"));
							}
						}
					}
					catch(NotificareError notificareError) {
						response.setError(notificareError);
					}
					catch(IOException internalException) {
						// Is a network recoverable situation?
						if( this.isRecoverableException(internalException) ) {
							// Re-try
							retry = true;
							// Wait
							this.waitForRetry();
						}
						else {
							// Network error
							response.setError(new NotificareError("Network error"));
						}
					}
				}
			}
			catch(JSONException e) {
				response.setError(new NotificareError("Invalid JSON response"));
			}
			catch(IOException e) {
				// Is a network recoverable situation?
				if( this.isRecoverableException(e) ) {
					// Re-try
					retry = true;
					// Wait
					this.waitForRetry();
				}
				else {
					// Network error
					response.setError(new NotificareError("Network error"));
				}
			}
			finally {
				// Runs after every attempt, including retried ones, so each attempt opens a fresh
				// connection.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		
		// Every attempt failed on a recoverable error
		if (retry) {
			response.setError(new NotificareError("Network error"));
		}
		
		return response;
	}
	
	/**
	 * Runs execute on a background task; onStart and onCompleted are raised from the task's pre
	 * and post execute hooks, and the task reference is dropped once it has completed.
	 */
	public void call() {
		requestAsyncTask = new RequestAsyncTask() {
			
			@Override
			public void onPreExecute () {
				if (callback != null) {
					callback.onStart();
				}
			}

			@Override
			public void onPostExecute (final Response response) {
				if (callback != null) {
					callback.onCompleted(response);
				}
				
				requestAsyncTask = null;
			}
		};
		requestAsyncTask.execute(this);
	}
}
