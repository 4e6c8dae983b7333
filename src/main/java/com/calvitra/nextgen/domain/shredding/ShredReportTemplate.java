/*
 * The template a shred report carries: its own copy of a shredding template's groups, columns and
 * select options, plus the layout settings (hidden location columns and widths). copyOf builds
 * this copy from a workspace template when a report is created; ids of the copy's rows are only
 * known once the copy is stored.
 */
package com.calvitra.nextgen.domain.shredding;

import com.calvitra.shreddingtemplate.dto.ShreddingTemplateResponse;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ShredReportTemplate {

    private Integer reportId;
    private Integer templateId;
    private String templateName;
    private String templateDescription;
    private boolean pageHidden;
    private boolean paraHidden;
    private Integer pageWidth;
    private Integer paraWidth;
    private Integer contentWidth;
    private boolean isTemplateEdited;
    @Singular
    private List<Group> groups;
    @Singular
    private List<Column> columns;

    /** A band of columns shown under one header. */
    @Data
    @Builder(toBuilder = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Group {
        private Integer id;
        private String name;
        private String color;
        private Integer position;
        private boolean repeatable;
        private boolean renamable;
        private Integer duplicatedFromId;
    }

    /** One review column: its type, layout, number formatting, formula and select options. */
    @Data
    @Builder(toBuilder = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Column {
        private Integer id;
        private Integer groupId;
        private String name;
        private String type;
        private String headerColor;
        private Integer position;
        private Integer width;
        private String numberFormat;
        private String numberUnit;
        private String numberUnitPosition;
        private boolean pinned;
        private boolean repeatable;
        private boolean renamable;
        private Integer duplicatedFromId;
        private String formula;
        @Singular
        private List<ColumnValue> values;
    }

    /** One option of a select column. */
    @Data
    @Builder(toBuilder = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ColumnValue {
        private Integer id;
        private String value;
        private String color;
        private Integer position;
    }

    /**
     * The report's copy of a workspace template. Group and column ids are the template's own, so
     * the store can map template group ids to the copied groups; the copy is unedited.
     */
    public static ShredReportTemplate copyOf(ShreddingTemplateResponse template, int reportId) {
        ShredReportTemplateBuilder builder = ShredReportTemplate.builder()
                .reportId(reportId)
                .templateId(template.getId())
                .templateName(template.getName())
                .templateDescription(template.getDescription())
                .pageHidden(Boolean.TRUE.equals(template.getPageHidden()))
                .paraHidden(Boolean.TRUE.equals(template.getParaHidden()))
                .pageWidth(template.getPageWidth())
                .paraWidth(template.getParaWidth())
                .contentWidth(template.getContentWidth())
                .isTemplateEdited(false);
        if (template.getGroups() != null) {
            for (ShreddingTemplateResponse.Group group : template.getGroups()) {
                builder.group(Group.builder()
                        .id(group.getId())
                        .name(group.getName())
                        .color(group.getColor())
                        .position(group.getPosition())
                        .repeatable(Boolean.TRUE.equals(group.getRepeatable()))
                        .renamable(Boolean.TRUE.equals(group.getRenamable()))
                        .build());
            }
        }
        if (template.getColumns() != null) {
            for (ShreddingTemplateResponse.Column column : template.getColumns()) {
                Column.ColumnBuilder copy = Column.builder()
                        .id(column.getId())
                        .groupId(column.getGroupId())
                        .name(column.getName())
                        .type(column.getType())
                        .headerColor(column.getHeaderColor())
                        .position(column.getPosition())
                        .width(column.getWidth())
                        .numberFormat(column.getNumberFormat())
                        .numberUnit(column.getNumberUnit())
                        .numberUnitPosition(column.getNumberUnitPosition())
                        .pinned(Boolean.TRUE.equals(column.getPinned()))
                        .repeatable(Boolean.TRUE.equals(column.getRepeatable()))
                        .renamable(Boolean.TRUE.equals(column.getRenamable()))
                        .formula(column.getFormula());
                if (column.getValues() != null) {
                    for (ShreddingTemplateResponse.ColumnValue value : column.getValues()) {
                        copy.value(ColumnValue.builder()
                                .id(value.getId())
                                .value(value.getValue())
                                .color(value.getColor())
                                .position(value.getPosition())
                                .build());
                    }
                }
                builder.column(copy.build());
            }
        }
        return builder.build();
    }
}
