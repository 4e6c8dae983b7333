/*
 * Loads the full paragraph text of documents the user referenced and packs each into one synthetic
 * RagDocumentChunk, with a single word budget shared by all documents. fetch resolves hashes to
 * documents in the repository's order and passes the remaining budget to the builder. The builder
 * appends paragraphs until the next one would overflow that budget or the paragraph cap is
 * reached, then adds a truncation notice. Errors end the fetch with whatever was built, so callers
 * continue with semantic retrieval.
 */
package com.calvitra.visi.service;

import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.visi.repository.ParagraphQueryRepository;
import com.calvitra.visi.repository.VisiDocumentRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Holds no per-call state; the budget and the chunk list live in local variables of fetch.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ReferencedDocumentFetcher {

    /**
     * Passed as the row limit to findDocumentParagraphs; receiving this many rows marks the
     * document as truncated.
     */
    static final int MAX_REFERENCED_DOC_PARAGRAPHS = 500;
    /**
     * Shared by all documents of one fetch and charged against chunk text, which includes the
     * header line and any truncation notice.
     */
    static final int REFERENCED_DOCS_WORD_BUDGET = 8000;
    static final String TRUNCATION_NOTICE = "\n[Content truncated — the document continues beyond this excerpt.]";

    private final VisiDocumentRepository visiDocumentRepository;
    private final ParagraphQueryRepository paragraphQueryRepository;

    /**
     * Resolves the referenced documents to full-document chunks. Budget-capped: documents are included in
     * order until the word budget is exhausted. Returns an empty list when cancelled; if fetching fails,
     * returns the chunks built so far.
     */
    public List<RagDocumentChunk> fetch(
            List<String> referencedDocumentHashes,
            Integer workspaceId,
            BooleanSupplier cancelled
    ) {
        // A null or empty hash list or a null workspace id returns at once without touching either
        // repository.
        if (referencedDocumentHashes == null || referencedDocumentHashes.isEmpty() || workspaceId == null) {
            return List.of();
        }
        List<RagDocumentChunk> chunks = new ArrayList<>();
        int remainingWords = REFERENCED_DOCS_WORD_BUDGET;
        try {
            List<VisiDocumentRepository.ReferencedDocument> documents =
                    visiDocumentRepository.resolveReferencedDocuments(referencedDocumentHashes, workspaceId);
            for (VisiDocumentRepository.ReferencedDocument document : documents) {
                // Checked before each document; cancellation discards even the chunks already
                // built.
                if (cancelled.getAsBoolean()) {
                    return List.of();
                }
                RagDocumentChunk chunk = buildReferencedDocumentChunk(document, workspaceId, remainingWords);
                if (chunk != null) {
                    // The whole chunk text is charged, header included: a 100-word document named
                    // Spec costs 107 words when its stored counts match whitespace splitting.
                    remainingWords -= countWords(chunk.getText());
                    chunks.add(chunk);
                }
                // Charging after the fact can drive remainingWords below zero; a small positive
                // remainder lets the next document yield a chunk holding only the header and the
                // notice. A document with no paragraphs leaves the budget unchanged.
                if (remainingWords <= 0) {
                    log.warn("RAG referenced-document fetch: word budget exhausted after {} of {} documents",
                            chunks.size(), documents.size());
                    break;
                }
            }
            // The second figure is the number of hashes asked for, which can differ from the
            // number of documents resolved.
            log.info("RAG referenced-document fetch: {} of {} referenced document(s) resolved to full content",
                    chunks.size(), referencedDocumentHashes.size());
        } catch (Exception e) {
            log.warn("RAG referenced-document fetch failed; continuing with semantic retrieval only: {}", e.getMessage());
        }
        return chunks;
    }

    /**
     * Builds a single full-document chunk from the document's paragraphs, cut off at the word budget or the
     * paragraph limit, with a notice appended when truncated. The chunk id is {@code "referenced-doc:" + hash}.
     * Returns null when the document has no paragraphs.
     */
    private RagDocumentChunk buildReferencedDocumentChunk(
            VisiDocumentRepository.ReferencedDocument document,
            Integer workspaceId,
            int wordBudget
    ) {
        List<ParagraphQueryRepository.ParagraphRow> rows = paragraphQueryRepository.findDocumentParagraphs(
                document.nextgenDocumentId(), workspaceId, MAX_REFERENCED_DOC_PARAGRAPHS);
        if (rows.isEmpty()) {
            log.warn("RAG referenced-document fetch: no paragraphs for document '{}' (id {})",
                    document.name(), document.nextgenDocumentId());
            return null;
        }

        StringBuilder text = new StringBuilder("Full content of the referenced document \"")
                .append(document.name()).append("\":\n");
        int words = 0;
        // Reaching the paragraph cap flags truncation up front, so a document of exactly 500
        // paragraphs is marked truncated even when every row fits.
        boolean truncated = rows.size() >= MAX_REFERENCED_DOC_PARAGRAPHS;
        for (ParagraphQueryRepository.ParagraphRow row : rows) {
            String paragraph = StringUtils.trimToNull(row.text());
            // Blank paragraphs are skipped and cost nothing.
            if (paragraph == null) continue;
            // A stored word count takes precedence over splitting the text on whitespace.
            int paragraphWords = row.wordCount() != null ? row.wordCount() : countWords(paragraph);
            // Stops at the first paragraph that would overflow, even if later ones would fit: with
            // budget 50 and paragraphs of 30, 25 and 5 words only the first is kept.
            if (words + paragraphWords > wordBudget) {
                truncated = true;
                break;
            }
            text.append('\n').append(paragraph);
            words += paragraphWords;
        }
        if (truncated) {
            text.append(TRUNCATION_NOTICE);
            log.warn("RAG referenced-document fetch: content of '{}' truncated ({} words kept)", document.name(), words);
        }

        RagDocumentChunk chunk = new RagDocumentChunk();
        chunk.setId("referenced-doc:" + document.hash());
        chunk.setText(text.toString());
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("id", document.hash());
        metadata.put("documentName", document.name());
        metadata.put("source", "REFERENCED_DOCUMENT");
        // Counts the rows returned, blank and cut-off ones included, not the paragraphs kept.
        metadata.put("paragraphCount", rows.size());
        chunk.setMetadata(metadata);
        return chunk;
    }

    private static int countWords(String text) {
        // Counts whitespace-separated tokens after trimming: "  a  b " gives 2, and null or blank
        // text gives 0.
        return StringUtils.isBlank(text) ? 0 : text.trim().split("\\s+").length;
    }
}
