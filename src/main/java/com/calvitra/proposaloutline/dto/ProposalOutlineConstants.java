/*
 * Fixed limits for outline generation and classification: batch sizes, token budgets, maximum
 * recursion depth and maximum field lengths. Token budgets are estimated from text length with the
 * characters-per-token ratio, so a 24,000-token section budget is about 96,000 characters at 4
 * characters per token. A paragraph-count threshold switches large documents to a compact
 * classification path that has its own paragraph truncation length and its own output token
 * budget.
 */
package com.calvitra.proposaloutline.dto;

/**
 * Constants for proposal outline feature.
 */
public final class ProposalOutlineConstants {

	/**
	 * Throws even when reached through reflection, so the class only ever serves as a holder of
	 * static constants.
	 */
	private ProposalOutlineConstants() {
		throw new UnsupportedOperationException("Constants class cannot be instantiated");
	}

	/**
	 * Outline structure generation prompt version.
	 */
	public static final String OUTLINE_PROMPT_VERSION = "1.2.0";

	/**
	 * Classification batch size.
	 */
	public static final int CLASSIFICATION_BATCH_SIZE = 300;

	/**
	 * Maximum estimated tokens per section.
	 */
	public static final int MAX_TOKENS_PER_SECTION = 24_000;

	/**
	 * Maximum allowed tokens for the full proposal outline generation call.
	 */
	public static final int MAX_TOKENS_OUTLINE_GENERATION = 64_000;

	/**
	 * Estimated characters per token for approximation.
	 */
	public static final int ESTIMATED_CHARS_PER_TOKEN = 4;

	/**
	 * Maximum recursive depth to extract.
	 */
	public static final int MAX_RECURSIVE_DEPTH = 10;

	/**
	 * Maximum length for section title.
	 */
	public static final int MAX_TITLE_LENGTH = 500;

	/**
	 * Maximum length for page limit string.
	 */
	public static final int MAX_PAGE_LIMIT_LENGTH = 200;

	/**
	 * Maximum length for section references.
	 */
	public static final int MAX_SECTION_REF_LENGTH = 100;

	/**
	 * Maximum length for mark text.
	 */
	public static final int MAX_MARK_TEXT_LENGTH = 4000;

	/**
	 * Maximum length for a document type label.
	 */
	public static final int MAX_DOC_TYPE_LABEL_LENGTH = 300;

	/**
	 * Per-batch size for the LLM fallback classifier.
	 */
	public static final int LLM_FALLBACK_BATCH_SIZE = 300;

	/**
	 * Maximum output token budget for the compact classification fallback path.
	 */
	public static final int COMPACT_CLASSIFICATION_MAX_TOKENS = 10_000;

	/**
	 * Paragraph text truncation length on the compact classification path.
	 */
	public static final int COMPACT_CLASSIFICATION_PARAGRAPH_TRUNCATION_CHARS = 5_000;

	/**
	 * Paragraph count threshold that triggers the compact classification path.
	 */
	public static final int LARGE_DOCUMENT_PARAGRAPH_THRESHOLD = 1_000;
}
