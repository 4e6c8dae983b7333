/*
 * Sign-in and password-reset attempts per client IP address. Limits come from vtdocs.bucket.{total_capacity,refill_tokens,refill_time_in_minutes}.login.ip.{lower,higher};
 * unset, the lower limit is 20 per 1 minute(s) and the higher 200 per 60 minutes.
 */
package com.calvitra.ratelimiting;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring creates one instance and fills the six fields by property injection after construction,
 * so the getters return configured values only once the bean is ready; a property whose text is
 * not a whole number stops startup with a conversion error.
 */
@Service
public class LoginIpAddressBucketService extends BucketService {

    @Value("${vtdocs.bucket.total_capacity.login.ip.lower:20}")
    private long lowerTotalCapacity;

    @Value("${vtdocs.bucket.refill_tokens.login.ip.lower:20}")
    private long lowerRefillTokens;

    @Value("${vtdocs.bucket.refill_time_in_minutes.login.ip.lower:1}")
    private long lowerRefillTimeInMinutes;

    /**
     * With the defaults, the lower limit amounts to 20 × 60 = 1200 attempts per hour, so over a
     * full hour the higher limit of 200 is the tighter one.
     */
    @Value("${vtdocs.bucket.total_capacity.login.ip.higher:200}")
    private long higherTotalCapacity;

    @Value("${vtdocs.bucket.refill_tokens.login.ip.higher:200}")
    private long higherRefillTokens;

    @Value("${vtdocs.bucket.refill_time_in_minutes.login.ip.higher:60}")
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
