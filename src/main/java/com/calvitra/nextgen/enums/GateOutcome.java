/*
 * How a card got through a stage gate: every gate question answered (PASSED), let through without
 * answers on a soft gate (SKIPPED), or moved back so no gate applied (NOT_APPLICABLE).
 */
package com.calvitra.nextgen.enums;

public enum GateOutcome {
    PASSED,
    SKIPPED,
    NOT_APPLICABLE
}
