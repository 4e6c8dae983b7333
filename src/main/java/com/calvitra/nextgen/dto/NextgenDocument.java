/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.util.List;
import org.jooq.JSONB;

import java.util.List;
import org.jooq.JSONB;

import java.util.List;
import org.jooq.JSONB;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NextgenDocument {
    private String EntityTypeEnum;
    private Integer id;
    private String name;
    private String fileType;
    private String source;
    private String type;
    private String uploadDate;
    private String uploadedBy;
    private JSONB analysis;
    private List<String> linkedOutlineItems;
    private EntityTypeEnum origin;
    private Integer originId;
}
