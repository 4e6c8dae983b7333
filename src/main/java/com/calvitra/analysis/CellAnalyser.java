/*
 * Runs dictionary matching on a single workbook cell's text and returns it in the same result type
 * as a paragraph. The text is first sanitised; text the sanitiser rejects gives an empty result.
 * Otherwise the document and folder dictionaries are each searched on their own, only when
 * dictionary use is on and that dictionary's id and terms are both set. Both searches share the
 * context's whitelist and term-search flag.
 */
package com.calvitra.analysis;

import com.calvitra.analysis.context.AnalysisContext;
import com.calvitra.analysis.dictionary.DictionaryAnalysisConfig;
import com.calvitra.analysis.dictionary.DictionaryAnalysisResult;
import com.calvitra.analysis.dictionary.DictionaryAnalysisService;
import com.calvitra.analysis.model.ParagraphAnalysisResult;
import com.calvitra.analysis.text.TextSanitizer;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

/**
 * Analyses one workbook cell: the text is sanitised and matched against the document and folder
 * dictionaries, as for a paragraph, but no NLP runs on cells.
 */
@RequiredArgsConstructor
public class CellAnalyser {

    private final TextSanitizer textSanitizer;
    private final DictionaryAnalysisService dictionaryAnalysisService;

    public ParagraphAnalysisResult analyse(String text, AnalysisContext context) {
        Optional<String> sanitized = textSanitizer.sanitizeAndValidate(text);
        // Text the sanitiser rejects gives an empty result that keeps the original text, and no
        // dictionary is searched.
        if (sanitized.isEmpty()) {
            return ParagraphAnalysisResult.empty(text);
        }
        String cleanText = sanitized.get();
        // These stay null when dictionary use is off or that dictionary is not set, so callers
        // must handle null rather than an empty match list.
        DictionaryAnalysisResult docDictResult = null;
        DictionaryAnalysisResult folderDictResult = null;
        if (context.isShouldUseDictionary()) {
            if (context.getDocumentDictionaryId() != null && context.getDocumentDictionaryTerms() != null) {
                // Match offsets refer to cleanText, the sanitised text, not to the original cell
                // text.
                docDictResult = dictionaryAnalysisService.analyseText(cleanText, DictionaryAnalysisConfig.builder()
                        .dictionaryId(context.getDocumentDictionaryId())
                        .terms(context.getDocumentDictionaryTerms())
                        .whitelist(context.getReadabilityWhitelist())
                        .termSearch(context.getDictionaryTermSearch())
                        .build());
            }
            if (context.getFolderDictionaryId() != null && context.getFolderDictionaryTerms() != null) {
                folderDictResult = dictionaryAnalysisService.analyseText(cleanText, DictionaryAnalysisConfig.builder()
                        .dictionaryId(context.getFolderDictionaryId())
                        .terms(context.getFolderDictionaryTerms())
                        .whitelist(context.getReadabilityWhitelist())
                        .termSearch(context.getDictionaryTermSearch())
                        .build());
            }
        }
        // The result is marked non-empty even when neither dictionary found anything.
        return ParagraphAnalysisResult.builder()
                .originalText(text)
                .sanitizedText(cleanText)
                .documentDictionaryResult(docDictResult)
                .folderDictionaryResult(folderDictResult)
                .empty(false)
                .build();
    }
}
