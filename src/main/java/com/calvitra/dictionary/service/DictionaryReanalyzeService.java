/*
 * Re-runs dictionary term analysis over stored analysis data and rebuilds statistics after a
 * dictionary changes. Each entry point loads the dictionary's terms and wraps them in a
 * folder-level or document-level term helper. It builds a ReanalysisParser around that helper and
 * has it parse the previously stored analysis. For folder and document runs, a StatisticsHelper
 * then regenerates stats from the parser, and the document's dictionary hash and analysis version
 * are written back. The folder path records the good-dictionary hash and the document path the
 * bad-dictionary hash, while shredding reports are only parsed.
 */
package com.calvitra.dictionary.service;

import com.calvitra.cells.CellReader;
import com.calvitra.common.ProductInfo;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.helper.DictionaryHelper;
import com.calvitra.document.repository.CellRepository;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.repository.ParagraphRepository;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.exception.CorruptedAnalysisDataException;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.exception.dictionary.DictionaryUnexpectedException;
import com.calvitra.folder.FolderRepository;
import com.calvitra.helper.DocumentTermAnalysisHelper;
import com.calvitra.helper.FolderTermAnalysisHelper;
import com.calvitra.helper.StatisticsHelper;
import com.calvitra.nextgen.repository.shredding.ShreddingReportCellRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportRepository;
import com.calvitra.parse.ReanalysisParser;
import com.calvitra.service.dictionary.model.Dictionary;
import com.calvitra.service.dictionary.model.DictionaryContent;
import com.calvitra.utils.CommonUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class DictionaryReanalyzeService {

    /**
     * In this class it is used only to be handed to each StatisticsHelper built by
     * getStatisticsHelper.
     */
    private final FolderRepository folderRepository;
    private final DocumentRepository documentRepository;
    private final ParagraphRepository paragraphRepository;
    private final CellRepository cellRepository;
    private final CellReader cellReader;
    private final DictionaryHomePageService dictionaryHomePageService;
    private final DictionaryService dictionaryService;
    private final ShreddingReportRepository shreddingReportRepository;
    private final ShreddingReportParagraphRepository shreddingReportParagraphRepository;
    private final ShreddingReportCellRepository shreddingReportCellRepository;

    /**
     * The term list and folder helper are built once and shared, but a new parser and
     * StatisticsHelper are made for every document. A CorruptedAnalysisDataException is logged and
     * rethrown. Any other exception is logged and rethrown unchecked, so the loop stops at the
     * first failing document and the caller is told that later documents were skipped.
     */
    public void reanalyzeStatsForFolder(Folder folder, Dictionary dictionary, String username, List<VTDocument> docList, int workspaceId, int eventId) {
        try {
            List<DictionaryTerm> terms = getDictionaryTerms(dictionary.getId());
            FolderTermAnalysisHelper folderTermHelper = new FolderTermAnalysisHelper(terms, Collections.emptyList());
            String eventDescription = DictionaryHelper.getEventDescription(eventId, folder.getName(), dictionary.getName());
            for (VTDocument document : docList) {
                ReanalysisParser parser = getReanalysisParser(eventId, null, folderTermHelper);
                parser.parseDocumentAnalysis(documentRepository, paragraphRepository, cellRepository, cellReader, folder.getId(), document);
                // The first two flags here are false, true, while reanalyzeStatsForDocument passes
                // true, false; the remaining flags are the same in both calls.
                getStatisticsHelper(username, parser, eventId, eventDescription).generateFolderStats(folder.getId(), Collections.singletonList(document), false, true, true, true, false, false);
                // The hash and version are written only after parsing and stats generation
                // succeed. A failure earlier leaves both at their old values.
                updateDocGoodDictionaryHash(dictionary.getId(), document);
                updateDocumentAnalysisVersion(document.getId(), workspaceId);
            }
        } catch (CorruptedAnalysisDataException e) {
            log.warn("Corrupted analysis data detected in folder ID {}: {}", folder.getId(), e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
            throw new RuntimeException(e);
        }
    }

    /**
     * Single-document counterpart of the folder path, using a document-level helper and the
     * bad-dictionary hash. It handles exceptions the same way: the corrupted-data exception is
     * rethrown and everything else is logged and rethrown unchecked.
     */
    public void reanalyzeStatsForDocument(int folderId, Dictionary dictionary, String username, VTDocument document, int workspaceId, int eventId) {
        try {
            List<DictionaryTerm> terms = getDictionaryTerms(dictionary.getId());
            DocumentTermAnalysisHelper documentTermHelper = new DocumentTermAnalysisHelper(terms, Collections.emptyList());
            String eventDescription = DictionaryHelper.getEventDescription(eventId, document.getName(), dictionary.getName());
            ReanalysisParser parser = getReanalysisParser(eventId, documentTermHelper, null);
            parser.parseDocumentAnalysis(documentRepository, paragraphRepository, cellRepository, cellReader, folderId, document);
            getStatisticsHelper(username, parser, eventId, eventDescription).generateFolderStats(folderId, Collections.singletonList(document), true, false, true, true, false, false);
            updateDocBadDictionaryHash(dictionary.getId(), document);
            updateDocumentAnalysisVersion(document.getId(), workspaceId);
        } catch (CorruptedAnalysisDataException e) {
            log.warn("Corrupted analysis data detected for document ID {}: {}", document.getId(), e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
            throw new RuntimeException(e);
        }
    }

    /**
     * There is no try/catch here, so every exception propagates to the caller. No statistics, hash
     * or version updates follow the parse.
     */
    public void reanalyzeStatsForForShreddingReport(Dictionary dictionary, String docName, ShreddingReport shreddingReport, int eventId) throws Exception {
        List<DictionaryTerm> terms = getDictionaryTerms(dictionary.getId());
        DocumentTermAnalysisHelper documentTermHelper = new DocumentTermAnalysisHelper(terms, List.of());
        ReanalysisParser parser = getReanalysisParser(eventId, documentTermHelper, null);
        parser.parseShreddingReportNextgenAnalysis(
                shreddingReportRepository,
                shreddingReportParagraphRepository,
                shreddingReportCellRepository,
                cellReader,
                shreddingReport,
                docName
        );
    }

    /**
     * The dictionary is fetched again by id instead of reusing the caller's object, so the hash
     * written is the one currently stored. The lookup can throw DictionaryNotFoundException.
     */
    void updateDocBadDictionaryHash(int dictionaryId, VTDocument document) throws SQLException, DictionaryNotFoundException {
        Dictionary dictionary = dictionaryService.getDictionaryWithDefaultDictionaryById(dictionaryId);
        documentRepository.updateDocBadDictionaryHash(document.getId(), dictionary.getHash());
    }

    void updateDocGoodDictionaryHash(int dictionaryId, VTDocument document) throws SQLException, DictionaryNotFoundException {
        Dictionary dictionary = dictionaryService.getDictionaryWithDefaultDictionaryById(dictionaryId);
        documentRepository.updateDocGoodDictionaryHash(document.getId(), dictionary.getHash());
    }

    /**
     * The document is re-read from the repository rather than taken from the caller's VTDocument,
     * so the update starts from the stored row as it stands after the hash update.
     */
    private void updateDocumentAnalysisVersion(int documentId, int workspaceId) throws SQLException {
        VTDocument document = documentRepository.getDocument(workspaceId, documentId);
        document.setAnalysisVersion(ProductInfo.productVersion);
        documentRepository.updateDocument(document);
    }

    /**
     * Loads the stored dictionary content and converts it into the term list that the analysis
     * helpers consume.
     */
    private List<DictionaryTerm> getDictionaryTerms(Integer dictionaryId) throws SQLException, DictionaryUnexpectedException, DictionaryNotFoundException {
        DictionaryContent dictionaryContent = dictionaryHomePageService.loadDictionaryContent(dictionaryId);
        return dictionaryService.mapDictionaryContentToDictionaryTermList(dictionaryContent);
    }

    /**
     * In this class exactly one helper is non-null per call: the document and shredding paths pass
     * a document helper and null, and the folder path passes null and a folder helper.
     */
    public ReanalysisParser getReanalysisParser(int eventId, DocumentTermAnalysisHelper documentTermHelper, FolderTermAnalysisHelper folderTermHelper) {
        return new ReanalysisParser(eventId, documentTermHelper, folderTermHelper);
    }

    /**
     * The constructor does not take the repositories, so they are assigned directly to the
     * helper's fields before it is returned.
     */
    public StatisticsHelper getStatisticsHelper(String username, ReanalysisParser parser, int event, String eventDetails) {
        StatisticsHelper statisticsHelper = new StatisticsHelper(username, parser, event, eventDetails);
        statisticsHelper.folderRepository = folderRepository;
        statisticsHelper.documentRepository = documentRepository;
        return statisticsHelper;
    }

}
