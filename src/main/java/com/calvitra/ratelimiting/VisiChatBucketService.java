/*
 * Visi chat turns per user. Limits come from vtdocs.bucket.{total_capacity,refill_tokens,refill_time_in_minutes}.visi.chat.{lower,higher};
 * unset, the lower limit is 10 per 1 minute(s) and the higher 600 per 60 minutes.
 */
package com.calvitra.ratelimiting;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The fields are set by Spring property injection after the constructor runs and read back
 * unchanged by the getters; a property that is not a whole number keeps the application from
 * starting.
 */
@Service
public class VisiChatBucketService extends BucketService {

    @Value("${vtdocs.bucket.total_capacity.visi.chat.lower:10}")
    private long lowerTotalCapacity;

    @Value("${vtdocs.bucket.refill_tokens.visi.chat.lower:10}")
    private long lowerRefillTokens;

    @Value("${vtdocs.bucket.refill_time_in_minutes.visi.chat.lower:1}")
    private long lowerRefillTimeInMinutes;

    /**
     * At the defaults the lower limit comes to 10 × 60 = 600 turns per hour, exactly the higher
     * limit of 600 per 60 minutes, so at these values neither limit is stricter over a full hour.
     */
    @Value("${vtdocs.bucket.total_capacity.visi.chat.higher:600}")
    private long higherTotalCapacity;

    @Value("${vtdocs.bucket.refill_tokens.visi.chat.higher:600}")
    private long higherRefillTokens;

    @Value("${vtdocs.bucket.refill_time_in_minutes.visi.chat.higher:60}")
    private long higherRefillTimeInMinutes;

    @Override
    public long getLowerTotalCapacity() {
        return lowerTotalCapacity;
    }

    @Override
    long getLowerRefillTokens() {
        return lowerRefillTokens;
    }

    @Override
    long getLowerRefillTimeInMinutes() {
        return lowerRefillTimeInMinutes;
    }

    @Override
    public long getHigherTotalCapacity() {
        return higherTotalCapacity;
    }

    @Override
    long getHigherRefillTokens() {
        return higherRefillTokens;
    }

    @Override
    long getHigherRefillTimeInMinutes() {
        return higherRefillTimeInMinutes;
    }
}
