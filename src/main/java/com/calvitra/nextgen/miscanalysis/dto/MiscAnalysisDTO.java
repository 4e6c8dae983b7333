/*
 * SKELETON
 */
package com.calvitra.nextgen.miscanalysis.dto;

import java.time.OffsetDateTime;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MiscAnalysisDTO {
    private Integer id;
    private String name;
    private OffsetDateTime archivedAt;
    private String archiveStatusName;
}
