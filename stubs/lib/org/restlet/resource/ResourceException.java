// Stand-in for Restlet's org.restlet.resource.ResourceException (not served by any registry): an error status.
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException extends RuntimeException {
    private final Status status;

    public ResourceException(Status status, Throwable cause) {
        super(status.toString(), cause);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
