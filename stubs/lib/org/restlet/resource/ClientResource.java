// Stand-in for Restlet's org.restlet.resource.ClientResource (not served by any registry): one HTTP resource, called
// through Apache HttpClient with JSON bodies converted by Jackson. A status of 400 or more throws ResourceException;
// the server's body then stays readable through getResponseEntity() (null when no response came).
package org.restlet.resource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.restlet.Application;
import org.restlet.Request;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.Header;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.util.Series;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ClientResource {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // HttpClient's own TLS factory clashes with the older org.apache.http.conn.ssl classes inside android-all.
    private static final LayeredConnectionSocketFactory TLS = new LayeredConnectionSocketFactory() {
        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                                    InetSocketAddress local, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (local != null) {
                plain.bind(local);
            }
            plain.connect(remote, timeout);
            return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            SSLSocket ssl = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            ssl.startHandshake();
            return ssl;
        }
    };

    private static final CloseableHttpClient HTTP = HttpClients.custom().setSSLSocketFactory(TLS).build();

    private final String uri;
    private final Application application = new Application();
    private final Request request = new Request();
    private MediaType accepted;
    private ChallengeResponse challengeResponse;
    private Representation responseEntity;

    public ClientResource(String uri) {
        this.uri = uri;
    }

    public Application getApplication() {
        return application;
    }

    public Request getRequest() {
        return request;
    }

    public void setAttribute(String name, Object value) {
        request.getAttributes().put(name, value);
    }

    // Responses are always read whole, so they stay readable after the call.
    public void setEntityBuffering(boolean buffering) {
    }

    public void accept(MediaType mediaType) {
        // Replaces any earlier media type, so only the last is sent; Restlet's accept adds to the
        // client's accepted media types instead.
        accepted = mediaType;
    }

    public void setChallengeResponse(ChallengeResponse challengeResponse) {
        this.challengeResponse = challengeResponse;
    }

    public Representation getResponseEntity() {
        return responseEntity;
    }

    public <T> T get(Class<T> resultClass) {
        return handle(new HttpGet(uri), null, resultClass);
    }

    public <T> T post(Object entity, Class<T> resultClass) {
        return handle(new HttpPost(uri), entity, resultClass);
    }

    public <T> T patch(Object entity, Class<T> resultClass) {
        return handle(new HttpPatch(uri), entity, resultClass);
    }

    public <T> T delete(Class<T> resultClass) {
        return handle(new HttpDelete(uri), null, resultClass);
    }

    // Each call reads its response whole and closes it, so no connection is held here.
    public void release() {
    }

    private <T> T handle(HttpRequestBase method, Object entity, Class<T> resultClass) {
        responseEntity = null;
        if (accepted != null) {
            method.setHeader("Accept", accepted.getName());
        }
        if (challengeResponse != null) {
            String credentials = challengeResponse.getIdentifier() + ":" + challengeResponse.getSecret();
            method.setHeader("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.ISO_8859_1)));
        }
        Object headers = request.getAttributes().get("org.restlet.http.headers");
        if (headers instanceof Series) {
            for (Header header : (Series<?>) headers) {
                method.addHeader(header.getName(), header.getValue());
            }
        }
        int code;
        String text;
        try {
            // Every entity, a Representation included, is written by Jackson as application/json;
            // Restlet sends a Representation as its own body.
            if (entity != null) {
                ((HttpEntityEnclosingRequestBase) method).setEntity(
                        new StringEntity(MAPPER.writeValueAsString(entity), ContentType.APPLICATION_JSON));
            }
            try (CloseableHttpResponse response = HTTP.execute(method)) {
                code = response.getStatusLine().getStatusCode();
                text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                text = text.isEmpty() ? null : text;
                responseEntity = new StringRepresentation(text, null);
                if (code >= 400) {
                    throw new ResourceException(new Status(code, response.getStatusLine().getReasonPhrase()), null);
                }
            }
            // The body is read as JSON whatever its content type; Restlet picks a converter by the
            // response's media type.
            return text == null ? null : MAPPER.readValue(text, resultClass);
        } catch (IOException e) {
            // Failures before a response, a JSON writing error included, give status 1000,
            // Restlet's code for connector connection errors; an unreadable body after a response
            // gives 422.
            throw new ResourceException(new Status(responseEntity == null ? 1000 : 422, e.toString()), e);
        }
    }
}
