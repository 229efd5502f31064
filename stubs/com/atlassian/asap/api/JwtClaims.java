// Stand-in for Atlassian's ASAP API (com.atlassian.asap.api), which is not fetched here:
// only the members that this library calls.
package com.atlassian.asap.api;

import javax.annotation.Nonnull;

/**
 * The claims of an ASAP JSON Web Token
 */
public interface JwtClaims {
    /**
     * @return the issuer of the token, which identifies the client that made it
     */
    @Nonnull
    String getIssuer();
}
