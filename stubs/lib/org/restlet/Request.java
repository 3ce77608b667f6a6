// Stand-in for Restlet's org.restlet.Request (not served by any registry): the request attributes.
package org.restlet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Request {
    private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    public ConcurrentMap<String, Object> getAttributes() {
        return attributes;
    }
}
