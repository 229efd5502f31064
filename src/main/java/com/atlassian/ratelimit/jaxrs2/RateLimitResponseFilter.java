/*
 * Adds rate-limit headers to responses from the RateLimitRemaining that the request filter stored
 * as a request property. Both filters must be built with the same attribute name, and the header
 * names and values come from the request context's setHeaders.
 */
package com.atlassian.ratelimit.jaxrs2;

import com.atlassian.ratelimit.core.RateLimitRemaining;
import com.atlassian.ratelimit.core.RateLimitRequestContext;
import com.atlassian.ratelimit.core.RateLimiter;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

/**
 * A Rate Limit Response Filter that appends headers to the response indicating the state of the current rate limit.
 */
@Provider
public class RateLimitResponseFilter implements ContainerResponseFilter {
    @Nonnull
    private final RateLimitRequestContext rateLimitRequestContext;
    @Nonnull
    private final String rateLimitAttributeName;

    public RateLimitResponseFilter(@Nonnull RateLimitRequestContext rateLimitRequestContext) {
        this(rateLimitRequestContext, RateLimiter.RATE_LIMIT_REMAINING_REQUEST_ATTRIBUTE_NAME);
    }

    public RateLimitResponseFilter(@Nonnull RateLimitRequestContext rateLimitRequestContext,
            @Nonnull String rateLimitAttributeName) {

        this.rateLimitRequestContext = Objects.requireNonNull(rateLimitRequestContext);
        this.rateLimitAttributeName = Objects.requireNonNull(rateLimitAttributeName);
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) throws IOException {
        // Each header is appended to the response's header map, so its value is added alongside
        // any already present for that name.
        getRateLimitRemaining(request)
                .ifPresent(rateLimit -> rateLimitRequestContext.setHeaders(rateLimit, response.getHeaders()::add));
    }

    private Optional<RateLimitRemaining> getRateLimitRemaining(ContainerRequestContext request) {
        // A missing property yields an empty Optional and no headers, as for requests where no
        // client id was resolved; a present property must be a RateLimitRemaining for the cast to
        // succeed.
        return Optional.ofNullable((RateLimitRemaining) request.getProperty(rateLimitAttributeName));
    }
}
