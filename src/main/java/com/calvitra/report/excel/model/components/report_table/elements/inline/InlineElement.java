package com.calvitra.report.excel.model.components.report_table.elements.inline;

import com.calvitra.report.excel.model.components.report_table.elements.BaseElement;
import com.calvitra.report.excel.model.components.report_table.elements.ElementGroup;
import com.calvitra.terms.ParagraphInfo;

import lombok.Getter;
import lombok.Setter;

/**
 * A row made from the document's text: its paragraph (context), its group, the element before it
 * in that group, its paragraph number (restarting on each page) and whether it holds hits or
 * follows a numbered section without a number of its own (below a reference).
 */
@Getter
@Setter
public abstract class InlineElement extends BaseElement {

    private ElementGroup elementGroup = ElementGroup.DEFAULT;
    private InlineElement previousInlineElement;
    private ParagraphInfo context;
    private boolean hasHit;
    private boolean belowRef;
    protected int paraNum;
    protected int paraNumEnd;

    /** The last paragraph number the element covers. */
    public int lastParaNum() {
        return paraNum;
    }
}
