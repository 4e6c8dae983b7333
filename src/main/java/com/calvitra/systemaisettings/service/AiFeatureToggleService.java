/*
 * Keeps the AI on/off switches as an immutable string-to-boolean snapshot that every reader takes
 * through current(), which re-reads the whole table from the repository once the snapshot's age
 * reaches the TTL. Writers upsert one row and then refresh the snapshot, right away or after the
 * surrounding transaction commits, so this instance sees its own writes at once. Each reader picks
 * its own fallback for an absent row: ON, a property default, a mode-dependent default, or empty.
 * The folding writer locks the table and rewrites several rows in one transaction before the cache
 * is refreshed.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmConfigModeService;
import com.calvitra.systemaisettings.config.AnalysisSwitchDefaultProperties;
import com.calvitra.systemaisettings.config.ImageGenerationProviderProperties;
import com.calvitra.systemaisettings.config.VisiEverywhereProviderProperties;
import com.calvitra.systemaisettings.dto.AiFeatureStateDto;
import com.calvitra.systemaisettings.model.AiFeature;
import com.calvitra.systemaisettings.repository.SystemAiFeatureToggleRepository;

import jakarta.annotation.PostConstruct;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The single point for reading and writing the runtime AI on/off switches.
 *
 * <h3>One structure, one storage, one API</h3>
 *
 * <p>Every switch is one row keyed by its {@link AiFeature} key: the question-answering chat
 * ({@code VISI_CHAT}), VisiEverywhere ({@code VISI_EVERYWHERE}), image generation
 * ({@code IMAGE_GENERATION}), chat streaming ({@code VISI_CHAT_STREAMING}), the analysis override
 * ({@code ANALYSIS}) and the two analyses ({@code PROPOSAL_OUTLINE}, {@code TECHNICAL_ALIGNMENT}).
 * Reads for a launch surface go through {@link #isFeatureOn(LlmFeature)}.
 *
 * <h3>Caching</h3>
 *
 * <p>The switch values are kept in memory and re-read from the database once {@link #ttl} has
 * elapsed, so a switch flipped by another application instance is seen within the TTL. The TTL
 * is taken from {@code vt.cache.admin-switch-ttl}. If the database cannot be read during a
 * refresh, the last known switch values are kept.
 */
@Service
@DependsOn("flywayStartup")
@RequiredArgsConstructor
@Slf4j
public class AiFeatureToggleService {

    /** The analyses whose switches are written together when the analysis override is folded. */
    private static final List<LlmFeature> ANALYSIS_FEATURES =
            List.of(LlmFeature.PROPOSAL_OUTLINE, LlmFeature.TECHNICAL_ALIGNMENT);

    /**
     * The source of truth: findAll supplies the whole key-to-boolean map that each refresh stores,
     * and upsert writes one row.
     */
    private final SystemAiFeatureToggleRepository repository;
    private final ImageGenerationProviderProperties imageGenerationProperties;
    private final VisiEverywhereProviderProperties visiEverywhereProperties;
    private final AnalysisSwitchDefaultProperties analysisSwitchDefaults;
    private final LlmConfigModeService llmConfigModeService;

    /** How long the switch values are kept in memory before they are re-read. */
    @Value("${vt.cache.admin-switch-ttl:15s}")
    private Duration ttl = Duration.ofSeconds(15);

    /**
     * Not final so setClock can replace it; the same clock stamps loadedAt and measures the TTL,
     * so both must come from one clock.
     */
    private Clock clock = Clock.systemUTC();
    /**
     * Stamped at EPOCH so that any reading of this empty starting snapshot counts as stale and
     * triggers a refresh.
     */
    private final AtomicReference<Snapshot> snapshot = new AtomicReference<>(new Snapshot(Map.of(), Instant.EPOCH));
    /**
     * Serialises every replacement of the snapshot; readers never take it and read the
     * AtomicReference without blocking.
     */
    private final Object refreshLock = new Object();

    /** One reading of the switch values and the moment it was taken. */
    private record Snapshot(Map<String, Boolean> values, Instant loadedAt) {}

    /**
     * Reads the switch table into the cache at startup, so the startup log shows which values are
     * in effect and a first request already runs off the in-memory map.
     */
    @PostConstruct
    void init() {
        // Uses the plain refresh, not the last-known-values variant, so a database failure here
        // propagates out of init instead of starting with an empty map.
        refresh();
        log.info("Resolved AI feature toggles at startup: {}", snapshot.get().values());
    }

    // ── Feature-specific readers ────────────────────────────────────────────────────────────

    /** Whether VisiChat is enabled; an absent row reads as ON. */
    public boolean isVisiChatEnabled() {
        return isOn(AiFeature.VISI_CHAT);
    }

    /**
     * Whether VisiEverywhere is enabled. An absent row falls back to the configured property
     * default, not to "ON".
     */
    public boolean isVisiEverywhereEnabled() {
        // A stored row always wins; the property default applies only when the key is missing from
        // the snapshot.
        return current().getOrDefault(AiFeature.VISI_EVERYWHERE.getKey(), visiEverywhereProperties.isDefaultEnabled());
    }

    /**
     * Whether image generation is enabled. An absent row falls back to the configured property
     * default, not to "ON".
     */
    public boolean isImageGenerationEnabled() {
        return current().getOrDefault(AiFeature.IMAGE_GENERATION.getKey(), imageGenerationProperties.isDefaultEnabled());
    }

    // ── The analysis enablement override as a plain on/off ────────────────────────────────────

    /** Raw {@link AiFeature#ANALYSIS} switch; an absent row reads as ON. */
    public boolean isAnalysisToggleOn() {
        return isOn(AiFeature.ANALYSIS);
    }

    // ── Writers ────────────────────────────────────────────────────────────────────────────────

    /** Flips the VisiChat on/off switch. */
    public void setVisiChatEnabled(boolean enabled, String updatedByEmail) {
        write(AiFeature.VISI_CHAT, enabled, updatedByEmail);
    }

    /** Flips the analysis enablement override. Moves no other key. */
    public void setAnalysisAiEnabled(boolean enabled, String updatedByEmail) {
        write(AiFeature.ANALYSIS, enabled, updatedByEmail);
    }

    /** Flips the VisiEverywhere enablement switch. */
    public void setVisiEverywhereEnabled(boolean enabled, String updatedByEmail) {
        write(AiFeature.VISI_EVERYWHERE, enabled, updatedByEmail);
    }

    /** Flips the image-generation switch. */
    public void setImageGenerationEnabled(boolean enabled, String updatedByEmail) {
        write(AiFeature.IMAGE_GENERATION, enabled, updatedByEmail);
    }

    /** The stored state row for a feature, if any. */
    public Optional<AiFeatureStateDto> findState(AiFeature feature) {
        // Goes straight to the repository and bypasses the cache, so it can show a row that the
        // cached values do not yet reflect.
        return repository.findState(feature.getKey());
    }

    // ── Unified launch-surface enablement ─────────────────────────────────────────────────────

    /**
     * Whether the given launch surface is enabled.
     *
     * <p>VisiChat reads ON when no row exists, VisiEverywhere and image generation fall back to
     * their property defaults, and the analyses fall back to {@link #isOnWhenNeverSwitched}.
     */
    public boolean isFeatureOn(LlmFeature feature) {
        // A switch expression over the enum with no default, so adding an LlmFeature constant
        // fails compilation here and in analysisKeyOf until it is handled.
        return switch (feature) {
            case VISI_CHAT -> isVisiChatEnabled();
            case VISI_EVERYWHERE -> isVisiEverywhereEnabled();
            case IMAGE_GENERATION -> isImageGenerationEnabled();
            // Reads only the per-analysis row; the ANALYSIS override is not consulted on this path
            // and is exposed separately through isAnalysisToggleOn.
            case PROPOSAL_OUTLINE, TECHNICAL_ALIGNMENT -> current().getOrDefault(
                    analysisKeyOf(feature).getKey(), isOnWhenNeverSwitched(feature));
        };
    }

    /**
     * The value of an analysis switch that has no stored row: ON outside GOV mode, otherwise the
     * configured default for that analysis.
     */
    private boolean isOnWhenNeverSwitched(LlmFeature analysisFeature) {
        // Outside GOV mode this is true whatever the property says; in GOV mode, with
        // PROPOSAL_OUTLINE configured off and TECHNICAL_ALIGNMENT on, an unswitched
        // PROPOSAL_OUTLINE reads OFF and TECHNICAL_ALIGNMENT reads ON.
        return !llmConfigModeService.isGovMode() || analysisSwitchDefaults.isDefaultEnabled(analysisFeature);
    }

    /**
     * Writes the on/off choice for one analysis; other surfaces are rejected. The analysis
     * override row is left untouched; compare {@link #setFeatureEnabledFoldingAnalysis}.
     */
    public void setFeatureEnabled(LlmFeature feature, boolean enabled, String updatedByEmail) {
        // analysisKeyOf throws IllegalArgumentException for VISI_CHAT, VISI_EVERYWHERE and
        // IMAGE_GENERATION before anything is written.
        write(analysisKeyOf(feature), enabled, updatedByEmail);
    }

    /**
     * The variant of {@link #setFeatureEnabled} that first folds a stored OFF analysis override
     * into the per-analysis switches: with the table locked, both analyses are written OFF and the
     * override ON, then the requested analysis is written, all in one transaction.
     */
    @Transactional(rollbackFor = Exception.class)
    public void setFeatureEnabledFoldingAnalysis(LlmFeature feature, boolean enabled, String updatedByEmail) {
        // Resolved first so that a non-analysis surface is rejected before the lock is taken or
        // any row changes.
        AiFeature target = analysisKeyOf(feature);
        // Locked before the read below, so the override value checked next is the one the
        // following upserts act on inside this transaction.
        repository.lockForUpdate();
        Map<String, Boolean> stored = repository.findAll();

        // The override is relaxed to "ON", with the analyses it held off written OFF.
        if (!stored.getOrDefault(AiFeature.ANALYSIS.getKey(), Boolean.TRUE)) {
            for (LlmFeature analysis : ANALYSIS_FEATURES) {
                repository.upsert(analysisKeyOf(analysis).getKey(), false, updatedByEmail);
            }
            repository.upsert(AiFeature.ANALYSIS.getKey(), true, updatedByEmail);
        }
        // Written last so it replaces the OFF the fold loop may have just written for the target
        // analysis.
        repository.upsert(target.getKey(), enabled, updatedByEmail);
        // Under @Transactional a synchronization is active, so the refresh waits for the commit;
        // on rollback the cache is not reloaded and keeps the pre-write values.
        refreshAfterCommit();
    }

    // ── Chat streaming ─────────────────────────────────────────────────────────────────────────

    /** The stored streaming override, or {@link Optional#empty()} when the switch row is absent. */
    public Optional<Boolean> visiChatStreamingOverride() {
        // Unlike the other readers there is no fallback: a missing key gives null from get, which
        // becomes empty so the caller can pick its own default.
        return Optional.ofNullable(current().get(AiFeature.VISI_CHAT_STREAMING.getKey()));
    }

    /** Persists the streaming switch on ({@code true}) / off ({@code false}). */
    public void setVisiChatStreaming(boolean enabled, String updatedByEmail) {
        write(AiFeature.VISI_CHAT_STREAMING, enabled, updatedByEmail);
    }

    /** The switch key each analysis owns; the other surfaces are switched through their own setters. */
    private AiFeature analysisKeyOf(LlmFeature feature) {
        return switch (feature) {
            case PROPOSAL_OUTLINE -> AiFeature.PROPOSAL_OUTLINE;
            case TECHNICAL_ALIGNMENT -> AiFeature.TECHNICAL_ALIGNMENT;
            case VISI_CHAT, VISI_EVERYWHERE, IMAGE_GENERATION -> throw new IllegalArgumentException(
                    feature.getPublicName() + " is switched through its own settings");
        };
    }

    /** Upserts one switch and refreshes the cache once the write is committed. */
    private void write(AiFeature feature, boolean enabled, String updatedByEmail) {
        // Not transactional itself; when a caller's transaction is active, the upsert joins it and
        // refreshAfterCommit defers the reload until it commits.
        repository.upsert(feature.getKey(), enabled, updatedByEmail);
        refreshAfterCommit();
    }

    private boolean isOn(AiFeature feature) {
        // An absent key reads as ON; used for VISI_CHAT and ANALYSIS.
        return current().getOrDefault(feature.getKey(), Boolean.TRUE);
    }

    /** The cached switch values, re-read once the TTL has elapsed. */
    private Map<String, Boolean> current() {
        Snapshot cached = snapshot.get();
        // Refreshes when the age is at least the TTL: loaded at 10:00:00 with a 15s TTL, a read at
        // exactly 10:00:15 gives a duration equal to the TTL, compareTo returns 0, and the map is
        // re-read.
        if (Duration.between(cached.loadedAt(), clock.instant()).compareTo(ttl) >= 0) {
            refreshKeepingLastKnownOnFailure();
        }
        // Reads the reference again rather than using the earlier local, so the caller gets the
        // values a refresh just stored.
        return snapshot.get().values();
    }

    /** A write made in this service must be visible through it, not only within the TTL. */
    private void refreshAfterCommit() {
        // Outside a transaction the upsert is already done, so the cache can be reloaded
        // immediately.
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            // Inside a transaction the cache must only reflect what is committed,
            // so the reading waits for the commit.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    refresh();
                }
            });
        } else {
            refresh();
        }
    }

    /**
     * Refreshes the cache, keeping the last known values when the database cannot be read.
     */
    private void refreshKeepingLastKnownOnFailure() {
        try {
            refresh();
        } catch (RuntimeException ex) {
            // Restart the TTL on the last known values so the failing read is not
            // retried on every call.
            synchronized (refreshLock) {
                // The values are read inside the lock, so a snapshot that a concurrent successful
                // refresh just stored is kept and only its timestamp moves forward.
                snapshot.set(new Snapshot(snapshot.get().values(), clock.instant()));
            }
            log.warn("Could not re-read the AI feature toggles; keeping the last known values: {}", ex.getMessage());
        }
    }

    private void refresh() {
        synchronized (refreshLock) {
            // Map.copyOf stores an immutable copy and throws NullPointerException on a null key or
            // value; on the TTL path that exception is caught and the last known values are kept.
            snapshot.set(new Snapshot(Map.copyOf(repository.findAll()), clock.instant()));
        }
    }

    /** Test hook for controlling cache freshness. */
    void setClock(Clock clock) {
        // Applies to the snapshot already held, since its loadedAt is measured against this clock
        // from the next read on.
        this.clock = clock;
    }
}
