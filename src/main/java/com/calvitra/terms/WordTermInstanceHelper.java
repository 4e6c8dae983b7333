/*
 * Term instances of paragraph documents (Word, PDF, text, HTML). Paragraphs are read from the
 * stored paragraph analysis: the legacy library's paragraphs table, a nextgen document's
 * paragraphs or a shredding report's copy of them. Each stored paragraph (its stats JSON) becomes
 * a P element carrying its index, row id, page, section number, numbering symbol and table place,
 * its text and its dictionary matches. Headings come from the document analysis.
 */
package com.calvitra.terms;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_PARAGRAPH;

import com.calvitra.analysisschema.entity.Analysis;
import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.DocumentDictionaryTerm;
import com.calvitra.analysisschema.entity.FolderDictionaryTerm;
import com.calvitra.analysisschema.entity.Heading;
import com.calvitra.analysisschema.entity.Paragraph;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.repository.ParagraphRepository;
import com.calvitra.documentstore.db.tables.pojos.Paragraphs;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.report.DocHeadingMap;
import com.calvitra.utils.ApplicationContextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.Record3;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns stored paragraph analysis into the P element and heading DOM that the inherited
 * term-instance code reads. The same paragraph attributes written by toElements are read back by
 * placeParagraph and the createParagraphInfo overloads, so the attribute names and defaults in
 * those methods must stay in step.
 */
public class WordTermInstanceHelper extends TermInstanceHelper {

    /** A stored paragraph: its row id, index and stats JSON. */
    private record StoredParagraph(long id, int index, String stats) {
    }

    @Override
    protected boolean headingCovers(int headingParagraphIndex, int headingSize, int paragraphIndex) {
        // A heading covers a half-open run of paragraph indices. For example, a heading at
        // paragraph 4 with size 3 covers indices 4, 5 and 6 but not 7, and a size of 0 covers
        // nothing.
        return paragraphIndex >= headingParagraphIndex && paragraphIndex < headingParagraphIndex + headingSize;
    }

    @Override
    protected ParagraphInfo createParagraphInfo(Node paragraphNode, String text, Set<String> legend,
                                                List<String> headingPath, Set<String> categories) {
        // The node must be a P element built by toElements; the cast fails for any other node
        // type. The paragraph index falls back to 0 when the attribute is missing.
        Element element = (Element) paragraphNode;
        ParagraphInfo info = new ParagraphInfo(text, intAttribute(element, "index", 0), legend, headingPath,
                pageOf(element), categories);
        placeParagraph(info, element);
        return info;
    }

    @Override
    protected ParagraphInfo createParagraphInfo(Node paragraphNode, SentenceHighlighter.HighlightedSentence hs,
                                                Set<String> legend, List<String> headingPath, Set<String> categories) {
        // Builds the plain paragraph info from the highlighted sentence, then adds the highlight
        // start and end tags. plainTextParagraph keeps the sentence without the highlight markup.
        ParagraphInfo info = createParagraphInfo(paragraphNode, hs.sentence, legend, headingPath, categories);
        info.startTags = hs.startTags;
        info.endTags = hs.endTags;
        info.plainTextParagraph = hs.originalSentence;
        return info;
    }

    @Override
    protected ParagraphInfo createParagraphInfo(Node paragraphNode, SentenceHighlighter.HighlightedSentence hs,
                                                List<String> headingPath, Set<DictionaryTerm> terms, int numberOfTerms,
                                                Map<String, String> symbols, Integer sentenceIndex) {
        // Unlike the overload above, this one takes the matched dictionary terms rather than a
        // legend and categories. It also records the term count and the sentence position.
        Element element = (Element) paragraphNode;
        ParagraphInfo info = new ParagraphInfo(hs.sentence, intAttribute(element, "index", 0), headingPath, terms,
                pageOf(element));
        // This call must come before setSentenceId, because the sentence id is built from the
        // paragraph id that placeParagraph reads from the element's attributes.
        placeParagraph(info, element);
        info.startTags = hs.startTags;
        info.endTags = hs.endTags;
        info.plainTextParagraph = hs.originalSentence;
        info.numberOfTerms = numberOfTerms;
        // A null sentence index counts as the first sentence, index 0.
        info.setSentenceIndex(sentenceIndex != null ? sentenceIndex : 0);
        // The sentence id joins the paragraph id and the sentence index with a dash. For example,
        // paragraph 812 and sentence 2 give "812-2".
        info.setSentenceId(info.getParagraphId() + "-" + info.getSentenceIndex());
        return info;
    }

    private static String pageOf(Element element) {
        // toElements writes an empty pageNo when the stored page number is 0 or below, so an empty
        // string here means no known page.
        String page = element.getAttribute("pageNo");
        return page == null ? "" : page;
    }

    /** Row id, section number and table place of the paragraph. */
    private static void placeParagraph(ParagraphInfo info, Element element) {
        // The section number is copied as written, and it is empty when the stored paragraph had
        // none.
        info.setParagraphIdFromAttributes(element);
        info.sectionNumber = element.getAttribute("sectionNumber");
        // A table context is set only for paragraphs that toElements marked with a tableId; other
        // paragraphs keep whatever table context ParagraphInfo has by default.
        if (element.hasAttribute("tableId")) {
            // Row 0 marks the first row. The cell span is forced to at least 1, so a stored span
            // of 0 or less becomes a span of 1.
            int row = intAttribute(element, "tableRowIndex", 0);
            info.setTableContext(TableContext.builder()
                    .tableId(intAttribute(element, "tableId", 0))
                    .rowIndex(row)
                    .cellId(intAttribute(element, "tableCellIndex", 0))
                    .hMerge(Math.max(1, intAttribute(element, "tableCellSpan", 1)))
                    .firstRow(row == 0)
                    .build());
        }
    }

    // ---- paragraph sources --------------------------------------------------------------------------

    @Override
    public List<Element> getParagraphList(int folderId, String docRef) throws ParserConfigurationException, IOException {
        // An unknown folder and reference pair gives an empty list rather than an exception.
        Integer docId = bean(DocumentRepository.class).getDocIdForFolderIdAndDocRef(folderId, docRef);
        if (docId == null) {
            return new ArrayList<>();
        }
        // The try-with-resources closes the repository stream once it has been collected.
        // Repository order does not matter here, because toElements sorts the paragraphs.
        try (var stream = bean(ParagraphRepository.class).streamParagraphsByDocumentId(docId)) {
            return toElements(stream.map(WordTermInstanceHelper::stored).toList());
        }
    }

    @Override
    public List<Element> getParagraphList(int folderId, String docRef, int fromParaIndex, int toParaIndex)
            throws ParserConfigurationException, IOException {
        Integer docId = bean(DocumentRepository.class).getDocIdForFolderIdAndDocRef(folderId, docRef);
        if (docId == null) {
            return new ArrayList<>();
        }
        // Same as the full list, but limited to the index range passed to the repository. How the
        // range bounds are treated is up to the repository query.
        try (var stream = bean(ParagraphRepository.class).streamParagraphsByDocumentId(docId, fromParaIndex, toParaIndex)) {
            return toElements(stream.map(WordTermInstanceHelper::stored).toList());
        }
    }

    private static StoredParagraph stored(Paragraphs p) {
        // A missing index counts as 0, so such paragraphs sort first, and ties between them are
        // broken by row id.
        return new StoredParagraph(p.getId(), p.getIndex() == null ? 0 : p.getIndex(), p.getStats());
    }

    @Override
    protected List<Element> getParagraphList(NextgenDocument nextgenDocument) throws ParserConfigurationException {
        // Nextgen documents are looked up by their id alone.
        return getParagraphList(nextgenDocument.getId());
    }

    @Override
    public List<Element> getParagraphList(Integer nextgenDocumentId) throws ParserConfigurationException {
        // The query has no ORDER BY clause; paragraph order comes from the sort in toElements.
        return toElements(bean(DSLContext.class)
                .select(NEXTGEN_DOCUMENT_PARAGRAPH.ID, NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, NEXTGEN_DOCUMENT_PARAGRAPH.STATS)
                .from(NEXTGEN_DOCUMENT_PARAGRAPH)
                .where(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId))
                .fetch(WordTermInstanceHelper::storedRow));
    }

    @Override
    public List<Element> getShreddingParagraphList(Integer shreddingReportId) throws ParserConfigurationException {
        // Works the same way as the nextgen query, but reads the shredding report's own paragraph
        // rows.
        return toElements(bean(DSLContext.class)
                .select(SHREDDING_REPORT_PARAGRAPH.ID, SHREDDING_REPORT_PARAGRAPH.INDEX, SHREDDING_REPORT_PARAGRAPH.STATS)
                .from(SHREDDING_REPORT_PARAGRAPH)
                .where(SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID.eq(shreddingReportId))
                .fetch(WordTermInstanceHelper::storedRow));
    }

    private static StoredParagraph storedRow(Record3<Integer, Integer, JSONB> row) {
        // Null JSONB stats become null text, and toElements then skips that paragraph.
        return new StoredParagraph(row.value1(), row.value2() == null ? 0 : row.value2(),
                row.value3() == null ? null : row.value3().data());
    }

    /** The stored paragraphs as P elements in paragraph order; hidden and unreadable ones are left out. */
    private List<Element> toElements(List<StoredParagraph> paragraphs) throws ParserConfigurationException {
        // Each call builds a fresh DOM document. All returned elements hang under one
        // DocumentAnalysis root in that document.
        Document doc = getDocument();
        Element root = doc.createElement("DocumentAnalysis");
        doc.appendChild(root);
        List<Element> elements = new ArrayList<>();
        List<StoredParagraph> ordered = new ArrayList<>(paragraphs);
        // Paragraphs are ordered by index, then by row id. For example, (index 2, id 9), (index 2,
        // id 5) and (index 1, id 7) come out as 1/7, 2/5, 2/9.
        ordered.sort(Comparator.comparingInt(StoredParagraph::index).thenComparingLong(StoredParagraph::id));
        for (StoredParagraph stored : ordered) {
            Paragraph paragraph;
            try {
                // Stats that are missing or cannot be parsed give a null paragraph, which is then
                // dropped without an error.
                paragraph = stored.stats() == null ? null : objectMapper.readValue(stored.stats(), Paragraph.class);
            } catch (IOException e) {
                paragraph = null;
            }
            // Hidden-text paragraphs are skipped, but the kept paragraphs still carry their stored
            // indices, so the index attribute can have gaps.
            if (paragraph == null || paragraph.isHiddenText()) {
                continue;
            }
            Element p = doc.createElement("P");
            p.setAttribute("index", String.valueOf(stored.index()));
            p.setAttribute("paragraphId", String.valueOf(stored.id()));
            p.setAttribute("pageNo", paragraph.getPageNumber() > 0 ? String.valueOf(paragraph.getPageNumber()) : "");
            p.setAttribute("sectionNumber", paragraph.getSectionNumber() == null ? "" : paragraph.getSectionNumber());
            p.setAttribute("level", String.valueOf(paragraph.getLevel()));
            if (paragraph.getNumbering() != null) {
                // symbolId is written only for numbered paragraphs.
                p.setAttribute("symbolId", String.valueOf(paragraph.getNumbering().getSymbolId()));
            }
            // The defaults written here are row 0, cell 0 and span 1, the same fallbacks
            // placeParagraph uses when it reads the attributes back.
            if (paragraph.getTableId() != null) {
                p.setAttribute("tableId", String.valueOf(paragraph.getTableId()));
                p.setAttribute("tableRowIndex", String.valueOf(paragraph.getTableRowIndex() == null ? 0 : paragraph.getTableRowIndex()));
                p.setAttribute("tableCellIndex", String.valueOf(paragraph.getTableCellIndex() == null ? 0 : paragraph.getTableCellIndex()));
                p.setAttribute("tableCellSpan", String.valueOf(paragraph.getTableCellSpan() == null ? 1 : paragraph.getTableCellSpan()));
            }
            Element text = doc.createElement("Text");
            // The text goes in a CDATA section, and a null text becomes an empty one.
            text.appendChild(doc.createCDATASection(paragraph.getText() == null ? "" : paragraph.getText()));
            p.appendChild(text);
            Analysis analysis = paragraph.getAnalysis();
            // The Analysis child is added whenever an analysis exists, so it may be left empty if
            // both term lists are null.
            if (analysis != null) {
                Element analysisElement = doc.createElement("Analysis");
                p.appendChild(analysisElement);
                if (analysis.getDocumentDictionaryTerm() != null) {
                    for (DocumentDictionaryTerm term : analysis.getDocumentDictionaryTerm()) {
                        // Each document or folder dictionary hit becomes a match element. It holds
                        // the character offsets, the occurrence count and an Id child whose value
                        // is the term id as a string.
                        analysisElement.appendChild(match(doc, "DocumentDictionaryTerm", term.getStart(), term.getEnd(),
                                term.getOccurences(), String.valueOf(term.getId())));
                    }
                }
                if (analysis.getFolderDictionaryTerm() != null) {
                    for (FolderDictionaryTerm term : analysis.getFolderDictionaryTerm()) {
                        analysisElement.appendChild(match(doc, "FolderDictionaryTerm", term.getStart(), term.getEnd(),
                                term.getOccurences(), String.valueOf(term.getId())));
                    }
                }
            }
            // The element is attached to the shared root and also collected, so callers receive
            // the P elements in sorted order.
            root.appendChild(p);
            elements.add(p);
        }
        return elements;
    }

    private static Element match(Document doc, String name, int start, int end, int occurrences, String id) {
        Element match = doc.createElement(name);
        match.setAttribute("start", String.valueOf(start));
        match.setAttribute("end", String.valueOf(end));
        match.setAttribute("Occurences", String.valueOf(occurrences));
        Element idElement = doc.createElement("Id");
        idElement.appendChild(doc.createCDATASection(id));
        match.appendChild(idElement);
        return match;
    }

    // ---- document analysis: info and headings --------------------------------------------------------

    @Override
    protected String legacyAnalysis(int folderId, String docRef) throws IOException {
        // Returns null when no legacy analysis is stored. Otherwise it reads the whole stream as
        // UTF-8 text and closes it.
        Optional<InputStream> stream = bean(DocumentRepository.class).streamDocumentAnalysisByFolderIdAndName(folderId, docRef);
        if (stream.isEmpty()) {
            return null;
        }
        try (InputStream in = stream.get()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private DocumentAnalysis analysisOf(String json) {
        // Null, blank or unparsable JSON all give null, which callers treat as having no analysis.
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return objectMapper.readValue(json, DocumentAnalysis.class);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Element getDocumentInfo(int folderId, String docRef) throws JSONException, ParserConfigurationException {
        DocumentAnalysis analysis;
        try {
            // I/O failures are rethrown as JSONException, while a parse failure only leads to the
            // null result below.
            analysis = analysisOf(legacyAnalysis(folderId, docRef));
        } catch (IOException e) {
            throw new JSONException(e);
        }
        if (analysis == null || analysis.getDocumentInfo() == null) {
            return null;
        }
        // The element is created in a fresh document but not attached to it. Only the paragraph
        // count is copied.
        Element info = getDocument().createElement("DocumentInfo");
        info.setAttribute("Paragraphs", String.valueOf(analysis.getDocumentInfo().getParagraphs()));
        return info;
    }

    @Override
    protected Map<Integer, ArrayList<ParagraphInfo>> getHeadingTerms(List<Element> paragraphList,
                                                                   String[] selectedHeadingNames,
                                                                   String[] selectedHeadingParagraphIndex,
                                                                   String[] selectedHeadingSize) {
        // The arrays are read in parallel by position. Each key is the heading's position in the
        // selection, and the LinkedHashMap keeps that order. A non-numeric entry makes parseInt
        // throw NumberFormatException.
        Map<Integer, ArrayList<ParagraphInfo>> selected = new LinkedHashMap<>();
        for (int i = 0; i < selectedHeadingParagraphIndex.length; i++) {
            int start = Integer.parseInt(selectedHeadingParagraphIndex[i]);
            int size = Integer.parseInt(selectedHeadingSize[i]);
            // Every selected heading scans the whole paragraph list. For example, index "4" and
            // size "2" select the paragraphs indexed 4 and 5, and a paragraph can land under
            // several headings if their ranges overlap.
            for (Element paragraph : paragraphList) {
                int index = intAttribute(paragraph, "index", 0);
                if (headingCovers(start, size, index)) {
                    // A key is created only when at least one paragraph matches, so a heading that
                    // covers no paragraph is left out of the map. The legend, heading path and
                    // categories are passed as null.
                    selected.computeIfAbsent(i, k -> new ArrayList<>())
                            .add(createParagraphInfo(paragraph, textOf(paragraph), null, null, null));
                }
            }
        }
        return selected;
    }

    @Override
    public DocHeadingMap getDocumentHeadingsShreddingReport(ShreddingReport shreddingReport, DocHeadingMap docHeadingMap)
            throws Exception {
        // A report without an analysis still gets an empty HeadingList.
        return headings(shreddingReport.getAnalysis() == null ? null : shreddingReport.getAnalysis().data(), docHeadingMap);
    }

    @Override
    public DocHeadingMap getDocumentHeadingsNextgen(NextgenDocument nextgenDocument, DocHeadingMap docHeadingMap)
            throws Exception {
        // Same as the shredding variant, using the nextgen document's stored analysis.
        return headings(nextgenDocument.getAnalysis() == null ? null : nextgenDocument.getAnalysis().data(), docHeadingMap);
    }

    @Override
    public DocHeadingMap getDocumentHeadings(int folderId, String docRef, DocHeadingMap docHeadingMap)
            throws IOException, ParserConfigurationException {
        // Legacy headings come from the same stored analysis JSON that getDocumentInfo reads.
        return headings(legacyAnalysis(folderId, docRef), docHeadingMap);
    }

    /** The heading tree of a stored analysis under a HeadingList root (empty without headings). */
    private DocHeadingMap headings(String analysisJson, DocHeadingMap docHeadingMap) throws ParserConfigurationException {
        // A fresh document holds the heading tree, with a HeadingList root.
        Document doc = getDocument();
        Element root = doc.createElement("HeadingList");
        doc.appendChild(root);
        DocumentAnalysis analysis = analysisOf(analysisJson);
        if (analysis != null && analysis.getHeadings() != null && analysis.getHeadings().getHeading() != null) {
            appendHeadings(analysis.getHeadings().getHeading(), doc, root, docHeadingMap);
        }
        // The heading list is set even when it is empty, replacing any earlier list in the map.
        docHeadingMap.setHeadingList(root);
        return docHeadingMap;
    }

    private static void appendHeadings(List<Heading> headings, Document doc, Element parent, DocHeadingMap docHeadingMap) {
        // The tree is walked depth first, and each child heading is nested under its parent's
        // element.
        for (Heading heading : headings) {
            String text = heading.getText() == null ? "" : heading.getText();
            Element element = doc.createElement("Heading");
            element.setAttribute("paragraph", String.valueOf(heading.getParagraph()));
            element.setAttribute("size", String.valueOf(heading.getSize()));
            element.setAttribute("level", String.valueOf(heading.getLevel()));
            element.setAttribute("symbolId", String.valueOf(heading.getSymbolId()));
            Element textElement = doc.createElement("Text");
            // The Text element gets the trimmed text, while the map entry below is keyed by the
            // untrimmed text.
            textElement.appendChild(doc.createCDATASection(text.trim()));
            element.appendChild(textElement);
            parent.appendChild(element);
            // Headings that share the same text are each passed to addHeadingElement; how
            // duplicates are kept depends on DocHeadingMap.
            docHeadingMap.addHeadingElement(text, element);
            if (heading.getHeading() != null && !heading.getHeading().isEmpty()) {
                appendHeadings(heading.getHeading(), doc, element, docHeadingMap);
            }
        }
    }

    private static <T> T bean(Class<T> type) {
        // The Spring bean is looked up from the application context on every call, because this
        // helper holds no injected dependencies.
        return ApplicationContextUtils.getApplicationContext().getBean(type);
    }
}
