/*
 * Gives BucketService the summary rate limits. It works the same way as the chat service, with
 * separate property keys. Six constructor-injected values are grouped into final lower and higher
 * BucketLimits that the getter overrides read. Unset properties default to 10 tokens per minute
 * for the lower limit and 120 tokens per 60 minutes for the higher, a tighter hourly allowance
 * than chat's 600.
 */
package com.calvitra.ratelimiting;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class VisiEverywhereSummaryBucketService extends BucketService {

    /**
     * Each tier is fixed after construction, so concurrent getter calls all see the same values.
     */
    private final BucketLimits lower;
    private final BucketLimits higher;

    /**
     * The properties are under the visi.everywhere.summary keys. Changing a chat key has no effect
     * here.
     */
    public VisiEverywhereSummaryBucketService(
            @Value("${vtdocs.bucket.total_capacity.visi.everywhere.summary.lower:10}") long lowerTotalCapacity,
            @Value("${vtdocs.bucket.refill_tokens.visi.everywhere.summary.lower:10}") long lowerRefillTokens,
            @Value("${vtdocs.bucket.refill_time_in_minutes.visi.everywhere.summary.lower:1}") long lowerRefillTimeInMinutes,
            @Value("${vtdocs.bucket.total_capacity.visi.everywhere.summary.higher:120}") long higherTotalCapacity,
            @Value("${vtdocs.bucket.refill_tokens.visi.everywhere.summary.higher:120}") long higherRefillTokens,
            @Value("${vtdocs.bucket.refill_time_in_minutes.visi.everywhere.summary.higher:60}") long higherRefillTimeInMinutes) {
        // Swapping arguments would silently turn, for example, a refill period into a capacity,
        // because all three are plain longs.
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
     * A separate nested copy of the chat service's holder. Changes to one class do not reach the
     * other.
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
