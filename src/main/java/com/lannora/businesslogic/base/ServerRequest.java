package com.lannora.businesslogic.base;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SettingsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Represents a simple request to the server to get some data. 
 * This request can be send synchronously or asynchronously. Use
 * {@link ServerRequest#SendSynchronized()} to synchronously send the request.
 * To send a request asynchronously register at the {@link ServerManager} and send
 * it using {@link ServerRequest#Send()}.
 * 
 */
public class ServerRequest implements Runnable {

	/**
	 * The result of the request.
	 */
	public Object result;
	public Deserializer deserializer;
	public String methodName;
	public String objectName;
	public String url;
	public int returnCode;

	protected HttpResponse response = null;

	protected static ClientConnectionManager httpCon = null;
	protected static HttpParams httpParams = null;
	public static HttpClient httpClient = null;

	public ServerRequest() {
		url = SettingsManager.getSharedObject().ServerAddress;
	}

	/**
	 * Synchronized request.
	 * 
	 * @return Result
	 */
	public Object SendSynchronized() {
		try {
			// Exceptions are swallowed, so on failure this returns the result left from earlier,
			// or null.
			result = deserializer.deserialize(doSend());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sends the requests in an asynchronous way. Use a {@link ServerListener}
	 * as callback. The listener need to be registered on the
	 * {@link ServerManager}.
	 */
	public void Send() {
		Thread t = new Thread(this);
		t.setName("ServerRequest");
		t.start();
	}

	/**
	 * Run method for the background thread. Sends the request and notifies all
	 * listeners.
	 */
	@Override

	public void run() {

		// Copies the listener list so listeners can register or unregister on other threads while
		// this loop runs.
		Vector<ServerListener> listeners = (Vector<ServerListener>) ServerManager
				.getSharedObject().listeners.clone();

		try {
			for (ServerListener listener : listeners) {
				// Only the first Activity listener is used to check connectivity; when no listener
				// is an Activity, no connectivity check happens.
				if (!(listener instanceof Activity))
					continue;

				Activity c = (Activity) listener;
				ConnectivityManager connMgr = (ConnectivityManager) c
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				// When offline, the request is never sent and every listener gets RequestFailed
				// instead.
				if (connMgr.getActiveNetworkInfo() == null
						|| !connMgr.getActiveNetworkInfo()
								.isConnectedOrConnecting())
					throw new Exception("Not online");

				break;
			}

			// A deserializer must be set before sending; a null deserializer throws here and ends
			// up as RequestFailed.
			result = deserializer.deserialize(doSend());
			returnCode = deserializer.getReturnCode();

			// The code is only logged here; listeners still get RequestReturned even when
			// verification fails.
			if (!this.verifyReturnCode(returnCode))
				System.out.println("VerifyReturnCode" + returnCode);

			for (final ServerListener listener : listeners) {
				if (listener instanceof Activity) {
					Activity c = (Activity) listener;
					final ServerRequest request = this;

					// Activity listeners are called on the UI thread so they can touch views;
					// other listeners are called on this background thread.
					c.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.RequestReturned(request);
						}
					});
				} else {
					listener.RequestReturned(this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			for (final ServerListener observer : listeners) {
				if (observer instanceof Activity) {
					Activity c = (Activity) observer;
					final ServerRequest request = this;

					c.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							observer.RequestFailed(request);
						}
					});
				} else {
					observer.RequestFailed(this);
				}
			}
		}

		// This runs after both success and failure so the response entity is always consumed and
		// the pooled connection can be reused.
		try {
			// Close the connection in all cases!
			closeConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always accepts by default; subclasses can override this to reject return codes.
	 */
	protected boolean verifyReturnCode(int returnCode) {
		return true;
	}

	/**
	 * Closes the current connection to server. Should be called even when there
	 * was an exception
	 */
	public void closeConnection() throws Exception {
		// Consuming the entity returns its connection to the shared pool; an unconsumed entity
		// keeps that connection busy.
		if (response != null && response.getEntity() != null)
			response.getEntity().consumeContent();
	}

	/**
	 * Creates a new HTTPConnection manager and all the other HTTP stuff for
	 * keep-alive connections if not already done.
	 */
	protected static void createConnection() {
		// The client and pool are static and shared by every request, so they are built lazily on
		// first use.
		if (httpCon == null) {
			resetConnection();
		} else {
			httpCon.closeExpiredConnections();
		}
	}

	/**
	 * Closes expired connections and creates a fresh connection manager and
	 * HTTP client.
	 */
	protected static void resetConnection() {
		if (httpCon != null)
			httpCon.closeExpiredConnections();

		httpParams = new BasicHttpParams();
		Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(),
				80);

		Scheme https = new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(http);
		schemeRegistry.register(https);

		// A thread-safe manager is needed because Send starts a new thread for each request while
		// they all share one client.
		httpCon = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

		// Both the connect timeout and the read timeout are 150000 ms, which is 150 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 150000);
		HttpConnectionParams.setSoTimeout(httpParams, 150000);
		httpClient = new DefaultHttpClient(httpCon, httpParams);
	}

	/**
	 * Sending itself and returning the received stream. This can be overwritten
	 * to implement other request types like POST to the server.
	 * 
	 * @return The received stream
	 * @throws Exception
	 */
	protected InputStream doSend() throws Exception {
		createConnection();

		HttpGet httpGet = new HttpGet(url);

		// The response is stored so closeConnection can release it later; each doSend variant
		// overwrites it.
		response = httpClient.execute(httpGet);
		return response.getEntity().getContent();
	}

	/**
	 * Sending itself to an other URL and returning the received stream.
	 * 
	 * @return The received stream
	 * @throws Exception
	 */
	public InputStream doSend(String url) throws Exception {
		createConnection();

		HttpGet httpGet = new HttpGet(url);

		response = httpClient.execute(httpGet);
		return response.getEntity().getContent();
	}

	/**
	 * Doing a POST to any URL and returning the received stream
	 * 
	 * @return The received stream
	 * @throws Exception
	 */
	public InputStream doPost(String url, List<NameValuePair> postValues)
			throws Exception {
		createConnection();

		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new UrlEncodedFormEntity(postValues));
		// This writes the encoded form body to standard output before it is sent.
		httppost.getEntity().writeTo(System.out);

		response = httpClient.execute(httppost);
		return response.getEntity().getContent();
	}
}
