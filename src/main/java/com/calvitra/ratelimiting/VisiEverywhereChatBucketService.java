/*
 * Gives BucketService the chat rate limits. Six constructor-injected properties are grouped into
 * one immutable lower and one immutable higher BucketLimits, and each getter override reads a
 * field from one of them. Unset properties default to 10 tokens per minute for the lower limit and
 * 600 tokens per 60 minutes for the higher. Because the values arrive through the constructor,
 * they are final and set before any getter can run, unlike field-injected limiters.
 */
package com.calvitra.ratelimiting;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class VisiEverywhereChatBucketService extends BucketService {

    /**
     * Lower and higher limits are kept apart, so a getter for one tier can never return the other
     * tier's value.
     */
    private final BucketLimits lower;
    private final BucketLimits higher;

    /**
     * Spring resolves each placeholder when it creates the bean. A value that does not convert to
     * long makes bean creation fail, not a later getter.
     */
    public VisiEverywhereChatBucketService(
            @Value("${vtdocs.bucket.total_capacity.visi.everywhere.chat.lower:10}") long lowerTotalCapacity,
            @Value("${vtdocs.bucket.refill_tokens.visi.everywhere.chat.lower:10}") long lowerRefillTokens,
            @Value("${vtdocs.bucket.refill_time_in_minutes.visi.everywhere.chat.lower:1}") long lowerRefillTimeInMinutes,
            @Value("${vtdocs.bucket.total_capacity.visi.everywhere.chat.higher:600}") long higherTotalCapacity,
            @Value("${vtdocs.bucket.refill_tokens.visi.everywhere.chat.higher:600}") long higherRefillTokens,
            @Value("${vtdocs.bucket.refill_time_in_minutes.visi.everywhere.chat.higher:60}") long higherRefillTimeInMinutes) {
        // The argument order must match the BucketLimits constructor: capacity, then refill
        // tokens, then refill minutes.
        this.lower = new BucketLimits(lowerTotalCapacity, lowerRefillTokens, lowerRefillTimeInMinutes);
        this.higher = new BucketLimits(higherTotalCapacity, higherRefillTokens, higherRefillTimeInMinutes);
    }

    @Override
    public long getLowerTotalCapacity() {
        return lower.totalCapacity;
    }

    @Override
    long getLowerRefillTokens() {
        return lower.refillTokens;
    }

    @Override
    long getLowerRefillTimeInMinutes() {
        return lower.refillTimeInMinutes;
    }

    @Override
    public long getHigherTotalCapacity() {
        return higher.totalCapacity;
    }

    @Override
    long getHigherRefillTokens() {
        return higher.refillTokens;
    }

    @Override
    long getHigherRefillTimeInMinutes() {
        return higher.refillTimeInMinutes;
    }

    /**
     * A private holder for one tier's three values. It is nested here, so nothing outside this
     * service can build or change one.
     */
    private static final class BucketLimits {
        private final long totalCapacity;
        private final long refillTokens;
        private final long refillTimeInMinutes;

        private BucketLimits(long totalCapacity, long refillTokens, long refillTimeInMinutes) {
            this.totalCapacity = totalCapacity;
            this.refillTokens = refillTokens;
            this.refillTimeInMinutes = refillTimeInMinutes;
        }
    }
}
