/*
 * Reports whether the LLM provider behind a probe scope can be reached, by sending one short chat
 * request and caching the outcome. Each public entry point supplies settings lazily, plus a scope,
 * a call initiator and a busy-lock policy, and all of them funnel into probe. probe rejects
 * unusable settings and returns early for scopes that do not probe live. It then serves a fresh
 * cached status, or takes a per-scope lock and runs one real ping. Three per-scope maps hold the
 * shared state: probeCache is read without the lock and written by the ping, probeLocks is reached
 * only through the synchronized lockFor, and pingsInFlight is set and cleared around every real
 * ping so callers that missed the lock can judge what to return.
 */
package com.calvitra.llmhealth;

import com.calvitra.llmconfig.exception.LlmFeatureNotConfiguredException;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.llmusage.LlmUsageFeature;
import com.calvitra.llmusage.client.AttributedChatClientFactory;
import com.calvitra.llmusage.client.RequestInitiators;
import com.calvitra.systemaisettings.dto.ResolvedProviderSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;

import java.time.Duration;
import java.time.Instant;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.stereotype.Service;

/**
 * Probes LLM provider health.
 *
 * <ul>
 *   <li>Each live probe sends a short ping with a small token limit to the provider resolved
 *       for the requested scope.</li>
 *   <li>A per-scope lock prevents concurrent callers from firing parallel pings for the same
 *       scope. A caller that cannot get the lock within {@link #LOCK_WAIT} serves the last known
 *       status if it is recent enough and no ping is overdue; otherwise it may wait for the
 *       remaining grace of a matching in-flight ping. If neither yields a status, it returns
 *       {@code available=false} with a "Health check request timed out" message.</li>
 *   <li>Results are cached for {@link #CACHE_TTL} per scope together with a settings
 *       fingerprint, so changing the provider, model or credentials invalidates the entry.</li>
 * </ul>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LlmHealthService {

    /**
     * A cached status younger than this, with a matching fingerprint, is returned without touching
     * the lock; added to the in-flight grace it gives the 60-second limit for serving a last-known
     * status.
     */
    private static final Duration CACHE_TTL = Duration.ofSeconds(30);

    /** How long a caller blocked on the per-scope lock waits before giving up. */
    static final Duration LOCK_WAIT = Duration.ofSeconds(2);

    /**
     * How long an in-flight ping is trusted to still complete. Past this, the ping counts as
     * overdue and the last-known cached status is no longer served to callers that missed the lock.
     */
    static final Duration IN_FLIGHT_PING_GRACE = Duration.ofSeconds(30);

    /**
     * Maximum age of a cached status served to a caller whose probe scope is locked.
     */
    static final Duration LAST_KNOWN_STATUS_MAX_AGE =
            CACHE_TTL.plus(IN_FLIGHT_PING_GRACE);

    /**
     * Passed to chatOptionsFor together with temperature 0.0, so the ping costs at most 16 output
     * tokens.
     */
    private static final int HEALTH_CHECK_MAX_TOKENS = 16;
    private static final String PING_MESSAGE = "ping";
    /**
     * The reply text is never inspected: the ping counts as passed whenever the call completes
     * without throwing.
     */
    private static final String PING_SYSTEM_PROMPT = "Respond with OK";

    /**
     * NO_PROVIDER_MESSAGE is used when nothing usable resolves, UNAVAILABLE_MESSAGE when
     * resolution or the ping fails, and LOCK_TIMEOUT_MESSAGE when the lock could not be obtained.
     */
    private static final String NO_PROVIDER_MESSAGE = "No AI provider configured";
    private static final String UNAVAILABLE_MESSAGE = "LLM service is temporarily unavailable";
    private static final String LOCK_TIMEOUT_MESSAGE = "Health check request timed out";

    private final ConfiguredLlmProviderResolver providerResolver;
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;
    private final SystemAiSettingsService systemAiSettingsService;
    private final AttributedChatClientFactory attributedChatClients;

    /**
     * Concurrent map because it is read outside the lock, on the fast path and by callers that
     * missed the lock, while executePing writes it under the lock.
     */
    private final Map<LlmHealthProbeScope, CachedProbe> probeCache = new ConcurrentHashMap<>();
    /**
     * EnumMap is not thread-safe, so it is touched only inside the synchronized lockFor; locks are
     * created on first use and never removed.
     */
    private final Map<LlmHealthProbeScope, ReentrantLock> probeLocks = new EnumMap<>(LlmHealthProbeScope.class);

    /**
     * Currently-running live ping per scope, recorded so callers that missed the lock can tell
     * whether a ping is still within its grace and whether it was started for the same settings
     * fingerprint.
     */
    private final Map<LlmHealthProbeScope, InFlightPing> pingsInFlight = new ConcurrentHashMap<>();

    /**
     * Probes the LLM provider backing {@code feature} and returns the result.
     *
     * @param feature which probe scope and resolver to use
     * @return status describing whether the provider could be reached
     */
    public LlmHealthStatus checkHealth(LlmFeature feature) {
        // Feature-resolver path, attributed to the signed-in user when there is one and willing to
        // wait for an in-flight ping.
        return probe(
                LlmHealthProbeScope.of(feature),
                () -> llmFeatureProviderResolver.resolve(feature),
                pingInitiator(),
                OnBusyLock.WAIT_FOR_IN_FLIGHT_PING);
    }

    /**
     * Probes {@code feature}'s provider like {@link #checkHealth}, but attributes the ping to
     * the unauthenticated system initiator, and does not wait for an in-flight ping when the
     * lock is busy. The result is still cached and shared with the other callers of the scope.
     */
    public LlmHealthStatus checkHealthForMonitoring(LlmFeature feature) {
        return probe(
                LlmHealthProbeScope.of(feature),
                () -> llmFeatureProviderResolver.resolve(feature),
                LlmCallInitiator.unauthenticatedSystem(),
                OnBusyLock.GIVE_UP_AFTER_LOCK_WAIT);
    }

    /**
     * Probes the configured analysis provider. Returns {@code available=false} when no provider
     * is configured.
     */
    public LlmHealthStatus checkConfiguredAnalysisHealth() {
        // The supplier returns null when nothing is configured, and probe turns that into the
        // no-provider status without a ping.
        return probe(
                LlmHealthProbeScope.CONFIGURED_ANALYSIS,
                this::configuredAnalysisSettings,
                pingInitiator(),
                OnBusyLock.WAIT_FOR_IN_FLIGHT_PING);
    }

    private SystemAiSettingsResolvedDto configuredAnalysisSettings() {
        // isConfigured is checked first so that resolve is only called on a configured resolver.
        return providerResolver.isConfigured() ? providerResolver.resolve() : null;
    }

    /**
     * Probes the given system chat provider settings in the {@link LlmHealthProbeScope#SYSTEM_CHAT} scope.
     */
    public LlmHealthStatus checkSystemChatHealth(SystemAiSettingsResolvedDto settings) {
        // The settings are captured as given, so this supplier never throws and only the usability
        // check can reject them.
        return probe(LlmHealthProbeScope.SYSTEM_CHAT, () -> settings, pingInitiator(), OnBusyLock.WAIT_FOR_IN_FLIGHT_PING);
    }

    /**
     * Probes the system chat provider the same way {@link #checkSystemChatHealth} does, but
     * attributes the ping to the unauthenticated system initiator and does not wait for an
     * in-flight ping when the lock is busy. The result is still cached and shared.
     */
    public LlmHealthStatus checkSystemChatHealthForMonitoring(SystemAiSettingsResolvedDto settings) {
        return probe(LlmHealthProbeScope.SYSTEM_CHAT, () -> settings, LlmCallInitiator.unauthenticatedSystem(), OnBusyLock.GIVE_UP_AFTER_LOCK_WAIT);
    }

    /**
     * Probes the Visi Everywhere chat provider in the {@link LlmHealthProbeScope#VISI_EVERYWHERE} scope.
     */
    public LlmHealthStatus checkVisiEverywhereHealth(SystemAiSettingsResolvedDto settings) {
        return probe(LlmHealthProbeScope.VISI_EVERYWHERE, () -> settings, pingInitiator(), OnBusyLock.WAIT_FOR_IN_FLIGHT_PING);
    }

    /**
     * Probes the provider for a legacy request addressed by framework alone.
     *
     * <p>The analysis and chat providers can share a framework yet use different endpoints or
     * credentials, so this probe runs in its own {@link LlmHealthProbeScope#LEGACY_FRAMEWORK}
     * scope and only uses a resolved provider whose framework matches. A framework that matches
     * none of the configured providers yields {@code available=false} without a real ping.
     */
    public LlmHealthStatus checkLegacyFrameworkHealth(AiFramework framework) {
        // A null framework returns at once: no settings are resolved, no lock is taken and nothing
        // is cached.
        if (framework == null) {
            return unavailable(null, NO_PROVIDER_MESSAGE);
        }
        return probe(
                LlmHealthProbeScope.LEGACY_FRAMEWORK,
                () -> legacySettingsFor(framework),
                pingInitiator(),
                OnBusyLock.WAIT_FOR_IN_FLIGHT_PING);
    }

    /**
     * Returns the resolved provider for {@code framework} when one of the two configured
     * slots produces that exact framework, otherwise null so that {@link #probe} produces
     * the unavailable status.
     */
    private SystemAiSettingsResolvedDto legacySettingsFor(AiFramework framework) {
        // The analysis slot is checked first, so when both slots use the same framework the
        // analysis provider is probed; a resolver that throws counts as a non-match, so the chat
        // slot can still match.
        SystemAiSettingsResolvedDto analysis = quietly(providerResolver::resolve);
        if (analysis != null && analysis.getFramework() == framework) {
            return analysis;
        }
        SystemAiSettingsResolvedDto chat = quietly(systemAiSettingsService::getSystemAiSettings);
        if (chat != null && chat.getFramework() == framework) {
            return chat;
        }
        // Null here leads probe to return the no-provider status without pinging.
        return null;
    }

    /**
     * Converts any RuntimeException into null so that one failing slot does not abort the legacy
     * lookup.
     */
    private SystemAiSettingsResolvedDto quietly(Supplier<SystemAiSettingsResolvedDto> supplier) {
        try {
            return supplier.get();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Steps run in a fixed order: resolve settings, check usability, handle non-live scopes,
     * lock-free cache check, bounded lock wait with fallbacks, cache re-check under the lock, then
     * the real ping.
     */
    private LlmHealthStatus probe(
            LlmHealthProbeScope scope,
            Supplier<SystemAiSettingsResolvedDto> settingsSupplier,
            LlmCallInitiator initiator,
            OnBusyLock onBusyLock) {
        SystemAiSettingsResolvedDto settings;
        try {
            // Settings are resolved on every call, before the cache lookup, so the fingerprint
            // always reflects the current configuration.
            settings = settingsSupplier.get();
        } catch (LlmFeatureNotConfiguredException e) {
            // This case is logged at debug only and, like the other early returns, is never
            // cached.
            log.debug("No provider configured for {}", scope);
            return unavailable(null, NO_PROVIDER_MESSAGE);
        } catch (RuntimeException e) {
            // Only the exception's class name is logged, not its message.
            log.warn("Could not resolve settings for {}: {}", scope, e.getClass().getSimpleName());
            return unavailable(null, UNAVAILABLE_MESSAGE);
        }
        if (!ResolvedProviderSettings.isUsable(settings)) {
            return unavailable(null, NO_PROVIDER_MESSAGE);
        }

        // Scopes that do not probe live report available from the settings alone, with no ping and
        // no cache entry.
        if (!scope.probesLive()) {
            return new LlmHealthStatus(true, settings.getFramework().name(), Instant.now(), null);
        }

        // A change of provider, model, endpoint or credentials yields a new fingerprint, so
        // isFresh fails and a new ping overwrites the old entry.
        String fingerprint = LlmSettingsFingerprint.of(settings);
        CachedProbe cached = probeCache.get(scope);
        // Fast path without the lock: most callers inside the 30-second window return here.
        if (isFresh(cached, fingerprint)) {
            log.debug("Returning cached LLM health status for {}: available={}", scope,
                    cached.status().available());
            return cached.status();
        }

        ReentrantLock lock = lockFor(scope);
        boolean acquired = false;
        try {
            // Waits up to 2000 ms for whoever is currently pinging this scope.
            acquired = lock.tryLock(LOCK_WAIT.toMillis(), TimeUnit.MILLISECONDS);
            if (!acquired) {
                // Serve the last known status if it is recent enough for the same settings
                // AND no ping has been running past the grace.
                CachedProbe lastKnown = probeCache.get(scope);
                // Example: a same-fingerprint status checked 45 s ago is under the 60 s limit and
                // is served, unless the recorded ping has been running for 30 s or more; with no
                // ping recorded, isPingOverdue is false.
                if (isRecentEnoughToVouch(lastKnown, fingerprint) && !isPingOverdue(scope)) {
                    return lastKnown.status();
                }
                // Second chance: wait at most the remaining grace of a matching in-flight ping.
                Duration grace = graceToWaitForInFlightPing(onBusyLock, scope, fingerprint);
                // Example: a matching ping started 10 s ago allows about 20 s more of waiting,
                // while a zero grace skips the second tryLock entirely.
                acquired = !grace.isZero() && lock.tryLock(grace.toMillis(), TimeUnit.MILLISECONDS);
            }
            if (!acquired) {
                log.warn("LLM health check for {} timed out waiting for an in-flight ping", scope);
                // The timeout status still names the framework, because settings were resolved
                // successfully.
                return unavailable(settings.getFramework().name(), LOCK_TIMEOUT_MESSAGE);
            }
            // Re-checked under the lock because the holder just released may have refreshed the
            // cache, which saves a duplicate ping.
            cached = probeCache.get(scope);
            if (isFresh(cached, fingerprint)) {
                return cached.status();
            }
            return trackedPing(scope, fingerprint, settings, initiator);
        } catch (InterruptedException e) {
            // Restore the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return unavailable(settings.getFramework().name(), LOCK_TIMEOUT_MESSAGE);
        } finally {
            // Unlocking is guarded because ReentrantLock.unlock throws
            // IllegalMonitorStateException when the current thread does not hold the lock.
            if (acquired) {
                lock.unlock();
            }
        }
    }

    private synchronized ReentrantLock lockFor(LlmHealthProbeScope scope) {
        // Synchronized so that two callers cannot race to create different locks for the same
        // scope in the non-thread-safe EnumMap.
        return probeLocks.computeIfAbsent(scope, key -> new ReentrantLock());
    }

    /**
     * Residual grace window a caller that just gave up on the lock may spend waiting
     * for the current probe to finish, or {@link Duration#ZERO} if the call should
     * return the timeout status immediately.
     */
    private Duration graceToWaitForInFlightPing(
            OnBusyLock onBusyLock,
            LlmHealthProbeScope scope,
            String fingerprint) {
        // Monitoring callers always get zero here and so return the timeout status right after the
        // first wait.
        if (onBusyLock == OnBusyLock.WAIT_FOR_IN_FLIGHT_PING) {
            return remainingGraceOfMatchingPing(scope, fingerprint);
        }
        return Duration.ZERO;
    }

    private Duration remainingGraceOfMatchingPing(LlmHealthProbeScope scope, String fingerprint) {
        InFlightPing ping = pingsInFlight.get(scope);
        // Only a ping for the same fingerprint counts, since a ping for other settings would cache
        // a status this caller could not use.
        if (ping != null && ping.fingerprint().equals(fingerprint)) {
            // Example: a ping started 25 s ago leaves 5 s; one started 40 s ago gives a negative
            // value, which is clamped to zero.
            Duration remainingGrace = IN_FLIGHT_PING_GRACE.minus(Duration.between(ping.since(), Instant.now()));
            return remainingGrace.isNegative() ? Duration.ZERO : remainingGrace;
        }
        return Duration.ZERO;
    }

    private boolean isRecentEnoughToVouch(CachedProbe cached, String fingerprint) {
        // Same test as isFresh but with the 60-second LAST_KNOWN_STATUS_MAX_AGE bound in place of
        // the 30-second TTL.
        return cached != null
                && cached.fingerprint().equals(fingerprint)
                && Duration.between(cached.status().checkedAt(), Instant.now())
                    .compareTo(LAST_KNOWN_STATUS_MAX_AGE) < 0;
    }

    private boolean isPingOverdue(LlmHealthProbeScope scope) {
        InFlightPing ping = pingsInFlight.get(scope);
        // Example: a ping recorded 30 s ago or longer is overdue; one recorded 29 s ago is not.
        return ping != null && Duration.between(ping.since(), Instant.now())
                .compareTo(IN_FLIGHT_PING_GRACE) >= 0;
    }

    private LlmHealthStatus trackedPing(
            LlmHealthProbeScope scope,
            String fingerprint,
            SystemAiSettingsResolvedDto settings,
            LlmCallInitiator initiator) {
        // Recorded while the lock is held, so each scope has at most one real ping recorded at a
        // time; the finally block clears it even if an Error escapes executePing.
        pingsInFlight.put(scope, new InFlightPing(Instant.now(), fingerprint));
        try {
            return executePing(scope, fingerprint, settings, initiator);
        } finally {
            pingsInFlight.remove(scope);
        }
    }

    private boolean isFresh(CachedProbe cached, String fingerprint) {
        // The comparison is strict, so an entry exactly 30 s old counts as stale.
        return cached != null
                && cached.fingerprint().equals(fingerprint)
                && Duration.between(cached.status().checkedAt(), Instant.now())
                    .compareTo(CACHE_TTL) < 0;
    }

    private LlmHealthStatus executePing(
            LlmHealthProbeScope scope,
            String fingerprint,
            SystemAiSettingsResolvedDto settings,
            LlmCallInitiator initiator) {
        AiFramework framework = settings.getFramework();
        try {
            // A new client is built for each ping and attributed to SYSTEM_HEALTH_CHECK with the
            // given initiator, so the ping is recorded against the health-check feature.
            ChatClient chatClient = attributedChatClients.create(
                    settings, LlmCallAttribution.of(initiator, LlmUsageFeature.SYSTEM_HEALTH_CHECK));
            // content() makes the blocking call; its value is discarded.
            chatClient.prompt()
                    .system(PING_SYSTEM_PROMPT)
                    .user(PING_MESSAGE)
                    .options(providerResolver.chatOptionsFor(settings, 0.0, HEALTH_CHECK_MAX_TOKENS))
                    .call()
                    .content();
            LlmHealthStatus status = new LlmHealthStatus(true, framework.name(), Instant.now(), null);
            // The success is cached with the fingerprint used to decide freshness.
            probeCache.put(scope, new CachedProbe(fingerprint, status));
            log.info("LLM health check passed: scope={} provider={}", scope, framework.name());
            return status;
        } catch (Exception e) {
            LlmHealthStatus status = unavailable(framework.name(), UNAVAILABLE_MESSAGE);
            // Failures are cached too, so for the next 30 seconds callers receive the failure
            // without pinging a provider that is down.
            probeCache.put(scope, new CachedProbe(fingerprint, status));
            // Logs only the exception type, not its message.
            log.warn("LLM health check failed for scope={} provider={}: {}",
                    scope, framework.name(), e.getClass().getSimpleName());
            return status;
        }
    }

    /**
     * The initiator for a live ping: the signed-in user when one is bound, otherwise the
     * unauthenticated system initiator.
     */
    private static LlmCallInitiator pingInitiator() {
        // Falls back to the system initiator when no user is bound to the current request.
        return RequestInitiators.signedInUser().orElseGet(LlmCallInitiator::unauthenticatedSystem);
    }

    /**
     * The provider is null when no settings resolved, and checkedAt is set to now even though
     * nothing was pinged.
     */
    private LlmHealthStatus unavailable(String provider, String message) {
        return new LlmHealthStatus(false, provider, Instant.now(), message);
    }

    /** Test-only: expires the cached entries so a subsequent probe runs for real. */
    void expireCacheForTesting() {
        // Sets checkedAt to 31 s ago, which is past the TTL but still within the 60 s last-known
        // limit, so callers that miss the lock can still be served it.
        probeCache.replaceAll((scope, cached) -> new CachedProbe(
                cached.fingerprint(),
                new LlmHealthStatus(
                        cached.status().available(),
                        cached.status().provider(),
                        Instant.now().minus(CACHE_TTL).minusSeconds(1),
                        cached.status().message())));
    }

    /**
     * Test-only: shifts every cached entry's {@code checkedAt} back by {@code age} while
     * retaining the cached fingerprint and status.
     */
    void backdateCacheForTesting(Duration age) {
        probeCache.replaceAll((scope, cached) -> new CachedProbe(
                cached.fingerprint(),
                new LlmHealthStatus(
                        cached.status().available(),
                        cached.status().provider(),
                        cached.status().checkedAt().minus(age),
                        cached.status().message())));
    }

    /**
     * Test-only: backdates the recorded start of an in-flight ping for {@code scope} by
     * {@code age}, so the grace can be exercised without waiting for real elapsed time.
     */
    void backdateInFlightPingForTesting(LlmHealthProbeScope scope, Duration age) {
        // computeIfPresent makes this a no-op when no ping is running for the scope.
        pingsInFlight.computeIfPresent(scope, (key, ping) -> new InFlightPing(
                ping.since().minus(age), ping.fingerprint()));
    }

    /**
     * How a caller behaves when the per-scope lock is still held after {@link #LOCK_WAIT}
     * and the last known status cannot be served.
     */
    private enum OnBusyLock {
        /**
         * Waits up to the remaining grace of an in-flight ping with the same settings
         * fingerprint, then pings itself if the cache is still not fresh.
         */
        WAIT_FOR_IN_FLIGHT_PING,

        /**
         * Returns the timeout status right away.
         */
        GIVE_UP_AFTER_LOCK_WAIT
    }

    /**
     * Pairs a status with the fingerprint of the settings it was measured for; a status counts
     * only when the current fingerprint equals this one.
     */
    private record CachedProbe(String fingerprint, LlmHealthStatus status) {}

    private record InFlightPing(Instant since, String fingerprint) {}
}
