/*
 * Builds dictionary highlighting for one outline document. It picks a dictionary id (the
 * request's, else the outline's resolved one), loads that dictionary within the workspace, and
 * runs the analysis service over each paragraph's text. The dictionary's terms become one config
 * that is reused for every paragraph. Each paragraph's matches become position-sorted hits keyed
 * by term id. The result pairs these hits with a legend of the dictionary's groups and colours,
 * which is built whether or not any term matched.
 */
package com.calvitra.proposaloutline.dictionary;

import com.calvitra.analysis.dictionary.DictionaryAnalysisConfig;
import com.calvitra.analysis.dictionary.DictionaryAnalysisService;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.proposaloutline.dto.OutlineDictionaryHitsDto;
import com.calvitra.proposaloutline.dto.OutlineDictionaryHitsDto.Category;
import com.calvitra.proposaloutline.dto.OutlineDictionaryHitsDto.Hit;
import com.calvitra.proposaloutline.dto.OutlineDictionaryHitsDto.Legend;
import com.calvitra.proposaloutline.dto.OutlineDictionaryHitsDto.ParagraphHits;
import com.calvitra.proposaloutline.dto.OutlineDictionaryHitsDto.Term;
import com.calvitra.proposaloutline.dto.OutlineDocumentParagraphDto;
import com.calvitra.proposaloutline.exception.OutlineNotFoundException;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.service.ProposalOutlineService;
import com.calvitra.repository.DictionaryRepository;
import com.calvitra.service.dictionary.model.Dictionary;
import com.calvitra.service.dictionary.model.DictionaryContent;
import com.calvitra.service.dictionary.model.DictionaryGroup;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Produces the structured {@link OutlineDictionaryHitsDto} for the outline view's dictionary
 * highlighting — one analysis pass per paragraph against a single {@link DictionaryAnalysisConfig}
 * shared across the document.
 */
@Service
@RequiredArgsConstructor
public class OutlineDictionaryHitsService {

    /** Document order. */
    private static final Comparator<Hit> BY_POSITION = Comparator.comparingInt(Hit::start).thenComparingInt(Hit::end);

    private final ProposalOutlineService outlineService;
    @Qualifier("commonDictionaryRepository")
    private final DictionaryRepository dictionaryRepository;
    private final DictionaryService dictionaryService;
    private final DictionaryAnalysisService analysisService;

    /**
     * Hits for the outline's effective dictionary. A requested dictionary overrides the outline's
     * own choice.
     */
    public OutlineDictionaryHitsDto findHits(OutlineOwnerType ownerType, Integer ownerId,
                                             Integer documentId, Integer requestedDictionaryId,
                                             Integer workspaceId) throws SQLException {
        // An explicit request wins, even over a writer's no-dictionary choice; only when no
        // dictionary is requested does the outline's stored choice, resolved against the
        // workspace, decide.
        Integer dictionaryId = requestedDictionaryId != null
            ? requestedDictionaryId
            : outlineService.getOutlineDictionary(ownerType, ownerId, workspaceId).id();
        // A null id means the outline resolves to no dictionary, so the constant empty answer is
        // returned before any dictionary or paragraph is read.
        if (dictionaryId == null) {
            return OutlineDictionaryHitsDto.NO_DICTIONARY;
        }

        // The lookup is scoped by workspace, so an id that belongs to another workspace comes back
        // null and is reported as not found.
        Dictionary dictionary = dictionaryRepository.getDictionaryById(workspaceId, dictionaryId);
        if (dictionary == null) {
            throw new OutlineNotFoundException("Dictionary " + dictionaryId + " is not in this workspace");
        }

        // Paragraphs are loaded only once the dictionary is known to exist.
        List<OutlineDocumentParagraphDto> paragraphs =
            outlineService.getDocumentParagraphs(ownerType, ownerId, documentId, workspaceId);
        // The legend always describes the whole dictionary, even when the hit list is empty.
        return new OutlineDictionaryHitsDto(legendOf(dictionary), hitsIn(paragraphs, dictionary));
    }

    private List<ParagraphHits> hitsIn(List<OutlineDocumentParagraphDto> paragraphs, Dictionary dictionary) {
        List<DictionaryTerm> terms = termsOf(dictionary.getDictionaryContent());
        // With no terms there is nothing to match, so analysis is skipped entirely; findHits still
        // returns a legend.
        if (terms.isEmpty()) {
            return List.of();
        }
        // Built once and shared by every paragraph, so the term list is converted a single time
        // per request.
        DictionaryAnalysisConfig config = DictionaryAnalysisConfig.builder()
            .dictionaryId(dictionary.getId())
            .terms(terms)
            .build();
        // Paragraphs without any hit are dropped, so the list holds only highlighted paragraphs,
        // and each keeps its own index from the document.
        return paragraphs.stream()
            .map(paragraph -> new ParagraphHits(paragraph.index(), hitsInText(paragraph.text(), config)))
            .filter(paragraphHits -> !paragraphHits.hits().isEmpty())
            .toList();
    }

    private List<Hit> hitsInText(String text, DictionaryAnalysisConfig config) {
        // Matches whose end is not after their start are dropped as empty, and each remaining
        // match becomes a hit that carries its term id as a string. Sorting by start, then end,
        // turns hits (4,9), (0,3) and (4,6) into the order (0,3), (4,6), (4,9).
        return analysisService.analyseText(replaceCharactersThatLowerCaseToSeveral(text), config)
            .getMatches()
            .stream()
            .filter(match -> match.getEnd() > match.getStart())
            .map(match -> new Hit(match.getTerm().getId().toString(), match.getStart(), match.getEnd()))
            .sorted(BY_POSITION)
            .toList();
    }

    /**
     * Replaces each character whose lowercase form is longer than one character with
     * {@link Character#toLowerCase(char)} of it, so lowercasing the text keeps its length and the
     * match offsets stay aligned with the original characters.
     */
    private static String replaceCharactersThatLowerCaseToSeveral(String text) {
        if (text.toLowerCase().length() == text.length()) {
            return text; // the common case: nothing to normalise
        }
        StringBuilder normalised = new StringBuilder(text.length());
        // Works one UTF-16 char at a time. A char that lowercases to one char is kept unchanged,
        // and one that expands is replaced by its single-char lowercase. For the two-char text of
        // U+0130 followed by 'x' (lowercased length 3), U+0130 becomes 'i' and 'x' is kept, giving
        // "ix" of length 2.
        for (char codePoint : text.toCharArray()) {
            String lowercased = String.valueOf(codePoint).toLowerCase();
            normalised.append(lowercased.length() == 1 ? codePoint : Character.toLowerCase(codePoint));
        }
        return normalised.toString();
    }

    private List<DictionaryTerm> termsOf(DictionaryContent content) {
        // Null content maps to an empty list and never reaches the dictionary service.
        return content == null ? List.of() : dictionaryService.mapDictionaryContentToDictionaryTermList(content);
    }

    /** The dictionary's categories and their terms, each with its colour. */
    private static Legend legendOf(Dictionary dictionary) {
        DictionaryContent content = dictionary.getDictionaryContent();
        // Missing content or a null group list gives a legend with no categories, and a null term
        // list inside a group gives that category no terms.
        List<DictionaryGroup> groups = content != null && content.getDictionaryGroups() != null
            ? content.getDictionaryGroups()
            : List.of();
        List<Category> categories = groups.stream()
            .map(group -> new Category(group.getName(), group.getColour(),
                CollectionUtils.emptyIfNull(group.getDictionaryTerms()).stream()
                    .map(term -> new Term(term.getId().toString(), term.getName(), term.getColour()))
                    .toList()))
            .toList();
        return new Legend(dictionary.getId(), dictionary.getName(), categories);
    }
}
