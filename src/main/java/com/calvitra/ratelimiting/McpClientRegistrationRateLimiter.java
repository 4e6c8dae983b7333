/*
 * Supplies the lower and higher token-bucket limits that the BucketService superclass reads for
 * MCP client registration, each limit being a capacity, a refill amount and a refill period in
 * minutes taken from properties. The bean is only created when MCP is enabled. With no properties
 * set, the lower limit is 1 token per minute and the higher is 20 tokens per 60 minutes.
 */
package com.calvitra.ratelimiting;

import com.calvitra.mcp.config.ConditionalOnMcpEnabled;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnMcpEnabled
public class McpClientRegistrationRateLimiter extends BucketService {

    /**
     * Field injection fills these after construction, so the getters must not be called from a
     * constructor.
     */
    @Value("${mcp.registration.rate-limit.lower-capacity:1}")
    private long lowerTotalCapacity;

    @Value("${mcp.registration.rate-limit.lower-refill-tokens:1}")
    private long lowerRefillTokens;

    @Value("${mcp.registration.rate-limit.lower-refill-minutes:1}")
    private long lowerRefillTimeInMinutes;

    @Value("${mcp.registration.rate-limit.higher-capacity:20}")
    private long higherTotalCapacity;

    @Value("${mcp.registration.rate-limit.higher-refill-tokens:20}")
    private long higherRefillTokens;

    @Value("${mcp.registration.rate-limit.higher-refill-minutes:60}")
    private long higherRefillTimeInMinutes;

    /**
     * The refill getters stay package-private, as the language requires when overriding
     * package-private superclass methods, so only this package can read them.
     */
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
