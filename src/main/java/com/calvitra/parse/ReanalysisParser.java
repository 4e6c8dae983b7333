/*
 * Re-runs dictionary-term matching over an already analysed document, either a legacy stored
 * document or a shredding report, and writes the refreshed term data back. A parse method loads
 * the stored document-level analysis, then walks the stored paragraphs (or, for Excel files, the
 * stored cell rows) and passes each text to the term helper with this parser as the aggregator.
 * Matches reported through the add-term callbacks collect in a per-paragraph scratch list, which
 * is copied onto that paragraph and cleared, and in a document-wide map keyed by term id. After
 * the walk, the document-wide map replaces the term block of the document analysis, which is saved
 * along with a fresh timestamp.
 */
package com.calvitra.parse;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.calvitra.analysisschema.entity.Analysis;
import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.DocumentDictionaryTerm;
import com.calvitra.analysisschema.entity.DocumentDictionaryTermIdAsAttribute;
import com.calvitra.analysisschema.entity.DocumentDictionaryTerms;
import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.ExcelRow;
import com.calvitra.analysisschema.entity.FolderDictionaryTerm;
import com.calvitra.analysisschema.entity.FolderDictionaryTermIdAsAttribute;
import com.calvitra.analysisschema.entity.FolderDictionaryTerms;
import com.calvitra.analysisschema.entity.Paragraph;
import com.calvitra.cells.CellReader;
import com.calvitra.cells.CellSource;
import com.calvitra.common.DocumentTermAggregatorIfc;
import com.calvitra.common.FolderTermAggregatorIfc;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.document.repository.CellRepository;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.repository.ParagraphRepository;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.documentstore.db.tables.pojos.Paragraphs;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.entity.AnalysisEvent;
import com.calvitra.entity.Heading;
import com.calvitra.entity.ResultStatistics;
import com.calvitra.entity.SentenceStatistics;
import com.calvitra.exception.CorruptedAnalysisDataException;
import com.calvitra.helper.DocumentTermAnalysisHelper;
import com.calvitra.helper.FolderTermAnalysisHelper;
import com.calvitra.nextgen.domain.Report;
import com.calvitra.nextgen.domain.ReportSentence;
import com.calvitra.nextgen.repository.shredding.ShreddingReportCellRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportRepository;
import com.calvitra.parse.parsers.DocumentAnalysisJsonEventParser;
import com.calvitra.parse.parsers.ParagraphAnalysisJsonEventParser;
import com.calvitra.properties.ThresholdSettings;
import com.calvitra.readability.dto.IssueMask;
import com.calvitra.utils.FileTypeUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
public class ReanalysisParser implements DocumentTermAggregatorIfc, FolderTermAggregatorIfc {
  /**
   * Shared by every instance; the JavaTimeModule lets java.time values inside the analysis
   * entities serialize, and a configured ObjectMapper can be used from several threads.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

  /**
   * Both stay -1 until a parse method copies them from the DocumentInfo of the loaded analysis.
   */
  public int paragraphs = -1;
  public int words = -1;
  public List<Integer> sectionSizes = new ArrayList<>();
  public List<Heading> headings = new ArrayList<>();
  /**
   * Set to true when the loaded analysis has at least one heading; nothing in this class sets it
   * back to false.
   */
  public boolean headingsAvailable = false;
  /**
   * used temporarily when parsing paragraphs
   */
  public List<DocumentDictionaryTerm> paragraphDocumentDictionaryTerms = new ArrayList<>();
  /**
   * used to capture the entire document accessed document libraries, etc
   */
  public Map<UUID, DocumentDictionaryTermIdAsAttribute> documentDocumentDictionaryTerms = new HashMap<>();
  /**
   * Grows by each matched term's termMultiplier and is never reset here, so it counts every match
   * seen over this parser's lifetime.
   */
  public int documentTermHitCount = 0;
  /**
   * Keyed by document or report id; rewritten after every checked text, so it ends up holding the
   * final running hit count for that id.
   */
  public Map<Integer, Integer> totalDocumentTermFrequency = new HashMap<>();

  /**
   * used temporarily when parsing paragraphs
   */
  public List<FolderDictionaryTerm> paragraphFolderDictionaryTerms = new ArrayList<>();
  /**
   * used to capture the entire document accessed folder libraries, etc
   */
  public Map<UUID, FolderDictionaryTermIdAsAttribute> documentFolderDictionaryTerms = new HashMap<>();
  /**
   * Folder counterpart of documentTermHitCount, grown the same way by addFolderDictionaryTerm.
   */
  public int folderTermHitCount = 0;

  /**
   * Decides whether a parse refreshes document terms, folder terms or neither.
   */
  int eventId;

  FolderTermAnalysisHelper folderTermHelper = null;
  DocumentTermAnalysisHelper documentTermHelper = null;

  /**
   * Replaced at the start of each parse by an instance built from default ThresholdSettings;
   * documentResultstats is derived from it when the document-level analysis is saved.
   */
  SentenceStatistics documentStats = new SentenceStatistics();
  ResultStatistics documentResultstats = null;

  /**
   * Only the helper matching the event is used, since a parse takes the document-term branch
   * before the folder-term branch.
   */
  public ReanalysisParser(int eventId, DocumentTermAnalysisHelper documentTermAnalysisHelper, FolderTermAnalysisHelper folderTermAnalysisHelper) {
    this.eventId = eventId;
    this.folderTermHelper = folderTermAnalysisHelper;
    this.documentTermHelper = documentTermAnalysisHelper;
  }

  @NotNull
  private static DocumentAnalysis fetchDocumentAnalysis(DocumentRepository documentRepository, int folderId, VTDocument document) throws Exception {
    Optional<InputStream> documentAnalysisInputStream = documentRepository.streamDocumentAnalysisByFolderIdAndName(folderId, document.getName());
    if (documentAnalysisInputStream.isEmpty()) {
      throw new IllegalStateException("Document analysis not found for document: " + document.getName());
    }

    return DocumentAnalysisJsonEventParser.parse(documentAnalysisInputStream.get());
  }

  /**
   * The report holds the analysis as a JSON string; it is encoded as UTF-8 bytes so the same
   * stream parser as the legacy path can read it.
   */
  private static DocumentAnalysis fetchNextgenDocumentAnalysis(ShreddingReport shreddingReport) throws Exception {
    InputStream analysisStream = new ByteArrayInputStream(shreddingReport.getAnalysis().data().getBytes(StandardCharsets.UTF_8));
    return DocumentAnalysisJsonEventParser.parse(analysisStream);
  }

  @Transactional
  public ResultStatistics parseShreddingReportNextgenAnalysis(
      ShreddingReportRepository shreddingReportRepository,
      ShreddingReportParagraphRepository shreddingReportParagraphRepository,
      ShreddingReportCellRepository shreddingReportCellRepository,
      CellReader cellReader,
      ShreddingReport shreddingReport,
      String docName)
      throws Exception {
    // Document terms are refreshed for document-term association events and for the three listed
    // event ids; if both flags end up true, every branch below prefers document terms.
    boolean updateDocumentTerms = AnalysisEvent.isDocumentTermAssociationEvent(eventId) || 402 == eventId || 8 == eventId || 9 == eventId;

    boolean updateFolderTerms = AnalysisEvent.isFolderTermsEvent(eventId);

    DocumentAnalysis documentAnalysis = fetchNextgenDocumentAnalysis(shreddingReport);
    this.words = documentAnalysis.getDocumentInfo().getWords();
    this.paragraphs = documentAnalysis.getDocumentInfo().getParagraphs();

    ThresholdSettings thresholdSettings = new ThresholdSettings();
    documentStats = new SentenceStatistics(thresholdSettings);

    // emptyIfNull treats a missing heading list the same as an empty one, so only a non-empty list
    // sets the flag.
    if (documentAnalysis.getHeadings() != null
        && !ListUtils.emptyIfNull(documentAnalysis.getHeadings().getHeading()).isEmpty()) {
      headingsAvailable = true;
    }

    // Excel reports keep their text in cells, not paragraphs; when neither flag is set the cells
    // are neither read nor written.
    if (FileTypeUtils.isExcelFile(docName)) {
      if (updateDocumentTerms || updateFolderTerms) {
        // Walks the stored cells row by row; cells without an analysis are skipped for matching
        // but still written back with their row.
        cellReader.from(CellSource.SHREDDING_REPORT).forParent(shreddingReport.getId()).forEachRow(excelRow -> {
          excelRow.getCells().forEach(cellAnalysis -> {
            final var analysis = cellAnalysis.getAnalysis();
            if (analysis != null) {
              // The else branch below is reached only when updateFolderTerms is true, because the
              // enclosing check needs one of the two flags.
              if (updateDocumentTerms) {
                this.documentTermHelper.checkParagraphForTerms(cellAnalysis.getText(), this);
                // Runs after the check so the map holds the hit count including this cell's
                // matches.
                this.totalDocumentTermFrequency.put(shreddingReport.getId(), this.documentTermHitCount);
                addDocumentDictionaryTermsBlock(cellAnalysis);
              } else {
                this.folderTermHelper.checkParagraphForTerms(cellAnalysis.getText(), this);
                addFolderDictionaryTermsBlock(cellAnalysis);
              }
            }
          });
          // Persists the whole row after all its cells have been given their term lists.
          updateAndPersistCellStatisticsForRow(shreddingReportCellRepository, shreddingReport.getId(), excelRow);
        });
      }
    } else {
      // try-with-resources closes the repository stream whether iteration ends normally or by
      // exception.
      try (Stream<ShreddingReportParagraph> paragraphsStream = shreddingReportParagraphRepository.streamParagraphsByReportId(shreddingReport.getId())) {
        final var paragraphsStreamIterator = paragraphsStream.iterator();
        while (paragraphsStreamIterator.hasNext()) {
          final var paragraphRecord = paragraphsStreamIterator.next();
          // The stats column holds a JSON list of paragraph analyses, which is parsed back into
          // entities, changed in place and serialized again.
          try (InputStream is = new ByteArrayInputStream(paragraphRecord.getStats().data().getBytes(StandardCharsets.UTF_8))) {
            List<Paragraph> paragraphAnalysisList = ParagraphAnalysisJsonEventParser.parse(is);
            Iterator<Paragraph> paragraphAnalysisListIterator = paragraphAnalysisList.iterator();
            String updatedParagraphAnalysis = null;
            Integer[] sentenceCounts = null;
            while (paragraphAnalysisListIterator.hasNext()) {
              Paragraph currentParagraphAnalysis = paragraphAnalysisListIterator.next();
              final Report report = currentParagraphAnalysis.getReport();
              // Reset for each entry, so the value handed to the update after the loop comes from
              // the last entry in the list and is null if that entry was skipped.
              updatedParagraphAnalysis = null;
              // Hidden text and entries without report sentences are not checked for terms and
              // keep their stored terms unchanged.
              if (!currentParagraphAnalysis.isHiddenText() && report != null && report.getSentence() != null) {
                if (updateDocumentTerms) {
                  this.documentTermHelper.checkParagraphForTerms(currentParagraphAnalysis.getText(), this);
                  this.totalDocumentTermFrequency.put(shreddingReport.getId(), this.documentTermHitCount);
                  // The method reference lets the shared block method write the copied term list
                  // straight onto this report.
                  addDocumentDictionaryTermsBlock(currentParagraphAnalysis.getReport()::setDocumentDictionaryTerm);
                } else if (updateFolderTerms) {
                  this.folderTermHelper.checkParagraphForTerms(currentParagraphAnalysis.getText(), this);
                  addFolderDictionaryTermsBlock(currentParagraphAnalysis.getReport()::setFolderDictionaryTerm);
                }
                // Rebuilt from the sentence count: a report with 3 sentences gives [0, 1, 2]; a
                // missing or empty sentence list gives null.
                sentenceCounts = createSentenceIndexArray(report.getSentence());
                updatedParagraphAnalysis = objectMapper.writeValueAsString(currentParagraphAnalysis);
              }
            }

            // Called once per paragraph record, even when every entry was skipped; the helper
            // writes only when a flag is set.
            updateAndPersistShreddingReportParagraphStatistics(
                shreddingReportParagraphRepository,
                updateDocumentTerms,
                updateFolderTerms,
                paragraphRecord,
                updatedParagraphAnalysis,
                sentenceCounts);
          }
        }
      }
    }

    // Runs after every paragraph or cell has been processed, because it saves the document-wide
    // term map those steps filled.
    updateAndPersistShreddingReportStatistics(
        shreddingReportRepository,
        shreddingReport,
        documentAnalysis,
        updateDocumentTerms,
        updateFolderTerms);

    return documentResultstats;
  }

  @Transactional
  public ResultStatistics parseDocumentAnalysis(
      DocumentRepository documentRepository,
      ParagraphRepository paragraphRepository,
      CellRepository cellRepository,
      CellReader cellReader,
      int folderId,
      VTDocument document)
      throws Exception {
    // The same event rule as in the shredding report parse decides which terms are refreshed here.
    boolean updateDocumentTerms = AnalysisEvent.isDocumentTermAssociationEvent(eventId) ||
        402 == eventId ||
        8 == eventId ||
        9 == eventId;

    boolean updateFolderTerms = AnalysisEvent.isFolderTermsEvent(eventId);

    DocumentAnalysis documentAnalysis = fetchDocumentAnalysis(documentRepository, folderId, document);
    this.words = documentAnalysis.getDocumentInfo().getWords();
    this.paragraphs = documentAnalysis.getDocumentInfo().getParagraphs();

    ThresholdSettings thresholdSettings = new ThresholdSettings();
    documentStats = new SentenceStatistics(thresholdSettings);

    if (documentAnalysis.getHeadings() != null
        && !ListUtils.emptyIfNull(documentAnalysis.getHeadings().getHeading()).isEmpty()) {
      headingsAvailable = true;
    }

    if (FileTypeUtils.isExcelFile(document.getName())) {
      if (updateDocumentTerms || updateFolderTerms) {
        // Same per-cell flow as for shredding reports, reading cells stored under the legacy
        // document id.
        cellReader.from(CellSource.LEGACY_DOCUMENT).forParent(document.getId()).forEachRow(excelRow -> {
          excelRow.getCells().forEach(cellAnalysis -> {
            final var analysis = cellAnalysis.getAnalysis();
            if (analysis != null) {
              if (updateDocumentTerms) {
                this.documentTermHelper.checkParagraphForTerms(cellAnalysis.getText(), this);
                this.totalDocumentTermFrequency.put(document.getId(), this.documentTermHitCount);
                addDocumentDictionaryTermsBlock(cellAnalysis);

              } else {
                this.folderTermHelper.checkParagraphForTerms(cellAnalysis.getText(), this);
                addFolderDictionaryTermsBlock(cellAnalysis);
              }
            }
          });
          updateAndPersistCellStatisticsForRow(cellRepository, document.getId(), excelRow);
        });
      }
    } else {
      try (Stream<Paragraphs> paragraphsStream = paragraphRepository.streamParagraphsByDocumentId(document.getId())) {
        final var paragraphsStreamIterator = paragraphsStream.iterator();
        while (paragraphsStreamIterator.hasNext()) {
          final var paragraphRecord = paragraphsStreamIterator.next();
          // A record without stats cannot be re-parsed, so the whole parse stops here instead of
          // saving a partial result.
          if (paragraphRecord.getStats() == null) {
            throw new CorruptedAnalysisDataException("Paragraph stats is null for document '" + document.getName() + "' (ID " + document.getId() + "). Document requires full re-analysis.");
          }
          try (InputStream is = new ByteArrayInputStream(paragraphRecord.getStats().getBytes(StandardCharsets.UTF_8))) {
            List<Paragraph> paragraphAnalysisList = ParagraphAnalysisJsonEventParser.parse(is);
            Iterator<Paragraph> paragraphAnalysisListIterator = paragraphAnalysisList.iterator();
            String updatedParagraphAnalysis = null;
            // Starts at 0 and is replaced by the record's stored mask only when a term flag is
            // set, so the update keeps the existing mask.
            IssueMask issueMask = new IssueMask(0);
            Integer[] sentenceCounts = null;

            while (paragraphAnalysisListIterator.hasNext()) {
              Paragraph currentParagraphAnalysis = paragraphAnalysisListIterator.next();
              final Analysis analysis = currentParagraphAnalysis.getAnalysis();
              updatedParagraphAnalysis = null;
              if (!currentParagraphAnalysis.isHiddenText() && analysis != null && analysis.getSentence() != null) {
                if (updateDocumentTerms) {
                  this.documentTermHelper.checkParagraphForTerms(currentParagraphAnalysis.getText(), this);
                  this.totalDocumentTermFrequency.put(document.getId(), this.documentTermHitCount);
                  addDocumentDictionaryTermsBlock(currentParagraphAnalysis.getAnalysis()::setDocumentDictionaryTerm);
                  issueMask = paragraphRecord.getIssueMask() != null ? new IssueMask(paragraphRecord.getIssueMask()) : new IssueMask(0);
                  // Passes the stored counts through as they are; unlike the shredding report
                  // path, nothing is rebuilt from the sentences.
                  sentenceCounts = paragraphRecord.getSentenceCounts() != null ? paragraphRecord.getSentenceCounts() : null;

                } else if (updateFolderTerms) {
                  this.folderTermHelper.checkParagraphForTerms(currentParagraphAnalysis.getText(), this);
                  addFolderDictionaryTermsBlock(currentParagraphAnalysis.getAnalysis()::setFolderDictionaryTerm);
                  issueMask = paragraphRecord.getIssueMask() != null ? new IssueMask(paragraphRecord.getIssueMask()) : new IssueMask(0);
                  sentenceCounts = paragraphRecord.getSentenceCounts() != null ? paragraphRecord.getSentenceCounts() : null;
                }
                updatedParagraphAnalysis = objectMapper.writeValueAsString(currentParagraphAnalysis);
              } else if (currentParagraphAnalysis.getAnalysis() == null && currentParagraphAnalysis.getTableRowIndex() != null) {
                updatedParagraphAnalysis = objectMapper.writeValueAsString(currentParagraphAnalysis);
              }
            }

            updateAndPersistParagraphStatistics(
                paragraphRepository,
                updateDocumentTerms,
                updateFolderTerms,
                paragraphRecord,
                updatedParagraphAnalysis,
                issueMask,
                sentenceCounts);
          }
        }
      }
    }

    updateAndPersistDocumentStatistics(
        documentRepository,
        document,
        documentAnalysis,
        updateDocumentTerms,
        updateFolderTerms);

    return documentResultstats;
  }

  /**
   * For a non-empty row, deletes the stored analysis for that sheet and row and then inserts every
   * cell again, so cells absent from the row are gone afterwards; an empty row is left as stored.
   */
  private void updateAndPersistCellStatisticsForRow(CellRepository cellRepository, int documentId, ExcelRow excelRow) throws JsonProcessingException {
    if (!excelRow.getCells().isEmpty()) {
      cellRepository.removeCellsAnalysisForRow(documentId, excelRow.getIndex(), excelRow.getSheetRowIndex());
      for (final var cell : excelRow.getCells()) {
        cellRepository.insertCellAnalysis(documentId, excelRow.getIndex(), excelRow.getSheetRowIndex(), cell);
      }
    }
  }

  /**
   * Updates each cell in place and inserts it only when the update touched no row, for example a
   * cell that was never stored before.
   */
  private void updateAndPersistCellStatisticsForRow(ShreddingReportCellRepository cellRepository, int reportId, ExcelRow excelRow) throws JsonProcessingException {
    for (final var cell : excelRow.getCells()) {
      final var rowsUpdated = cellRepository.updateCellAnalysis(reportId, excelRow.getIndex(), excelRow.getSheetRowIndex(), cell);
      if (rowsUpdated == 0) {
        log.warn("Shredding report {} cell at sheet {} row {} column {} was not found to update; inserting it", reportId, excelRow.getIndex(), excelRow.getSheetRowIndex(), cell.getCell());
        cellRepository.insertCellAnalysis(reportId, excelRow.getIndex(), excelRow.getSheetRowIndex(), cell);
      }
    }
  }

  /**
   * Does nothing when neither flag is set; the word count is taken from the record, so only the
   * analysis, mask and sentence indexes can change.
   */
  private void updateAndPersistParagraphStatistics(
      ParagraphRepository paragraphRepository,
      boolean updateDocumentTerms,
      boolean updateFolderTerms,
      Paragraphs paragraphRecord,
      String updatedParagraphAnalysis,
      IssueMask issuesMask,
      Integer[] sentenceCounts) {

    if (updateDocumentTerms || updateFolderTerms) {
      paragraphRepository.
          updateParagraphAnalysis(paragraphRecord.getId(),
              updatedParagraphAnalysis, paragraphRecord.getWordCount(), issuesMask, sentenceCounts);
    }
  }

  /**
   * Same rule as the legacy paragraph update, without an issue mask.
   */
  private void updateAndPersistShreddingReportParagraphStatistics(
      ShreddingReportParagraphRepository paragraphRepository,
      boolean updateDocumentTerms,
      boolean updateFolderTerms,
      ShreddingReportParagraph paragraphRecord,
      String updatedParagraphAnalysis,
      Integer[] sentenceCounts) {

    if (updateDocumentTerms || updateFolderTerms) {
      paragraphRepository.
          updateParagraphAnalysis(paragraphRecord.getId(),
              updatedParagraphAnalysis, paragraphRecord.getWordCount(), sentenceCounts);
    }
  }

  /**
   * Snapshots the document statistics into the result returned by the parse, stamps the analysis
   * with the current epoch milliseconds as a string, and replaces the term block wholesale with
   * one entry per matched term id; the list order follows the HashMap and is not fixed.
   */
  private void updateAndPersistShreddingReportStatistics(
      ShreddingReportRepository shreddingReportRepository,
      ShreddingReport shreddingReport,
      DocumentAnalysis documentAnalysis,
      boolean updateDocumentTerms,
      boolean updateFolderTerms) throws JsonProcessingException {

    documentResultstats = new ResultStatistics(documentStats);
    documentAnalysis.setLastModDate(String.valueOf(Calendar.getInstance().getTimeInMillis()));
    if (updateDocumentTerms) {
      documentAnalysis.setDocumentDictionaryTerms(new DocumentDictionaryTerms());
      documentAnalysis.getDocumentDictionaryTerms().setDocumentDictionaryTerm(documentDocumentDictionaryTerms.values().stream().toList());
    } else if (updateFolderTerms) {
      documentAnalysis.setFolderDictionaryTerms(new FolderDictionaryTerms());
      documentAnalysis.getFolderDictionaryTerms().setFolderDictionaryTerm(documentFolderDictionaryTerms.values().stream().toList());
    }

    // The word count saved is the one already in the loaded analysis; nothing in this parse
    // changes it.
    shreddingReportRepository.updateDocumentAnalysis(shreddingReport.getId(), objectMapper.writeValueAsString(documentAnalysis), documentAnalysis.getDocumentInfo().getWords());
  }

  /**
   * Legacy counterpart of updateAndPersistShreddingReportStatistics, writing the same rebuilt
   * analysis to the document row.
   */
  private void updateAndPersistDocumentStatistics(
      DocumentRepository documentRepository,
      VTDocument document,
      DocumentAnalysis documentAnalysis,
      boolean updateDocumentTerms,
      boolean updateFolderTerms) throws JsonProcessingException {

    documentResultstats = new ResultStatistics(documentStats);
    documentAnalysis.setLastModDate(String.valueOf(Calendar.getInstance().getTimeInMillis()));
    if (updateDocumentTerms) {
      documentAnalysis.setDocumentDictionaryTerms(new DocumentDictionaryTerms());
      documentAnalysis.getDocumentDictionaryTerms().setDocumentDictionaryTerm(documentDocumentDictionaryTerms.values().stream().toList());
    } else if (updateFolderTerms) {
      documentAnalysis.setFolderDictionaryTerms(new FolderDictionaryTerms());
      documentAnalysis.getFolderDictionaryTerms().setFolderDictionaryTerm(documentFolderDictionaryTerms.values().stream().toList());
    }

    documentRepository.updateDocumentAnalysis(document.getId(), objectMapper.writeValueAsString(documentAnalysis), documentAnalysis.getDocumentInfo().getWords());
  }

  /**
   * Each term is copied so the list given to the paragraph stays independent of the scratch list
   * cleared below; with no matches the setter gets null, not an empty list.
   */
  private void addDocumentDictionaryTermsBlock(Consumer<List<DocumentDictionaryTerm>> setter) {
    if (paragraphDocumentDictionaryTerms.isEmpty()) {
      setter.accept(null);
    } else {
      List<DocumentDictionaryTerm> clonedParagraphDocumentDictionaryTerms = new ArrayList<>();
      for (DocumentDictionaryTerm term : paragraphDocumentDictionaryTerms) {
        clonedParagraphDocumentDictionaryTerms.add(new DocumentDictionaryTerm(term));
      }
      setter.accept(clonedParagraphDocumentDictionaryTerms);
    }
    removeAllParagraphDocumentDictionaryTerms();
  }

  /**
   * Cell version of the block above, writing the copies onto the cell analysis, which the caller
   * has already checked is not null.
   */
  private void addDocumentDictionaryTermsBlock(ExcelCell cell) {
    if (paragraphDocumentDictionaryTerms.isEmpty()) {
      cell.getAnalysis().setDocumentDictionaryTerm(null);
    } else {
      List<DocumentDictionaryTerm> clonedCellDocumentDictionaryTerms = new ArrayList<>();
      for (DocumentDictionaryTerm term : paragraphDocumentDictionaryTerms) {
        clonedCellDocumentDictionaryTerms.add(new DocumentDictionaryTerm(term));
      }
      cell.getAnalysis().setDocumentDictionaryTerm(clonedCellDocumentDictionaryTerms);
    }
    removeAllParagraphDocumentDictionaryTerms();
  }

  /**
   * Folder-term counterpart of the paragraph block method, with the same copy, null-when-empty and
   * clearing rules.
   */
  private void addFolderDictionaryTermsBlock(Consumer<List<FolderDictionaryTerm>> setter) {
    if (paragraphFolderDictionaryTerms.isEmpty()) {
      setter.accept(null);
    } else {
      List<FolderDictionaryTerm> clonedParagraphFolderDictionaryTerms = new ArrayList<>();
      for (FolderDictionaryTerm term : paragraphFolderDictionaryTerms) {
        clonedParagraphFolderDictionaryTerms.add(new FolderDictionaryTerm(term));
      }
      setter.accept(clonedParagraphFolderDictionaryTerms);
    }
    removeAllParagraphFolderDictionaryTerms();
  }

  /**
   * Folder-term counterpart of the cell block method; the cell analysis must not be null.
   */
  void addFolderDictionaryTermsBlock(ExcelCell cell) {
    if (paragraphFolderDictionaryTerms.isEmpty()) {
      cell.getAnalysis().setFolderDictionaryTerm(null);
    } else {
      List<FolderDictionaryTerm> clonedCellFolderDictionaryTerms = new ArrayList<>();
      for (FolderDictionaryTerm term : paragraphFolderDictionaryTerms) {
        clonedCellFolderDictionaryTerms.add(new FolderDictionaryTerm(term));
      }
      cell.getAnalysis().setFolderDictionaryTerm(clonedCellFolderDictionaryTerms);
    }
    removeAllParagraphFolderDictionaryTerms();
  }

  @Override
  public void addDocumentDictionaryTerm(DictionaryTerm term, int startIndex, int end) {
    DocumentDictionaryTerm documentDictionaryTerm = new DocumentDictionaryTerm();
    documentDictionaryTerm.setId(term.getId());
    documentDictionaryTerm.setOccurences(1);
    documentDictionaryTerm.setStart(startIndex);
    documentDictionaryTerm.setEnd(end);

    paragraphDocumentDictionaryTerms.add(documentDictionaryTerm);

    DocumentDictionaryTermIdAsAttribute documentDictionaryTermIdAsAttribute = documentDocumentDictionaryTerms.get(term.getId());
    if (documentDictionaryTermIdAsAttribute == null) {
      documentDictionaryTermIdAsAttribute = new DocumentDictionaryTermIdAsAttribute();
      documentDictionaryTermIdAsAttribute.setId(term.getId());
      documentDictionaryTermIdAsAttribute.setOccurences(1);
      documentDictionaryTermIdAsAttribute.setStart(0);
      documentDictionaryTermIdAsAttribute.setEnd(0);
    } else {
      documentDictionaryTermIdAsAttribute.setOccurences(documentDictionaryTermIdAsAttribute.getOccurences() + 1);
    }

    // Putting back an entry that came from the map changes nothing; the put matters only for a new
    // term id.
    this.documentDocumentDictionaryTerms.put(term.getId(), documentDictionaryTermIdAsAttribute);
    // Weighted by the term's multiplier: two matches of a term with multiplier 2 add 4.
    this.documentTermHitCount += term.termMultiplier;
  }

  @Override
  public void addFolderDictionaryTerm(DictionaryTerm term, int startIndex, int end) {
    FolderDictionaryTerm folderDictionaryTerm = new FolderDictionaryTerm();
    folderDictionaryTerm.setId(term.getId());
    folderDictionaryTerm.setOccurences(1);
    folderDictionaryTerm.setStart(startIndex);
    folderDictionaryTerm.setEnd(end);

    paragraphFolderDictionaryTerms.add(folderDictionaryTerm);

    FolderDictionaryTermIdAsAttribute folderDictionaryTermIdAsAttribute = documentFolderDictionaryTerms.get(term.getId());
    if (folderDictionaryTermIdAsAttribute == null) {
      folderDictionaryTermIdAsAttribute = new FolderDictionaryTermIdAsAttribute();
      folderDictionaryTermIdAsAttribute.setId(term.getId());
      folderDictionaryTermIdAsAttribute.setOccurences(1);
      folderDictionaryTermIdAsAttribute.setStart(0);
      folderDictionaryTermIdAsAttribute.setEnd(0);
    } else {
      folderDictionaryTermIdAsAttribute.setOccurences(folderDictionaryTermIdAsAttribute.getOccurences() + 1);
    }

    this.documentFolderDictionaryTerms.put(term.getId(), folderDictionaryTermIdAsAttribute);
    this.folderTermHitCount += term.termMultiplier;
  }

  /**
   * Only the number of sentences matters: n sentences give the indexes 0 to n-1.
   */
  private Integer[] createSentenceIndexArray(List<ReportSentence> sentences) {
    return sentences != null && !sentences.isEmpty() ? IntStream.range(0, sentences.size()).boxed().toArray(Integer[]::new) : null;
  }

  /**
   * Public so the aggregator contract can empty the scratch list between texts; the block methods
   * call it after every paragraph or cell.
   */
  public void removeAllParagraphDocumentDictionaryTerms() {
    this.paragraphDocumentDictionaryTerms.clear();
  }

  public void removeAllParagraphFolderDictionaryTerms() {
    this.paragraphFolderDictionaryTerms.clear();
  }
}
