/*
 * A template layout as written by the client (or read from a template file): display flags and
 * widths, groups identified by a key, and columns naming their group by that key. Saved groups and
 * columns carry their ids; new ones have none. A column's formula refers to other columns by ref:
 * the saved column id, otherwise the column key.
 */
package com.calvitra.shreddingtemplate.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShreddingTemplateLayout {

    private static final String GROUP_KEY_PREFIX = "g";

    private boolean pageHidden;
    private boolean paraHidden;
    private Integer pageWidth;
    private Integer paraWidth;
    private Integer contentWidth;
    private List<Group> groups = new ArrayList<>();
    private List<Column> columns = new ArrayList<>();

    /**
     * The layout of a stored template, keeping its group and column ids (a copy into another
     * template inserts them fresh) and keying each column by its id, so its formulas stay valid.
     */
    public static ShreddingTemplateLayout copyOf(ShreddingTemplateResponse source) {
        ShreddingTemplateLayout layout = new ShreddingTemplateLayout();
        layout.setPageHidden(Boolean.TRUE.equals(source.getPageHidden()));
        layout.setParaHidden(Boolean.TRUE.equals(source.getParaHidden()));
        layout.setPageWidth(source.getPageWidth());
        layout.setParaWidth(source.getParaWidth());
        layout.setContentWidth(source.getContentWidth());
        List<Group> groups = new ArrayList<>();
        for (ShreddingTemplateResponse.Group group : source.getGroups()) {
            groups.add(new Group(group.getId(), groupKey(group.getId()), group.getName(), group.getColor(),
                    Boolean.TRUE.equals(group.getRepeatable()), Boolean.TRUE.equals(group.getRenamable())));
        }
        layout.setGroups(groups);
        List<Column> columns = new ArrayList<>();
        for (ShreddingTemplateResponse.Column column : source.getColumns()) {
            List<Value> values = column.getValues() == null ? new ArrayList<>() : column.getValues().stream()
                    .map(value -> new Value(value.getValue(), value.getColor()))
                    .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
            columns.add(new Column(column.getId(), String.valueOf(column.getId()),
                    column.getGroupId() == null ? null : groupKey(column.getGroupId()), column.getName(),
                    column.getType(), column.getHeaderColor(), column.getWidth(), column.getNumberFormat(),
                    column.getNumberUnit(), column.getNumberUnitPosition(), Boolean.TRUE.equals(column.getPinned()),
                    Boolean.TRUE.equals(column.getRepeatable()), Boolean.TRUE.equals(column.getRenamable()),
                    column.getFormula(), values));
        }
        layout.setColumns(columns);
        return layout;
    }

    private static String groupKey(Integer groupId) {
        return GROUP_KEY_PREFIX + groupId;
    }

    /** A column group: its id when saved, the key columns name it by, and its display settings. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Group {
        private Integer id;
        private String key;
        private String name;
        private String color;
        private boolean repeatable;
        private boolean renamable;
    }

    /** A column: its id when saved, its key, the key of its group (null when ungrouped) and its settings. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Column {
        private Integer id;
        private String key;
        private String groupKey;
        private String name;
        private String type;
        private String headerColor;
        private Integer width;
        private String numberFormat;
        private String numberUnit;
        private String numberUnitPosition;
        private boolean pinned;
        private boolean repeatable;
        private boolean renamable;
        private String formula;
        private List<Value> values = new ArrayList<>();

        /** The ref formulas use for this column: its id when saved, otherwise its key (null when it has neither). */
        public String refKey() {
            return id != null ? String.valueOf(id) : key;
        }
    }

    /** A selectable value of a column. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Value {
        private String value;
        private String color;
    }
}
