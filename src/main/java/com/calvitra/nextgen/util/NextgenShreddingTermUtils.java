/*
 * Helpers of the shred report's section view. A term hit's location is its heading path (or its
 * page, or the document name); its section is its section number, else its nearest heading, else
 * its location. Consecutive hits of the same section form one SectionItem, opened by its first
 * paragraph, carrying every term found in the section and every paragraph in it.
 */
package com.calvitra.nextgen.util;

import com.calvitra.dictionarysearch.dto.SectionItem;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.utils.FileTypeUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class NextgenShreddingTermUtils {

    private static final String HEADING_SEPARATOR = " > ";

    private NextgenShreddingTermUtils() {
    }

    /** Where a hit sits: its heading path, else its page, else the document name. */
    public static String getTermInstanceLocation(ParagraphInfo paragraphInfo, String docName) {
        List<String> headings = paragraphInfo.getHeadingPath();
        if (headings != null && headings.stream().anyMatch(StringUtils::isNotBlank)) {
            return String.join(HEADING_SEPARATOR, headings.stream().filter(StringUtils::isNotBlank).toList());
        }
        if (StringUtils.isNotBlank(paragraphInfo.getPageNo())) {
            return "Page " + paragraphInfo.getPageNo();
        }
        return docName;
    }

    /** The section a hit belongs to: its section number, else its nearest heading, else its location. */
    public static String determineSection(FileTypeUtils.DocType docType, ParagraphInfo paragraphInfo, String location) {
        if (StringUtils.isNotBlank(paragraphInfo.getSectionNumber())) {
            return paragraphInfo.getSectionNumber();
        }
        List<String> headings = paragraphInfo.getHeadingPath();
        if (headings != null) {
            for (int i = headings.size() - 1; i >= 0; i--) {
                if (StringUtils.isNotBlank(headings.get(i))) {
                    return headings.get(i);
                }
            }
        }
        return location;
    }

    /** Consecutive hits of the same section grouped into sections, in document order. */
    public static List<SectionItem> buildSectionTerms(List<ParagraphInfo> paragraphs, NextgenDocument document,
                                                      FileTypeUtils.DocType docType) {
        List<SectionItem> sections = new ArrayList<>();
        SectionItem current = null;
        for (ParagraphInfo paragraph : paragraphs) {
            String location = getTermInstanceLocation(paragraph, document.getName());
            String section = determineSection(docType, paragraph, location);
            if (current == null || !Objects.equals(current.getSection(), section)) {
                current = SectionItem.builder().section(section).paragraphIndex(paragraph.getParagraphId()).build();
                sections.add(current);
            }
            for (String term : paragraph.getTermsNames()) {
                if (!current.getTerms().contains(term)) {
                    current.getTerms().add(term);
                }
            }
            current.getLinkedParagraphs().add(paragraph.getParagraphId());
        }
        return sections;
    }

    /**
     * Whether the hit opens a section not listed yet; the location of each opened section is added
     * to locations so that a section split by other content is listed once.
     */
    public static boolean isSection(FileTypeUtils.DocType docType, List<SectionItem> sectionTerms,
                                    ParagraphInfo paragraphInfo, String location, List<String> locations) {
        boolean opensSection = sectionTerms.stream()
                .anyMatch(section -> section.getParagraphIndex() == paragraphInfo.getParagraphId());
        if (!opensSection || locations.contains(location)) {
            return false;
        }
        locations.add(location);
        return true;
    }

    /** Every term found in the section opened by the paragraph. */
    public static List<String> gatherAllTermsForASection(int paragraphId, List<SectionItem> sectionTerms) {
        return sectionTerms.stream()
                .filter(section -> section.getParagraphIndex() == paragraphId)
                .flatMap(section -> section.getTerms().stream())
                .distinct()
                .toList();
    }

    /** Every paragraph of the section opened by the paragraph. */
    public static Set<Integer> gatherLinkedParagraphs(int paragraphId, List<SectionItem> sectionTerms) {
        Set<Integer> linked = new LinkedHashSet<>();
        sectionTerms.stream()
                .filter(section -> section.getParagraphIndex() == paragraphId)
                .forEach(section -> linked.addAll(section.getLinkedParagraphs()));
        return linked;
    }

    /** Whether the reviewer left the paragraph shown. */
    public static boolean isVisible(ParagraphInfo paragraphInfo, List<Integer> hiddenParagraphs) {
        return hiddenParagraphs == null || !hiddenParagraphs.contains(paragraphInfo.getParagraphId());
    }
}
