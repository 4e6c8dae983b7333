package com.calvitra.parse.pdf;

import com.calvitra.analysis.parser.model.ParsedParagraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;

import technology.tabula.Line;
import technology.tabula.ObjectExtractor;
import technology.tabula.Page;
import technology.tabula.Rectangle;
import technology.tabula.RectangularTextContainer;
import technology.tabula.Ruling;
import technology.tabula.Table;
import technology.tabula.TextChunk;
import technology.tabula.TextElement;
import technology.tabula.extractors.SpreadsheetExtractionAlgorithm;

/**
 * Document content extractor that uses tabula-java to recover tables
 * from ruled PDF content.
 */
public final class PdfTabulaExtractor implements PdfExtractor {

    /** Fraction of overlap required to treat two boxes as the same table. */
    private static final float TABLE_OVERLAP = 0.5f;

    /** Margin band (fraction of page) where repeated text is treated as headers/footers. */
    private static final float HEADER_FOOTER_BAND = 0.08f;

    /** How far a vertical ruling must run past the last crossing ruling to count as an open edge, in points. */
    private static final float OPEN_EDGE = 10f;

    /** Rulings this close to the page border are the border itself, not content. */
    private static final float PAGE_EDGE = 2f;

    /** Gap, in points, beyond which two chunks on one line start a new segment. */
    private static final float CELL_GAP = 24f;

    /** Whether text lying in the header/footer margins is kept. On by default. */
    private boolean includeHeadersFooters = true;

    public record DocumentLayout(List<PageLayout> pages) {}

    /** Layout of one page: its size and its regions in reading order. */
    public record PageLayout(int page, float width, float height, List<Region> regions) {}

    /** An axis-aligned rectangle in page coordinates (points, top-left at 0,0). */
    public record Box(float x, float y, float width, float height) {

        float right() {
            return x + width;
        }

        float bottom() {
            return y + height;
        }

        float area() {
            return Math.max(0f, width) * Math.max(0f, height);
        }

        /** Fraction of this box's area covered by {@code other}. */
        float overlap(Box other) {
            float w = Math.max(0f, Math.min(right(), other.right()) - Math.max(x, other.x));
            float h = Math.max(0f, Math.min(bottom(), other.bottom()) - Math.max(y, other.y));
            return area() == 0f ? 0f : (w * h) / area();
        }

        Box union(Box other) {
            float left = Math.min(x, other.x);
            float top = Math.min(y, other.y);
            return new Box(left, top,
                    Math.max(right(), other.right()) - left,
                    Math.max(bottom(), other.bottom()) - top);
        }
    }

    /** A piece of a page: a block of text or a detected table. */
    public interface Region {
        int page();
        Box bounds();
    }

    public record Paragraph(int page, Box bounds, String text, float fontSize) implements Region {

        float lineHeight() {
            return Math.max(Math.max(bounds.height(), fontSize), 1f);
        }
    }

    public record TableRegion(int page, Box bounds, int id,
                              List<List<Cell>> rows,
                              boolean openTop, boolean openBottom) implements Region {}

    public record Cell(int row, int column, Box bounds, String text) {}

    /**
     * Rulings with horizontal lines added to close tables whose vertical
     * rulings run past their outermost horizontal ones.
     *
     * @param tops    positions of the added top edges
     * @param bottoms positions of the added bottom edges
     */
    private record OpenEdges(List<Ruling> rulings, List<Float> tops, List<Float> bottoms) {

        boolean isTop(float y) {
            return tops.stream().anyMatch(t -> Math.abs(t - y) < 3f);
        }

        boolean isBottom(float y) {
            return bottoms.stream().anyMatch(b -> Math.abs(b - y) < 3f);
        }
    }

    /** State shared across all pages of one document. */
    public class DocumentContext {

        /** Next table id, unique across the document. */
        public int nextTableId = 0;
    }

    @Override
    public void setIncludeHeadersFooters(boolean include) {
        this.includeHeadersFooters = include;
    }

    @Override
    public List<ParsedParagraph> extract(PDDocument document) throws IOException {
        DocumentLayout layout = extractLayout(document);
        Set<Paragraph> excluded = includeHeadersFooters ? Set.of() : repeatingMargins(layout);

        // Global row numbering per table id, so a table that continues from
        // one page to the next keeps counting instead of restarting at 0.
        Map<Integer, Integer> nextRow = new HashMap<>();

        List<ParsedParagraph> result = new ArrayList<>();
        for (PageLayout page : layout.pages()) {
            for (Region region : page.regions()) {
                if (region instanceof Paragraph p) {
                    if (!excluded.contains(p)) {
                        result.add(parsed(p.page(), p.text(), null, null, null));
                    }
                } else if (region instanceof TableRegion t) {
                    addTableCells(t, nextRow, result);
                }
            }
        }
        return PdfExtractor.inReadingOrder(result);
    }

    private void addTableCells(TableRegion table, Map<Integer, Integer> nextRow,
                               List<ParsedParagraph> result) {
        int offset = nextRow.getOrDefault(table.id(), 0);
        for (int row = 0; row < table.rows().size(); row++) {
            for (Cell cell : table.rows().get(row)) {
                result.add(parsed(table.page(), cell.text(),
                        table.id(), offset + row, cell.column()));
            }
        }
        nextRow.put(table.id(), offset + table.rows().size());
    }

    public DocumentLayout extractLayout(PDDocument document) throws IOException {
        SpreadsheetExtractionAlgorithm algorithm = new SpreadsheetExtractionAlgorithm();
        List<PageLayout> pages = new ArrayList<>();
        float previousHeight = 0f;
        List<TableRegion> previousTables = new ArrayList<>();
        DocumentContext context = new DocumentContext();

        try (ObjectExtractor extractor = new ObjectExtractor(document)) {
            for (int pageNo = 1; pageNo <= document.getNumberOfPages(); pageNo++) {
                Page page = extractor.extract(pageNo);
                float pageHeight = (float) page.getHeight();

                List<Box> frames = new ArrayList<>();
                List<TableRegion> tables = extractTables(page, pageNo, algorithm, context, frames);
                mergeContinuedTables(pages, previousTables, tables, previousHeight, pageHeight);
                List<Paragraph> paragraphs = extractParagraphs(page, pageNo, tables, frames);

                List<Region> regions = new ArrayList<>();
                regions.addAll(tables);
                regions.addAll(paragraphs);
                regions = readingOrder(regions, frames);

                pages.add(new PageLayout(pageNo, (float) page.getWidth(), pageHeight,
                        List.copyOf(regions)));
                previousTables = new ArrayList<>(tables);
                previousHeight = pageHeight;
            }
        }
        return new DocumentLayout(List.copyOf(pages));
    }

    // -- regions ------------------------------------------------

    /** Extracts tables from one page, mutating {@code frames} when a box turns out to be a frame. */
    private List<TableRegion> extractTables(Page page, int pageNo,
                                            SpreadsheetExtractionAlgorithm algorithm,
                                            DocumentContext context, List<Box> frames) {
        List<TableRegion> tables = new ArrayList<>();
        if (page.getText().stream().allMatch(t -> t.getText().isBlank())) {
            return tables;
        }
        List<Ruling> rulings = withoutPageBorder(page.getRulings(),
                (float) page.getWidth(), (float) page.getHeight());
        OpenEdges edges = closeOpenEdges(rulings);

        for (Table table : algorithm.extract(page, edges.rulings())) {
            List<List<RectangularTextContainer>> rows = splitOffFrames(table, frames);
            if (rows.isEmpty()) {
                continue;
            }
            int cells = rows.stream().mapToInt(List::size).sum();
            if (cells < 2) {
                // A box holding a single cell is a frame, not data.
                frames.add(box(rows.get(0).get(0)));
                continue;
            }
            Box bounds = bounds(rows);
            if (makeRoomFor(tables, bounds, cells)) {
                tables.add(toTable(pageNo, context.nextTableId++, rows, bounds, edges));
            }
        }
        return tables;
    }

    /** Lets the richer of two overlapping tables win. Returns whether this one is kept. */
    private boolean makeRoomFor(List<TableRegion> tables, Box bounds, int cells) {
        TableRegion overlapping = tables.stream()
                .filter(t -> overlapOfSmaller(t.bounds(), bounds) > TABLE_OVERLAP)
                .findFirst().orElse(null);
        if (overlapping == null) {
            return true;
        }
        if (cellCount(overlapping) >= cells) {
            return false;
        }
        tables.remove(overlapping);
        return true;
    }

    /** Drops rulings lying within {@link #PAGE_EDGE} of the page border. */
    private List<Ruling> withoutPageBorder(List<Ruling> rulings, float width, float height) {
        return rulings.stream()
                .filter(r -> {
                    float position = r.getPosition();
                    float limit = r.vertical() ? width : height;
                    return position > PAGE_EDGE && position < limit - PAGE_EDGE;
                })
                .toList();
    }

    /**
     * Moves leading and trailing frame rows of a table into {@code frames},
     * so they are not taken for table rows.
     */
    private List<List<RectangularTextContainer>> splitOffFrames(Table table, List<Box> frames) {
        List<List<RectangularTextContainer>> rows = new ArrayList<>(table.getRows());
        while (rows.size() > 1 && isFrameRow(rows.get(0), rows.subList(1, rows.size()))) {
            frames.add(box(realCells(rows.get(0)).get(0)));
            rows.remove(0);
        }
        while (rows.size() > 1
                && isFrameRow(rows.get(rows.size() - 1), rows.subList(0, rows.size() - 1))) {
            frames.add(box(realCells(rows.get(rows.size() - 1)).get(0)));
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    /**
     * A row that holds exactly one real cell whose left or right edge lies
     * more than 12pt from that of the rest of the table.
     */
    private boolean isFrameRow(List<RectangularTextContainer> row,
                               List<List<RectangularTextContainer>> others) {
        List<RectangularTextContainer> real = realCells(row);
        if (real.size() != 1) {
            return false;
        }
        Box frame = box(real.get(0));
        Box rest = bounds(others);
        return Math.abs(frame.x() - rest.x()) > 12f || Math.abs(frame.right() - rest.right()) > 12f;
    }

    /** Cells with a positive width and height. */
    private List<RectangularTextContainer> realCells(List<RectangularTextContainer> row) {
        return row.stream()
                .filter(c -> c.getWidth() > 0 && c.getHeight() > 0)
                .toList();
    }

    private Box bounds(List<List<RectangularTextContainer>> rows) {
        Box bounds = null;
        for (List<RectangularTextContainer> row : rows) {
            for (RectangularTextContainer cell : realCells(row)) {
                bounds = bounds == null ? box(cell) : bounds.union(box(cell));
            }
        }
        return bounds == null ? new Box(0, 0, 0, 0) : bounds;
    }

    private int cellCount(TableRegion table) {
        return table.rows().stream().mapToInt(List::size).sum();
    }

    private float overlapOfSmaller(Box a, Box b) {
        return a.area() <= b.area() ? a.overlap(b) : b.overlap(a);
    }

    // -- reading order ------------------------------------------

    /**
     * Orders regions top to bottom, then left to right, by the frame they
     * lie in, or by their own bounds when they lie in none.
     */
    private List<Region> readingOrder(List<Region> regions, List<Box> frames) {
        Map<Region, Box> anchors = new IdentityHashMap<>();
        for (Region region : regions) {
            Box frame = frameOf(region.bounds(), frames);
            anchors.put(region, frame != null ? frame : region.bounds());
        }
        List<Region> sorted = new ArrayList<>(regions);
        sorted.sort(Comparator
                .comparingDouble((Region r) -> anchors.get(r).y())
                .thenComparingDouble(r -> anchors.get(r).x())
                .thenComparingDouble(r -> r.bounds().y())
                .thenComparingDouble(r -> r.bounds().x()));

        // Runs of tables and framed regions are ordered column by column;
        // an unframed paragraph keeps its sorted place and ends the run.
        List<Region> ordered = new ArrayList<>();
        List<Region> run = new ArrayList<>();
        for (Region region : sorted) {
            boolean columnar = region instanceof TableRegion
                    || anchors.get(region) != region.bounds();
            if (columnar) {
                run.add(region);
            } else {
                ordered.addAll(byColumn(run, anchors));
                run.clear();
                ordered.add(region);
            }
        }
        ordered.addAll(byColumn(run, anchors));
        return ordered;
    }

    /**
     * Groups regions into columns of horizontally overlapping anchors and
     * returns them column by column, left to right.
     */
    private List<Region> byColumn(List<Region> run, Map<Region, Box> anchors) {
        List<List<Region>> columns = new ArrayList<>();
        List<Box> extents = new ArrayList<>();
        for (Region region : run) {
            Box anchor = anchors.get(region);
            int column = overlappingColumn(extents, anchor);
            if (column < 0) {
                columns.add(new ArrayList<>());
                extents.add(anchor);
                column = columns.size() - 1;
            }
            columns.get(column).add(region);
            extents.set(column, extents.get(column).union(anchor));
        }
        List<Integer> leftToRight = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            leftToRight.add(i);
        }
        leftToRight.sort(Comparator.comparingDouble(index -> extents.get(index).x()));

        List<Region> ordered = new ArrayList<>();
        for (int i : leftToRight) {
            ordered.addAll(columns.get(i));
        }
        return ordered;
    }

    private static int overlappingColumn(List<Box> extents, Box anchor) {
        for (int i = 0; i < extents.size(); i++) {
            Box extent = extents.get(i);
            if (anchor.x() < extent.right() && anchor.right() > extent.x()) {
                return i;
            }
        }
        return -1;
    }

    private Box frameOf(Box box, List<Box> frames) {
        float cx = box.x() + box.width() / 2f;
        float cy = box.y() + box.height() / 2f;
        for (Box frame : frames) {
            if (cx >= frame.x() && cx <= frame.right()
                    && cy >= frame.y() && cy <= frame.bottom()) {
                return frame;
            }
        }
        return null;
    }

    // -- tables -------------------------------------------------

    /**
     * Finds vertical rulings that run more than {@link #OPEN_EDGE} past the
     * outermost horizontal ruling they cross. Where two or more of them end
     * at about the same height, a horizontal ruling is added there. Returns
     * the rulings with those additions, and where the added top and bottom
     * edges lie.
     */
    private OpenEdges closeOpenEdges(List<Ruling> rulings) {
        List<Ruling> verticals = rulings.stream().filter(Ruling::vertical).toList();
        List<Ruling> horizontals = rulings.stream().filter(Ruling::horizontal).toList();

        List<Ruling> closed = new ArrayList<>(rulings);
        List<Float> tops = new ArrayList<>();
        List<Float> bottoms = new ArrayList<>();

        // open edges, grouped by where they open
        Map<Float, List<Ruling>> openTops = new TreeMap<>();
        Map<Float, List<Ruling>> openBottoms = new TreeMap<>();

        for (Ruling v : verticals) {
            List<Float> crossing = horizontals.stream()
                    .filter(h -> crosses(h, v))
                    .map(Ruling::getPosition)
                    .toList();
            if (crossing.isEmpty()) {
                continue;
            }
            if (Collections.min(crossing) - v.getStart() > OPEN_EDGE) {
                group(openTops, v.getStart(), v);
            }
            if (v.getEnd() - Collections.max(crossing) > OPEN_EDGE) {
                group(openBottoms, v.getEnd(), v);
            }
        }

        closeEdges(openTops, closed, tops);
        closeEdges(openBottoms, closed, bottoms);
        return new OpenEdges(closed, tops, bottoms);
    }

    /** Closes each edge shared by two or more open vertical rulings, recording where it was. */
    private void closeEdges(Map<Float, List<Ruling>> openEdges, List<Ruling> closed,
                            List<Float> positions) {
        openEdges.forEach((y, columns) -> {
            if (columns.size() >= 2) {
                closed.add(horizontalLine(y, columns));
                positions.add(y);
            }
        });
    }

    private TableRegion toTable(int page, int id,
                                List<List<RectangularTextContainer>> tableRows,
                                Box bounds, OpenEdges edges) {
        List<List<Cell>> rows = new ArrayList<>();
        int r = 0;
        for (List<RectangularTextContainer> rawRow : tableRows) {
            List<Cell> cells = new ArrayList<>();
            int c = 0;
            for (RectangularTextContainer<?> raw : rawRow) {
                cells.add(new Cell(r, c++, box(raw), cellText(raw)));
            }
            rows.add(List.copyOf(cells));
            r++;
        }
        return new TableRegion(page, bounds, id, List.copyOf(rows),
                edges.isTop(bounds.y()), edges.isBottom(bounds.bottom()));
    }

    /**
     * Text of a cell line by line, with the words on one line joined by
     * single spaces and overstruck glyphs removed.
     */
    private String cellText(RectangularTextContainer<?> cell) {
        List<TextChunk> chunks = new ArrayList<>();
        for (Object element : cell.getTextElements()) {
            if (element instanceof TextChunk chunk) {
                chunks.add(chunk);
            }
        }
        if (chunks.isEmpty()) {
            return cell.getText().replace('\r', '\n').trim();
        }

        // Rebuild the words from the glyphs when overstrikes were removed.
        List<TextElement> glyphs = new ArrayList<>();
        chunks.forEach(chunk -> glyphs.addAll(chunk.getTextElements()));
        List<TextElement> struck = withoutOverstrikes(glyphs);
        if (struck.size() != glyphs.size()) {
            chunks = TextElement.mergeWords(struck);
        }
        StringBuilder text = new StringBuilder();
        for (Line line : TextChunk.groupByLines(chunks)) {
            String lineText = lineText(line);
            if (lineText.isEmpty()) {
                continue;
            }
            // A trailing hyphen continues the word on the next line.
            if (!text.isEmpty() && text.charAt(text.length() - 1) != '-') {
                text.append('\n');
            }
            text.append(lineText);
        }
        return text.toString();
    }

    /**
     * Drops glyphs matching {@link #isUnderscoreOrSpace} that sit at the
     * position of a letter, and on lines where that happens also the glyphs
     * with the marker text. Returns the input unchanged when nothing is struck.
     */
    private static List<TextElement> withoutOverstrikes(List<TextElement> glyphs) {
        Set<Long> letters = new HashSet<>();
        for (TextElement glyph : glyphs) {
            if (!isUnderscoreOrSpace(glyph)) {
                letters.add(position(glyph));
            }
        }
        Set<Integer> struckLines = new HashSet<>();
        for (TextElement glyph : glyphs) {
            if (isUnderscoreOrSpace(glyph) && letters.contains(position(glyph))) {
                struckLines.add(Math.round(glyph.getTop()));
            }
        }
        if (struckLines.isEmpty()) {
            return glyphs;
        }
        return glyphs.stream()
                .filter(glyph -> !isUnderscoreOrSpace(glyph) || !letters.contains(position(glyph))
                        && !(glyph.getText().equals("") && struckLines.contains(Math.round(glyph.getTop()))))
                .toList();
    }

    private static boolean isUnderscoreOrSpace(TextElement glyph) {
        return glyph.getText().isBlank() || glyph.getText().equals("");
    }

    private static long position(TextElement glyph) {
        return (long) Math.round(glyph.getTop()) * 1_000_000L + Math.round(glyph.getLeft() * 2);
    }

    private static String lineText(Line line) {
        List<TextChunk> words = new ArrayList<>(line.getTextElements());
        words.sort(Comparator.comparingDouble(Rectangle::getLeft));
        return words.stream()
                .map(word -> word.getText().trim())
                .filter(word -> !word.isEmpty())
                .collect(Collectors.joining(" "));
    }

    // -- table continuation -------------------------------------

    /**
     * Gives each table on this page that continues a table of the previous
     * page that table's id. When the previous table is open at the bottom
     * and this one open at the top, this table's first row is folded into
     * the previous table's last row and the remaining rows are renumbered.
     *
     * @param previousTables tables of the page before
     * @param tables         this page's tables, replaced by the result
     */
    private void mergeContinuedTables(List<PageLayout> pages,
                                      List<TableRegion> previousTables,
                                      List<TableRegion> tables,
                                      float previousHeight, float currentHeight) {
        Set<TableRegion> matched = new HashSet<>();
        List<TableRegion> updated = new ArrayList<>();
        for (TableRegion current : tables) {
            TableRegion previous = previousTables.stream()
                    .filter(p -> !matched.contains(p))
                    .filter(p -> continues(p, previousHeight, current, currentHeight))
                    .findFirst().orElse(null);
            if (previous == null) {
                updated.add(current);
                continue;
            }
            matched.add(previous);
            // A row split by the page break is joined back into one row.
            List<List<Cell>> rows = current.rows();
            if (previous.openBottom() && current.openTop() && !rows.isEmpty()) {
                replaceInLastPage(pages, previous, mergeSplitTableRow(previous, rows.get(0)));
                rows = renumber(rows.subList(1, rows.size()));
            }
            // Kept even when no rows remain, so its text is not read again as paragraphs.
            updated.add(new TableRegion(current.page(), current.bounds(),
                    previous.id(), rows, current.openTop(), current.openBottom()));
        }
        tables.clear();
        tables.addAll(updated);
    }

    /**
     * Groups this page's text outside tables into paragraphs, separately for
     * each frame and for the text that lies in no frame.
     */
    private List<Paragraph> extractParagraphs(Page page, int pageNo, List<TableRegion> tables,
                                              List<Box> frames) {
        List<Paragraph> segments = new ArrayList<>();
        for (Line line : TextChunk.groupByLines(TextElement.mergeWords(withoutOverstrikes(page.getText())))) {
            segments.addAll(segmentsOutsideTables(line, pageNo, tables));
        }
        Map<Box, List<Paragraph>> byFrame = new IdentityHashMap<>();
        List<Paragraph> unframed = new ArrayList<>();
        for (Paragraph segment : segments) {
            Box frame = frameOf(segment.bounds(), frames);
            if (frame != null) {
                byFrame.computeIfAbsent(frame, k -> new ArrayList<>()).add(segment);
            } else {
                unframed.add(segment);
            }
        }
        List<Paragraph> paragraphs = new ArrayList<>(groupParagraphs(unframed, false));
        for (List<Paragraph> frameLines : byFrame.values()) {
            paragraphs.addAll(groupParagraphs(frameLines, true));
        }
        return paragraphs;
    }

    /**
     * Splits one line into segments at gaps of {@link #CELL_GAP} or more,
     * unless the text before the gap is a list label. Chunks lying over a
     * table are dropped and end the current segment.
     */
    private List<Paragraph> segmentsOutsideTables(Line line, int pageNo, List<TableRegion> tables) {
        List<TextChunk> chunks = new ArrayList<>(line.getTextElements());
        chunks.sort(Comparator.comparingDouble(Rectangle::getLeft));

        List<Paragraph> segments = new ArrayList<>();
        Paragraph segment = null;
        for (TextChunk chunk : chunks) {
            String text = chunk.getText().trim();
            if (text.isEmpty()) {
                continue;
            }
            Box bounds = box(chunk);
            if (tables.stream().anyMatch(t -> bounds.overlap(t.bounds()) > TABLE_OVERLAP)) {
                addIfPresent(segments, segment);
                segment = null;
                continue;
            }
            if (segment == null
                    || (bounds.x() - segment.bounds().right() >= CELL_GAP
                            && !isLabelBeforeTab(segment, bounds, text))) {
                addIfPresent(segments, segment);
                segment = new Paragraph(pageNo, bounds, text, fontSize(chunk));
                continue;
            }
            segment = extended(segment, bounds, text, chunk);
        }
        addIfPresent(segments, segment);
        return segments;
    }

    private static final java.util.regex.Pattern LIST_LABEL =
            java.util.regex.Pattern.compile("");

    /** Widest gap after a list label that still joins it to the following word. */
    private static final float LABEL_TAB_GAP = 72f;

    private static boolean isLabelBeforeTab(Paragraph segment, Box next, String nextText) {
        float gap = next.x() - segment.bounds().right();
        return gap < LABEL_TAB_GAP && Character.isLetter(nextText.charAt(0))
                && LIST_LABEL.matcher(segment.text()).matches();
    }

    private static Paragraph extended(Paragraph segment, Box bounds, String text, TextChunk chunk) {
        // Keep the font size of whichever part holds more text.
        float fontSize = segment.text().length() >= text.length()
                ? segment.fontSize() : fontSize(chunk);
        return new Paragraph(segment.page(), segment.bounds().union(bounds),
                segment.text() + " " + text, fontSize);
    }

    private static void addIfPresent(List<Paragraph> segments, Paragraph segment) {
        if (segment != null) {
            segments.add(segment);
        }
    }

    private boolean crosses(Ruling h, Ruling v) {
        return h.getStart() <= v.getPosition() + 2
                && h.getEnd() >= v.getPosition() - 2
                && h.getPosition() >= v.getStart() - 2
                && h.getPosition() <= v.getEnd() + 2;
    }

    private void group(Map<Float, List<Ruling>> byY, float y, Ruling v) {
        for (Map.Entry<Float, List<Ruling>> e : byY.entrySet()) {
            if (Math.abs(e.getKey() - y) < 3f) {
                e.getValue().add(v);
                return;
            }
        }
        byY.computeIfAbsent(y, k -> new ArrayList<>()).add(v);
    }

    private Ruling horizontalLine(float y, List<Ruling> columns) {
        float left = (float) columns.stream().mapToDouble(Ruling::getPosition).min().orElse(0);
        float right = (float) columns.stream().mapToDouble(Ruling::getPosition).max().orElse(0);
        return new Ruling(y, left, right - left, 0f);
    }

    /**
     * Folds the first row of a table that an end-of-page break has split back
     * into the last row's own cells, so the cell text is never lost.
     */
    private TableRegion mergeSplitTableRow(TableRegion table, List<Cell> continued) {
        List<List<Cell>> rows = new ArrayList<>(table.rows());
        List<Cell> last = rows.get(rows.size() - 1);
        List<Cell> cells = new ArrayList<>();
        for (int i = 0; i < last.size(); i++) {
            Cell tail = last.get(i);
            String more = i < continued.size() ? continued.get(i).text() : "";
            cells.add(new Cell(tail.row(), tail.column(), tail.bounds(),
                    joinCellText(tail.text(), more)));
        }
        rows.set(rows.size() - 1, List.copyOf(cells));
        return new TableRegion(table.page(), table.bounds(), table.id(), List.copyOf(rows),
                table.openTop(), table.openBottom());
    }

    private static String joinCellText(String first, String second) {
        if (first.isEmpty()) {
            return second;
        }
        if (second.isEmpty()) {
            return first;
        }
        return first + " " + second;
    }

    private List<List<Cell>> renumber(List<List<Cell>> rows) {
        List<List<Cell>> result = new ArrayList<>();
        for (List<Cell> row : rows) {
            List<Cell> cells = new ArrayList<>();
            for (Cell c : row) {
                cells.add(new Cell(result.size(), c.column(), c.bounds(), c.text()));
            }
            result.add(List.copyOf(cells));
        }
        return List.copyOf(result);
    }

    private void replaceInLastPage(List<PageLayout> pages, Region old, Region replacement) {
        PageLayout page = pages.get(pages.size() - 1);
        List<Region> regions = new ArrayList<>(page.regions());
        for (int i = 0; i < regions.size(); i++) {
            if (regions.get(i) == old) {
                regions.set(i, replacement);
            }
        }
        pages.set(pages.size() - 1,
                new PageLayout(page.page(), page.width(), page.height(), List.copyOf(regions)));
    }

    /**
     * A table continues one on the previous page when that one ends in the
     * bottom quarter of its page, this one starts in the top quarter of its
     * page, their widths differ by less than 12pt, and the cells of the last
     * and first rows line up column by column.
     */
    private boolean continues(TableRegion prev, float prevHeight,
                              TableRegion next, float nextHeight) {
        if (prev.rows().isEmpty() || next.rows().isEmpty()) {
            return false;
        }
        List<Cell> last = prev.rows().get(prev.rows().size() - 1);
        List<Cell> first = next.rows().get(0);
        int cols = last.size();
        if (cols < 2 || cols != first.size()) {
            return false;
        }
        if (prev.bounds().bottom() <= prevHeight * 0.75f) {
            return false;   // table ends high on the page
        }
        if (next.bounds().y() >= nextHeight * 0.25f) {
            return false;   // table starts low on the page
        }
        if (Math.abs(prev.bounds().width() - next.bounds().width()) >= 12f) {
            return false;   // different widths
        }
        for (int i = 0; i < cols; i++) {
            if (!sameColumn(last.get(i), prev.bounds(), first.get(i), next.bounds())) {
                return false;
            }
        }
        return true;
    }

    /** Cells continue a table when their offset from its left edge and their width match. */
    private static boolean sameColumn(Cell above, Box aboveTable,
                                      Cell below, Box belowTable) {
        float aboveOffset = above.bounds().x() - aboveTable.x();
        float belowOffset = below.bounds().x() - belowTable.x();
        return Math.abs(aboveOffset - belowOffset) <= 8f
                && Math.abs(above.bounds().width() - below.bounds().width()) <= 8f;
    }

    /**
     * Joins lines into paragraphs, top to bottom, each line continuing the
     * nearest open paragraph in its column when spacing, indent, font size
     * and line ends allow it.
     *
     * @param inFrame whether the lines lie in one frame; only then is the
     *                usual line spacing measured
     */
    private List<Paragraph> groupParagraphs(List<Paragraph> input, boolean inFrame) {
        List<Paragraph> lines = input.stream()
                .sorted(Comparator.comparingDouble((Paragraph p) -> p.bounds().y())
                        .thenComparingDouble(p -> p.bounds().x()))
                .toList();

        float usualSpacing = inFrame ? usualLineSpacing(lines) : 0f;

        // Right edge of each line's block, and of all the text, to tell
        // whether a line ended early.
        Map<Paragraph, Float> columnRight = columnRightEdges(lines);
        float textRight = (float) lines.stream()
                .mapToDouble(line -> line.bounds().right())
                .max().orElse(0);

        List<Paragraph> grouped = new ArrayList<>();
        List<OpenParagraph> open = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            Paragraph next = lines.get(i);

            OpenParagraph above = paragraphContinuedBy(open, next, usualSpacing, columnRight, textRight);
            closeParagraphsEndedBy(next, above, open, grouped);
            if (above != null) {
                above.inRows |= alternatesWithAnotherColumn(lines.subList(above.lastIndex + 1, i),
                        above.last(), next);
                above.add(next, i);
            } else {
                open.add(new OpenParagraph(next, i));
            }
        }
        open.forEach(paragraph -> paragraph.addTo(grouped));
        return grouped;
    }

    private static OpenParagraph paragraphContinuedBy(List<OpenParagraph> open, Paragraph next,
                                                      float usualSpacing,
                                                      Map<Paragraph, Float> columnRight, float textRight) {
        OpenParagraph nearest = null;
        for (OpenParagraph paragraph : open) {
            if (inSameColumn(paragraph.text, next)
                    && (nearest == null || paragraph.lastIndex > nearest.lastIndex)) {
                nearest = paragraph;
            }
        }
        boolean continued = nearest != null
                && continues(nearest, next, usualSpacing, textRight)
                && (!endsEarly(nearest.last(), next, columnRight.get(nearest.last()))
                        || carriesOnSentence(next));   // a line may end early and still carry on
        return continued ? nearest : null;
    }

    private static void closeParagraphsEndedBy(Paragraph next, OpenParagraph above,
                                               List<OpenParagraph> open, List<Paragraph> grouped) {
        Iterator<OpenParagraph> it = open.iterator();
        while (it.hasNext()) {
            OpenParagraph paragraph = it.next();
            boolean wellAbove = next.bounds().y() - paragraph.text.bounds().bottom()
                    > next.lineHeight() * 2f;
            if (paragraph != above && (inSameColumn(paragraph.text, next) || wellAbove)) {
                paragraph.addTo(grouped);
                it.remove();
            }
        }
    }

    /**
     * Whether a line in between sits level with either line, as when the
     * rows of side-by-side columns alternate.
     */
    private static boolean alternatesWithAnotherColumn(List<Paragraph> between, Paragraph last,
                                                       Paragraph next) {
        return between.stream().anyMatch(line -> level(line, last) || level(line, next));
    }

    private static final java.util.regex.Pattern LOWER_CASE_LABEL =
            java.util.regex.Pattern.compile("");
    private static final java.util.regex.Pattern LOWER_CASE_WORD =
            java.util.regex.Pattern.compile("");
    private static final float MAX_FIRST_LINE_INDENT = 72f;
    private static final String BULLETS = "";

    private static boolean carriesOnSentence(Paragraph next) {
        String text = next.text();
        return LOWER_CASE_WORD.matcher(text).find() && !LOWER_CASE_LABEL.matcher(text).find();
    }

    /** Whether {@code line} ends so far before the column edge that the first word of {@code next} would have fit. */
    private static boolean endsEarly(Paragraph line, Paragraph next, float columnRight) {
        String text = next.text();
        int wordEnd = text.indexOf(' ');
        String firstWord = wordEnd < 0 ? text : text.substring(0, wordEnd);
        float characterWidth = next.bounds().width() / Math.max(text.length(), 1);
        float space = Math.max(characterWidth, next.fontSize() * 0.25f);

        return columnRight - line.bounds().right()
                > space + firstWord.length() * characterWidth * 1.5f;
    }

    /**
     * Right edge of the block each line belongs to, a block being lines
     * stacked closely below one another at about the same left edge.
     */
    private static Map<Paragraph, Float> columnRightEdges(List<Paragraph> lines) {
        Map<Paragraph, List<Paragraph>> blocks = new IdentityHashMap<>();
        for (Paragraph line : lines) {
            List<Paragraph> block = blockAbove(line, lines, blocks);
            block.add(line);
            blocks.put(line, block);
        }
        Map<Paragraph, Float> result = new IdentityHashMap<>();
        blocks.forEach((line, block) -> result.put(line, rightEdge(block)));
        return result;
    }

    private static List<Paragraph> blockAbove(Paragraph line, List<Paragraph> lines,
                                              Map<Paragraph, List<Paragraph>> blocks) {
        List<Paragraph> block = null;
        for (Paragraph above : lines) {
            if (above == line) {
                break;
            }
            float gap = line.bounds().y() - above.bounds().bottom();
            boolean below = gap >= -2 && gap < Math.max(6f, line.lineHeight() * 1.2f);
            if (below && Math.abs(above.bounds().x() - line.bounds().x()) < 18f) {
                block = blocks.get(above);
            }
        }
        return block == null ? new ArrayList<>() : block;
    }

    private static float rightEdge(List<Paragraph> block) {
        List<Float> rights = new ArrayList<>();
        for (Paragraph line : block) {
            rights.add(line.bounds().right());
        }
        rights.sort(Collections.reverseOrder());
        // The widest edge reached by two lines within 1pt, else the widest
        for (int i = 0; i + 1 < rights.size(); i++) {
            if (rights.get(i) - rights.get(i + 1) < 1f) {
                return rights.get(i);
            }
        }
        return rights.get(0);
    }

    private static boolean level(Paragraph a, Paragraph b) {
        return Math.abs(a.bounds().y() - b.bounds().y()) < 1.5f;
    }

    /** Whether the line overlaps the paragraph horizontally or starts near its left edge. */
    private static boolean inSameColumn(Paragraph paragraph, Paragraph line) {
        boolean overlapping = line.bounds().x() < paragraph.bounds().right()
                && line.bounds().right() > paragraph.bounds().x();
        return overlapping
                || Math.abs(paragraph.bounds().x() - line.bounds().x()) < 18f;
    }

    /**
     * A paragraph being rebuilt from its lines. {@code pitch} is the step
     * between its last two baselines; {@code inRows} marks lines that
     * alternated with another column.
     */
    private static final class OpenParagraph {
        Paragraph text;
        final List<Paragraph> lines = new ArrayList<>();
        int lastIndex;
        float pitch;
        boolean inRows;

        OpenParagraph(Paragraph line, int index) {
            this.text = line;
            this.lines.add(line);
            this.lastIndex = index;
        }

        Paragraph last() {
            return lines.get(lines.size() - 1);
        }

        void add(Paragraph line, int index) {
            this.pitch = baseline(line) - baseline(last());
            lines.add(line);
            lastIndex = index;
            String separator = text.text().endsWith("") ? "" : " ";
            text = new Paragraph(text.page(), text.bounds().union(line.bounds()),
                    text.text() + separator + line.text(), text.fontSize());
        }

        /** Adds the lines one by one when they alternated with another column, else the joined paragraph. */
        void addTo(List<Paragraph> grouped) {
            if (inRows) {
                grouped.addAll(lines);
            } else {
                grouped.add(text);
            }
        }
    }

    private static boolean continues(OpenParagraph paragraph, Paragraph next,
                                     float usualSpacing, float textRight) {
        Paragraph current = paragraph.text;
        boolean sameColumn = Math.abs(current.bounds().x() - next.bounds().x()) < 18f
                || Math.abs(paragraph.last().bounds().x() - next.bounds().x()) < 18f
                || continuesIndentedFirstLine(paragraph, next, textRight);
        return sameColumn
                && isNextLine(current, next, usualSpacing)
                && !isLowerThanUsual(paragraph, next)
                && !changesFontSize(paragraph.last(), next)
                && !startsWithBullet(next.text());
    }

    /**
     * Lets the second line of a paragraph start up to
     * {@link #MAX_FIRST_LINE_INDENT} away from the first when the first line
     * runs close to the right edge of the text.
     */
    private static boolean continuesIndentedFirstLine(OpenParagraph paragraph, Paragraph next,
                                                      float textRight) {
        Paragraph first = paragraph.last();
        float indent = first.bounds().x() - next.bounds().x();
        if (paragraph.lines.size() != 1 || Math.abs(indent) > MAX_FIRST_LINE_INDENT) {
            return false;
        }
        if (indent < 0 && first.text().matches("")) {
            return false;
        }
        float columnWidth = textRight - Math.min(first.bounds().x(), next.bounds().x());
        boolean nearRightEdge = textRight - first.bounds().right() <= columnWidth * 0.15f;
        return nearRightEdge && !endsEarly(first, next, textRight);
    }

    /** Whether the gap to the next line is within a fixed limit or the usual spacing. */
    private static boolean isNextLine(Paragraph current, Paragraph next, float usualSpacing) {
        float gap = next.bounds().y() - current.bounds().bottom();
        float height = next.lineHeight();
        boolean withinFixedLimit = gap < Math.max(6f, height * 1.2f);
        boolean withinUsualSpacing = usualSpacing > 0f
                && (gap + height) / height <= usualSpacing * 1.15f;
        return gap >= -2 && (withinFixedLimit || withinUsualSpacing);
    }

    /** Whether the next line drops further below the last one than the paragraph's previous step. */
    private static boolean isLowerThanUsual(OpenParagraph paragraph, Paragraph next) {
        float pitch = paragraph.pitch;
        float nextPitch = baseline(next) - baseline(paragraph.last());

        return pitch > 0 && nextPitch > pitch + Math.max(1f, pitch * 0.1f);
    }

    /** A marked change of type size ends a paragraph. */
    private static boolean changesFontSize(Paragraph last, Paragraph next) {
        float larger = Math.max(next.fontSize(), last.fontSize());
        float smaller = Math.min(next.fontSize(), last.fontSize());
        return larger > smaller * 1.2f;
    }

    private static boolean startsWithBullet(String text) {
        return !text.isEmpty() && BULLETS.indexOf(text.charAt(0)) >= 0;
    }

    /** Bottom of the line's box, standing in for its baseline. */
    private static float baseline(Paragraph line) {
        return line.bounds().bottom();
    }

    /**
     * Lower quartile of the steps between lines at the same left edge, in
     * line heights, when it lies above 2.2 and at most 4; otherwise 0.
     */
    private float usualLineSpacing(List<Paragraph> lines) {
        List<Float> spacings = new ArrayList<>();

        for (int i = 0; i < lines.size(); i++) {
            Paragraph line = lines.get(i);
            for (int j = i - 1; j >= 0; j--) {
                Paragraph above = lines.get(j);
                if (Math.abs(above.bounds().x() - line.bounds().x()) < 18f
                        && above.bounds().y() < line.bounds().y()) {
                    spacings.add((line.bounds().y() - above.bounds().y()) / line.lineHeight());
                    break;
                }
            }
        }
        if (spacings.isEmpty()) {
            return 0;
        }
        Collections.sort(spacings);

        float lowerQuartile = spacings.get(spacings.size() / 4);

        return lowerQuartile - 1f > 1.2f && lowerQuartile <= 4f ? lowerQuartile : 0;
    }

    private static float fontSize(TextChunk chunk) {
        Map<Float, Integer> counts = new HashMap<>();
        for (TextElement element : chunk.getTextElements()) {
            counts.merge(element.getFontSize(), 1, Integer::sum);
        }
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(0f);
    }

    // -- headers / footers --------------------------------------

    private Set<Paragraph> repeatingMargins(DocumentLayout layout) {
        List<Paragraph> margins = marginParagraphs(layout);
        Map<String, Set<Integer>> occurrences = new HashMap<>();
        for (Paragraph p : margins) {
            occurrences.computeIfAbsent(PdfUtils.normalizeForMarginDetection(p.text()),
                    k -> new HashSet<>()).add(p.page());
        }
        int minimum = Math.max(2, (int) Math.ceil(layout.pages().size() * 0.3));
        return margins.stream()
                .filter(p -> occurrences.get(PdfUtils.normalizeForMarginDetection(p.text())).size() >= minimum)
                .collect(Collectors.toSet());
    }

    private List<Paragraph> marginParagraphs(DocumentLayout layout) {
        List<Paragraph> margins = new ArrayList<>();
        for (PageLayout page : layout.pages()) {
            for (Region region : page.regions()) {
                if (region instanceof Paragraph p && isInMargin(p, page)) {
                    margins.add(p);
                }
            }
        }
        return margins;
    }

    private boolean isInMargin(Paragraph p, PageLayout page) {
        float band = page.height() * HEADER_FOOTER_BAND;
        return p.bounds().y() < band || p.bounds().bottom() > page.height() - band;
    }

    private Box box(Rectangle rect) {
        return new Box(rect.getLeft(), rect.getTop(),
                (float) rect.getWidth(), (float) rect.getHeight());
    }

    private ParsedParagraph parsed(int page, String text, Integer tableId, Integer row, Integer column) {
        return ParsedParagraph.builder()
                .text(PdfUtils.clean(text))
                .headingTitle("")
                .pageNo(page)
                .tableId(tableId)
                .tableRowIndex(row)
                .tableCellIndex(column)
                .build();
    }
}
