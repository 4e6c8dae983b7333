/*
 * Restyles the list paragraphs of a converted document with a template's list styles.
 * markContinuationParagraphs works on the HTML itself and gives extra paragraphs inside list items
 * a class naming the template's continuation style. readImported walks the converted body once and
 * records each numbered paragraph with its list key, level and ordering. It also pairs the
 * outermost lists with the start attributes of the source HTML. applyTemplateStyles then sets each
 * item's paragraph style and numbering, filling the per-list instance maps as it goes in document
 * order.
 */
package com.calvitra.documenttemplate.service;

import com.calvitra.docx.impl.DocxNumbering;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.Style;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Applies a template's list paragraph styles ("List Bullet", "List Number", "List Continue" and their
 * leveled variants) to the lists of a converted document.
 */
@Slf4j
final class TemplateListStyles {

    /**
     * Base style names; deeper levels append " 2", " 3" and so on (see leveledName).
     */
    private static final String LIST_BULLET = "List Bullet";
    private static final String LIST_NUMBER = "List Number";
    private static final String LIST_CONTINUE = "List Continue";

    /**
     * A converted list paragraph, keyed by the abstract numbering of its list (or its numId when there is
     * none).
     */
    private record ImportedListItem(
            P paragraph,
            BigInteger listKey,
            int level,
            boolean ordered) {
    }

    /**
     * Used to ignore lists nested in table cells when reading starts, and to skip continuation
     * paragraphs inside cells.
     */
    private static final Set<String> TABLE_CELL_TAGS = Set.of("td", "th");

    /**
     * Items are kept in body order, which the level tracking in trackRun depends on.
     */
    private final List<ImportedListItem> items;
    /**
     * Start values for outermost lists only; this map is empty when the lists could not be paired.
     */
    private final Map<BigInteger, Integer> startByList;
    /**
     * Last level seen for each list key, which trackRun uses to detect a level being entered from
     * a shallower one.
     */
    private final Map<BigInteger, Integer> lastLevelByList = new HashMap<>();
    /**
     * Numbering instance currently in use for each list key and level.
     */
    private final Map<BigInteger, Map<Integer, BigInteger>> numIdByListAndLevel = new HashMap<>();

    private TemplateListStyles(List<ImportedListItem> items, Map<BigInteger, Integer> startByList) {
        this.items = items;
        this.startByList = startByList;
    }

    /**
     * Reads the list structure of the converted body. The {@code start} attributes are taken from the
     * source HTML.
     */
    static TemplateListStyles readImported(WordprocessingMLPackage pkg, List<Object> converted, String html) {
        DocxNumbering numbering = new DocxNumbering(pkg);
        List<ImportedListItem> items = new ArrayList<>();
        for (Object obj : converted) {
            // Only top-level body paragraphs are examined, so paragraphs inside tables or other
            // containers are never collected.
            if (XmlUtils.unwrap(obj) instanceof P paragraph) {
                // Paragraphs without list numbering yield an empty Optional and are dropped.
                // Keying by abstract numbering puts numIds that share one definition into the same
                // list.
                numbering.paragraphListLevel(paragraph.getPPr(), null)
                        .map(level -> new ImportedListItem(
                                paragraph,
                                numbering.abstractNumIdOf(level.numId()).orElse(level.numId()),
                                level.ilvl(),
                                numbering.isOrdered(level)))
                        .ifPresent(items::add);
            }
        }
        return new TemplateListStyles(items, startByList(items, html));
    }

    private static Map<BigInteger, Integer> startByList(List<ImportedListItem> items, String html) {
        // distinct keeps first-appearance order, so the i-th key is the i-th list in the body,
        // matching the document order of select.
        List<BigInteger> listKeys = items.stream().map(ImportedListItem::listKey).distinct().toList();
        // Only outermost lists count, so ul > li > ol yields one entry, not two.
        List<Integer> starts = Jsoup.parse(html).select("ul, ol").stream()
                .filter(list -> list.parents().stream()
                        .noneMatch(ancestor -> "li".equals(ancestor.tagName()) || TABLE_CELL_TAGS.contains(ancestor.tagName())))
                .map(TemplateListStyles::startOf)
                .toList();
        /*
         * Lists are matched by position; when the counts differ they cannot be paired up, so no list gets
         * a start value.
         */
        if (listKeys.size() != starts.size()) {
            log.warn("Imported {} lists but found {} in the source HTML; exporting every list from 1", listKeys.size(), starts.size());
            return Map.of();
        }
        Map<BigInteger, Integer> startByList = new HashMap<>();
        for (int i = 0; i < listKeys.size(); i++) {
            startByList.put(listKeys.get(i), starts.get(i));
        }
        return startByList;
    }

    private static int startOf(Element list) {
        try {
            // A missing attribute reads as an empty string, fails to parse and gives 1. Values
            // below 1 are clamped, so start="0" gives 1 and start=" 4 " gives 4.
            return Math.max(1, Integer.parseInt(list.attr("start").trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Restyles the list items with the template's list style for their level. Bulleted items drop their
     * own {@code numPr} and take the style's numbering; numbered items get a numbering instance of the
     * style's abstract numbering that restarts at the list's {@code start} value.
     */
    void applyTemplateStyles(WordprocessingMLPackage pkg) {
        DocxNumbering numbering = new DocxNumbering(pkg);
        for (ImportedListItem item : items) {
            // Tracked before the style lookup, so items without a template style still update the
            // last level and keep later restarts right.
            trackRun(item);
            Optional<Style> style = numbering.paragraphStyleNamed(styleNameFor(item));
            // Without a matching template style, the item keeps its imported style and numbering.
            if (style.isEmpty()) {
                continue;
            }
            PPr pPr = item.paragraph().getPPr();
            pPr.setPStyle(pStyle(style.get().getStyleId()));
            Optional<DocxNumbering.ListLevel> styleLevel = numbering.styleListLevel(style.get().getStyleId());
            // A style without numbering leaves the item's own numPr in place.
            if (styleLevel.isEmpty()) {
                continue;
            }
            if (item.ordered()) {
                BigInteger numId = numIdFor(item, styleLevel.get(), numbering);
                // The ilvl comes from the style's level, not from the imported item's level.
                pPr.setNumPr(numPr(numId, styleLevel.get().ilvl()));
            } else {
                // Removing numPr lets the numbering carried by the bullet style apply.
                pPr.setNumPr(null);
            }
        }
    }

    /**
     * Forgets the numbering instance of a level whenever a list (re)enters it from a shallower level, so
     * that a nested list restarts its count.
     */
    private void trackRun(ImportedListItem item) {
        // Map.put returns the previous level, or null for a list's first item.
        Integer previousLevel = lastLevelByList.put(item.listKey(), item.level());
        Map<Integer, BigInteger> byLevel = numIdByListAndLevel.computeIfAbsent(item.listKey(), key -> new HashMap<>());
        // For levels 0,1,1,0,1, the second 1 reuses the level-1 instance. The last 1 follows a 0,
        // so its instance is dropped and a fresh one restarts at 1. Going back from 1 to 0 keeps
        // level 0's instance, so the outer count continues.
        if (previousLevel == null || previousLevel < item.level()) {
            byLevel.remove(item.level());
        }
    }

    private BigInteger numIdFor(ImportedListItem item, DocxNumbering.ListLevel styleLevel, DocxNumbering numbering) {
        // Never null here, because trackRun has already created the map for this key.
        Map<Integer, BigInteger> byLevel = numIdByListAndLevel.get(item.listKey());
        if (byLevel.containsKey(item.level())) {
            return byLevel.get(item.level());
        }
        // Only level 0 takes the HTML start value; nested levels begin at 1 because starts were
        // read only for outermost lists.
        int startAt = item.level() == 0 ? startByList.getOrDefault(item.listKey(), 1) : 1;
        // Falls back to the style's own numId, with no restart, when the package has no numbering
        // definitions or the style's numId has no abstract numbering.
        BigInteger numId = numbering.numbering()
                .flatMap(definitions -> numbering.abstractNumIdOf(styleLevel.numId())
                        .map(abstractNumId -> addRestartedNum(definitions, abstractNumId, styleLevel.ilvl(), startAt)))
                .orElse(styleLevel.numId());
        byLevel.put(item.level(), numId);
        return numId;
    }

    private static BigInteger addRestartedNum(Numbering definitions, BigInteger abstractNumId, int ilvl, int startAt) {
        ObjectFactory factory = Context.getWmlObjectFactory();
        // The new id is one past the highest existing numId, or 1 when there are none; ids 3 and 7
        // give 8.
        BigInteger numId = definitions.getNum().stream()
                .map(Numbering.Num::getNumId)
                .max(BigInteger::compareTo)
                .orElse(BigInteger.ZERO)
                .add(BigInteger.ONE);
        Numbering.Num num = factory.createNumberingNum();
        num.setNumId(numId);
        Numbering.Num.AbstractNumId abstractRef = factory.createNumberingNumAbstractNumId();
        abstractRef.setVal(abstractNumId);
        num.setAbstractNumId(abstractRef);
        // The override restarts only the style's level, at startAt.
        Numbering.Num.LvlOverride override = factory.createNumberingNumLvlOverride();
        override.setIlvl(BigInteger.valueOf(ilvl));
        Numbering.Num.LvlOverride.StartOverride start = factory.createNumberingNumLvlOverrideStartOverride();
        start.setVal(BigInteger.valueOf(startAt));
        override.setStartOverride(start);
        num.getLvlOverride().add(override);
        // Appending changes the package's numbering definitions in place, so later calls see this
        // id when picking the next one.
        definitions.getNum().add(num);
        return numId;
    }

    /**
     * Tags continuation paragraphs of list items (every paragraph after the first in an {@code <li>},
     * outside table cells) with the template's continuation style for their level. Returns the HTML
     * unchanged when nothing was tagged.
     */
    static String markContinuationParagraphs(String html, WordprocessingMLPackage pkg) {
        DocxNumbering numbering = new DocxNumbering(pkg);
        Document doc = Jsoup.parse(html);
        // XML syntax makes jsoup write void elements in XML form when serializing.
        doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
        boolean marked = false;
        // Only paragraphs that are direct children of an li are considered.
        for (Element paragraph : doc.select("li > p")) {
            if (opensItsItem(paragraph) || sitsInATableCell(paragraph)) {
                continue;
            }
            Optional<Style> style = numbering.paragraphStyleNamed(leveledName(LIST_CONTINUE, listLevelOf(paragraph)));
            if (style.isPresent()) {
                // Replaces any existing class attribute with the style id.
                paragraph.attr("class", style.get().getStyleId());
                marked = true;
            }
        }
        // Returning the input when nothing was tagged avoids reserializing the document.
        return marked ? doc.html() : html;
    }

    /**
     * Whether the paragraph is preceded by nothing but blank text inside its {@code <li>}.
     */
    private static boolean opensItsItem(Element paragraph) {
        for (Node sibling = paragraph.previousSibling(); sibling != null; sibling = sibling.previousSibling()) {
            // Any preceding element, even an empty one, means the paragraph is not first. Nodes
            // that are neither elements nor text, such as comments, are passed over.
            if (sibling instanceof Element) {
                return false;
            }
            if (sibling instanceof TextNode text && !text.isBlank()) {
                return false;
            }
        }
        return true;
    }

    private static boolean sitsInATableCell(Element paragraph) {
        return paragraph.parents().stream().anyMatch(ancestor -> TABLE_CELL_TAGS.contains(ancestor.tagName()));
    }

    private static int listLevelOf(Element paragraph) {
        // Counts the enclosing li elements minus one. A p under an li inside another li gives 2 -
        // 1 = 1, which maps to "List Continue 2".
        return (int) paragraph.parents().stream().filter(ancestor -> "li".equals(ancestor.tagName())).count() - 1;
    }

    private static String styleNameFor(ImportedListItem item) {
        // For example, an ordered item at level 1 maps to "List Number 2".
        return leveledName(item.ordered() ? LIST_NUMBER : LIST_BULLET, item.level());
    }

    private static String leveledName(String base, int level) {
        // Level 0 gets the bare name; level 2 gives "List Bullet 3".
        return level == 0 ? base : base + " " + (level + 1);
    }

    private static PPrBase.PStyle pStyle(String styleId) {
        PPrBase.PStyle pStyle = Context.getWmlObjectFactory().createPPrBasePStyle();
        pStyle.setVal(styleId);
        return pStyle;
    }

    private static PPrBase.NumPr numPr(BigInteger numId, int ilvl) {
        ObjectFactory factory = Context.getWmlObjectFactory();
        PPrBase.NumPr numPr = factory.createPPrBaseNumPr();
        PPrBase.NumPr.NumId numIdElement = factory.createPPrBaseNumPrNumId();
        numIdElement.setVal(numId);
        numPr.setNumId(numIdElement);
        PPrBase.NumPr.Ilvl ilvlElement = factory.createPPrBaseNumPrIlvl();
        ilvlElement.setVal(BigInteger.valueOf(ilvl));
        numPr.setIlvl(ilvlElement);
        return numPr;
    }
}
