/*
 * Configured by chained setters (group predicates, shared element context); from then walks the
 * paragraph list once. It hands single paragraphs or whole table rows to a fresh inline element
 * handler, attaches the shared context and files each element under its group. Each from call gets
 * a new handler and table map, so element links and table elements are not shared between calls.
 */
package com.calvitra.report.excel.model.components.report_table.mapper;

import com.calvitra.report.excel.model.components.report_table.elements.BaseElement;
import com.calvitra.report.excel.model.components.report_table.elements.BaseElementContext;
import com.calvitra.report.excel.model.components.report_table.elements.ElementGroup;
import com.calvitra.report.excel.model.components.report_table.elements.inline.InlineElement;
import com.calvitra.report.excel.model.components.report_table.elements.table.TableElement;
import com.calvitra.report.excel.model.components.report_table.elements.table.TableRowElement;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.TableContext;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Maps a document's paragraphs, in order, to report table elements by group: consecutive
 * paragraphs of the same table row become one row element, every other paragraph its own element.
 */
public class ParagraphInfoMapper {

    /**
     * Insertion order decides precedence; adding a group again replaces its predicate but keeps
     * its first position.
     */
    private final Map<ElementGroup, Predicate<ParagraphInfo>> groupPredicates = new LinkedHashMap<>();
    private BaseElementContext baseElementContext = new BaseElementContext();

    public ParagraphInfoMapper setBaseElementContext(BaseElementContext baseElementContext) {
        this.baseElementContext = baseElementContext;
        return this;
    }

    /** Paragraphs meeting the predicate go to the group (the first group added wins). */
    public ParagraphInfoMapper addGroupPredicate(ElementGroup group, Predicate<ParagraphInfo> predicate) {
        groupPredicates.put(group, predicate);
        return this;
    }

    /**
     * Every group gets a list, empty ones included, with elements in document order. Example: A
     * outside any table, then B and C in table 7 row 0, then D in table 7 row 1. These give three
     * elements in order: A alone, B with C, and D.
     */
    public Map<ElementGroup, List<BaseElement>> from(List<ParagraphInfo> paragraphInfos) {
        InlineElementHandler handler = new InlineElementHandler(new ElementsContext(groupPredicates));
        Map<ElementGroup, List<BaseElement>> elements = new EnumMap<>(ElementGroup.class);
        for (ElementGroup group : ElementGroup.values()) {
            elements.put(group, new ArrayList<>());
        }
        Map<Integer, TableElement> tables = new LinkedHashMap<>();
        // A null list yields the map of empty lists.
        List<ParagraphInfo> paragraphs = paragraphInfos == null ? List.of() : paragraphInfos;
        for (int i = 0; i < paragraphs.size(); i++) {
            ParagraphInfo paragraph = paragraphs.get(i);
            TableContext table = paragraph.getTableContext();
            BaseElement element;
            if (table == null) {
                element = handler.createElement(paragraph);
            } else {
                List<ParagraphInfo> row = new ArrayList<>();
                row.add(paragraph);
                // Pulls in following paragraphs with the same table id and row index, advancing i
                // so the outer loop resumes after the row. A paragraph outside tables or in
                // another row ends the run.
                while (i + 1 < paragraphs.size() && sameRow(table, paragraphs.get(i + 1).getTableContext())) {
                    row.add(paragraphs.get(++i));
                }
                element = handler.createElement(row);
            }
            if (element instanceof TableRowElement tableRow) {
                // Row elements of one table id share a single TableElement that holds the context;
                // other elements get the context directly.
                tableRow.setTableElement(tables.computeIfAbsent(table.getTableId(), id -> new TableElement(baseElementContext)));
            } else {
                element.setBaseElementContext(baseElementContext);
            }
            ElementGroup group = element instanceof InlineElement inline ? inline.getElementGroup() : ElementGroup.DEFAULT;
            elements.get(group).add(element);
        }
        return elements;
    }

    private static boolean sameRow(TableContext row, TableContext next) {
        return next != null && Objects.equals(row.getTableId(), next.getTableId())
                && Objects.equals(row.getRowIndex(), next.getRowIndex());
    }
}
