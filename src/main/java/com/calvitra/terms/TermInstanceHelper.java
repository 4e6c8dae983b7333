/*
 * Collects term instances from a document's analysed paragraphs. A paragraph (or, for workbooks, a
 * cell) is handled as a DOM element: a Text child with the text as CDATA, and an Analysis child
 * whose DocumentDictionaryTerm / FolderDictionaryTerm children hold the dictionary matches (start,
 * end, Occurences attributes and the term id in an Id child). Subclasses supply the elements for
 * each kind of source (legacy document, nextgen document, shredding report), the document's
 * heading tree, and build the ParagraphInfo of an element; this class turns the matches of the
 * chosen terms into highlighted paragraphs or sentences, with their heading path.
 */
package com.calvitra.terms;

import com.calvitra.analysis.ExcelAnalysisXml;
import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.Symbol;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.report.DocHeadingMap;
import com.calvitra.utils.XMLUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.Builder;
import lombok.Getter;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class TermInstanceHelper {

    /** The highlight colour of a term that has none of its own. */
    public static final String DEFAULT_HIT_COLOUR = "#FCEFC7";

    protected final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Which terms to collect and how to cut the text into rows. */
    @Getter
    @Builder
    public static class TermSelection {
        /** DocumentDictionaryTerm or FolderDictionaryTerm. */
        private final String xmlElementName;
        /** The dictionary's terms. */
        private final Collection<DictionaryTerm> terms;
        /** Names (or ids) of the terms to collect; null or empty collects every term. */
        private final Collection<String> selectedTerms;
        /** Names of terms never collected. */
        private final Collection<String> ignoreList;
        /** Also return paragraphs without a match. */
        private final boolean includeAllParagraphs;
        /** One row per paragraph rather than per sentence. */
        @Builder.Default
        private final boolean byParagraph = true;
        /** One row per matched term. */
        private final boolean splitBySearchTerm;
        /** Each term in its own colour rather than the default hit colour. */
        @Builder.Default
        private final boolean useMultipleColours = true;
        /** With splitBySearchTerm, highlight every term of the row's text, not only the row's own. */
        @Builder.Default
        private final boolean highlightAllTerms = true;
        /** Put the paragraph's section number in front of its text. */
        private final boolean displayRefsInContent;
        /** At most this many rows; 0 for no limit. */
        private final int limit;
    }

    protected Document getDocument() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    // ---- what a kind of document supplies -------------------------------------------------------

    /** Whether the heading at headingParagraphIndex, headingSize paragraphs long, covers the paragraph. */
    protected abstract boolean headingCovers(int headingParagraphIndex, int headingSize, int paragraphIndex);

    protected abstract ParagraphInfo createParagraphInfo(Node paragraphNode, String text, Set<String> legend,
                                                         List<String> headingPath, Set<String> categories);

    protected abstract ParagraphInfo createParagraphInfo(Node paragraphNode, SentenceHighlighter.HighlightedSentence hs,
                                                         Set<String> legend, List<String> headingPath,
                                                         Set<String> categories);

    protected abstract ParagraphInfo createParagraphInfo(Node paragraphNode, SentenceHighlighter.HighlightedSentence hs,
                                                         List<String> headingPath, Set<DictionaryTerm> terms,
                                                         int numberOfTerms, Map<String, String> symbols,
                                                         Integer sentenceIndex);

    /** The paragraphs of a legacy library document. */
    public abstract List<Element> getParagraphList(int folderId, String docRef)
            throws ParserConfigurationException, IOException;

    /** The paragraphs of a legacy library document from one paragraph index to another. */
    public abstract List<Element> getParagraphList(int folderId, String docRef, int fromParaIndex, int toParaIndex)
            throws ParserConfigurationException, IOException;

    /** The paragraphs of a nextgen document. */
    protected abstract List<Element> getParagraphList(NextgenDocument nextgenDocument)
            throws ParserConfigurationException, IOException;

    /** The paragraphs (or cells) of a shredding report. */
    public abstract List<Element> getShreddingParagraphList(Integer shreddingReportId)
            throws ParserConfigurationException;

    /** The paragraphs of a nextgen document, by its id. */
    public abstract List<Element> getParagraphList(Integer nextgenDocumentId)
            throws ParserConfigurationException, IOException;

    /** A DocumentInfo element carrying the document's paragraph count, or null without analysis. */
    public abstract Element getDocumentInfo(int folderId, String docRef) throws JSONException, ParserConfigurationException;

    /** The paragraphs of each selected section (by position in the selection arrays). */
    protected abstract Map<Integer, ArrayList<ParagraphInfo>> getHeadingTerms(List<Element> paragraphList,
                                                                            String[] selectedHeadingNames,
                                                                            String[] selectedHeadingParagraphIndex,
                                                                            String[] selectedHeadingSize);

    public abstract DocHeadingMap getDocumentHeadingsShreddingReport(ShreddingReport shreddingReport,
                                                                     DocHeadingMap docHeadingMap) throws Exception;

    public abstract DocHeadingMap getDocumentHeadingsNextgen(NextgenDocument nextgenDocument,
                                                             DocHeadingMap docHeadingMap) throws Exception;

    public abstract DocHeadingMap getDocumentHeadings(int folderId, String docRef, DocHeadingMap docHeadingMap)
            throws IOException, ParserConfigurationException;

    // ---- sentences, symbols, headings ------------------------------------------------------------

    /**
     * The sentences of a text by their start offset, in order. Each sentence is the text from its
     * start to the next sentence's start with trailing white space removed; blank ones are left out.
     */
    public Map<Integer, String> parseSentences(String text) {
        Map<Integer, String> sentences = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return sentences;
        }
        BreakIterator iterator = BreakIterator.getSentenceInstance(Locale.ENGLISH);
        iterator.setText(text);
        int start = iterator.first();
        for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
            int from = start;
            while (from < end && Character.isWhitespace(text.charAt(from))) {
                from++;
            }
            String sentence = text.substring(from, end).stripTrailing();
            if (!sentence.isEmpty()) {
                sentences.put(from, sentence);
            }
        }
        return sentences;
    }

    /** Numbering symbols (symbol id to its text) of a stored analysis; empty when it has none. */
    public Map<String, String> symbolsOf(String analysisJson) {
        Map<String, String> symbols = new HashMap<>();
        if (analysisJson == null || analysisJson.isBlank()) {
            return symbols;
        }
        try {
            DocumentAnalysis analysis = objectMapper.readValue(analysisJson, DocumentAnalysis.class);
            if (analysis.getNumSymbols() != null && analysis.getNumSymbols().getSymbols() != null) {
                for (Symbol symbol : analysis.getNumSymbols().getSymbols()) {
                    symbols.put(String.valueOf(symbol.getSymbolId()), symbol.getValue());
                }
            }
        } catch (IOException e) {
            return symbols;
        }
        return symbols;
    }

    /** Numbering symbols of a nextgen document's analysis. */
    public Map<String, String> getMapOfSymbolsNextgen(NextgenDocument nextgenDocument) throws ParserConfigurationException {
        return symbolsOf(nextgenDocument.getAnalysis() == null ? null : nextgenDocument.getAnalysis().data());
    }

    /** Numbering symbols of a legacy document's analysis. */
    public Map<String, String> getMapOfSymbols(int folderId, String docRef) throws IOException {
        return symbolsOf(legacyAnalysis(folderId, docRef));
    }

    /** The stored analysis of a legacy library document, or null. */
    protected String legacyAnalysis(int folderId, String docRef) throws IOException {
        return null;
    }

    /**
     * The texts of the headings whose sections hold the paragraph, outermost first. A heading
     * numbered with a symbol is shown with the symbol in front.
     */
    public List<String> getParagraphHeadingInfo(NodeList headings, Map<String, String> symbols, int paragraphIndex) {
        List<String> path = new ArrayList<>();
        collectHeadings(headings, symbols, paragraphIndex, path);
        return path;
    }

    private void collectHeadings(NodeList headings, Map<String, String> symbols, int paragraphIndex, List<String> path) {
        if (headings == null) {
            return;
        }
        for (int i = 0; i < headings.getLength(); i++) {
            if (!(headings.item(i) instanceof Element heading) || !"Heading".equals(heading.getTagName())) {
                continue;
            }
            int start = intAttribute(heading, "paragraph", -1);
            int size = intAttribute(heading, "size", 1);
            if (start <= paragraphIndex && headingCovers(start, size, paragraphIndex)) {
                String text = headingText(heading);
                String symbol = symbols == null ? null : symbols.get(ExcelAnalysisXml.getAttribute(heading, "symbolId"));
                path.add(symbol != null && !symbol.isBlank() ? symbol + " " + text : text);
                collectHeadings(heading.getChildNodes(), symbols, paragraphIndex, path);
                return;
            }
        }
    }

    private static String headingText(Element heading) {
        NodeList texts = heading.getElementsByTagName("Text");
        return texts.getLength() == 0 ? "" : XMLUtils.getCDataText(texts.item(0)).trim();
    }

    protected static int intAttribute(Element element, String name, int fallback) {
        String value = ExcelAnalysisXml.getAttribute(element, name);
        try {
            return value == null || value.isBlank() ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- term instances ---------------------------------------------------------------------------

    /** Every paragraph of a nextgen document as plain rows (no dictionary), with its heading path. */
    public List<ParagraphInfo> getTermInstances(NextgenDocument nextgenDocument) throws Exception {
        List<Element> paragraphs = getParagraphList(nextgenDocument);
        DocHeadingMap headings = getDocumentHeadingsNextgen(nextgenDocument, new DocHeadingMap());
        return getTermInstances(paragraphs, TermSelection.builder().includeAllParagraphs(true).build(),
                headings, getMapOfSymbolsNextgen(nextgenDocument));
    }

    /**
     * The rows of the paragraphs for the selection: paragraphs (or sentences) holding a match of a
     * chosen term, or all of them with includeAllParagraphs, each with the matches highlighted.
     */
    public List<ParagraphInfo> getTermInstances(List<Element> paragraphs, TermSelection selection,
                                                DocHeadingMap headings, Map<String, String> symbols) {
        Map<String, DictionaryTerm> termsById = new HashMap<>();
        if (selection.getTerms() != null) {
            for (DictionaryTerm term : selection.getTerms()) {
                if (term.getId() != null) {
                    termsById.putIfAbsent(term.getId().toString(), term);
                }
                termsById.putIfAbsent(term.getName(), term);
            }
        }
        NodeList headingNodes = headings == null || headings.getHeadingList() == null ? null
                : headings.getHeadingList().getChildNodes();
        List<ParagraphInfo> rows = new ArrayList<>();
        for (Element paragraph : paragraphs == null ? List.<Element>of() : paragraphs) {
            String text = textOf(paragraph);
            List<TermInstanceMap> tags = new ArrayList<>();
            Map<TermInstanceMap, DictionaryTerm> termOfTag = new HashMap<>();
            collectTags(paragraph, text, selection, termsById, tags, termOfTag);
            int index = intAttribute(paragraph, "index", 0);
            List<String> headingPath = getParagraphHeadingInfo(headingNodes, symbols, index);
            String prefix = selection.isDisplayRefsInContent() ? sectionPrefix(paragraph) : "";
            if (selection.isByParagraph()) {
                addRows(rows, paragraph, prefix + text, shift(tags, prefix.length()), termOfTag, selection,
                        headingPath, symbols, null);
            } else {
                for (Map.Entry<Integer, String> sentence : parseSentences(text).entrySet()) {
                    List<TermInstanceMap> inSentence = new ArrayList<>();
                    for (TermInstanceMap tag : tags) {
                        if (tag.start >= sentence.getKey() && tag.end <= sentence.getKey() + sentence.getValue().length()) {
                            inSentence.add(tag);
                        }
                    }
                    addRows(rows, paragraph, sentence.getValue(), shift(inSentence, -sentence.getKey()), termOfTag,
                            selection, headingPath, symbols, sentence.getKey());
                }
            }
            if (selection.getLimit() > 0 && rows.size() >= selection.getLimit()) {
                return new ArrayList<>(rows.subList(0, selection.getLimit()));
            }
        }
        return rows;
    }

    private void addRows(List<ParagraphInfo> rows, Element paragraph, String text, List<TermInstanceMap> tags,
                         Map<TermInstanceMap, DictionaryTerm> termOfTag, TermSelection selection,
                         List<String> headingPath, Map<String, String> symbols, Integer sentenceIndex) {
        if (tags.isEmpty()) {
            if (selection.isIncludeAllParagraphs()) {
                rows.add(createParagraphInfo(paragraph, SentenceHighlighter.highlight(text, tags), headingPath,
                        new LinkedHashSet<>(), 0, symbols, sentenceIndex));
            }
            return;
        }
        if (!selection.isSplitBySearchTerm()) {
            rows.add(createParagraphInfo(paragraph, SentenceHighlighter.highlight(text, tags), headingPath,
                    termsOf(tags, termOfTag), count(tags, termOfTag), symbols, sentenceIndex));
            return;
        }
        Map<DictionaryTerm, List<TermInstanceMap>> byTerm = new LinkedHashMap<>();
        for (TermInstanceMap tag : tags) {
            byTerm.computeIfAbsent(termOfTag.get(tag), t -> new ArrayList<>()).add(tag);
        }
        for (Map.Entry<DictionaryTerm, List<TermInstanceMap>> entry : byTerm.entrySet()) {
            List<TermInstanceMap> shown = selection.isHighlightAllTerms() ? tags : entry.getValue();
            rows.add(createParagraphInfo(paragraph, SentenceHighlighter.highlight(text, shown), headingPath,
                    new LinkedHashSet<>(Set.of(entry.getKey())), count(entry.getValue(), termOfTag), symbols, sentenceIndex));
        }
    }

    private static Set<DictionaryTerm> termsOf(List<TermInstanceMap> tags, Map<TermInstanceMap, DictionaryTerm> termOfTag) {
        Set<DictionaryTerm> terms = new LinkedHashSet<>();
        tags.forEach(tag -> terms.add(termOfTag.get(tag)));
        return terms;
    }

    private static int count(List<TermInstanceMap> tags, Map<TermInstanceMap, DictionaryTerm> termOfTag) {
        return tags.stream().mapToInt(tag -> Math.max(1, termOfTag.get(tag).termMultiplier)).sum();
    }

    /** Copies of the tags moved by delta characters; the copies keep the tag-to-term link. */
    private static List<TermInstanceMap> shift(List<TermInstanceMap> tags, int delta) {
        if (delta == 0) {
            return tags;
        }
        for (TermInstanceMap tag : tags) {
            tag.start += delta;
            tag.end += delta;
        }
        return tags;
    }

    private void collectTags(Element paragraph, String text, TermSelection selection, Map<String, DictionaryTerm> termsById,
                             List<TermInstanceMap> tags, Map<TermInstanceMap, DictionaryTerm> termOfTag) {
        if (selection.getXmlElementName() == null) {
            return;
        }
        NodeList matches = paragraph.getElementsByTagName(selection.getXmlElementName());
        for (int i = 0; i < matches.getLength(); i++) {
            Element match = (Element) matches.item(i);
            NodeList ids = match.getElementsByTagName("Id");
            String id = ids.getLength() == 0 ? null : XMLUtils.getCDataText(ids.item(0)).trim();
            DictionaryTerm term = id == null ? null : termsById.get(id);
            int start = intAttribute(match, "start", -1);
            int end = intAttribute(match, "end", -1);
            if (term == null || start < 0 || end > text.length() || end <= start || !isChosen(term, selection)) {
                continue;
            }
            TermInstanceMap tag = new TermInstanceMap(start, end, text.substring(start, end));
            tag.fullText = term.getName();
            tag.colour = selection.isUseMultipleColours() && term.getColour() != null ? term.getColour() : DEFAULT_HIT_COLOUR;
            tag.hint = term.getDescription();
            tags.add(tag);
            termOfTag.put(tag, term);
        }
        tags.sort((a, b) -> a.start != b.start ? Integer.compare(a.start, b.start) : Integer.compare(b.end, a.end));
    }

    private static boolean isChosen(DictionaryTerm term, TermSelection selection) {
        if (selection.getIgnoreList() != null && selection.getIgnoreList().contains(term.getName())) {
            return false;
        }
        Collection<String> chosen = selection.getSelectedTerms();
        return chosen == null || chosen.isEmpty() || chosen.contains(term.getName())
                || (term.getId() != null && chosen.contains(term.getId().toString()));
    }

    protected static String textOf(Element paragraph) {
        NodeList texts = paragraph.getElementsByTagName("Text");
        return texts.getLength() == 0 ? "" : XMLUtils.getCDataText(texts.item(0));
    }

    private static String sectionPrefix(Element paragraph) {
        String section = ExcelAnalysisXml.getAttribute(paragraph, "sectionNumber");
        return section == null || section.isBlank() ? "" : section.trim() + " ";
    }
}
