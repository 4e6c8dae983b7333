/*
 * Turns a tagged PDF's structure tree into ParsedParagraph records, or returns null so that
 * another reading can be used. Every page is first read once with a marked-content extractor. That
 * pass builds a Piece of text for each page and MCID, counts tagged against all non-space
 * characters, and collects artifact header and footer lines. Then the tree is walked from the
 * root. MCID references are mapped back to those pieces, producing one Entry per block element or
 * table cell. An immutable TableContext carries the table, row and column, and shares one row
 * counter and one row-span map per table. A fixed sequence of passes then rewrites that one shared
 * entry list in place: spans, cell paragraphs, empty tables, continued tables, table placement,
 * split rows, page-break joins, numbering. The instance field wrapsKeepSpaces is set while reading
 * and read by every later join, so two extract calls running at once on one instance would share
 * it.
 */
package com.calvitra.parse.pdf;

import com.calvitra.analysis.parser.model.ParsedParagraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDAttributeObject;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.Revisions;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDMarkedContent;
import org.apache.pdfbox.pdmodel.documentinterchange.taggedpdf.PDTableAttributeObject;
import org.apache.pdfbox.text.PDFMarkedContentExtractor;
import org.apache.pdfbox.text.TextPosition;

import static java.util.Comparator.comparingDouble;
import static java.util.Comparator.comparingInt;

/**
 * Reads a PDF's text from its embedded tag tree (its {@code StructTreeRoot}),
 * which says which characters belong to which paragraph, instead of inferring
 * that from glyph positions.
 *
 * <p>Returns {@code null} when the document isn't tagged, or when the
 * tag tree doesn't cover enough of the document's text to be trusted.
 * The latter is decided up front by comparing it against a plain reading
 * of the same document, so the choice is made once and never reversed
 * midway through.
 */
@Slf4j
public final class PdfTaggedExtractor implements PdfExtractor {

    /**
     * Fraction of the crop-box height treated as margin at the top and at the bottom. Positions
     * here use YDirAdj, which grows downward. On a 792-point page, a piece is in the header band
     * when its bottom is below 63.36 and in the footer band when its top is above 728.64.
     */
    private static final float MARGIN_BAND = 0.08f;

    /**
     * Largest difference, in points, allowed between the left edges of matching columns before a
     * table on the next page is taken as continuing an earlier one. Used by bestContinuation
     * against the result of columnDistance.
     */
    private static final float COLUMN_TOLERANCE = 12f;

    /**
     * Recursion bound shared by marked-content nesting, the structure-tree walk and gathering.
     * Anything nested deeper is left out without any error.
     */
    private static final int MAX_DEPTH = 128;

    /**
     * With a line height of 10, a part whose top is 14 points below the previous part's bottom
     * still counts as the next line. At 15 points it does not, because the comparison is strict.
     */
    private static final float PARAGRAPH_GAP_IN_LINE_HEIGHTS = 1.5f;

    /**
     * Tagged non-space characters must be at least this share of all non-space characters. For
     * example, 8,500 of 10,000 gives exactly 0.85 and is accepted, while 8,499 is rejected.
     */
    private static final double MIN_COVERAGE = 0.85;

    /**
     * Horizontal gap, in points, above which artifact glyphs start a new run, and above which two
     * runs on one line are kept as separate header or footer lines.
     */
    private static final float HEADER_WORD_GAP = 24f;

    /**
     * Tolerance, in points, when a text's left edge is matched to a column start, both when
     * assigning columns in short rows and when aligning a continued row with the row above it.
     */
    private static final float SAME_COLUMN_SHIFT = 3f;

    private static final String TABLE = "Table";

    private static final String LIST = "L";

    private static final String ARTIFACT = "Artifact";

    /**
     * Structure types that each become an entry of their own. Everything beneath them is gathered
     * as text rather than walked further; nested tables and lists are the only exception.
     */
    private static final Set<String> BLOCKS = Set.of("P", "H", "H1", "H2", "H3", "H4", "H5", "H6",
            "LI", "Caption", "Code", "Quote", "BlockQuote", "BibEntry", "Note", "TOCI", "Index");

    /**
     * Read during readMarkedText and again at the end of extract, so it must be set before extract
     * is called.
     */
    private boolean includeHeadersFooters = true;

    @Override
    public void setIncludeHeadersFooters(boolean include) {
        // Turning this off also makes extract drop body text that repeats in the page margins,
        // through removeRepeatedMargins.
        this.includeHeadersFooters = include;
    }

    /**
     * One paragraph, table cell, or header/footer line on a page.
     */
    private static final class Entry {
        /**
         * Already cleaned text. It is empty only for placeholder cells, and every creation path
         * sets it, so it is never null.
         */
        String text;
        /**
         * Page number, starting at 1. A cell without page information borrows it through cellPage.
         */
        int page;
        /**
         * The four bounds use YDirAdj coordinates, so top is less than bottom. For text running
         * over several pages, only the pieces on the first page are counted.
         */
        float top;
        float bottom;
        float left;
        float right;
        /**
         * Zero for body text; 1 to 6 for H and H1 to H6, as given by headingLevel.
         */
        int headingLevel;
        /** Insertion-order table index; null for ordinary body paragraphs and headers/footers. */
        Integer tableId;
        /** Row and cell within the table; null outside tables. */
        Integer row;
        /**
         * The column index, with earlier column spans and rows covered from above already counted,
         * so a cell spanning two columns moves later cells right by two.
         */
        Integer cell;
        /** Number of cells in the row this cell came from. */
        int columns;
        /** How many columns this cell spans. */
        int span = 1;
        /** An authored header cell (TH), or a cell inside THead. */
        boolean header;
        /** The paragraphs this cell holds. Null means one paragraph: {@link #text}. */
        List<String> paragraphs;
        /** While a cell's text is gathered, its parts, until they are joined into paragraphs. */
        List<CellPart> cellParts;

        boolean hasText() {
            // An empty text marks a placeholder cell that only keeps a column's place; every pass
            // that looks at positions or pages filters on this.
            return !text.isEmpty();
        }

        /** The paragraphs this entry contributes to the result. */
        List<String> paragraphTexts() {
            // Several paragraphs exist only after splitCellsIntoParagraphs or a row merge found
            // more than one; otherwise the whole text is one paragraph.
            return paragraphs == null ? List.of(text) : paragraphs;
        }
    }

    /**
     * The cells of one tagged table, which may turn out to continue another.
     */
    private static final class LogicalTable {
        /**
         * The table id before renumberTables, as handed out in tree order by the walk.
         */
        final int id;
        /**
         * Holds the table's own cells and, after attach, the cells of every table it absorbed, so
         * page and row queries see the joined table.
         */
        final List<Entry> cells = new ArrayList<>();
        /** Absorbed into the table it continues; its rows now belong to a table above. */
        boolean absorbed;

        LogicalTable(int id) {
            this.id = id;
        }

        int firstPage() {
            // Cells without text are ignored because their page may be borrowed. The fallback 0
            // cannot occur for tables that survive removeEmptyTables.
            return cells.stream().filter(Entry::hasText).mapToInt(e -> e.page).min().orElse(0);
        }

        int lastPage() {
            return cells.stream().filter(Entry::hasText).mapToInt(e -> e.page).max().orElse(0);
        }

        int rowCount() {
            // Highest row index plus one. A table with no cells gives -1 + 1 = 0 rows.
            return cells.stream().mapToInt(e -> e.row).max().orElse(-1) + 1;
        }

        int columnCount() {
            // Takes the larger of each row's declared cell count and the column that cell actually
            // reaches. A cell at column 3 spanning 2 gives 5, even if its row only declared 3
            // cells.
            return cells.stream().mapToInt(e -> Math.max(e.columns, e.cell + e.span)).max().orElse(0);
        }

        List<Entry> row(int row) {
            // Sorted by column so rows can be compared position by position, as sameRowText does.
            return cells.stream().filter(e -> e.row == row).sorted(comparingInt(e -> e.cell)).toList();
        }

        /** The cells that actually carry text on a page. */
        List<Entry> onPage(int page) {
            return cells.stream().filter(e -> e.page == page && e.hasText()).toList();
        }

        /** Where each column starts on a page, left to right. */
        Map<Integer, Float> columnLefts(int page) {
            // A TreeMap keeps the columns in ascending order, and the min merge keeps the leftmost
            // start of each column across every row on the page.
            Map<Integer, Float> lefts = new TreeMap<>();
            for (Entry e : onPage(page)) {
                lefts.merge(e.cell, e.left, Math::min);
            }
            return lefts;
        }
    }

    /**
     * True when the PDF declares a tag tree with anything in it.
     */
    public static boolean hasTags(PDDocument document) {
        PDStructureTreeRoot root = document.getDocumentCatalog().getStructureTreeRoot();
        // A catalog with a StructTreeRoot but no kids counts as untagged.
        return root != null && root.getKids() != null && !root.getKids().isEmpty();
    }

    @Override
    public List<ParsedParagraph> extract(PDDocument document) throws IOException {
        // Untagged files return null without reading any page.
        if (!hasTags(document)) {
            return null;
        }
        // Must run before the walk, because the walk only looks up pieces by page and MCID. It
        // also fills the header and footer maps and sets wrapsKeepSpaces.
        MarkedText marked = readMarkedText(document);
        if (marked.coverage() < MIN_COVERAGE) {
            // An author sometimes tags only part of the file, and we want to notice that
            // up front rather than give up partway through. A document this far short
            // is not read from its tags.
            log.info("Tags cover {} of {} characters ({}%), below {}%: not using tags",
                    marked.taggedCharacters(), marked.allCharacters(),
                    Math.round(marked.coverage() * 100), Math.round(MIN_COVERAGE * 100));
            return null;
        }
        // No block or cell entry found anywhere in the tree also means null, not an empty list.
        List<Entry> entries = walkStructureTree(document, marked.pieces());
        if (entries.isEmpty()) {
            return null;
        }
        // Order matters below. Spans are assigned while every cell is still one entry. Cell
        // paragraphs must exist before rows are merged, because merging joins paragraphTexts.
        // Empty tables go before continuations, because page tests ignore empty cells. Table ids
        // are compacted only after all merges and removals are done.
        spanMergedCellsByPosition(entries);
        splitCellsIntoParagraphs(entries);
        removeEmptyTables(entries);
        mergeContinuedTables(entries, document);
        placeTablesAboveTheTextBelowThem(entries, document);
        joinRowsSplitAcrossColumns(entries);
        joinParagraphsSplitAtPageBreaks(entries, document);
        renumberTables(entries);
        // Headers and footers are added last, so none of the table or join passes ever sees them.
        if (includeHeadersFooters) {
            entries = withHeadersAndFooters(entries, marked, document.getNumberOfPages());
        } else {
            // Without the artifact headers and footers, text repeating in the page
            // margins is dropped as well.
            removeRepeatedMargins(entries, document);
        }
        // A cell or block holding several paragraphs yields several records, all sharing its page,
        // heading level and table position.
        List<ParsedParagraph> paragraphs = entries.stream()
                .flatMap(PdfTaggedExtractor::toParagraphs)
                .toList();
        return PdfExtractor.inReadingOrder(paragraphs);
    }

    /**
     * Walks the tag tree from its root, in tree order, collecting one entry per
     * paragraph or table cell.
     */
    private List<Entry> walkStructureTree(PDDocument document, Map<Long, Piece> textById) {
        // Maps each page dictionary to its 1-based number, so that a structure element's or
        // reference's page can be turned into the key used for pieces.
        Map<COSDictionary, Integer> pageNumbers = new HashMap<>();
        for (int i = 0; i < document.getNumberOfPages(); i++) {
            pageNumbers.put(document.getPage(i).getCOSObject(), i + 1);
        }
        List<Entry> entries = new ArrayList<>();
        // A one-element array, so that recursive calls can advance the shared table counter.
        int[] nextTableId = {0};
        PDStructureTreeRoot root = document.getDocumentCatalog().getStructureTreeRoot();
        // One identity set for the whole walk; an element entered once through walk is never
        // entered again, however often the tree lists it.
        Set<COSBase> walked = identitySet();
        walked.add(root.getCOSObject());
        for (Object child : root.getKids()) {
            // Top-level kids start with no inherited page and no table context, at depth 0.
            walk(child, null, null, pageNumbers, textById, entries, nextTableId, walked, 0);
        }
        return entries;
    }

    private static Stream<ParsedParagraph> toParagraphs(Entry entry) {
        return entry.paragraphTexts().stream()
                .map(text -> toParagraph(entry, text));
    }

    private static ParsedParagraph toParagraph(Entry entry, String paragraphText) {
        // Each paragraph is cleaned again on its own, since splitting or joining may have left
        // edges that need trimming.
        String text = PdfUtils.clean(paragraphText);
        return ParsedParagraph.builder()
                .text(text)
                .headingLevel(entry.headingLevel)
                .headingTitle(entry.headingLevel > 0 ? text : "")
                .pageNo(entry.page)
                .tableId(entry.tableId)
                .tableRowIndex(entry.row)
                .tableCellIndex(entry.cell)
                .tableCellSpan(entry.span > 1 ? entry.span : null)
                .build();
    }

    private static long key(int page, int mcid) {
        // Page in the high 32 bits and MCID in the low 32. Page 3 with MCID 7 gives
        // 0x0000000300000007; the mask keeps the MCID from changing the high half.
        return ((long) page << 32) | (mcid & 0xffffffffL);
    }

    /**
     * Reads the whole document once: each marked-content sequence's glyphs become one
     * piece of text, keyed by page and MCID, and tagged and all non-space characters are
     * counted.
     */
    private MarkedText readMarkedText(PDDocument document) throws IOException {
        Map<Long, Piece> result = new HashMap<>();
        Map<Integer, List<Entry>> headers = new HashMap<>();
        Map<Integer, List<Entry>> footers = new HashMap<>();
        // Only glyphs whose MCID produced a piece count as tagged. Text drawn outside any MCID,
        // including untagged artifacts, counts only in the total.
        long tagged = 0;
        long all = 0;
        List<Map<Integer, List<TextPosition>>> glyphsByMcidOnPage = new ArrayList<>();
        LineWraps wraps = new LineWraps();
        for (int i = 0; i < document.getNumberOfPages(); i++) {
            // A fresh reader for each page, so its character count and marked contents belong to
            // that page alone.
            CountingReader reader = new CountingReader();
            reader.processPage(document.getPage(i));
            all += reader.characters;
            Map<Integer, List<TextPosition>> glyphsByMcid = new LinkedHashMap<>();
            for (PDMarkedContent content : reader.getMarkedContents()) {
                // Starts with -1, meaning no enclosing MCID yet.
                collect(content, -1, glyphsByMcid, 0);
            }
            if (includeHeadersFooters) {
                // Artifact lines are measured against the crop-box height for the margin fallback.
                readHeadersAndFooters(reader, i + 1, document.getPage(i).getCropBox().getHeight(), headers, footers);
            }
            // Line wraps are counted across all pages before any piece is built, because Piece.of
            // needs the final value.
            wraps.count(glyphsByMcid.values());
            glyphsByMcidOnPage.add(glyphsByMcid);
        }
        // Decided once for the whole file, from all its pages, before any piece is built.
        this.wrapsKeepSpaces = wraps.keepSpaces();
        for (int i = 0; i < glyphsByMcidOnPage.size(); i++) {
            for (Map.Entry<Integer, List<TextPosition>> marked : glyphsByMcidOnPage.get(i).entrySet()) {
                // Pieces whose glyphs carry no Unicode text come back null and are neither stored
                // nor counted.
                Piece piece = Piece.of(marked.getValue(), wrapsKeepSpaces);
                if (piece != null) {
                    result.put(key(i + 1, marked.getKey()), piece);
                    tagged += marked.getValue().stream()
                            .filter(g -> !PdfUtils.isSpace(PdfUtils.unicodeOf(g))).count();
                }
            }
        }
        return new MarkedText(result, tagged, all, headers, footers);
    }

    /** Whether line breaks in this file keep their spaces, measured rather than guessed. */
    private boolean wrapsKeepSpaces;

    /**
     * Weighs a file's own line breaks, so that how it draws the text decides how the
     * pieces of a word are joined.
     */
    private static final class LineWraps {
        private int keptSpace;
        private int bare;

        /**
         * The previous glyph carries across marked-content sequences within one call, so a wrap
         * between two sequences on a page also counts. Each call starts again with no previous
         * glyph.
         */
        void count(Collection<List<TextPosition>> glyphsByMarkedContent) {
            TextPosition previous = null;
            for (List<TextPosition> drawn : glyphsByMarkedContent) {
                for (TextPosition glyph : Piece.inPageOrder(drawn)) {
                    if (previous != null && Piece.wrapsToNextLine(previous, glyph)) {
                        // A wrap where the line ends in a space counts as kept. A wrap between a
                        // letter or digit and a letter or digit counts as bare. Other wraps count
                        // as neither.
                        if (Piece.isSpace(previous)) {
                            keptSpace++;
                        } else if (Piece.couldBreakAWord(previous, glyph)) {
                            bare++;
                        }
                    }
                    previous = glyph;
                }
            }
        }

        boolean keepSpaces() {
            // Needs at least three kept spaces and no more bare wraps than kept ones. For example,
            // 5 kept and 4 bare gives true, while 2 kept and 0 bare gives false.
            return keptSpace >= 3 && bare <= keptSpace;
        }
    }

    private record MarkedText(Map<Long, Piece> pieces, long taggedCharacters, long allCharacters,
                              Map<Integer, List<Entry>> headers, Map<Integer, List<Entry>> footers) {
        double coverage() {
            // A document with no drawn text gets coverage 0 and so is never read from its tags.
            return allCharacters == 0 ? 0 : (double) taggedCharacters / allCharacters;
        }
    }

    /**
     * Collects the lines of this page's header and footer from its artifacts.
     */
    private void readHeadersAndFooters(PDFMarkedContentExtractor reader, int page,
                                       float pageHeight,
                                       Map<Integer, List<Entry>> headers,
                                       Map<Integer, List<Entry>> footers) {
        // Every page gets an entry in both maps, possibly empty, so later lookups for that page
        // find a list.
        List<Piece> top = new ArrayList<>();
        List<Piece> bottom = new ArrayList<>();
        for (PDMarkedContent content : reader.getMarkedContents()) {
            // Only sequences tagged Artifact are read here. An Artifact element found in the
            // structure tree is skipped separately in visit.
            if (ARTIFACT.equals(content.getTag())) {
                addMarginPieces(content, pageHeight, top, bottom);
            }
        }
        headers.put(page, lines(top, page));
        footers.put(page, lines(bottom, page));
    }

    private void addMarginPieces(PDMarkedContent artifact, float pageHeight,
                                 List<Piece> top, List<Piece> bottom) {
        COSDictionary properties = artifact.getProperties();
        // The subtype comes from the marked content's own property dictionary; a sequence with no
        // properties has no subtype.
        String subtype = properties == null ? null : properties.getNameAsString(COSName.SUBTYPE);
        List<TextPosition> glyphs = new ArrayList<>();
        // Nested sequences are flattened, so all glyphs of the artifact are split into runs
        // together.
        glyphsOf(artifact, glyphs, 0);
        for (List<TextPosition> run : runs(glyphs)) {
            // The one-argument Piece.of never joins words across a wrap without a hyphen, whatever
            // the file measured.
            Piece piece = Piece.of(run);
            if (piece == null) {
                continue;
            }
            // A run that is neither header nor footer is dropped. That happens for other subtypes,
            // such as a watermark, or for a run with no subtype that lies outside both bands.
            if (isHeader(subtype, piece, pageHeight)) {
                top.add(piece);
            } else if (isFooter(subtype, piece, pageHeight)) {
                bottom.add(piece);
            }
        }
    }

    /** The position is only the fallback for an artifact with no subtype. */
    private static boolean isHeader(String subtype, Piece piece, float pageHeight) {
        // The && binds before ||: a declared Header always counts, and a run with no subtype
        // counts only when its bottom lies in the top band.
        return "Header".equals(subtype)
                || subtype == null && piece.bottom() < pageHeight * MARGIN_BAND;
    }

    private static boolean isFooter(String subtype, Piece piece, float pageHeight) {
        // A declared Footer always counts; a run with no subtype counts only when its top lies in
        // the bottom band.
        return "Footer".equals(subtype)
                || subtype == null && piece.top() > pageHeight * (1 - MARGIN_BAND);
    }

    private void glyphsOf(PDMarkedContent content, List<TextPosition> glyphs, int depth) {
        if (depth > MAX_DEPTH) {
            return;
        }
        for (Object part : content.getContents()) {
            if (part instanceof TextPosition position) {
                glyphs.add(position);
            } else if (part instanceof PDMarkedContent child) {
                glyphsOf(child, glyphs, depth + 1);
            }
        }
    }

    /**
     * Splits the glyphs into runs at each line change and each wide gap, skipping spaces.
     */
    private List<List<TextPosition>> runs(List<TextPosition> glyphs) {
        // Space glyphs are skipped entirely, so the spaces between words come back only from the
        // gaps Piece.of measures. The final run is added even when empty, and Piece.of then
        // returns null for it.
        List<List<TextPosition>> runs = new ArrayList<>();
        List<TextPosition> run = new ArrayList<>();
        TextPosition previous = null;
        for (TextPosition glyph : glyphs) {
            if (PdfUtils.isSpace(PdfUtils.unicodeOf(glyph))) {
                continue;
            }
            if (previous != null && startsNewRun(previous, glyph)) {
                runs.add(run);
                run = new ArrayList<>();
            }
            run.add(glyph);
            previous = glyph;
        }
        runs.add(run);
        return runs;
    }

    private static boolean startsNewRun(TextPosition previous, TextPosition glyph) {
        // A new line is a vertical shift above 2 points or above half the glyph height. For a
        // 10-point glyph, a shift of 6 is a new line and a shift of 4 is not.
        boolean newLine = Math.abs(glyph.getYDirAdj() - previous.getYDirAdj())
                > Math.max(2f, glyph.getHeightDir() * 0.5f);
        // The gap runs from the previous glyph's right edge to this glyph's left edge. A gap of 30
        // points is above 24 and starts a new run.
        float gap = glyph.getXDirAdj() - (previous.getXDirAdj() + previous.getWidthDirAdj());
        return newLine || gap > HEADER_WORD_GAP;
    }

    /**
     * One entry per line, top to bottom.
     */
    private List<Entry> lines(List<Piece> pieces, int page) {
        List<Piece> sorted = new ArrayList<>(pieces);
        // Sorted by baseline and then by left edge, so each line's pieces come left to right and
        // the lines come top to bottom.
        sorted.sort(comparingDouble(Piece::bottom).thenComparingDouble(Piece::left));
        List<Entry> result = new ArrayList<>();
        List<PlacedPiece> group = new ArrayList<>();
        for (Piece piece : sorted) {
            if (!group.isEmpty()
                    && !onSameLineNearby(group.get(group.size() - 1).piece(), piece)) {
                addLine(group, page, result);
                group = new ArrayList<>();
            }
            group.add(new PlacedPiece(page, piece));
        }
        addLine(group, page, result);
        return result;
    }

    private static boolean onSameLineNearby(Piece last, Piece piece) {
        // The same line means baselines within 2 points or within half the last piece's height.
        boolean sameLine = Math.abs(piece.bottom() - last.bottom())
                <= Math.max(2f, last.endHeight() * 0.5f);
        return sameLine && piece.left() - last.right() <= HEADER_WORD_GAP;
    }

    private void addLine(List<PlacedPiece> group, int page, List<Entry> result) {
        // Joined with the same word rules as body text, then cleaned. A line that cleans to
        // nothing is dropped.
        String text = PdfUtils.clean(join(group));
        if (text.isEmpty()) {
            return;
        }
        Entry entry = new Entry();
        entry.text = text;
        entry.page = page;
        // Top and bottom are the extremes over the group. Left and right come from the first and
        // last pieces, which are in left-to-right order after the sort.
        entry.top = (float) group.stream().mapToDouble(p -> p.piece().top()).min().orElse(0);
        entry.bottom = (float) group.stream().mapToDouble(p -> p.piece().bottom()).max().orElse(0);
        entry.left = group.get(0).piece().left();
        entry.right = group.get(group.size() - 1).piece().right();
        result.add(entry);
    }

    /**
     * The document with each page's header above it and its footer below it.
     */
    private List<Entry> withHeadersAndFooters(List<Entry> entries, MarkedText marked, int pageCount) {
        List<Entry> result = new ArrayList<>();
        // Page 0 stands before the first page. Its footer lookup finds nothing, so the first step
        // only adds page 1's header.
        int page = 0;
        for (Entry entry : entries) {
            // Before each entry, footers and headers are added for every page break since the
            // previous entry. Entries on pages 1 and 3 of a 3-page file give: header 1, entries,
            // footer 1, header 2, footer 2, header 3, the page-3 entry, then footer 3. An entry
            // whose page is lower than one already passed is added where it stands.
            while (page < entry.page) {
                result.addAll(marked.footers().getOrDefault(page, List.of()));
                result.addAll(marked.headers().getOrDefault(++page, List.of()));
            }
            result.add(entry);
        }
        // Pages after the last entry still get their headers and footers; the final footer is
        // added after the loop.
        while (page < pageCount) {
            result.addAll(marked.footers().getOrDefault(page, List.of()));
            result.addAll(marked.headers().getOrDefault(++page, List.of()));
        }
        result.addAll(marked.footers().getOrDefault(page, List.of()));
        return result;
    }

    /**
     * Counts the non-space characters drawn on a page while extracting its marked content.
     */
    private static final class CountingReader extends PDFMarkedContentExtractor {
        long characters;

        CountingReader() throws IOException {
        }

        @Override
        protected void processTextPosition(TextPosition text) {
            // Counts every glyph the page draws, tagged or not, including artifacts; this total is
            // the denominator of coverage.
            if (!PdfUtils.isSpace(PdfUtils.unicodeOf(text))) {
                characters++;
            }
            // The parent call still runs, so the glyph also lands in the extractor's marked
            // contents.
            super.processTextPosition(text);
        }
    }

    private void collect(PDMarkedContent content, int inheritedId,
                         Map<Integer, List<TextPosition>> glyphsByMcid, int depth) {
        if (depth > MAX_DEPTH) {
            return;
        }
        // A marked-content sequence without an MCID of its own files what it draws
        // under the MCID of the sequence around it.
        int mcid = content.getMCID() >= 0 ? content.getMCID() : inheritedId;
        for (Object part : content.getContents()) {
            if (part instanceof TextPosition position) {
                // Glyphs with no MCID, directly or inherited, are dropped here.
                if (mcid >= 0) {
                    glyphsByMcid.computeIfAbsent(mcid, k -> new ArrayList<>()).add(position);
                }
            } else if (part instanceof PDMarkedContent child) {
                collect(child, mcid, glyphsByMcid, depth + 1);
            }
        }
    }

    private static Set<COSBase> identitySet() {
        // Membership goes by object identity, so the same COS object counts as seen however its
        // contents compare.
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static String typeOf(PDStructureElement element) {
        // The standard type is preferred, so a custom type mapped to P through the role map is
        // read as P. The raw type is used when no mapping is given, and a missing type becomes the
        // empty string.
        String type = element.getStandardStructureType();
        if (type == null) {
            type = element.getStructureType();
        }
        return type == null ? "" : type;
    }

    private static boolean isCell(String type) {
        return "TD".equals(type) || "TH".equals(type);
    }

    /**
     * A piece of text and the page it is on.
     */
    private record PlacedPiece(int page, Piece piece) {
    }

    /**
     * Visits a structure element once, however often the tree lists it, within the
     * depth limit.
     */
    private void walk(Object node, PDPage inheritedPage, TableContext context,
                      Map<COSDictionary, Integer> pageNumbers,
                      Map<Long, Piece> textById, List<Entry> output, int[] nextTableId,
                      Set<COSBase> walked, int depth) {
        // Only structure elements are visited here; bare MCIDs and references at this level are
        // ignored. Text is taken only through gather below a block or a cell, so marked content
        // sitting directly under any other element is never read. walked.add both tests and marks,
        // so a second listing of the same element is skipped.
        if (node instanceof PDStructureElement element && depth <= MAX_DEPTH && walked.add(element.getCOSObject())) {
            visit(element, inheritedPage, context, pageNumbers, textById, output,
                    nextTableId, walked, depth);
        }
    }

    private void visit(PDStructureElement element, PDPage inheritedPage, TableContext context,
                       Map<COSDictionary, Integer> pageNumbers,
                       Map<Long, Piece> textById, List<Entry> output, int[] nextTableId,
                       Set<COSBase> walked, int depth) {
        // An element without its own page uses its parent's, which MCIDs inside it then resolve
        // against.
        PDPage page = element.getPage() != null ? element.getPage() : inheritedPage;
        String type = typeOf(element);
        if (ARTIFACT.equals(type)) {
            // Artifacts in the tree and everything beneath them are skipped; headers and footers
            // are read from the content stream instead.
            return;
        }
        if (TABLE.equals(type)) {
            // Each Table starts a fresh context with its own row counter and row-span map, even
            // inside another table.
            TableContext table = TableContext.table(nextTableId[0]++);
            walkChildren(element, page, table, pageNumbers, textById, output, nextTableId, walked, depth);
            return;
        }
        // TR is only special inside a table. Outside one it falls through to the plain child walk
        // at the end.
        if ("TR".equals(type) && context != null) {
            walkChildren(element, page, context, pageNumbers, textById, output, nextTableId, walked, depth);
            return;
        }
        if ("THead".equals(type) && context != null) {
            // THead marks everything beneath it as header. TBody and TFoot reach the plain child
            // walk with the context unchanged, so row numbering carries on.
            walkChildren(element, page, context.inHeader(), pageNumbers, textById, output, nextTableId, walked, depth);
            return;
        }
        if (isCell(type) && context != null) {
            // A cell is one entry with heading level 0, even when it holds a heading.
            addEntry(element, page, context, 0, pageNumbers, textById, output, walked, depth);
            // Tables inside the cell are read as tables of their own.
            walkNestedTables(element, page, pageNumbers, textById, output, nextTableId, walked,
                    identitySet(), depth);
            return;
        }
        if (BLOCKS.contains(type)) {
            // A block reached with a row-level context, not a cell one, gets no table position,
            // because addEntry only copies table fields inside a cell.
            addEntry(element, page, context, headingLevel(type), pageNumbers, textById, output, walked, depth);
            // Tables and lists inside a block are read as entries of their own.
            walkNestedTablesAndLists(element, page, pageNumbers, textById, output, nextTableId,
                    walked, identitySet(), depth);
            return;
        }
        walkChildren(element, page, context, pageNumbers, textById, output, nextTableId, walked, depth);
    }

    private void walkChildren(PDStructureElement element, PDPage page, TableContext context,
                              Map<COSDictionary, Integer> pageNumbers,
                              Map<Long, Piece> textById, List<Entry> output, int[] nextTableId,
                              Set<COSBase> walked, int depth) {
        // True when the element is a row: it has a row index but no cell yet.
        boolean row = context != null && context.row() >= 0 && !context.inCell();
        // The next free column in this row, moved past covered columns and column spans as the
        // cells are met.
        int column = 0;
        for (Object kid : element.getKids()) {
            TableContext childContext = context;
            if (kid instanceof PDStructureElement child && context != null) {
                String type = typeOf(child);
                if ("TR".equals(type)) {
                    // The row's declared column count is the number of TD and TH kids, before any
                    // spans.
                    childContext = context.row(cellCount(child));
                } else if (row && isCell(type)) {
                    // Columns still covered by a row-spanning cell from above get placeholders
                    // before this cell takes its column.
                    column = addCellsCoveredFromAbove(context, column, pageNumbers, output);
                    int columnSpan = spanOf(child, PDTableAttributeObject::getColSpan);
                    childContext = context.cell(column, columnSpan, "TH".equals(type));
                    context.coverRowsBelow(column, columnSpan, spanOf(child, PDTableAttributeObject::getRowSpan));
                    // With column spans 1, 2 and 1, the cells land at columns 0, 1 and 3.
                    column += columnSpan;
                }
            }
            walk(kid, page, childContext, pageNumbers, textById, output, nextTableId, walked, depth + 1);
        }
        // Covered columns at the end of the row also get placeholders, so the row keeps its full
        // width.
        if (row) {
            addCellsCoveredFromAbove(context, column, pageNumbers, output);
        }
    }

    /**
     * A cell with rowSpan 2+ is only described by the tree in its first row. Later
     * rows still have a column for it, so the cell walker must count it or the next
     * real cell will look like it belongs under the merged cell.
     */
    private int addCellsCoveredFromAbove(TableContext row, int column,
                                        Map<COSDictionary, Integer> pageNumbers,
                                        List<Entry> output) {
        // For example, a cell at row 0, column 1 with row span 3 covers column 1 through row 2. In
        // row 1, after the cell at column 0, column 1 gets an empty placeholder and the next real
        // cell lands at column 2.
        while (row.coveredFromAbove(column)) {
            TableContext covered = row.cell(column, 1, false);
            // A placeholder has no element, so its page is borrowed from the latest entry of the
            // same table, or is 1.
            addEmptyCell(cellPage(null, pageNumbers, covered, output), covered, output);
            column++;
        }
        return column;
    }

    private static int spanOf(PDStructureElement cell,
                              ToIntFunction<PDTableAttributeObject> span) {
        Revisions<PDAttributeObject> attributes = cell.getAttributes();
        // The first table attribute object found decides. Elements without one count as spanning
        // 1.
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.getObject(i) instanceof PDTableAttributeObject table) {
                // Clamped to between 1 and 256; a span of 0 becomes 1, and a span of 1000 becomes
                // 256.
                return Math.min(256, Math.max(1, span.applyAsInt(table)));
            }
        }
        return 1;
    }

    private void walkNestedTablesAndLists(PDStructureElement element, PDPage page,
                                          Map<COSDictionary, Integer> pageNumbers,
                                          Map<Long, Piece> textById, List<Entry> output,
                                          int[] nextTableId, Set<COSBase> walked,
                                          Set<COSBase> seen, int depth) {
        // Looks through the block at any depth for tables and lists, so they become entries of
        // their own instead of being folded into the block's text.
        for (Object kid : element.getKids()) {
            if (!(kid instanceof PDStructureElement child)) {
                continue;
            }
            PDPage current = child.getPage() != null ? child.getPage() : page;
            String type = typeOf(child);
            if (TABLE.equals(type) || LIST.equals(type)) {
                // Tables and lists are walked with no table context, so a table inside a paragraph
                // is numbered as a table of its own.
                walk(child, current, null, pageNumbers, textById, output, nextTableId, walked, depth + 1);
            } else if (firstVisit(child, depth + 1, walked, seen)) {
                walkNestedTablesAndLists(child, current, pageNumbers, textById, output, nextTableId, walked, seen, depth + 1);
            }
        }
    }

    private void walkNestedTables(PDStructureElement element, PDPage page,
                                  Map<COSDictionary, Integer> pageNumbers,
                                  Map<Long, Piece> textById, List<Entry> output,
                                  int[] nextTableId, Set<COSBase> walked,
                                  Set<COSBase> seen, int depth) {
        // Looks through a cell at any depth for tables, which its gathered text leaves out.
        for (Object kid : element.getKids()) {
            if (!(kid instanceof PDStructureElement child)) {
                continue;
            }
            PDPage current = child.getPage() != null ? child.getPage() : page;
            if (TABLE.equals(typeOf(child))) {
                walk(child, current, null, pageNumbers, textById, output, nextTableId, walked, depth + 1);
            } else if (firstVisit(child, depth + 1, walked, seen)) {
                walkNestedTables(child, current, pageNumbers, textById, output, nextTableId, walked, seen, depth + 1);
            }
        }
    }

    private int cellCount(PDStructureElement row) {
        // Counts only direct TD and TH kids, not the columns their spans cover.
        return (int) row.getKids().stream()
                .filter(kid -> kid instanceof PDStructureElement cell && isCell(typeOf(cell)))
                .count();
    }

    /**
     * Collects the text of an element and its descendants in tree order, skipping
     * nested tables, and lists outside a cell.
     */
    private void gather(PDStructureElement element, PDPage inheritedPage,
                        Map<COSDictionary, Integer> pageNumbers,
                        Map<Long, Piece> textById, List<PlacedPiece> pieces, boolean inCell,
                        Set<COSBase> walked, Set<COSBase> seen, int depth) {
        PDPage page = element.getPage() != null ? element.getPage() : inheritedPage;
        for (Object kid : element.getKids()) {
            // A bare integer kid is an MCID on the element's own or inherited page.
            if (kid instanceof Integer mcid) {
                append(page, mcid, pageNumbers, textById, pieces);
            } else if (kid instanceof PDMarkedContentReference ref) {
                // A marked-content reference may name its own page, which then overrides the
                // inherited one.
                append(ref.getPage() != null ? ref.getPage() : page, ref.getMCID(), pageNumbers, textById, pieces);
            } else if (kid instanceof PDStructureElement child
                    && !isSkippedInGather(typeOf(child), inCell)
                    && firstVisit(child, depth + 1, walked, seen)) {
                gather(child, page, pageNumbers, textById, pieces, inCell, walked, seen, depth + 1);
            }
        }
    }

    private static boolean isSkippedInGather(String type, boolean inCell) {
        // Tables are never folded into surrounding text. Lists are folded in only inside a cell;
        // elsewhere they are walked as entries of their own.
        return TABLE.equals(type) || (LIST.equals(type) && !inCell);
    }

    /**
     * Adds the entries for a block element or a table cell. A cell keeps the parts its
     * text was gathered in, to be joined into paragraphs later; a cell without text is
     * still added, empty, to keep its place in the row.
     */
    private void addEntry(PDStructureElement element, PDPage page, TableContext context, int headingLevel,
                          Map<COSDictionary, Integer> pageNumbers, Map<Long, Piece> textById,
                          List<Entry> output, Set<COSBase> walked, int depth) {
        boolean inCell = context != null && context.inCell();
        if (!inCell) {
            List<PlacedPiece> pieces = new ArrayList<>();
            // Each block gets its own seen set, so an element shared by two blocks is read into
            // both.
            gather(element, page, pageNumbers, textById, pieces, false, walked, identitySet(), depth);
            // A block's text may still become several entries where it runs onto a new page that
            // opens with a section number.
            addParagraphs(pieces, context, headingLevel, output);
            return;
        }
        List<List<PlacedPiece>> cellParagraphs = gatherCellParagraphs(element, page, pageNumbers, textById,
                walked, depth);
        List<PlacedPiece> pieces = cellParagraphs.stream().flatMap(Collection::stream).toList();
        // The whole cell is tested for text before anything is added, so a cell with only blank
        // text still keeps its column through a placeholder.
        if (PdfUtils.clean(join(pieces)).isBlank()) {
            addEmptyCell(cellPage(page, pageNumbers, context, output), context, output);
            return;
        }
        // The cell is one entry holding all its text; it relies on this call adding an entry,
        // which it does since the same joined text is not blank.
        addEntry(pieces, context, headingLevel, output);
        // Sets the parts on the entry just added. Each part is cleaned on its own, and blank parts
        // are left out.
        output.get(output.size() - 1).cellParts = cellParagraphs.stream()
                .map(paragraph -> CellPart.of(PdfUtils.clean(join(paragraph)), paragraph))
                .filter(part -> !part.text().isBlank())
                .toList();
    }

    /**
     * Where an element sits in a table: the table, its row and cell, and which rows
     * below are covered by cells spanning several rows.
     */
    private record TableContext(int tableId, int row, int cell, int span, int columns, AtomicInteger nextRow,
                                Map<Integer, Integer> lastRowCoveredByColumn, boolean header) {

        /**
         * Row and cell start at -1, meaning table level; the counter and the span map are shared
         * by every context derived from this one.
         */
        static TableContext table(int tableId) {
            return new TableContext(tableId, -1, -1, 1, 0, new AtomicInteger(), new HashMap<>(), false);
        }

        TableContext row(int columns) {
            // Takes the next row number from the shared counter, so rows under THead, TBody and
            // TFoot are numbered in one sequence in tree order.
            return new TableContext(tableId, nextRow.getAndIncrement(), -1, 1, columns, nextRow,
                    lastRowCoveredByColumn, header);
        }

        TableContext cell(int column, int span, boolean header) {
            // A cell is a header when its element is TH or it lies inside THead.
            return new TableContext(tableId, row, column, span, columns, nextRow, lastRowCoveredByColumn,
                    this.header || header);
        }

        TableContext inHeader() {
            return new TableContext(tableId, row, cell, span, columns, nextRow, lastRowCoveredByColumn, true);
        }

        boolean inCell() {
            // Only a context with both a row and a cell puts table fields on an entry.
            return row >= 0 && cell >= 0;
        }

        boolean coveredFromAbove(int column) {
            // For example, with column 1 covered through row 2, rows 1 and 2 see it as covered and
            // row 3 does not.
            return lastRowCoveredByColumn.getOrDefault(column, -1) >= row;
        }

        void coverRowsBelow(int column, int columnSpan, int rowSpan) {
            // Only spans of more than one row are recorded. A cell at row 4, column 1 spanning two
            // columns and three rows marks columns 1 and 2 as covered through row 6.
            for (int c = column; rowSpan > 1 && c < column + columnSpan; c++) {
                lastRowCoveredByColumn.put(c, row + rowSpan - 1);
            }
        }
    }

    /**
     * The tree can list an element more than once or point back into itself, so an
     * element is only opened when it is within the depth limit and not seen before.
     */
    private static boolean firstVisit(PDStructureElement element, int depth,
                                      Set<COSBase> walked, Set<COSBase> seen) {
        // Only seen is marked; walked is consulted but left unchanged.
        return depth <= MAX_DEPTH && !walked.contains(element.getCOSObject()) && seen.add(element.getCOSObject());
    }

    /**
     * One part of a cell's text, with where it starts and ends, to tell whether the
     * next part carries on its paragraph.
     */
    private record CellPart(String text, int firstPage, int lastPage,
                            float top, float bottom, float startHeight, float endHeight) {

        static CellPart of(String text, List<PlacedPiece> pieces) {
            if (pieces.isEmpty()) {
                // Only reached for an empty list; a part with zeroed positions then never counts
                // as followed on the next line.
                return new CellPart(text, 0, 0, 0, 0, 0, 0);
            }
            PlacedPiece first = pieces.get(0);
            PlacedPiece last = pieces.get(pieces.size() - 1);
            // Top is taken from the pieces on the first piece's page, and bottom from the pieces
            // on the last piece's page.
            float top = (float) pieces.stream().filter(p -> p.page() == first.page())
                    .mapToDouble(p -> p.piece().top()).min().orElse(0);
            float bottom = (float) pieces.stream().filter(p -> p.page() == last.page())
                    .mapToDouble(p -> p.piece().bottom()).max().orElse(0);
            return new CellPart(text, first.page(), last.page(), top, bottom,
                    first.piece().startHeight(), last.piece().endHeight());
        }

        /**
         * The next piece of text is laid out on the line below this one, close enough to look like the second line of one paragraph.
         */
        boolean followedOnTheNextLineBy(CellPart next) {
            // For example, with end height 10 and next start height 12, the line height is 12 and
            // the limit is 18 points. A gap of 5 joins, and a part on a different page never does.
            float lineHeight = Math.max(endHeight, next.startHeight);
            return lastPage == next.firstPage
                    && next.top - bottom < lineHeight * PARAGRAPH_GAP_IN_LINE_HEIGHTS;
        }

        boolean splitMidSentenceBefore(CellPart next) {
            // A part that ends with . ! ? or : never counts as split mid-sentence.
            return !endsSentence(text) && followedOnTheNextLineBy(next);
        }

        CellPart then(CellPart next) {
            // The joined part keeps the first part's top and start height and takes the next
            // part's bottom, end height and last page, so it can be chained again.
            return new CellPart(joinText(text, next.text), firstPage, next.lastPage, top,
                    next.bottom, startHeight, next.endHeight);
        }
    }

    /**
     * Gives the cells of rows with fewer cells than the table has columns the columns
     * they sit under, judged by where their text starts.
     */
    private static void spanMergedCellsByPosition(List<Entry> entries) {
        // Nested by table, row and column. The LinkedHashMap keeps table order, and the TreeMaps
        // put rows and columns in ascending order.
        Map<Integer, Map<Integer, Map<Integer, List<Entry>>>> cellsByRowByTable = new LinkedHashMap<>();
        for (Entry entry : entries) {
            if (entry.tableId != null) {
                cellsByRowByTable.computeIfAbsent(entry.tableId, id -> new TreeMap<>())
                        .computeIfAbsent(entry.row, row -> new TreeMap<>())
                        .computeIfAbsent(entry.cell, cell -> new ArrayList<>())
                        .add(entry);
            }
        }
        cellsByRowByTable.values().forEach(PdfTaggedExtractor::spanShortRowsByPosition);
    }

    private static void spanShortRowsByPosition(Map<Integer, Map<Integer, List<Entry>>> cellsByRow) {
        // The table's width is the furthest column any row reaches, counting spans.
        int columnCount = cellsByRow.values().stream().mapToInt(PdfTaggedExtractor::columnsCovered).max().orElse(0);
        Map<Integer, Float> tableLefts = new TreeMap<>();
        Map<Integer, Map<Integer, Float>> leftsByPage = new HashMap<>();
        // Full rows of single cells show where each column starts, per page and overall.
        for (Map<Integer, List<Entry>> cells : cellsByRow.values()) {
            // Only rows with exactly that many span-1 cells mark where columns start, both for
            // their own page and over the whole table.
            if (isFullRowOfSingleCells(cells, columnCount)) {
                cells.forEach((column, parts) -> textOf(parts).ifPresent(first -> {
                    tableLefts.merge(column, first.left, Math::min);
                    leftsByPage.computeIfAbsent(first.page, p -> new TreeMap<>())
                            .merge(column, first.left, Math::min);
                }));
            }
        }
        for (Map<Integer, List<Entry>> cells : cellsByRow.values()) {
            // A row that falls short of the table's width and has no explicit spans is a candidate
            // for spreading its cells out.
            if (columnsCovered(cells) < columnCount
                    && cells.values().stream().allMatch(parts -> parts.get(0).span == 1)) {
                // The row's page is the earliest page on which any of its cells has text.
                int page = cells.values().stream()
                        .map(PdfTaggedExtractor::textOf)
                        .flatMap(Optional::stream)
                        .mapToInt(first -> first.page)
                        .min().orElse(0);
                Map<Integer, Float> pageLefts = leftsByPage.getOrDefault(page, Map.of());
                // That page's column starts are used when they cover every column; otherwise the
                // table-wide starts are used.
                Map<Integer, Float> columnLefts = pageLefts.size() == columnCount ? pageLefts : tableLefts;
                // Without a known start for every column the row is left as tagged.
                if (columnLefts.size() == columnCount) {
                    placeUnderColumns(new ArrayList<>(cells.values()), columnLefts, columnCount);
                }
            }
        }
    }

    /**
     * Places each cell under the column it starts in, spanning up to the next cell's
     * column; leaves the row alone when the cells would not fall in left-to-right order.
     */
    private static void placeUnderColumns(List<List<Entry>> cells, Map<Integer, Float> columnLefts, int columnCount) {
        int[] columns = new int[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            // The first cell always takes column 0. An empty cell takes the column right after the
            // previous one.
            int next = i == 0 ? 0 : columns[i - 1] + 1;
            Optional<Entry> text = textOf(cells.get(i));
            // For example, with column starts 50, 150, 250 and 350 and a second cell starting at
            // 248, the second cell gets column 2, because 250 is at most 251.
            columns[i] = i != 0 && !text.isEmpty() ? columnStartingAtOrBefore(text.get().left, columnLefts) : next;
            // A cell landing left of the next free column, or beyond the table, leaves the whole
            // row unchanged, since nothing has been written yet.
            if (columns[i] < next || columns[i] >= columnCount) {
                return;
            }
        }
        for (int i = 0; i < cells.size(); i++) {
            // Each cell spans up to the next cell's column, and the last up to the table's width.
            // Columns 0 and 2 in a 4-column table give spans of 2 and 2.
            int end = i + 1 < cells.size() ? columns[i + 1] : columnCount;
            for (Entry part : cells.get(i)) {
                part.cell = columns[i];
                part.span = Math.min(256, end - columns[i]);
            }
        }
    }

    private static int columnStartingAtOrBefore(float left, Map<Integer, Float> columnLefts) {
        // Returns the last column, in key order, whose start is no more than 3 points right of the
        // text; it falls back to 0 when none is.
        int column = 0;
        for (Map.Entry<Integer, Float> start : columnLefts.entrySet()) {
            if (start.getValue() <= left + SAME_COLUMN_SHIFT) {
                column = start.getKey();
            }
        }
        return column;
    }

    private static boolean isFullRowOfSingleCells(Map<Integer, List<Entry>> cells, int columnCount) {
        return cells.size() == columnCount && cells.values().stream().allMatch(parts -> parts.get(0).span == 1);
    }

    private static int columnsCovered(Map<Integer, List<Entry>> cells) {
        // Measured from each column's first entry: the furthest cell plus span in the row.
        return cells.values().stream()
                .mapToInt(parts -> parts.get(0).cell + parts.get(0).span)
                .max().orElse(0);
    }

    /** The first part of a cell that carries text, by page and then by height. */
    private static Optional<Entry> textOf(List<Entry> parts) {
        return parts.stream()
                .filter(Entry::hasText)
                .min(comparingInt((Entry part) -> part.page).thenComparingDouble(part -> part.top));
    }

    /**
     * Joins each cell's parts into paragraphs. Where the tags somewhere split a line in
     * the middle of a sentence, parts following on the next line are joined everywhere.
     */
    private static void splitCellsIntoParagraphs(List<Entry> entries) {
        // A document-wide switch: one cell anywhere with a mid-sentence line split makes every
        // cell join parts that sit on the next line.
        boolean tagsSplitLines = entries.stream()
                .map(e -> e.cellParts)
                .filter(Objects::nonNull)
                .anyMatch(PdfTaggedExtractor::splitsALineMidSentence);
        for (Entry entry : entries) {
            if (entry.cellParts == null) {
                continue;
            }
            List<String> paragraphs = joinLinesOfOneParagraph(entry.cellParts, tagsSplitLines);
            if (paragraphs.size() > 1) {
                // A single joined paragraph stays in text alone. The text field keeps the whole
                // cell's joined text in either case.
                entry.paragraphs = new ArrayList<>(paragraphs);
            }
            // Parts are cleared so that only paragraphs carry the split from here on.
            entry.cellParts = null;
        }
    }

    private static boolean splitsALineMidSentence(List<CellPart> parts) {
        return IntStream.range(1, parts.size())
                .anyMatch(i -> parts.get(i - 1).splitMidSentenceBefore(parts.get(i)));
    }

    private static List<String> joinLinesOfOneParagraph(List<CellPart> parts, boolean tagsSplitLines) {
        List<CellPart> joined = new ArrayList<>();
        for (CellPart part : parts) {
            // Each part is compared with the paragraph built so far, not with the previous raw
            // part, so three lines can chain into one.
            int last = joined.size() - 1;
            if (last >= 0 && (tagsSplitLines && joined.get(last).followedOnTheNextLineBy(part)
                    || carriesOn(joined.get(last).text(), part.text()))) {
                joined.set(last, joined.get(last).then(part));
                continue;
            }
            joined.add(part);
        }
        return joined.stream().map(CellPart::text).toList();
    }

    /**
     * For a cell, keeps each block element as its own part rather than folding it into
     * the text around it; loose text between blocks becomes a part of its own.
     */
    private List<List<PlacedPiece>> gatherCellParagraphs(PDStructureElement cell, PDPage inheritedPage,
                                                         Map<COSDictionary, Integer> pageNumbers,
                                                         Map<Long, Piece> textById,
                                                         Set<COSBase> walked, int depth) {
        PDPage page = cell.getPage() != null ? cell.getPage() : inheritedPage;
        Set<COSBase> seen = identitySet();
        List<List<PlacedPiece>> paragraphs = new ArrayList<>();
        List<PlacedPiece> loose = new ArrayList<>();
        for (Object kid : cell.getKids()) {
            if (kid instanceof Integer mcid) {
                // Text directly in the cell, or in non-block children, runs together as loose text
                // until the next block element closes it.
                append(page, mcid, pageNumbers, textById, loose);
            } else if (kid instanceof PDMarkedContentReference ref) {
                append(ref.getPage() != null ? ref.getPage() : page, ref.getMCID(), pageNumbers, textById, loose);
            } else if (kid instanceof PDStructureElement child
                    && !isSkippedInGather(typeOf(child), true)
                    && firstVisit(child, depth + 1, walked, seen)) {
                if (BLOCKS.contains(typeOf(child))) {
                    // Loose text gathered so far is closed first, so paragraphs stay in tree order
                    // around the block.
                    closeParagraph(loose, paragraphs);
                    List<PlacedPiece> block = new ArrayList<>();
                    // The block's descendants are gathered inline with lists included, since
                    // gather is told it is in a cell.
                    gather(child, page, pageNumbers, textById, block, true, walked, seen, depth + 1);
                    paragraphs.add(block);
                } else {
                    gather(child, page, pageNumbers, textById, loose, true, walked, seen, depth + 1);
                }
            }
        }
        closeParagraph(loose, paragraphs);
        return paragraphs;
    }

    private static void closeParagraph(List<PlacedPiece> loose, List<List<PlacedPiece>> paragraphs) {
        if (!loose.isEmpty()) {
            // Copied before clearing, because the same loose list is reused for the next run of
            // text.
            paragraphs.add(new ArrayList<>(loose));
            loose.clear();
        }
    }

    private void addParagraphs(List<PlacedPiece> pieces, TableContext context, int headingLevel,
                               List<Entry> output) {
        int start = 0;
        for (int i = 1; i < pieces.size(); i++) {
            // The test looks at all pieces since the last split. For example, pieces ending
            // "...approved." on page 4, followed by a page-5 piece "2.1 Scope", split into two
            // entries.
            if (newParagraphOnNextPage(pieces.subList(start, i), pieces.get(i))) {
                addEntry(pieces.subList(start, i), context, headingLevel, output);
                start = i;
            }
        }
        // The remaining pieces always form an entry, unless they turn out blank.
        addEntry(pieces.subList(start, pieces.size()), context, headingLevel, output);
    }

    /**
     * An empty cell, so a cell without text or covered by a merged cell keeps its place
     * in the row.
     */
    private void addEmptyCell(int page, TableContext context, List<Entry> output) {
        Entry entry = new Entry();
        // Empty text makes hasText false. The bounds stay 0, which passes that skip empty cells
        // never read.
        entry.text = "";
        entry.page = page;
        entry.tableId = context.tableId;
        entry.row = context.row;
        entry.cell = context.cell;
        entry.span = context.span;
        entry.header = context.header;
        entry.columns = context.columns;
        output.add(entry);
    }

    private int cellPage(PDPage page, Map<COSDictionary, Integer> pageNumbers,
                         TableContext context, List<Entry> output) {
        // The element's own page is used when it is known.
        Integer number = page == null ? null : pageNumbers.get(page.getCOSObject());
        if (number != null) {
            return number;
        }
        // Otherwise the page of the most recent entry of the same table is used, and page 1 when
        // the table has none yet.
        for (int i = output.size() - 1; i >= 0; i--) {
            if (Objects.equals(output.get(i).tableId, context.tableId)) {
                return output.get(i).page;
            }
        }
        return 1;
    }

    /**
     * A new paragraph starts at a page break where the text before it ends a sentence
     * and the next page opens with a section or list number.
     */
    private boolean newParagraphOnNextPage(List<PlacedPiece> before, PlacedPiece next) {
        PlacedPiece last = before.get(before.size() - 1);
        // Only a page change between the last piece and the next can start a new paragraph here.
        if (next.page() == last.page()) {
            return false;
        }
        String ending = PdfUtils.clean(join(before));
        String opening = PdfUtils.clean(next.piece().text());
        // Both must hold: the text before ends with . ! ? or : and the next page's first piece
        // opens with a number or marker.
        return endsSentence(ending) && SECTION_OR_LIST_NUMBER.matcher(opening).find();
    }

    /**
     * A section number or list marker at the start of a text.
     */
    private static final Pattern SECTION_OR_LIST_NUMBER =
            Pattern.compile("^(\\d+(\\.\\d+)*\\.?|\\([0-9a-zA-Z]{1,4}\\)|[a-zA-Z][.)])(\\s|$)");

    private void addEntry(List<PlacedPiece> pieces, TableContext context, int headingLevel,
                          List<Entry> output) {
        if (pieces.isEmpty()) {
            return;
        }
        // Joined across all pieces, including any on later pages, so the text keeps running while
        // the bounds describe only the first page.
        String clean = PdfUtils.clean(join(pieces));
        if (clean.isBlank()) {
            return;
        }
        Entry entry = new Entry();
        entry.text = clean;
        entry.page = pieces.get(0).page();
        // Bounds start at the extremes, so the first piece on the entry's page sets them. The
        // first piece always defines that page, so they are always set.
        entry.top = Float.MAX_VALUE;
        entry.bottom = -Float.MAX_VALUE;
        entry.left = Float.MAX_VALUE;
        entry.right = -Float.MAX_VALUE;
        for (PlacedPiece placed : pieces) {
            if (placed.page() != entry.page) {
                continue;
            }
            entry.top = Math.min(entry.top, placed.piece().top());
            entry.bottom = Math.max(entry.bottom, placed.piece().bottom());
            entry.left = Math.min(entry.left, placed.piece().left());
            entry.right = Math.max(entry.right, placed.piece().right());
        }
        entry.headingLevel = headingLevel;
        // Table fields are set only inside a cell, so blocks inside rows or tables are ordinary
        // body text.
        if (context != null && context.inCell()) {
            entry.tableId = context.tableId;
            entry.row = context.row;
            entry.cell = context.cell;
            entry.span = context.span;
            entry.header = context.header;
            entry.columns = context.columns;
        }
        output.add(entry);
    }

    private void append(PDPage page, int mcid, Map<COSDictionary, Integer> pageNumbers,
                        Map<Long, Piece> textById, List<PlacedPiece> pieces) {

        Integer number = page == null ? null : pageNumbers.get(page.getCOSObject());
        // A page outside the document, or a negative MCID, gives no text.
        if (number == null || mcid < 0) {
            return;
        }
        Piece piece = textById.get(key(number, mcid));
        // An MCID that drew no visible text has no piece and adds nothing.
        if (piece != null) {
            pieces.add(new PlacedPiece(number, piece));
        }
    }

    private String join(List<PlacedPiece> pieces) {
        StringBuilder text = new StringBuilder();
        PlacedPiece previous = null;
        for (PlacedPiece placed : pieces) {
            // A space goes between pieces unless the next carries on the same word on the same
            // line, or carries a word broken across a line.
            if (previous != null && !continuesWord(previous, placed) && !breaksWord(previous, placed)) {
                appendSpace(text);
            }
            text.append(placed.piece().text());
            previous = placed;
        }
        return text.toString();
    }

    /**
     * A word broken at the end of one line and carried on at the start of the next on
     * the same page. The drop must be more than half a line but at most two and a half
     * lines, and the next piece must start further left.
     */
    private boolean breaksWord(PlacedPiece before, PlacedPiece after) {
        Piece a = before.piece();
        Piece b = after.piece();
        if (before.page() != after.page() || !joinsAcrossWrap(a.text(), b.text(), wrapsKeepSpaces)) {
            return false;
        }
        float height = Math.max(a.endHeight(), b.startHeight());
        float drop = b.startY() - a.endY();
        // For example, with height 10, a drop of 12 qualifies, being more than 5 and at most 25,
        // while a drop of 30 does not.
        return drop > Math.max(2f, height * 0.5f) && drop <= height * 2.5f && b.startX() < a.endX();
    }

    /**
     * The next piece carries on the same word on the same line, with no word gap between them.
     */
    private boolean continuesWord(PlacedPiece before, PlacedPiece after) {
        Piece a = before.piece();
        Piece b = after.piece();
        float height = Math.max(a.endHeight(), b.startHeight());
        boolean sameLine = before.page() == after.page()
                && Math.abs(b.startY() - a.endY()) <= Math.max(2f, height * 0.5f);
        float gap = b.startX() - a.endX();
        // For example, with height 10, a gap of 1.5 continues the word and a gap of 3 gets a
        // space. A gap of -12, jumping back more than one height, also gets a space.
        return sameLine && gap <= height * 0.2f && gap > -height;
    }

    /**
     * Text one marked-content sequence drew, in writing order with the inter-glyph
     * spaces it needs: PDF text is glyphs, spaces are only gaps between them.
     */
    private record Piece(String text, float top, float bottom, float left, float right,
                         float startX, float startY, float startHeight,
                         float endX, float endY, float endHeight) {

        static Piece of(List<TextPosition> drawn) {
            // Used for artifact runs; a bare letter-to-letter wrap is never joined here.
            return of(drawn, false);
        }

        /**
         * Builds the text from the glyphs in page order, adding a space at each gap wider
         * than a fifth of the glyph height after letter spacing, but not inside a word
         * broken across lines.
         */
        static Piece of(List<TextPosition> drawn, boolean wrapsKeepSpaces) {
            List<TextPosition> glyphs = inPageOrder(drawn);
            // Worked out after reordering, so each value lines up with the glyph at the same
            // index.
            float[] letterSpacing = letterSpacing(glyphs);
            StringBuilder text = new StringBuilder();
            float top = Float.MAX_VALUE;
            float bottom = -Float.MAX_VALUE;
            float left = Float.MAX_VALUE;
            float right = -Float.MAX_VALUE;
            TextPosition first = null;
            TextPosition previous = null;
            for (int i = 0; i < glyphs.size(); i++) {
                TextPosition glyph = glyphs.get(i);
                String unicode = PdfUtils.unicodeOf(glyph);
                // Glyphs with no Unicode text are skipped entirely and add nothing to the bounds.
                if (unicode == null || unicode.isEmpty()) {
                    continue;
                }
                boolean brokenWord = previous != null && wrapsToNextLine(previous, glyph)
                        && joinsAcrossWrap(PdfUtils.unicodeOf(previous), unicode, wrapsKeepSpaces);
                // No space is added before a glyph that is itself whitespace; appendSpace also
                // stops doubling after one.
                if (previous != null && !Character.isWhitespace(unicode.charAt(0))
                        && isGap(previous, glyph, letterSpacing[i]) && !brokenWord) {
                    appendSpace(text);
                }
                text.append(unicode);
                // YDirAdj is the baseline measured from the top, so the top edge is the baseline
                // minus the glyph height.
                top = Math.min(top, glyph.getYDirAdj() - glyph.getHeightDir());
                bottom = Math.max(bottom, glyph.getYDirAdj());
                left = Math.min(left, glyph.getXDirAdj());
                right = Math.max(right, glyph.getXDirAdj() + glyph.getWidthDirAdj());
                if (first == null) {
                    first = glyph;
                }
                previous = glyph;
            }
            // A sequence that drew nothing readable gives null, which callers treat as no piece.
            if (text.isEmpty()) {
                return null;
            }
            return new Piece(text.toString(), top, bottom, left, right,
                    first.getXDirAdj(), first.getYDirAdj(), first.getHeightDir(),
                    previous.getXDirAdj() + previous.getWidthDirAdj(), previous.getYDirAdj(), previous.getHeightDir());
        }

        /**
         * Glyphs drawn backward on a line, in text that isn't right-to-left, are sorted
         * into lines top to bottom and each line left to right.
         */
        private static List<TextPosition> inPageOrder(List<TextPosition> glyphs) {
            // Order is kept as drawn unless some glyph runs backward on a line, and any
            // right-to-left letter keeps it as drawn regardless.
            if (!drawnBackwardsOnALine(glyphs) || glyphs.stream().anyMatch(Piece::isRightToLeft)) {
                return glyphs;
            }
            List<List<TextPosition>> lines = new ArrayList<>();
            for (TextPosition glyph : glyphs) {
                // Each glyph joins the first existing line whose first glyph it shares a line
                // with, or starts a new one.
                lines.stream()
                        .filter(existing -> onSameLine(existing.get(0), glyph))
                        .findFirst()
                        .orElseGet(() -> {
                            List<TextPosition> created = new ArrayList<>();
                            lines.add(created);
                            return created;
                        })
                        .add(glyph);
            }
            // Lines are sorted by the baseline of their first glyph, top to bottom; glyphs are
            // then sorted by x within each line.
            lines.sort(comparingDouble(line -> line.get(0).getYDirAdj()));
            List<TextPosition> ordered = new ArrayList<>(glyphs.size());
            for (List<TextPosition> line : lines) {
                line.sort(comparingDouble(TextPosition::getXDirAdj));
                ordered.addAll(line);
            }
            return ordered;
        }

        // True when a glyph on the same line ends at or before where the previous one began.
        private static boolean drawnBackwardsOnALine(List<TextPosition> glyphs) {
            for (int i = 1; i < glyphs.size(); i++) {
                TextPosition previous = glyphs.get(i - 1);
                TextPosition glyph = glyphs.get(i);
                if (onSameLine(previous, glyph)
                        && glyph.getXDirAdj() + glyph.getWidthDirAdj() <= previous.getXDirAdj()) {
                    return true;
                }
            }
            return false;
        }

        // Both sides of the line break are letters or digits, so the break could fall
        // inside a word.
        static boolean couldBreakAWord(TextPosition previous, TextPosition glyph) {
            // Used by LineWraps to count only wraps between letters or digits as bare, leaving out
            // those after punctuation.
            return endsWithLetterOrDigit(PdfUtils.unicodeOf(previous))
                    && startsWithLetterOrDigit(PdfUtils.unicodeOf(glyph));
        }

        static boolean wrapsToNextLine(TextPosition previous, TextPosition glyph) {
            float height = Math.max(previous.getHeightDir(), glyph.getHeightDir());
            float drop = glyph.getYDirAdj() - previous.getYDirAdj();
            // For example, with a height of 10, the next glyph must drop more than 5 and at most
            // 25 points and start to the left of the previous one.
            return drop > Math.max(2f, height * 0.5f) && drop <= height * 2.5f
                    && glyph.getXDirAdj() < previous.getXDirAdj();
        }

        private static boolean onSameLine(TextPosition a, TextPosition b) {
            // Baselines within 2 points or within half the taller glyph's height are on one line.
            return Math.abs(a.getYDirAdj() - b.getYDirAdj())
                    <= Math.max(2f, Math.max(a.getHeightDir(), b.getHeightDir()) * 0.5f);
        }

        // Any strong right-to-left character, such as Hebrew or Arabic letters.
        private static boolean isRightToLeft(TextPosition glyph) {
            String unicode = PdfUtils.unicodeOf(glyph);
            if (unicode == null) {
                return false;
            }
            return unicode.codePoints()
                    .map(Character::getDirectionality)
                    .anyMatch(d -> d == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                            || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);
        }

        /**
         * For each glyph, the smallest gap between letters on its line, or 0 when the text
         * has no spaces or the line has fewer than two gaps between letters.
         */
        private static float[] letterSpacing(List<TextPosition> glyphs) {
            float[] spacing = new float[glyphs.size()];
            // Text that draws no space glyphs keeps 0 everywhere, so its gaps are judged
            // unadjusted.
            if (glyphs.stream().noneMatch(Piece::isSpace)) {
                return spacing;
            }
            int start = 0;
            for (int i = 1; i <= glyphs.size(); i++) {
                if (i == glyphs.size() || !onSameLine(glyphs.get(i - 1), glyphs.get(i))) {
                    // Every glyph on a line gets that line's smallest gap between letters.
                    Arrays.fill(spacing, start, i, smallestLetterGap(glyphs.subList(start, i)));
                    start = i;
                }
            }
            return spacing;
        }

        private static float smallestLetterGap(List<TextPosition> line) {
            float smallest = Float.MAX_VALUE;
            int gaps = 0;
            for (int i = 1; i < line.size(); i++) {
                TextPosition previous = line.get(i - 1);
                TextPosition glyph = line.get(i);
                if (isSpace(previous) || isSpace(glyph)) {
                    continue;
                }
                smallest = Math.min(smallest, glyph.getXDirAdj() - (previous.getXDirAdj() + previous.getWidthDirAdj()));
                gaps++;
            }
            // For example, gaps of 1.2, 0.8 and 1.0 give 0.8. A single gap gives 0, and a negative
            // smallest gap, from overlapping glyphs, also gives 0.
            return gaps < 2 ? 0 : Math.max(0, smallest);
        }

        private static boolean isSpace(TextPosition glyph) {
            String unicode = PdfUtils.unicodeOf(glyph);
            // Only a non-empty string made entirely of whitespace counts as a space.
            return unicode != null && !unicode.isEmpty() && unicode.isBlank();
        }

        // A line change, or a gap wider than a fifth of the glyph height once letter
        // spacing is taken off.
        private static boolean isGap(TextPosition previous, TextPosition glyph, float letterSpacing) {
            float lineGap = Math.abs(glyph.getYDirAdj() - previous.getYDirAdj());
            // Letter spacing is subtracted first. At height 10, with spacing 0.8, a raw gap of 3.0
            // leaves 2.2, which is above 2, so a space is added; a raw gap of 2.5 leaves 1.7, so
            // none is.
            float wordGap = glyph.getXDirAdj() - (previous.getXDirAdj() + previous.getWidthDirAdj()) - letterSpacing;
            return lineGap > Math.max(2f, glyph.getHeightDir() * 0.5f) || wordGap > glyph.getHeightDir() * 0.2f;
        }
    }

    private static boolean endsWithLetterOrDigit(String text) {
        // Looks at the last code point, so a letter written as a surrogate pair still counts.
        return text != null && !text.isEmpty()
                && Character.isLetterOrDigit(text.codePointBefore(text.length()));
    }

    /**
     * Whether a line break between these texts falls inside a word: the next line starts
     * with a letter or digit, and the line ends with a hyphen, or, in a file whose line
     * breaks keep their spaces, with a letter or digit.
     */
    private static boolean joinsAcrossWrap(String lineEnd, String nextLineStart, boolean wrapsKeepSpaces) {
        boolean hyphenated = lineEnd != null && lineEnd.endsWith("-");
        // For example, "inter-" followed by "national" always joins. "inter" followed by
        // "national" joins only when wrapsKeepSpaces is set; "inter." followed by "national" never
        // joins.
        return startsWithLetterOrDigit(nextLineStart)
                && (hyphenated || wrapsKeepSpaces && endsWithLetterOrDigit(lineEnd));
    }

    private static boolean startsWithLetterOrDigit(String text) {
        return text != null && !text.isEmpty()
                && Character.isLetterOrDigit(text.codePointAt(0));
    }

    private static void appendSpace(StringBuilder text) {
        // Never adds a leading space and never two in a row.
        if (!text.isEmpty() && !Character.isWhitespace(text.charAt(text.length() - 1))) {
            text.append(' ');
        }
    }

    private int headingLevel(String type) {
        if ("H".equals(type)) {
            return 1;
        }
        // "H2" gives 2. "H7", "H10" and "Hx" give 0, and a plain "H" was already given 1.
        if (type.length() == 2 && type.charAt(0) == 'H' && type.charAt(1) >= '1' && type.charAt(1) <= '6') {
            return type.charAt(1) - '0';
        }
        return 0;
    }

    private void removeRepeatedMargins(List<Entry> entries, PDDocument document) {
        // The set is worked out once, before removal, and matches entries by identity.
        entries.removeIf(repeatedMargins(entries, document)::contains);
    }

    /**
     * Body text in the page margins whose normalized text repeats on at least 30% of the
     * pages, and on at least two, is a running header or footer.
     */
    private Set<Entry> repeatedMargins(List<Entry> entries, PDDocument document) {
        // Only body entries count, never table cells or headings, and only those reaching into
        // either margin band.
        List<Entry> margins = entries.stream()
                .filter(e -> e.tableId == null && e.headingLevel == 0 && inMargin(e, document))
                .toList();
        Map<String, Set<Integer>> occurrences = new HashMap<>();
        for (Entry entry : margins) {
            String normalized = PdfUtils.normalizeForMarginDetection(entry.text);
            // Texts that normalize to fewer than 4 characters are never counted as repeats.
            if (normalized.length() >= 4) {
                occurrences.computeIfAbsent(normalized, k -> new HashSet<>()).add(entry.page);
            }
        }
        // For example, 10 pages give ceil(3.0) = 3. A 3-page file gives ceil(0.9) = 1, raised to
        // the floor of 2.
        int threshold = Math.max(2, (int) Math.ceil(document.getNumberOfPages() * 0.3));
        Set<Entry> result = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Entry entry : margins) {
            // Each margin entry is looked up again by its normalized text, so every copy on every
            // page is marked.
            if (occurrences.getOrDefault(PdfUtils.normalizeForMarginDetection(entry.text), Set.of()).size() >= threshold) {
                result.add(entry);
            }
        }
        return result;
    }

    private boolean inMargin(Entry entry, PDDocument document) {
        // Uses the crop-box height of the entry's own page.
        float height = document.getPage(entry.page - 1).getCropBox().getHeight();
        // An entry counts as in the margin when it reaches into either band, even if most of it
        // lies in the body.
        return entry.top < height * MARGIN_BAND || entry.bottom > height * (1 - MARGIN_BAND);
    }

    /**
     * Rejoins a table tagged as separate tables across pages: a table that starts its
     * page continues an earlier one that ended the page before, when both have the same
     * number of columns and their columns start close to the same positions.
     */
    private void mergeContinuedTables(List<Entry> entries, PDDocument document) {
        Map<Integer, LogicalTable> tableById = new LinkedHashMap<>();
        for (Entry entry : entries) {
            if (entry.tableId != null) {
                // Grouped in list order, so earlier tables come first when a continuation is
                // searched for.
                tableById.computeIfAbsent(entry.tableId, LogicalTable::new).cells.add(entry);
            }
        }
        if (tableById.size() < 2) {
            return;
        }
        List<LogicalTable> logicalTables = new ArrayList<>(tableById.values());
        // Repeated margin text is ignored when deciding whether a table starts or ends its page,
        // so a running header does not block a continuation.
        Set<Entry> marginsToIgnore = repeatedMargins(entries, document);
        Set<Entry> joined = Collections.newSetFromMap(new IdentityHashMap<>());
        // Each table from the second on may continue any earlier one. A table that absorbed others
        // carries their cells, so a table split over three pages chains into one.
        for (int i = 1; i < logicalTables.size(); i++) {
            LogicalTable next = logicalTables.get(i);
            if (!startsPage(next, entries, marginsToIgnore)) {
                continue;
            }
            LogicalTable previous = bestContinuation(logicalTables.subList(0, i), next, entries, marginsToIgnore);
            if (previous != null) {
                attach(previous, next, joined);
            }
        }
        // Drops repeated header rows and the cells whose text was merged into the row above.
        entries.removeIf(joined::contains);
    }

    /**
     * Drops tables none of whose cells carry text.
     */
    private static void removeEmptyTables(List<Entry> entries) {
        Set<Integer> withText = new HashSet<>();
        // Only cells with text count, so a table made only of placeholders is dropped along with
        // all of them.
        entries.stream().filter(e -> e.tableId != null && e.hasText()).forEach(e -> withText.add(e.tableId));
        entries.removeIf(e -> e.tableId != null && !withText.contains(e.tableId));
    }

    /**
     * Moves a table ahead of the first earlier text on its page that lies below the
     * table's first row and overlaps it horizontally.
     */
    private void placeTablesAboveTheTextBelowThem(List<Entry> entries, PDDocument document) {
        Set<Entry> margins = repeatedMargins(entries, document);
        List<Integer> tableIds = entries.stream()
                .map(e -> e.tableId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        for (Integer tableId : tableIds) {
            List<Entry> cells = entries.stream().filter(e -> tableId.equals(e.tableId)).toList();
            // The text cells of the table's first row on the page where its first cell lies.
            List<Entry> firstPageText = cells.stream()
                    .filter(e -> e.hasText() && e.page == cells.get(0).page && Objects.equals(e.row, cells.get(0).row))
                    .toList();
            if (firstPageText.isEmpty()) {
                continue;
            }
            int page = cells.get(0).page;
            float top = (float) firstPageText.stream().mapToDouble(e -> e.top).min().orElseThrow();
            float left = (float) firstPageText.stream().mapToDouble(e -> e.left).min().orElseThrow();
            float right = (float) firstPageText.stream().mapToDouble(e -> e.right).max().orElseThrow();
            // Entry has no equals of its own, so indexOf finds this exact object.
            int firstCell = entries.indexOf(cells.get(0));
            for (int i = 0; i < firstCell; i++) {
                Entry text = entries.get(i);
                // Looks for earlier body text on the same page that starts below the table's top
                // and overlaps it horizontally; repeated margins and other tables' cells do not
                // count.
                if (text.tableId == null && text.hasText() && !margins.contains(text)
                        && text.page == page && text.top > top
                        && text.left < right && text.right > left) {
                    // Every cell lies at or after firstCell, which is after i, so removing them
                    // leaves index i in place for the insert.
                    entries.removeAll(cells);
                    entries.addAll(i, cells);
                    // Only the first qualifying text is used, so the table lands just before it.
                    break;
                }
            }
        }
    }

    /**
     * Joins the last body paragraph of a page with the first of the next when the first
     * doesn't end a sentence and the second starts in lowercase.
     */
    private void joinParagraphsSplitAtPageBreaks(List<Entry> entries, PDDocument document) {
        Set<Entry> margins = repeatedMargins(entries, document);
        List<Entry> body = entries.stream().filter(e -> e.hasText() && !margins.contains(e)).toList();
        Set<Entry> joined = Collections.newSetFromMap(new IdentityHashMap<>());
        // Each pair of neighbouring pages is tried once, in page order.
        for (int page = 1; page < document.getNumberOfPages(); page++) {
            // Already absorbed entries are skipped, so a page whose only paragraph moved up offers
            // its next lowest one, if any.
            Entry last = lastOnPage(body, page, joined);
            Entry first = firstOnPage(body, page + 1);
            // Both must be body paragraphs, and the page's last must not end a sentence while the
            // next page's first starts in lowercase. For example, "the results were" and
            // "confirmed later" are joined.
            if (last != null && first != null && isBodyParagraph(last) && isBodyParagraph(first)
                    && carriesOn(last.text, first.text)) {
                // Only text is joined; the bounds and page of the earlier entry stay as they were.
                last.text = joinText(last.text, first.text);
                joined.add(first);
            }
        }
        entries.removeIf(joined::contains);
    }

    private static Entry lastOnPage(List<Entry> body, int page, Set<Entry> joined) {
        return body.stream().filter(e -> e.page == page && !joined.contains(e))
                .max(comparingDouble(e -> e.bottom)).orElse(null);
    }

    private static Entry firstOnPage(List<Entry> body, int page) {
        return body.stream().filter(e -> e.page == page).min(comparingDouble(e -> e.top)).orElse(null);
    }

    private static boolean isBodyParagraph(Entry entry) {
        return entry.tableId == null && entry.headingLevel == 0;
    }

    private static boolean carriesOn(String ending, String next) {
        // Also false when the next text is empty or starts with a capital, a digit or punctuation.
        return !endsSentence(ending) && !next.isEmpty() && Character.isLowerCase(next.charAt(0));
    }

    // A text ends a sentence when it ends with a full stop, ?, ! or :.
    private static boolean endsSentence(String text) {
        // The mark must be the very last character, so "done." counts while "done.\"" and "done. "
        // do not.
        return text.matches(".*[.!?:]$");
    }

    /**
     * Within each table, a row that carries on the row above it into the next column or
     * onto the next page is merged into that row, and the rows after it are renumbered.
     */
    private void joinRowsSplitAcrossColumns(List<Entry> entries) {
        Set<Entry> joined = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<Integer, List<Entry>> tables = new LinkedHashMap<>();
        entries.stream().filter(e -> e.tableId != null)
                .forEach(e -> tables.computeIfAbsent(e.tableId, id -> new ArrayList<>()).add(e));
        for (List<Entry> cells : tables.values()) {
            TreeMap<Integer, List<Entry>> rows = new TreeMap<>();
            cells.forEach(cell -> rows.computeIfAbsent(cell.row, r -> new ArrayList<>()).add(cell));
            // tail is the last row kept. It is not advanced after a merge, so several continued
            // rows in a row all merge into the same row.
            List<Entry> tail = null;
            // The number of rows merged away so far; every later kept row moves up by this much.
            int shift = 0;
            for (List<Entry> head : rows.values()) {
                // Both tests are needed: the row must start on a later page, or higher and further
                // right, and its text must read as carrying on.
                if (tail == null || !carriesOnIntoNextColumn(tail, head) || !isSplitRow(tail, head)) {
                    for (Entry cell : head) {
                        cell.row -= shift;
                    }
                    tail = head;
                    continue;
                }
                // Columns are lined up first, so that merging by cell index pairs the right cells.
                List<Entry> merged = mergeIntoRowAbove(tail, alignedWith(tail, head));
                joined.addAll(merged);
                // The tail's row is already shifted, so the moved cells get its final number.
                int row = tail.get(0).row;
                // Cells of the continued row not merged into any column keep their text and join
                // the tail's row; empty ones are dropped.
                head.stream().filter(cell -> !merged.contains(cell)).forEach(cell -> {
                    if (cell.hasText()) {
                        cell.row = row;
                    } else {
                        joined.add(cell);
                    }
                });
                shift++;
            }
        }
        entries.removeIf(joined::contains);
    }

    /**
     * When the continued row's cells all line up with cells of the row above under one
     * common horizontal shift, they take those cells' columns.
     */
    private static List<Entry> alignedWith(List<Entry> tail, List<Entry> head) {
        List<Entry> above = tail.stream().filter(Entry::hasText).toList();
        List<Entry> below = head.stream().filter(Entry::hasText).toList();
        for (Entry candidate : above) {
            // Each cell above is tried as the partner of the first cell below, giving one shift
            // for the whole row. carriesOnIntoNextColumn already checked that below has text, so
            // it has a first cell.
            float shift = below.get(0).left - candidate.left;
            Map<Entry, Entry> matches = new IdentityHashMap<>();
            for (Entry cell : below) {
                above.stream()
                        .filter(a -> Math.abs(cell.left - shift - a.left) <= SAME_COLUMN_SHIFT)
                        .findFirst()
                        .ifPresent(a -> matches.put(cell, a));
            }
            if (matches.size() == below.size()) {
                return head.stream()
                        .map(cell -> matches.containsKey(cell) ? withCell(cell, matches.get(cell).cell) : cell)
                        .toList();
            }
        }
        // With no shift that fits every cell, the row keeps the columns it was tagged with.
        return head;
    }

    private static Entry withCell(Entry entry, Integer cell) {
        // Changes the entry in place, so the shared entry list sees the new column too.
        entry.cell = cell;
        return entry;
    }

    /**
     * The next row starts on a later page, or higher up and further right on the same
     * page, as a row carried on into the next column does.
     */
    private static boolean carriesOnIntoNextColumn(List<Entry> tail, List<Entry> head) {
        List<Entry> above = tail.stream().filter(Entry::hasText).toList();
        List<Entry> below = head.stream().filter(Entry::hasText).toList();
        if (above.isEmpty() || below.isEmpty()) {
            return false;
        }
        int abovePage = above.stream().mapToInt(e -> e.page).max().orElse(0);
        int belowPage = below.stream().mapToInt(e -> e.page).min().orElse(0);
        // On different pages, a later page means a continuation and an earlier one means none.
        if (belowPage != abovePage) {
            return belowPage > abovePage;
        }
        float aboveTop = (float) above.stream().mapToDouble(e -> e.top).min().orElse(0);
        float belowTop = (float) below.stream().mapToDouble(e -> e.top).min().orElse(0);
        float aboveLeft = (float) above.stream().mapToDouble(e -> e.left).min().orElse(0);
        float belowLeft = (float) below.stream().mapToDouble(e -> e.left).min().orElse(0);
        // On the same page, the row must start higher and further right. For example, a tail at
        // top 500 and left 60 with a head at top 120 and left 320 is carried on.
        return belowTop < aboveTop && belowLeft > aboveLeft;
    }

    /**
     * Numbers the remaining tables 0, 1, 2, ... in document order.
     */
    private static void renumberTables(List<Entry> entries) {
        Map<Integer, Integer> compact = new HashMap<>();
        for (Entry entry : entries) {
            if (entry.tableId != null) {
                // The new id is the map's size before this insert, so tables get 0, 1, 2, and so
                // on, in order of first appearance.
                entry.tableId = compact.computeIfAbsent(entry.tableId, k -> compact.size());
            }
        }
    }

    private LogicalTable bestContinuation(List<LogicalTable> earlier, LogicalTable next, List<Entry> entries, Set<Entry> marginsToIgnore) {
        LogicalTable best = null;
        float bestDistance = Float.MAX_VALUE;
        for (LogicalTable candidate : earlier) {
            if (!couldContinueInto(candidate, next, entries, marginsToIgnore)) {
                continue;
            }
            // Compares the candidate's columns on its last page with the next table's columns on
            // its first page.
            float distance = columnDistance(candidate.columnLefts(candidate.lastPage()),
                    next.columnLefts(next.firstPage()));
            // Within 12 points, the closest candidate wins, and ties keep the earlier table.
            if (distance <= COLUMN_TOLERANCE && distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    private boolean couldContinueInto(LogicalTable candidate, LogicalTable next, List<Entry> entries, Set<Entry> marginsToIgnore) {
        // The candidate must not be absorbed itself, must end on the page right before the next
        // table starts, must have the same column count, and must have no body text after it on
        // its last page.
        return !candidate.absorbed
                && candidate.lastPage() + 1 == next.firstPage()
                && candidate.columnCount() == next.columnCount()
                && endsPage(candidate, entries, marginsToIgnore);
    }

    private float columnDistance(Map<Integer, Float> a, Map<Integer, Float> b) {
        float worst = -1;
        // The worst difference over the columns both tables share. {0:50, 1:200} against {0:52,
        // 1:190, 2:300} gives 10.
        for (Map.Entry<Integer, Float> column : a.entrySet()) {
            Float other = b.get(column.getKey());
            if (other != null) {
                worst = Math.max(worst, Math.abs(column.getValue() - other));
            }
        }
        // No column in common: as far apart as can be.
        return worst < 0 ? Float.MAX_VALUE : worst;
    }

    private boolean endsPage(LogicalTable logicalTable, List<Entry> entries, Set<Entry> marginsToIgnore) {
        int page = logicalTable.lastPage();
        float bottom = (float) logicalTable.onPage(page).stream().mapToDouble(e -> e.bottom).max().orElse(0);
        // Only body text counts; other tables' cells below it still let a table end its page.
        return entries.stream().noneMatch(e -> e.page == page
                && e.tableId == null
                && e.top > bottom
                && !marginsToIgnore.contains(e));
    }

    private boolean startsPage(LogicalTable logicalTable, List<Entry> entries, Set<Entry> marginsToIgnore) {
        int page = logicalTable.firstPage();
        float top = (float) logicalTable.onPage(page).stream().mapToDouble(e -> e.top).min().orElse(0);
        // The mirror of endsPage: no body text may end above the table's first text on that page.
        return entries.stream().noneMatch(e -> e.page == page
                && e.tableId == null
                && e.bottom < top
                && !marginsToIgnore.contains(e));
    }

    /**
     * Appends the next table's rows to the previous one. A repeated header row is
     * dropped, and a first row that continues the previous table's last row is merged
     * into it.
     */
    private void attach(LogicalTable previous, LogicalTable next, Set<Entry> joined) {
        int lastRow = previous.rowCount() - 1;
        List<Entry> tail = previous.row(lastRow);
        List<Entry> head = next.row(0);
        int shift = lastRow + 1;
        // A repeated header is dropped when the previous table's first row is all header cells and
        // the next table's first row has the same normalized text in the same columns. Then shift
        // is lastRow, so with previous rows 0 to 9, next rows 1 to 5 become 10 to 14.
        if (isHeaderRow(previous.row(0)) && sameRowText(previous.row(0), head)) {
            joined.addAll(head);
            shift = lastRow;
        } else if (isSplitRow(tail, head)) {
            joined.addAll(mergeIntoRowAbove(tail, head));
            shift = lastRow;
        }
        // Without either case, shift is lastRow + 1, so next rows 0 to 5 become 10 to 15.
        for (Entry cell : next.cells) {
            if (joined.contains(cell)) {
                continue;
            }
            // The moved cells take the previous table's id and join its list, so lastPage and
            // later chaining see them.
            cell.tableId = previous.id;
            cell.row += shift;
            previous.cells.add(cell);
        }
        // Marked so that no later table can continue into this one.
        next.absorbed = true;
    }

    /**
     * Appends each cell's text to the cell in the same column of the row above, and
     * returns the cells that were merged.
     */
    private List<Entry> mergeIntoRowAbove(List<Entry> tail, List<Entry> head) {
        List<Entry> merged = new ArrayList<>();
        for (Entry cell : head) {
            // Pairs by column index, taking the first tail cell in that column. Head cells with no
            // match are not returned, and attach then keeps them.
            tail.stream()
                    .filter(e -> e.cell.equals(cell.cell))
                    .findFirst()
                    .ifPresent(above -> {
                        // Both the paragraph list and the whole text are extended, since later
                        // output uses paragraphs while row tests read text.
                        above.paragraphs = continueParagraphs(above.paragraphTexts(), cell.paragraphTexts());
                        above.text = joinText(above.text, cell.text);
                        merged.add(cell);
                    });
        }
        return merged;
    }

    private static boolean isHeaderRow(List<Entry> row) {
        // An empty row is never a header row.
        return !row.isEmpty() && row.stream().allMatch(cell -> cell.header);
    }

    private boolean sameRowText(List<Entry> a, List<Entry> b) {
        if (a.isEmpty() || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            // Compared position by position, so both rows must hold the same columns in the same
            // order; row sorts them by column.
            if (!a.get(i).cell.equals(b.get(i).cell)) {
                return false;
            }
            // Texts are compared after PdfUtils.normalizeForMarginDetection, the same normalizing
            // used for repeated margins.
            if (!PdfUtils.normalizeForMarginDetection(a.get(i).text).equals(PdfUtils.normalizeForMarginDetection(b.get(i).text))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The second row continues the first: the first has text in its first column and the
     * second doesn't, or every cell of the second with text starts in lowercase under a
     * cell that doesn't end a sentence.
     */
    private boolean isSplitRow(List<Entry> tail, List<Entry> head) {
        if (tail.isEmpty() || head.isEmpty()) {
            return false;
        }
        // A label means text in column 0. A row losing its label means the row above carries on,
        // whatever the text says.
        boolean tailHasLabel = tail.stream().anyMatch(e -> e.cell == 0 && e.hasText());
        boolean headHasLabel = head.stream().anyMatch(e -> e.cell == 0 && e.hasText());
        if (tailHasLabel && !headHasLabel) {
            return true;
        }
        return head.stream().anyMatch(Entry::hasText)
                && head.stream().filter(Entry::hasText).allMatch(cell -> {
                    // Safe, because only cells with text reach here.
                    char first = cell.text.charAt(0);
                    Entry above = tail.stream()
                            .filter(e -> e.cell.equals(cell.cell))
                            .findFirst()
                            .orElse(null);
                    // A column with no cell above counts as not ending a sentence.
                    boolean aboveEndsSentence = above != null && endsSentence(above.text);
                    return Character.isLowerCase(first) && !aboveEndsSentence;
                });
    }

    /**
     * The paragraphs of two merged cells, with the last of the first joined to the first
     * of the second; null when that leaves a single paragraph.
     */
    private static List<String> continueParagraphs(List<String> above, List<String> below) {
        // For example, above ["A", "B"] and below ["c", "D"] give ["A", "B c", "D"].
        List<String> joined = new ArrayList<>(above.subList(0, above.size() - 1));
        joined.add(joinText(above.get(above.size() - 1), below.get(0)));
        joined.addAll(below.subList(1, below.size()));
        // Null means the whole text is again the cell's only paragraph.
        return joined.size() > 1 ? joined : null;
    }

    private static String joinText(String first, String second) {
        String a = first.stripTrailing();
        String b = second.stripLeading();
        // Either side being empty, after trimming, returns the other side unchanged, with no space
        // added.
        if (a.isEmpty()) {
            return b;
        }
        if (b.isEmpty()) {
            return a;
        }
        char last = a.charAt(a.length() - 1);
        char next = b.charAt(0);
        if (last == '\u00ad') {                       // soft hyphen: invisible, drop it
            return a.substring(0, a.length() - 1) + b;
        }
        boolean hyphen = last == '-' || last == '\u2010' || last == '\u2011';
        // For example, "analy-" and "sis" give "analy-sis", with the hyphen kept and no space.
        // "cost -" and "free" give "cost - free", since a space comes before the hyphen.
        boolean wordBefore = a.length() > 1 && Character.isLetterOrDigit(a.charAt(a.length() - 2));
        boolean wordAfter = Character.isLowerCase(next) || Character.isDigit(next);
        // only unroll a real word split (e. g. "analy-/sis"), not dash-led items ("- foo")
        return (hyphen && wordBefore && wordAfter) ? a + b : a + " " + b;
    }

}
