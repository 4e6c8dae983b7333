/*
 * Runs each outbound LLM request as a fresh call on one shared OkHttp client. It is an interceptor
 * that never calls proceed: it moves the internal usage-round header into a request tag, refuses
 * blocked destinations, copies the chain's timeouts onto the new call, executes it and wraps the
 * body in a byte cap. Each inner call is registered with the current LlmCallScope and kept in a
 * shared in-flight set. A scheduled task copies cancellation of the outer chain call onto it.
 * Tracking ends exactly once: on a failed execute, when there is no body, or when the capped body
 * is closed. close cancels everything and makes later calls fail.
 */
package com.calvitra.llmcall;

import com.calvitra.llmusage.LlmDispatchEvidence;
import com.calvitra.llmusage.LlmTransportAttempt;
import com.calvitra.llmusage.LlmTransportExecution;
import com.calvitra.llmusage.LlmUsageRound;
import com.calvitra.llmusage.LlmUsageRounds;
import com.calvitra.systemaisettings.utils.LlmEndpointPolicy;

import java.io.IOException;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * OkHttp wrapper shared by all outbound LLM traffic. The client's connection
 * pool and connect-time endpoint resolution are intentional; every response is
 * size-capped and cancelled automatically when its invocation scope ends.
 */
public final class GuardedLlmTransport implements Interceptor, AutoCloseable {

    public static final String RESPONSE_TOO_LARGE = "The LLM provider's response was larger than allowed.";

    /**
     * Cap on the total bytes read from one response body: 64 × 1024 × 1024 = 67,108,864 bytes.
     */
    private static final long MAX_RESPONSE_BYTES = 64L * 1024 * 1024;

    /**
     * A healthy but slow generation can outlast an intermediary idle timeout;
     * the ping keeps proxy or load-balancer keep-alives from dropping the stream.
     */
    private static final Duration HTTP2_PING_INTERVAL = Duration.ofMinutes(1);

    /**
     * Polling period of each watch task, so an outer cancellation reaches the inner call roughly
     * within 100 ms.
     */
    private static final long CANCELLATION_CHECK_MS = 100;

    private static final String TRANSPORT_CLOSED = "The LLM provider connection is shutting down.";

    private final OkHttpClient client;
    /**
     * One daemon thread runs every watch task, so it never keeps the JVM alive. After shutdownNow
     * in close, scheduling throws RejectedExecutionException, which track turns into
     * TRANSPORT_CLOSED.
     */
    private final ScheduledExecutorService cancellationWatch = Executors.newSingleThreadScheduledExecutor(work -> {
        Thread thread = new Thread(work, "llm-call-cancellation-watch");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Inner calls that are executing or whose body is still open; close cancels each one, and
     * InFlightCall.release removes it.
     */
    private final Set<Call> inFlight = ConcurrentHashMap.newKeySet();
    private final long maxResponseBytes;
    private final Dns resolver;
    private final ProxySelector proxies;
    /**
     * Volatile so that a close on one thread is seen by track on another.
     */
    private volatile boolean closed;

    public GuardedLlmTransport(int maxIdleConnections, Duration keepAlive) {
        this(maxIdleConnections, keepAlive, MAX_RESPONSE_BYTES, Dns.SYSTEM, ProxySelector.getDefault());
    }

    /**
     * Lets the cap, DNS resolver and proxy selector be supplied. Redirects are disabled, so a 3xx
     * response is returned as is rather than followed to a host that intercept never checked.
     */
    GuardedLlmTransport(int maxIdleConnections, Duration keepAlive, long maxResponseBytes, Dns resolver,
                        ProxySelector proxies) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(maxIdleConnections, keepAlive.toNanos(),
                        TimeUnit.NANOSECONDS))
                .dns(LlmEndpointPolicy.okHttpDns(resolver))
                .followRedirects(false)
                .followSslRedirects(false)
                .pingInterval(HTTP2_PING_INTERVAL)
                .eventListenerFactory(UsageExchangeListener.FACTORY);
        // A null selector leaves OkHttp's default in place, and the same null is passed to the
        // destination check.
        if (proxies != null) {
            builder.proxySelector(proxies);
        }
        client = builder.build();
        this.maxResponseBytes = maxResponseBytes;
        this.resolver = resolver;
        this.proxies = proxies;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The usage round header is internal traffic metadata and must never
        // reach the provider as an unknown request header.
        Request request = withoutUsageRoundHeader(chain.request());
        Call call;
        InFlightCall tracked;
        try {
            // Refuse blocked destinations before the connection opens.
            refuseBlockedDestination(request);
            // newBuilder keeps the base client's pool, dispatcher and listener factory. It applies
            // the outer chain's connect, read, write and whole-call timeouts to this one call
            // only.
            call = client.newBuilder()
                    .connectTimeout(chain.connectTimeoutMillis(), TimeUnit.MILLISECONDS)
                    .readTimeout(chain.readTimeoutMillis(), TimeUnit.MILLISECONDS)
                    .writeTimeout(chain.writeTimeoutMillis(), TimeUnit.MILLISECONDS)
                    .callTimeout(chain.call().timeout().timeoutNanos(), TimeUnit.NANOSECONDS)
                    .build()
                    .newCall(request);
            // Registering the inner call lets LlmCallScope.cancel reach it directly, not only
            // through the outer call and the 100 ms watch.
            LlmCallScope scope = LlmCallScopes.current();
            if (scope != null) {
                scope.register(call);
            }
            tracked = track(chain.call(), call);
        } catch (IOException | RuntimeException refused) {
            // A local refusal means this round never left the process, so it
            // is recorded as not sent.
            recordNeverSent(request);
            throw refused;
        }
        Response response;
        try {
            // On failure the watch and in-flight entry are dropped at once. On success they stay
            // until the response body is closed, so callers must close the response.
            response = call.execute();
        } catch (IOException | RuntimeException failure) {
            tracked.release();
            throw failure;
        }
        return capped(response, tracked);
    }

    /**
     * Literal hosts are checked without any lookup. Other hosts are checked by LlmEndpointPolicy
     * using the URI, the proxy selector and the resolver.
     */
    private void refuseBlockedDestination(Request request) throws IOException {
        String host = request.url().host();
        if (LlmEndpointPolicy.isBlockedLiteral(host)) {
            throw new IOException("The endpoint points at a link-local or cloud metadata address, which is not allowed.");
        }
        LlmEndpointPolicy.requireProxiedDestinationAllowed(
                request.url().uri(),
                proxies,
                resolver::lookup);
    }

    /**
     * Writes a complete execution onto the tagged round: one attempt, marked NOT_SENT and ended.
     * Requests with no round tag record nothing.
     */
    private static void recordNeverSent(Request request) {
        LlmUsageRound round = request.tag(LlmUsageRound.class);
        if (round == null) {
            return;
        }
        LlmUsageRounds.guard(() -> {
            LlmTransportExecution execution = round.beginExecution();
            LlmTransportAttempt attempt = execution.beginAttempt();
            attempt.dispatched(LlmDispatchEvidence.NOT_SENT);
            attempt.ended();
            execution.terminated();
        });
    }

    /**
     * The round travels as a tag so that UsageExchangeListener.FACTORY finds it on the inner call.
     * A header naming an unknown round is dropped with no tag set.
     */
    private static Request withoutUsageRoundHeader(Request request) {
        String roundHeader = request.header("X-VT-Llm-Usage-Round");
        if (roundHeader == null) {
            return request;
        }
        Request.Builder stripped = request.newBuilder().removeHeader("X-VT-Llm-Usage-Round");
        LlmUsageRound round = LlmUsageRounds.find(roundHeader);
        if (round != null) {
            stripped.tag(LlmUsageRound.class, round);
        }
        return stripped.build();
    }

    /**
     * Permanent shutdown. Future calls through this transport fail fast.
     */
    @Override
    public void close() {
        // The flag is set first so that a concurrent track refuses new calls. Tracked calls are
        // cancelled, the watch thread is stopped, queued dispatcher calls are cancelled, and
        // pooled connections are evicted.
        closed = true;
        inFlight.forEach(Call::cancel);
        cancellationWatch.shutdownNow();
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
    }

    /**
     * The call is added before closed is checked. A close after the add finds it in inFlight and
     * cancels it; a close before the add is caught by the check.
     */
    private InFlightCall track(Call outer, Call inner) throws IOException {
        inFlight.add(inner);
        InFlightCall tracked;
        if (closed) {
            inFlight.remove(inner);
            throw new IOException(TRANSPORT_CLOSED);
        }
        // The first watch poll only runs after 100 ms, so a cancellation that already happened is
        // copied over here.
        if (outer.isCanceled()) {
            inner.cancel();
        }
        try {
            // The cancellation watch propagates cancellation of the outer call
            // to the inner call; it is not a deadline.
            tracked = new InFlightCall(inner,
                cancellationWatch.scheduleWithFixedDelay(() -> {
                    if (outer.isCanceled()) {
                        inner.cancel();
                    }
                }, CANCELLATION_CHECK_MS, CANCELLATION_CHECK_MS, TimeUnit.MILLISECONDS));
        } catch (RejectedExecutionException shuttingDown) {
            inFlight.remove(inner);
            throw new IOException(TRANSPORT_CLOSED, shuttingDown);
        }
        return tracked;
    }

    /**
     * Reports true once the watch executor has fully terminated after close, not merely when the
     * closed flag is set.
     */
    boolean isClosed() {
        return cancellationWatch.isTerminated();
    }

    /**
     * Only positive reads are added to the total, so -1 at end of stream is ignored. With the
     * default cap, a body of 67,108,865 bytes fails on the read that crosses the cap. The content
     * type and length are kept on the new body.
     */
    private Response capped(Response response, InFlightCall tracked) {
        ResponseBody body = response.body();
        if (body == null) {
            tracked.release();
            return response;
        }
        BufferedSource limited = Okio.buffer(new ForwardingSource(body.source()) {
            private long total;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                if (read > 0 && (total += read) > maxResponseBytes) {
                    throw new IOException(RESPONSE_TOO_LARGE);
                }
                return read;
            }

            @Override
            public void close() throws IOException {
                // Releasing before super.close ends the watch and tracking even if closing the
                // source throws.
                tracked.release();
                super.close();
            }
        });
        return response.newBuilder()
                .body(ResponseBody.create(limited, body.contentType(), body.contentLength()))
                .build();
    }

    /**
     * Pairs an inner call with its watch task. compareAndSet makes release run once, although the
     * failure path, the no-body path and body close can all call it. cancel(false) does not
     * interrupt a poll that is already running.
     */
    private final class InFlightCall {

        private final Call call;

        private final ScheduledFuture<?> watch;

        private final AtomicBoolean released = new AtomicBoolean();

        private InFlightCall(Call call, ScheduledFuture<?> watch) {
            this.call = call;
            this.watch = watch;
        }

        void release() {
            if (released.compareAndSet(false, true)) {
                watch.cancel(false);
                inFlight.remove(call);
            }
        }
    }
}
