/*
 * Wraps Apache HttpClient so that settings-test requests are bounded in time and in how much of
 * the reply is read. clientBuilder sets the timeouts, the LlmEndpointPolicy resolver and no
 * redirect handling. execute registers the request in IN_FLIGHT and schedules its abort on a
 * shared scheduler that is created lazily. It then runs the request and gives the handler a
 * ResponseBody that reads at most 64 KB. SCHEDULER_LOCK guards the scheduler field and request
 * registration together, so shutdown and admit cannot interleave.
 */
package com.calvitra.systemaisettings.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds clients for and runs provider connection-test requests.
 *
 * <p>Clients get connect and read timeouts, no redirect handling and a DNS resolver that refuses
 * blocked addresses. Each request also gets an overall deadline: a shared daemon thread aborts
 * it if no complete response has been handled in time, and the failure is reported as a socket
 * timeout. Replies are read only up to {@link #MAX_BODY_BYTES}.
 *
 * <p>Each request is tracked while it runs, so {@link #shutdown()} can abort whatever is still
 * in flight.
 */
public final class ConnectionTestHttp {

    /** The most of a response this client will ever read. */
    public static final int MAX_BODY_BYTES = 64 * 1024;

    /** The most of a body kept for a failure message. */
    public static final int MAX_EXCERPT_CHARS = 4 * 1024;

    /** Connect, read and overall limits used by {@link #clientBuilder()} and {@link #execute}. */
    static final Limits DEFAULT_LIMITS =
            new Limits(Duration.ofSeconds(10), Duration.ofSeconds(60), Duration.ofSeconds(90));

    static final String DEADLINE_THREAD_NAME = "llm-connection-test-deadline";

    private static final long SHUTDOWN_WAIT_SECONDS = 5;

    /** The connect, read and overall timeouts of one exchange. */
    record Limits(Duration connect, Duration read, Duration total) {
    }

    /**
     * The reply, read lazily and at most {@link #MAX_BODY_BYTES} of it.
     */
    public static final class ResponseBody {

        /**
         * Content is read from the entity at most once; later calls reuse text and truncated.
         */
        private final HttpEntity entity;
        private String text;
        private boolean truncated;

        ResponseBody(HttpEntity entity) {
            this.entity = entity;
        }

        /** Up to {@link #MAX_BODY_BYTES} of the reply, decoded as UTF-8. */
        public String text() throws IOException {
            // text stays null until the first read, and a missing entity sets it to "", so the
            // read never repeats.
            if (text == null) {
                read();
            }
            return text;
        }

        /** {@code true} when the reply held more than {@link #MAX_BODY_BYTES}. */
        public boolean truncated() throws IOException {
            text();
            return truncated;
        }

        /** At most {@link #MAX_EXCERPT_CHARS} of the reply, for a failure message. */
        public String excerpt() throws IOException {
            String body = text();
            // The cut to 4096 is counted in chars after decoding, not in bytes.
            return body.length() <= MAX_EXCERPT_CHARS ? body : body.substring(0, MAX_EXCERPT_CHARS);
        }

        private void read() throws IOException {
            // A reply with no entity, such as a 204, reads as "" and is never truncated.
            if (entity == null) {
                text = "";
                return;
            }
            InputStream stream = entity.getContent();
            byte[] buffer = stream.readNBytes(MAX_BODY_BYTES);
            // One extra byte is read only when the buffer is full, so a body of exactly 65536
            // bytes is not truncated while one of 65537 bytes is.
            truncated = buffer.length == MAX_BODY_BYTES && stream.read() != -1;
            // A multi-byte character split at the 64 KB cut decodes as the replacement character.
            text = new String(buffer, StandardCharsets.UTF_8);
        }
    }

    private ConnectionTestHttp() {
    }

    @FunctionalInterface
    public interface Handler<T> {
        /**
         * Runs while the response is still open, so the body must be read here; execute closes the
         * response once handle returns.
         */
        T handle(HttpResponse response, ResponseBody body) throws IOException;
    }

    public static HttpClientBuilder clientBuilder() {
        return clientBuilder(DEFAULT_LIMITS);
    }

    /**
     * The connect timeout bounds both connecting and waiting for a pooled connection; the read
     * timeout bounds a silent socket. Redirects are not followed.
     */
    static HttpClientBuilder clientBuilder(Limits limits) {
        // toIntExact throws ArithmeticException for a limit beyond Integer.MAX_VALUE milliseconds,
        // about 24 days.
        int connectMs = Math.toIntExact(limits.connect().toMillis());
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectMs)
                .setConnectionRequestTimeout(connectMs)
                .setSocketTimeout(Math.toIntExact(limits.read().toMillis()))
                .build();
        // Returned unbuilt so callers can add settings, such as the request executor in
        // AiHttpUtil.createMeteredClient.
        return HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setDnsResolver(LlmEndpointPolicy.dnsResolver())
                .disableRedirectHandling();
    }

    /** Runs the request and hands the caller a bounded view of the reply. */
    public static <T> T execute(CloseableHttpClient client, HttpUriRequest request, Handler<T> handler)
            throws IOException {
        return execute(client, request, handler, DEFAULT_LIMITS.total());
    }

    static <T> T execute(CloseableHttpClient client, HttpUriRequest request, Handler<T> handler,
                         Duration total) throws IOException {
        // The deadline aborts the request if it has not been handled within total; an I/O failure
        // caused by that abort is reported as a socket timeout.
        AtomicBoolean expired = new AtomicBoolean();
        // The request is tracked before it is sent. The abort sets expired before aborting so the
        // catch below can tell a deadline abort from any other I/O failure.
        ScheduledFuture<?> deadline = admit(request, () -> {
            expired.set(true);
            request.abort();
        }, total);
        // The deadline covers both the exchange and the handler, because it is cancelled only in
        // finally.
        try (CloseableHttpResponse response = client.execute(request)) {
            return handler.handle(response, new ResponseBody(response.getEntity()));
        } catch (IOException caught) {
            // With the default 90 s total, an aborted request surfaces as
            // SocketTimeoutException("No complete response within 90 s") with the abort's failure
            // as cause, which AiTestFailureMessage reports as "did not respond in time". Runtime
            // exceptions from the handler pass through unchanged.
            throw expired.get() ? deadlineExceeded(total, caught) : caught;
        } finally {
            // cancel(false) does not interrupt an abort that is already running; if the deadline
            // fires after the handler has returned, the result is still returned.
            deadline.cancel(false);
            IN_FLIGHT.remove(request);
        }
    }

    /**
     * Stops the deadline thread and aborts whatever is still in flight.
     */
    public static void shutdown() {
        ScheduledThreadPoolExecutor scheduler;
        // Clearing the field under the lock means a later admit builds a new scheduler, so the
        // class keeps working after shutdown.
        synchronized (SCHEDULER_LOCK) {
            scheduler = deadlines;
            deadlines = null;
            // Entries are not removed here; each execute removes its own request in its finally
            // block.
            IN_FLIGHT.forEach(HttpUriRequest::abort);
        }
        if (scheduler == null) {
            return;
        }
        // shutdownNow drops pending deadlines, and the wait for the thread to end is limited to 5
        // s.
        scheduler.shutdownNow();
        try {
            scheduler.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    private static final Object SCHEDULER_LOCK = new Object();
    /**
     * A concurrent set is used because execute threads remove entries outside the lock.
     */
    private static final Set<HttpUriRequest> IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * Created lazily by admit and set to null by shutdown; it is read and written only under
     * SCHEDULER_LOCK.
     */
    private static ScheduledThreadPoolExecutor deadlines;

    private static ScheduledFuture<?> admit(HttpUriRequest request, Runnable expire, Duration total) {
        // Under the same lock as shutdown(): a request is either registered before a shutdown
        // aborts it, or finds no scheduler afterwards and creates a fresh one.
        synchronized (SCHEDULER_LOCK) {
            if (deadlines == null) {
                deadlines = deadlineScheduler();
            }
            IN_FLIGHT.add(request);
            // Returns the future that execute cancels in its finally block.
            return deadlines.schedule(expire, total.toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The timeout reported when the deadline aborted the request, with the abort's own failure
     * as its cause.
     */
    private static SocketTimeoutException deadlineExceeded(Duration total, IOException cause) {
        SocketTimeoutException exceeded =
                new SocketTimeoutException("No complete response within " + total.toSeconds() + " s");
        // initCause is allowed here because the exception was built without a cause.
        exceeded.initCause(cause);
        return exceeded;
    }

    /**
     * One daemon thread shared by all requests, rather than one per request.
     */
    private static ScheduledThreadPoolExecutor deadlineScheduler() {
        // The thread is a daemon, so a pending deadline never keeps the JVM from exiting.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, DEADLINE_THREAD_NAME);
            thread.setDaemon(true);
            return thread;
        });
        // Most requests finish early and cancel their deadline; this removes each cancelled task
        // from the queue at once instead of leaving it there for up to 90 s.
        scheduler.setRemoveOnCancelPolicy(true);
        return scheduler;
    }
}
