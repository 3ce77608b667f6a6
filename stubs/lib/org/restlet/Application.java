// Stand-in for Restlet's org.restlet.Application (not served by any registry): keeps the status service it is given.
package org.restlet;

import org.restlet.service.StatusService;

public class Application {
    private StatusService statusService;

    // As in Restlet, the status service only shapes server-side errors; client responses keep the server's body.
    public void setStatusService(StatusService statusService) {
        this.statusService = statusService;
    }
}
