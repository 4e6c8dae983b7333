package com.calvitra.report.excel.model.components.report_table.column;

import com.calvitra.report.excel.model.components.report_table.elements.inline.InlineElement;
import com.calvitra.report.excel.model.content.cell.CellContent;
import com.calvitra.report.excel.model.content.cell.CellStyle;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.Getter;

/**
 * A report table column: its header, what a row shows in it and how that looks, and tags naming
 * its kind (for example "Content" and "Multiple" for the columns of a document table's cells).
 */
@Getter
public class Column {

    private final ColumnHeader columnHeader;
    private final Function<InlineElement, CellContent> content;
    private final BiFunction<InlineElement, CellContent, CellStyle> style;
    private final Set<String> tags = new LinkedHashSet<>();

    public Column(ColumnHeader columnHeader, Function<InlineElement, CellContent> content,
                  BiFunction<InlineElement, CellContent, CellStyle> style, String... tags) {
        this.columnHeader = columnHeader;
        this.content = content;
        this.style = style;
        this.tags.addAll(Arrays.asList(tags));
    }

    public boolean containsTags(String... wanted) {
        return tags.containsAll(Arrays.asList(wanted));
    }

    public CellContent contentOf(InlineElement element) {
        return content.apply(element);
    }

    public CellStyle styleOf(InlineElement element, CellContent cellContent) {
        return style.apply(element, cellContent);
    }
}
