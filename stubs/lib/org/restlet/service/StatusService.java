// Stand-in for Restlet's org.restlet.service.StatusService (not served by any registry): shapes error entities.
package org.restlet.service;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

public class StatusService {
    public Representation getRepresentation(Status status, Request request, Response response) {
        return null;
    }
}
