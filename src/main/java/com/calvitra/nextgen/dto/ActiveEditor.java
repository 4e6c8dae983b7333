/*
 * Value of the active editor: last seen at, email, started at.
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
public class ActiveEditor {
    private OffsetDateTime lastSeenAt;
    private String email;
    private OffsetDateTime startedAt;
}
