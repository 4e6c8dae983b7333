/*
 * Lock state of an outline as returned by lock and heartbeat: holder, time taken, whether the caller holds it, the lock's time to live and when it runs out.
 */
package com.calvitra.proposaloutline.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProposalOutlineLockStateDto {
    private boolean locked;
    private String lockedBy;
    private OffsetDateTime lockedAt;
    private boolean lockedByCurrentUser;
    private long ttlMinutes;
    private OffsetDateTime expiresAt;
}
