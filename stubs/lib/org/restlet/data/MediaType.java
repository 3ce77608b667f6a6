// Stand-in for Restlet's org.restlet.data.MediaType (not served by any registry): the media types the tree names.
package org.restlet.data;

public final class MediaType {
    public static final MediaType APPLICATION_JSON = new MediaType("application/json");
    public static final MediaType APPLICATION_JSON_PATCH = new MediaType("application/json-patch");
    public static final MediaType TEXT_PLAIN = new MediaType("text/plain");

    private final String name;

    private MediaType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
