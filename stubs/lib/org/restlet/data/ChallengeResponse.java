// Stand-in for Restlet's org.restlet.data.ChallengeResponse (not served by any registry): credentials for a scheme.
package org.restlet.data;

public class ChallengeResponse {
    private final ChallengeScheme scheme;
    private final String identifier;
    private final String secret;

    public ChallengeResponse(ChallengeScheme scheme, String identifier, String secret) {
        this.scheme = scheme;
        this.identifier = identifier;
        this.secret = secret;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getSecret() {
        return secret;
    }
}
