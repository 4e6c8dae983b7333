package com.calvitra.report.excel.service;

import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.folder.FolderRepository;
import com.calvitra.macros.service.MacroService;
import com.calvitra.report.excel.impl.ExcelReport;
import com.calvitra.report.excel.model.dto.ExcelExportInstance;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.report.excel.service.spreadsheet.ExcelWorkbookService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * Writes an Excel report: the subclass fills a fresh workbook, which is saved as a new file in the
 * context's reports folder (with the workspace's macros added when asked for), and the download URL
 * of that file is returned.
 */
public abstract class ExcelReportService {

    protected final FolderRepository folderRepository;
    protected final DocumentRepository documentRepository;
    protected final MacroService macroService;

    protected ExcelReportService(FolderRepository folderRepository, DocumentRepository documentRepository,
                                 MacroService macroService) {
        this.folderRepository = folderRepository;
        this.documentRepository = documentRepository;
        this.macroService = macroService;
    }

    /** Fills the workbook with the report. */
    protected abstract void createReport(ExcelExportInstance excelExportInstance) throws Exception;

    /** The download URL of the written file. */
    protected abstract String getReportURLName(ExcelReport excelReport, File reportFile);

    public String generateReport(ExcelReport excelReport) throws Exception {
        ExcelWorkbookService workbookService = new ExcelWorkbookService();
        ReportContext context;
        File reportFile;
        try {
            createReport(new ExcelExportInstance(excelReport, workbookService));
            context = excelReport.getReportContext();
            Path reports = Path.of(context.getReportsPath());
            Files.createDirectories(reports);
            reportFile = File.createTempFile("Excel", ".xlsx", reports.toFile());
            try (OutputStream out = new FileOutputStream(reportFile)) {
                workbookService.getSpreadSheet().getWorkbook().write(out);
            }
        } finally {
            var workbook = workbookService.getSpreadSheet().getWorkbook();
            workbook.close(workbook);
        }
        if (context.isAddMacros()) {
            File macros = macroService.getMacro(context.getWorkspaceId());
            macroService.moveMacros(macros, reportFile);
            FileUtils.deleteDirectory(macros.toPath().getParent().toFile());
        }
        return getReportURLName(excelReport, reportFile);
    }
}
