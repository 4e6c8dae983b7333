/*
 * Builds report rows of dictionary term matches, one per paragraph or sentence of a document. Each
 * public method fetches ParagraphInfo matches from termInstanceService and walks them in order,
 * carrying a paraNo and previousPageNo pair from one paragraph to the next so getParaNo can number
 * them. The shredding methods also load the report's stored paragraphs once and pass them with the
 * document's symbols to paragraphAnalysisService for a criticality and notes per row, then
 * addResponse builds a ShreddingTermInstancesResponse with optional table coordinates.
 * getTermInstances applies the same numbering across several documents of a document set and
 * builds lighter DictionarySearchTermInstancesResponse items.
 */
package com.calvitra.dictionarysearch.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.dictionarysearch.dto.DictionarySearchTermInstancesResponse;
import com.calvitra.dictionarysearch.dto.SectionItem;
import com.calvitra.dictionarysearch.enums.DictionaryLevel;
import com.calvitra.discovery.utils.DocumentsValidation;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.nextgen.domain.enums.TermInstanceType;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.dto.ShreddingTermInstancesResponse;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.service.shredding.ParagraphAnalysisService;
import com.calvitra.nextgen.util.NextgenShreddingTermUtils;
import com.calvitra.nextgen.util.ShredTableLayout;
import com.calvitra.nextgen.util.TableColumnPositions;
import com.calvitra.request.TermInstanceDocumentRequest;
import com.calvitra.service.TermInstanceService;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.TableContext;
import com.calvitra.utils.FileTypeUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Lombok generates a constructor taking the six collaborators in field declaration order. The
 * numbering helpers are private, so createTermInstanceResponseItem is the only member here that a
 * subclass can override.
 */
@AllArgsConstructor
@Slf4j
public abstract class DictionarySearchService {
    private final DocumentRepository documentRepository;
    private final ContextManagerService contextManagerService;
    private final TermInstanceService termInstanceService;
    private final DocumentsValidation documentsValidation;
    private final ShreddingReportParagraphRepository shreddingReportParagraphRepository;
    private final ParagraphAnalysisService paragraphAnalysisService;

    /**
     * Returns one row per paragraph that isSection accepts, with the terms and linked paragraph
     * ids gathered for that section from sectionTerms. Matches are always fetched by paragraph
     * (the literal true), and the same true is passed when criticality is extracted.
     */
    public List<ShreddingTermInstancesResponse> getNextgenShreddingTermInstancesAsSections(String username, List<String> allMatchingTerms, ShreddingReport shreddingReport, NextgenDocument nextgenDocument) {

        FileTypeUtils.DocType docType = nextgenDocument.getFileType();
        if (docType == FileTypeUtils.DocType.Excel) {
            // Excel documents get an immutable empty list before any service or repository call is
            // made.
            return List.of();
        }
        List<ShreddingTermInstancesResponse> response = new ArrayList<>();
        // Created once and passed to isSection on every iteration, so that call sees the same list
        // object for the whole loop.
        List<String> locations = new ArrayList<>();

        // Retrieve all term instances once.
        List<ParagraphInfo> paragraphs = termInstanceService.getShreddingDocTermInstances(username, DictionaryLevel.DOCUMENT_LEVEL_DICTIONARY.getLevel(), shreddingReport, nextgenDocument, true, allMatchingTerms);

        // Pre-gather section terms once from the complete set of paragraphs.
        List<SectionItem> sectionTerms = NextgenShreddingTermUtils.buildSectionTerms(paragraphs, nextgenDocument, docType);

        // Keyed by ShreddingReportParagraph id and loaded once per call, so the loop does no
        // per-paragraph lookups against the repository; it is empty if the load failed.
        Map<Integer, ShreddingReportParagraph> paragraphMap = getParagraphsMap(shreddingReport.getId());
        Map<String, String> symbolsMap = paragraphAnalysisService.extractSymbolsMap(nextgenDocument);

        int paraNo = 0;
        int previousPageNo = 0;
        for (ParagraphInfo paragraphInfo : paragraphs) {

            // paraNo must be computed before previousPageNo is overwritten, because the PDF rule
            // compares this paragraph's page with the previous one. For PDF pages 1, 1, 2 the
            // numbers come out 1, 2, 1.
            paraNo = getParaNo(paraNo, previousPageNo, paragraphInfo, docType);
            // NumberUtils.toInt falls back to the previous page when the page number is null or
            // not numeric, so a paragraph without a page keeps the last known page.
            previousPageNo = NumberUtils.toInt(paragraphInfo.getPageNo(), previousPageNo);
            String location = NextgenShreddingTermUtils.getTermInstanceLocation(paragraphInfo, nextgenDocument.getName());

            // Check if this paragraph qualifies as a section.
            if (NextgenShreddingTermUtils.isSection(docType, sectionTerms, paragraphInfo, location, locations)) {
                List<String> allTerms = NextgenShreddingTermUtils.gatherAllTermsForASection(paragraphInfo.getParagraphId(), sectionTerms);
                Set<Integer> linkedParagraphs = NextgenShreddingTermUtils.gatherLinkedParagraphs(paragraphInfo.getParagraphId(), sectionTerms);
                // Criticality and notes come from the current paragraph's stats.
                Map.Entry<AmendmentReportCriticality, String> criticalityAndNotes = paragraphAnalysisService.extractCriticalityAndNotes(
                        ParagraphAnalysisService.extractStatsIgnoreEmpty(paragraphMap, paragraphInfo), true, paragraphInfo, symbolsMap
                );
                // Passing NONE means section rows are placed without the column layout of the
                // document's tables.
                addResponse(response, nextgenDocument, paragraphInfo, paraNo, location, docType, allTerms, linkedParagraphs,
                        criticalityAndNotes.getKey(), criticalityAndNotes.getValue(), TableColumnPositions.NONE);
            }
        }
        return response;
    }

    /**
     * byParagraph goes both to the term fetch and to the criticality extraction, so one call
     * yields either paragraph-level or sentence-level rows. Hidden paragraphs and, in reports
     * without table rows, empty table cells are left out.
     */
    public List<ShreddingTermInstancesResponse> getNextgenShreddingTermInstances(String username, List<String> allMatchingTerms,
                                                                                  ShreddingReport shreddingReport,
                                                                                  NextgenDocument document, Boolean byParagraph, List<Integer> hiddenParagraphs) {
        List<ShreddingTermInstancesResponse> response = new ArrayList<>();

        int paraNo = 0;
        int previousPageNo = 0;

        FileTypeUtils.DocType docType = document.getFileType();
        Map<Integer, ShreddingReportParagraph> paragraphMap = getParagraphsMap(shreddingReport.getId());

        Map<String, String> symbolsMap = paragraphAnalysisService.extractSymbolsMap(document);

        List<ParagraphInfo> paragraphs = termInstanceService.getShreddingDocTermInstances(username, DictionaryLevel.DOCUMENT_LEVEL_DICTIONARY.getLevel(), shreddingReport, document, byParagraph, allMatchingTerms);

        // Column positions are built from the table context of every fetched paragraph, hidden
        // ones included, because this happens before the visibility filter runs.
        boolean showsTableRows = ShredTableLayout.showsTableRows(shreddingReport);
        TableColumnPositions tableColumns = showsTableRows
                ? TableColumnPositions.of(paragraphs.stream().map(ParagraphInfo::getTableContext).toList())
                : TableColumnPositions.NONE;

        for (ParagraphInfo paragraphInfo : paragraphs) {

            // Numbering runs before the hidden check, so hidden paragraphs still use up a number.
            // A visible paragraph therefore keeps the same paraNo whether or not its neighbours
            // are hidden.
            paraNo = getParaNo(paraNo, previousPageNo, paragraphInfo, docType);
            previousPageNo = NumberUtils.toInt(paragraphInfo.getPageNo(), previousPageNo);
            // skip paragraphs that are hidden
            if (!NextgenShreddingTermUtils.isVisible(paragraphInfo, hiddenParagraphs)) {
                continue;
            }

            // When the report doesn't show table rows, table cells without visible text are dropped.
            if (!showsTableRows && isEmptyTableParagraph(paragraphInfo)) {
                continue;
            }

            Map.Entry<AmendmentReportCriticality, String> criticalityAndNotes = paragraphAnalysisService.extractCriticalityAndNotes(
                    ParagraphAnalysisService.extractStatsIgnoreEmpty(paragraphMap, paragraphInfo), byParagraph, paragraphInfo, symbolsMap
            );

            // Plain term rows carry no section terms and no linked paragraphs; only the section
            // method fills those.
            addResponse(response, document, paragraphInfo, paraNo,
                    NextgenShreddingTermUtils.getTermInstanceLocation(paragraphInfo, document.getName()),
                    docType,
                    List.of(),
                    Set.of(),
                    criticalityAndNotes.getKey(),
                    criticalityAndNotes.getValue(),
                    tableColumns
            );
        }
        return response;
    }

    /**
     * Runs the full pipeline twice, once by paragraph and once by sentence. Each run repeats the
     * term fetch, the report paragraph load and the symbol extraction. The EnumMap always holds
     * both keys, even when a list is empty.
     */
    public Map<TermInstanceType, List<ShreddingTermInstancesResponse>> getParagraphAndSentenceTermInstances(String username,
                                                                                                            List<String> allMatchingTerms, ShreddingReport shreddingReport,
                                                                                                            NextgenDocument document, List<Integer> hiddenParagraphs) {

        List<ShreddingTermInstancesResponse> paragraphInstances = getNextgenShreddingTermInstances(username, allMatchingTerms, shreddingReport, document, true, hiddenParagraphs);
        List<ShreddingTermInstancesResponse> sentenceInstances = getNextgenShreddingTermInstances(username, allMatchingTerms, shreddingReport, document, false, hiddenParagraphs);

        Map<TermInstanceType, List<ShreddingTermInstancesResponse>> result = new EnumMap<>(TermInstanceType.class);
        result.put(TermInstanceType.PARAGRAPH, paragraphInstances);
        result.put(TermInstanceType.SENTENCE, sentenceInstances);
        return result;
    }

    /**
     * Table fields are filled only when tableColumns.columnOf returns a column for this
     * paragraph's context. Otherwise tableId, row index and column count stay null, while the
     * column span is always whatever spanOf returns.
     */
    private void addResponse(List<ShreddingTermInstancesResponse> response, NextgenDocument doc,
                             ParagraphInfo term, int paraNo, String location, FileTypeUtils.DocType docType,
                             List<String> sectionTerms, Set<Integer> linkedParagraphs, AmendmentReportCriticality status,
                             String notes, TableColumnPositions tableColumns) {

        TableContext tableContext = term.getTableContext();
        Integer tableColumnIndex = tableColumns.columnOf(tableContext);
        // A null column index is the only signal used for "not placed in a table"; a non-null
        // TableContext alone is not enough.
        boolean inTable = tableColumnIndex != null;

        response.add(ShreddingTermInstancesResponse.builder()
                .docId(doc.getId().intValue())
                .docName(doc.getName())
                .paragraphIndex(String.valueOf(term.getParagraphIndex()))
                .sentenceIndex(term.getSentenceIndex()) // Include sentence index
                .sentenceId(term.getSentenceId())
                .legend(term.getTermsNames())
                .location(location)
                .ref(term.getSectionNumber())
                .section(NextgenShreddingTermUtils.determineSection(docType, term, location))
                .text(term.getParagraph())
                .categories(term.getCategories())
                .description(term.getDescriptions())
                .paraNo(paraNo)
                .plainText(term.getPlainTextParagraph())
                .terms(term.getLegend())
                .sectionTerms(sectionTerms)
                .paragraphId(term.getParagraphId())
                .cellId(term.getCellId())
                .linkedParagraphs(linkedParagraphs)
                .docType(docType)
                .criticality(status)
                .notes(notes)
                .tableId(inTable ? tableContext.getTableId() : null)
                .tableRowIndex(inTable ? tableContext.getRowIndex() : null)
                .tableColumnIndex(tableColumnIndex)
                .tableColumnSpan(tableColumns.spanOf(tableContext))
                .tableColumnCount(inTable ? tableColumns.columnCountOf(tableContext.getTableId()) : null)
                .build());
    }

    /**
     * Validates every requested document name against the workspace and document set before any
     * term lookup, so a bad name fails the whole request. It then returns one item per paragraph
     * that has terms in its legend, numbered per document with the same rules as the shredding
     * methods.
     */
    public List<DictionarySearchTermInstancesResponse> getTermInstances(int docSetId, List<TermInstanceDocumentRequest> docList,
                                                                        DictionaryLevel dictionaryLevel) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        // Validate that all requested document names exist in the folder
        List<String> requestedDocNames = docList.stream()
                .map(TermInstanceDocumentRequest::getDocName)
                .toList();
        documentsValidation.validateDocumentNamesRequest(workspaceId, docSetId, requestedDocNames);

        List<DictionarySearchTermInstancesResponse> response = new ArrayList<>();
        // Results are grouped by document name, which is then used both to load the document and
        // to choose its file type.
        Map<String, List<ParagraphInfo>> docSentenceMap = termInstanceService
                .getDocListTermInstances(dictionaryLevel.getLevel(), docSetId, docList, 0,
                        Collections.emptyList());
        for (Map.Entry<String, List<ParagraphInfo>> docParagraphInfo : docSentenceMap.entrySet()) {
            String docName = docParagraphInfo.getKey();
            // The stored document is loaded only for its id; names with no stored document are
            // skipped silently.
            VTDocument vtDocument = documentRepository.getDocument(workspaceId, docSetId, docName);
            if (vtDocument == null) {
                continue;
            }
            List<ParagraphInfo> sentences = docParagraphInfo.getValue();
            if (CollectionUtils.isEmpty(sentences)) {
                continue;
            }

            // The type comes from the file name alone. A name whose type getParaNo does not handle
            // makes it throw IllegalArgumentException, which ends the whole request rather than
            // skipping that document.
            FileTypeUtils.DocType docType = FileTypeUtils.getDocType(docName);
            // Numbering restarts for each document because both counters are reset here.
            int paraNo = 0;
            int previousPageNo = 0;
            for (ParagraphInfo paragraphInfo : sentences) {
                // Numbering runs before the empty-legend check, so paragraphs with no terms still
                // use up a number. On one PDF page, if the second of three paragraphs has no
                // terms, the rows returned are numbered 1 and 3.
                paraNo = getParaNo(paraNo, previousPageNo, paragraphInfo, docType);
                previousPageNo = NumberUtils.toInt(paragraphInfo.getPageNo(), previousPageNo);
                if (CollectionUtils.isEmpty(paragraphInfo.getLegend())) {
                    continue;
                }

                DictionarySearchTermInstancesResponse item =
                        createTermInstanceResponseItem(paragraphInfo, vtDocument.getId(), docName,
                                docSetId, paraNo);

                response.add(item);
            }
        }
        return response;
    }

    /**
     * Copies location, reference, text, categories and descriptions straight from the match;
     * docSetId and paraNo come from the caller's loop.
     */
    protected DictionarySearchTermInstancesResponse createTermInstanceResponseItem(
            ParagraphInfo paragraphInfo, int docId, String docName, int docSetId, int paraNo) {
        DictionarySearchTermInstancesResponse item = new DictionarySearchTermInstancesResponse();
        item.setDocId(docId);
        item.setDocName(docName);
        item.setParagraphIndex(String.valueOf(paragraphInfo.getParagraphIndex()));
        item.setDocSetId(docSetId);
        item.setLegend(paragraphInfo.getTermsNames());
        item.setLocation(NextgenShreddingTermUtils.getTermInstanceLocation(paragraphInfo, docName));
        item.setRef(paragraphInfo.getSectionNumber());
        item.setText(paragraphInfo.getParagraph());
        item.setCategories(paragraphInfo.getCategories());
        item.setDescription(paragraphInfo.getDescriptions());
        item.setParaNo(paraNo);
        item.setPlainText(paragraphInfo.getPlainTextParagraph());

        return item;
    }

    /**
     * PDF paragraphs are numbered within their page, while Word, Excel and HTML use the stored
     * paragraph index and ignore the running counters. Any other type throws, so callers must pass
     * a handled type.
     */
    private int getParaNo(int paraNo, int previousPageNo, ParagraphInfo paragraphInfo,
                          FileTypeUtils.DocType docType) {
        paraNo = switch (docType) {
            case PDF -> getPdfParaNo(paraNo, previousPageNo, paragraphInfo);
            case Word, Excel, HTML -> getParagraphIndex(paragraphInfo);
            default -> throw new IllegalArgumentException("Unsupported file type: " + docType);
        };
        return paraNo;
    }

    /**
     * A previousPageNo below 1 means no page has been seen yet, so numbering starts at 1. A higher
     * page also restarts at 1; the same page, or a lower one, adds 1. With previous page 3 and
     * count 4, a paragraph on page 2 gets 5. Unlike the caller's toInt, Integer.parseInt throws
     * NumberFormatException here once a previous page is known and this page number is not
     * numeric.
     */
    private int getPdfParaNo(int paraNo, int previousPageNo, ParagraphInfo paragraphInfo) {
        if (previousPageNo < 1) {
            paraNo = 1;
        } else if (Integer.parseInt(paragraphInfo.getPageNo()) > previousPageNo) {
            paraNo = 1;
        } else {
            paraNo++;
        }
        return paraNo;
    }

    private int getParagraphIndex(ParagraphInfo paragraphInfo) {
        return paragraphInfo.getParagraphIndex();
    }

    /**
     * Any exception while streaming is logged and swallowed, so callers get whatever was collected
     * before the failure, possibly an empty map, and their criticality lookups simply find fewer
     * paragraphs. If an id appears twice, the later paragraph replaces the earlier one.
     */
    private Map<Integer, ShreddingReportParagraph> getParagraphsMap(int reportId) {
        Map<Integer, ShreddingReportParagraph> paragraphMap = new HashMap<>();
        try {
            shreddingReportParagraphRepository.streamParagraphsByReportId(reportId).forEach(paragraph -> {
                paragraphMap.put(paragraph.getId(), paragraph);
            });
        } catch (Exception e) {
            log.error("Error fetching paragraphs for report ID {}", reportId, e);
        }
        return paragraphMap;
    }


    /**
     * True for a table paragraph whose text is missing or whitespace-only (NBSP counted as
     * whitespace). Non-table paragraphs are never treated as empty here.
     */
    private static boolean isEmptyTableParagraph(ParagraphInfo paragraphInfo) {
        // Paragraphs outside tables return false at once, so this filter can only drop table
        // cells.
        if (paragraphInfo.getTableContext() == null) {
            return false;
        }
        String paragraph = paragraphInfo.getParagraph();
        // `.isBlank()` alone does not treat NBSP as whitespace.
        return paragraph == null || paragraph.replace('\u00A0', ' ').isBlank();
    }
}
