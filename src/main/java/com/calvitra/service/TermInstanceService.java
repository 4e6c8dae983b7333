package com.calvitra.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.dictionarysearch.enums.DictionaryLevel;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.report.TermListManager;
import com.calvitra.request.TermInstanceDocumentRequest;
import com.calvitra.terms.NextgenTermInstanceParams;
import com.calvitra.terms.ParagraphInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Term instances (dictionary matches by paragraph or sentence) of library documents and of
 * shredding reports, for the dictionary search. The level names the dictionary searched: the
 * document's own ("document") or its folder's ("folder").
 */
@Service
@RequiredArgsConstructor
public class TermInstanceService {

    private final ContextManagerService contextManagerService;

    static String xmlElementName(String level) {
        return DictionaryLevel.FOLDER_LEVEL_DICTIONARY.getLevel().equals(level) ? "FolderDictionaryTerm" : "DocumentDictionaryTerm";
    }

    /**
     * Every paragraph (or sentence) of the shredding report's document, with the matches of the
     * given terms highlighted; byParagraph null counts as false.
     */
    public List<ParagraphInfo> getShreddingDocTermInstances(String username, String level, ShreddingReport shreddingReport,
                                                            NextgenDocument nextgenDocument, Boolean byParagraph,
                                                            List<String> allMatchingTerms) {
        NextgenTermInstanceParams params = NextgenTermInstanceParams.builder()
                .xmlElementName(xmlElementName(level))
                .shreddingReport(shreddingReport)
                .documentName(nextgenDocument.getName())
                .allMatchingTerms(allMatchingTerms)
                .includeAllParagraphs(true)
                .parseByParagraph(Boolean.TRUE.equals(byParagraph))
                .useMultipleColours(true)
                .highlightAllTerms(true)
                .ignoreList(List.of())
                .build();
        return new TermListManager(username).getShreddingNextgenDocListTermInstances(params);
    }

    /**
     * For each requested document of the folder, in request order, its paragraphs holding matches
     * of the dictionary's terms (at most limit paragraphs when limit is positive), leaving out the
     * terms of the ignore list.
     */
    public Map<String, List<ParagraphInfo>> getDocListTermInstances(String level, int docSetId,
                                                                    List<TermInstanceDocumentRequest> docList,
                                                                    int limit, List<Object> ignoreList) {
        TermListManager manager = new TermListManager(contextManagerService.getContext().getUsername());
        List<String> ignored = ignoreList == null ? List.of() : ignoreList.stream().map(Objects::toString).toList();
        Map<String, List<ParagraphInfo>> result = new LinkedHashMap<>();
        for (TermInstanceDocumentRequest request : docList) {
            List<ParagraphInfo> paragraphs = manager.getTermInstances(xmlElementName(level), docSetId, request.getDocName(), null, true);
            paragraphs.removeIf(p -> p.getTerms() != null && !p.getTerms().isEmpty()
                    && p.getTerms().stream().allMatch(t -> ignored.contains(t.getName())));
            result.put(request.getDocName(), limit > 0 && paragraphs.size() > limit ? paragraphs.subList(0, limit) : paragraphs);
        }
        return result;
    }
}
