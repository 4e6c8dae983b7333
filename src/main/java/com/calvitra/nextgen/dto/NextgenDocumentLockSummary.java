/*
 * Lock state of one document linked to an entity: its id and name, whether it is locked and who
 * last updated (locked) it.
 */
package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NextgenDocumentLockSummary {
    private Integer id;
    private String name;
    private Boolean locked;
    private String updatedBy;
}
