package com.calvitra.llmusage.report.dto;

/**
 * What the usage page may show: whether AI is configured, whether any usage is retained, whether
 * per-user details are shown and whether the caller can see the whole workspace.
 */
public record LlmUsageAvailabilityDto(boolean aiConfigured, boolean hasRetainedUsage,
                                      boolean showDetails, boolean canSeeWorkspace) {}
