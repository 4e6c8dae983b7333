/*
 * SSO sign-in starts per client IP address. Limits come from vtdocs.bucket.{total_capacity,refill_tokens,refill_time_in_minutes}.sso.{lower,higher};
 * unset, the lower limit is 30 per 1 minute(s) and the higher 300 per 60 minutes.
 */
package com.calvitra.ratelimiting;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The six limits are injected into the fields after Spring constructs the bean, so they are 0
 * before injection; a non-numeric property value fails the application context at startup.
 */
@Service
public class SSOBucketService extends BucketService {

    @Value("${vtdocs.bucket.total_capacity.sso.lower:30}")
    private long lowerTotalCapacity;

    @Value("${vtdocs.bucket.refill_tokens.sso.lower:30}")
    private long lowerRefillTokens;

    @Value("${vtdocs.bucket.refill_time_in_minutes.sso.lower:1}")
    private long lowerRefillTimeInMinutes;

    /**
     * At the defaults the lower limit comes to 30 × 60 = 1800 starts per hour, so over an hour the
     * higher limit of 300 is the binding one.
     */
    @Value("${vtdocs.bucket.total_capacity.sso.higher:300}")
    private long higherTotalCapacity;

    @Value("${vtdocs.bucket.refill_tokens.sso.higher:300}")
    private long higherRefillTokens;

    @Value("${vtdocs.bucket.refill_time_in_minutes.sso.higher:60}")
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
