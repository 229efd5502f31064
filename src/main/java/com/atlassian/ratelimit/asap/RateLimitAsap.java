package com.atlassian.ratelimit.asap;

import com.atlassian.asap.api.Jwt;
import com.atlassian.ratelimit.core.RateLimitRequestContext;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Helper functions to create {@link RateLimitRequestContext} objects for the ASAP use-case
 */
public final class RateLimitAsap {
    /**
     * Static factories only; no instances.
     */
    private RateLimitAsap() {
    }

    /**
     * Creates a {@link RateLimitRequestContext} that can extract the JWT token from the default authentic attribute.
     * This depends on the {@code asap.authentic.jwt} request attribute being set after authentication.
     *
     * @return a request context
     */
    @Nonnull
    public static RateLimitRequestContext asapRequestContext() {
        return asapRequestContext("asap.authentic.jwt");
    }

    /**
     * Creates a {@link RateLimitRequestContext} that can extract the JWT token from a custom attribute.
     *
     * @param jwtRequestAttributeName the name of the attribute which contains the {@link Jwt} object in the
     *                                request object
     * @return a request context
     */
    @Nonnull
    public static RateLimitRequestContext asapRequestContext(@Nonnull final String jwtRequestAttributeName) {
        // Each step maps null to empty. A missing attribute or a null issuer gives no context id,
        // so the filters neither count nor limit the request. A non-null value that is not a Jwt
        // throws ClassCastException.
        return getProperty -> Optional.ofNullable(getProperty.apply(jwtRequestAttributeName))
                // This assumes that the method the attribute is retrieved from is safe to return a Jwt. if that's not
                // the case a custom request context should be used
                .map(value -> (Jwt) value)
                // The issuer identifies the client
                .map(jwt -> jwt.getClaims().getIssuer());
    }

}
