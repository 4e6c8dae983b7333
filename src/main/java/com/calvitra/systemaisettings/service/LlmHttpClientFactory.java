/*
 * Builds every outbound LLM HTTP client from one set of pool and timeout properties. It makes
 * Reactor Netty WebClients for generic providers and Ollama, OkHttp customizers for the Spring AI
 * OpenAI and Azure clients, and AWS SDK Apache and Netty clients for Bedrock. The OkHttp
 * customizers share one cancellation interceptor and one guarded transport, both created with the
 * factory. On shutdown close releases the guarded transport and the connection-test HTTP
 * resources.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.llmcall.GuardedLlmTransport;
import com.calvitra.llmcall.LlmCallCancellationInterceptor;
import com.calvitra.llmcall.usage.LlmTransportMetering;
import com.calvitra.systemaisettings.config.LlmHttpPoolProperties;
import com.calvitra.systemaisettings.utils.ConnectionTestHttp;

import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;

import org.springframework.ai.openai.http.okhttp.OpenAiHttpClientBuilderCustomizer;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;

/**
 * Central construction point for outbound LLM HTTP clients, so connection-pool and timeout
 * settings come from one place ({@link LlmHttpPoolProperties}). The OkHttp customizers add
 * {@link LlmCallCancellationInterceptor} and the guarded transport to every client they configure.
 */
@Service
public class LlmHttpClientFactory {

  /** Provider name used for the Ollama client's connection pool. */
  private static final String PROVIDER_OLLAMA = "ollama";

  /**
   * Fixed limits for the Bedrock streaming client, applied in bedrockAsyncSettings instead of
   * being read from props.
   */
  private static final int BEDROCK_STREAM_MAX_CONCURRENCY = 200;
  private static final Duration BEDROCK_STREAM_ACQUISITION_TIMEOUT = Duration.ofSeconds(30);

  private final LlmHttpPoolProperties props;
  /**
   * One instance, added to every client configured by either customizer.
   */
  private final LlmCallCancellationInterceptor cancellationInterceptor =
      new LlmCallCancellationInterceptor();
  /**
   * Created in the constructor from the same max-connections and idle-time values as the pools;
   * the OpenAI and Azure customizers both use this one instance.
   */
  private final GuardedLlmTransport guardedTransport;

  public LlmHttpClientFactory(LlmHttpPoolProperties props) {
    this.props = props;
    this.guardedTransport =
        new GuardedLlmTransport(props.getMaxConnections(), props.getMaxIdleTime());
  }

  /** Releases the guarded transport and the connection-test HTTP resources on shutdown. */
  @PreDestroy
  void close() {
    guardedTransport.close();
    ConnectionTestHttp.shutdown();
  }

  /** WebClient backed by a connection pool named after {@code providerName}. */
  public WebClient.Builder webClientBuilder(String providerName) {
    // Each call creates a separate pool named "llm-" plus the provider name, so two calls with the
    // same name still get two pools.
    return WebClient.builder().clientConnector(new ReactorClientHttpConnector(nettyClient(providerName)));
  }

  /** WebClient for Ollama, with its streams observed and metered by {@link LlmTransportMetering}. */
  public WebClient.Builder ollamaWebClientBuilder() {
    return WebClient.builder()
        .clientConnector(
            new ReactorClientHttpConnector(
                LlmTransportMetering.observingOllamaStreams(nettyClient(PROVIDER_OLLAMA))))
        .filter(LlmTransportMetering.ollamaStreamExecutions());
  }

  private HttpClient nettyClient(String providerName) {
    ConnectionProvider connectionProvider =
        ConnectionProvider.builder("llm-" + providerName)
            .maxConnections(props.getMaxConnections())
            .maxIdleTime(props.getMaxIdleTime())
            .maxLifeTime(props.getMaxLifeTime())
            .evictInBackground(props.getEvictInBackground())
            .pendingAcquireTimeout(props.getPendingAcquireTimeout())
            .build();
    return HttpClient.create(connectionProvider)
        // Connect, response and per-read/write timeouts; no cap on the whole response.
        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) props.getConnectTimeout().toMillis())
        .responseTimeout(props.getResponseTimeout())
        .doOnConnected(
            conn ->
                conn.addHandlerLast(
                        new ReadTimeoutHandler(
                            props.getResponseTimeout().toSeconds(), TimeUnit.SECONDS))
                    .addHandlerLast(
                        new WriteTimeoutHandler(
                            props.getResponseTimeout().toSeconds(), TimeUnit.SECONDS)));
  }

  /**
   * OkHttp pool and timeout settings for OpenAI clients, plus the cancellation interceptor and the
   * guarded transport.
   */
  public OpenAiHttpClientBuilderCustomizer openAiHttpClientCustomizer() {
    // The OkHttp idle pool is sized by maxConnections and kept alive for maxIdleTime;
    // responseTimeout is the only timeout set.
    return builder ->
        builder
            .maxIdleConnections(props.getMaxConnections())
            .keepAliveDuration(props.getMaxIdleTime())
            .timeout(props.getResponseTimeout())
            .interceptor(cancellationInterceptor)
            .interceptor(guardedTransport);
  }

  /**
   * The Azure variant: same settings as {@link #openAiHttpClientCustomizer()}, with the caller's
   * interceptor added after the cancellation interceptor and before the guarded transport.
   */
  public OpenAiHttpClientBuilderCustomizer azureHttpClientCustomizer(Interceptor azureInterceptor) {
    // Same pool and timeout settings as the OpenAI customizer; only the extra interceptor in the
    // middle differs.
    return builder ->
        builder
            .maxIdleConnections(props.getMaxConnections())
            .keepAliveDuration(props.getMaxIdleTime())
            .timeout(props.getResponseTimeout())
            .interceptor(cancellationInterceptor)
            .interceptor(azureInterceptor)
            .interceptor(guardedTransport);
  }

  /** Synchronous, metered Bedrock client. */
  public SdkHttpClient bedrockHttpClient(Duration socketTimeout) {
    // The socket timeout comes from the caller; the connect timeout, pool size, idle time and
    // time-to-live come from props, and the built client is wrapped for metering.
    return LlmTransportMetering.meter(
        ApacheHttpClient.builder()
            .socketTimeout(socketTimeout)
            .connectionTimeout(props.getConnectTimeout())
            .maxConnections(props.getMaxConnections())
            .connectionMaxIdleTime(props.getMaxIdleTime())
            .connectionTimeToLive(props.getMaxLifeTime())
            .build());
  }

  /**
   * Async, metered Bedrock client for streaming. {@code readTimeout} is used as both read and
   * write timeout.
   */
  public SdkAsyncHttpClient bedrockAsyncHttpClient(Duration readTimeout) {
    // The settings are applied to a fresh builder, and the built client is wrapped for metering.
    return LlmTransportMetering.meter(
        bedrockAsyncSettings(NettyNioAsyncHttpClient.builder(), readTimeout).build());
  }

  /** Applies the streaming-client settings to the given builder. */
  NettyNioAsyncHttpClient.Builder bedrockAsyncSettings(
      NettyNioAsyncHttpClient.Builder builder, Duration readTimeout) {
    // Kept apart from bedrockAsyncHttpClient so the same settings can be applied to a builder the
    // caller supplies.
    return builder
        .readTimeout(readTimeout)
        .writeTimeout(readTimeout)
        .connectionTimeout(props.getConnectTimeout())
        // Bounds how long a request may wait for a connection.
        .connectionAcquisitionTimeout(BEDROCK_STREAM_ACQUISITION_TIMEOUT)
        .maxConcurrency(BEDROCK_STREAM_MAX_CONCURRENCY)
        .connectionMaxIdleTime(props.getMaxIdleTime())
        .connectionTimeToLive(props.getMaxLifeTime())
        .useIdleConnectionReaper(true)
        .tcpKeepAlive(true);
  }
}
