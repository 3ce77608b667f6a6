// Stand-in for the Notificare SDK's API response: status, JSON body and error of one request.
package re.notifica.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.NotificareError;

public class Response {
    private int responseCode;
    private JSONObject responseData;
    private NotificareError error;

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    // An empty body gives an empty object.
    public void parseInputStream(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        String body = out.toString("UTF-8").trim();
        responseData = body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    public JSONObject getResponseData() {
        return responseData;
    }

    public void setError(NotificareError error) {
        this.error = error;
    }

    public NotificareError getError() {
        return error;
    }
}
