// Stand-in for Restlet's org.restlet.data.Protocol (not served by any registry).
package org.restlet.data;

public enum Protocol {
    HTTP
}
