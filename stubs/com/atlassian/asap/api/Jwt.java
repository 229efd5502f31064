// Stand-in for Atlassian's ASAP API (com.atlassian.asap.api), which is not fetched here:
// only the members that this library calls.
package com.atlassian.asap.api;

import javax.annotation.Nonnull;

/**
 * An authenticated ASAP JSON Web Token
 */
public interface Jwt {
    /**
     * @return the claims of this token
     */
    @Nonnull
    JwtClaims getClaims();
}
