package com.atlassian.ratelimit.core;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Provides the rate limiter with the name of the object whose kind we are attempting to limit, as well as an
 * implementation that can return the header values to report to the client
 */
@FunctionalInterface
public interface RateLimitRequestContext {
    /**
     * Returns the id that requests are counted against; empty means the request is not rate
     * limited. getProperty reads request attributes by name.
     */
    @Nonnull
    Optional<String> getContextId(@Nonnull Function<String, Object> getProperty);

    /**
     * Limit and remaining are passed as Integer; reset is the preformatted text.
     */
    default void setHeaders(@Nonnull RateLimitRemaining remaining, @Nonnull BiConsumer<String, Object> setHeader) {
        setHeader.accept("X-RateLimit-Limit", remaining.getMaximum());
        setHeader.accept("X-RateLimit-Remaining", remaining.getRemaining());
        setHeader.accept("X-RateLimit-Reset", remaining.getReset());
    }
}
