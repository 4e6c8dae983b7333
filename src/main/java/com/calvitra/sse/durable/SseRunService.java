/*
 * Durable SSE runs: starting (or finding again) the run of one flow, resource and attempt, loading
 * runs and their journaled events, deciding whether a user is in a run's audience, and dropping
 * what has outlived its retention. A run's events go when events_expire_at passes, the run itself
 * (its snapshot) when snapshot_expires_at passes; the sweep runs every sse.cleanup-interval and
 * takes at most sse.retention-batch-size runs per pass.
 */
package com.calvitra.sse.durable;

import com.calvitra.sse.api.RunReference;
import com.calvitra.sse.config.SseConfigurationProperties;
import com.calvitra.sse.repository.SseEventRepository;
import com.calvitra.sse.repository.SseRunRepository;
import com.calvitra.sse.security.AuthorizedAudience;
import com.calvitra.sse.security.ResourceReference;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class SseRunService {

    private final SseRunRepository runRepository;
    private final SseEventRepository eventRepository;
    private final SseConfigurationProperties properties;

    /**
     * Starts the run for the flow, resource and attempt, or returns the one already started for
     * them (a repeated start is idempotent). A USERS audience is recorded with the run.
     */
    @Transactional
    public RunReference start(String flowType, ResourceReference resource, String attemptKey,
                              AuthorizedAudience audience) {
        runRepository.insertIfAbsent(UUID.randomUUID(), flowType, resource, attemptKey, audience.mode());
        SseRunRow row = runRepository.findByIdentity(flowType, resource, attemptKey)
                .orElseThrow(() -> new IllegalStateException("SSE run for " + flowType + " was not stored"));
        if (audience.mode() == AuthorizedAudience.Mode.USERS) {
            runRepository.insertAudience(row.runId(), audience.users());
        }
        return row.toReference();
    }

    public Optional<RunReference> find(String flowType, ResourceReference resource, String attemptKey) {
        return runRepository.findByIdentity(flowType, resource, attemptKey).map(SseRunRow::toReference);
    }

    public Optional<RunReference> findLatest(String flowType, ResourceReference resource) {
        return runRepository.findLatestByResource(flowType, resource).map(SseRunRow::toReference);
    }

    /** The latest run of the flow for a resource type and id, in whichever workspace. */
    public Optional<SseRunRow> findLatestByResourceId(String flowType, String resourceType, String resourceId) {
        return runRepository.findLatestByResourceId(flowType, resourceType, resourceId);
    }

    /** The run an event belongs to, whatever its flow. */
    public Optional<SseRunRow> findRunOfEvent(String eventId) {
        if (eventId == null || eventId.isBlank()) {
            return Optional.empty();
        }
        return eventRepository.findByEventId(eventId).flatMap(event -> runRepository.findById(event.runId()));
    }

    public Optional<SseRunRow> load(UUID runId) {
        return runId == null ? Optional.empty() : runRepository.findById(runId);
    }

    /** Resource readers admit anyone the access policy let through; a USERS run only its listed users. */
    public boolean admits(SseRunRow row, String username) {
        if (row.audienceMode() == AuthorizedAudience.Mode.RESOURCE_READERS) {
            return true;
        }
        return username != null && runRepository.findAudience(row.runId()).contains(username);
    }

    /** At most limit events after the given sequence, in order. */
    public List<SseEventRow> events(UUID runId, long afterSequence, int limit) {
        return eventRepository.findPage(runId, afterSequence, limit);
    }

    @Scheduled(fixedDelayString = "${sse.cleanup-interval:60000}")
    @Transactional
    public void removeExpired() {
        OffsetDateTime now = OffsetDateTime.now();
        int batch = properties.getRetentionBatchSize();
        List<UUID> expiredEvents = runRepository.findRunsWithExpiredEvents(now, batch);
        expiredEvents.forEach(eventRepository::deleteByRunId);
        List<UUID> expiredRuns = runRepository.findRunsWithExpiredSnapshots(now, batch);
        expiredRuns.forEach(runId -> {
            eventRepository.deleteByRunId(runId);
            runRepository.delete(runId);
        });
        if (!expiredEvents.isEmpty() || !expiredRuns.isEmpty()) {
            log.debug("SSE retention: dropped the events of {} run(s) and {} run(s)", expiredEvents.size(),
                    expiredRuns.size());
        }
    }
}
