/*
 * Sends one request authenticated by an OAuth2 bearer token from the shared credential store. It
 * reuses the parent's URL, method, user agent and content type, but replaces the parent's retrying
 * connection loop with a Google HTTP client request. The constructor wraps any content as Jackson
 * JSON. execute then builds a Credential whose token refreshes are written back to the store,
 * loads the saved token, sends the request and turns the status and body into a Response. Failures
 * are recorded on the Response instead of being thrown.
 */
package re.notifica.api;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStoreRefreshListener;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;

import re.notifica.Notificare;
import re.notifica.NotificareError;
import re.notifica.oauth2.OAuth2RequestInitializer;

public class UserRequest extends Request {
	
	protected JsonHttpContent jsonContent;
	
	public UserRequest(URL url, String method, Boolean secure, Object content, Callback callback) {
		// Null is passed so the parent's buildPayload has nothing to send; the body travels in
		// jsonContent instead.
		super(url, method, secure, null, callback);
		
		// With null content, jsonContent stays null and the request is built without a body.
		if( content != null ) {
			// Build the JSON content
			jsonContent = new JsonHttpContent(new JacksonFactory(), content);
		}
	}
	
	/**
	 * Used by the credential to authenticate against the token server when it refreshes. Whether
	 * production or development keys are used depends on the "production" property.
	 */
	protected HttpExecuteInterceptor buildClientAuthentication() {
		// Grab the credentials from properties
		Properties properties = Notificare.shared().getProperties();
		
		if (properties.getProperty("production").equals("true")) {
			return new BasicAuthentication(properties.getProperty("productionApplicationKey"), properties.getProperty("productionApplicationSecret"));
		}
		else {
			return new BasicAuthentication(properties.getProperty("developmentApplicationKey"), properties.getProperty("developmentApplicationSecret"));
		}
	}

	@Override
	public Response execute() {
		Response response = new Response();
		
		// Create a credential client
		Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
				.setJsonFactory(new JacksonFactory())
				.setClientAuthentication(this.buildClientAuthentication())
				.setTransport(new NetHttpTransport())
				.setTokenServerUrl(new GenericUrl("https://push.notifica.re/oauth/token"))
				.addRefreshListener(new CredentialStoreRefreshListener("Notificare",Notificare.shared().getCredentialStore()))
				.setRequestInitializer(new OAuth2RequestInitializer())
				.build();

		// Only one attempt is made here; the parent's retry fields and waitForRetry play no part.
		try {
			
			// Grab the credential
			if( Notificare.shared().getCredentialStore().load("Notificare",credential) ) {

				HttpRequestFactory requestFactory = new NetHttpTransport().createRequestFactory(credential);

				// Create the HttpRequest object
				HttpRequest httpRequest = requestFactory.buildRequest(method, new GenericUrl(url), jsonContent);
				// Error statuses come back as a normal response, so their status and body can be
				// read below.
				httpRequest.setThrowExceptionOnExecuteError(false);
				// Keeps the User-Agent exactly as getUserAgent builds it.
				httpRequest.setSuppressUserAgentSuffix(true);

				// Set the correct headers
				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(this.buildContentTypeHeader());
				headers.setUserAgent(this.getUserAgent());
				headers.set("Accept-Language",Locale.getDefault().getLanguage());
				httpRequest.setHeaders(headers);
				
				// Perform the request
				HttpResponse httpResponse = httpRequest.execute();
				
				try {
					// Store the response code
					response.setResponseCode(httpResponse.getStatusCode());
					
					// Get the stream
					InputStream inputStream = httpResponse.getContent();
					// A 400 with an "error" field in its body becomes a NotificareError with that
					// message and code 400. A body without that field raises JSONException and is
					// reported as an invalid response.
					if( inputStream != null ) {
						response.parseInputStream(inputStream);
						
						// No success response status?
						if( ! httpResponse.isSuccessStatusCode() ) {
							// There is any error?
							response.setError(new NotificareError(response.getResponseData().getString("error"),httpResponse.getStatusCode()));
						}
					}
					else if( ! httpResponse.isSuccessStatusCode() ) {
						// An error status without a body
						response.setError(new NotificareError(httpResponse.getStatusMessage(),httpResponse.getStatusCode()));
					}
				}
				catch(IOException e) {
					// Network error
					response.setError(new NotificareError("Network error"));
				}
				catch(JSONException e) {
					response.setError(new NotificareError("Invalid JSON response"));
				}
				catch(NotificareError notificareError) {
					response.setError(notificareError);
				}
			}
			else {
				// With no saved token, no request is sent and a 401 error is returned.
				response.setError(new NotificareError("User not logged in",401));
			}
		}
		catch(IOException e) {
			// Loading the credential or executing the request failed
			response.setError(new NotificareError(e.getMessage()));
		}
		
		return response;
	}
}
