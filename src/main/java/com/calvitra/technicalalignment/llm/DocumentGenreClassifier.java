/*
 * Asks the model once to name the genre of a document from a text sample. It uses the
 * classify_document_genre template, with the sample as its documentText variable. Blank input and
 * any failure of the model call both yield an empty string, so callers treat an empty result as no
 * classification.
 */
package com.calvitra.technicalalignment.llm;

import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.technicalalignment.config.LlmFeatureChatClientFactory;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSink;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSinkAdvisor;
import com.calvitra.technicalalignment.service.PromptProvider;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.ai.content.Content;
import org.springframework.ai.template.st.StTemplateRenderer;
import org.springframework.stereotype.Service;

/**
 * Single LLM call that classifies a document's genre from a sample of its text.
 * Best effort: on failure an empty classification is returned rather than failing.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentGenreClassifier {

    private final LlmFeatureChatClientFactory chatClientFactory;
    private final PromptProvider promptProvider;

    /**
     * Classifies a document's genre.
     *
     * @param sampleText a sample of the document text
     * @param attribution LLM usage attribution for admin cost reporting
     * @param usageSink invocation token-usage sink for admin cost reporting
     * @return the trimmed LLM response, or an empty string when there is no text
     *         or the call fails
     */
    public String classify(String sampleText,
                           LlmCallAttribution attribution,
                           TokenUsageSink usageSink) {
        // The check runs before the prompt is loaded, so blank text costs neither a template
        // lookup nor a model call.
        if (sampleText == null || sampleText.isBlank()) {
            return "";
        }
        // Loading and rendering the template sit outside the try, so an error there propagates to
        // the caller instead of becoming an empty string.
        String promptTemplate = promptProvider.getPrompt("classify_document_genre");
        // Angle-bracket delimiters mean the template refers to the sample as <documentText>.
        Prompt aiPrompt = PromptTemplate.builder()
                .renderer(StTemplateRenderer.builder().startDelimiterToken('<').endDelimiterToken('>').build())
                .template(promptTemplate)
                .build()
                .create(Map.of("documentText", sampleText));

        log.debug("Document genre classification prompt:\n{}", promptText(aiPrompt));

        try {
            // The client comes from genreClassificationChatClient, the same one category
            // reconciliation uses, and the advisor hands this call's token usage to usageSink.
            String content = chatClientFactory.genreClassificationChatClient(attribution)
                    .prompt(aiPrompt)
                    .advisors(new TokenUsageSinkAdvisor(usageSink))
                    .call()
                    .content();

            log.debug("Document genre classification response: {}", content);
            // The reply is trimmed so surrounding whitespace or newlines do not reach callers.
            return content == null ? "" : content.trim();
        } catch (Exception e) {
            log.warn("Document genre classification failed, proceeding without it: {}", e.getMessage());
            return "";
        }
    }

    private String promptText(Prompt prompt) {
        return prompt.getInstructions().stream().map(Content::getText).collect(Collectors.joining("\n"));
    }
}
