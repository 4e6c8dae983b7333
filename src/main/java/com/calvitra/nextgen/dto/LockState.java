/*
 * Who, if anyone, holds the review or edit lock on a report or document.
 */
package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LockState {
    private Boolean isLocked;
    private String lockedBy;
}
