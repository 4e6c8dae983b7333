/*
 * Exports an outline to Word: one heading per section (at its outline level), followed by the
 * section's page limit, evaluation factor, SOW requirements and compliance notes where present.
 * The document is generated through the owner's document editor, so an export template can be
 * applied and the usual document properties are written.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineResponseDto;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Slf4j
@Service
@RequiredArgsConstructor
public class ProposalOutlineExportService {

    private static final int MAX_HEADING_LEVEL = 6;

    private final ProposalOutlineService outlineService;
    private final OutlineDocumentEditors documentEditors;

    /**
     * Streams the owner's outline as a .docx download named {@code fileName}.docx, generated into
     * the export template when {@code templateId} is given.
     */
    public void exportToDocx(OutlineOwnerType ownerType, Integer ownerId, Integer workspaceId, String fileName,
                             Integer templateId, HttpServletResponse response) {
        ProposalOutlineResponseDto outline = outlineService.getOutlineByOwner(ownerType, ownerId, workspaceId);
        String html = toHtml(outline.getOutlineData() == null || outline.getOutlineData().getSections() == null
                ? List.of() : outline.getOutlineData().getSections());
        log.info("Exporting outline {} of {} {} to Word", outline.getId(), ownerType, ownerId);
        documentEditors.forOwner(ownerType).exportHtmlToDocx(fileName, html, null, ownerId, templateId, response);
    }

    static String toHtml(List<FlatOutlineSectionDto> sections) {
        StringBuilder html = new StringBuilder();
        for (FlatOutlineSectionDto section : sections) {
            int level = section.getLevel() == null ? 1 : Math.max(1, Math.min(section.getLevel(), MAX_HEADING_LEVEL));
            html.append("<h").append(level).append('>')
                    .append(HtmlUtils.htmlEscape(StringUtils.defaultString(section.getTitle())))
                    .append("</h").append(level).append('>');
            appendField(html, "Page limit", section.getPageLimit());
            appendField(html, "Evaluation factor", section.getEvaluationFactor());
            appendField(html, "SOW requirements", section.getSowRequirements());
            appendField(html, "Compliance notes", section.getComplianceNotes());
        }
        return html.toString();
    }

    private static void appendField(StringBuilder html, String label, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        html.append("<p><strong>").append(label).append(":</strong> ")
                .append(HtmlUtils.htmlEscape(value)).append("</p>");
    }
}
