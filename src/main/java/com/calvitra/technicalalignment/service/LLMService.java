/*
 * Forwards each technical alignment LLM request unchanged to one specialised collaborator and
 * returns that collaborator's result as it is. Every method passes the caller's attribution and
 * TokenUsageSink straight through, with no defaults filled in here. The class holds no state of
 * its own beyond the injected components, so its methods can be called in any order.
 */
package com.calvitra.technicalalignment.service;

import com.calvitra.llmcall.LlmInvocation;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.technicalalignment.dto.TechnicalTermDto;
import com.calvitra.technicalalignment.llm.CategoryReconciler;
import com.calvitra.technicalalignment.llm.DocumentGenreClassifier;
import com.calvitra.technicalalignment.llm.ParagraphClassifier;
import com.calvitra.technicalalignment.llm.ProposalOutlineGenerator;
import com.calvitra.technicalalignment.llm.TechnicalTermExtractor;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSink;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LLMService {

    private final TechnicalTermExtractor technicalTermExtractor;
    private final ParagraphClassifier paragraphClassifier;
    private final ProposalOutlineGenerator proposalOutlineGenerator;
    private final DocumentGenreClassifier documentGenreClassifier;
    private final CategoryReconciler categoryReconciler;

    /**
     * Extract technical terms using the default prompt.
     */
    public List<TechnicalTermDto> extractTechnicalTerms(List<String> paragraphTexts, String contextHint,
                                                        LlmCallAttribution attribution, TokenUsageSink usageSink) {
        // Uses the same extractor as extractTechnicalTermsWithCustomPrompt; the two differ only in
        // whether the caller supplies the prompt.
        return technicalTermExtractor.extract(paragraphTexts, contextHint, attribution, usageSink);
    }

    /**
     * Classify a document's genre from a representative text sample.
     */
    public String classifyDocumentGenre(String sampleText, LlmCallAttribution attribution, TokenUsageSink usageSink) {
        return documentGenreClassifier.classify(sampleText, attribution, usageSink);
    }

    /**
     * Reconcile pre-classified documents into a set of category labels.
     */
    public List<String> reconcileDocumentCategories(List<CategoryReconciler.DocumentCandidate> candidates,
                                                    LlmCallAttribution attribution, TokenUsageSink usageSink) {
        // Candidates are passed on as they are; handling of an empty list is left to the
        // reconciler.
        return categoryReconciler.reconcile(candidates, attribution, usageSink);
    }

    /**
     * Extract technical terms using a custom prompt.
     */
    public List<TechnicalTermDto> extractTechnicalTermsWithCustomPrompt(List<String> paragraphTexts, String customPrompt,
                                                                         String contextHint, LlmCallAttribution attribution,
                                                                         TokenUsageSink usageSink) {
        // customPrompt is passed alongside contextHint, not in place of it.
        return technicalTermExtractor.extractWithCustomPrompt(paragraphTexts, customPrompt, contextHint, attribution, usageSink);
    }

    /**
     * Classify a document's text content using the given prompt.
     */
    public String classifyDocumentText(String documentText, String prompt, LlmCallAttribution attribution,
                                       TokenUsageSink usageSink) {
        // Classifies whole document text with a prompt chosen by the caller, unlike
        // classifyDocumentGenre, which uses its own classifier and takes no prompt.
        return paragraphClassifier.classifyDocumentText(documentText, prompt, attribution, usageSink);
    }

    /**
     * Generate a proposal outline from the given prompt.
     */
    public LlmInvocation<String> generateProposalOutline(String prompt, LlmCallAttribution attribution,
                                                          TokenUsageSink usageSink) {
        // Unlike the other methods, this returns the LlmInvocation wrapper rather than a plain
        // value, so the caller gets everything the invocation carries along with the text.
        return proposalOutlineGenerator.generate(prompt, attribution, usageSink);
    }

    /** Variant that can request a degraded output budget. */
    public LlmInvocation<String> generateProposalOutline(String prompt, LlmCallAttribution attribution,
                                                          TokenUsageSink usageSink, boolean degradeOutputBudget) {
        // The flag is forwarded unchanged; even with false this calls the generator's
        // four-argument form, not the three-argument overload above.
        return proposalOutlineGenerator.generate(prompt, attribution, usageSink, degradeOutputBudget);
    }

}
