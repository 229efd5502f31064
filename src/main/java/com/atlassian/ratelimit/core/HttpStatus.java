package com.atlassian.ratelimit.core;

/**
 * HTTP status codes used by the rate limiter
 */
public enum HttpStatus {
    /**
     * The client has sent too many requests in the current rate limit window
     */
    TOO_MANY_REQUESTS(429);

    /**
     * The numeric status code
     */
    public final int code;

    /**
     * Each constant keeps its numeric code, which callers read through the public field.
     */
    HttpStatus(final int code) {
        this.code = code;
    }
}
