// Stand-in for Restlet's org.restlet.ext.httpclient.HttpClientHelper (not served by any registry): the Apache
// HttpClient connector of a Client.
package org.restlet.ext.httpclient;

import org.restlet.Client;

public class HttpClientHelper {
    private final Client client;

    public HttpClientHelper(Client client) {
        this.client = client;
    }
}
