/*
 * Resolves each feature flag to its stored override or its enum default, and tells listeners when
 * a resolved value changes. All reads go through one immutable snapshot of every flag. That
 * snapshot is rebuilt from the repository when it is older than the TTL, on the scheduled
 * reconcile, or right after a local write. Every rebuild runs under one lock and compares the old
 * set with the new one, so each change is reported once. Writes publish their change events on the
 * caller's thread, while changes found by a TTL re-read or reconcile are queued on a single
 * background thread.
 */
package com.calvitra.featureflag;

import com.calvitra.featureflag.dto.FeatureFlagDetailDto;
import com.calvitra.featureflag.dto.FeatureFlagSource;
import com.calvitra.featureflag.exception.FeatureFlagDisabledException;
import com.calvitra.featureflag.exception.UnknownFeatureFlagException;
import com.calvitra.featureflag.repository.FeatureFlagOverrideRecord;
import com.calvitra.featureflag.repository.FeatureFlagOverrideRepository;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Resolves feature flags at runtime.
 *
 * <p>A flag with an override resolves to the override's value; otherwise the enum's
 * {@link FeatureFlag#isDefaultEnabled() default} applies.</p>
 *
 * <p><b>Reads.</b> The whole flag set is held as one snapshot and re-read from the repository
 * once it is older than {@code vt.cache.admin-switch-ttl} (default 15 seconds).</p>
 *
 * <p><b>Change propagation.</b> A change made through {@link #setOverride} or
 * {@link #clearOverride} is visible on this instance at once and its
 * {@link FeatureFlagChangedEvent}s are published synchronously. Changes made elsewhere are
 * picked up on the next TTL expiry or {@code reconcile()} run, and their events are published
 * asynchronously.</p>
 *
 * <p><b>Failure handling.</b> A failed re-read keeps the last known values.</p>
 */
@Service
@RequiredArgsConstructor
@Slf4j
@DependsOn("flywayStartup")
public class FeatureFlagService {

    /**
     * Source of overrides: findAll supplies the stored set keyed by public name, and upsert and
     * delete change it.
     */
    private final FeatureFlagOverrideRepository overrideRepository;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * The initializer matches the property default and stays in effect when no property value is
     * injected.
     */
    @Value("${vt.cache.admin-switch-ttl:15s}")
    private Duration ttl = Duration.ofSeconds(15);

    /**
     * Read for every TTL check and snapshot timestamp; setClock can replace it.
     */
    private Clock clock = Clock.systemUTC();

    /**
     * Starts empty and stamped at the epoch, so the first read finds it expired and loads the real
     * set, and the empty previous set means that load reports no changes.
     */
    private final AtomicReference<Snapshot> snapshot =
            new AtomicReference<>(new Snapshot(Map.of(), Instant.EPOCH));
    // Guards reading and installing a new snapshot; change events are worked out and
    // published after it is released.
    private final Object refreshLock = new Object();
    // A single thread, so remote changes are announced in the order they were seen.
    private final ExecutorService remoteChangeNotifier = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "feature-flag-change-notifier");
        // A daemon thread does not keep the JVM running at shutdown.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Loads the flag set at startup and logs the resolved values.
     */
    @PostConstruct
    void init() {
        // Any events returned here are dropped, and none arise anyway because the previous set is
        // empty.
        reload();
        log.info("Resolved feature flags at startup: {}", getAllResolved());
    }

    @PreDestroy
    void shutdown() {
        // Interrupts the notifier and drops any announcements still queued.
        remoteChangeNotifier.shutdownNow();
    }

    // -------------------------------------------------------------------------
    // Reads
    // -------------------------------------------------------------------------

    /**
     * Returns whether {@code flag} resolves to on.
     *
     * @param flag the flag to check
     * @return the flag's resolved value
     */
    public boolean isEnabled(FeatureFlag flag) {
        // A detail is missing only while the snapshot is still empty, for instance when the first
        // re-read failed and the empty set was restamped; then every flag reads as off, even one
        // whose default is on.
        FeatureFlagDetailDto detail = current().get(flag.getPublicName());
        return detail != null && detail.isResolved();
    }

    /**
     * Guards an operation behind {@code flag}.
     *
     * @param flag the flag that must be on
     * @throws FeatureFlagDisabledException when {@code flag} resolves to off
     */
    public void requireEnabled(FeatureFlag flag) {
        if (!isEnabled(flag)) {
            throw new FeatureFlagDisabledException(flag);
        }
    }

    /**
     * Returns every {@link FeatureFlag}'s public name mapped to its resolved value.
     *
     * @return an immutable flag-name to resolved-value map
     */
    public Map<String, Boolean> getAllResolved() {
        Map<String, Boolean> resolved = new HashMap<>();
        // Reading through current() may trigger a TTL re-read first.
        current().forEach((name, detail) -> resolved.put(name, detail.isResolved()));
        return Map.copyOf(resolved);
    }

    /**
     * Returns the details of every flag, in declaration order.
     *
     * @return all known flags
     */
    public List<FeatureFlagDetailDto> listAll() {
        // One lookup against a single snapshot, so every entry comes from the same resolution.
        Map<String, FeatureFlagDetailDto> details = current();
        return Arrays.stream(FeatureFlag.values())
                .map(flag -> details.get(flag.getPublicName()))
                .toList();
    }

    // -------------------------------------------------------------------------
    // Writes
    // -------------------------------------------------------------------------

    /**
     * Records an override for the flag, reloads the flag set and publishes the resulting
     * change events.
     *
     * @param publicName the flag's public name
     * @param enabled the value to set
     * @param updatedBy who is making the change
     * @return the flag's new resolved state
     * @throws UnknownFeatureFlagException when {@code publicName} matches no flag
     */
    public FeatureFlagDetailDto setOverride(String publicName, boolean enabled, String updatedBy) {
        FeatureFlag flag = requireKnownFlag(publicName);
        // The override is stored before the reload, so a listener failure below reaches the caller
        // after the change is already saved.
        overrideRepository.upsert(flag.getPublicName(), enabled, updatedBy);
        // Events are published on the caller's thread and cover every flag that changed since the
        // last snapshot, including changes made elsewhere.
        reload().forEach(eventPublisher::publishEvent);
        // Reads the snapshot directly, which skips the TTL check that current() would run.
        return snapshot.get().details().get(flag.getPublicName());
    }

    /**
     * Removes the flag's override, so the flag reverts to its enum default.
     *
     * @param publicName the flag's public name
     * @return the flag's new resolved state, which is the default
     * @throws UnknownFeatureFlagException when {@code publicName} matches no flag
     */
    public FeatureFlagDetailDto clearOverride(String publicName) {
        FeatureFlag flag = requireKnownFlag(publicName);
        // Removing the override makes the next resolution fall back to the enum default.
        overrideRepository.delete(flag.getPublicName());
        reload().forEach(eventPublisher::publishEvent);
        return snapshot.get().details().get(flag.getPublicName());
    }

    // -------------------------------------------------------------------------
    // Reconciliation
    // -------------------------------------------------------------------------

    /**
     * Periodically re-reads the flags, so a change made elsewhere reaches this instance and is
     * announced, even when the TTL has not expired.
     */
    @Scheduled(
            fixedDelayString = "${vt.cache.admin-switch-reconcile-ms:#{15000}}",
            initialDelayString = "${vt.cache.admin-switch-reconcile-ms:#{15000}}")
    public void reconcile() {
        // Runs after a 15-second initial delay and then 15 seconds after each run ends, unless the
        // property sets another interval.
        reloadAnnouncingRemoteChanges();
    }

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------

    /**
     * Returns the current flag set, re-read first if its TTL has expired.
     */
    private Map<String, FeatureFlagDetailDto> current() {
        Snapshot cached = snapshot.get();
        // The reload happens once the age reaches the TTL: with a 15-second TTL, a snapshot read
        // 15 seconds after loading is reloaded, but one read after 14.9 seconds is not.
        if (Duration.between(cached.loadedAt(), clock.instant()).compareTo(ttl) >= 0) {
            reloadAnnouncingRemoteChanges();
        }
        // Reads the reference again, so the caller sees what the reload just installed.
        return snapshot.get().details();
    }

    /**
     * Reloads, announcing any flag whose resolved value changed, and keeping the last known
     * values should the re-read fail. Never throws a {@link RuntimeException}.
     */
    private void reloadAnnouncingRemoteChanges() {
        List<FeatureFlagChangedEvent> changes;
        try {
            changes = reload();
        } catch (RuntimeException ex) {
            // Keep the last known values but restamp them, so the next attempt waits a full TTL.
            synchronized (refreshLock) {
                // Done under the lock, so it cannot overwrite a snapshot that another reload
                // installs between the get and the set.
                snapshot.set(new Snapshot(snapshot.get().details(), clock.instant()));
            }
            log.warn("Could not re-read feature flags; keeping the last known values: {}", ex.getMessage());
            return;
        }
        // Announcements run after the lock is released, one at a time on the notifier thread, in
        // the order the changes were found.
        changes.forEach(change -> remoteChangeNotifier.execute(() -> announce(change)));
    }

    /**
     * Publishes a single flag change, logging a listener's failure instead of propagating it.
     */
    private void announce(FeatureFlagChangedEvent change) {
        try {
            // The try block keeps one listener's exception from stopping later announcements on
            // the notifier thread.
            eventPublisher.publishEvent(change);
        } catch (RuntimeException ex) {
            log.error("A listener failed handling the change of feature flag {}",
                    change.flag().getPublicName(), ex);
        }
    }

    /**
     * Re-reads the overrides and installs the newly resolved set as one snapshot.
     *
     * @return an event for each flag whose resolved value differs from the previous set.
     */
    private List<FeatureFlagChangedEvent> reload() {
        Map<String, FeatureFlagDetailDto> previous;
        Map<String, FeatureFlagDetailDto> next;
        // Reading the previous set and installing the next happen under one lock, so successive
        // reloads chain and each change is reported by exactly one of them.
        synchronized (refreshLock) {
            previous = snapshot.get().details();
            // If findAll throws, nothing is installed and the previous snapshot stays in place.
            next = resolveAll(overrideRepository.findAll());
            snapshot.set(new Snapshot(next, clock.instant()));
        }
        // The comparison runs outside the lock; both maps are immutable, so it needs no guard.
        return transitions(previous, next);
    }

    /**
     * Finds the flags whose resolved value changed from one resolution to the next.
     *
     * <p>Empty when there is no previous resolution to compare against, as on the first load.</p>
     */
    private static List<FeatureFlagChangedEvent> transitions(Map<String, FeatureFlagDetailDto> previous,
            Map<String, FeatureFlagDetailDto> next) {
        List<FeatureFlagChangedEvent> changes = new ArrayList<>();
        // An empty previous set also follows a failed first load, so the first successful load
        // after that reports nothing.
        if (previous.isEmpty()) {
            return changes;
        }
        for (FeatureFlag flag : FeatureFlag.values()) {
            FeatureFlagDetailDto before = previous.get(flag.getPublicName());
            FeatureFlagDetailDto after = next.get(flag.getPublicName());
            // Only a change in the resolved value counts; an override that sets a flag to its
            // default value produces no event.
            if (before != null && after != null && before.isResolved() != after.isResolved()) {
                changes.add(new FeatureFlagChangedEvent(flag, after.isResolved()));
            }
        }
        return changes;
    }

    private FeatureFlag requireKnownFlag(String publicName) {
        // Rejects names that match no enum constant before any repository call is made.
        return FeatureFlag.fromPublicName(publicName)
                .orElseThrow(() -> new UnknownFeatureFlagException(publicName));
    }

    /**
     * Resolves every known flag against the given overrides; overrides for names the enum
     * does not have are ignored.
     */
    private Map<String, FeatureFlagDetailDto> resolveAll(Map<String, FeatureFlagOverrideRecord> overrides) {
        Map<String, FeatureFlagDetailDto> resolved = new HashMap<>();
        for (FeatureFlag flag : FeatureFlag.values()) {
            // Missing overrides give null here, which selects the default branch; stored names
            // that are not enum constants are never looked up.
            resolved.put(flag.getPublicName(), resolveDetail(flag, overrides.get(flag.getPublicName())));
        }
        // The copy makes the snapshot's map immutable, so a reader can never see a half-built set.
        return Map.copyOf(resolved);
    }

    /**
     * An override wins when it exists; the enum supplies the default otherwise.
     */
    private FeatureFlagDetailDto resolveDetail(FeatureFlag flag, FeatureFlagOverrideRecord override) {
        if (override != null) {
            // An override resolves to its stored value and carries who changed it and when.
            return FeatureFlagDetailDto.builder()
                    .publicName(flag.getPublicName())
                    .defaultEnabled(flag.isDefaultEnabled())
                    .resolved(override.enabled())
                    .source(FeatureFlagSource.OVERRIDE)
                    .updatedAt(override.updatedAt())
                    .updatedBy(override.updatedBy())
                    .build();
        } else {
            // Without an override the flag resolves to its default, and the update fields are left
            // unset.
            return FeatureFlagDetailDto.builder()
                    .publicName(flag.getPublicName())
                    .defaultEnabled(flag.isDefaultEnabled())
                    .resolved(flag.isDefaultEnabled())
                    .source(FeatureFlagSource.DEFAULT)
                    .build();
        }
    }

    /**
     * Replaces the clock used for the TTL check.
     */
    void setClock(Clock clock) {
        // Package-private, so only code in this package can replace the clock used for TTL checks
        // and snapshot timestamps.
        this.clock = clock;
    }

    /**
     * The resolved flags by public name, with the time they were loaded.
     */
    private record Snapshot(Map<String, FeatureFlagDetailDto> details, Instant loadedAt) {
    }
}
