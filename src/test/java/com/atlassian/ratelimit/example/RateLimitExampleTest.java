/*
 * Serves the example application on a free port against a local Redis and checks rate limiting
 * over HTTP: two requests a minute per issuer, then 429 with the limit headers, no counting
 * without an issuer, and a shared custom attribute name for both filters.
 */
package com.atlassian.ratelimit.example;

import com.atlassian.ratelimit.asap.RateLimitAsap;
import com.atlassian.ratelimit.core.RateLimitRequestContext;
import com.atlassian.ratelimit.jaxrs2.RateLimitRequestFilter;
import com.atlassian.ratelimit.jaxrs2.RateLimitResponseFilter;
import com.atlassian.ratelimit.redis.RedisRateLimiter;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Optional;

import com.sun.net.httpserver.HttpServer;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RateLimitExampleTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final JedisPool pool = new JedisPool("localhost",
            Integer.parseInt(System.getenv().getOrDefault("REDIS_PORT", "6379")));
    /**
     * One-minute window with a maximum of two, so each issuer's third request is refused.
     */
    private final RedisRateLimiter limiter = new RedisRateLimiter(pool::getResource, 1, 2);
    private final RateLimitRequestContext asap = RateLimitAsap.asapRequestContext();
    private HttpServer server;

    @BeforeEach
    void clearCounts() {
        try (Jedis redis = pool.getResource()) {
            // Deletes every rl: key so counts left by earlier tests cannot lower the remaining
            // values asserted.
            redis.keys("rl:*").forEach(redis::del);
        }
    }

    @AfterEach
    void stop() {
        server.stop(0);
        pool.close();
    }

    @Test
    void limitsEachIssuerApartAndAnswers429WithHeaders() throws Exception {
        serve(RateLimitExample.application(limiter, asap));

        assertLimited("alice");
        // bob starts at the full count after alice has used hers up, showing that counts are kept
        // per issuer.
        assertLimited("bob");
    }

    @Test
    void requestWithoutJwtIsNeitherCountedNorRefused() throws Exception {
        serve(RateLimitExample.application(limiter, asap));

        for (int i = 0; i < 3; i++) {
            final HttpResponse<String> response = get(null);
            assertEquals(200, response.statusCode());
            // Without an issuer there is no context id, so no remaining header is written and no
            // key is made.
            assertEquals(Optional.empty(), response.headers().firstValue("X-RateLimit-Remaining"));
        }
        try (Jedis redis = pool.getResource()) {
            assertTrue(redis.keys("rl:*").isEmpty());
        }
    }

    @Test
    void filtersShareACustomAttributeName() throws Exception {
        serve(new ResourceConfig()
                .register(RateLimitExample.AsapAuthentication.class)
                .register(new RateLimitRequestFilter(limiter, asap, "custom.remaining"))
                .register(new RateLimitResponseFilter(asap, "custom.remaining"))
                .register(RateLimitExample.HelloResource.class));

        assertLimited("alice");
    }

    /**
     * Three requests report remaining 2, 1 and 0; only the last is refused with 429 and the fixed
     * message, and each carries the limit and a reset time.
     */
    private void assertLimited(String issuer) throws Exception {
        for (int remaining : List.of(2, 1, 0)) {
            final HttpResponse<String> response = get(issuer);
            assertEquals(remaining > 0 ? 200 : 429, response.statusCode());
            assertEquals(remaining > 0 ? "Hello" : "You have exceeded the rate limit.", response.body());
            assertEquals(Optional.of("2"), response.headers().firstValue("X-RateLimit-Limit"));
            assertEquals(Optional.of(String.valueOf(remaining)), response.headers().firstValue("X-RateLimit-Remaining"));
            // The reset must be a UTC time to the minute; a missing header becomes the empty
            // string and fails the match.
            assertTrue(response.headers().firstValue("X-RateLimit-Reset").orElse("")
                    .matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\dZ"));
        }
    }

    private void serve(ResourceConfig application) {
        // Port 0 lets the system pick a free port, which get reads back from the server address.
        server = JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:0/"), application);
    }

    private HttpResponse<String> get(String issuer) throws IOException, InterruptedException {
        final HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://localhost:" + server.getAddress().getPort() + "/hello"));
        // With no issuer no header is sent, so the authentication filter sets no JWT.
        if (issuer != null) {
            request.header(RateLimitExample.ISSUER_HEADER, issuer);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
