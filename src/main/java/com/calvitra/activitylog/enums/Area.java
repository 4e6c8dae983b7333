/*
 * The top-level product areas an activity-log row is filed under. Rows store the constant's
 * name() in activity_log.area; display labels live in UsageFieldCatalog.
 */
package com.calvitra.activitylog.enums;

public enum Area {
    BD_CAPTURE,
    PROPOSALS,
    CONTRACTS,
    MISC_ANALYSIS,
    CONFIG,
    VT_DOCS_LEGACY,
    SYSTEM
}
