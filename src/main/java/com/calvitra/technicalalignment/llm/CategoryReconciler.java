/*
 * Merges the genre categories that several documents each proposed into one shared list by asking
 * the model once, then trims the result to MAX_CATEGORIES. reconcile first drops candidates that
 * have no categories and returns early when zero or one remain. Otherwise it builds a prompt from
 * summarise, sends it through callLlm and parses the reply with
 * ClassificationCategories.parseList. Any failure in the call or the parse yields an empty list
 * instead of an exception.
 */
package com.calvitra.technicalalignment.llm;

import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.technicalalignment.config.LlmFeatureChatClientFactory;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSink;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSinkAdvisor;
import com.calvitra.technicalalignment.service.ClassificationCategories;
import com.calvitra.technicalalignment.service.PromptProvider;

import java.util.List;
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
 * Single LLM call that reconciles per-document proposed genre categories into
 * one list, capped at {@value #MAX_CATEGORIES} entries.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CategoryReconciler {

    /**
     * This limit is used twice: it is rendered into the prompt as the requested maximum, and
     * capped enforces it again because the model may return more.
     */
    private static final int MAX_CATEGORIES = 10;

    private final LlmFeatureChatClientFactory chatClientFactory;
    private final PromptProvider promptProvider;

    public List<String> reconcile(List<DocumentCandidate> candidates,
                                  LlmCallAttribution attribution,
                                  TokenUsageSink usageSink) {
        // A null list counts as empty, and candidates whose categories are null or empty are
        // dropped; for example, three candidates where one has no categories leave two, and those
        // two go to the model.
        List<DocumentCandidate> usable = candidates == null
                ? List.of()
                : candidates.stream()
                        .filter(candidate -> candidate.categories() != null && !candidate.categories().isEmpty())
                        .toList();
        if (usable.isEmpty()) {
            return List.of();
        }
        // The single list is returned as is, apart from the cap, with no model call and so no
        // tokens spent.
        if (usable.size() == 1) {
            // Nothing to reconcile across a single document.
            return capped(usable.get(0).categories());
        }
        try {
            return capped(ClassificationCategories.parseList(callLlm(usable, attribution, usageSink)));
        } catch (Exception e) {
            log.warn("Category reconciliation failed, each document keeps its own categories: {}",
                    e.getMessage());
            // An empty result here means reconciliation failed, which is the same value as having
            // no usable candidates, so callers cannot tell the two cases apart.
            return List.of();
        }
    }

    private String callLlm(List<DocumentCandidate> candidates,
                           LlmCallAttribution attribution,
                           TokenUsageSink usageSink) {
        // The renderer uses angle brackets as delimiters, so the template's placeholders take the
        // form <maxCategories> and <documentSummaries>.
        Prompt aiPrompt = PromptTemplate.builder()
                .renderer(StTemplateRenderer.builder().startDelimiterToken('<').endDelimiterToken('>').build())
                .template(promptProvider.getPrompt("reconcile_document_categories"))
                .build()
                .create(Map.of(
                        "maxCategories", MAX_CATEGORIES,
                        "documentSummaries", summarise(candidates)));

        log.debug("Category reconciliation prompt:\n{}", promptText(aiPrompt));

        String content = chatClientFactory.genreClassificationChatClient(attribution)
                .prompt(aiPrompt)
                .advisors(new TokenUsageSinkAdvisor(usageSink))
                .call()
                .content();

        log.debug("Category reconciliation response: {}", content);
        // A null reply becomes an empty string, so parseList is never handed null.
        return content == null ? "" : content;
    }

    private String summarise(List<DocumentCandidate> candidates) {
        // Each block ends in a newline and the blocks are joined with the platform line separator,
        // so documents are set apart by a blank line; a blank subject matter is written as "not
        // stated".
        return candidates.stream()
                .map(candidate -> ("Document: %s\nSubject matter: %s\nProposed categories: %s\n")
                        .formatted(candidate.documentName(),
                                candidate.subjectMatter() == null || candidate.subjectMatter().isBlank()
                                        ? "not stated"
                                        : candidate.subjectMatter(),
                                String.join(", ", candidate.categories())))
                .collect(Collectors.joining(System.lineSeparator()));
    }

    private List<String> capped(List<String> categories) {
        // Lists of ten or fewer entries are returned unchanged, while a longer list yields a
        // subList view of its first ten; for example, 13 categories become entries 0 to 9.
        return categories.size() <= MAX_CATEGORIES ? categories : categories.subList(0, MAX_CATEGORIES);
    }

    private String promptText(Prompt prompt) {
        // Only feeds the debug log.
        return prompt.getInstructions().stream().map(Content::getText).collect(Collectors.joining("\n"));
    }

    /**
     * One document's proposed categories for reconciliation.
     *
     * @param documentName name of the document
     * @param subjectMatter what this document is about
     * @param categories   the categories this document proposed
     */
    public record DocumentCandidate(String documentName, String subjectMatter, List<String> categories) {
    }
}
