/*
 * A stored shredding template as served: its details, display layout, audit fields, the user
 * holding its edit lock (null when unlocked), and its ordered groups and columns with each
 * column's values.
 */
package com.calvitra.shreddingtemplate.dto;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShreddingTemplateResponse {
    private Integer id;
    private String name;
    private String description;
    private Boolean isDefault;
    private Boolean pageHidden;
    private Boolean paraHidden;
    private Integer pageWidth;
    private Integer paraWidth;
    private Integer contentWidth;
    private String createdBy;
    private OffsetDateTime createdAt;
    private String updatedBy;
    private OffsetDateTime updatedAt;
    private String lockedBy;
    @Builder.Default
    private List<Group> groups = new ArrayList<>();
    @Builder.Default
    private List<Column> columns = new ArrayList<>();

    /** A stored column group. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Group {
        private Integer id;
        private String name;
        private String color;
        private Integer position;
        private Boolean repeatable;
        private Boolean renamable;
    }

    /** A stored column; groupId is null for an ungrouped column, formula null for a non-formula one. */
    @Data
    @Builder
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
        private Boolean pinned;
        private Boolean repeatable;
        private Boolean renamable;
        private String formula;
        @Builder.Default
        private List<ColumnValue> values = new ArrayList<>();
    }

    /** One selectable value of a column. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ColumnValue {
        private Integer id;
        private String value;
        private String color;
        private Integer position;
    }
}
