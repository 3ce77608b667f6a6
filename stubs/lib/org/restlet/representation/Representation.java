// Stand-in for Restlet's org.restlet.representation.Representation (not served by any registry): an entity body.
package org.restlet.representation;

import java.io.IOException;

public abstract class Representation {
    public abstract String getText() throws IOException;
}
