/*
 * Keeps, per thread, a map from feature to a slot holding the first provider resolved in the
 * current scope, so repeated resolves within one unit of work agree. pinning opens a scope with a
 * copy of the map plus a new empty slot. The package-private pinned and remember are the reads and
 * writes the resolver performs. The propagating wrappers hand the same map, and so the same slots,
 * to work on another thread. Every scope restores the thread's previous value in a finally block.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Thread-local store of resolved providers, used by {@link LlmFeatureProviderResolver#resolve}.
 *
 * <p>Inside a pinning scope for a feature, the first provider resolved for it is kept and served
 * to every later resolve of that feature until the scope ends.
 *
 * <p>Asynchronous work does not inherit the thread-local; the {@code propagating} wrappers capture
 * the current scope and run the wrapped work inside it.
 */
public final class LlmProviderPins {

  /**
   * The map is copied between scopes but the AtomicReference slots are shared by reference. An
   * inner scope that fills an outer feature's slot therefore fills it for the outer scope too.
   */
  private static final ThreadLocal<Map<LlmFeature, AtomicReference<SystemAiSettingsResolvedDto>>> CURRENT =
      new ThreadLocal<>();

  private LlmProviderPins() {}

  /**
   * Runs {@code work} with {@code feature} pinned. Pins of an enclosing scope carry over; a feature
   * already pinned there keeps its pin.
   */
  public static <T> T pinning(LlmFeature feature, Supplier<T> work) {
    Map<LlmFeature, AtomicReference<SystemAiSettingsResolvedDto>> previous = CURRENT.get();
    // A nested pin of the same feature reuses the outer slot, which may already be filled, instead
    // of resetting it.
    if (previous != null && previous.containsKey(feature)) {
      // Already pinned by the enclosing scope.
      return work.get();
    }

    // Copy, so the new pin does not leak into the enclosing scope.
    Map<LlmFeature, AtomicReference<SystemAiSettingsResolvedDto>> slots =
        previous == null ? new EnumMap<>(LlmFeature.class) : new EnumMap<>(previous);
    // The slot starts empty; the first remember for this feature fills it.
    slots.put(feature, new AtomicReference<>());
    return runWith(slots, work);
  }

  public static void pinning(LlmFeature feature, Runnable work) {
    pinning(feature, () -> {
      work.run();
      return null;
    });
  }

  /** For work that will not run on this thread, but should see this thread's pins. */
  public static Runnable propagating(Runnable work) {
    // The scope is captured when the work is wrapped, not when it runs. Without a scope the work
    // is returned unwrapped.
    Map<LlmFeature, AtomicReference<SystemAiSettingsResolvedDto>> slots = CURRENT.get();
    if (slots == null) {
      return work;
    }
    // The captured map is shared, not copied, so work on another thread fills the same slots. This
    // is why slots are AtomicReferences and remember uses compareAndSet.
    return () -> runWith(slots, () -> {
      work.run();
      return null;
    });
  }

  /**
   * Captures the caller's scope when wrapped, runs the task inside it and restores the running
   * thread's own state afterwards.
   */
  public static <T> Callable<T> propagating(Callable<T> work) {
    Map<LlmFeature, AtomicReference<SystemAiSettingsResolvedDto>> slots = CURRENT.get();
    if (slots == null) {
      return work;
    }
    // Done inline rather than through runWith because Callable.call may throw checked exceptions,
    // which a Supplier cannot.
    return () -> {
      Map<LlmFeature, AtomicReference<SystemAiSettingsResolvedDto>> previous = CURRENT.get();
      CURRENT.set(slots);
      try {
        return work.call();
      } finally {
        restore(previous);
      }
    };
  }

  public static <T> Supplier<T> propagatingSupplier(Supplier<T> work) {
    Map<LlmFeature, AtomicReference<SystemAiSettingsResolvedDto>> slots = CURRENT.get();
    if (slots == null) {
      return work;
    }
    return () -> runWith(slots, work);
  }

  /** The pinned provider for {@code feature}, or empty when there is no scope or no pin for it. */
  static Optional<SystemAiSettingsResolvedDto> pinned(LlmFeature feature) {
    Map<LlmFeature, AtomicReference<SystemAiSettingsResolvedDto>> slots = CURRENT.get();
    if (slots == null || !slots.containsKey(feature)) {
      return Optional.empty();
    }
    // A slot that exists but is still empty gives empty, so resolve resolves live and then calls
    // remember.
    return Optional.ofNullable(slots.get(feature).get());
  }

  /**
   * Stores {@code resolved} in the feature's slot when the slot is still empty and returns the
   * provider the slot holds afterwards. Without a scope pinning the feature, returns {@code
   * resolved} unchanged.
   */
  static SystemAiSettingsResolvedDto remember(LlmFeature feature, SystemAiSettingsResolvedDto resolved) {
    Map<LlmFeature, AtomicReference<SystemAiSettingsResolvedDto>> slots = CURRENT.get();
    if (slots == null || !slots.containsKey(feature)) {
      return resolved;
    }
    AtomicReference<SystemAiSettingsResolvedDto> slot = slots.get(feature);
    // Example: two threads sharing a scope both resolve. The first compareAndSet wins, and the
    // second caller gets the winner's provider instead of its own.
    return slot.compareAndSet(null, resolved) ? resolved : slot.get();
  }

  private static <T> T runWith(
      Map<LlmFeature, AtomicReference<SystemAiSettingsResolvedDto>> slots, Supplier<T> work) {
    Map<LlmFeature, AtomicReference<SystemAiSettingsResolvedDto>> previous = CURRENT.get();
    CURRENT.set(slots);
    try {
      return work.get();
    } finally {
      restore(previous);
    }
  }

  private static void restore(Map<LlmFeature, AtomicReference<SystemAiSettingsResolvedDto>> previous) {
    if (previous == null) {
      // Removing the entry, rather than setting null, leaves nothing behind on pooled threads once
      // the outermost scope ends.
      CURRENT.remove();
    } else {
      CURRENT.set(previous);
    }
  }
}
