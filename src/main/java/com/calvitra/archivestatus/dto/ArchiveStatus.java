/*
 * One archive status (reason) of a workspace, as listed to users and resolved when archiving.
 */
package com.calvitra.archivestatus.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ArchiveStatus {
    private Integer id;
    private String name;
    private boolean system;
    private String createdBy;
    private String updatedBy;
    private String lastUpdated;
    private Boolean locked;
}
