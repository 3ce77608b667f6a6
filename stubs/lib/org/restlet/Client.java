// Stand-in for Restlet's org.restlet.Client (not served by any registry): a client connector for one protocol.
package org.restlet;

import org.restlet.data.Protocol;

public class Client {
    private final Protocol protocol;

    public Client(Protocol protocol) {
        this.protocol = protocol;
    }
}
