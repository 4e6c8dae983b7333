/*
 * Token-bucket rate limiting keyed by a caller identity (username or client IP). Each key gets its
 * own Bucket4j bucket with two limits: a lower, short-period limit against bursts and a higher,
 * long-period limit against sustained use. Subclasses supply the six limit values. Buckets of keys
 * not seen for a day are dropped.
 */
package com.calvitra.ratelimiting;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public abstract class BucketService {

    private final Cache<String, Bucket> buckets = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS)
            .build();

    public abstract long getLowerTotalCapacity();

    abstract long getLowerRefillTokens();

    abstract long getLowerRefillTimeInMinutes();

    public abstract long getHigherTotalCapacity();

    abstract long getHigherRefillTokens();

    abstract long getHigherRefillTimeInMinutes();

    /** The bucket of this key, created full on first use. */
    public Bucket resolveBucket(String key) {
        try {
            return buckets.get(key == null ? "" : key, this::newBucket);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    private Bucket newBucket() {
        return Bucket.builder()
                .addLimit(Bandwidth.builder()
                        .capacity(getLowerTotalCapacity())
                        .refillGreedy(getLowerRefillTokens(), Duration.ofMinutes(getLowerRefillTimeInMinutes()))
                        .build())
                .addLimit(Bandwidth.builder()
                        .capacity(getHigherTotalCapacity())
                        .refillGreedy(getHigherRefillTokens(), Duration.ofMinutes(getHigherRefillTimeInMinutes()))
                        .build())
                .build();
    }

    /**
     * The client address as the servlet container gives it: the connection's remote address, or
     * the X-Forwarded-For address only where server.forward-headers-strategy trusts the proxy.
     */
    public String getIPFromRequest(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
