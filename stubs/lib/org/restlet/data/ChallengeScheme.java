// Stand-in for Restlet's org.restlet.data.ChallengeScheme (not served by any registry).
package org.restlet.data;

public enum ChallengeScheme {
    HTTP_BASIC
}
