/*
 * Sends a whole document's text to the model inside a format string supplied by the caller and
 * returns the trimmed reply. An empty string stands for blank input, an empty reply or any
 * failure.
 */
package com.calvitra.technicalalignment.llm;

import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.technicalalignment.config.LlmFeatureChatClientFactory;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSink;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSinkAdvisor;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ParagraphClassifier {

    private final LlmFeatureChatClientFactory chatClientFactory;

    /**
     * The prompt is a String.format pattern whose first %s receives the document text, so any
     * literal percent sign in it must be written as %%.
     */
    public String classifyDocumentText(String documentText, String prompt,
                                      LlmCallAttribution attribution,
                                      TokenUsageSink usageSink) {
        if (documentText == null || documentText.isBlank()) {
            log.warn("Empty document text provided for classification");
            return "";
        }

        log.info("Classifying document text: {} chars", documentText.length());

        try {
            // Formatting sits inside the try, so a malformed pattern is logged and returns an
            // empty string, just like a failed model call.
            String formattedPrompt = String.format(prompt, documentText);

            String rawResponse = chatClientFactory.documentClassificationChatClient(attribution)
                    .prompt()
                    .user(formattedPrompt)
                    .advisors(new TokenUsageSinkAdvisor(usageSink))
                    .call()
                    .content();

            // A null reply and an all-whitespace reply both end up as the empty string that
            // callers read as no classification.
            String cleaned = rawResponse == null ? "" : rawResponse.trim();
            if (cleaned.isEmpty()) {
                log.warn("Document classification returned empty response");
            }
            return cleaned;

        } catch (Exception e) {
            log.error("Failed document classification: {}", e.getMessage(), e);
            return "";
        }
    }
}
