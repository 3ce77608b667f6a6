/*
 * Wraps Restlet's ClientResource for the app's REST calls, using HTTP Basic credentials and a base
 * URL that the constructor reads from the private "Restlet" preferences. Each of get, post, patch
 * and delete first calls SetupClient, which builds a new ClientResource and stores it in the
 * shared client field. That field holds whichever request ran last, and responseText reads that
 * request's response. get returns null on failure, while post can return the caught exception in
 * place of a result.
 */
package com.lannora.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ConcurrentMap;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Header;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ClientResource;
import org.restlet.service.StatusService;
import org.restlet.util.Series;

/**
 * Class used to retrieve and write data to the server
 */

public class RestHelper {
    public ClientResource client;
    ChallengeResponse authentication;
    /**
     * With no stored BaseURL this is null, and string concatenation in SetupClient then makes URLs
     * that begin with the text "null".
     */
    String BaseURL;

    Context thisContext;

    //the constructor to initialize the rest object variables
    public RestHelper(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("Restlet", Context.MODE_PRIVATE);
        // Missing credentials fall back to empty strings.
        authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, preferences.getString("Username", ""), preferences.getString("Password", ""));
        BaseURL = preferences.getString("BaseURL", null);

        System.out.println("Base URL " + preferences.getString("BaseURL", null));
        System.out.println("Username " + preferences.getString("Username", null));
        thisContext = context;
    }

    //send a get request
    public <T> T get(Class<?> clazz) {

        // The overload with parameters, so a failed request gives null.
        return get(clazz, "");
    }

    //send a get request with parameters
    public <T> T get(Class<?> clazz, String parameters) {

        SetupClient(clazz, parameters);

        Object result = null;
        try {
            // The response body is converted into an instance of clazz. A RuntimeException from
            // the call is logged and leaves result null.
            result = client.get(clazz);
            client.release();
        } catch (RuntimeException e) {
            Log.e("Get error occured of class: " + clazz.getSimpleName(), "exception", e);
            if (e.getMessage() != null) {
                Log.e("Got the cause message: " + e.getMessage(), "exception", e);
            }
            e.printStackTrace();
        }


        // Unchecked cast: the caller's T must be compatible with clazz, or the assignment at the
        // call site fails with ClassCastException.
        return (T) result;
    }

    //send a post with parameters; on failure the exception itself may be returned
    public <T> T post(Class<?> clazz, Object modelObject, String parameters) {

        SetupClient(clazz, parameters);


        Object response = null;
        try {
            // modelObject is sent as the body, and the reply is converted to clazz.
            response = client.post(modelObject, clazz);

        } catch (RuntimeException e) {
            Log.e("FANLYWOW!!!", "exception", e);
            try {
                // No response at all (a connection error) falls through and returns null.
                String text = responseText("");
                // A null body, or one containing "Excited", returns the exception itself; callers
                // can tell this case from a result with instanceof RuntimeException.
                if (text == null || text.contains("Excited")) {
                    return (T) e;
                }
                //the object already exists on the server
                if (text.contains("bestaat al")) {
                    return (T) e;
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }


        }
        // Reached after success, or after a failure that no text check matched, in which case
        // response is still null.
        client.release();
        return (T) response;
    }

    /** The text of the last response; a request that got no response at all (a connection error) gives noResponse. */
    public String responseText(String noResponse) throws IOException {
        Representation entity = client.getResponseEntity();
        return entity == null ? noResponse : entity.getText();
    }

    //update an object with this
    public void patch(Class<?> clazz, Object modelObject, String parameters) {

        SetupClient(clazz, parameters);
        System.out.println("PATCHING HAS BEGUN");

        // Errors from the patch call are not caught here, so they reach the caller.
        client.patch(modelObject, clazz);
        System.out.println("Just after patch");
        client.release();
    }

    //delete a specific object
    public void delete(Class<?> clazz, String parameters) {

        SetupClient(clazz, parameters);

        // As with patch, a failing delete throws to the caller.
        client.delete(clazz);


        client.release();
    }

    public void SetupClient(Class<?> clazz, String parameters) {

        // Array classes lose their brackets, so get(Voucher[].class, "?storeId=3") requests
        // BaseURL + "Voucher?storeId=3".
        client = new ClientResource(BaseURL + clazz.getSimpleName().replace("[]", "") + parameters);

        // Installs a status service whose representation for a status is just its description as
        // plain text.
        client.getApplication().setStatusService(new StatusService() {
            @Override
            public Representation getRepresentation(Status status,
                                                    Request request, Response response) {

                return new StringRepresentation(status.getDescription(),
                        MediaType.TEXT_PLAIN);
            }
        });

        // Buffering keeps the response entity readable after the call returns, which responseText
        // depends on when post inspects a failed reply.
        client.setEntityBuffering(true);

        client.accept(MediaType.APPLICATION_JSON_PATCH);
        ConcurrentMap<String, Object> attrs = client.getRequest().getAttributes();
        // Reuses the headers series already on the request if there is one. putIfAbsent keeps
        // whichever series was stored first, so the header below goes onto the stored one.
        Series<Header> headers = (Series<Header>) attrs.get("org.restlet.http.headers");
        if (headers == null) {
            headers = new Series<Header>(Header.class);
            Series<Header> prev = (Series<Header>) attrs.putIfAbsent(
                    "org.restlet.http.headers", headers);
            if (prev != null) {
                headers = prev;
            }
        }
        // Every request built here carries this custom header.
        headers.add("FanlyAndroidVersion", "FanlyApp");
        client.setAttribute("org.restlet.http.headers", headers);
        System.out.println("Baseurl and addon: " + BaseURL
                + clazz.getSimpleName().replace("[]", "") + parameters);
        // Sends the Basic credentials read in the constructor.
        client.setChallengeResponse(authentication);
    }


    public void SetupClientPatch(Class<?> clazz, String parameters) {

        // Builds the URL the same way as SetupClient, but without the status service or custom
        // header, and accepts plain JSON.
        client = new ClientResource(BaseURL + clazz.getSimpleName().replace("[]", "") + parameters);


        client.accept(MediaType.APPLICATION_JSON);

        System.out.println("Baseurl and addon: " + BaseURL
                + clazz.getSimpleName().replace("[]", "") + parameters);
        client.setChallengeResponse(authentication);
        client.setEntityBuffering(true);
    }
}
