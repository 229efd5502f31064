/*
 * Rate-limits each JAX-RS request: the request context resolves a client id from request
 * properties, and the limiter counts the request. The resulting RateLimitRemaining is stored as a
 * request property for the response filter, and an empty limit aborts the request with a 429
 * response. Running at authorization priority places it after authentication filters, which can
 * set the attributes the id is read from.
 */
package com.atlassian.ratelimit.jaxrs2;

import com.atlassian.ratelimit.core.HttpStatus;
import com.atlassian.ratelimit.core.RateLimitRemaining;
import com.atlassian.ratelimit.core.RateLimitRequestContext;
import com.atlassian.ratelimit.core.RateLimiter;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * A Rate Limit Request Filter that registers a request on the rate limit and responds with a 429 Too Many Requests
 * response if there are no more requests available in the rate limit window.
 */
@Provider
@Priority(Priorities.AUTHORIZATION)
public final class RateLimitRequestFilter implements ContainerRequestFilter {
    @Nonnull
    private final RateLimitRequestContext rateLimitRequestContext;
    @Nonnull
    private final RateLimiter rateLimiter;
    @Nonnull
    private final String rateLimitAttributeName;
    @Nonnull
    private final Function<ContainerRequestContext, Function<String, Object>> getProperty;

    /**
     * Uses the same default attribute name that the response filter reads.
     */
    public RateLimitRequestFilter(@Nonnull RateLimiter rateLimiter,
            @Nonnull RateLimitRequestContext rateLimitRequestContext) {

        this(rateLimiter, rateLimitRequestContext, RateLimiter.RATE_LIMIT_REMAINING_REQUEST_ATTRIBUTE_NAME);
    }

    public RateLimitRequestFilter(@Nonnull RateLimiter rateLimiter,
            @Nonnull RateLimitRequestContext rateLimitRequestContext,
            @Nonnull String rateLimitAttributeName) {

        // By default the id is looked up among the request's own properties.
        this(rateLimiter, rateLimitRequestContext, rateLimitAttributeName, context -> context::getProperty);
    }

    public RateLimitRequestFilter(@Nonnull RateLimiter rateLimiter,
            @Nonnull RateLimitRequestContext rateLimitRequestContext,
            @Nonnull String rateLimitAttributeName,
            @Nonnull Function<ContainerRequestContext, Function<String, Object>> getProperty) {

        this.rateLimiter = Objects.requireNonNull(rateLimiter);
        this.rateLimitRequestContext = Objects.requireNonNull(rateLimitRequestContext);
        this.rateLimitAttributeName = Objects.requireNonNull(rateLimitAttributeName);
        this.getProperty = getProperty;
    }

    @Override
    public void filter(@Nonnull ContainerRequestContext context) throws IOException {
        // When no id can be resolved the chain is empty: nothing is counted, no property is stored
        // and the request proceeds. The remaining count is stored before the emptiness check, so
        // rejected requests also get rate-limit headers from the response filter.
        rateLimitRequestContext.getContextId(getProperty.apply(context))
                .map(rateLimiter::registerRequest)
                .map(remaining -> setRemainingInRequestContext(context, remaining))
                .filter(RateLimitRemaining::isEmpty)
                .ifPresent(rl -> context.abortWith(Response
                        .status(HttpStatus.TOO_MANY_REQUESTS.code)
                        .entity("You have exceeded the rate limit.")
                        .build()));
    }

    /**
     * Stores the snapshot under the configured attribute name and returns it, so the Optional
     * chain continues with the same value.
     */
    private RateLimitRemaining setRemainingInRequestContext(ContainerRequestContext context, RateLimitRemaining remaining) {
        context.setProperty(rateLimitAttributeName, remaining);
        return remaining;
    }
}
