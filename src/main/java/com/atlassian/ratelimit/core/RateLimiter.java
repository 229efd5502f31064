package com.atlassian.ratelimit.core;

import javax.annotation.Nonnull;

public interface RateLimiter {
    /**
     * The request filter stores the RateLimitRemaining under this key and the response filter
     * reads it. Both filters must use the same name.
     */
    String RATE_LIMIT_REMAINING_REQUEST_ATTRIBUTE_NAME = "ratelimit.remaining";

    /**
     * Registers a request on the rate limiter and returns the remaining requests allowed in the window.
     * This is propagated through the HTTP pipeline via the {@code RATE_LIMIT_REMAINING_REQUEST_ATTRIBUTE_NAME}
     * request attribute.
     *
     * @return the remaining requests
     */
    @Nonnull
    RateLimitRemaining registerRequest(@Nonnull String contextId);

    /**
     * Reset the rate limit for the given contextId. This should be used hand in hand with {@link #registerRequest},
     * in the event that a request was successful.
     * <p>
     * This allows assymetric rate limiting, for example a login script, where only failed logins count towards the
     * rate limit.
     *
     * @param contextId which rate limiter instance to clear
     */
    void reset(@Nonnull String contextId);
}
