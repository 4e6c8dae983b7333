/*
 * Turns a .pptx deck into retrieval records in two phases: read loads every non-hidden slide into
 * immutable records (title, indented points, tables, speaker notes) and closes the package, then
 * the write methods emit overview lines listing slide numbers and titles, one card per slide, and
 * one record per non-empty table row. Text taken from the deck is marked authored, while labels,
 * separators and fallback titles are marked generated. Slide titles and tables are found by
 * separate recursive walks that both skip hidden shapes and descend into groups.
 */
package com.calvitra.retrieval.powerpoint;

import com.calvitra.retrieval.AuthoredText;
import com.calvitra.retrieval.EncryptedDocuments;
import com.calvitra.retrieval.MalformedDocumentConversionException;
import com.calvitra.retrieval.RecordLines;
import com.calvitra.retrieval.RecordOrigin;
import com.calvitra.retrieval.RecordSink;
import com.calvitra.retrieval.RetrievalConverter;
import com.calvitra.retrieval.RetrievalLines;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFNotes;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTNonVisualDrawingProps;

public final class SlideCardConverter implements RetrievalConverter {
    /**
     * Serves both as the fallback slide title and as the marker compared against in authoredTitle
     * and deckTitle, so a slide whose real title is literally "Untitled" is treated like one with
     * no title.
     */
    private static final String UNTITLED = "Untitled";
    /**
     * Selects cNvPr elements that are grandchildren of the shape's XML, such as nvSpPr/cNvPr or
     * nvGrpSpPr/cNvPr, with p bound to the PresentationML namespace.
     */
    private static final String NON_VISUAL_PROPS_PATH =
        "declare namespace p='http://schemas.openxmlformats.org/presentationml/2006/main' "
            + "./*/p:cNvPr";
    private static final Set<Placeholder> TITLE_PLACEHOLDERS = EnumSet.of(
        Placeholder.TITLE,
        Placeholder.CENTERED_TITLE
    );
    /**
     * Titles are excluded from points because they are stored separately; date, footer and
     * slide-number placeholders are left out of the points entirely.
     */
    private static final Set<Placeholder> SKIPPED_PLACEHOLDERS = EnumSet.of(
        Placeholder.TITLE,
        Placeholder.CENTERED_TITLE,
        Placeholder.DATETIME,
        Placeholder.FOOTER,
        Placeholder.SLIDE_NUMBER
    );

    @Override
    public void convertRecords(File source, String fileName, RecordSink sink) throws IOException {
        DeckContent deck = read(source, fileName);
        // The count passed here includes hidden slides, while the listing covers only visible
        // ones.
        writeOverview(deck.title(), deck.totalSlides(), deck.visible(), sink);

        String label = deckLabel(deck.title().text());
        for (SlideContent slide : deck.visible()) {
            writeSlide(label, slide, sink);
        }
    }

    private static DeckContent read(File source, String fileName) throws IOException {
        // Runs before the package is opened, so this check sees the file first.
        EncryptedDocuments.rejectEncryptedOoxml(source, fileName);

        try (
            OPCPackage pkg = OPCPackage.open(source, PackageAccess.READ);
            XMLSlideShow show = new XMLSlideShow(pkg)
        ) {
            List<XSLFSlide> slides = show.getSlides();
            List<SlideContent> visible = new ArrayList<>();
            // Numbers come from the position in the full list, so hidden slides leave gaps: with
            // three slides and the second hidden, the visible ones are numbered 1 and 3.
            for (int i = 0; i < slides.size(); i++) {
                if (!isHidden(slides.get(i))) {
                    visible.add(readSlide(slides.get(i), i + 1));
                }
            }
            return new DeckContent(deckTitle(visible, fileName), slides.size(), visible);
        } catch (InvalidFormatException | RuntimeException e) {
            throw new MalformedDocumentConversionException(
                "Not a readable PowerPoint deck: " + fileName,
                e
            );
        }
    }

    private static SlideContent readSlide(XSLFSlide slide, int number) {
        List<AuthoredText> points = new ArrayList<>();
        List<SlideTable> tables = new ArrayList<>();
        // Fills both lists in shape order, recursing into groups.
        collect(slide.getShapes(), points, tables);

        return new SlideContent(number, title(slide.getShapes()), points, tables, notes(slide));
    }

    private static void collect(
        List<XSLFShape> shapes,
        List<AuthoredText> points,
        List<SlideTable> tables
    ) {
        for (XSLFShape shape : shapes) {
            if (isHiddenShape(shape)) {
                continue;
            }
            // Groups are tested first so their children are walked; a plain text shape has a null
            // placeholder, which EnumSet.contains reports as absent, so its text is kept as
            // points.
            if (shape instanceof XSLFGroupShape group) {
                collect(group.getShapes(), points, tables);
            } else if (shape instanceof XSLFTable table) {
                tables.add(table(table));
            } else if (
                shape instanceof XSLFTextShape text
                    && !SKIPPED_PLACEHOLDERS.contains(text.getPlaceholder())
            ) {
                addPoints(text, points);
            }
        }
    }

    private static void addPoints(XSLFTextShape text, List<AuthoredText> points) {
        for (XSLFTextParagraph paragraph : text.getTextParagraphs()) {
            String value = paragraph.getText().trim();
            if (!value.isEmpty()) {
                // Negative indent levels are clamped to 0; level 2 with text "Item" becomes "> >
                // Item".
                int level = Math.max(0, paragraph.getIndentLevel());
                points.add(AuthoredText.generated("> ".repeat(level))
                    .append(AuthoredText.authored(value)));
            }
        }
    }

    /**
     * A shape counts as hidden when its non-visual drawing properties carry an explicit
     * {@code hidden} flag set to true.
     */
    private static boolean isHiddenShape(XSLFShape shape) {
        // Returns true if any matched properties element has hidden explicitly set to true; an
        // unset flag counts as visible.
        for (XmlObject props : shape.getXmlObject().selectPath(NON_VISUAL_PROPS_PATH)) {
            if (
                props instanceof CTNonVisualDrawingProps nonVisual
                    && nonVisual.isSetHidden()
                    && nonVisual.getHidden()
            ) {
                return true;
            }
        }
        return false;
    }

    private static SlideTable table(XSLFTable table) {
        List<XSLFTableRow> rows = table.getRows();
        // With no header row to spare, a lone row becomes data with empty headers, so its cells
        // are labelled "Column n"; zero rows yields an empty table.
        if (rows.size() <= 1) {
            List<List<String>> single = rows.isEmpty() ? List.of() : List.of(texts(rows.get(0)));
            return new SlideTable(List.of(), single);
        }
        List<String> headers = texts(rows.get(0));
        List<List<String>> data = new ArrayList<>();
        for (int r = 1; r < rows.size(); r++) {
            data.add(texts(rows.get(r)));
        }
        return new SlideTable(headers, data);
    }

    private static List<String> texts(XSLFTableRow row) {
        // Empty cells stay as "" so column positions keep lining up with the headers.
        return row.getCells().stream()
            .map(XSLFTextShape::getText)
            .map(String::trim)
            .toList();
    }

    private static SlideTitle title(List<XSLFShape> shapes) {
        String authored = authoredTitle(shapes);
        return authored == null ? new SlideTitle(UNTITLED, true) : new SlideTitle(authored, false);
    }

    /**
     * Returns the first non-empty title placeholder text among the non-hidden shapes, searching
     * groups recursively; {@code null} when there is none.
     */
    private static String authoredTitle(List<XSLFShape> shapes) {
        // authoredTitle only returns null or non-empty trimmed text, so this is set only when a
        // group's title is literally "Untitled"; that value is kept but loses to any later real
        // title.
        String untitled = null;
        for (XSLFShape shape : shapes) {
            if (isHiddenShape(shape)) {
                continue;
            }
            if (shape instanceof XSLFGroupShape group) {
                String nested = authoredTitle(group.getShapes());
                if (nested != null && !UNTITLED.equals(nested)) {
                    return nested;
                }
                untitled = nested == null ? untitled : nested;
            } else if (
                shape instanceof XSLFTextShape text
                    && TITLE_PLACEHOLDERS.contains(text.getPlaceholder())
            ) {
                // An empty title placeholder is skipped so the search carries on to later shapes.
                String value = text.getText().trim();
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        return untitled;
    }

    private static String notes(XSLFSlide slide) {
        XSLFNotes notes = slide.getNotes();
        if (notes == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (XSLFShape shape : notes.getShapes()) {
            // Only body placeholders count; their texts are joined with spaces, e.g. "A" and "B"
            // give "A B " before the final trim.
            if (shape instanceof XSLFTextShape body && body.getPlaceholder() == Placeholder.BODY) {
                text.append(body.getText().trim()).append(' ');
            }
        }
        String value = text.toString().trim();
        // Null means the card gets no Notes field.
        return value.isEmpty() ? null : value;
    }

    /** Distinguishes the common unmarked deck from an explicit presenter-hidden slide. */
    private static boolean isHidden(XSLFSlide slide) {
        // A slide without the show attribute is visible; only an explicit false hides it.
        return slide.getXmlObject().isSetShow() && !slide.getXmlObject().getShow();
    }

    /** Uses the first visible slide's title, falling back to the file's base name. */
    private static AuthoredText deckTitle(List<SlideContent> visible, String fileName) {
        // An empty deck or an untitled first slide falls back to the file's base name, e.g. "Q3
        // Plan.pptx" gives a generated "Q3 Plan".
        String first = visible.isEmpty() ? UNTITLED : visible.get(0).title().text();
        return UNTITLED.equals(first)
            ? AuthoredText.generated(FilenameUtils.getBaseName(fileName))
            : AuthoredText.authored(first);
    }

    /** Keeps the text after the last colon as a short label for per-slide locators. */
    private static String deckLabel(String deckTitle) {
        // With no colon, lastIndexOf returns -1 and the whole title is kept; "Acme: Q3 Review"
        // gives "Q3 Review", and a title ending in a colon falls back to the whole trimmed title.
        String label = deckTitle.substring(deckTitle.lastIndexOf(':') + 1).trim();
        if (label.isEmpty()) {
            label = deckTitle.trim();
        }
        return RetrievalLines.truncate(label, 40);
    }

    /**
     * Caps the deck title and each slide title within the overview lines.
     */
    private static final int MAX_OVERVIEW_TITLE_CHARS = 200;

    private static void writeOverview(
        AuthoredText deckTitle,
        int total,
        List<SlideContent> visible,
        RecordSink sink
    ) throws IOException {
        AuthoredText cappedDeckTitle = RetrievalLines.truncate(
            deckTitle,
            MAX_OVERVIEW_TITLE_CHARS
        );

        AuthoredText line = AuthoredText.generated("Deck: ")
            .append(cappedDeckTitle)
            .append(" (" + total + " slides): ");
        // Marks whether the current line contains any fallback title; it is reset whenever a line
        // is emitted.
        boolean placeholder = false;
        for (SlideContent slide : visible) {
            AuthoredText item = AuthoredText.generated(slide.number() + " ")
                .append(RetrievalLines.truncate(
                    slide.title().rendered(),
                    MAX_OVERVIEW_TITLE_CHARS
                ))
                .append("; ");
            // Checked before appending, so a line holding 1150 characters facing a 60-character
            // item is flushed and the item starts a continuation line.
            if (line.length() + item.length() > 1200) {
                RecordOrigin.deckOverview(placeholder).emit(line, sink);
                line = AuthoredText.generated("Deck contents (continued): ");
                placeholder = false;
            }
            line = line.append(item);
            placeholder |= slide.title().placeholder();
        }
        // The last line is always emitted, so a deck with no visible slides still yields a
        // header-only overview.
        RecordOrigin.deckOverview(placeholder).emit(line, sink);
    }

    /**
     * Emits one card with the slide title, points and notes, then one record per table row.
     */
    private static void writeSlide(String label, SlideContent slide, RecordSink sink)
        throws IOException {
        // For example "[Q3 Review s4]", shared by the card and its table-row records.
        String locator = "[" + label + " s" + slide.number() + "]";
        RecordOrigin origin = RecordOrigin.slideCard(
            slide.number(),
            slide.title().placeholder()
        );
        // The same head field opens the card and every table-row record, and is also passed to
        // emit on its own.
        RecordLines.Field head = new RecordLines.Field(
            AuthoredText.generated("Slide " + slide.number()),
            slide.title().rendered()
        );
        List<RecordLines.Field> card = new ArrayList<>(List.of(head));
        // Points and notes fields are omitted when there is nothing to show.
        if (!slide.points().isEmpty()) {
            card.add(new RecordLines.Field(
                AuthoredText.generated("Points"),
                AuthoredText.join(slide.points(), "; ")
            ));
        }
        if (slide.notes() != null) {
            card.add(new RecordLines.Field("Notes", slide.notes()));
        }

        RecordLines.emit(origin, locator, card, head, sink);

        for (SlideTable table : slide.tables()) {
            writeTableRows(origin, locator, head, table, sink);
        }
    }

    /** Emits a record for each table row that has at least one non-empty cell. */
    private static void writeTableRows(
        RecordOrigin origin,
        String locator,
        RecordLines.Field head,
        SlideTable table,
        RecordSink sink
    ) throws IOException {
        for (List<String> row : table.rows()) {
            List<RecordLines.Field> fields = new ArrayList<>(List.of(head));
            // Empty cells are skipped, but c keeps the original column index so headers still
            // match.
            for (int c = 0; c < row.size(); c++) {
                if (!row.get(c).isEmpty()) {
                    fields.add(new RecordLines.Field(
                        headerFor(table, c),
                        AuthoredText.authored(row.get(c))
                    ));
                }
            }
            // A row with only the head field had no non-empty cells and produces no record.
            if (fields.size() > 1) {
                RecordLines.emit(origin, locator, fields, head, sink);
            }
        }
    }

    private static AuthoredText headerFor(SlideTable table, int column) {
        List<String> headers = table.headers();
        // A missing or empty header becomes a 1-based label, e.g. column 0 of a headerless table
        // gives "Column 1".
        return column < headers.size() && !headers.get(column).isEmpty()
            ? AuthoredText.authored(headers.get(column))
            : AuthoredText.generated("Column " + (column + 1));
    }

    /**
     * number is the slide's position in the full deck, hidden slides included; notes is null when
     * absent.
     */
    private record SlideContent(
        int number,
        SlideTitle title,
        List<AuthoredText> points,
        List<SlideTable> tables,
        String notes
    ) {}

    /**
     * headers is empty when the source table had at most one row.
     */
    private record SlideTable(List<String> headers, List<List<String>> rows) {}

    private record DeckContent(
        AuthoredText title,
        int totalSlides,
        List<SlideContent> visible
    ) {}

    /**
     * placeholder is true when text is the fallback, which rendered then marks as generated.
     */
    private record SlideTitle(String text, boolean placeholder) {
        private AuthoredText rendered() {
            return placeholder ? AuthoredText.generated(text) : AuthoredText.authored(text);
        }
    }
}
