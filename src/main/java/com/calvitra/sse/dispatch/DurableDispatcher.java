/*
 * Runs server-sent event subscriptions for one instance. open reserves an admission slot, resolves
 * a replay cursor, inserts a durable subscription row and registers the subscription in the
 * in-memory maps, then returns an emitter whose callbacks drive everything after. Once MVC
 * activates the emitter, schedule hands drainLoop to the delivery pool, which sends the connected
 * frame, pages events from the cursor and writes them; every frame takes the subscription's single
 * write slot. closeLogically removes a subscription from the maps and queues teardown, which the
 * teardown pool runs once the subscription is quiescent, completing the response and recording the
 * durable close. The admission slot comes back only after the subscription is closed and
 * quiescent, its response has ended and completion was attempted, while two scheduled sweeps
 * reschedule drains and renew or revoke leases.
 */
package com.calvitra.sse.dispatch;

import com.calvitra.common.service.InstanceInfoProvider;
import com.calvitra.sse.api.RunReference;
import com.calvitra.sse.codec.SseWireData;
import com.calvitra.sse.config.SseConfigurationProperties;
import com.calvitra.sse.durable.SseEventRow;
import com.calvitra.sse.durable.SseSubscriptionRow;
import com.calvitra.sse.durable.SubscriptionStatus;
import com.calvitra.sse.exception.CursorScopeMismatchException;
import com.calvitra.sse.exception.HistoryExpiredException;
import com.calvitra.sse.exception.InvalidCursorException;
import com.calvitra.sse.exception.SubscriptionCapacityExceededException;
import com.calvitra.sse.jmx.SseEmitterJmx;
import com.calvitra.sse.metrics.SseTransportMetrics;
import com.calvitra.sse.mvc.ManagedSseEmitter;
import com.calvitra.sse.repository.SseEventRepository;
import com.calvitra.sse.repository.SseRunRepository;
import com.calvitra.sse.repository.SseSubscriptionRepository;
import com.calvitra.sse.security.SsePrincipal;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * The per-instance SSE subscription engine: opens subscriptions, drains their durable event history to clients
 * in bounded pages, and heartbeats the ones it owns.
 *
 * <p>Delivery is woken, not polled: each advance of a run nudges the subscriptions watching it, and a slower
 * scheduled nudge covers any wake that was missed. A subscription is drained exclusively, so its events are
 * written in order and never by two threads at once.
 */
@Slf4j
@Service
public class DurableDispatcher implements RunWakeListener {

    /**
     * The SSE event name of the payload sent once when a subscription opens, before any replayed event. It
     * carries the connection id, the principal's username and the legacy flow alias ({@code flowId}).
     */
    private static final String CONNECTED_EVENT = "connected";

    /** The SSE event name of the periodic keep-alive. */
    private static final String HEARTBEAT_EVENT = "heartbeat";

    /**
     * The SSE event name sent once when a terminal run no longer retains the events after the subscription's
     * cursor. The stream closes after it.
     */
    private static final String RESYNCHRONIZE_EVENT = "resynchronize";

    private final SseRunRepository runRepository;
    private final SseEventRepository eventRepository;
    private final SseSubscriptionRepository subscriptionRepository;
    private final SseConfigurationProperties properties;
    private final SseTransportMetrics metrics;
    /**
     * Read once at construction; written as the owning instance on every inserted row and included
     * in each closure log line.
     */
    private final String instanceId;

    /**
     * Holds only subscriptions not yet logically closed, because forgetForOpen removes an entry on
     * its first close; both sweeps iterate it.
     */
    private final Map<UUID, DurableSubscription> subscriptions = new ConcurrentHashMap<>();
    /**
     * Maps a run id to the ids of its local subscriptions, so that onRunAdvanced reaches only the
     * affected ones; a run's entry is removed once its set empties.
     */
    private final Map<UUID, Set<UUID>> subscriptionsByRun = new ConcurrentHashMap<>();

    // Admission slots currently held. Reserved before any database or registry work and released only by
    // maybeReleaseAdmission, never by closing alone.
    private final AtomicInteger admitted = new AtomicInteger();

    // Closed subscriptions whose teardown (response completion and durable close) has not finished yet.
    private final Map<UUID, DurableSubscription> awaitingTeardown = new ConcurrentHashMap<>();

    // Subscriptions still holding an admission slot; scanned by the never-initialized sweep and the oldest-write gauge.
    private final Map<UUID, DurableSubscription> occupied = new ConcurrentHashMap<>();

    // Delivery and teardown run on separate pools, so closing a subscription never waits behind delivery.
    private ExecutorService drainPool;
    /**
     * May be the same executor as drainPool when the single-pool overload is used, which is why
     * stopDrainPool compares the two by identity.
     */
    private ExecutorService teardownPool;

    public DurableDispatcher(SseRunRepository runRepository, SseEventRepository eventRepository,
                             SseSubscriptionRepository subscriptionRepository,
                             SseConfigurationProperties properties, SseTransportMetrics metrics,
                             InstanceInfoProvider instanceInfoProvider) {
        this.runRepository = runRepository;
        this.eventRepository = eventRepository;
        this.subscriptionRepository = subscriptionRepository;
        this.properties = properties;
        this.metrics = metrics;
        // The instance id is resolved once, so every row this dispatcher inserts names the same
        // owner.
        this.instanceId = instanceInfoProvider.getInstanceId();
    }

    @PostConstruct
    void startDrainPool() {
        // With 2 threads the delivery queue holds max(8, 16) = 16 tasks; with 8 threads it holds
        // 32. AbortPolicy makes execute throw RejectedExecutionException when the queue is full,
        // and schedule and drainTeardown both catch that.
        var threads = properties.getDispatchThreads();
        startDrainPool(
                new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<>(Math.max(threads * 4, 16)),
                        daemonFactory("sse-flow-drain"),
                        new ThreadPoolExecutor.AbortPolicy()),
                new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<>(32),
                        daemonFactory("sse-flow-teardown"),
                        new ThreadPoolExecutor.AbortPolicy()));
    }

    /** Uses one executor for both delivery and teardown. */
    void startDrainPool(ExecutorService pool) {
        startDrainPool(pool, pool);
    }

    void startDrainPool(ExecutorService delivery, ExecutorService teardown) {
        // Both fields are assigned before the metrics bindings below, because those bindings take
        // the executors and methods that read this dispatcher's maps.
        this.drainPool = delivery;
        this.teardownPool = teardown;
        // Publish this dispatcher's gauges once its executors exist.
        SseEmitterJmx.registerDurableDispatcher(this);
        metrics.bindSubscriptionCounts(
                this,
                DurableDispatcher::localSubscriptionCount,
                DurableDispatcher::admittedCount,
                DurableDispatcher::awaitingTeardownCount);
        metrics.bindPool("delivery", delivery);
        metrics.bindPool("teardown", teardown);
        metrics.bindOldestExecutingWrite(this, DurableDispatcher::oldestExecutingWriteSeconds);
    }

    /**
     * Every thread from one factory has the same name. Daemon threads do not keep the JVM running
     * at shutdown.
     */
    private static ThreadFactory daemonFactory(String name) {
        return runnable -> {
            var thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    @PreDestroy
    void stopDrainPool() {
        if (drainPool != null) {
            // shutdownNow interrupts running drains and discards queued tasks, so a drain in
            // progress stops at whatever point its write had reached.
            drainPool.shutdownNow();
        }
        // The identity check keeps a shared executor from being shut down twice.
        if (teardownPool != null && teardownPool != drainPool) {
            teardownPool.shutdownNow();
        }
    }

    /**
     * Opens a subscription and returns its emitter. If opening fails, the reserved admission slot is given back,
     * or, once a subscription was registered, that subscription is abandoned and closed.
     */
    public ManagedSseEmitter open(RunReference run, SsePrincipal principal, String lastEventId) {
        // This call sits outside the try, so a capacity refusal propagates without reaching the
        // catch, which would otherwise give back a slot that was never taken.
        reserveAdmission();
        // openReserved fills this reference right after the subscription enters the maps, which
        // tells the catch whether it must return the slot directly or close a registered
        // subscription.
        var registered = new AtomicReference<DurableSubscription>();
        try {
            return openReserved(run, principal, lastEventId, registered);
        } catch (RuntimeException e) {
            var subscription = registered.get();
            if (subscription == null) {
                // Nothing was registered, so the reserved slot comes straight back.
                admitted.decrementAndGet();
            } else {
                // A subscription was registered: disarm the emitter before handoff and close it.
                subscription.getEmitter().tryAbandonBeforeHandoff();
                // The emitter never reached MVC, so no completion callback will mark the response
                // ended; without this flag maybeReleaseAdmission would never free the slot.
                subscription.getResponseEnded().set(true);
                // Passing false claims response completion, so teardown records the durable close
                // but leaves the response to MVC.
                closeLogically(subscription, false, SseTransportMetrics.Lifecycle.INITIALIZATION_FAILED);
            }
            // The original failure reaches the caller unchanged after cleanup.
            throw e;
        }
    }

    /**
     * Reserves one admission slot with a compare-and-set, so two threads cannot both take the last one. Fails
     * fast when the instance is full.
     */
    private void reserveAdmission() {
        // The limit is read on every call. Example: with a limit of 100 and 99 admitted, two
        // threads both read 99; one compare-and-set moves the count to 100, the other fails,
        // loops, reads 100 and is refused.
        var limit = properties.getMaxSubscriptionsPerInstance();
        while (true) {
            var current = admitted.get();
            if (current >= limit) {
                metrics.recordLifecycle(SseTransportMetrics.Lifecycle.ADMISSION_REFUSED);
                throw new SubscriptionCapacityExceededException(limit);
            }
            // The increment is ours now; any failure past this point must give it back (the caller does).
            if (admitted.compareAndSet(current, current + 1)) {
                return;
            }
        }
    }

    /**
     * Opens a subscription whose admission slot is already reserved. The registered reference lets the caller
     * clean up if anything fails after registration.
     */
    private ManagedSseEmitter openReserved(RunReference run, SsePrincipal principal, String lastEventId,
                                           AtomicReference<DurableSubscription> registered) {
        // The cursor is resolved before any row or map entry exists, so an invalid, mismatched or
        // expired cursor throws while only the admission slot needs returning.
        var cursor = resolveCursor(run, lastEventId);
        var subscriptionId = UUID.randomUUID();
        // The connection id is a separate random value from the subscription id; the connected
        // frame reports it to the client.
        var connectionId = "conn_" + UUID.randomUUID();
        // The row starts with a fresh lease deadline, which the heartbeat sweep renews while this instance owns it.
        var emitter = new ManagedSseEmitter(properties.getEmitterTimeout());
        // The row is inserted with status OPEN, this instance as owner, and the resolved cursor in
        // both cursor positions. If the insert throws, registered is still empty and open only
        // returns the slot.
        subscriptionRepository.insert(new SseSubscriptionRow(
                subscriptionId, connectionId, run.runId(), run.resource().workspaceId(), principal.username(),
                instanceId, run.flowType(), SubscriptionStatus.OPEN,
                cursor, cursor, null, leaseDeadline(), null));

        var subscription = new DurableSubscription(subscriptionId, connectionId, run, principal, emitter, cursor);
        // The subscription enters subscriptions for wakes and sweeps, and occupied for the
        // never-taken sweep and the write-age gauge, until its admission is released.
        subscriptions.put(subscriptionId, subscription);
        occupied.put(subscriptionId, subscription);
        // compute creates the set and adds to it atomically for the run key, so concurrent opens
        // on one run do not lose each other's ids.
        subscriptionsByRun.compute(run.runId(), (id, set) -> {
            var forRun = set == null ? ConcurrentHashMap.<UUID>newKeySet() : set;
            forRun.add(subscriptionId);
            return forRun;
        });
        registered.set(subscription);
        metrics.recordLifecycle(SseTransportMetrics.Lifecycle.OPENED);

        // MVC's completion means the response has ended.
        emitter.onCompletion(emitter::markResponseEnded);
        // A timeout, like an error, only stops delivery.
        emitter.onTimeout(emitter::markDeliveryStopped);
        emitter.onError(failure -> emitter.markDeliveryStopped());
        // Delivery stopping closes without completing the response, because a timed-out or failed
        // emitter is not written to again.
        emitter.onDeliveryStopped(
                () -> closeLogically(subscription, false, SseTransportMetrics.Lifecycle.CLIENT_DISCONNECTED));
        emitter.onResponseEnded(() -> noteResponseEnded(subscription));
        // Handoff finished: start delivering.
        emitter.onActivated(() -> activate(subscription));
        // Handoff failures report whether async processing started; abandonBeforeHandoff uses that
        // to decide whether MVC will still mark the response ended.
        emitter.onInitializationFailure(failure -> abandonBeforeHandoff(subscription, failure));
        return emitter;
    }

    /** Runs once MVC has taken the response; starts delivery. */
    private void activate(DurableSubscription subscription) {
        // Skips when already closed or when activate() reports false, so delivery is scheduled at
        // most once from this callback. schedule ignores the subscription until this point.
        if (subscription.isClosed() || !subscription.activate()) {
            return;
        }
        metrics.recordLifecycle(SseTransportMetrics.Lifecycle.ACTIVATED);
        schedule(subscription);
    }

    private void abandonBeforeHandoff(DurableSubscription subscription, ManagedSseEmitter.InitializationFailure failure) {
        log.warn("SSE subscription {} failed during handoff (async started={}): {}",
                subscription.getSubscriptionId(), failure.asyncProcessingStarted(), failure.cause().getMessage());
        // When async processing did start, MVC's completion callback marks the response ended
        // later instead.
        if (!failure.asyncProcessingStarted()) {
            // Async processing never started, so no completion callback will mark the response ended.
            subscription.getResponseEnded().set(true);
        }
        closeLogically(subscription, false, SseTransportMetrics.Lifecycle.INITIALIZATION_FAILED);
    }

    /** Runs from the emitter's response-ended callback: the response is gone, so close without completing it. */
    private void noteResponseEnded(DurableSubscription subscription) {
        // Setting the flag before closing lets the maybeReleaseAdmission call inside
        // closeLogically see an ended response.
        subscription.getResponseEnded().set(true);
        closeLogically(subscription, false, SseTransportMetrics.Lifecycle.CLIENT_DISCONNECTED);
    }

    /** Wakes every local subscription watching the advanced run. */
    @Override
    public void onRunAdvanced(UUID runId) {
        // getOrDefault avoids a null set for a run with no local subscribers. The subscription may
        // close between the two reads, which is why the lookup below can return null.
        for (var subscriptionId : subscriptionsByRun.getOrDefault(runId, Set.of())) {
            var subscription = subscriptions.get(subscriptionId);
            if (subscription != null) {
                schedule(subscription);
            }
        }
    }

    /** Periodic sweep: picks up events that arrived without a wake. */
    @Scheduled(fixedDelayString = "${sse.poller-interval:#{5000}}")
    public void pollLocalSubscriptions() {
        // Every open subscription is nudged. schedule drops closed or inactive ones, and it folds
        // the nudge into a drain already in flight through the rewake flag.
        for (var subscription : subscriptions.values()) {
            schedule(subscription);
        }
    }

    /**
     * Heartbeat sweep: retries pending teardown, closes subscriptions whose rows were revoked or closed and those
     * MVC never took, renews each remaining lease, and schedules a heartbeat for every subscription that kept it.
     */
    @Scheduled(fixedDelayString = "${sse.heartbeat-interval:#{30000}}")
    public void sendHeartbeats() {
        // Retry any teardown still pending.
        drainTeardown();
        // A snapshot of the ids is checked in one repository query, so rows revoked or closed
        // elsewhere are found in a single round trip.
        var ids = new ArrayList<>(subscriptions.keySet());
        var revoked = new HashSet<UUID>();
        subscriptionRepository.findRevokedOrClosed(ids).forEach(row -> revoked.add(row.subscriptionId()));
        // One timestamp serves the whole never-taken check.
        var now = System.nanoTime();
        // This runs before the loop, so subscriptions it closes have already left subscriptions
        // and are neither renewed nor heartbeated below.
        releaseSubscriptionsMvcNeverTook(now);
        for (var subscription : subscriptions.values()) {
            if (revoked.contains(subscription.getSubscriptionId())) {
                // Revoked subscriptions close with the response completed by teardown.
                closeLogically(subscription, true, SseTransportMetrics.Lifecycle.REVOKED);
                continue;
            }
            // Renewal persists the cursor, so it holds the same one-writer slot as frame writes
            // and the cursor cannot move under it.
            if (!subscription.claimWrite()) {
                // A write is in progress; skip this subscription on this sweep.
                continue;
            }
            int renewed;
            try {
                renewed = subscriptionRepository.renewLease(subscription.getSubscriptionId(), subscription.getCursor(), leaseDeadline());
            } finally {
                subscription.endWrite();
            }
            // Zero updated rows means the renewal did not take hold, and the subscription is
            // closed as lease lost.
            if (renewed == 0) {
                closeLogically(subscription, true, SseTransportMetrics.Lifecycle.LEASE_LOST);
                continue;
            }
            // The drain writes the heartbeat under the subscription's write slot.
            subscription.getHeartbeatDue().set(true);
            schedule(subscription);
        }
    }

    /** Writes one heartbeat under the write slot. A failure closes just that subscription. */
    private boolean writeHeartbeat(DurableSubscription subscription) {
        // A busy slot makes this return false, and drainLoop ends that turn.
        if (!subscription.claimWrite()) {
            return false;
        }
        var sentAt = System.nanoTime();
        // Marking the start lets oldestExecutingWriteSeconds and the closure log see this write
        // while it runs.
        subscription.markWriteStarted(sentAt);
        var outcome = "ok";
        try {
            subscription.getEmitter().send(SseEmitter.event()
                    .name(HEARTBEAT_EVENT)
                    .data(Map.of("timestamp", OffsetDateTime.now().toString())));
            // touch runs only after a successful send.
            subscription.touch();
            return true;
        } catch (Exception e) {
            outcome = "failed";
            logWriteFailure("heartbeat", subscription, e);
            // completeAfter decides whether teardown may still complete the response; disconnects
            // and I/O errors leave it uncompleted.
            closeLogically(subscription, completeAfter(e), writeFailureReason(e));
            return false;
        } finally {
            metrics.recordWrite(SseTransportMetrics.Frame.HEARTBEAT, outcome, Duration.ofNanos(System.nanoTime() - sentAt));
            subscription.markWriteFinished();
            subscription.endWrite();
            // Teardown that waited on this write can proceed now.
            drainTeardown();
        }
    }

    /**
     * Revokes a user's durable subscription rows, optionally within one workspace, and closes this instance's
     * matching subscriptions.
     */
    public void revokeForUser(Integer workspaceId, String username) {
        // The durable revoke comes first, so other instances find the rows through
        // findRevokedOrClosed in their heartbeat sweep, while this instance closes its own matches
        // at once.
        subscriptionRepository.revokeForUser(workspaceId, username, OffsetDateTime.now());
        for (var subscription : subscriptions.values()) {
            // A null workspaceId matches the user's subscriptions in every workspace.
            if (revoked(subscription, workspaceId, username)) {
                closeLogically(subscription, true, SseTransportMetrics.Lifecycle.REVOKED);
            }
        }
    }

    /**
     * Closes local subscriptions that MVC has not taken within the activation grace, releasing their admission
     * slots.
     */
    private void releaseSubscriptionsMvcNeverTook(long nowNanos) {
        // Only occupants still hold admission.
        for (var subscription : occupied.values()) {
            // Subscriptions still inside their grace period may yet be activated by MVC and are
            // left alone.
            if (!olderThanTheActivationGrace(subscription, nowNanos)) {
                continue;
            }
            // A false result means the emitter can no longer be abandoned before handoff, so it is
            // skipped.
            if (!subscription.getEmitter().tryAbandonBeforeHandoff()) {
                continue;
            }
            log.warn("SSE subscription {} was never taken by MVC; releasing its slot", subscription.getSubscriptionId());
            // The response never started, so no completion will come; mark it ended here.
            subscription.getResponseEnded().set(true);
            // Closing with response completion lets teardown complete the emitter and record the
            // durable close.
            closeLogically(subscription, true, SseTransportMetrics.Lifecycle.NEVER_INITIALIZED);
        }
    }

    private boolean olderThanTheActivationGrace(DurableSubscription subscription, long nowNanos) {
        // Example: with a 10-second grace the threshold is 10,000,000,000 ns, so a subscription
        // open for 12 s is older than the grace and one open for 8 s is not.
        return subscription.openFor(nowNanos)
                > TimeUnit.SECONDS.toNanos(properties.getActivationGraceSeconds());
    }

    private static boolean revoked(DurableSubscription subscription, Integer workspaceId, String username) {
        // The username is compared exactly; the workspace is compared only when one was given.
        return subscription.getPrincipal().username().equals(username)
                && (workspaceId == null || workspaceId.equals(subscription.getRun().resource().workspaceId()));
    }

    public int admittedCount() {
        return admitted.get();
    }

    public int awaitingTeardownCount() {
        return awaitingTeardown.size();
    }

    /** The age, in seconds, of the oldest frame write executing on this instance right now, or zero. */
    public double oldestExecutingWriteSeconds() {
        // occupied also holds closed subscriptions whose slots are not yet released, so a write
        // stuck during shutdown still shows in this gauge.
        var now = System.nanoTime();
        var oldest = 0L;
        for (var subscription : occupied.values()) {
            oldest = Math.max(oldest, subscription.writeRunningFor(now));
        }
        // Example: writes running for 0.5 s and 2 s give a maximum of 2,000,000,000 ns, reported
        // as 2.0.
        return oldest / 1.0e9;
    }

    /** The subscriptions this instance owns, not the run's total. */
    public int localSubscriptionCount() {
        return subscriptions.size();
    }

    /**
     * Resolves the replay cursor for a resume request. A cursor from a different run is rejected rather than
     * interpreted as a position in this run's sequence. An unknown cursor on a terminal run whose history is
     * gone raises {@link HistoryExpiredException}; any other unknown cursor is invalid.
     */
    private long resolveCursor(RunReference run, String lastEventId) {
        // A null, empty or whitespace-only cursor starts at sequence 0, provided the run still has
        // history to replay.
        if (StringUtils.isBlank(lastEventId)) {
            requireHistoryOrTerminalSnapshot(run);
            return 0L;
        }
        var event = eventRepository.findByEventId(lastEventId);
        if (event.isEmpty()) {
            // Distinguish "terminal run whose retained history has expired" from "never-valid caller cursor".
            var row = runRepository.findById(run.runId()).orElseThrow(() -> new InvalidCursorException(lastEventId));
            // A run that is not terminal, or a terminal run that still retains at least one event,
            // makes the unknown cursor invalid; only a terminal run with no retained events
            // reports expired history.
            if (!row.state().isTerminal() || !eventRepository.findPage(run.runId(), 0, 1).isEmpty()) {
                throw new InvalidCursorException(lastEventId);
            }
            throw new HistoryExpiredException("Events for run " + run.runId()
                    + " are no longer retained; resynchronize from the run outcome");
        }
        // An event from another run would produce a meaningless position in this run's sequence,
        // so it is rejected.
        if (!event.get().runId().equals(run.runId())) {
            throw new CursorScopeMismatchException(lastEventId);
        }
        // The event's sequence number becomes the cursor that drainPages pages from.
        return event.get().sequenceNo();
    }

    /**
     * A cursorless subscribe to a terminal run whose history is gone would replay an empty history and look
     * healthy; it must resynchronize instead.
     */
    private void requireHistoryOrTerminalSnapshot(RunReference run) {
        // A run that cannot be found raises nothing here; the first empty page later closes the
        // subscription as RUN_GONE.
        runRepository.findById(run.runId())
                .filter(row -> row.state().isTerminal())
                .filter(row -> eventRepository.findPage(run.runId(), 0, 1).isEmpty())
                .ifPresent(row -> {
                    throw new HistoryExpiredException("Events for run " + run.runId()
                            + " are no longer retained; resynchronize from the run outcome");
                });
    }

    /**
     * Sends the once-per-stream connected event if it has not yet been sent. It takes the subscription's
     * one-writer slot like any frame, so it runs before the drain's replay. Returns {@code true} when the stream
     * may continue; returns {@code false} when the slot could not be claimed, which leaves the event pending for the
     * next drain, or when the write failed, which closes the subscription.
     */
    private boolean sendConnectedIfPending(DurableSubscription subscription) {
        // The compare-and-set from true to false lets only one caller proceed to send; other calls
        // return true immediately unless a busy slot set the flag back.
        if (!subscription.getConnectedPending().compareAndSet(true, false)) {
            return true;
        }
        if (!subscription.claimWrite()) {
            // The slot is busy: keep the frame pending so the next drain sends it before any replay.
            subscription.getConnectedPending().set(true);
            return false;
        }
        var sentAt = System.nanoTime();
        subscription.markWriteStarted(sentAt);
        var outcome = "ok";
        // A LinkedHashMap keeps insertion order, so the fields appear in the order they are put.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("connectionId", subscription.getConnectionId());
        data.put("userId", subscription.getPrincipal().username());
        // Example: flow type "report" and resource id "42" give the alias "report-42".
        data.put("flowId", legacyFlowAlias(subscription.getRun()));
        data.put("timestamp", OffsetDateTime.now().toString());
        try {
            subscription.getEmitter().send(SseEmitter.event()
                    .name(CONNECTED_EVENT)
                    .data(data));
            subscription.touch();
            return true;
        } catch (Exception e) {
            outcome = "failed";
            logWriteFailure("connected", subscription, e);
            // The failed write closes the subscription, and returning false stops drainLoop before
            // any replay.
            closeLogically(subscription, completeAfter(e), writeFailureReason(e));
            return false;
        } finally {
            metrics.recordWrite(SseTransportMetrics.Frame.CONNECTED, outcome,
                    Duration.ofNanos(System.nanoTime() - sentAt));
            subscription.markWriteFinished();
            subscription.endWrite();
            // Teardown that waited on this write can proceed now.
            drainTeardown();
        }
    }

    /**
     * Nudges a subscription toward the tail. The wake flag guarantees another pass after any drain already in
     * flight. Closed or not yet activated subscriptions are ignored.
     */
    private void schedule(DurableSubscription subscription) {
        // Before activation every wake is ignored; activate calls schedule itself once MVC has
        // taken the response.
        if (subscription.isClosed() || !subscription.isActive()) {
            return;
        }
        // The flag is set before the compare-and-set below. A drain already in flight therefore
        // sees it in its loop condition or its finally block and runs another pass, so the wake is
        // not lost.
        subscription.getRewake().set(true);
        // Only the caller that flips draining from false to true submits work, so each
        // subscription has at most one drain queued or running.
        if (!subscription.getDraining().compareAndSet(false, true)) {
            return;
        }
        try {
            // The scheduled time feeds the queue-wait metric at the start of drainLoop and the
            // queuedForMs field of the closure log.
            subscription.markScheduled(System.nanoTime());
            drainPool.execute(() -> drainLoop(subscription));
        } catch (RejectedExecutionException e) {
            // The pool is full: release the exclusive slot so a later wake (or the poller) retries.
            subscription.getDraining().set(false);
            metrics.recordLifecycle(SseTransportMetrics.Lifecycle.DELIVERY_REJECTED);
            log.warn("SSE drain pool rejected work for subscription {}", subscription.getSubscriptionId());
        }
    }

    private void drainLoop(DurableSubscription subscription) {
        try {
            // How long the drain waited for a worker, measured from the moment it was scheduled.
            metrics.recordQueueWait(SseTransportMetrics.Frame.BUSINESS, Duration.ofNanos(subscription.queuedFor(System.nanoTime())));
            // Send the connected event once, ahead of any replay. A failed write has already closed the
            // subscription, so the drain must not continue past it.
            if (!sendConnectedIfPending(subscription)) {
                return;
            }
            // Drain pages until caught up or the per-turn page budget runs out.
            int budget = properties.getMaxPagesPerTurn();
            do {
                // Any wake recorded before this pass is satisfied by this pass.
                subscription.getRewake().set(false);
                budget = drainPages(subscription, budget);
                if (subscription.isClosed()) {
                    return;
                }
                // The heartbeat flagged by sendHeartbeats is written here, between passes on the
                // drain thread, so it never interleaves with event writes.
                if (subscription.consumeHeartbeatDue() && !writeHeartbeat(subscription)) {
                    return;
                }
            } while (budget > 0 && subscription.getRewake().get() && !subscription.isClosed());
            // The budget ended the turn with work possibly left: ask for another turn.
            if (budget <= 0 && !subscription.isClosed()) {
                metrics.recordLifecycle(SseTransportMetrics.Lifecycle.TURN_BUDGET_EXHAUSTED);
                subscription.getRewake().set(true);
            }
        } catch (Exception e) {
            // Unexpected failures are only logged; the finally block still clears draining, so
            // later wakes can schedule again.
            log.error("SSE drain failed for subscription {}", subscription.getSubscriptionId(), e);
        } finally {
            // Clearing draining before the rewake check lets the schedule call below, or any
            // concurrent wake, win the compare-and-set.
            subscription.getDraining().set(false);
            // Reschedule if woken meanwhile, but never once the subscription has closed.
            if (subscription.getRewake().get() && !subscription.isClosed()) {
                schedule(subscription);
            }
        }
    }

    /** Drains up to {@code budget} pages; returns the remaining budget. */
    private int drainPages(DurableSubscription subscription, int budget) {
        int pageSize = properties.getPageSize();
        while (budget > 0 && !subscription.isClosed()) {
            // Each page is read from the subscription's current cursor, which write advances after
            // every successful send.
            var page = eventRepository.findPage(subscription.getRun().runId(), subscription.getCursor(), pageSize);
            // Every query uses up budget, including one that returns an empty page.
            budget--;
            if (page.isEmpty()) {
                // An empty page is the only point at which the run's state is consulted.
                closeIfNothingMoreIsComing(subscription);
                return budget;
            }
            for (var event : page) {
                if (!write(subscription, event)) {
                    // A false result means the write failed and closed the subscription, or the
                    // slot was busy; either way the pass ends.
                    return budget;
                }
                // The terminal event is written before the close, and teardown then completes the
                // response.
                if (event.isTerminal()) {
                    closeLogically(subscription, true, SseTransportMetrics.Lifecycle.TERMINAL_EVENT);
                    return budget;
                }
            }
            // Example: with a page size of 100, a page of 37 events means the tail was reached, so
            // the pass ends without another query; the next pass sees the empty page.
            if (page.size() < pageSize) {
                return budget;
            }
        }
        return budget;
    }

    /**
     * Called when the drain finds no further events. Closes the subscription when its run is gone, or when the
     * run is terminal and the cursor has reached its terminal sequence. When a terminal run no longer retains the
     * events after the cursor, sends resynchronize and closes.
     */
    private void closeIfNothingMoreIsComing(DurableSubscription subscription) {
        var runRow = runRepository.findById(subscription.getRun().runId());
        if (runRow.isEmpty()) {
            // A subscription must never outlive the run it watches.
            log.warn("SSE run {} is gone; closing subscription {}",
                    subscription.getRun().runId(), subscription.getSubscriptionId());
            // Closing with completion lets teardown end the response normally.
            closeLogically(subscription, true, SseTransportMetrics.Lifecycle.RUN_GONE);
            return;
        }
        var run = runRow.get();
        // A run with no terminal sequence recorded is treated as still producing, so the
        // subscription stays open.
        if (!run.state().isTerminal() || run.terminalSequence() == null) {
            // More events may still come.
            return;
        }
        // Example: with a terminal sequence of 57 and a cursor of 57, the client has everything
        // and the stream closes.
        if (subscription.getCursor() >= run.terminalSequence()) {
            closeLogically(subscription, true, SseTransportMetrics.Lifecycle.CAUGHT_UP);
            return;
        }
        // The events after the cursor are gone: ask the client to resynchronize before ending.
        if (eventRepository.findPage(subscription.getRun().runId(), subscription.getCursor(), 1).isEmpty()) {
            log.warn("Events after {} for run {} are no longer retained; closing subscription {}",
                    subscription.getCursor(), subscription.getRun().runId(), subscription.getSubscriptionId());
            sendResynchronize(subscription);
            closeLogically(subscription, true, SseTransportMetrics.Lifecycle.HISTORY_GONE);
        }
    }

    /**
     * Sends the one-shot resynchronize event. Best-effort: a failure is recorded and logged, and the caller
     * closes the subscription either way.
     */
    private void sendResynchronize(DurableSubscription subscription) {
        // When the slot is busy the frame is skipped, and the caller closes the subscription
        // regardless.
        if (!subscription.claimWrite()) {
            return;
        }
        var sentAt = System.nanoTime();
        subscription.markWriteStarted(sentAt);
        var outcome = "ok";
        try {
            subscription.getEmitter().send(SseEmitter.event()
                    .name(RESYNCHRONIZE_EVENT)
                    .data(Map.of("reason", "history-expired", "cursor", subscription.getCursor())));
        } catch (Exception e) {
            outcome = "failed";
            // The failure reason is recorded without closing here, because the caller closes next.
            metrics.recordLifecycle(writeFailureReason(e));
            logWriteFailure("resynchronize", subscription, e);
        } finally {
            metrics.recordWrite(SseTransportMetrics.Frame.CONTROL, outcome,
                    Duration.ofNanos(System.nanoTime() - sentAt));
            subscription.markWriteFinished();
            // Unlike the other writers this does not call drainTeardown; the caller's
            // closeLogically does, immediately afterwards.
            subscription.endWrite();
        }
    }

    /** Writes one event and advances the cursor. Returns {@code false} when the subscription must stop. */
    private boolean write(DurableSubscription subscription, SseEventRow event) {
        if (!subscription.claimWrite()) {
            return false;
        }
        var sentAt = System.nanoTime();
        subscription.markWriteStarted(sentAt);
        var outcome = "ok";
        try {
            subscription.getEmitter().send(SseEmitter.event()
                    .name(event.eventName())
                    .id(event.eventId())
                    .data(new SseWireData(event.wireData())));
            // The cursor advances only after the send returns, so a failed send leaves it at the
            // last delivered sequence, which is the value the durable close records.
            subscription.advanceTo(event.sequenceNo());
            return true;
        } catch (Exception e) {
            outcome = "failed";
            logWriteFailure(event.eventName(), subscription, e);
            // Closing here marks the subscription closed, which makes drainPages and drainLoop
            // stop.
            closeLogically(subscription, completeAfter(e), writeFailureReason(e));
            return false;
        } finally {
            metrics.recordWrite(SseTransportMetrics.Frame.BUSINESS, outcome,
                    Duration.ofNanos(System.nanoTime() - sentAt));
            subscription.markWriteFinished();
            subscription.endWrite();
            // Teardown that waited on this write can proceed now.
            drainTeardown();
        }
    }

    /**
     * Closes a subscription logically: the first close records the reason, forgets its indexes and queues it for
     * teardown. Response completion and the durable close run in teardown, not here. Admission is released once
     * nothing owns the response any more.
     */
    private void closeLogically(DurableSubscription subscription, boolean completeResponse, SseTransportMetrics.Lifecycle reason) {
        // markClosed returns true only for the first caller, so the reason is recorded, logged and
        // forgotten once however many paths close the subscription.
        boolean firstClose = subscription.markClosed();
        if (firstClose) {
            metrics.recordLifecycle(reason);
            logClosure(subscription, reason);
            // Leaving the maps first means no wake or sweep schedules the subscription again.
            forgetForOpen(subscription);
        }
        if (!completeResponse) {
            // Claiming completion here keeps teardown from completing the response.
            subscription.claimResponseCompletion();
        }
        if (firstClose) {
            // Only the first close queues teardown, so the backlog holds each subscription once.
            registerTeardown(subscription);
        }
        // While a write is still running the subscription is not quiescent, and this finds nothing
        // to submit; the write's own finally block calls drainTeardown again.
        drainTeardown();
        // Usually still refused at this point, because teardown has not yet attempted completion;
        // the teardown task retries afterwards.
        maybeReleaseAdmission(subscription);
    }

    private void registerTeardown(DurableSubscription subscription) {
        awaitingTeardown.put(subscription.getSubscriptionId(), subscription);
    }

    /**
     * Submits teardown for every awaiting subscription that is quiescent and not already claimed. Stops at the
     * first rejection; a later call retries.
     */
    private void drainTeardown() {
        // The backlog is trimmed before the scan, so dropped entries are not submitted.
        trimReleasedTombstones();
        for (var subscription : awaitingTeardown.values()) {
            // claimTeardown stops several threads calling drainTeardown from submitting the same
            // subscription twice.
            if (subscription.isQuiescent() && subscription.claimTeardown()) {
                try {
                    teardownPool.execute(() -> {
                        // Once teardown has run, admission may have become releasable.
                        try {
                            runTeardown(subscription);
                        } finally {
                            subscription.releaseTeardownClaim();
                            // Teardown may be what satisfies the last release condition, so
                            // release is attempted once the claim is returned.
                            maybeReleaseAdmission(subscription);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    // The pool is full; the subscription stays in the backlog for a later attempt.
                    subscription.releaseTeardownClaim();
                    metrics.recordLifecycle(SseTransportMetrics.Lifecycle.TEARDOWN_REJECTED);
                    log.debug("SSE teardown pool saturated; {} subscription(s) awaiting teardown",
                            awaitingTeardown.size());
                    // Entries not yet reached wait for the next write, close or heartbeat sweep to
                    // call drainTeardown.
                    return;
                }
            }
        }
    }

    private void runTeardown(DurableSubscription subscription) {
        // Complete the response unless completion was already claimed elsewhere.
        if (subscription.claimResponseCompletion()) {
            try {
                // Completing through MVC fires the completion callback registered in openReserved,
                // which reports the response as ended.
                subscription.getEmitter().complete();
            } catch (Exception e) {
                log.debug("Completing SSE emitter for subscription {} failed: {}",
                        subscription.getSubscriptionId(), e.getMessage());
            }
        }
        try {
            // The final cursor is stored with the close time.
            subscriptionRepository.close(subscription.getSubscriptionId(), OffsetDateTime.now(), subscription.getCursor());
            // Leave the backlog only once the close is recorded; a failure is retried on the next sweep.
            awaitingTeardown.remove(subscription.getSubscriptionId(), subscription);
        } catch (Exception e) {
            // The entry stays in awaitingTeardown, and since the claim is released in the task's
            // finally block, a later drainTeardown submits it again.
            metrics.recordLifecycle(SseTransportMetrics.Lifecycle.TOMBSTONE_FAILED);
            log.warn("Could not record the close of SSE subscription {}; retrying on the next sweep: {}",
                    subscription.getSubscriptionId(), e.getMessage());
        }
    }

    /**
     * When the teardown backlog is over its limit, drops entries whose admission is already released; lease
     * expiry reaps their rows.
     */
    private void trimReleasedTombstones() {
        // Example: with a limit of 100 and 103 entries, released entries are removed until the
        // size is back to 100; unreleased entries are never dropped, so the backlog can stay over
        // its limit.
        var limit = properties.getMaxTeardownBacklog();
        if (awaitingTeardown.size() <= limit) {
            return;
        }
        int droppable = 0;
        for (var subscription : awaitingTeardown.values()) {
            if (!subscription.getAdmissionReleased().get()) {
                continue;
            }
            droppable++;
            if (awaitingTeardown.size() <= limit) {
                // The backlog is back within its limit.
                break;
            }
            // remove with key and value removes only this same subscription, and only one caller
            // can succeed for each entry.
            if (awaitingTeardown.remove(subscription.getSubscriptionId(), subscription)) {
                metrics.recordLifecycle(SseTransportMetrics.Lifecycle.TEARDOWN_BACKLOG_FULL);
            }
        }
        if (droppable > 0) {
            log.warn("SSE teardown backlog over its limit of {}; dropped closing rows for released"
                    + " subscriptions, which lease expiry will reap", limit);
        }
    }

    /**
     * Returns the admission slot once the subscription is closed and quiescent, its response has ended and
     * completion was attempted.
     */
    private void maybeReleaseAdmission(DurableSubscription subscription) {
        // All four conditions must hold: no write running, no response MVC still owns, and
        // completion attempted, so the slot never frees while the emitter is still in use.
        if (!subscription.isClosed() || !subscription.isQuiescent()
                || !subscription.getResponseEnded().get()
                || !subscription.getResponseCompletionAttempted().get()) {
            return;
        }
        // Several paths reach here; only the one that claims the release frees the slot.
        if (subscription.claimAdmissionRelease()) {
            // Leaving occupied removes the subscription from the never-taken sweep and the
            // oldest-write gauge.
            occupied.remove(subscription.getSubscriptionId(), subscription);
            admitted.decrementAndGet();
        }
    }

    // A client disconnect is recorded as such; any other failure as a write failure.
    private static SseTransportMetrics.Lifecycle writeFailureReason(Exception failure) {
        // This reason is used both for the lifecycle metric and for the close.
        return isClientDisconnect(failure)
                ? SseTransportMetrics.Lifecycle.CLIENT_DISCONNECTED
                : SseTransportMetrics.Lifecycle.WRITE_FAILED;
    }

    private static boolean completeAfter(Exception failure) {
        // The response is completed after a failed write only when the failure is neither a client disconnect
        // nor an I/O error.
        return !isClientDisconnect(failure) && !(failure instanceof IOException);
    }

    /** Logs one line describing the closed subscription, its cursor, and how long it queued and wrote. */
    private void logClosure(DurableSubscription subscription, SseTransportMetrics.Lifecycle reason) {
        // Queue and write ages are truncated to milliseconds; 1,500,000 ns is logged as 1.
        var now = System.nanoTime();
        log.info("SSE subscription closed instance={} workspace={} run={} subscription={} reason={}"
                        + " cursor={} queuedForMs={} writeRunningForMs={}",
                instanceId, subscription.getRun().resource().workspaceId(), subscription.getRun().runId(),
                subscription.getSubscriptionId(), reason.name().toLowerCase(), subscription.getCursor(),
                TimeUnit.NANOSECONDS.toMillis(subscription.queuedFor(now)),
                TimeUnit.NANOSECONDS.toMillis(subscription.writeRunningFor(now)));
    }

    private void forgetForOpen(DurableSubscription subscription) {
        // Removing by key and value removes only this subscription object.
        subscriptions.remove(subscription.getSubscriptionId(), subscription);
        // Returning null from computeIfPresent deletes the run's entry when its last subscription
        // leaves, so the map does not keep empty sets.
        subscriptionsByRun.computeIfPresent(subscription.getRun().runId(), (runId, set) -> {
            set.remove(subscription.getSubscriptionId());
            return set.isEmpty() ? null : set;
        });
    }

    static String legacyFlowAlias(RunReference run) {
        // Joins the flow type and the resource id with a hyphen.
        return run.flowType() + "-" + run.resource().resourceId();
    }

    private OffsetDateTime leaseDeadline() {
        // Example: with a 90-second lease, each insert and each successful heartbeat renewal
        // pushes the deadline to 90 s from now.
        return OffsetDateTime.now().plusSeconds(properties.getSubscriptionLeaseSeconds());
    }

    private void logWriteFailure(String eventName, DurableSubscription subscription, Exception e) {
        // Disconnects are expected and logged at debug; every other failure is logged at warn with
        // its message.
        if (isClientDisconnect(e)) {
            log.debug("Client disconnected before '{}' reached subscription {}",
                    eventName, subscription.getSubscriptionId());
        } else {
            log.warn("Failed to write '{}' to subscription {}: {}",
                    eventName, subscription.getSubscriptionId(), e.getMessage());
        }
    }

    /**
     * Treats a failure as a client disconnect when its root cause message names one, or when any cause in the
     * chain is a container abort exception.
     */
    static boolean isClientDisconnect(Throwable t) {
        if (t == null) {
            return false;
        }
        // getRootCauseMessage includes the root exception's class name, and the matches below
        // ignore case.
        var rootMessage = ExceptionUtils.getRootCauseMessage(t);
        if (StringUtils.containsIgnoreCase(rootMessage, "Broken pipe")
                || StringUtils.containsIgnoreCase(rootMessage, "Connection reset")
                || StringUtils.containsIgnoreCase(rootMessage, "disconnected client")
                || StringUtils.containsIgnoreCase(rootMessage, "connection was aborted")) {
            return true;
        }
        // The chain is matched by class-name substring, so the container's exception classes are
        // not needed at compile time.
        for (var cause = t; cause != null; cause = cause.getCause()) {
            var name = cause.getClass().getName();
            if (name.contains("ClientAbortException") || name.contains("AsyncRequestNotUsableException")) {
                return true;
            }
        }
        return false;
    }
}
