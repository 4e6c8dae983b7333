/*
 * Keeps the content of a document written from outline sections in step with the outline. The
 * document's headings carry the id of the section they stand for (data-outline-item-id). When
 * sections join a document, a heading with a writing space is inserted for each, after the
 * heading of the section that precedes it in the outline; when a document leaves the outline, the
 * section ids are stripped from its headings. Each change is saved as a new version of the
 * document.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentVersion;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.util.DocumentEditorUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Slf4j
@Service
@RequiredArgsConstructor
public class OutlineDocumentSyncService {

    static final String DATA_OUTLINE_ITEM_ID = "data-outline-item-id";
    private static final int MAX_HEADING_LEVEL = 6;
    private static final String WRITING_SPACE = "<p><br></p>";

    private final NextGenDocumentVersionRepository versionRepository;

    /**
     * Inserts a heading for each new section into the document. A new section goes after the
     * content of the nearest preceding section (in {@code allGroupItems} order) whose heading is in
     * the document, or at the start when there is none. Heading levels are relative to
     * {@code baseLevel}, the outline level of the document's first section, which becomes h1.
     */
    public void applyAdditions(Integer documentId, List<ProposalOutlineItem> newItems,
                               List<ProposalOutlineItem> allGroupItems, int baseLevel, String username) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }
        Optional<NextgenDocumentVersion> latest = latestVersion(documentId);
        if (latest.isEmpty()) {
            log.warn("Document {} has no version to add outline sections to", documentId);
            return;
        }
        Document doc = Jsoup.parse(nullToEmpty(latest.get().getContent()));
        for (ProposalOutlineItem item : newItems) {
            Element anchor = precedingHeading(doc, item, allGroupItems);
            String fragment = headingHtml(item, baseLevel) + WRITING_SPACE;
            if (anchor == null) {
                doc.body().prepend(fragment);
            } else {
                lastElementOfSection(anchor).after(fragment);
            }
        }
        saveVersion(documentId, latest.get(), DocumentEditorUtil.withoutPrettyPrint(doc).body().html(),
                "Outline sections added", username);
    }

    /**
     * Strips the outline section ids from the document's headings, when it stays as a document on
     * its own after leaving the outline.
     */
    public void removeOutlineItemIds(Integer documentId, String username) {
        Optional<NextgenDocumentVersion> latest = latestVersion(documentId);
        if (latest.isEmpty()) {
            return;
        }
        Document doc = Jsoup.parse(nullToEmpty(latest.get().getContent()));
        var marked = doc.select("[" + DATA_OUTLINE_ITEM_ID + "]");
        if (marked.isEmpty()) {
            return;
        }
        marked.removeAttr(DATA_OUTLINE_ITEM_ID);
        saveVersion(documentId, latest.get(), DocumentEditorUtil.withoutPrettyPrint(doc).body().html(),
                "Detached from outline", username);
    }

    private Optional<NextgenDocumentVersion> latestVersion(Integer documentId) {
        return versionRepository.getLatestDocumentVersion(documentId)
                .map(NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag::version);
    }

    private void saveVersion(Integer documentId, NextgenDocumentVersion latest, String html, String comment,
                             String username) {
        int next = (latest.getVersionNumber() == null ? 0 : latest.getVersionNumber()) + 1;
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        versionRepository.createSaveNewNextGenDocumentVersion(documentId, next, html, comment, username,
                bytes.length, DocumentEditorUtil.sha256Hex(html), DocumentEditorSourceEnum.VT_EDITOR);
    }

    /** The heading of the closest section before {@code item} in outline order that is in the document. */
    private static Element precedingHeading(Document doc, ProposalOutlineItem item, List<ProposalOutlineItem> allGroupItems) {
        int position = indexOf(allGroupItems, item.getId());
        for (int i = position - 1; i >= 0; i--) {
            Element heading = doc.selectFirst("[" + DATA_OUTLINE_ITEM_ID + "=\"" + allGroupItems.get(i).getId() + "\"]");
            if (heading != null) {
                return heading;
            }
        }
        return null;
    }

    private static int indexOf(List<ProposalOutlineItem> items, Integer id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(id)) {
                return i;
            }
        }
        return items.size();
    }

    /** The last sibling before the next heading (of any outline section) following {@code heading}. */
    private static Element lastElementOfSection(Element heading) {
        Element last = heading;
        Element next = heading.nextElementSibling();
        while (next != null && !next.hasAttr(DATA_OUTLINE_ITEM_ID)) {
            last = next;
            next = next.nextElementSibling();
        }
        return last;
    }

    private static String headingHtml(ProposalOutlineItem item, int baseLevel) {
        int level = item.getLevel() == null ? 1 : item.getLevel() - baseLevel + 1;
        String tag = "h" + Math.max(1, Math.min(level, MAX_HEADING_LEVEL));
        return "<" + tag + " " + DATA_OUTLINE_ITEM_ID + "=\"" + item.getId() + "\">"
                + HtmlUtils.htmlEscape(item.getTitle() == null ? "" : item.getTitle()) + "</" + tag + ">";
    }

    private static String nullToEmpty(String html) {
        return html == null ? "" : html;
    }
}
