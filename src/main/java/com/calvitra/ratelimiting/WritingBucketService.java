/*
 * Writing rephrase and simplify requests per user. Limits come from vtdocs.bucket.{total_capacity,refill_tokens,refill_time_in_minutes}.writing.{lower,higher};
 * unset, the lower limit is 20 per 1 minute(s) and the higher 600 per 60 minutes.
 */
package com.calvitra.ratelimiting;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring fills the six fields by property injection after construction and the getters hand them
 * back as they are; a property that is not a whole number stops the context from starting.
 */
@Service
public class WritingBucketService extends BucketService {

    @Value("${vtdocs.bucket.total_capacity.writing.lower:20}")
    private long lowerTotalCapacity;

    @Value("${vtdocs.bucket.refill_tokens.writing.lower:20}")
    private long lowerRefillTokens;

    @Value("${vtdocs.bucket.refill_time_in_minutes.writing.lower:1}")
    private long lowerRefillTimeInMinutes;

    /**
     * At the defaults the lower limit sums to 20 × 60 = 1200 requests per hour, twice the higher
     * limit of 600 per 60 minutes, so over an hour the higher limit binds.
     */
    @Value("${vtdocs.bucket.total_capacity.writing.higher:600}")
    private long higherTotalCapacity;

    @Value("${vtdocs.bucket.refill_tokens.writing.higher:600}")
    private long higherRefillTokens;

    @Value("${vtdocs.bucket.refill_time_in_minutes.writing.higher:60}")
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
