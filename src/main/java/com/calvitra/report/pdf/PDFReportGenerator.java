/*
 * Handles one request from start to finish. It reads the workspace from the context and the folder
 * and document ids from the request, then loads the document through the Spring DocumentRepository
 * bean. TermListManager supplies the paragraphs, which are wrapped in a small HTML page, turned
 * into PDF bytes and sent as a download named after the document. Any exception along the way is
 * logged and answered with status 500 instead of a file.
 */
package com.calvitra.report.pdf;

import com.calvitra.common.ContextManager;
import com.calvitra.common.util.HtmlToPdfConverter;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.report.ReportType;
import com.calvitra.report.TermListManager;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.FileTypeUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;

/**
 * Writes a library document as a PDF to the response: its paragraphs as text ("pdf"), or with the
 * chosen readability issues marked (plainLanguagePdf, metricsToShow[]). The document is given by
 * folderId and documentId (or docId).
 */
@Slf4j
public class PDFReportGenerator {

    /**
     * The CSS is embedded in the page head; the .long-word rule only affects markup that carries
     * that class.
     */
    private static final String STYLE = "body{font-family:sans-serif;font-size:11pt}h1{font-size:15pt}"
            + ".long-word{text-decoration:underline}span{padding:0 1px}";

    public void generateReportFile(HttpServletRequest request, HttpServletResponse response) {
        try {
            int workspaceId = ContextManager.getContext().getWorkspaceId();
            int folderId = Integer.parseInt(request.getParameter("folderId"));
            // documentId is preferred, and docId is used only when it is absent. If both are
            // missing, parseInt(null) throws a NumberFormatException, which ends in the 500
            // response.
            String documentId = request.getParameter("documentId") != null ? request.getParameter("documentId") : request.getParameter("docId");
            VTDocument document = ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class)
                    .getDocument(workspaceId, Integer.parseInt(documentId));
            TermListManager manager = new TermListManager(request);
            // Any report type other than PLAIN_LANGUAGE_PDF, including a missing one, produces the
            // plain-text version.
            boolean plainLanguage = ReportType.PLAIN_LANGUAGE_PDF == ReportType.of(request.getParameter("reportType"));
            List<ParagraphInfo> paragraphs = plainLanguage
                    ? manager.getPlainLanguageInstances(request.getParameterValues("metricsToShow[]"), folderId, document.getName(),
                        document.getLanguageDetected())
                    : manager.getDocumentParagraphs(FileTypeUtils.getDocType(document.getName()), null, folderId, document.getName());

            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"/><style>").append(STYLE)
                    .append("</style></head><body><h1>").append(StringEscapeUtils.escapeXml11(document.getName())).append("</h1>");
            for (ParagraphInfo paragraph : paragraphs) {
                // Plain-language paragraphs are inserted as they are because they carry their own
                // markup, while plain text is escaped. A null paragraph becomes an empty <p>.
                String text = plainLanguage ? paragraph.getParagraph() : StringEscapeUtils.escapeXml11(paragraph.getPlainTextParagraph());
                html.append("<p>").append(text == null ? "" : text).append("</p>");
            }
            html.append("</body></html>");
            byte[] pdf = new HtmlToPdfConverter().convert(html.toString());

            response.setContentType("application/pdf");
            // Passing UTF-8 makes Spring add an encoded filename* parameter, so document names
            // with non-ASCII characters survive the download.
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                    .filename(document.getName() + ".pdf", StandardCharsets.UTF_8).build().toString());
            response.setContentLength(pdf.length);
            response.getOutputStream().write(pdf);
            response.getOutputStream().flush();
        } catch (Exception e) {
            log.error("Cannot write the PDF report", e);
            // The response then has no body and only the error status.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
