package com.calvitra.report.excel.model.components.report_table.elements.table;

import com.calvitra.terms.ParagraphInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A cell of a document table row: its paragraphs, the columns it spans and whether it continues the cell above. */
@Getter
@Setter
public class SimpleTableCellElement {

    private final List<ParagraphInfo> paragraphInfos;
    private TableRowElement tableRowElement;
    private int hMerge = 1;
    private boolean vMerge;

    public SimpleTableCellElement(List<ParagraphInfo> paragraphInfos) {
        this.paragraphInfos = paragraphInfos;
    }

    public void setHMerge(int hMerge) {
        this.hMerge = hMerge;
    }

    public void setVMerge(boolean vMerge) {
        this.vMerge = vMerge;
    }

    public int getHMerge() {
        return hMerge;
    }

    public boolean isVMerge() {
        return vMerge;
    }
}
