/*
 * Appends events to a durable run's journal. Under the run's row lock it gives the event the next
 * sequence and an id ("<runId>-<sequence>"), stores it and advances the run; a terminal event also
 * ends the run and sets its retention deadlines from the flow's DurablePolicy. An idempotency key
 * already used on the run returns the first event's receipt (created false) when the event is the
 * same, and is refused when it differs. Nothing more can be published on a terminal run. Local
 * subscribers are woken once the transaction commits.
 */
package com.calvitra.sse.durable;

import com.calvitra.notification.fanout.AfterCommit;
import com.calvitra.sse.api.DurablePolicy;
import com.calvitra.sse.api.PublishReceipt;
import com.calvitra.sse.api.RunReference;
import com.calvitra.sse.api.RunState;
import com.calvitra.sse.codec.EncodedEvent;
import com.calvitra.sse.config.SseConfigurationProperties;
import com.calvitra.sse.dispatch.RunWakeListener;
import com.calvitra.sse.exception.IdempotencyConflictException;
import com.calvitra.sse.exception.RunAlreadyTerminalException;
import com.calvitra.sse.exception.UnknownRunException;
import com.calvitra.sse.repository.SseEventRepository;
import com.calvitra.sse.repository.SseRunRepository;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class SseJournalService {

    private final SseRunRepository runRepository;
    private final SseEventRepository eventRepository;
    private final RunWakeListener wakeListener;
    private final SseConfigurationProperties properties;

    /** Publishes the event; terminalState is null for an ordinary event. */
    @Transactional
    public PublishReceipt publish(RunReference run, EncodedEvent event, String idempotencyKey, RunState terminalState,
                                  DurablePolicy policy) {
        UUID runId = run.runId();
        SseRunRow row = runRepository.lockForUpdate(runId)
                .orElseThrow(() -> new UnknownRunException("No SSE run " + runId));
        if (idempotencyKey != null) {
            Optional<SseEventRow> existing = eventRepository.findByIdempotencyKey(runId, idempotencyKey);
            if (existing.isPresent()) {
                return repeated(existing.get(), event, idempotencyKey, terminalState);
            }
        }
        if (row.state().isTerminal()) {
            throw new RunAlreadyTerminalException("SSE run " + runId + " has already ended as " + row.state());
        }
        int size = event.wireData().getBytes(StandardCharsets.UTF_8).length;
        if (size > properties.getMaxEventBytes()) {
            throw new IllegalArgumentException("SSE event of " + size + " bytes exceeds the limit of "
                    + properties.getMaxEventBytes());
        }

        long sequence = (row.lastSequence() == null ? 0L : row.lastSequence()) + 1;
        String eventId = runId + "-" + sequence;
        eventRepository.insert(new SseEventRow(runId, sequence, eventId, event.eventName(), event.schemaVersion(),
                event.payloadJson(), event.wireData(), idempotencyKey, terminalState, null));
        if (terminalState != null) {
            OffsetDateTime now = OffsetDateTime.now();
            runRepository.markTerminal(runId, terminalState, sequence, eventId, event.eventName(),
                    event.schemaVersion(), event.payloadJson(), event.wireData(), now,
                    now.plus(policy.eventRetention()), now.plus(policy.snapshotRetention()));
        } else {
            runRepository.updateLastSequence(runId, sequence);
        }
        AfterCommit.run(() -> wakeListener.onRunAdvanced(runId));
        return new PublishReceipt(runId, sequence, eventId, true);
    }

    private static PublishReceipt repeated(SseEventRow existing, EncodedEvent event, String idempotencyKey,
                                           RunState terminalState) {
        boolean same = existing.eventName().equals(event.eventName())
                && Objects.equals(existing.wireData(), event.wireData())
                && existing.terminalState() == terminalState;
        if (!same) {
            throw new IdempotencyConflictException(idempotencyKey);
        }
        return new PublishReceipt(existing.runId(), existing.sequenceNo(), existing.eventId(), false);
    }
}
