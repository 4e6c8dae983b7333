/*
 * Streams an XLSX package into the emitter's sheet and row callbacks without building the full
 * workbook model. The workbook part is read first to learn the hidden sheet names and the date
 * system, then shared strings and styles are loaded once for all sheets. Each visible sheet's XML
 * is parsed twice. A SheetLayout pass collects merges, hidden rows and columns, autofilter state
 * and rows with data, and the sheet's table parts add table ranges and filtered table areas to
 * that same layout. A second, streaming pass feeds cells to a RowCollector, which checks the
 * layout. IOExceptions raised inside parser callbacks travel out as UncheckedIOException and are
 * unwrapped in read.
 */
package com.calvitra.retrieval.excel;

import com.calvitra.retrieval.MalformedDocumentConversionException;
import com.calvitra.retrieval.RetrievalConversionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.xmlbeans.XmlException;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.StyleSheetDocument;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Streams one XLSX workbook through POI events into normalized sheet records. */
final class XlsxStreamingReader {

    private static final String NOT_READABLE = "Not a readable Excel workbook: ";
    private static final String REF_ATTRIBUTE = "ref";
    private static final String HIDDEN_ATTRIBUTE = "hidden";

    void read(File workbookFile, ExcelRecordEmitter emitter) throws IOException {
        // Opened for reading only; the try-with-resources closes the package on every path,
        // including the converted failures below.
        try (OPCPackage pkg = OPCPackage.open(workbookFile, PackageAccess.READ)) {
            XSSFReader reader = new XSSFReader(pkg);
            // Hidden sheet names and the 1904 flag must be known before any sheet is visited.
            WorkbookSettings settings = readWorkbookSettings(reader);
            ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg, false);
            // Passing getStylesTable as a loader lets readStyles tell a schema-rejected styles
            // part apart from other read failures.
            StylesTable styles = readStyles(pkg, reader::getStylesTable, workbookFile.getName());
            DataFormatter formatter = new WorkbookDateFormatter(settings.date1904());

            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator)
                    reader.getSheetsData();
            while (sheets.hasNext()) {
                // Only the part is used, so the stream returned by next is closed at once.
                // getSheetName and getSheetPart describe the sheet last returned by next, so they
                // must be called after it.
                sheets.next().close();
                String sheetName = sheets.getSheetName();
                // Sheets are matched by name against the set collected from the workbook part.
                if (settings.hiddenSheets().contains(sheetName)) {
                    continue;
                }
                PackagePart sheetPart = sheets.getSheetPart();
                // Order matters: readTables adds filtered table ranges into this layout, so it
                // must run after readLayout and before the streaming parse that asks isRowHidden.
                SheetLayout layout = readLayout(sheetPart);
                List<ExcelTableRange> tables = readTables(sheetPart, layout);
                ExcelMerges merges = ExcelMerges.overDataRows(layout.merges, layout.rowsWithData);
                ExcelEmissionFailure.emit(() -> emitter.startSheet(sheetName, tables, merges));
                // The final false asks the handler for cached formula results rather than formula
                // text.
                parse(sheetPart, new XSSFSheetXMLHandler(styles, strings,
                        new RowCollector(emitter, layout), formatter, false));
                ExcelEmissionFailure.emit(emitter::endSheet);
            }
        } catch (UncheckedIOException failure) {
            // Unwraps the IOException that RowCollector had to wrap, so callers see the emitter's
            // original failure.
            throw failure.getCause();
        } catch (OpenXML4JException | SAXException malformed) {
            throw new MalformedDocumentConversionException(NOT_READABLE + workbookFile.getName(), malformed);
        } catch (ParserConfigurationException infraFailure) {
            // A parser setup failure is not caused by the file, so it is reported as a general
            // conversion failure rather than a malformed document.
            throw new RetrievalConversionException(NOT_READABLE + workbookFile.getName(), infraFailure);
        }
    }

    /**
     * Loads the workbook styles. When loading fails and the styles part is rejected by the schema,
     * a malformed-document failure is thrown with the original failure suppressed; otherwise the
     * original {@link IOException} is rethrown.
     */
    static StylesTable readStyles(OPCPackage pkg, StylesLoader loader, String fileName)
            throws IOException, OpenXML4JException {
        try {
            return loader.load();
        } catch (IOException stylesFailure) {
            Optional<XmlException> rejection = styleSheetRejection(pkg, stylesFailure);
            if (rejection.isEmpty()) {
                throw stylesFailure;
            }
            MalformedDocumentConversionException malformed =
                    new MalformedDocumentConversionException(NOT_READABLE + fileName, rejection.get());
            malformed.addSuppressed(stylesFailure);
            throw malformed;
        }
    }

    /**
     * Re-reads the first styles part with the XMLBeans schema parser. Only an XmlException counts
     * as a rejection. No styles part, a successful parse, or a failure to re-read all return
     * empty, so the caller rethrows the original failure.
     */
    private static Optional<XmlException> styleSheetRejection(OPCPackage pkg, IOException stylesFailure) {
        try {
            List<PackagePart> styleParts = pkg.getPartsByContentType(XSSFRelation.STYLES.getContentType());
            if (styleParts.isEmpty()) {
                return Optional.empty();
            }
            try (InputStream styles = styleParts.get(0).getInputStream()) {
                // Parsed only to check whether the styles part is rejected; the result is discarded.
                StyleSheetDocument.Factory.parse(styles, POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
            }
            return Optional.empty();
        } catch (XmlException rejection) {
            return Optional.of(rejection);
        } catch (IOException | RuntimeException rereadFailure) {
            // The re-read failure is attached to the original so it is not lost when that original
            // is rethrown.
            stylesFailure.addSuppressed(rereadFailure);
            return Optional.empty();
        }
    }

    @FunctionalInterface
    interface StylesLoader {
        StylesTable load() throws IOException, OpenXML4JException;
    }

    private record WorkbookSettings(Set<String> hiddenSheets, boolean date1904) {
    }

    private static WorkbookSettings readWorkbookSettings(XSSFReader reader)
            throws IOException, OpenXML4JException, SAXException, ParserConfigurationException {
        Set<String> hidden = new HashSet<>();
        // A one-element array, because the anonymous handler cannot assign a local variable.
        boolean[] date1904 = {false};
        try (InputStream workbook = reader.getWorkbookData()) {
            parse(workbook, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    String state = atts.getValue("state");
                    if ("sheet".equals(localName)
                            && ("hidden".equals(state) || "veryHidden".equals(state))) {
                        hidden.add(atts.getValue("name"));
                    } else if ("workbookPr".equals(localName)) {
                        // The last workbookPr element decides the flag, and a missing attribute
                        // means false.
                        date1904[0] = isTrue(atts.getValue("date1904"));
                    }
                }
            });
        }
        return new WorkbookSettings(hidden, date1904[0]);
    }

    private static boolean isTrue(String value) {
        // Accepts both XML boolean spellings for true; null, "0", "false" and anything else mean
        // false.
        return "1".equals(value) || "true".equals(value);
    }

    private static SheetLayout readLayout(PackagePart sheetPart)
            throws IOException, SAXException, ParserConfigurationException {
        SheetLayout layout = new SheetLayout();
        parse(sheetPart, layout);
        return layout;
    }

    private static List<ExcelTableRange> readTables(PackagePart sheetPart, SheetLayout layout)
            throws IOException, OpenXML4JException, SAXException, ParserConfigurationException {
        List<ExcelTableRange> tables = new ArrayList<>();
        for (PackageRelationship relationship :
                sheetPart.getRelationshipsByType(XSSFRelation.TABLE.getRelation())) {
            // Each table part related to the sheet is parsed with the same layout, so one sheet
            // can contribute several table ranges and filtered areas.
            parse(sheetPart.getRelatedPart(relationship), new TableHandler(tables, layout));
        }
        return tables;
    }

    private static void parse(PackagePart part, ContentHandler handler)
            throws IOException, SAXException, ParserConfigurationException {
        try (InputStream in = part.getInputStream()) {
            parse(in, handler);
        }
    }

    private static void parse(InputStream in, ContentHandler handler)
            throws IOException, SAXException, ParserConfigurationException {
        XMLReader xml = XMLHelper.newXMLReader();
        xml.setContentHandler(handler);
        try {
            xml.parse(new InputSource(in));
        } catch (IllegalArgumentException | IndexOutOfBoundsException malformed) {
            // Runtime failures while parsing are rethrown as SAXException so that the
            // caller reports them as a malformed document.
            throw new SAXException("Malformed spreadsheet XML", malformed);
        }
    }

    /**
     * SAX handler for the first pass over a sheet's XML. It records merged ranges, rows and column
     * spans hidden outside outlines, whether the sheet has its own autofilter, and which 0-based
     * rows contain non-blank values. Table parts later add filteredTables.
     */
    private static final class SheetLayout extends DefaultHandler {
        private final List<CellRangeAddress> merges = new ArrayList<>();
        private final Set<Integer> hiddenRows = new HashSet<>();
        private final List<int[]> hiddenColumns = new ArrayList<>();
        private final List<CellRangeAddress> filteredTables = new ArrayList<>();
        private final BitSet rowsWithData = new BitSet();
        private boolean autoFilter;

        /**
         * Starts at -1 so text seen before the first row element never marks a row.
         */
        private int currentRow = -1;
        private boolean inCellValue;
        /** Whether the current cell sits in a column hidden outside an outline, whose text is not kept. */
        private boolean inHiddenColumn;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            switch (localName) {
                case "mergeCell" -> addMerge(atts.getValue(REF_ATTRIBUTE));
                case "row" -> startRow(atts);
                // Both v (a cell value) and t (inline string text) count as cell content.
                case "c" -> inHiddenColumn = atts.getValue("r") != null
                        && isColumnHidden(new CellReference(atts.getValue("r")).getCol());
                case "v", "t" -> inCellValue = true;
                case "col" -> addHiddenColumns(atts);
                case "autoFilter" -> autoFilter = true;
                default -> super.startElement(uri, localName, qName, atts);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("v".equals(localName) || "t".equals(localName)) {
                inCellValue = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Once a row is marked, its later text chunks are skipped without building strings.
            // Any non-blank chunk is enough, even if the parser splits the text.
            if (inCellValue && !inHiddenColumn && currentRow >= 0 && !rowsWithData.get(currentRow)
                    && !new String(ch, start, length).isBlank()) {
                rowsWithData.set(currentRow);
            }
        }

        private void addMerge(String ref) {
            if (ref != null) {
                merges.add(CellRangeAddress.valueOf(ref));
            }
        }

        private void startRow(Attributes atts) {
            String ref = atts.getValue("r");
            // The r attribute is 1-based. For example, r="5" gives row 4, and a row without r
            // follows the previous one, so a first row without r gets 0.
            currentRow = ref == null ? currentRow + 1 : Integer.parseInt(ref) - 1;
            if (isHiddenOutsideOutline(atts)) {
                hiddenRows.add(currentRow);
            }
        }

        private void addHiddenColumns(Attributes atts) {
            String min = atts.getValue("min");
            String max = atts.getValue("max");
            if (min != null && max != null && isHiddenOutsideOutline(atts)) {
                // min and max are 1-based inclusive, so min="2" max="4" is stored as the 0-based
                // pair {1, 3}.
                hiddenColumns.add(new int[] {Integer.parseInt(min) - 1, Integer.parseInt(max) - 1});
            }
        }

        private static boolean isHiddenOutsideOutline(Attributes atts) {
            String level = atts.getValue("outlineLevel");
            // A hidden row or column with outlineLevel="1" is part of a collapsed group and is not
            // counted; outline level 0 or a missing level counts.
            boolean inOutline = level != null && Integer.parseInt(level) > 0;
            return isTrue(atts.getValue(HIDDEN_ATTRIBUTE)) && !inOutline;
        }

        private boolean isRowHidden(int rowIndex) {
            // Any sheet-level autofilter turns off hidden-row reporting for the whole sheet. A row
            // inside a table whose part has an autoFilter is also treated as visible.
            return !autoFilter && hiddenRows.contains(rowIndex)
                    && filteredTables.stream().noneMatch(range ->
                            rowIndex >= range.getFirstRow() && rowIndex <= range.getLastRow());
        }

        private boolean isColumnHidden(int column) {
            // Linear scan over the stored inclusive spans; overlapping spans are harmless.
            return hiddenColumns.stream().anyMatch(range -> column >= range[0] && column <= range[1]);
        }
    }

    /**
     * Reads one table part, adds its range, and, when that table has an autoFilter, marks its
     * range as filtered in the sheet layout.
     */
    private static final class TableHandler extends DefaultHandler {
        private final List<ExcelTableRange> tables;
        private final SheetLayout layout;

        private CellRangeAddress range;

        private TableHandler(List<ExcelTableRange> tables, SheetLayout layout) {
            this.tables = tables;
            this.layout = layout;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Tables without a ref attribute are ignored, and their autoFilter is then ignored too
            // because range stays unset.
            if ("table".equals(localName) && atts.getValue(REF_ATTRIBUTE) != null) {
                String name = atts.getValue("displayName") != null
                        ? atts.getValue("displayName") : atts.getValue("name");
                range = CellRangeAddress.valueOf(atts.getValue(REF_ATTRIBUTE));
                // displayName is preferred over name. A missing headerRowCount, or any value other
                // than "0", means the table has a header row.
                tables.add(new ExcelTableRange(name, range, !"0".equals(atts.getValue("headerRowCount"))));
            } else if ("autoFilter".equals(localName) && range != null) {
                // Relies on the table element coming before its autoFilter child, so range refers
                // to the enclosing table.
                layout.filteredTables.add(range);
            }
        }
    }

    /**
     * Receives the second, streaming pass: collects one row's kept cells and hands the finished
     * row to the emitter, using the layout from the first pass.
     */
    private static final class RowCollector implements XSSFSheetXMLHandler.SheetContentsHandler {
        private final ExcelRecordEmitter emitter;
        private final SheetLayout layout;

        private SortedMap<Integer, String> cells = new TreeMap<>();
        private int nextColumn;

        private RowCollector(ExcelRecordEmitter emitter, SheetLayout layout) {
            this.emitter = emitter;
            this.layout = layout;
        }

        @Override
        public void startRow(int rowNum) {
            // A fresh map per row, since ExcelRow keeps the map it is given.
            cells = new TreeMap<>();
            nextColumn = 0;
        }

        @Override
        public void endRow(int rowNum) {
            ExcelRow row = new ExcelRow(rowNum, cells);
            try {
                // As in the legacy reader, blank hidden rows go through row, and hiddenRow only
                // gets rows with content.
                if (layout.isRowHidden(rowNum) && !row.isBlank()) {
                    ExcelEmissionFailure.emit(() -> emitter.hiddenRow(row));
                } else {
                    ExcelEmissionFailure.emit(() -> emitter.row(row));
                }
            } catch (IOException e) {
                // The callback interface cannot throw checked exceptions, so read unwraps this
                // again.
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void cell(String cellReference, String formattedValue, XSSFComment comment) {
            // A cell without a reference is placed right after the previous one. For example,
            // after a cell in column C (index 2), a reference-less cell lands in column 3.
            int column = cellReference == null ? nextColumn
                    : new CellReference(cellReference).getCol();
            nextColumn = column + 1;
            // nextColumn advances even for dropped cells, so later reference-less cells keep their
            // positions. Blank values and hidden columns are left out, and kept values are
            // trimmed.
            if (formattedValue != null && !formattedValue.isBlank() && !layout.isColumnHidden(column)) {
                cells.put(column, formattedValue.trim());
            }
        }
    }
}
