/*
 * Checks that a request context given an attribute name takes the issuer only from the JWT under
 * that name.
 */
package com.atlassian.ratelimit.asap;

import com.atlassian.asap.api.Jwt;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RateLimitAsapTest {
    @Test
    void takesTheIssuerFromACustomAttribute() {
        final Jwt jwt = () -> () -> "alice";
        final Map<String, Object> request = Map.of("custom.jwt", jwt, "asap.authentic.jwt", (Jwt) () -> () -> "bob");

        assertEquals(Optional.of("alice"), RateLimitAsap.asapRequestContext("custom.jwt").getContextId(request::get));
        // A name with no attribute gives no context id, even though another attribute holds bob's
        // JWT.
        assertEquals(Optional.empty(), RateLimitAsap.asapRequestContext("other.jwt").getContextId(request::get));
    }
}
