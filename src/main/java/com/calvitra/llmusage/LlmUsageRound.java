/*
 * Correlates the provider attempts of one chat call and turns each into a usage event. An
 * uncorrelated round reads responses into one implicit attempt and finalises as soon as complete,
 * fail or cancel is called. A correlated round is registered so transports can call
 * beginExecution, beginAttempt, recordResponse, markEnded and terminate. It finalises once closing
 * was requested and every execution and attempt is done, or when a scheduled deadline fires. All
 * mutable state is guarded by lock, and events, answer notices and cancellers are always run after
 * leaving it.
 */
package com.calvitra.llmusage;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.model.ChatResponse;

/**
 * Correlates the provider attempts of one call and emits one usage event per
 * attempt once the round settles.
 *
 * <p>A correlated round is registered by its {@code roundId} so transports
 * can open executions in it. The round closes once every execution has
 * terminated and every attempt has ended, or when its deadline expires;
 * where correlation was lost or ambiguous, the round reports it through
 * {@link LlmAccountingCoverage}.
 */
@Slf4j
public final class LlmUsageRound {

    /**
     * The random id also serves as the correlation header value.
     */
    private final UUID roundId = UUID.randomUUID();

    private final LlmCallAttribution attribution;
    private final LlmProviderIdentity provider;
    private final boolean streamed;
    private final Clock clock;
    private final LlmUsageEmitter emitter;
    private final LlmUsageRoundPolicy policy;

    /**
     * Guards every field below. Emitter and canceller code never runs while it is held.
     */
    private final Object lock = new Object();

    /**
     * Only executions and attempts that are not late are tracked. Together they decide
     * readyToFinalise, and finalise emits one event per tracked attempt.
     */
    private final List<LlmTransportExecution> executions = new ArrayList<>();
    private final List<LlmTransportAttempt> transportAttempts = new ArrayList<>();
    /**
     * Can change only from true to false, through abandonUnusedCorrelation. Once false, it never
     * becomes true again.
     */
    private boolean correlated;
    /**
     * Set only through correlateThroughBridge, and only when the round is correlated.
     */
    private boolean bridged;
    /**
     * One counter shared by transport, late and implicit attempts, so ordinals stay unique within
     * the round. The first is 1.
     */
    private int nextOrdinal = 1;

    /**
     * The last attempt that got a 2xx status. successfulResponses counts every such attempt, so
     * two successful retries give 2.
     */
    private LlmTransportAttempt responseOwner;
    private int successfulResponses;
    /**
     * Latched on first detection, so the ambiguous-response loss is recorded once.
     */
    private boolean ambiguousBinding;
    // Set once the transport reported its own observation; responses seen
    // by the round are then ignored.
    private boolean boundByTransport;
    /**
     * The implicit attempt. It is made in the constructor for uncorrelated rounds, or later when
     * correlation is dropped, a response has no owner, or the deadline finds nothing. In a
     * correlated round its presence makes coverage INCOMPLETE.
     */
    private LlmProviderAttempt observedAttempt;

    /**
     * Null until the first close request. The first outcome wins.
     */
    private LlmCallOutcome closingOutcome;
    private boolean finalised;
    private ScheduledFuture<?> deadline;
    /**
     * True while the scheduled deadline is the short undispatched grace rather than the full
     * closing deadline.
     */
    private boolean waitingForDispatch;

    private LlmUsageRound(LlmCallAttribution attribution, LlmProviderIdentity provider,
            boolean streamed, Clock clock, LlmUsageEmitter emitter,
            LlmUsageRoundPolicy policy, boolean correlated) {
        if (attribution == null || provider == null || clock == null || emitter == null
                || policy == null) {
            throw new IllegalArgumentException(
                "attribution, provider, clock, emitter and policy are required");
        }
        this.attribution = attribution;
        this.provider = provider;
        this.streamed = streamed;
        this.clock = clock;
        this.emitter = emitter;
        this.policy = policy;
        this.correlated = correlated;
        // No transport will open attempts for an uncorrelated round, so its implicit attempt is
        // created at once and takes ordinal 1.
        if (!correlated) {
            this.observedAttempt = nextAttempt();
        }
    }

    /**
     * Opens an uncorrelated round with the default policy; usage is read
     * into one implicit attempt.
     */
    public static LlmUsageRound open(LlmCallAttribution attribution, LlmProviderIdentity provider,
            boolean streamed, Clock clock, LlmUsageEmitter emitter) {
        // For an uncorrelated round readyToFinalise is always true, so the policy's timings never
        // come into play.
        return new LlmUsageRound(attribution, provider, streamed, clock, emitter,
            LlmUsageRoundPolicy.DEFAULT, false);
    }

    /**
     * Opens a correlated round and registers it for the transport layer.
     */
    public static LlmUsageRound openCorrelated(LlmCallAttribution attribution,
            LlmProviderIdentity provider, boolean streamed, Clock clock, LlmUsageEmitter emitter,
            LlmUsageRoundPolicy policy) {
        LlmUsageRound round =
            new LlmUsageRound(attribution, provider, streamed, clock, emitter, policy, true);
        // Registered before it is returned, so a transport can find it as soon as the header is on
        // the wire.
        LlmUsageRounds.register(round);
        return round;
    }

    public UUID roundId() {
        return roundId;
    }

    public boolean isCorrelated() {
        synchronized (lock) {
            return correlated;
        }
    }

    LlmProviderIdentity provider() {
        return provider;
    }

    /**
     * Marks the round as served by the transport bridge: a bridged round
     * without any execution drops its correlation when it is observed or
     * closed.
     */
    void correlateThroughBridge() {
        synchronized (lock) {
            // Copies correlated, so an uncorrelated round is never marked bridged.
            bridged = correlated;
        }
    }

    /** The header value that carries the round onto the wire. */
    public String correlationHeader() {
        return roundId.toString();
    }

    /**
     * Releases the correlation of a round that opened no execution.
     */
    public void abandonCorrelation() {
        synchronized (lock) {
            abandonUnusedCorrelation();
        }
    }

    private void abandonUnusedCorrelation() {
        // Dropping correlation is refused once any execution exists, because attempts may already
        // be bound to it.
        if (!correlated || !executions.isEmpty()) {
            return;
        }
        correlated = false;
        // Released from the registry and given an implicit attempt, so later responses are still
        // accounted. The coverage then becomes UNAVAILABLE.
        LlmUsageRounds.release(this);
        if (observedAttempt == null) {
            observedAttempt = nextAttempt();
        }
    }

    private void abandonUnusedBridge() {
        // Called from observe and requestClose. A bridged round that reaches a response or a close
        // with no execution was never picked up by a transport.
        if (bridged) {
            abandonUnusedCorrelation();
        }
    }

    public LlmTransportExecution beginExecution() {
        synchronized (lock) {
            if (finalised || !correlated) {
                // The execution is created with the flag true and is not added to executions, so
                // it never holds the round open.
                return new LlmTransportExecution(this, true);
            }
            LlmTransportExecution execution = new LlmTransportExecution(this, false);
            executions.add(execution);
            // The short grace for undispatched work gives way to the full
            // closing deadline once an execution has started.
            if (waitingForDispatch) {
                waitingForDispatch = false;
                // The deadline is not null here, because requestClose sets waitingForDispatch only
                // together with scheduling it.
                deadline.cancel(false);
                deadline = LlmUsageRounds.schedule(this::closeAtDeadline, policy.closingDeadline());
            }
            return execution;
        }
    }

    /**
     * Reads a response into the attempt that owns it: the last attempt with
     * a successful status, else the implicit attempt. More than one
     * successful response marks the binding as ambiguous.
     */
    public void observe(ChatResponse response) {
        try {
            synchronized (lock) {
                if (finalised || response == null) {
                    return;
                }
                // This runs before the boundByTransport check, so an unused bridge is dropped even
                // when the response is then ignored.
                abandonUnusedBridge();
                if (boundByTransport) {
                    return;
                }
                // For example, two attempts with status 200 mark the binding ambiguous. The
                // response still goes to the later one.
                if (successfulResponses > 1 && !ambiguousBinding) {
                    ambiguousBinding = true;
                    LlmUsageRounds.recordLoss("ambiguous-response");
                }
                LlmProviderAttempt owner = attemptOwningResponses();
                owner.observe(response);
            }
        } catch (RuntimeException e) {
            // Observation must never cost the answer.
            log.warn("Ignored an unreadable usage reading in round {}: {}",
                roundId, e.getMessage());
        }
    }

    /** Closes the round as answered. */
    public void complete() {
        requestClose(LlmCallOutcome.OK);
    }

    /** Closes the round as failed. */
    public void fail() {
        requestClose(LlmCallOutcome.ERROR);
    }

    /**
     * Closes the round as cancelled and runs the cancellers of every
     * execution that has not terminated.
     */
    public void cancel() {
        // Closing comes first, so a canceller registered through onCancel from now on runs at once
        // instead of being stored.
        requestClose(LlmCallOutcome.CANCELLED);
        List<Runnable> cancellers;
        synchronized (lock) {
            // Cancellers are collected under the lock and run after it is released, so a canceller
            // that calls back into the round cannot deadlock.
            cancellers = executions.stream()
                .filter(e -> !e.isTerminated())
                .flatMap(e -> e.takeCancellers().stream())
                .toList();
        }
        cancellers.forEach(this::runCanceller);
    }

    void onCancel(LlmTransportExecution execution, Runnable canceller) {
        synchronized (lock) {
            // This check uses the same lock as the collecting step in cancel. A canceller is
            // therefore stored before cancel collects it, or it sees CANCELLED and runs here.
            if (closingOutcome != LlmCallOutcome.CANCELLED) {
                execution.addCanceller(canceller);
                return;
            }
        }
        // The round was already cancelled, so the canceller runs at once.
        runCanceller(canceller);
    }

    private void runCanceller(Runnable canceller) {
        try {
            canceller.run();
        } catch (RuntimeException e) {
            log.warn("Could not cancel the provider call of round {}: {}",
                roundId, e.getMessage());
        }
    }

    LlmTransportAttempt beginAttempt(LlmTransportExecution execution) {
        synchronized (lock) {
            // A late attempt still takes an ordinal but is not tracked, so it never delays
            // finalising. markEnded emits it alone with INCOMPLETE coverage.
            boolean late = execution.isLate() || finalised;
            if (late) {
                LlmUsageRounds.recordLoss("late-attempt");
            }
            LlmTransportAttempt attempt =
                new LlmTransportAttempt(this, execution, nextAttempt(), late);
            if (!late) {
                transportAttempts.add(attempt);
            }
            return attempt;
        }
    }

    void recordResponse(LlmTransportAttempt attempt, int status) {
        synchronized (lock) {
            // The status is stored even for late attempts or after finalising, because lateOutcome
            // reads it.
            attempt.status(status);
            if (finalised || attempt.isLate()) {
                return;
            }
            // Only a status from 200 to 299 counts as successful.
            if (status < 200 || status >= 300) {
                return;
            }
            successfulResponses++;
            responseOwner = attempt;
        }
    }

    void noteTransportObservation() {
        synchronized (lock) {
            // From now on observe ignores responses, because the transport supplied its own
            // reading.
            boundByTransport = true;
        }
    }

    void markCancelled(LlmTransportAttempt attempt) {
        synchronized (lock) {
            attempt.cancel();
        }
    }

    void markEnded(LlmTransportAttempt attempt) {
        Optional<LlmUsageEvent> lateEvent = Optional.empty();
        List<LlmUsageEvent> events = List.of();
        synchronized (lock) {
            attempt.end();
            if (attempt.isLate()) {
                // A late attempt is finished on its own as soon as it ends, since no finalise will
                // include it.
                lateEvent = attempt.attempt().finish(
                    lateOutcome(attempt), LlmAccountingCoverage.INCOMPLETE);
            } else if (!finalised && closingOutcome != null && readyToFinalise()) {
                events = finalise(false);
            }
        }
        lateEvent.ifPresent(this::emit);
        events.forEach(this::emit);
    }

    void terminate(LlmTransportExecution execution) {
        List<LlmUsageEvent> events = List.of();
        synchronized (lock) {
            execution.markTerminated();
            // A late execution never triggers finalising, because it was never tracked.
            if (!finalised && !execution.isLate() && closingOutcome != null && readyToFinalise()) {
                events = finalise(false);
            }
        }
        events.forEach(this::emit);
    }

    private void requestClose(LlmCallOutcome outcome) {
        List<LlmUsageEvent> events = List.of();
        NormalizedUsage answer;
        synchronized (lock) {
            // A second close request is ignored, so calling fail after complete keeps OK.
            if (finalised || closingOutcome != null) {
                return;
            }
            closingOutcome = outcome;
            // Dropping an unused bridge first makes the round uncorrelated, and then
            // readyToFinalise returns true at once.
            abandonUnusedBridge();
            // Read before finalising, while still under the lock.
            answer = answerSoFar();
            if (readyToFinalise()) {
                events = finalise(false);
            } else {
                // With no execution yet, the wait is the undispatched grace (5 seconds by
                // default). Otherwise it is the closing deadline (2 minutes by default).
                waitingForDispatch = executions.isEmpty();
                Duration wait = waitingForDispatch
                        ? policy.undispatchedGrace() : policy.closingDeadline();
                deadline = LlmUsageRounds.schedule(this::closeAtDeadline, wait);
            }
        }
        // The answer's usage is reported before the events, and only if a response had been
        // received.
        if (answer != null) {
            notifyAnswer(answer);
        }
        events.forEach(this::emit);
    }

    /**
     * The answering attempt's usage so far, or {@code null} when it has not
     * received a response.
     */
    private NormalizedUsage answerSoFar() {
        LlmProviderAttempt answering =
            responseOwner != null ? responseOwner.attempt() : observedAttempt;
        if (answering != null && answering.responseReceived()) {
            return answering.reportedSoFar();
        }
        return null;
    }

    private void closeAtDeadline() {
        List<LlmUsageEvent> events;
        synchronized (lock) {
            if (finalised) {
                return;
            }
            // If the round saw nothing at all, an implicit attempt is created so the deadline
            // still yields an event.
            if (transportAttempts.isEmpty() && observedAttempt == null) {
                LlmUsageRounds.recordLoss("no-attempt-seen");
                observedAttempt = nextAttempt();
            }
            events = finalise(true);
        }
        events.forEach(this::emit);
    }

    private boolean readyToFinalise() {
        if (!correlated) {
            return true;
        }
        // A correlated round with no execution is ready only once an implicit attempt exists.
        // Otherwise it waits for dispatch or the grace deadline.
        if (executions.isEmpty()) {
            return observedAttempt != null;
        }
        return executions.stream().allMatch(LlmTransportExecution::isTerminated)
            && transportAttempts.stream().allMatch(LlmTransportAttempt::isEnded);
    }

    private LlmProviderAttempt attemptOwningResponses() {
        if (responseOwner != null) {
            return responseOwner.attempt();
        }
        if (observedAttempt == null) {
            // A response with no 2xx owner and no implicit attempt means correlation was lost, so
            // one implicit attempt is created and reused for later responses.
            LlmUsageRounds.recordLoss("response-without-attempt");
            observedAttempt = nextAttempt();
        }
        return observedAttempt;
    }

    private LlmProviderAttempt nextAttempt() {
        return LlmProviderAttempt.beginInRound(
            roundId, nextOrdinal++, attribution, provider, streamed, clock);
    }

    private List<LlmUsageEvent> finalise(boolean deadlineExpired) {
        // Set first, so every later entry point sees the round as closed.
        finalised = true;
        if (deadline != null) {
            deadline.cancel(false);
        }
        if (correlated) {
            // Retired with the closing deadline rather than released, so transports still looking
            // it up find it settled.
            LlmUsageRounds.retire(this, policy.closingDeadline());
        }
        boolean executionUnfinished = executions.stream().anyMatch(e -> !e.isTerminated())
            || transportAttempts.stream().anyMatch(a -> !a.isEnded());
        if (deadlineExpired && executionUnfinished) {
            LlmUsageRounds.recordLoss("closing-deadline");
        }
        // One coverage value is computed and applied to every event of the round.
        LlmAccountingCoverage coverage = coverage(deadlineExpired);
        List<LlmUsageEvent> events = new ArrayList<>();
        for (LlmTransportAttempt transportAttempt : transportAttempts) {
            LlmProviderAttempt attempt = transportAttempt.attempt();
            LlmCallOutcome outcome = outcomeOf(transportAttempt);
            if (transportAttempt.isEnded()) {
                if (attempt.knownNeverSent()) {
                    LlmUsageRounds.recordNotSent();
                }
                attempt.finish(outcome, coverage).ifPresent(events::add);
            } else {
                // An attempt that has not ended yet is finished through finishUnsettled.
                attempt.finishUnsettled(outcome, coverage).ifPresent(events::add);
            }
        }
        if (observedAttempt != null) {
            // The implicit attempt always carries the round's own closing outcome.
            observedAttempt.finish(closingOutcome, coverage).ifPresent(events::add);
        }
        return events;
    }

    private LlmAccountingCoverage coverage(boolean deadlineExpired) {
        if (!correlated) {
            return LlmAccountingCoverage.UNAVAILABLE;
        }
        // For example, a correlated round whose tracked attempts all ended, with one 2xx response,
        // no implicit attempt and no expired deadline, gets COMPLETE. Adding an implicit attempt
        // makes it INCOMPLETE.
        return deadlineExpired || observedAttempt != null || ambiguousBinding
            ? LlmAccountingCoverage.INCOMPLETE : LlmAccountingCoverage.COMPLETE;
    }

    private LlmCallOutcome outcomeOf(LlmTransportAttempt transportAttempt) {
        // For example, with a 500 on the first attempt and a 200 on the retry, the retry gets the
        // closing outcome and the first attempt gets ERROR.
        if (transportAttempt == responseOwner) {
            return closingOutcome;
        }
        // An attempt still running when the round was cancelled counts as
        // cancelled with the round.
        boolean cutShort = closingOutcome == LlmCallOutcome.CANCELLED
            && !transportAttempt.isEnded();
        if (transportAttempt.isCancelled() || cutShort) {
            return LlmCallOutcome.CANCELLED;
        }
        return LlmCallOutcome.ERROR;
    }

    private static LlmCallOutcome lateOutcome(LlmTransportAttempt attempt) {
        if (attempt.isCancelled()) {
            return LlmCallOutcome.CANCELLED;
        }
        // A late attempt has no round outcome, so its own status decides: 2xx gives OK, and any
        // other status gives ERROR.
        return attempt.status() >= 200 && attempt.status() < 300
            ? LlmCallOutcome.OK : LlmCallOutcome.ERROR;
    }

    private void notifyAnswer(NormalizedUsage answer) {
        // Emitter failures are logged and not thrown, so the thread that closed the round is not
        // interrupted.
        try {
            emitter.answered(answer);
        } catch (RuntimeException e) {
            log.warn("The answer of round {} was not reported: {}", roundId, e.getMessage());
        }
    }

    private void emit(LlmUsageEvent event) {
        try {
            emitter.emit(event);
        } catch (RuntimeException e) {
            log.warn("Usage event {} of round {} was not recorded: {}",
                event.eventId(), roundId, e.getMessage());
        }
    }
}
