/*
 * Reads an .xlsx package with SAX and feeds its rows, one at a time, to an ExcelAnalysisCallback.
 * analyseExcelFile opens the package and calls process(). process() first parses the workbook XML
 * with this same handler, which collects the names of hidden sheets. It then parses each worksheet
 * XML in turn and sends a title row before each sheet's rows. The SAX callbacks share the per-cell
 * buffer, the cell type and format, the row's Cell list and the row offsets. endElement turns each
 * finished cell and row into Cell lists and passes them to the callback with a workbook-wide row
 * index. Once all sheets are done, the per-sheet sizes and the total row count are reported
 * through setDocStats.
 */
package com.calvitra.excel;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All parsing state lives in instance fields that the SAX callbacks share, so an instance can
 * handle only one parse at a time.
 */
public class Excel07Analyser extends DefaultHandler {
    private StylesTable stylesTable;
    private ReadOnlySharedStringsTable sharedStringsTable;
    /**
     * Copied from minColumns in process(); rows are padded with blank cells up to this width only
     * when minColumns is positive.
     */
    private int minColumnCount;
    /**
     * Set when a v or is element opens; characters() buffers text only while it is set.
     */
    private boolean vIsOpen;
    private xssfDataType nextDataType;

    private short formatIndex;
    private String formatString;
    private DataFormatter formatter;
    private OPCPackage xlsxPackage;
    /**
     * analyseExcelFile sets this to -1, which turns off the row padding in endElement.
     */
    private int minColumns;
    private ExcelAnalysisCallback analyser;
    private PrintStream output = System.err;
    /**
     * Zero-based column of the cell being parsed, taken from the letters of its reference.
     */
    private int thisColumn = -1;
    /**
     * Zero-based column of the last cell added to rowCells in the current row, or -1 at the start
     * of a row; endElement uses it to pad gaps.
     */
    private int lastColumnNumber = -1;
    private StringBuilder value;
    /**
     * Value of the current row's r attribute; when a sheet ends it still holds that sheet's last
     * row number, which is used as the sheet's size.
     */
    private int currentRowIndex = 0;
    /**
     * Sum of the earlier sheets' last row numbers plus any extra blank rows; adding it to a sheet
     * row number gives the workbook-wide row index.
     */
    private int totalRowIndex = 0;
    private final ArrayList<Cell> rowCells;
    private final ArrayList<Integer> worksheetSizes;
    private final ArrayList<String> hiddenWorkSheets;
    // Empty rows are held until a row with content arrives, so trailing blank rows
    // in the sheet don't appear in the output. Consecutive empty rows are kept together as runs.
    private final List<int[]> emptyRowRunsAwaitingContent = new ArrayList<>(); // [firstIndex, lastIndex] pairs

    /**
     * Holds every zero-based column from min - 1 to max - 1 of each col element that has a hidden
     * attribute.
     */
    Set<Integer> hiddenColumns = new HashSet<>();
    private boolean headingsFound = false;
    /**
     * Set by emitRow; process() reads and clears it to tell whether the previous sheet sent any
     * data rows.
     */
    private boolean sheetsProcessed = false;
    /**
     * Set at the end of every row element and cleared before each sheet, including rows that end
     * up held back as empty.
     */
    private boolean sheetHadRows = false;
    int currentSheetIndex;

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) {

        if ("row".equals(name)) {
            // The r attribute is one-based, so r="5" gives currentRowIndex 5; a missing or
            // non-numeric value makes the parse throw.
            int rowIndex = Integer.valueOf(attributes.getValue("r"));
            if (rowIndex < 0 || rowIndex > SpreadsheetVersion.EXCEL2007.getMaxRows()) {
                throw new IllegalArgumentException("Row index out of range: " + rowIndex);
            }
            currentRowIndex = rowIndex;
        } else if ("col".equals(name) && attributes.getValue("hidden") != null) {
            // The min attribute is one-based, so min="3" records column index 2.
            int colIndex = Integer.valueOf(attributes.getValue("min")) -1;
            int lastColIndex = Integer.valueOf(attributes.getValue("max")) -1;
            for (int c = colIndex; c <= lastColIndex; c++) {
                hiddenColumns.add(c);
            }
        } else if ("is".equals(name) || "v".equals(name)) {
            // The buffer is cleared here so that text from the previous cell can't run into this
            // one.
            vIsOpen = true;
            // Clear contents cache
            value.setLength(0);
        } else if ("c".equals(name)) {
            String r = attributes.getValue("r");
            // The letters before the first digit name the column: for "AB12", firstDigit is 2 and
            // "AB" gives column 27. A reference with no digit leaves firstDigit at -1, and
            // substring then throws.
            int firstDigit = -1;
            for (int c = 0; c < r.length(); ++c) {
                if (Character.isDigit(r.charAt(c))) {
                    firstDigit = c;
                    break;
                }
            }
            thisColumn = nameToColumn(r.substring(0, firstDigit));
            if (thisColumn >= SpreadsheetVersion.EXCEL2007.getMaxColumns()) {
                throw new IllegalArgumentException("Column index out of range: " + r);
            }

            // Type and format are reset for each cell so that a previous cell's style doesn't
            // carry over. A cell with no t attribute is treated as a number.
            this.nextDataType = xssfDataType.NUMBER;
            this.formatIndex = -1;
            this.formatString = null;
            String cellType = attributes.getValue("t");
            String cellStyleStr = attributes.getValue("s");
            if ("b".equals(cellType)) {
                nextDataType = xssfDataType.BOOL;
            } else if ("e".equals(cellType)) {
                nextDataType = xssfDataType.ERROR;
            } else if ("inlineStr".equals(cellType)) {
                nextDataType = xssfDataType.INLINESTR;
            } else if ("s".equals(cellType)) {
                nextDataType = xssfDataType.SSTINDEX;
            } else if ("str".equals(cellType)) {
                nextDataType = xssfDataType.FORMULA;
            } else if (cellStyleStr != null) {
                int styleIndex = Integer.parseInt(cellStyleStr);
                XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
                this.formatIndex = style.getDataFormat();
                this.formatString = style.getDataFormatString();
                if (this.formatString == null) {
                    this.formatString = BuiltinFormats.getBuiltinFormat(this.formatIndex);
                }
            }
        }  else if("sheet".equals(name)){
            // Reached while the workbook XML is parsed; names of hidden and veryHidden sheets are
            // recorded so process() can mark their title rows.
            String hiddenState = attributes.getValue("state");
            if(hiddenState != null && (hiddenState.equals("hidden") || hiddenState.equalsIgnoreCase("veryHidden"))){
                hiddenWorkSheets.add(attributes.getValue("name"));
            }

        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {

        String thisStr = null;
        if ("v".equals(name) || "is".equals(name)) {
            switch (nextDataType) {
                case BOOL:
                    // A first character of '0' gives FALSE and anything else gives TRUE; an empty
                    // value makes charAt throw.
                    char first = value.charAt(0);
                    thisStr = first == '0' ? "FALSE" : "TRUE";
                    break;
                case ERROR:
                    thisStr = "\"ERROR:" + value.toString() + '"';
                    break;
                case FORMULA:
                    thisStr = value.toString();
                    break;
                case INLINESTR:
                    XSSFRichTextString rtsi = new XSSFRichTextString(value.toString());
                    thisStr = rtsi.toString();
                    break;
                case SSTINDEX:
                    String sstIndex = value.toString();
                    try {
                        // A non-numeric index is printed to output and leaves thisStr null, but a
                        // cell is still added for it.
                        int idx = Integer.parseInt(sstIndex);
                        RichTextString rtss = sharedStringsTable.getItemAt(idx);
                        thisStr = rtss.toString();
                    } catch (NumberFormatException ex) {
                        output.println("Failed to parse SST index '" + sstIndex +
                                "': " + ex);
                    }
                    break;
                case NUMBER:
                    String n = value.toString();
                    // A styled number is rendered through DataFormatter, so a raw 0.5 with format
                    // "0%" becomes "50%"; an unstyled number keeps its raw text.
                    if (this.formatString != null) {
                        thisStr = formatter.formatRawCellContents(Double.parseDouble(n), this.formatIndex, this.formatString);
                    } else {
                        thisStr = n;
                    }
                    break;
                default:
                    thisStr = "(TODO: Unexpected type: " + nextDataType + ")";
                    break;
            }

            // Pads skipped columns so that a cell's list position equals its column index. The
            // first cell in column C (2) adds blanks for i = -1 and 0, and a jump from B (1) to E
            // (4) adds two blanks.
            for (int i = lastColumnNumber; i < thisColumn - 1; i++) {

                rowCells.add(new Cell(""));
            }

            rowCells.add(new Cell(thisStr,hiddenColumns.contains(thisColumn)));
            if (thisColumn > -1) {
                lastColumnNumber = thisColumn;
            }
        } else if ("row".equals(name)) {
            // Only runs when minColumns is positive: it pads the row with blank cells up to
            // minColumnCount.
            if (minColumns > 0) {
                if (lastColumnNumber == -1) {
                    lastColumnNumber = 0;
                }
                for (int i = lastColumnNumber; i < minColumnCount; i++) {
                    rowCells.add(new Cell(""));
                }
            }
            try {
                // A row with no cell values is held back; it is sent only if a later row in the
                // same sheet has content.
                if (rowCells.isEmpty()) {
                    holdBackEmptyRow(currentRowIndex);
                } else {
                    emitHeldBackEmptyRows();
                    emitRow(rowCells, currentRowIndex);
                }
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            rowCells.clear();
            // Resetting to -1 makes the next row's gap padding start again from column A.
            lastColumnNumber = -1;
            sheetHadRows = true;
        }
    }

    /**
     * Consecutive empty rows are merged into one run: empty rows 3, 4 and 7 give runs [3,4] and
     * [7,7].
     */
    private void holdBackEmptyRow(int rowIndex) {
        int[] lastRun = emptyRowRunsAwaitingContent.isEmpty() ? null
                : emptyRowRunsAwaitingContent.get(emptyRowRunsAwaitingContent.size() - 1);
        if (lastRun != null && lastRun[1] == rowIndex - 1) {
            lastRun[1] = rowIndex; // extend the current run
        } else {
            emptyRowRunsAwaitingContent.add(new int[]{rowIndex, rowIndex});
        }
    }

    /**
     * Sends every held empty row in ascending order with an empty cell list, before the row that
     * has content.
     */
    private void emitHeldBackEmptyRows() throws JsonProcessingException {
        for (int[] run : emptyRowRunsAwaitingContent) {
            for (int rowIndex = run[0]; rowIndex <= run[1]; rowIndex++) {
                emitRow(new ArrayList<>(), rowIndex);
            }
        }
        emptyRowRunsAwaitingContent.clear();
    }

    private void emitRow(List<Cell> cells, int rowIndex) throws JsonProcessingException {
        // Data rows pass an empty sheet name, while the title rows in process() pass the sheet's
        // name. The global index adds totalRowIndex, so row 4 of a sheet after one ending at row
        // 10 gets 14.
        analyser.analyseExcelRow(cells, rowIndex, "", totalRowIndex + rowIndex, currentSheetIndex);
        sheetsProcessed = true;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (vIsOpen){
            value.append(ch, start, length);
        }
    }

    private int nameToColumn(String name) {
        // Reads the letters as bijective base 26: "A" gives 0, "Z" gives 25 and "AB" gives
        // (0+1)*26+1 = 27.
        int column = -1;
        for (int i = 0; i < name.length(); ++i) {
            int c = name.charAt(i);
            column = (column + 1) * 26 + c - 'A';
        }
        return column;
    }

    public Excel07Analyser() {
        rowCells = new ArrayList<>();
        worksheetSizes = new ArrayList<>();
        hiddenWorkSheets = new ArrayList<>();

    }

    public void analyseExcelFile(ExcelAnalysisCallback analyser, String sourceDocFileName) throws IOException, OpenXML4JException, ParserConfigurationException, SAXException {
        this.analyseExcelFile(analyser, sourceDocFileName, null);
    }

    public void analyseExcelFile(ExcelAnalysisCallback analyser, String sourceDocFileName, InputStream data) throws IOException, OpenXML4JException, ParserConfigurationException, SAXException {
        // Reads from the stream when one is given, and otherwise opens the named file read-only.
        xlsxPackage = data != null ? OPCPackage.open(data) : OPCPackage.open(sourceDocFileName, PackageAccess.READ);

        minColumns = -1;
        this.analyser = analyser;
        try {
            process();
        } finally {
            // revert closes the package without writing anything back.
            xlsxPackage.revert();
        }
        // The last sheet's size is added here, because the loop in process() records each sheet's
        // size only when the next sheet starts.
        this.worksheetSizes.add(currentRowIndex);
        analyser.setDocStats(totalRowIndex+currentRowIndex+"", this.worksheetSizes);
    }

    public void processSheet(InputStream sheetInputStream) throws IOException, ParserConfigurationException, SAXException {

        InputSource sheetSource = new InputSource(sheetInputStream);
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        // Rejects any XML that has a DOCTYPE declaration, so no DTD or external entity is
        // processed.
        saxFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        SAXParser saxParser = saxFactory.newSAXParser();
        XMLReader sheetParser = saxParser.getXMLReader();
        // Reset cell accumulator
        value = new StringBuilder();
        // Default to numeric type
        nextDataType = xssfDataType.NUMBER;
        formatter = new DataFormatter();
        sheetParser.setContentHandler(this);
        sheetParser.parse(sheetSource);
    }

    public void processWorkbook(InputStream bookInputStream) throws IOException, ParserConfigurationException,
            SAXException {

        InputSource bookSource = new InputSource(bookInputStream);
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        saxFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        SAXParser saxParser = saxFactory.newSAXParser();
        XMLReader bookParser = saxParser.getXMLReader();
        // This handler is reused, so only the sheet elements of the workbook XML have an effect:
        // they fill hiddenWorkSheets.
        bookParser.setContentHandler(this);
        bookParser.parse(bookSource);
    }

    public void process() throws IOException, OpenXML4JException, ParserConfigurationException, SAXException {
        // Get shared strings
        ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(
                this.xlsxPackage);
        XSSFReader xssfReader = new XSSFReader(this.xlsxPackage);
        StylesTable styles = xssfReader.getStylesTable();
        InputStream bookStream = xssfReader.getWorkbookData();

        try {
            // The workbook must be parsed before any sheet, so that hiddenWorkSheets is complete
            // when the title rows are named.
            processWorkbook(bookStream);
        } finally {
            bookStream.close();
        }

        XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader
                .getSheetsData();
        int index = 0;
        currentSheetIndex = index;
        this.stylesTable = styles;
        this.sharedStringsTable = strings;
        this.minColumnCount = this.minColumns;

        while (iter.hasNext()) {

            InputStream stream = iter.next();
            String sheetName = iter.getSheetName();
            // The callback's name list gets the plain name; only the title row carries the "
            // [Hidden]" suffix.
            analyser.getSheetNames().add(sheetName);
            sheetName = sheetName + (hiddenWorkSheets.contains(sheetName) ? " [Hidden]" : "");

                // From the second sheet on, the previous sheet's last row number is stored as its
                // size and added to the offset. If sheet one ends at row 10, sheet two's row 1
                // becomes global index 11.
                if(index > 0){
                    worksheetSizes.add(currentRowIndex);
                    totalRowIndex += currentRowIndex;
                    currentRowIndex = 0;
                }
                // On the first sheet with a non-blank name, headingsFound is set and no blank row
                // is sent. On later sheets, sheetsProcessed is cleared when the previous sheet
                // sent rows.
                if(! headingsFound && ! sheetsProcessed && ! sheetName.trim().isEmpty()){
                    // this is the headings only for all sheets so do nothing (including adding a blank row)
                    headingsFound = true;
                } else if(! headingsFound && sheetsProcessed){
                    // sheets have been processed but no heading found
                    // so reset sheetsProcessed and do nothing
                    sheetsProcessed = false;
                }
                else if(headingsFound && sheetsProcessed) {
                    // sheets have been processed and headings found, not first sheet,
                    // so reset sheetsProcessed and do nothing
                    sheetsProcessed = false;
                }
                else if(headingsFound && ! sheetsProcessed){
                    // no sheets have been processed and headings found,- first sheet but title found
                    // so add a blank row
                    Cell emptyCell = new Cell("");
                    // Reached when headings are found but the previous sheet sent no rows: a
                    // one-cell blank row goes out at sheet row 1. If that sheet had no row
                    // elements at all, totalRowIndex is also increased, so the title row that
                    // follows gets the next global index.
                    List<Cell> emptyCellList = new java.util.ArrayList<>();
                    emptyCellList.add(emptyCell);
                    analyser.analyseExcelRow(emptyCellList, 1, "", totalRowIndex+1,index);
                    if(!sheetHadRows) {
                        totalRowIndex++;
                    }
                }
                sheetHadRows = false;
                // The title row for each sheet has no cells and sheet row 0, and uses the next
                // global index after the offset.
                analyser.analyseExcelRow(new ArrayList<Cell>(),0, sheetName, totalRowIndex+1,index );
            rowCells.clear();
            hiddenColumns.clear();

            try {
                processSheet(stream);
            } finally {
                stream.close();
                // Empty rows still held at the end of a sheet are dropped, so trailing blank rows
                // are never sent.
                emptyRowRunsAwaitingContent.clear();
            }
            ++index;
            // update the global currentSheetIndex for methods not expecting to know what sheet they are processing (emitRow)
            currentSheetIndex = index;
        }

    }

}
