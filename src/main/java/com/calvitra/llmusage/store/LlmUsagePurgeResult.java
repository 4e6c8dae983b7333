package com.calvitra.llmusage.store;

/** @param yieldedToAnotherPurge true when another purge held the advisory lock */
public record LlmUsagePurgeResult(long deleted, boolean yieldedToAnotherPurge) {}
