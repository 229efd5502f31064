package com.atlassian.ratelimit.example;

import com.atlassian.asap.api.Jwt;
import com.atlassian.ratelimit.asap.RateLimitAsap;
import com.atlassian.ratelimit.core.RateLimitRequestContext;
import com.atlassian.ratelimit.core.RateLimiter;
import com.atlassian.ratelimit.jaxrs2.RateLimitRequestFilter;
import com.atlassian.ratelimit.jaxrs2.RateLimitResponseFilter;
import com.atlassian.ratelimit.redis.RedisRateLimiter;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Priority;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

import redis.clients.jedis.JedisPool;

/**
 * Serves one resource through the rate limit filters with the Jersey JDK HTTP server, counting each ASAP issuer's
 * requests in Redis: at most {@link #MAXIMUM} a minute. The HTTP port is taken from {@code PORT} (8080 when unset),
 * the Redis port from {@code REDIS_PORT} (6379 when unset).
 */
public final class RateLimitExample {
    /**
     * The request header that names the issuer of the stand-in JWT
     */
    public static final String ISSUER_HEADER = "X-Asap-Issuer";
    /**
     * Each issuer may make MAXIMUM requests in a window of MINUTES minutes.
     */
    private static final int MINUTES = 1;
    private static final int MAXIMUM = 5;

    private RateLimitExample() {
    }

    /**
     * Starts the server, which serves until the process is stopped.
     */
    public static void main(String[] args) {
        final JedisPool pool = new JedisPool("localhost", port("REDIS_PORT", 6379));
        final URI uri = URI.create("http://localhost:" + port("PORT", 8080) + "/");
        // The server runs on its own threads, so it keeps serving after main returns.
        JdkHttpServerFactory.createHttpServer(uri,
                application(new RedisRateLimiter(pool::getResource, MINUTES, MAXIMUM), RateLimitAsap.asapRequestContext()));
        // The uri ends in a slash, so appending "hello" gives the resource path.
        System.out.println("Serving " + uri + "hello, at most " + MAXIMUM + " requests a minute per " + ISSUER_HEADER);
    }

    /**
     * The application: the ASAP authentication stand-in, both rate limit filters and the resource.
     */
    @Nonnull
    public static ResourceConfig application(@Nonnull RateLimiter rateLimiter,
            @Nonnull RateLimitRequestContext rateLimitRequestContext) {

        // Both rate limit filters get the same request context, so each request maps to the same
        // client id in both.
        return new ResourceConfig()
                .register(AsapAuthentication.class)
                .register(new RateLimitRequestFilter(rateLimiter, rateLimitRequestContext))
                .register(new RateLimitResponseFilter(rateLimitRequestContext))
                .register(HelloResource.class);
    }

    private static int port(String variable, int unset) {
        // A value that is not a number throws NumberFormatException, and the server does not
        // start.
        return Integer.parseInt(System.getenv().getOrDefault(variable, String.valueOf(unset)));
    }

    /**
     * Stands in for ASAP authentication: sets {@code asap.authentic.jwt} to a JWT whose issuer is the one named in
     * the {@link #ISSUER_HEADER} header, and sets nothing when the header is absent.
     */
    @Priority(Priorities.AUTHENTICATION)
    public static final class AsapAuthentication implements ContainerRequestFilter {
        @Override
        public void filter(@Nonnull ContainerRequestContext context) {
            final String issuer = context.getHeaderString(ISSUER_HEADER);
            // With no header, nothing is set. The request then has no context id and is neither
            // counted nor refused.
            if (issuer != null) {
                // This is the attribute that RateLimitAsap.asapRequestContext() reads when no name
                // is given.
                context.setProperty("asap.authentic.jwt", (Jwt) () -> () -> issuer);
            }
        }
    }

    /**
     * The resource that is rate limited
     */
    @Path("hello")
    public static final class HelloResource {
        @GET
        public String hello() {
            return "Hello";
        }
    }
}
