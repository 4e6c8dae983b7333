package com.calvitra.docx;

import com.calvitra.docx.exception.WordReportException;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;

/** A Word report's last step before it is saved. */
public interface ReportProcessor {

    void beforeSaving(MainDocumentPart document) throws WordReportException;
}
