/*
 * A concrete inline row, built either from one paragraph or from one export setting. display hands
 * the row to the visitor's simple inline element method.
 */
package com.calvitra.report.excel.model.components.report_table.elements.inline;

import com.calvitra.report.excel.displayable.DisplayVisitor;
import com.calvitra.terms.ExportSettingInfo;
import com.calvitra.terms.ParagraphInfo;

import lombok.Getter;

/** A row of one paragraph, or a row naming one export setting. */
@Getter
public class SimpleInlineElement extends InlineElement {

    private final ExportSettingInfo exportSettingInfo;

    public SimpleInlineElement(ParagraphInfo paragraphInfo) {
        this.exportSettingInfo = null;
        setContext(paragraphInfo);
    }

    public SimpleInlineElement(ExportSettingInfo exportSettingInfo) {
        this.exportSettingInfo = exportSettingInfo;
        // An export setting row still gets an empty paragraph as its context, so code that reads
        // the context finds a ParagraphInfo rather than null.
        setContext(new ParagraphInfo());
    }

    @Override
    public void display(DisplayVisitor drawable) {
        drawable.displaySimpleInlineElement(this);
    }
}
