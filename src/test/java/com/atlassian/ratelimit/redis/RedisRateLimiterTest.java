/*
 * Runs the Redis rate limiter against a local Redis with a one-minute window and a maximum of
 * three, checking per-client counts, key lifetime and reset, reloading a flushed script,
 * per-client reset, and zero-maximum and unreachable-Redis results.
 */
package com.atlassian.ratelimit.redis;

import com.atlassian.ratelimit.core.RateLimitRemaining;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RedisRateLimiterTest {
    private static final JedisPool POOL = new JedisPool("localhost",
            Integer.parseInt(System.getenv().getOrDefault("REDIS_PORT", "6379")));

    private final RedisRateLimiter limiter = new RedisRateLimiter(POOL::getResource, 1, 3);

    @BeforeEach
    void clearCounts() {
        try (Jedis redis = POOL.getResource()) {
            // Clears counts so each test starts from full remaining.
            redis.keys("rl:*").forEach(redis::del);
        }
    }

    @AfterAll
    static void closePool() {
        POOL.close();
    }

    @Test
    void countsEachClientsRequestsUpToTheMaximum() {
        final List<Integer> remaining = Stream.generate(() -> limiter.registerRequest("alice"))
                .limit(5)
                .map(RateLimitRemaining::getRemaining)
                .collect(Collectors.toList());
        // Remaining is taken from the count before each request, so the first shows the full 3 and
        // it stays at 0 once used up.
        assertEquals(List.of(3, 2, 1, 0, 0), remaining);

        final RateLimitRemaining last = limiter.registerRequest("alice");
        assertEquals(3, last.getMaximum());
        assertTrue(last.isEmpty());
        try (Jedis redis = POOL.getResource()) {
            // The stored count stays at the maximum after six requests rather than growing past
            // it.
            assertEquals("3", redis.get("rl:alice"));
            final long ttl = redis.pttl("rl:alice");
            assertTrue(ttl > 0 && ttl <= 60_000, "key lifetime " + ttl);
            // the script rounds the expiry up to the second
            final long expiry = System.currentTimeMillis() + ttl;
            final DateFormat iso8601 = RateLimitRemaining.iso8601DateFormat();
            // Both the instant from the key's lifetime and one a second later are allowed,
            // covering the rounding and time passing between calls.
            assertTrue(List.of(iso8601.format(new Date(expiry)), iso8601.format(new Date(expiry + 1001)))
                    .contains(last.getReset()), last.getReset());
        }
        // bob's separate key is untouched by alice's used-up count.
        assertEquals(3, limiter.registerRequest("bob").getRemaining());
    }

    @Test
    void loadsTheScriptWhenRedisDoesNotHaveIt() {
        try (Jedis redis = POOL.getResource()) {
            redis.scriptFlush();
            // After the flush the limiter must load the script again; it is then held under the
            // SHA-1 the limiter uses.
            assertEquals(3, limiter.registerRequest("alice").getRemaining());
            assertTrue(redis.scriptExists(RedisRateLimiter.LUA_SCRIPT_SHA1));
            assertEquals("1", redis.get("rl:alice"));
        }
    }

    @Test
    void resetClearsOnlyThatClientsCount() {
        limiter.registerRequest("alice");
        limiter.registerRequest("alice");
        limiter.registerRequest("bob");

        limiter.reset("alice");

        assertEquals(3, limiter.registerRequest("alice").getRemaining());
        assertEquals(2, limiter.registerRequest("bob").getRemaining());
    }

    @Test
    void maximumZeroIsEmptyAndUnreachableRedisLetsTheRequestThrough() throws IOException {
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // Binding port 0 then closing the socket leaves a port with nothing listening.
            closedPort = socket.getLocalPort();
        }
        try (JedisPool unreachable = new JedisPool("localhost", closedPort)) {
            assertTrue(new RedisRateLimiter(unreachable::getResource, 1, 0).registerRequest("alice").isEmpty());
            // With maximum three the failed Redis call still returns one remaining, so the request
            // is let through; a zero maximum is empty without Redis.
            assertEquals(1, new RedisRateLimiter(unreachable::getResource, 1, 3).registerRequest("alice").getRemaining());
        }
    }
}
