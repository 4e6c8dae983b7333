package com.calvitra.compare.factory;

import com.calvitra.report.excel.impl.compare.CompareDocs;
import com.calvitra.report.excel.impl.compare.CompareExcel;
import com.calvitra.report.excel.impl.compare.CompareReport;
import com.calvitra.utils.FileTypeUtils;

import org.springframework.stereotype.Component;

/** The comparison holder for a kind of document: cell by cell for workbooks, paragraph by paragraph otherwise. */
@Component
public class CompareReportFactory {

    public CompareReport createCompareReport(FileTypeUtils.DocType docType) {
        return docType == FileTypeUtils.DocType.Excel ? new CompareExcel() : new CompareDocs();
    }
}
