/*
 * Turns shredding rows into display labels: paragraph and sentence labels from a repository
 * paragraph row, and cell and cell-sentence labels from a ShredReviewRow. Every public method
 * builds a base phrase and passes it through withSection, which appends the section or sheet after
 * a middle dot only when one is present.
 */
package com.calvitra.comment.resolver.label;

import com.calvitra.comment.repository.CommentResolverRepository;
import com.calvitra.nextgen.domain.shredding.ShredReviewRow;

/**
 * Builds human-readable labels for the item a shred comment is anchored to.
 */
public final class ShredLabels {

    private static final String SEPARATOR = " \u00b7 ";

    private ShredLabels() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * @return e.g. {@code "Paragraph 7 · Section 3"}
     */
    public static String paragraph(CommentResolverRepository.ParagraphRow row) {
        return withSection("Paragraph " + identifier(row), row.sectionNumber());
    }

    /**
     * @return e.g. {@code "Sentence in paragraph 7 · Section 3"}
     */
    public static String sentence(CommentResolverRepository.ParagraphRow row) {
        return withSection("Sentence in paragraph " + identifier(row), row.sectionNumber());
    }

    /**
     * @return e.g. {@code "Cell H12 · Sheet1"}
     */
    public static String cell(ShredReviewRow cell) {
        return withSection("Cell " + cell.label(), cell.sheet());
    }

    /**
     * @return e.g. {@code "Sentence in cell H12 · Sheet1"}
     */
    public static String cellSentence(ShredReviewRow cell) {
        return withSection("Sentence in cell " + cell.label(), cell.sheet());
    }

    /**
     * A null or blank section leaves the base untouched, so "Paragraph 7" with no section stays
     * "Paragraph 7"; otherwise the trimmed value is appended.
     */
    private static String withSection(String base, String sectionNumber) {
        return sectionNumber == null || sectionNumber.isBlank() ? base : base + SEPARATOR + sectionNumber.trim();
    }

    /**
     * The identifier a reviewer sees for a paragraph: the {@code paragraph_index} when
     * present, else the row {@code id}.
     */
    private static int identifier(CommentResolverRepository.ParagraphRow row) {
        // paragraphIndex is a nullable boxed value, and it is unboxed only after the null check.
        return row.paragraphIndex() == null ? row.id() : row.paragraphIndex();
    }
}
