/*
 * Builds the HTTP stack and resilience policies for calls to the remote API. A pooled connection
 * manager feeds a proxy-aware Apache client, which backs the Spring RestClient, so the pool
 * limits, timeouts and proxy settings apply to every request made through it. Separate Retry and
 * CircuitBreaker pairs are built for the submit path and the analysis path. Each pair has its own
 * state, so failures on one path never open the other path's breaker.
 */
package com.calvitra.vtapi.config;

import com.calvitra.utils.http.ProxyAwareHttpClientFactory;
import com.calvitra.vtapi.exception.VtApiProcessingException;
import com.calvitra.vtapi.exception.VtApiRejectedException;
import com.calvitra.vtapi.exception.VtApiSubmitException;
import com.calvitra.vtapi.exception.VtApiUnparseableInputException;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

@Configuration
@RequiredArgsConstructor
public class VtApiHttpConfig {

    /**
     * One route may hold at most 20 of the 50 pooled connections, so a single host can never use
     * the whole pool.
     */
    private static final int MAX_TOTAL_CONNECTIONS = 50;
    private static final int MAX_PER_ROUTE = 20;

    private final VtApiConfig vtApiConfig;

    @Bean(name = "vtApiConnectionManager", destroyMethod = "close")
    public PoolingHttpClientConnectionManager vtApiConnectionManager() {
        PoolingHttpClientConnectionManager mgr = new PoolingHttpClientConnectionManager();
        mgr.setMaxTotal(MAX_TOTAL_CONNECTIONS);
        mgr.setDefaultMaxPerRoute(MAX_PER_ROUTE);
        return mgr;
    }

    @Bean(name = "vtApiHttpClient", destroyMethod = "close")
    public CloseableHttpClient vtApiHttpClient(
            @Qualifier("vtApiConnectionManager") PoolingHttpClientConnectionManager connectionManager) {
        // The connect setting is used as the connection-request timeout, which is how long a
        // request waits to lease a pooled connection, and as the TCP connect timeout, while the
        // read setting bounds the wait for a response.
        int connectSeconds = vtApiConfig.getConnectTimeoutSeconds();
        int readSeconds = vtApiConfig.getReadTimeoutSeconds();

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(connectSeconds, TimeUnit.SECONDS)
                .setConnectTimeout(connectSeconds, TimeUnit.SECONDS)
                .setResponseTimeout(readSeconds, TimeUnit.SECONDS)
                .build();

        // The connection manager is its own bean and is closed separately, hence shared.
        return ProxyAwareHttpClientFactory.configureProxyV5(HttpClients.custom())
                .setConnectionManager(connectionManager)
                .setConnectionManagerShared(true)
                .setDefaultRequestConfig(requestConfig)
                .evictExpiredConnections()
                .build();
    }

    /**
     * Every call through this RestClient uses the pooled client above, so it inherits its timeouts
     * and proxy.
     */
    @Bean(name = "vtApiRestClient")
    public RestClient vtApiRestClient(@Qualifier("vtApiHttpClient") CloseableHttpClient httpClient) {
        var factory = new HttpComponentsClientHttpRequestFactory(httpClient);
        return RestClient.builder()
                .requestFactory(factory)
                .build();
    }

    /**
     * Three attempts means one call plus two retries. The wait starts at 500 ms and doubles, with
     * ±30% jitter, so the first wait is about 350–650 ms and the second about 700–1300 ms. Only
     * the listed exceptions are retried. The ignored ones fail at once without retrying.
     */
    @Bean(name = "vtApiSubmitRetry")
    public Retry vtApiSubmitRetry() {
        var config = RetryConfig.custom()
                .maxAttempts(3)
                .intervalFunction(IntervalFunction.ofExponentialRandomBackoff(
                        Duration.ofMillis(500), 2.0, 0.3))
                .retryExceptions(
                        VtApiSubmitException.class,
                        RestClientException.class,
                        IOException.class)
                .ignoreExceptions(
                        VtApiUnparseableInputException.class,
                        VtApiProcessingException.class)
                .build();
        return Retry.of("vtApiSubmit", config);
    }

    /**
     * The breaker opens when half or more of the recorded calls in the last 20 fail. It stays open
     * for 30 seconds, during which calls are refused, then lets 3 trial calls decide whether to
     * close again. Ignored exceptions count as neither success nor failure.
     */
    @Bean(name = "vtApiCircuitBreaker")
    public CircuitBreaker vtApiCircuitBreaker() {
        var config = CircuitBreakerConfig.custom()
                .slidingWindowSize(20)
                .failureRateThreshold(50)
                .waitDurationInOpenState(Duration.ofSeconds(30))
                .permittedNumberOfCallsInHalfOpenState(3)
                .recordExceptions(
                        VtApiSubmitException.class,
                        RestClientException.class,
                        IOException.class)
                .ignoreExceptions(
                        VtApiUnparseableInputException.class,
                        VtApiProcessingException.class)
                .build();
        return CircuitBreaker.of("vtApiSubmit", config);
    }

    /**
     * This uses the same backoff as the submit retry, but its only exclusion is
     * VtApiRejectedException, so a rejection is never retried on this path.
     */
    @Bean(name = "vtApiAnalysisRetry")
    public Retry vtApiAnalysisRetry() {
        var config = RetryConfig.custom()
                .maxAttempts(3)
                .intervalFunction(IntervalFunction.ofExponentialRandomBackoff(
                        Duration.ofMillis(500), 2.0, 0.3))
                .retryExceptions(
                        VtApiSubmitException.class,
                        RestClientException.class,
                        IOException.class)
                .ignoreExceptions(
                        VtApiRejectedException.class)
                .build();
        return Retry.of("vtApiAnalysis", config);
    }

    /**
     * This breaker keeps its own window under the name "vtApiAnalysis", so its trips are separate
     * from the submit breaker's.
     */
    @Bean(name = "vtApiAnalysisCircuitBreaker")
    public CircuitBreaker vtApiAnalysisCircuitBreaker() {
        var config = CircuitBreakerConfig.custom()
                .slidingWindowSize(20)
                .failureRateThreshold(50)
                .waitDurationInOpenState(Duration.ofSeconds(30))
                .permittedNumberOfCallsInHalfOpenState(3)
                .recordExceptions(
                        VtApiSubmitException.class,
                        RestClientException.class,
                        IOException.class)
                .ignoreExceptions(
                        VtApiRejectedException.class)
                .build();
        return CircuitBreaker.of("vtApiAnalysis", config);
    }
}
