/*
 * State of a lock that expires: whether it is held, by whom and since when.
 */
package com.calvitra.nextgen.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TtlLockState {
    private boolean locked;
    private String lockedBy;
    private OffsetDateTime lockedAt;
}
