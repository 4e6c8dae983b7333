/*
 * Records who last made a switch and when they made it.
 */
package com.calvitra.llmconfig.model;

import java.time.OffsetDateTime;

public record SwitchAttribution(
        String updatedBy,
        OffsetDateTime updatedAt
) {}
