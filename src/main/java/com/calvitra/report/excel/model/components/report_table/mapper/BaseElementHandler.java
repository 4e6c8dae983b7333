/*
 * Abstract factory that turns paragraph data into report table elements. One paragraph, the
 * paragraphs of one table row, their compared forms, or an export setting each yield one element.
 * The protected elements context is where subclasses can look up groups and previous elements.
 */
package com.calvitra.report.excel.model.components.report_table.mapper;

import com.calvitra.report.excel.model.components.report_table.elements.BaseElement;
import com.calvitra.terms.ComparedParagraphInfo;
import com.calvitra.terms.ExportSettingInfo;
import com.calvitra.terms.ParagraphInfo;

import java.util.List;

/** Turns paragraphs (one, or a table row's) into report table elements. */
public abstract class BaseElementHandler {

    protected ElementsContext elementsContext;

    public abstract BaseElement createElement(ParagraphInfo paragraphInfo);

    public abstract BaseElement createElement(List<ParagraphInfo> paragraphInfos);

    public abstract BaseElement createElementForCompare(ComparedParagraphInfo comparedParagraphInfo);

    public abstract BaseElement createElementForCompare(List<ComparedParagraphInfo> comparedParagraphInfos);

    public abstract BaseElement createElement(ExportSettingInfo exportSettings);
}
