/*
 * Streams the records of a binary Excel workbook through Apache POI's event model and rebuilds
 * them as rows of Cell objects for an ExcelAnalysisCallback. analyseExcelFile sets the callback
 * and file system, and process chains this listener behind the missing-record and format-tracking
 * listeners. processRecord then receives every record in file order: cell records append to
 * rowCells until the end-of-row marker sends the row out, and each worksheet start reports a
 * sheet-name header row. Counters are initialised only at construction, so each instance covers
 * one workbook.
 */
package com.calvitra.excel;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hssf.eventusermodel.EventWorkbookBuilder;
import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.MissingRecordAwareHSSFListener;
import org.apache.poi.hssf.eventusermodel.dummyrecord.LastCellOfRowDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingCellDummyRecord;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.RKRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.xml.sax.SAXException;

/**
 * Reads an Excel 97-2003 (.xls) file with the HSSF event model and passes
 * each sheet header and row to an {@link ExcelAnalysisCallback}.
 */
public class Excel03Analyser implements HSSFListener {

    /**
     * Target cell count per row for end-of-row padding; while it is 0, no padding happens.
     */
    private int minColumns;
    private POIFSFileSystem fs;

    /**
     * Last row and column seen on a real or dummy cell record. lastColumnNumber goes back to -1
     * whenever the row changes or a row ends.
     */
    private int lastRowNumber = -1;
    private int lastColumnNumber;

    /**
     * Should we output the formula, or the value it has?
     */
    private final boolean outputFormulaValues = true;

    /**
     * For parsing Formulas
     */
    private EventWorkbookBuilder.SheetRecordCollectingListener workbookBuildingListener;
    private HSSFWorkbook stubWorkbook;

    // Records we pick up as we process
    private SSTRecord sstRecord;

    private FormatTrackingHSSFListener formatListener;

    /**
     * Receives header rows, data rows, sheet names and final stats. It must be set before process
     * runs, because processRecord calls it directly.
     */
    private ExcelAnalysisCallback analyser;

    /**
     * Initialise the SheetIndex, this way it will be set to 0 on StartSheet
     */
    private int sheetIndex = -1;
    private String sheetName = "";

    /**
     * Sheet descriptors sorted by stream position, built at the first worksheet start because
     * every bound-sheet record comes before the sheets. Index sheetIndex gives the current sheet's
     * name.
     */
    private BoundSheetRecord[] orderedBSRs;
    private final ArrayList boundSheetRecords = new ArrayList();

    /**
     * currentRowIndex counts rows in the current sheet. totalRowIndex counts rows reported across
     * all sheets, including inserted blank rows. currentColumnIndex counts cells added to the
     * pending row.
     */
    private int currentRowIndex = 0;
    private int currentColumnIndex = -1;
    private int totalRowIndex = 0;

    // For handling formulas with string results
    private int nextRow;
    private int nextColumn;
    /**
     * Set when a formula's cached result is a string, so the next StringRecord is taken as the
     * text of the cell at nextRow/nextColumn.
     */
    private boolean outputNextStringRecord;

    /**
     * Cells of the row being built; cleared after each row is reported and at each new sheet.
     */
    private final ArrayList<Cell> rowCells;

    /**
     * One row count per sheet: sheets with 3 and 5 rows give [3, 5]. Each earlier sheet is added
     * at the next sheet's start, and the last one after processing ends.
     */
    private final ArrayList<Integer> worksheetSizes;

    /**
     * Column indexes gathered from hidden column-info ranges, used to flag cells as hidden.
     */
    Set<Integer> hiddenColumns = new HashSet<Integer>();

    /**
     * Together these decide what happens at a sheet start. headingsFound turns true at the first
     * non-empty sheet name, and sheetsProcessed is true once a row has been reported since the
     * last sheet start.
     */
    private boolean headingsFound = false;

    private boolean sheetsProcessed = false;

    /**
     * Creates a new XLS analyser
     */
    public Excel03Analyser() {
        rowCells = new ArrayList<Cell>();
        worksheetSizes = new ArrayList<Integer>();
    }

    /**
     * Analyses all worksheets in the specified .xls file.
     *
     * @throws IOException
     */
    public void analyseExcelFile(ExcelAnalysisCallback analyser, String sourceDocFileName) throws IOException, OpenXML4JException, ParserConfigurationException, SAXException {
        analyseExcelFile(analyser, sourceDocFileName, null);
    }

    public void analyseExcelFile(ExcelAnalysisCallback analyser, String sourceDocFileName, InputStream data) throws IOException, OpenXML4JException, ParserConfigurationException, SAXException {

        this.analyser = analyser;

        try {
            // A supplied stream takes precedence; otherwise the file is opened from
            // sourceDocFileName.
            fs = new POIFSFileSystem(data != null ? data : Files.newInputStream(Paths.get(sourceDocFileName)));

            process();

            // add final worksheet stats
            worksheetSizes.add(currentRowIndex);

            // Passes the total row count as a string, together with the per-sheet sizes.
            analyser.setDocStats(""+totalRowIndex, worksheetSizes);
        }
        catch(OfficeXmlFileException ose) {
            // not an .xls file, hand it over to the OpenXML analyser
            Excel07Analyser excelAnalyser = new Excel07Analyser();
            // Gets the same callback and file name; the stream argument is not passed on.
            excelAnalyser.analyseExcelFile(analyser, sourceDocFileName);
        }
    }

    /**
     * Initiates the processing of the XLS file
     */
    public void process() throws IOException {
        // The missing-record listener feeds this object and adds dummy records for absent cells
        // and row ends. The format listener sits in front of it so numbers and dates can be
        // formatted with the workbook's formats.
        MissingRecordAwareHSSFListener listener = new MissingRecordAwareHSSFListener(this);
        formatListener = new FormatTrackingHSSFListener(listener);

        HSSFEventFactory factory = new HSSFEventFactory();
        HSSFRequest request = new HSSFRequest();
        request.addListenerForAllRecords(formatListener);
        factory.processWorkbookEvents(request, fs);
    }

    /**
     * Main HSSFListener method, processes events and passes each
     * completed row to the analysis callback.
     */
    public void processRecord(Record biffRecord) {
        // Each record can yield at most one cell, a row/column pair plus text. thisStr stays null
        // for records that add no cell, such as notes and sheet-structure records.
        int thisRow = -1;
        int thisColumn = -1;
        String thisStr = null;

        switch (biffRecord.getSid()) {
            case BoundSheetRecord.sid:
                boundSheetRecords.add(biffRecord);
                break;
            case BOFRecord.sid:
                BOFRecord br = (BOFRecord) biffRecord;
                if (br.getType() == BOFRecord.TYPE_WORKSHEET) {
                    if (workbookBuildingListener != null && stubWorkbook == null) {
                        stubWorkbook = workbookBuildingListener.getStubHSSFWorkbook();
                    }

                    // Increment the sheet index
                    sheetIndex++;

                    // Get the sheet name
                    if (orderedBSRs == null) {
                        orderedBSRs = BoundSheetRecord.orderByBofPosition(boundSheetRecords);
                    }

                    // Hidden and very hidden sheets get a " [Hidden]" suffix, and the name also
                    // goes into the callback's sheet-name list.
                    sheetName = orderedBSRs[sheetIndex].getSheetname();
                    sheetName += (orderedBSRs[sheetIndex].isHidden() || orderedBSRs[sheetIndex].isVeryHidden())
                                    ? " [Hidden]" : "";
                    analyser.getSheetNames().add(sheetName);

                    // Trace for two sheets that both have rows: the first start sets
                    // headingsFound, its rows set sheetsProcessed, and the second start takes the
                    // third branch and only clears that flag. A blank one-cell row is sent only
                    // when headings were found and no row was reported since the last sheet start.
                    if(!headingsFound && !sheetsProcessed && !sheetName.trim().isEmpty())
                        headingsFound = true;
                    else if(!headingsFound && sheetsProcessed)
                        sheetsProcessed = false;
                    else if(headingsFound && sheetsProcessed)
                        sheetsProcessed = false;
                    else if(headingsFound && !sheetsProcessed) {
                        // add blank row to print cell section headers
                        Cell emptyCell = new Cell("");
                        ArrayList<Cell> emptyCellList = new ArrayList<>();
                        emptyCellList.add(emptyCell);
                        try {
                            analyser.analyseExcelRow(emptyCellList, 1, "", totalRowIndex + 1, sheetIndex);
                        } catch (JsonProcessingException e) {
                            throw new RuntimeException(e);
                        }
                        // The blank row uses up a total index, unlike the header row below.
                        totalRowIndex++;
                    }

                    // Report the sheet name header row
                    try {
                        // Sent with row number 0, no cells, the sheet name as text and
                        // totalRowIndex+1. totalRowIndex does not advance, so the header shares
                        // its total index with the next data row.
                        analyser.analyseExcelRow(new ArrayList<Cell>(), 0, sheetName, totalRowIndex+1, sheetIndex);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }

                    // Records the previous sheet's row count; nothing is recorded before the first
                    // sheet.
                    if (sheetIndex > 0) {
                        worksheetSizes.add(currentRowIndex);
                    }

                    // Reinitialise row and column counter for each new sheet
                    rowCells.clear();
                    hiddenColumns.clear();
                    currentRowIndex = 0;
                    currentColumnIndex = 0;
                }
                break;
            case SSTRecord.sid:
                sstRecord = (SSTRecord) biffRecord;
                break;
            case BlankRecord.sid:
                BlankRecord brec = (BlankRecord) biffRecord;
                thisRow = brec.getRow();
                thisColumn = brec.getColumn();
                thisStr = "";
                break;
            case BoolErrRecord.sid:
                BoolErrRecord berec = (BoolErrRecord) biffRecord;
                thisRow = berec.getRow();
                thisColumn = berec.getColumn();
                thisStr = "";
                break;
            case ColumnInfoRecord.sid:
                ColumnInfoRecord columnrec = (ColumnInfoRecord) biffRecord;
                // Expands the hidden range into single indexes; for example, first 2 and last 4
                // adds 2, 3 and 4.
                if(columnrec.getHidden()) {
                    int start = columnrec.getFirstColumn();
                    int end = columnrec.getLastColumn();
                    for (int col = start; col <= end; ++col){
                        hiddenColumns.add(col);
                    }
                }
                break;
            case FormulaRecord.sid:
                FormulaRecord frec = (FormulaRecord) biffRecord;
                thisRow = frec.getRow();
                thisColumn = frec.getColumn();
                // A NaN cached value is treated as a string result held in the following
                // StringRecord. The cell is emitted there, not here.
                if (Double.isNaN(frec.getValue())) {
                    // Formula result is a string
                    // This is stored in the next record
                    outputNextStringRecord = true;
                    nextRow = frec.getRow();
                    nextColumn = frec.getColumn();
                } else {
                    thisStr = formatListener.formatNumberDateCell(frec);
                }
                break;
            case StringRecord.sid:
                if (outputNextStringRecord) {
                    // String for formula
                    StringRecord srec = (StringRecord) biffRecord;
                    thisStr = srec.getString();
                    thisRow = nextRow;
                    thisColumn = nextColumn;
                    outputNextStringRecord = false;
                }
                break;
            case LabelRecord.sid:
                LabelRecord lrec = (LabelRecord) biffRecord;
                thisRow = lrec.getRow();
                thisColumn = lrec.getColumn();
                // Inline labels are wrapped in double quotes; shared-string labels below are not.
                thisStr = '"' + lrec.getValue() + '"';
                break;
            case LabelSSTRecord.sid:
                LabelSSTRecord lsrec = (LabelSSTRecord) biffRecord;
                thisRow = lsrec.getRow();
                thisColumn = lsrec.getColumn();
                if (sstRecord == null) {
                    thisStr = '"' + "(No SST Record, can't identify string)" + '"';
                } else {
                    // Looked up by index in the SST record captured earlier in the stream.
                    thisStr = sstRecord.getString(lsrec.getSSTIndex()).toString();
                }
                break;
            case NoteRecord.sid:
                NoteRecord nrec = (NoteRecord) biffRecord;
                thisRow = nrec.getRow();
                thisColumn = nrec.getColumn();
                break;
            case NumberRecord.sid:
                NumberRecord numrec = (NumberRecord) biffRecord;
                thisRow = numrec.getRow();
                thisColumn = numrec.getColumn();
                thisStr = formatListener.formatNumberDateCell(numrec);
                break;
            case RKRecord.sid:
                RKRecord rkrec = (RKRecord) biffRecord;
                thisRow = rkrec.getRow();
                thisColumn = rkrec.getColumn();
                thisStr = '"' + "(TODO)" + '"';
                break;
            default:
                break;
        }

        // Handle missing column
        if (thisRow != -1 && thisRow != lastRowNumber) {
            lastColumnNumber = -1;
        }

        // Handle missing cell
        if (biffRecord instanceof MissingCellDummyRecord) {
            MissingCellDummyRecord mc = (MissingCellDummyRecord) biffRecord;
            // Dummy record from the missing-record listener for a gap in the row; it becomes an
            // empty cell at that position.
            thisRow = mc.getRow();
            thisColumn = mc.getColumn();
            thisStr = "";
        }

        // If we got something to print out, do so
        if (thisStr != null) {
            if (currentColumnIndex < 0) {
                currentColumnIndex = 0;
            }

            // currentColumnIndex is only a running count of emitted cells. The sheet column
            // thisColumn decides the hidden flag below.
            currentColumnIndex++;

            // log hidden cell styles
            if(biffRecord instanceof ExtendedFormatRecord) {
                ExtendedFormatRecord fr = (ExtendedFormatRecord) biffRecord;
                if(fr.isHidden())
                {
                    System.out.println("cell is hidden: " + currentRowIndex + "$" + currentColumnIndex);
                }
            }

            rowCells.add(new Cell(thisStr, hiddenColumns.contains(thisColumn)));
        }

        // Only real positions are kept, so records without a cell leave the last row and column
        // unchanged.
        if (thisRow > -1) {
            lastRowNumber = thisRow;
        }
        if (thisColumn > -1) {
            lastColumnNumber = thisColumn;
        }

        // Handle end of row
        if (biffRecord instanceof LastCellOfRowDummyRecord) {
            // Pad out any missing columns if a minimum column count is defined
            LastCellOfRowDummyRecord lastcellofrowdummyrecord = (LastCellOfRowDummyRecord) biffRecord;
            thisRow = lastcellofrowdummyrecord.getRow();

            if (currentColumnIndex < 0) {
                currentColumnIndex = 0;
            }

            // If we've missed any cells since the last output
            if (minColumns > 0) {
                // Is the missing cell at the end of the row?
                if (lastColumnNumber == -1)
                {
                    lastColumnNumber = 0;
                }

                // Adds blank cells from the last column up to minColumns; for example, minColumns
                // 5 and lastColumnNumber 2 adds three. A lastColumnNumber of -1 is first treated
                // as 0.
                for (int i = lastColumnNumber; i < (minColumns); i++) {
                    currentColumnIndex++;
                    rowCells.add(new Cell(""));
                }
            }

            // Both counters advance before the call, so the workbook's first data row reports
            // total index 1.
            currentRowIndex++;
            totalRowIndex++;

            try {
                // The row number is the sheet's zero-based row plus one. A JsonProcessingException
                // from the callback is rethrown as an unchecked exception.
                analyser.analyseExcelRow(rowCells, thisRow+1, "", totalRowIndex, sheetIndex);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }

            // Reset column pointers back to empty values
            rowCells.clear();
            lastColumnNumber = -1;
            currentColumnIndex = 0;
            // Marks that this sheet reported a row, which suppresses the blank separator row at
            // the next sheet start.
            sheetsProcessed = true;
        }
    }
}
