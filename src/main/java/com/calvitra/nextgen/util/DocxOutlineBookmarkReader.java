/*
 * Reads the outline bookmarks back out of a document converted to HTML: a heading holding an
 * anchor named by OutlineBookmarkName gets that outline item id as its data-outline-item-id, so
 * the heading stays tied to its outline row after the document comes back from Word.
 */
package com.calvitra.nextgen.util;

import java.util.OptionalInt;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

final class DocxOutlineBookmarkReader {

    private static final String HEADINGS = "h1, h2, h3, h4, h5, h6";

    private DocxOutlineBookmarkReader() {
    }

    /**
     * Stamps each heading that has no outline id yet with the id of the first outline bookmark
     * found on it or inside it; malformed bookmark names are ignored.
     */
    static void stampOutlineItemIds(Document doc) {
        for (Element heading : doc.select(HEADINGS)) {
            if (!heading.attr(DocumentEditorUtil.DATA_OUTLINE_ITEM_ID).isBlank()) {
                continue;
            }
            for (Element candidate : heading.select("[name], [id]")) {
                OptionalInt id = outlineId(candidate.attr("name"));
                if (id.isEmpty()) {
                    id = outlineId(candidate.attr("id"));
                }
                if (id.isPresent()) {
                    heading.attr(DocumentEditorUtil.DATA_OUTLINE_ITEM_ID, String.valueOf(id.getAsInt()));
                    break;
                }
            }
        }
    }

    private static OptionalInt outlineId(String name) {
        try {
            return OutlineBookmarkName.parse(name);
        } catch (NumberFormatException e) {
            return OptionalInt.empty();
        }
    }
}
