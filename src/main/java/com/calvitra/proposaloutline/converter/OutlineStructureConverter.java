/*
 * Converts proposal outlines between a nested volume/section tree and a flat list of rows that
 * each carry a level and an order index, and renders outline rows as HTML for a writing document.
 * toFlat walks the tree depth-first and threads one counter through the recursion. toHierarchical
 * rebuilds the tree from list position and level alone, nesting each row under the nearest earlier
 * row one level up and logging and dropping rows that do not fit. Both HTML builders share
 * appendHeadingWithNotes, which writes a heading, the row's writer's notes as the mode allows, and
 * an empty writing paragraph. No state is kept between calls.
 */
package com.calvitra.proposaloutline.converter;

import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem;
import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.OutlineSectionDto;
import com.calvitra.proposaloutline.dto.OutlineStructureDto;
import com.calvitra.proposaloutline.dto.OutlineVolumeDto;
import com.calvitra.proposaloutline.dto.SectionWritersNotes;
import com.calvitra.proposaloutline.dto.WritersNotesMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

@Slf4j
@Component
public class OutlineStructureConverter {

    /**
     * appendHeading clamps deeper outline levels to this, so a level-8 row still renders as an h6.
     */
    private static final int MAX_HEADING_LEVEL = 6;

    private static final String WRITERS_NOTES_LABEL_TEXT = "<strong>[WRITERS NOTES]</strong>";
    /**
     * Used alone when comments are off; the bare label text is reused inside the attribute-bearing
     * paragraph when they are on.
     */
    private static final String WRITERS_NOTES_LABEL = "<p>" + WRITERS_NOTES_LABEL_TEXT + "</p>";
    /**
     * Separates requirement lines from each other, and the requirements block from the notes
     * block, inside the comment attribute.
     */
    private static final String COMMENT_BLANK_LINE = "<p></p>";
    private static final String COMMENT_NOTES_HEADING = "<p><strong>Notes</strong></p>";
    private static final String REQUIREMENTS_INTRO = "<p>Requirements linked to this section:</p>";
    /**
     * The order must match the three cells built per requirement in appendWritersNotes: refLabel,
     * type, detail.
     */
    private static final List<String> REQUIREMENT_HEADERS = List.of("Req", "Type", "Detail");
    private static final List<String> NOTES_HEADERS = List.of("Notes");
    private static final String HEADER_CELL = "th";
    private static final String BODY_CELL = "td";
    /**
     * Appended after every heading and its notes, so each section leaves an empty line to type
     * into.
     */
    private static final String WRITING_SPACE = "<p><br></p>";

    /**
     * Null in gives null out. Example: volume A holding S1 (with subsection S1a) and S2, then
     * volume B, yields A(level 1, index 0), S1(2,1), S1a(3,2), S2(2,3), B(1,4).
     */
    public FlatOutlineStructureDto toFlat(OutlineStructureDto hierarchical) {
        if (hierarchical == null) {
            return null;
        }

        List<FlatOutlineSectionDto> flatSections = new ArrayList<>();
        // One counter numbers every row across all volumes; flattenSections returns the next
        // unused value.
        int orderIndex = 0;

        if (hierarchical.getVolumes() != null) {
            for (OutlineVolumeDto volume : hierarchical.getVolumes()) {
                // Volume rows carry only id, title and pageLimit; the section-only fields stay
                // unset.
                FlatOutlineSectionDto flatVolume = FlatOutlineSectionDto.builder()
                        .id(volume.getId())
                        .title(volume.getTitle())
                        .level(1)
                        .orderIndex(orderIndex++)
                        .pageLimit(volume.getPageLimit())
                        .build();
                flatSections.add(flatVolume);

                if (volume.getSections() != null) {
                    // The reassignment is needed because the int is passed by value; without it
                    // the next volume would reuse indexes already handed out.
                    orderIndex = flattenSections(volume.getSections(), flatSections, 2, orderIndex);
                }
            }
        }

        log.debug("Converted hierarchical outline to flat: {} sections", flatSections.size());

        return FlatOutlineStructureDto.builder()
                .sections(flatSections)
                .alignmentSummary(hierarchical.getAlignmentSummary())
                .build();
    }

    /**
     * Adds each section before its subsections (pre-order), one level deeper per recursion with no
     * cap, and returns the next unused order index.
     */
    private int flattenSections(List<OutlineSectionDto> sections, List<FlatOutlineSectionDto> flatSections,
                                int level, int orderIndex) {
        if (sections == null) {
            return orderIndex;
        }

        for (OutlineSectionDto section : sections) {
            FlatOutlineSectionDto flatSection = FlatOutlineSectionDto.builder()
                    .id(section.getId())
                    .title(section.getTitle())
                    .level(level)
                    .orderIndex(orderIndex++)
                    .sectionId(section.getSectionId())
                    .rationale(section.getRationale())
                    .evaluationFactor(section.getEvaluationFactor())
                    .sowRequirements(section.getSowRequirements())
                    .complianceNotes(section.getComplianceNotes())
                    .build();
            flatSections.add(flatSection);

            if (section.getSubsections() != null && !section.getSubsections().isEmpty()) {
                orderIndex = flattenSections(section.getSubsections(), flatSections, level + 1, orderIndex);
            }
        }

        return orderIndex;
    }

    /**
     * Unlike toFlat this never returns null: null or empty input gives an empty volume list,
     * keeping the alignment summary when the input itself is non-null. The rows' orderIndex values
     * are ignored; list position alone sets the order.
     */
    public OutlineStructureDto toHierarchical(FlatOutlineStructureDto flat) {
        if (flat == null || flat.getSections() == null || flat.getSections().isEmpty()) {
            return OutlineStructureDto.builder()
                    .volumes(new ArrayList<>())
                    .alignmentSummary(flat != null ? flat.getAlignmentSummary() : null)
                    .build();
        }

        List<OutlineVolumeDto> volumes = new ArrayList<>();
        List<FlatOutlineSectionDto> sections = flat.getSections();

        int i = 0;
        while (i < sections.size()) {
            FlatOutlineSectionDto current = sections.get(i);

            // Rows that appear before the first level-1 row have no volume to join, so they are
            // logged and dropped.
            if (current.getLevel() == 1) {
                OutlineVolumeDto volume = OutlineVolumeDto.builder()
                        .id(current.getId())
                        .title(current.getTitle())
                        .pageLimit(current.getPageLimit())
                        .sections(new ArrayList<>())
                        .build();

                i++;
                // Consumes rows until the next row at level 1 or below, which starts the next
                // outer iteration.
                while (i < sections.size() && sections.get(i).getLevel() > 1) {
                    FlatOutlineSectionDto sectionFlat = sections.get(i);

                    // Only level-2 rows attach to the volume directly. A deeper row reached here,
                    // such as a level-3 row straight after a volume, is skipped, and so is each
                    // deeper row after it, one at a time.
                    if (sectionFlat.getLevel() == 2) {
                        OutlineSectionDto section = createSectionFromFlat(sectionFlat);
                        volume.getSections().add(section);

                        i++;
                        // collectSubsections returns the index of the first row it did not
                        // consume, so the loop resumes there.
                        i = collectSubsections(sections, i, section, 3);
                    } else {
                        log.warn("Orphaned section at index {} with level {} - skipping", i, sectionFlat.getLevel());
                        i++;
                    }
                }

                volumes.add(volume);
            } else {
                log.warn("Non-volume item at start of list: level={}, title={}", current.getLevel(), current.getTitle());
                i++;
            }
        }

        log.debug("Converted flat outline to hierarchical: {} volumes", volumes.size());

        return OutlineStructureDto.builder()
                .volumes(volumes)
                .alignmentSummary(flat.getAlignmentSummary())
                .build();
    }

    // Consumes consecutive items at exactly expectedLevel (and their deeper descendants)
    // as children of parent; returns the index of the first item not consumed.
    private int collectSubsections(List<FlatOutlineSectionDto> sections, int startIndex,
                                   OutlineSectionDto parent, int expectedLevel) {
        // Parents built by createSectionFromFlat already have a list; this guard covers any parent
        // whose list is null.
        if (parent.getSubsections() == null) {
            parent.setSubsections(new ArrayList<>());
        }

        int i = startIndex;
        while (i < sections.size()) {
            FlatOutlineSectionDto current = sections.get(i);

            // Trace for levels [2,3,4,3,2] after the first 2: expected 3 takes the 3 and recurses;
            // expected 4 takes the 4; expected 5 breaks on the 3; expected 4 breaks on the 3;
            // expected 3 takes the second 3; expected 4 and then 3 break on the final 2, whose
            // index is returned.
            if (current.getLevel() < expectedLevel) {
                break;
            }

            if (current.getLevel() == expectedLevel) {
                OutlineSectionDto subsection = createSectionFromFlat(current);
                parent.getSubsections().add(subsection);

                i++;
                i = collectSubsections(sections, i, subsection, expectedLevel + 1);
            } else {
                break;
            }
        }

        return i;
    }

    /**
     * Level and orderIndex are not copied. The fresh mutable subsection list is what
     * collectSubsections appends to.
     */
    private OutlineSectionDto createSectionFromFlat(FlatOutlineSectionDto flat) {
        return OutlineSectionDto.builder()
                .id(flat.getId())
                .sectionId(flat.getSectionId())
                .title(flat.getTitle())
                .rationale(flat.getRationale())
                .evaluationFactor(flat.getEvaluationFactor())
                .sowRequirements(flat.getSowRequirements())
                .complianceNotes(flat.getComplianceNotes())
                .subsections(new ArrayList<>())
                .build();
    }

    /**
     * @param notesByItemId writer's-notes context per outline row, looked up by itemId;
     *                      rows without an entry get no writer's notes
     * @param mode          whether writer's notes are rendered as comments and whether their
     *                      content is written out
     */
    public String buildStartWritingHtml(List<ProposalOutlineItem> items, Map<Integer, SectionWritersNotes> notesByItemId,
                                        WritersNotesMode mode) {
        // Every row gets a heading in list order, whether or not it links a document.
        // notesByItemId must be non-null because getOrDefault is called on it for each row.
        StringBuilder html = new StringBuilder();
        for (ProposalOutlineItem item : items) {
            appendHeadingWithNotes(html, item, notesByItemId, mode);
        }
        return html.toString();
    }

    /**
     * Builds the combined document: each outline row's linked document content, in
     * outline order, with any row that has no usable linked content contributing a
     * heading (with writer's notes) instead.
     *
     * <p>More than one outline row can name the same linked document. A document already
     * carried once is never written a second time. A row whose document lookup returns
     * empty contributes a heading instead.</p>
     *
     * @param itemsInOutlineOrder    outline rows in display order
     * @param linkedDocumentHtml     resolves a linked document id to the content it should
     *                               contribute, or empty when there isn't a usable one
     * @param notesByItemId          writer's-notes context per outline row, looked up by itemId
     * @param mode                   how writer's notes are rendered
     */
    public CombinedHtmlResult buildCombinedOutlineHtml(List<ProposalOutlineItem> itemsInOutlineOrder,
                                                       Function<Integer, Optional<String>> linkedDocumentHtml,
                                                       Map<Integer, SectionWritersNotes> notesByItemId,
                                                       WritersNotesMode mode) {
        StringBuilder html = new StringBuilder();
        // A list rather than a set, so the result reports ids in the order they were first
        // carried.
        List<Integer> carriedDocumentIds = new ArrayList<>();

        for (ProposalOutlineItem item : itemsInOutlineOrder) {
            Integer documentId = item.getNextgenDocumentId();

            if (documentId == null) {
                // A row with no linked document contributes a heading.
                appendHeadingWithNotes(html, item, notesByItemId, mode);
                continue;
            }

            // A document is carried at most once.
            if (carriedDocumentIds.contains(documentId)) {
                continue;
            }

            // Called at most once for each row whose document is not yet carried. Example: rows R1
            // and R2 both link doc 7, and R3 links nothing. If doc 7 has content, it is written
            // once, R2 adds nothing, R3 adds a heading, and carried is [7]. If doc 7 is empty, R1
            // and R2 each trigger a lookup and add a heading.
            Optional<String> existingContent = linkedDocumentHtml.apply(documentId);

            if (existingContent.isPresent()) {
                html.append(existingContent.get());
                carriedDocumentIds.add(documentId);
                continue;
            }

            // The row has a document, but it yielded no content. It is not marked as carried,
            // so a later row pointing at the same document gets its own attempt.
            appendHeadingWithNotes(html, item, notesByItemId, mode);
        }

        // The carried list is handed to the result as built here.
        return new CombinedHtmlResult(html.toString(), carriedDocumentIds);
    }

    /**
     * Rows missing from the map fall back to SectionWritersNotes.EMPTY, for which
     * appendWritersNotes writes nothing, so such rows get only a heading and the writing space.
     */
    private void appendHeadingWithNotes(StringBuilder html, ProposalOutlineItem item,
                                        Map<Integer, SectionWritersNotes> notesByItemId, WritersNotesMode mode) {
        appendHeading(html, item);
        appendWritersNotes(html, notesByItemId.getOrDefault(item.getId(), SectionWritersNotes.EMPTY), mode);
        html.append(WRITING_SPACE);
    }

    private void appendHeading(StringBuilder html, ProposalOutlineItem item) {
        // Example: level 2 gives h2, and level 9 gives h6 because of the clamp.
        String tag = "h" + Math.min(item.getLevel(), MAX_HEADING_LEVEL);
        // The data-outline-item-id attribute ties the heading back to its outline row. A null
        // title yields an empty heading, and any other title is HTML-escaped.
        html.append("<").append(tag).append(" data-outline-item-id=\"").append(item.getId()).append("\">")
            .append(HtmlUtils.htmlEscape(item.getTitle() != null ? item.getTitle() : ""))
            .append("</").append(tag).append(">");
    }

    /**
     * The label is written whenever notes exist; the requirement and notes tables follow only when
     * the mode includes content, each omitted if its list is empty.
     */
    private void appendWritersNotes(StringBuilder html, SectionWritersNotes writersNotes, WritersNotesMode mode) {
        if (writersNotes.isEmpty()) {
            return;
        }
        appendWritersNotesLabel(html, writersNotes, mode);
        if (!mode.includesContent()) {
            return;
        }
        if (!writersNotes.requirements().isEmpty()) {
            html.append(REQUIREMENTS_INTRO);
            // Null type or detail becomes an empty cell; appendRow escapes every cell.
            appendTable(html, REQUIREMENT_HEADERS, writersNotes.requirements().stream()
                .map(requirement -> List.of(requirement.refLabel(),
                        Objects.toString(requirement.type(), ""),
                        Objects.toString(requirement.detail(), "")))
                .toList());
        }
        if (!writersNotes.notes().isEmpty()) {
            // Each note becomes a one-cell row under the single Notes header.
            appendTable(html, NOTES_HEADERS, writersNotes.notes().stream().map(List::of).toList());
        }
    }

    // When comments are included, the label paragraph carries the notes as an escaped
    // comment attribute; otherwise only the plain label is written.
    private void appendWritersNotesLabel(StringBuilder html, SectionWritersNotes writersNotes,
                                         WritersNotesMode mode) {
        if (!mode.includesComments()) {
            html.append(WRITERS_NOTES_LABEL);
            return;
        }
        // The comment HTML is built from pieces that are already escaped, then escaped again as a
        // whole to fit inside the double-quoted attribute. Unescaping the attribute once gives
        // back HTML whose text is still escaped.
        html.append("<p ").append("data-vt-writers-comment").append("=\"")
            .append(HtmlUtils.htmlEscape(writersNotesComment(writersNotes))).append("\">")
            .append(WRITERS_NOTES_LABEL_TEXT)
            .append("</p>");
    }

    /**
     * Example: two requirements and one note give line1, blank, line2, blank, the Notes heading,
     * then the note paragraph. Empty parts are filtered first, so with no requirements there is no
     * leading blank; notes are not separated from each other.
     */
    private String writersNotesComment(SectionWritersNotes writersNotes) {
        String requirements = writersNotes.requirements().stream()
            .map(OutlineStructureConverter::requirementCommentLine)
            .collect(Collectors.joining(COMMENT_BLANK_LINE));
        String notes = writersNotes.notes().isEmpty() ? ""
            : COMMENT_NOTES_HEADING
              + writersNotes.notes().stream()
                  .map(note -> "<p>" + HtmlUtils.htmlEscape(note) + "</p>")
                  .collect(Collectors.joining());
        return Stream.of(requirements, notes).filter(StringUtils::isNotEmpty)
            .collect(Collectors.joining(COMMENT_BLANK_LINE));
    }

    /**
     * Example: refLabel R1, type Shall and null detail give "<p><strong>R1: Shall</strong> -
     * </p>". A blank type drops the colon and the type.
     */
    private static String requirementCommentLine(SectionWritersNotes.LinkedRequirement requirement) {
        String label = StringUtils.isBlank(requirement.type())
            ? requirement.refLabel()
            : requirement.refLabel() + ": " + requirement.type();
        return "<p><strong>" + HtmlUtils.htmlEscape(label) + "</strong> - "
            + HtmlUtils.htmlEscape(Objects.toString(requirement.detail(), "")) + "</p>";
    }

    /**
     * The header row uses th cells inside the same tbody as the body rows; no thead is written.
     */
    private void appendTable(StringBuilder html, List<String> headers, List<List<String>> rows) {
        html.append("<table><tbody>");
        appendRow(html, HEADER_CELL, headers);
        rows.forEach(row -> appendRow(html, BODY_CELL, row));
        html.append("</tbody></table>");
    }

    private void appendRow(StringBuilder html, String cellTag, List<String> cells) {
        html.append("<tr>");
        for (String cell : cells) {
            html.append('<').append(cellTag).append('>')
                .append(HtmlUtils.htmlEscape(cell))
                .append("</").append(cellTag).append('>');
        }
        html.append("</tr>");
    }

    /**
     * Result of {@link #buildCombinedOutlineHtml}.
     *
     * @param carriedDocumentIds document ids carried into the combined HTML, in the order
     *                           first carried; each id appears at most once
     */
    public record CombinedHtmlResult(String html, List<Integer> carriedDocumentIds) {

        /**
         * The number of distinct linked documents whose content was carried into the
         * combined document.
         */
        public int sectionsWithCarriedContent() {
            // This equals the number of distinct documents, because buildCombinedOutlineHtml adds
            // each id only once.
            return carriedDocumentIds.size();
        }
    }
}
