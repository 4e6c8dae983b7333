/*
 * Reads the outline ids off the h1 to h6 headings of the imported HTML, finds the Word paragraph
 * whose normalised text equals each heading's normalised text, and wraps that paragraph's content
 * in a bookmark start and end named from the id. Before anything is added, it strips the bookmarks
 * already carrying outline names, and their matching end markers, from the body's top-level list
 * and from every paragraph. New bookmark ids start one past the highest id in the main part,
 * headers and footers, and count up per anchor. Each heading's id is used once, so repeated texts
 * pair up in document order.
 */
package com.calvitra.nextgen.util;

import com.calvitra.docx.impl.DocxUtils;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.regex.Pattern;

import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.P;
import org.jsoup.Jsoup;

/**
 * Puts the anchors the TOC's links need into an imported document: a bookmark around every heading
 * stamped with an outline id, named by {@link OutlineBookmarkName}. The bookmark wraps the
 * heading's paragraph in place rather than sitting as a sibling ahead of it.
 *
 * <p>Pairing is by heading text rather than position. A heading that pairs with nothing costs
 * itself its anchor, not the others.
 */
public final class DocxOutlineBookmarkWriter {

    /**
     * The table-of-contents entry for one heading: its outline id, and the text to look for.
     */
    private record HeadingRef(int outlineItemId, String text) {}

    /** Runs of whitespace. */
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /** The paragraph style ids {@code Heading1}..{@code Heading9}. */
    private static final Pattern HEADING_STYLE_ID = Pattern.compile("Heading[1-9]");

    /** NBSP, folded to a space before the whitespace pass. */
    private static final char NON_BREAKING_SPACE = '\u00A0';

    /**
     * Throws rather than staying empty, so even a reflective call can't create an instance of this
     * static-only class.
     */
    private DocxOutlineBookmarkWriter() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Finds each heading by its text and anchors it.
     *
     * @param pkg the imported package, edited in place
     * @param importedHtml the HTML whose headings carry the outline ids
     * @return how many headings were anchored
     */
    public static int writeOutlineBookmarks(WordprocessingMLPackage pkg, String importedHtml) {
        // Headings without a usable id or text are dropped here. An empty list returns before
        // anything is touched, so the package keeps any outline bookmarks it already had.
        var refs = headingRefs(importedHtml);
        if (refs.isEmpty()) {
            return 0;
        }

        var mainDocumentPart = pkg.getMainDocumentPart();
        // Collected once and shared by the removal pass and the matching pass. Wrapping only adds
        // markers inside these paragraphs and adds no new paragraphs, so the list stays valid
        // throughout.
        var paragraphs = DocxUtils.getAllElementFromObject(mainDocumentPart, P.class);

        // Must run before any wrap: the new bookmarks carry outline names too, and removal would
        // otherwise take them out with the old ones.
        removeExistingOutlineBookmarks(mainDocumentPart, paragraphs);

        // Bookmark ids must be distinct across the package. If the highest existing id is 41, the
        // first new pair gets 42 and the next 43; a package with no bookmarks starts at 1.
        long nextBookmarkId = maxBookmarkId(pkg) + 1;
        // Outline ids by heading text, consumed as paragraphs are matched.
        var idsByText = idsByText(refs);
        var bookmarked = 0;
        for (var paragraph : candidateParagraphs(paragraphs)) {
            // The paragraph text goes through the same normalise as the heading text. A Word
            // heading with a non-breaking space or a doubled space therefore meets the HTML's
            // single-spaced text on the same key.
            var ids = idsByText.get(normalise(DocxUtils.getText(paragraph)));
            // Either no heading has this text, or every heading with it was already taken by an
            // earlier paragraph.
            if (ids == null || ids.isEmpty()) {
                continue;
            }
            // Consumed at most once, so two headings with the same text become two anchors, not one.
            wrap(paragraph, ids.poll(), nextBookmarkId++);
            bookmarked++;
        }
        return bookmarked;
    }

    /** The headings' outline ids grouped by their text, in document order. */
    private static Map<String, Deque<Integer>> idsByText(List<HeadingRef> refs) {
        Map<String, Deque<Integer>> idsByText = new HashMap<>();
        for (var ref : refs) {
            // Each deque keeps ids in HTML order. With two headings titled Summary holding ids 3
            // and 8, the first matching paragraph takes 3 and the second takes 8; a third gets
            // nothing.
            idsByText.computeIfAbsent(ref.text(), noMatchYet -> new ArrayDeque<>()).add(ref.outlineItemId());
        }
        return idsByText;
    }

    /**
     * Paragraphs worth matching a heading against. When any paragraph carries a heading style, only
     * those are considered — a body sentence that happens to read like a heading stays out. The
     * whole document is used only when nothing is styled.
     */
    private static List<P> candidateParagraphs(List<P> paragraphs) {
        var headingStyled = paragraphs.stream()
                .filter(DocxOutlineBookmarkWriter::isHeadingStyled)
                .toList();
        // If even one paragraph has a Heading1 to Heading9 style, unstyled paragraphs are never
        // matched, even one that is the only holder of a heading's text.
        return headingStyled.isEmpty() ? paragraphs : headingStyled;
    }

    private static boolean isHeadingStyled(P paragraph) {
        var pPr = paragraph.getPPr();
        if (pPr == null || pPr.getPStyle() == null) {
            return false;
        }
        // matches() needs the whole style id, so Heading10 or Heading1Char don't count, and the
        // comparison is case-sensitive.
        return HEADING_STYLE_ID.matcher(pPr.getPStyle().getVal()).matches();
    }

    /**
     * Every heading in the HTML that an anchor can be made from: one without a readable outline id,
     * or without text to match a paragraph to, stays a heading and gets no anchor.
     *
     * @param html the HTML to read the headings from
     * @return the anchorable headings, in document order
     */
    private static List<HeadingRef> headingRefs(String html) {
        if (html == null || html.isBlank()) {
            return List.of();
        }

        var doc = Jsoup.parse(html);
        List<HeadingRef> refs = new ArrayList<>();
        Set<Integer> seenIds = new HashSet<>();
        // Headings of every level come back in document order, which is the order in which
        // same-text ids are later handed out.
        for (var heading : doc.select("h1, h2, h3, h4, h5, h6")) {
            // jsoup returns an empty string for a missing attribute, and parseOutlineItemId's
            // blank check turns that into no id.
            var outlineItemId = parseOutlineItemId(heading.attr("data-outline-item-id"));
            var text = normalise(heading.text());
            // Skip a heading with no id, no text, or an id a heading before it already holds.
            if (outlineItemId.isPresent() && !text.isEmpty() && seenIds.add(outlineItemId.getAsInt())) {
                refs.add(new HeadingRef(outlineItemId.getAsInt(), text));
            }
        }
        return refs;
    }

    /**
     * The outline id inside a {@code data-outline-item-id}, or empty when none can be read from it —
     * a bad value must not stop the others being anchored.
     */
    private static OptionalInt parseOutlineItemId(String raw) {
        if (raw == null || raw.isBlank()) {
            return OptionalInt.empty();
        }
        try {
            // parse() takes a full bookmark name, so the prefix is put on first.
            return OutlineBookmarkName.parse("_VT_OL_" + raw.trim());
        } catch (NumberFormatException notAnId) {
            return OptionalInt.empty();
        }
    }

    /**
     * Removes this tool's bookmarks before fresh ones are added, so a document imported again comes
     * out with one set of them, not two.
     *
     * <p>Each pair goes together: once a bookmark start is gone, the end marker with the same id is
     * removed with it.
     */
    private static void removeExistingOutlineBookmarks(MainDocumentPart mainDocumentPart, List<P> paragraphs) {
        // Searches the body's top-level list and each paragraph's own content list, which is where
        // wrap places its markers.
        var containers = contentContainers(mainDocumentPart, paragraphs);

        // Ids are collected over every container before any end is removed, because a start and
        // its end can sit in different containers, for example a start in one paragraph and its
        // end in a later one.
        Set<BigInteger> removedIds = new HashSet<>();
        for (var container : containers) {
            container.removeIf(item -> {
                var unwrapped = unwrap(item);
                if (unwrapped instanceof CTBookmark bookmark
                        && OutlineBookmarkName.isOutlineBookmark(bookmark.getName())) {
                    // A start with no id is still removed, but no end can be tied to it.
                    if (bookmark.getId() != null) {
                        removedIds.add(bookmark.getId());
                    }
                    return true;
                }
                return false;
            });
        }
        // With no starts removed there are no ends to chase, so the second pass is skipped.
        if (removedIds.isEmpty()) {
            return;
        }

        for (var container : containers) {
            container.removeIf(item -> {
                var unwrapped = unwrap(item);
                // The start type is itself a markup range, so it is excluded here. Ends whose ids
                // weren't collected stay in place.
                return unwrapped instanceof CTMarkupRange range
                        && !(range instanceof CTBookmark)
                        && removedIds.contains(range.getId());
            });
        }
    }

    private static List<List<Object>> contentContainers(MainDocumentPart mainDocumentPart, List<P> paragraphs) {
        List<List<Object>> containers = new ArrayList<>();
        containers.add(mainDocumentPart.getContent());
        for (var paragraph : paragraphs) {
            containers.add(paragraph.getContent());
        }
        return containers;
    }

    /** The highest bookmark id across every part that can carry one, so new ids start after it. */
    private static long maxBookmarkId(WordprocessingMLPackage pkg) {
        // Starting at 0 makes the first new id 1 when no marker is found. A marker with no id
        // counts as 0.
        long max = 0;
        for (var part : bookmarkBearingRoots(pkg)) {
            // Starts and ends are both scanned, so an end whose start lies elsewhere still
            // reserves its id.
            for (var marker : DocxUtils.getAllElementsFromObject(part,
                    new Class<?>[]{CTBookmark.class, CTMarkupRange.class})) {
                max = Math.max(max, idValueOf(idOf(marker)));
            }
        }
        return max;
    }

    /**
     * The main part and the content of each header or footer part.
     */
    private static List<Object> bookmarkBearingRoots(WordprocessingMLPackage pkg) {
        List<Object> roots = new ArrayList<>();
        roots.add(pkg.getMainDocumentPart());
        // Header and footer parts are picked by type from all of the package's parts. Their JAXB
        // root is scanned rather than the part object.
        for (var part : pkg.getParts().getParts().values()) {
            if (part instanceof HeaderPart || part instanceof FooterPart) {
                roots.add(((JaxbXmlPart<?>) part).getJaxbElement());
            }
        }
        return roots;
    }

    private static BigInteger idOf(Object marker) {
        if (marker instanceof CTBookmark bookmark) {
            return bookmark.getId();
        }
        return (marker instanceof CTMarkupRange range) ? range.getId() : null;
    }

    private static long idValueOf(BigInteger id) {
        return (id == null) ? 0L : id.longValue();
    }

    /** Wraps the heading paragraph's content in a bookmark named for the outline item. */
    private static void wrap(P paragraph, int outlineItemId, long bookmarkId) {
        var factory = Context.getWmlObjectFactory();
        var id = BigInteger.valueOf(bookmarkId);

        var start = factory.createCTBookmark();
        // Named through the same OutlineBookmarkName helper that removal checks against, so a
        // later re-import recognises and clears this bookmark.
        start.setName(OutlineBookmarkName.of(outlineItemId));
        start.setId(id);

        var end = factory.createCTMarkupRange();
        end.setId(id);

        // Inserting the start at index 0 and appending the end puts every existing item between
        // them, so the bookmark spans the whole heading. The shared id is what ties the two
        // markers together.
        paragraph.getContent().add(0, factory.createPBookmarkStart(start));
        paragraph.getContent().add(factory.createPBookmarkEnd(end));
    }

    private static Object unwrap(Object item) {
        // Body and paragraph content hold bookmark markers inside JAXBElement wrappers, so the
        // instanceof tests need the inner value.
        return (item instanceof JAXBElement<?> element) ? element.getValue() : item;
    }

    /**
     * The text with hyphens made plain, non-breaking spaces made ordinary and whitespace collapsed,
     * so both documents read a heading the same way.
     */
    static String normalise(String text) {
        // Null becomes empty text, which headingRefs treats as a heading with nothing to match.
        if (text == null) {
            return "";
        }
        // Hyphens are made plain first, then NBSP is turned into a space, then each whitespace run
        // becomes one space and the ends are trimmed. For example, a padded "Risk" NBSP NBSP
        // "Plan" becomes "Risk Plan".
        return WHITESPACE.matcher(DocxUtils.withPlainHyphens(text).replace(NON_BREAKING_SPACE, ' '))
                .replaceAll(" ").trim();
    }
}
