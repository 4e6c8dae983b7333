/*
 * SKELETON
 */
package com.calvitra.nextgen.domain.shredding;

import java.util.List;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShredReportTemplate {
    private boolean templateEdited;
    private boolean pageHidden;
    private boolean paraHidden;
    private Integer templateId;
    private List<String> groups;
    private List<String> columns;
    private Integer reportId;
    private String templateName;
    private Integer pageWidth;
    private Integer paraWidth;
    private Integer contentWidth;
}
