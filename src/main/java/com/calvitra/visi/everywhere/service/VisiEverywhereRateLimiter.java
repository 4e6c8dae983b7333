/*
 * Enforces per-user request limits for Visi Everywhere by taking one token from a bucket keyed by
 * username, with chat and summaries drawing on separate buckets. Both public methods go through
 * charge, which records a consumed or refused counter tagged with the pool and throws the pool's
 * own exception on refusal.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.ratelimiting.BucketService;
import com.calvitra.ratelimiting.VisiEverywhereChatBucketService;
import com.calvitra.ratelimiting.VisiEverywhereSummaryBucketService;
import com.calvitra.visi.everywhere.exception.VisiEverywhereRateLimitException;
import com.calvitra.visi.everywhere.exception.VisiEverywhereSummaryRateLimitException;
import com.calvitra.visi.exception.VisiException;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Enforces the per-user Visi Everywhere request limits for chat and summaries, counting consumed
 * and refused requests per pool.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiEverywhereRateLimiter {

    /**
     * The metric names and the pool tag values are what dashboards filter on, so changing them
     * splits the counters into new series.
     */
    private static final String METRIC_CONSUMED = "visi.everywhere.rate_limit.consumed";
    private static final String METRIC_REFUSED = "visi.everywhere.rate_limit.refused";
    private static final String POOL_TAG = "pool";
    private static final String POOL_CHAT = "chat";
    private static final String POOL_SUMMARY = "summary";

    /**
     * Separate bucket services keep the pools independent, so using up summaries does not block
     * chat for the same user.
     */
    private final VisiEverywhereChatBucketService chatBuckets;
    private final VisiEverywhereSummaryBucketService summaryBuckets;
    private final MeterRegistry meterRegistry;

    /**
     * Charges one chat request against the caller's bucket.
     *
     * @param username the caller's username
     *
     * @throws VisiEverywhereRateLimitException if the bucket holds no tokens
     */
    public void requireChatAllowance(String username) {
        charge(chatBuckets, POOL_CHAT, username, VisiEverywhereRateLimitException::new);
    }

    /**
     * Charges one summary request against the caller's bucket.
     *
     * <p>Uses a bucket separate from the chat one.
     *
     * @param username the caller's username
     *
     * @throws VisiEverywhereSummaryRateLimitException if the bucket holds no tokens
     */
    public void requireSummaryAllowance(String username) {
        charge(summaryBuckets, POOL_SUMMARY, username, VisiEverywhereSummaryRateLimitException::new);
    }

    private void charge(BucketService buckets, String pool, String username,
            Supplier<VisiException> onRefusal) {
        // Each call takes exactly one token, so a request that is refused consumes nothing.
        if (buckets.resolveBucket(username).tryConsume(1)) {
            meterRegistry.counter(METRIC_CONSUMED, POOL_TAG, pool).increment();
            return;
        }
        // The refused counter is bumped and the warning logged before the throw, so refusals are
        // recorded even though the caller sees only the exception.
        meterRegistry.counter(METRIC_REFUSED, POOL_TAG, pool).increment();
        log.warn("Visi Everywhere {} rate limit exceeded for user: {}", pool, username);
        // The supplier builds the exception only on refusal, so allowed requests create no
        // exception object.
        throw onRefusal.get();
    }
}
