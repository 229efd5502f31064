/*
 * Holds an immutable rate-limit snapshot whose reset time is already rendered as text. Values are
 * assembled through the nested builder, which starts at zero remaining and a reset of now. The
 * builder formats the reset at build time with a DateFormat the caller supplies, or with a fresh
 * minute-precision UTC one.
 */
package com.atlassian.ratelimit.core;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nonnull;

/**
 * Represents the number of remaining requests in the current rate limit
 */
public class RateLimitRemaining {
    private final int remaining;
    private final int maximum;
    private final String reset;

    private RateLimitRemaining(final int remaining, final int maximum, final String reset) {
        // Negative counts are clamped to zero, so a remaining of -3 is stored as 0 and isEmpty
        // reports true; maximum is kept exactly as given.
        this.remaining = Integer.max(0, remaining);
        this.maximum = maximum;
        this.reset = reset;
    }

    public String getReset() {
        return reset;
    }

    public int getRemaining() {
        return remaining;
    }

    public int getMaximum() {
        return maximum;
    }

    public boolean isEmpty() {
        return remaining == 0;
    }

    @Nonnull
    public static RateLimitRemainingBuilder maximum(int max) {
        return new RateLimitRemainingBuilder(max);
    }

    /**
     * Gives a rate limit with one request remaining, resetting now. Used when the actual limit cannot be determined,
     * so that the request is still let through.
     */
    @Nonnull
    public static RateLimitRemaining oneLeft(int max) {
        return oneLeft(max, iso8601DateFormat());
    }

    /**
     * @see RateLimitRemaining#oneLeft(int)
     */
    @Nonnull
    public static RateLimitRemaining oneLeft(int max, @Nonnull DateFormat dateFormat) {
        return maximum(max).remaining(1).reset(new Date()).build(dateFormat);
    }

    @SuppressWarnings("WeakerAccess")
    public static final class RateLimitRemainingBuilder {
        private final int max;
        private int remaining;
        private Date reset;

        /**
         * With these defaults, maximum(5).build() yields 0 remaining, an empty limit, unless
         * remaining is set first.
         */
        RateLimitRemainingBuilder(int max) {
            this.remaining = 0;
            this.reset = new Date();
            this.max = max;
        }

        public RateLimitRemainingBuilder remaining(int remaining) {
            this.remaining = remaining;
            return this;
        }

        public RateLimitRemainingBuilder reset(@Nonnull Date date) {
            // Copies the date so later changes to the caller's Date object do not alter the reset
            // being built.
            this.reset = new Date(date.getTime());
            return this;
        }

        @Nonnull
        public RateLimitRemaining build() {
            return build(iso8601DateFormat());
        }

        @Nonnull
        public RateLimitRemaining build(@Nonnull DateFormat dateFormat) {
            return new RateLimitRemaining(remaining, max, dateFormat.format(reset));
        }
    }

    @Nonnull
    public static DateFormat iso8601DateFormat() {
        // A new instance is made on each call because SimpleDateFormat keeps mutable state; the
        // pattern drops seconds and writes a literal Z after the UTC minutes.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }
}
