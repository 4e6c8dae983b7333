/*
 * Rebuilds nested HTML lists from a .docx's numbering. read walks the body paragraphs through
 * DocxNumbering and records each list item's style, level, kind, top-level number and list id,
 * plus the levels of list-continue styles. nest parses the exported HTML and matches its <li>
 * elements to those items purely by order and style class. It then strips the exporter's labels
 * and lists, groups consecutive <li> and continuation paragraphs into runs, and rebuilds each run
 * with a stack of open lists. The two halves must describe the same document, because matching
 * depends on both being in the same order.
 */
package com.calvitra.nextgen.util;

import com.calvitra.docx.impl.DocxNumbering;
import com.calvitra.docx.impl.DocxUtils;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Body;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Reads the list structure of the original .docx - list level, kind and where numbering restarts - and nests the
 * exported HTML's flat {@code <li>} items into real lists.
 * <p>
 * When the items cannot be matched to the document's list paragraphs, the list items are left as they were exported.
 */
final class DocxListItems {

    /**
     * One body paragraph that is a list item, in document order, with where it sits in the list hierarchy.
     */
    record ListItem(String styleId, int level, boolean ordered, int number, BigInteger numId) {
    }

    /**
     * Every list item in document order, plus the level of each list-continue style seen in the document.
     */
    record ListParagraphs(List<ListItem> items, Map<String, Integer> continuationLevels) {
    }

    private static final String STYLE = "style";
    private static final String LIST_ITEM = "li";
    private static final String PARAGRAPH = "p";
    /**
     * Used as the style of unstyled paragraphs when the numbering reports no default paragraph
     * style.
     */
    private static final String FALLBACK_PARAGRAPH_STYLE_ID = "Normal";
    private static final String START = "start";
    /**
     * Tells wrapInlineContent whether an item already holds block content.
     */
    private static final Set<String> BLOCK_TAGS = Set.of("p", "ul", "ol", "table", "div");

    /**
     * The marker label span the exporter writes into list items.
     */
    private static final String EXPORTER_LIST_LABEL = "span.ListLabel";

    /**
     * Marker layout properties dropped from a list item's inline style.
     */
    private static final Set<String> EXPORTER_LABEL_LAYOUT = Set.of("list-style", "position", "margin-left", "text-indent");

    private DocxListItems() {
    }

    /**
     * Gather every list item in document order with its level, kind, top-level number and list id, together with the
     * levels of the list-continue styles used by paragraphs that are not list items.
     */
    static ListParagraphs read(WordprocessingMLPackage pkg) {
        DocxNumbering numbering = new DocxNumbering(pkg);
        Body body = pkg.getMainDocumentPart().getJaxbElement().getBody();
        String defaultStyleId = numbering.defaultParagraphStyleId().orElse(FALLBACK_PARAGRAPH_STYLE_ID);
        List<ListItem> items = new ArrayList<>();
        Map<String, Integer> continuationLevels = new HashMap<>();
        Map<BigInteger, Integer> topLevelItemsSeen = new HashMap<>();
        Set<BigInteger> numIdsSeen = new HashSet<>();
        // Paragraphs are taken in the order this helper returns them. nest's matching relies on
        // that being the order of the <li> items in the HTML.
        for (P paragraph : DocxUtils.getAllElementFromObject(body, P.class)) {
            PPr pPr = paragraph.getPPr();
            // A paragraph without an explicit style takes the default style id, so it can still
            // match an <li> carrying that class.
            String styleId = pPr != null && pPr.getPStyle() != null ? pPr.getPStyle().getVal() : defaultStyleId;
            Optional<DocxNumbering.ListLevel> listLevel =
                    numbering.hasNumbering() ? numbering.paragraphListLevel(pPr, styleId) : Optional.empty();
            if (listLevel.isPresent()) {
                // The deeper of the paragraph's own ilvl and the style's level wins. For example,
                // ilvl 0 with a style level of 2 gives level 2.
                int level = Math.max(listLevel.get().ilvl(), numbering.builtInListStyleLevel(styleId));
                boolean ordered = numbering.isOrdered(listLevel.get());
                // Only ordered top-level items are numbered; every other item gets 0, which never
                // produces a start attribute.
                int number = ordered && level == 0 ? topLevelNumber(numbering, listLevel.get(), topLevelItemsSeen, numIdsSeen) : 0;
                items.add(new ListItem(styleId, level, ordered, number, listLevel.get().numId()));
            } else if (numbering.isListContinueStyle(styleId)) {
                // Every paragraph with the same style stores the same value, so overwriting is
                // harmless.
                continuationLevels.put(styleId, numbering.builtInListStyleLevel(styleId));
            }
        }
        return new ListParagraphs(items, continuationLevels);
    }

    /**
     * A top-level item's number. The count is kept per abstract list, and is reset the first time a concrete list that
     * restarts numbering is seen.
     */
    private static int topLevelNumber(DocxNumbering numbering, DocxNumbering.ListLevel listLevel,
                                      Map<BigInteger, Integer> topLevelItemsSeen, Set<BigInteger> numIdsSeen) {
        // Counting by abstract list lets several concrete lists that share one abstract list
        // continue a single sequence. The numId is used when no abstract id is found.
        BigInteger counter = numbering.abstractNumIdOf(listLevel.numId()).orElse(listLevel.numId());
        // add is true only the first time a numId appears. The && therefore asks
        // restartsNumbering, and resets the count, at most once per concrete list.
        if (numIdsSeen.add(listLevel.numId()) && numbering.restartsNumbering(listLevel)) {
            topLevelItemsSeen.remove(counter);
        }
        // merge returns the updated count. For example, with a start of 1 the third item gives 1 +
        // 3 - 1 = 3. After a reset with a start of 5, the first item gives 5.
        return numbering.startOf(listLevel) + topLevelItemsSeen.merge(counter, 1, Integer::sum) - 1;
    }

    /**
     * Wrap each run of consecutive {@code <li>} items in the matching list structure. The items are matched to the list
     * paragraphs in document order; if any item resolves to nothing, the lists are left flat.
     * <p>
     * A run also takes in the contiguous list-continue paragraphs between its items, which are attached to the items they
     * continue.
     */
    static String nest(String html, ListParagraphs listParagraphs) {
        org.jsoup.nodes.Document doc = Jsoup.parse(html);
        List<Element> listItems = doc.select(LIST_ITEM);
        // With no <li> the map is empty rather than null, so the flow continues and there is
        // nothing to nest.
        Map<Element, ListItem> matched = listItems.isEmpty() ? Map.of() : matchToParagraphs(listItems, listParagraphs.items());
        // Stray labels are inlined even when matching fails, because this runs before the early
        // return.
        inlineLabelsOutsideListItems(doc);
        if (matched == null) {
            return DocumentEditorUtil.withoutPrettyPrint(doc).html();
        }
        // Flattening happens only once matching has succeeded. The elements in listItems stay the
        // same objects after unwrapping, so the matched map remains valid.
        flattenExporterLists(doc, listItems);
        // Holds items already moved as part of an earlier run, so each <li> is nested exactly
        // once.
        Set<Element> placed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Element listItem : listItems) {
            if (placed.contains(listItem)) {
                continue;
            }
            List<Element> run = runStartingAt(listItem, listParagraphs.continuationLevels());
            placed.addAll(run);
            nestRun(run, matched, listParagraphs.continuationLevels());
        }
        return DocumentEditorUtil.withoutPrettyPrint(doc).html();
    }

    /**
     * Replace each marker label that does not belong to a list item with its text followed by a space.
     */
    private static void inlineLabelsOutsideListItems(org.jsoup.nodes.Document doc) {
        for (Element label : doc.select(EXPORTER_LIST_LABEL)) {
            if (!labelsAListItem(label)) {
                // The trailing space keeps the label text from running into the text that follows
                // it.
                label.replaceWith(new TextNode(label.text() + " "));
            }
        }
    }

    /**
     * Whether the label sits inside an {@code <li>} before any other enclosing block element.
     */
    private static boolean labelsAListItem(Element label) {
        for (Element ancestor : label.parents()) {
            if (LIST_ITEM.equals(ancestor.tagName())) {
                return true;
            }
            // The first block ancestor decides. A label inside a <p> that sits inside an <li>
            // therefore counts as outside the item.
            if (ancestor.isBlock()) {
                return false;
            }
        }
        return false;
    }

    /**
     * Remove the exporter's marker labels, unwrap its lists and drop the marker layout from the items, so the lists can be
     * rebuilt from the document's structure.
     */
    private static void flattenExporterLists(org.jsoup.nodes.Document doc, List<Element> listItems) {
        doc.select(EXPORTER_LIST_LABEL).forEach(Node::remove);
        // Unwrapping keeps children in place, so the <li> items become siblings of the surrounding
        // paragraphs. runStartingAt depends on that to find continuation paragraphs.
        doc.select("ol, ul").forEach(Node::unwrap);
        listItems.forEach(DocxListItems::dropLabelLayout);
    }

    /**
     * Drop the marker layout properties from an item's inline style.
     */
    private static void dropLabelLayout(Element listItem) {
        // For example, "margin-left:36pt; color:red;text-indent:-18pt" becomes "color:red;".
        // Property names are lowercased first, so "Margin-Left" is dropped too.
        String kept = Arrays.stream(listItem.attr(STYLE).split(";"))
                .filter(declaration -> !declaration.isBlank())
                .filter(declaration -> !EXPORTER_LABEL_LAYOUT.contains(propertyName(declaration)))
                .map(declaration -> declaration.trim() + ';')
                .reduce("", String::concat);
        // An empty result removes the attribute instead of leaving an empty style.
        if (kept.isEmpty()) {
            listItem.removeAttr(STYLE);
        } else {
            listItem.attr(STYLE, kept);
        }
    }

    private static String propertyName(String declaration) {
        int colon = declaration.indexOf(':');
        // A declaration without a colon is treated entirely as the property name.
        return (colon < 0 ? declaration : declaration.substring(0, colon)).trim().toLowerCase();
    }

    /**
     * Map each {@code <li>} to its paragraph by walking both in document order: each {@code <li>} is matched to the next
     * paragraph whose style id is among its classes. Returns null when an item matches no paragraph, so the caller can back
     * off.
     */
    private static Map<Element, ListItem> matchToParagraphs(List<Element> listItems, List<ListItem> items) {
        Map<Element, ListItem> matched = new IdentityHashMap<>();
        int next = 0;
        for (Element listItem : listItems) {
            Set<String> classes = classTokens(listItem);
            // Skipped paragraphs are never revisited. For example, an <li> with class ListBullet
            // against styles [ListNumber, ListBullet] skips index 0 and matches index 1. A single
            // unmatched <li> exhausts the list and makes the whole match return null.
            while (next < items.size() && !classes.contains(items.get(next).styleId())) {
                next++;
            }
            if (next == items.size()) {
                return null;
            }
            // Advancing next means each paragraph is matched to at most one <li>.
            matched.put(listItem, items.get(next++));
        }
        return matched;
    }

    /**
     * The run starting at a {@code <li>}: the following {@code <li>}s and list-continue paragraphs, trimmed so it ends on a
     * {@code <li>}.
     */
    private static List<Element> runStartingAt(Element first, Map<String, Integer> continuationLevels) {
        List<Element> run = new ArrayList<>();
        // The walk stops at the first sibling that is neither an <li> nor a <p> with a
        // list-continue class.
        for (Element current = first;
             current != null && (LIST_ITEM.equals(current.tagName()) || continuationLevel(current, continuationLevels).isPresent());
             current = current.nextElementSibling()) {
            run.add(current);
        }
        // Trailing continuation paragraphs stay outside the run. For example, li, p, li, p keeps
        // the first three. The loop always ends because the first element is an <li>.
        while (!LIST_ITEM.equals(run.get(run.size() - 1).tagName())) {
            run.remove(run.size() - 1);
        }
        return run;
    }

    /**
     * One list element currently being filled. The deque's head is the deepest open list and its
     * tail the outermost.
     */
    private record OpenList(Element list, int level, boolean ordered, BigInteger numId) {
    }

    /**
     * Rebuild the nesting of a run in the place where its first item sat.
     */
    private static void nestRun(List<Element> run, Map<Element, ListItem> matched, Map<String, Integer> continuationLevels) {
        // The placeholder marks where the run started, since its elements are about to move.
        // Top-level lists are inserted before it, and it is removed afterwards.
        Element anchor = new Element("span");
        run.get(0).before(anchor);
        Deque<OpenList> open = new ArrayDeque<>();
        for (Element element : run) {
            ListItem item = matched.get(element);
            if (item == null) {
                // A run starts with an <li>, so the stack is never empty when a continuation
                // paragraph arrives.
                attachContinuation(element, continuationLevel(element, continuationLevels).orElse(0), open);
            } else {
                listFor(item, open, anchor).appendChild(element);
            }
        }
        anchor.remove();
    }

    /**
     * Find (or create) the list to put an item into, closing lists that are deeper than it. A same-level item with a
     * different marker kind starts a new list, and a top-level item from another list starts over.
     */
    private static Element listFor(ListItem item, Deque<OpenList> open, Element anchor) {
        while (!open.isEmpty() && open.peek().level() > item.level()) {
            open.pop();
        }
        // After this pop the top is shallower or the stack is empty, so a new list of the other
        // kind is created below.
        if (!open.isEmpty() && open.peek().level() == item.level() && open.peek().ordered() != item.ordered()) {
            open.pop();
        }
        // peekLast is the outermost list. A top-level item with a different numId starts a sibling
        // list instead of continuing the current one.
        if (item.level() == 0 && !open.isEmpty() && !open.peekLast().numId().equals(item.numId())) {
            open.clear();
        }
        // A jump from level 0 to level 2 creates a single nested list recorded at level 2, with no
        // list for level 1 in between.
        if (open.isEmpty() || open.peek().level() < item.level()) {
            Element list = new Element(item.ordered() ? "ol" : "ul");
            if (open.isEmpty()) {
                if (item.number() > 1) {
                    list.attr(START, String.valueOf(item.number()));
                }
                anchor.before(list);
            } else {
                // The nested list goes into the last <li> of its parent list. That item's text is
                // wrapped first so it stays ahead of the nested list.
                Element parentItem = open.peek().list().children().last();
                wrapInlineContent(parentItem);
                parentItem.appendChild(list);
            }
            open.push(new OpenList(list, item.level(), item.ordered(), item.numId()));
        }
        return open.peek().list();
    }

    /**
     * Append a list-continue paragraph into the item it continues: the last item of the deepest open list at or above its
     * level, or of the outermost list when it is shallower than everything open.
     */
    private static void attachContinuation(Element paragraph, int level, Deque<OpenList> open) {
        // The deque streams from the deepest list outward, so findFirst picks the deepest list at
        // or above the paragraph's level. For example, with open levels 2, 1, 0 and a paragraph at
        // level 1, the level-1 list is chosen.
        OpenList target = open.stream().filter(openList -> openList.level() <= level).findFirst().orElse(open.peekLast());
        Element owner = target.list().children().last();
        wrapInlineContent(owner);
        owner.appendChild(paragraph);
    }

    /**
     * Wrap an item's content in a {@code <p>} unless it already holds block content, so block content can follow it.
     */
    private static void wrapInlineContent(Element listItem) {
        // Only direct children are checked. An empty item has nothing to wrap.
        boolean alreadyBlocks = listItem.children().stream().anyMatch(candidate -> BLOCK_TAGS.contains(candidate.tagName()));
        if (alreadyBlocks || listItem.childNodeSize() == 0) {
            return;
        }
        Element paragraph = new Element(PARAGRAPH);
        // The children are copied first because appendChild removes each node from the item's live
        // child list.
        for (Node child : new ArrayList<>(listItem.childNodes())) {
            paragraph.appendChild(child);
        }
        listItem.appendChild(paragraph);
    }

    /**
     * The level of a paragraph whose class is a list-continue style.
     */
    private static Optional<Integer> continuationLevel(Element element, Map<String, Integer> continuationLevels) {
        // Only <p> elements can be continuation paragraphs.
        if (!PARAGRAPH.equals(element.tagName())) {
            return Optional.empty();
        }
        return classTokens(element).stream()
                .filter(continuationLevels::containsKey)
                .map(continuationLevels::get)
                .findFirst();
    }

    private static Set<String> classTokens(Element element) {
        return Set.copyOf(Arrays.asList(element.className().trim().split("\\s+")));
    }
}
