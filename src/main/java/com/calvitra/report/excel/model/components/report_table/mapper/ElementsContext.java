/*
 * Keeps the group predicates and the latest inline element recorded for each group.
 * getElementGroupOf tests the predicates in map order and returns the first match, else DEFAULT.
 * Callers read and write the previous-element map to link elements within a group.
 */
package com.calvitra.report.excel.model.components.report_table.mapper;

import com.calvitra.report.excel.model.components.report_table.elements.ElementGroup;
import com.calvitra.report.excel.model.components.report_table.elements.inline.InlineElement;
import com.calvitra.terms.ParagraphInfo;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** The group each paragraph goes to (the first predicate it meets, else DEFAULT), and the last element made in each group. */
public class ElementsContext {

    private final Map<ElementGroup, Predicate<ParagraphInfo>> groupPredicates;
    private final Map<ElementGroup, InlineElement> previousInlineElements = new EnumMap<>(ElementGroup.class);

    public ElementsContext(Map<ElementGroup, Predicate<ParagraphInfo>> groupPredicates) {
        // Copying into a LinkedHashMap keeps the caller's iteration order, which decides the
        // winner when several predicates match. Later changes to the caller's map do not reach
        // this context.
        this.groupPredicates = new LinkedHashMap<>(groupPredicates);
    }

    public ElementGroup getElementGroupOf(ParagraphInfo paragraphInfo) {
        return groupPredicates.entrySet().stream()
                .filter(entry -> entry.getValue().test(paragraphInfo))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(ElementGroup.DEFAULT);
    }

    public InlineElement getPreviousInlineElementOf(ElementGroup group) {
        // Null until an element has been recorded for that group.
        return previousInlineElements.get(group);
    }

    public void setPreviousInlineElement(ElementGroup group, InlineElement element) {
        previousInlineElements.put(group, element);
    }
}
