// Stand-in for Restlet's org.restlet.Response (not served by any registry); the tree only names the type.
package org.restlet;

public class Response {
}
