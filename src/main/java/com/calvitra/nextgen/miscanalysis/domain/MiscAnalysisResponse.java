/*
 * SKELETON
 */
package com.calvitra.nextgen.miscanalysis.domain;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MiscAnalysisResponse {
    private Integer id;
    private String name;
    private String description;
    private String createdBy;
    private OffsetDateTime createdDate;
    private LocalDateTime updatedDate;
}
