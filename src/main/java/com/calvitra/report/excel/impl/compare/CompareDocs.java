package com.calvitra.report.excel.impl.compare;

import com.calvitra.exception.GenericBadRequestException;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.utils.FileTypeUtils;

/** The comparison of two versions of a document, paragraph by paragraph. */
public class CompareDocs extends CompareReport {

    /**
     * A legacy compare report needs two different documents (docId1, docId2) of the same kind:
     * both workbooks, or both not.
     */
    public static void validateDocuments(ReportContext reportContext) {
        String first = reportContext.getParameter("docId1");
        String second = reportContext.getParameter("docId2");
        if (first == null || second == null || first.equals(second)) {
            throw new GenericBadRequestException("Select two different documents to compare.");
        }
        String firstName = reportContext.getParameter("docName1");
        String secondName = reportContext.getParameter("docName2");
        if (firstName != null && secondName != null
                && FileTypeUtils.isExcelFile(firstName) != FileTypeUtils.isExcelFile(secondName)) {
            throw new GenericBadRequestException("A workbook can only be compared with another workbook.");
        }
    }
}
