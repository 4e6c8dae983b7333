/*
 * Health of the whole system: UP, DEGRADED (a non-critical dependency is down) or DOWN (the API
 * or the database is down).
 */
package com.calvitra.systemhealth;

public enum OverallStatus {
    UP,
    DEGRADED,
    DOWN
}
