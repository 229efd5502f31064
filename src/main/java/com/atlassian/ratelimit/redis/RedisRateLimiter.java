package com.atlassian.ratelimit.redis;

import com.atlassian.ratelimit.core.RateLimitRemaining;
import com.atlassian.ratelimit.core.RateLimiter;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Manages the rate limit for a specific key by incrementing the number of requests made in Redis. If the number of
 * requests made by a specific identifier reaches the maximum requests, then the request count is not incremented.
 * <p>
 * Each key has a lifetime, set when the key is first created, after which the redis key expires and the count starts
 * again.
 * <p>
 * The Lua script both gets/increments the key and reads its ttl, so the reset time is obtained in the same atomic
 * call as the count.
 */
public final class RedisRateLimiter implements RateLimiter {
    private static final Logger LOG = LoggerFactory.getLogger(RedisRateLimiter.class);

    /**
     * KEYS[1] is the counter, ARGV[1] the maximum and ARGV[2] the lifetime in seconds. The script
     * returns {remaining before this request, reset as epoch seconds}. The counter is only
     * incremented while below maximum, so it never exceeds it. With maximum 5 and count 4, it
     * becomes 5 and returns 1; the next call returns 0. Expiry is set only on the first increment,
     * so windows are fixed, not sliding. A missing key or one without expiry gives reset 0. Reset
     * rounds up: now 100.2 s plus pttl 1500 ms gives 102.
     */
    static final String LUA_SCRIPT = String.join("\n",
            "local maximum = tonumber(ARGV[1])",
            "local key_lifetime = tonumber(ARGV[2])",
            "local key = KEYS[1]",
            "local remaining = 0",
            "local total_usage = tonumber(redis.pcall('get', key)) or 0",
            "-- Return 'expireat' value in seconds",
            "local function get_ttl(key)",
            "  local cur_ttl = redis.call('pttl', key)",
            "  if cur_ttl <= 0 then",
            "    redis.log(redis.LOG_WARNING, \" Zero\")",
            "    return 0",
            "  end",
            "  -- Round to seconds",
            "  local time = redis.call('time');",
            "  return math.ceil((time[1] * 1000000 + time[2] + cur_ttl * 1000) / 1000000)",
            "end",
            "-- increment the count",
            "if total_usage < maximum then",
            "  remaining = maximum - total_usage;",
            "  local val = redis.pcall('incr', key)",
            "  -- if the key was just created, set an expire",
            "  if val == 1 then",
            "    redis.call('expire', key, key_lifetime)",
            "  end",
            "end",
            "-- Note that total_usage does not include the 1 'usage' we just recorded",
            "-- since when this code is run, the action has not been performed yet.",
            "return {remaining, get_ttl(key)}"
    );
    /**
     * evalsha looks the script up by this hash, so any change to LUA_SCRIPT yields a new hash that
     * is loaded on first use.
     */
    static final String LUA_SCRIPT_SHA1 = RedisUtils.sha1Hex(LUA_SCRIPT);

    private final Supplier<Jedis> redisPool;
    private final int maximum;
    private final int keyLifetime;
    private final Supplier<DateFormat> dateFormat;

    /**
     * Create a RedisRateLimiter given a maximum number of operations in a given time window
     *
     * @param jedis   supplies the Redis connections to use. Each connection obtained is closed after use
     * @param minutes window length
     * @param maximum maximum number of operations per Window
     */
    public RedisRateLimiter(@Nonnull final Supplier<Jedis> jedis, int minutes, int maximum) {
        this(jedis, minutes, maximum, RateLimitRemaining::iso8601DateFormat);
    }

    /**
     * @see RedisRateLimiter#RedisRateLimiter(Supplier, int, int)
     */
    public RedisRateLimiter(@Nonnull final Supplier<Jedis> jedis, int minutes, int maximum, @Nonnull final Supplier<DateFormat> dateFormat) {
        this.redisPool = Objects.requireNonNull(jedis);
        this.maximum = maximum;
        // Redis EXPIRE takes seconds; 15 minutes becomes 900.
        this.keyLifetime = minutes * 60;
        this.dateFormat = Objects.requireNonNull(dateFormat);
    }

    @Override
    @Nonnull
    public RateLimitRemaining registerRequest(@Nonnull final String contextId) {
        // With a maximum of 0, report no remaining requests without contacting redis
        if (maximum == 0) {
            // Builder defaults give zero remaining, so every request is rejected.
            return RateLimitRemaining.maximum(maximum).build(dateFormat.get());
        }

        String key = rateLimitKey(Objects.requireNonNull(contextId));

        try (Jedis redis = redisPool.get()) {
            // Loops only after a NOSCRIPT reply has led to loading the script. A failing load
            // throws to the outer catch.
            while (true) {
                try {
                    final List<Long> evalResult = runScriptWithSha1(redis, key);

                    // Lua integers arrive as Long. Reset seconds are scaled to milliseconds, and a
                    // reset of 0 gives the epoch.
                    return RateLimitRemaining.maximum(maximum)
                            .remaining(evalResult.get(0).intValue())
                            .reset(new Date(evalResult.get(1) * 1000L))
                            .build(dateFormat.get());
                } catch (JedisDataException jde) {
                    if (isNoScriptException(jde)) {
                        LOG.info("Lua script with sha1 ({}) not loaded. Loading now.", LUA_SCRIPT_SHA1);
                        redis.scriptLoad(LUA_SCRIPT);
                    } else {
                        LOG.warn("Unable to get rate limit from redis", jde);

                        // This is a semantic failure with the request; e.g. call to the script failed
                        return RateLimitRemaining.oneLeft(maximum, dateFormat.get());
                    }
                }
            }
        } catch (JedisException je) {
            // Also reached by a failed scriptLoad. Failures let the request through with one
            // remaining rather than rejecting it.
            LOG.warn("Unable to get rate limit from redis", je);

            // This is an I/O failure with the request; e.g. failed to connect to redis
            return RateLimitRemaining.oneLeft(maximum, dateFormat.get());
        }
    }

    private List<Long> runScriptWithSha1(final Jedis redis, final String key) {
        //noinspection unchecked
        return (List<Long>) redis.evalsha(LUA_SCRIPT_SHA1, 1, key,
                String.valueOf(maximum),
                String.valueOf(keyLifetime));
    }

    private boolean isNoScriptException(final JedisDataException jde) {
        // A null message is treated as a general failure, not a missing script.
        return jde.getMessage() != null && jde.getMessage().contains("NOSCRIPT");
    }

    @Override
    public void reset(@Nonnull String contextId) {
        Objects.requireNonNull(contextId);
        try (Jedis redis = redisPool.get()) {
            // Removes both count and expiry, so the next request starts a new window. Redis errors
            // propagate to the caller here.
            redis.del(rateLimitKey(contextId));
        }
    }

    private String rateLimitKey(String contextId) {
        // For example, context id "svc" gives key "rl:svc".
        return String.format("rl:%s", contextId);
    }
}
