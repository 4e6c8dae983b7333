/*
 * One document or report under a record that another user holds locked, named in the answer
 * that refuses to archive the record.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.SubEntityTypeEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LockedItem {
    private EntityTypeEnum entityType;
    private Integer entityId;
    private SubEntityTypeEnum type;
    private Integer id;
    private String name;
    private String lockedBy;
}
