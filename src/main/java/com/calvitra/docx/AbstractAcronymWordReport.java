/*
 * Builds a report document from a fresh docx4j package. generate() fills the main document part
 * with a header and acronym tables supplied by subclasses, runs the beforeSaving hook, saves the
 * package to a temporary .docx under the context's reports path, and returns an https URI naming
 * that file and an encoded download name. Subclasses provide table(), header() and dataProvider(),
 * and may override setOrientation and beforeSaving. The order of steps is fixed: content, hook,
 * save, name, URI.
 */
package com.calvitra.docx;

import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.docx.exception.WordReportException;
import com.calvitra.docx.impl.AcronymDocUtils;
import com.calvitra.report.TermListManager;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tbl;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
public abstract class AbstractAcronymWordReport implements ReportProcessor {
  /**
   * Supplies the docId parameter, the workspace id and the reports path read during generation.
   */
  protected ReportContext reportContext;
  protected TermListManager manager;

  protected DocumentRepository documentRepository;

  /**
   * Supplies the download file name pattern, a String.format template that takes the document
   * name.
   */
  protected final Config config;

  protected AbstractAcronymWordReport(
      ReportContext reportContext,
      TermListManager manager,
      DocumentRepository documentRepository,
      Config config) {
    this.reportContext = reportContext;
    this.manager = manager;
    this.documentRepository = documentRepository;
    this.config = config;
  }

  /**
   * Each call creates and saves a new package and temp file, and keeps nothing between calls apart
   * from the constructor fields.
   */
  public URI generate() throws WordReportException, URISyntaxException {
    WordprocessingMLPackage wordPackage = getMlPackage();
    MainDocumentPart document = wordPackage.getMainDocumentPart();
    generateWordContent(wordPackage, document);
    beforeSaving(document);

    File tempReport = saveReport(wordPackage, reportContext);

    String downloadDocName = getDownloadDocName(reportContext,
        this.config.getDownloadFileNamePattern());

    return getUri(tempReport.getName(), downloadDocName);
  }

  private WordprocessingMLPackage getMlPackage() throws WordReportException {
    WordprocessingMLPackage wordPackage;
    try {
      wordPackage = WordprocessingMLPackage.createPackage();
    } catch (InvalidFormatException e) {
      throw new WordReportException("error", e);
    }
    return wordPackage;
  }

  private String getDownloadDocName(ReportContext reportContext, String fileNameTemplate) {
    // Integer.valueOf sits outside the try, so a missing or non-numeric docId fails the whole
    // generate call. Failures in lookup, formatting or encoding are only logged, and the method
    // returns null.
    Integer docId = Integer.valueOf(reportContext.getParameter("docId"));
    String docName = null;
    String encodedUrl = null;
    try {
      docName = String.format(fileNameTemplate,
          documentRepository.getDocument(reportContext.getWorkspaceId(), docId).getName());
      // Form encoding turns spaces into '+': the pattern "%s.docx" with the name "Plan A" gives
      // "Plan+A.docx".
      encodedUrl = URLEncoder.encode(docName, StandardCharsets.UTF_8);
    } catch (Exception e) {
      log.error("Error getting document: {}", CommonUtils.getStackTrace(e));
    }

    return encodedUrl;
  }

  private void generateWordContent(WordprocessingMLPackage wordPackage,
      MainDocumentPart document) throws WordReportException {
    try {
      // Orientation is set on the body's own section properties before the page dimensions are
      // read below.
      setOrientation(document.getContents().getBody().getSectPr());
    } catch (Docx4JException e) {
      throw new WordReportException("Cannot get contents from document", e);
    }

    // Only the first section is consulted, and its writable width in twips is what the tables are
    // sized to fit.
    int writableWidthTwips =
        wordPackage.getDocumentModel().getSections().get(0).getPageDimensions()
            .getWritableWidthTwips();


    // The table builder may return several tables for one data set.
    Collection<Tbl> acronymTable = table().fill(writableWidthTwips, dataProvider());

    // The header is appended before the tables so it comes first in the body.
    header().addHeader(document);
    acronymTable.forEach(tbl -> {
      document.addObject(tbl);
      // An empty paragraph after every table keeps adjacent tables from running together.
      document.addParagraphOfText("");
    });

  }

  protected abstract AcronymWordTable<AcronymExtractor, List<Tbl>> table();

  protected abstract AcronymWordHeader header();


  @Override
  public void beforeSaving(MainDocumentPart document) throws WordReportException {
    /*
     * This method does nothing.
     *
     * It exists to be overriden where needed
     */
  }


  protected abstract <T extends AcronymExtractor> T dataProvider();

  /**
   * By default every report is landscape; subclasses override this to use another page setup.
   */
  protected void setOrientation(SectPr sectPr) {
    AcronymDocUtils.setLandscape(sectPr);
  }


  private File saveReport(WordprocessingMLPackage mlPackage, ReportContext reportContext)
      throws WordReportException {
    String reportsPath = reportContext.getReportsPath();

    File savingDirectory = new File(reportsPath);
    // mkdir creates only the last path level, so the parent of reportsPath must already exist.
    // Otherwise createTempFile fails and throws WordReportException.
    if (!savingDirectory.exists()) {
      savingDirectory.mkdir();
    }
    File reportFile;
    try {
      // The prefix and suffix give names like Word<random>.docx that are unique within the
      // directory. Only this name, not the full path, goes into the URI.
      reportFile = File.createTempFile("Word", ".docx", savingDirectory);

    } catch (IOException e) {
      throw new WordReportException("Error creating temp report", e);
    }

    try {
      mlPackage.save(reportFile);
    } catch (Docx4JException e) {
      throw new WordReportException("Error saving temp report", e);
    }
    return reportFile;

  }

  /**
   * The URI has a scheme, a path and a query but no host. Its two template variables are filled in
   * order: originalName, then downloadName.
   */
  private URI getUri(String originalName, String downloadName) throws URISyntaxException {
    return new URI(UriComponentsBuilder.newInstance()
        .scheme("https")
        .path("/report")
        .query("filename={fileName}")
        .query("downloadFilename={downloadFilename}")
        .buildAndExpand(originalName, downloadName)
        .toUriString());
  }
}
