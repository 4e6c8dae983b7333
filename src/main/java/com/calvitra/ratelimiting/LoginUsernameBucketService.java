/*
 * Sign-in and password-reset attempts per username (lower-cased). Limits come from vtdocs.bucket.{total_capacity,refill_tokens,refill_time_in_minutes}.login.username.{lower,higher};
 * unset, the lower limit is 5 per 1 minute(s) and the higher 30 per 60 minutes.
 */
package com.calvitra.ratelimiting;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring builds a single instance and injects the fields after construction; until then every
 * getter returns 0, and a configured value that is not a whole number makes startup fail with a
 * conversion error.
 */
@Service
public class LoginUsernameBucketService extends BucketService {

    @Value("${vtdocs.bucket.total_capacity.login.username.lower:5}")
    private long lowerTotalCapacity;

    @Value("${vtdocs.bucket.refill_tokens.login.username.lower:5}")
    private long lowerRefillTokens;

    @Value("${vtdocs.bucket.refill_time_in_minutes.login.username.lower:1}")
    private long lowerRefillTimeInMinutes;

    /**
     * At the defaults the lower limit alone adds up to 5 × 60 = 300 attempts in an hour, so the
     * higher limit of 30 per 60 minutes is far stricter over an hour.
     */
    @Value("${vtdocs.bucket.total_capacity.login.username.higher:30}")
    private long higherTotalCapacity;

    @Value("${vtdocs.bucket.refill_tokens.login.username.higher:30}")
    private long higherRefillTokens;

    @Value("${vtdocs.bucket.refill_time_in_minutes.login.username.higher:60}")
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
