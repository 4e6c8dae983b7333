/*
 * Turns one paragraph's text into a ParagraphAnalysisResult in three stages: sanitise and
 * validate, NLP analysis, then matching against the document and folder dictionaries. A
 * convenience method chains the stages for one paragraph with single-text NLP, while batching
 * callers run sanitise on each paragraph, call analyseNlp once, and then assemble each result. A
 * paragraph the sanitiser filters out becomes an empty result and skips dictionary matching. The
 * class keeps no state beyond its three injected services.
 */
package com.calvitra.analysis;

import com.calvitra.analysis.context.AnalysisContext;
import com.calvitra.analysis.dictionary.DictionaryAnalysisConfig;
import com.calvitra.analysis.dictionary.DictionaryAnalysisResult;
import com.calvitra.analysis.dictionary.DictionaryAnalysisService;
import com.calvitra.analysis.model.ParagraphAnalysisResult;
import com.calvitra.analysis.nlp.NlpAnalysisService;
import com.calvitra.analysis.nlp.NlpBatchResult;
import com.calvitra.analysis.nlp.NlpRequest;
import com.calvitra.analysis.nlp.model.NlpAnalysisResult;
import com.calvitra.analysis.text.TextSanitizer;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ParagraphAnalyser {
    private final TextSanitizer textSanitizer;
    private final NlpAnalysisService nlpAnalysisService;
    private final DictionaryAnalysisService dictionaryAnalysisService;

    /**
     * Convenience method that analyses a single paragraph standalone — sanitises the text, fires
     * single-text NLP if NLP is enabled in the context, then augments with dictionary terms.
     *
     * <p>Callers that batch paragraphs use the three-stage {@link #sanitise}, {@link #analyseNlp}
     * and {@link #analyse(String, String, NlpAnalysisResult, AnalysisContext)} methods instead.
     */
    public ParagraphAnalysisResult analyse(String text, AnalysisContext context) {
        Optional<String> sanitized = sanitise(text);
        // NLP runs only when the paragraph survives sanitising and the context enables it;
        // otherwise a null NLP result is passed on.
        NlpAnalysisResult nlpResult = (sanitized.isPresent() && context.isShouldUseNlp()) ? nlpAnalysisService.analyseText(sanitized.get()) : null;
        // orElse(null) sends a filtered paragraph to the empty-result branch of the stage-3
        // method.
        return analyse(text, sanitized.orElse(null), nlpResult, context);
    }

    /** Stage 1: sanitise + validate. {@code Optional.empty()} when the paragraph is filtered out. */
    public Optional<String> sanitise(String text) {
        return textSanitizer.sanitizeAndValidate(text);
    }

    /**
     * Stage 2: batch NLP for a set of pre-sanitised paragraphs.
     */
    public NlpBatchResult analyseNlp(List<String> sanitizedTexts, NlpRequest request) {
        // All sanitised texts go to the NLP service in one call, with the request passed through
        // unchanged.
        return nlpAnalysisService.analyseTexts(sanitizedTexts, request);
    }

    /** Stage 3: assemble a {@link ParagraphAnalysisResult} from sanitised text, NLP and dictionary hits. */
    public ParagraphAnalysisResult analyse(String text, String cleanText, NlpAnalysisResult nlpResult, AnalysisContext context) {
        // A null cleanText marks a filtered paragraph. The result keeps only the original text,
        // and any NLP result passed in is dropped.
        if (cleanText == null) {
            return ParagraphAnalysisResult.empty(text);
        }

        DictionaryAnalysisResult docDictResult = null;
        DictionaryAnalysisResult folderDictResult = null;
        // Dictionary matching runs only when the context enables it. Each dictionary is checked
        // independently and needs both its id and its term list, so either result may be null.
        if (context.isShouldUseDictionary()) {
            // Analyse Document Dictionary if present
            if (context.getDocumentDictionaryId() != null && context.getDocumentDictionaryTerms() != null) {
                // Both dictionaries use the same readability whitelist and term-search setting
                // from the context.
                docDictResult = dictionaryAnalysisService.analyseText(cleanText, DictionaryAnalysisConfig.builder()
                    .dictionaryId(context.getDocumentDictionaryId())
                    .terms(context.getDocumentDictionaryTerms())
                    .whitelist(context.getReadabilityWhitelist())
                    .termSearch(context.getDictionaryTermSearch())
                    .build());
            }

            // Analyse Folder Dictionary if present
            if (context.getFolderDictionaryId() != null && context.getFolderDictionaryTerms() != null) {
                folderDictResult = dictionaryAnalysisService.analyseText(cleanText, DictionaryAnalysisConfig.builder()
                    .dictionaryId(context.getFolderDictionaryId())
                    .terms(context.getFolderDictionaryTerms())
                    .whitelist(context.getReadabilityWhitelist())
                    .termSearch(context.getDictionaryTermSearch())
                    .build());
            }
        }

        // nlpResult may be null here when NLP was disabled, while the text itself is known to have
        // passed sanitising.
        return ParagraphAnalysisResult.builder()
            .originalText(text)
            .sanitizedText(cleanText)
            .nlpResult(nlpResult)
            .documentDictionaryResult(docDictResult)
            .folderDictionaryResult(folderDictResult)
            .empty(false)
            .build();
    }
}
