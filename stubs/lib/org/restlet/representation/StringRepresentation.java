// Stand-in for Restlet's org.restlet.representation.StringRepresentation (not served by any registry): a text body.
package org.restlet.representation;

import org.restlet.data.MediaType;

public class StringRepresentation extends Representation {
    private final String text;
    private final MediaType mediaType;

    public StringRepresentation(String text, MediaType mediaType) {
        this.text = text;
        this.mediaType = mediaType;
    }

    @Override
    public String getText() {
        return text;
    }
}
