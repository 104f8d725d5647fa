package com.wellenex.datahelper.excel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.poi.hssf.record.DimensionsRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A basic Excel file reader which can handle the column issue providing capabilities to try and handle
 * irregular column counts.
 */
public abstract class AbstractSimpleExcelFileReader extends AbstractExcelFileReader {

    /**
     * Shows how the maximum number of columns for the file should be determined.
     */
    public enum ColumnHandling {
        /**
         * Use the columns found in each row.
         */
        FOUND,
        /**
         * Use the number of columns for the header row.
         */
        HEADER,
        /**
         * Use the columns specified by the client.
         */
        DEFINED,
        /**
         * Use the maximum number of columns in a row in the file (slowest method).
         */
        MAXIMUM
    }
    /**
     * How the number of columns should be determined within the file.
     */
    private ColumnHandling columnHandling;
    /**
     * Number of columns to process, depending on columnHandling.
     */
    private int numberOfColumns;
    /**
     * The currently processing sheet.
     */
    private int currentSheet;
    /**
     * Flag set if the first line of data was processed.
     */
    private boolean firstLineProcessed;
    /**
     * The expected rows (every row, blank or not) in the spreadsheet. Only during the ColumnHandling.MAXIMUM phase.
     */
    private int expectedRows;
    /**
     * The first row of the spreadsheet (starts counting at zero!).
     */
    private int firstRowIndex;
    /**
     * As the use of rows out of sequence indicates something wrong with the spreadsheet, a 'high tide' mark is
     * kept for the sheet to ensure the row being read is beyond this mark.
     */
    private int maxRow = -1;
    /**
     * Maximum number of rows to check in the file searching for maximum columns. if 0 then check all rows .Only during
     * the ColumnHandling.MAXIMUM phase.
     */
    private int rowsToCheck;
    /**
     * The sheet number which will be processed.
     */
    private final int requiredSheet;
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSimpleExcelFileReader.class);
    /**
     * Given a file and the sheet number which will be processed.
     *
     * @param excelFile    the excel file to be processed.
     * @param sheetNumber  the sheet number which will be processed.
     * @throws IOException           a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public AbstractSimpleExcelFileReader(File excelFile, int sheetNumber) throws IOException, FileNotFoundException {
        // columnHandling stays null until setColumnHandling is called. processRow compares against
        // FOUND, so null is treated like the bounded modes.
        super(excelFile);
        this.requiredSheet = sheetNumber;
    }
    /**
     * Given a file, the sheet number which will be processed and the column handling requirements for this file.
     *
     * @param excelFile    the excel file to be processed.
     * @param sheetNumber  the sheet number which will be processed.
     * @param columnHandling The column handling requirements for this file.
     * @throws IOException           a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public AbstractSimpleExcelFileReader(File excelFile, int sheetNumber, ColumnHandling columnHandling) throws IOException, FileNotFoundException {
        super(excelFile);
        this.columnHandling = columnHandling;
        this.requiredSheet = sheetNumber;
    }
    /**
     * Given an Excel filename and the sheet number which will be processed.
     *
     * @param filename   the Excel filename to be processed.
     * @param sheetNumber  the sheet number which will be processed.
     * @throws IOException           a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public AbstractSimpleExcelFileReader(String filename, int sheetNumber) throws IOException, FileNotFoundException {
        super(filename);
        this.requiredSheet = sheetNumber;
    }
    /**
     * Given an Excel filename, the sheet number which will be processed and the column handling requirements for this file.
     *
     * @param filename   the Excel filename to be processed.
     * @param sheetNumber  the sheet number which will be processed.
     * @param columnHandling The column handling requirements for this file.
     * @throws IOException           a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public AbstractSimpleExcelFileReader(String filename, int sheetNumber, ColumnHandling columnHandling) throws IOException, FileNotFoundException {
        super(filename);
        this.columnHandling = columnHandling;
        this.requiredSheet = sheetNumber;
    }
    /**
     * @return the columnHandling
     */
    public ColumnHandling getColumnHandling() {
        return columnHandling;
    }
    /**
     * @return the first row index in the file (zero-based).
     */
    public int getFirstRowIndex() {
        return firstRowIndex;
    }
    /**
     * @return the numberOfColumns
     */
    public int getNumberOfColumns() {
        return numberOfColumns;
    }
    /**
     * @return the sheet number which will be processed.
     */
    public int getRequiredSheet() {
        return requiredSheet;
    }
    /**
     * @return the maximum number of rows to process when checking for maximum columns.
     */
    public int getRowsToCheck() {
        return rowsToCheck;
    }
    /**
     * {@inheritDoc}
     * @see com.wellenex.datahelper.excel.AbstractExcelFileReader#process()
     */
    @Override
    public void process() throws IOException {
        // This is the only mode where the width and row count are known before any row arrives.
        // Doing it here, ahead of super.process(), lets processRow pad and truncate from the first
        // row.
        if (columnHandling == ColumnHandling.MAXIMUM) {
            // Find the dimensions of the sheet first to know the number of columns and rows.
            DimensionsRecord dimensionsRecord = getDimensions();
            // lastCol is a zero-based index, so adding 1 gives a count. For example, lastCol 4
            // gives 5 columns.
            numberOfColumns = dimensionsRecord.getLastCol() + 1;
            // This is the plain difference of the row indexes. For example, firstRow 2 and lastRow
            // 9 give 7.
            expectedRows = dimensionsRecord.getLastRow() - dimensionsRecord.getFirstRow();
            firstRowIndex = dimensionsRecord.getFirstRow();
        }
        // Under MAXIMUM the file has already been read once by ExcelDimensionFinder, so it is read
        // twice in all.
        super.process();
    }
    /**
     * @param columns the numberOfColumns to set
     */
    public void setNumberOfColumns(int columns) {
        // Switch to DEFINED before calling this, as the column-count convert methods do; otherwise
        // it throws.
        if (columnHandling != ColumnHandling.DEFINED) {
            throw new IllegalArgumentException("Columns can only be set when column handling is defined");
        }
        this.numberOfColumns = columns;
    }
    /**
     * @param rowsToCheck the rows to check when calculating the cell dimensions.
     */
    public void setRowsToCheck(int rowsToCheck) {
        // The value only feeds ExcelDimensionFinder, which runs under MAXIMUM alone. 0 checks
        // every row.
        if (columnHandling != ColumnHandling.MAXIMUM) {
            throw new IllegalArgumentException("Rows to check can only be set when column handling is maximum");
        }
        this.rowsToCheck = rowsToCheck;
    }
    /**
     * @return the current sheet number being processed.
     */
    protected int getCurrentSheet() {
        return currentSheet;
    }
    /**
     * By default use the ExcelDimensionFinder to retrieve the dimensions.
     *
     * @return the Excel dimensions for the file.
     * @throws IOException a problem occurred.
     */
    protected DimensionsRecord getDimensions() throws IOException {
        // A separate reader makes its own pass over the same file for the required sheet, bounded
        // by rowsToCheck.
        return new ExcelDimensionFinder(getExcelFile(), getRowsToCheck()).getDimensions(requiredSheet);
    }
    /**
     * @return for the ColumnHandling.MAXIMUM setting expected the number of rows we expect to find.
     */
    protected int getExpectedRows() {
        return expectedRows;
    }
    /**
     * Handle the fact that a row is out of sequence (e.g. row 5 occurs after row 6). The default implementation always accepts the row.
     *
     * @param sheetRow the row of Excel data that was found.
     * @return <code>true</code> if the row should be processed or <code>false</code> if the row should be skipped.
     * @see #processRow(SheetRow)
     */
    protected boolean handleOutOfSequence(SheetRow sheetRow) {
        return true;
    }
    /**
     * {@inheritDoc}
     * @see com.wellenex.datahelper.excel.AbstractExcelFileReader#newSheet(int)
     */
    @Override
    protected void newSheet(int sheetNumber) {
        this.currentSheet = sheetNumber;
        // Processing ends at the first sheet past the required one. Earlier sheets are still read,
        // but processRow drops their rows.
        if (this.currentSheet > getRequiredSheet() ) {
            stopProcessing();
        }
    }
    /**
     * Between cell processing.
     * <p>This method allows CSV like delimiters to be handled as well as other types of processing.</p>
     *
     * @param nextCell the next cell to be processed, null for padding cells added after the cells of the row.
     */
    protected void processBetweenCells(SheetCell nextCell) {
        // Do nothing.
    }
    /**
     * The processCell method can be overridden to perform further processing on the cell.
     *
     * <p>
     * Although the interface allows for the cell to be altered, modifications should be avoided where possible.
     * </p>
     *
     * @param cell the Excel cell that was found.
     */
    protected void processCell(SheetCell cell) {
        // Do nothing.
    }
    /**
     * The processEndOfRow can be overridden to perform further processing at the end of the row.
     *
     * @param sheetRow the row that was found.
     */
    protected void processEndOfRow(SheetRow sheetRow) {
        // Do nothing
    }
    /**
     * Processing each row of Excel data.
     * <p>As each row has been reconstructed before the call, the modification of the data should be avoided.</p>
     * <p>
     * Normally, the processRow method does not need to be overridden. However, if it is, the super.processRow(sheetRow)
     * method must be called.
     * </p>
     * @param sheetRow the row of Excel data that was found.
     * @see #processCell(SheetCell)
     */
    @Override
    protected void processRow(SheetRow sheetRow) {
        // The row's own sheet is checked, as a sheet's last row arrives after the next sheet has
        // started. This filter is why maxRow and firstLineProcessed only ever reflect the required
        // sheet.
        if (sheetRow.getSheet() != getRequiredSheet()) {
            return;
        }
        boolean firstCell = true;
        // A row with no cells gets no callbacks at all and does not move maxRow.
        if (!sheetRow.isEmpty()) {
            // maxRow is a high-water mark. A repeated row number is also treated as out of
            // sequence, and an accepted out-of-sequence row leaves the mark unchanged.
            if (sheetRow.getRow() > maxRow) { // We only use this check for the correct sheet.
                maxRow = sheetRow.getRow();
            } else if (!handleOutOfSequence(sheetRow)) {
                LOGGER.debug("Row out of sequence {}", sheetRow);
                return;
            }
            if (!firstLineProcessed) {
                // The header width is the first non-empty row's span, lastColumn + 1, including
                // any gaps inside it.
                if (columnHandling == ColumnHandling.HEADER) { // Get number of columns used for the header.
                    numberOfColumns = sheetRow.size();
                }
                firstLineProcessed = true;
            }
            processStartOfRow(sheetRow);
            for (SheetCell cell : sheetRow) {
                // Display columns count from 1 (SimpleExcel subtracts 1 to get a column), so
                // numberOfColumns 3 keeps display columns 1 to 3. Cells beyond that are dropped.
                if (columnHandling != ColumnHandling.FOUND && cell.getDisplayColumn() > numberOfColumns) {
                    break;
                }
                // The separator callback fires only between cells, never before the first or after
                // the last.
                if (!firstCell) {
                    processBetweenCells(cell);
                }
                processCell(cell);
                firstCell = false;
            }
            // Tidy up missed cells, if processing not currently finding all the columns in the file.
            if (columnHandling != ColumnHandling.FOUND) {
                // Pads short rows to the full width. For example, size 3 with numberOfColumns 5
                // adds blank cells at columns 3 and 4.
                for (int i = sheetRow.size(); i < numberOfColumns; i++ ) {
                    if (!firstCell) {
                        processBetweenCells(null);
                    }
                    processCell(new SheetCell(new ExcelCellLocation(sheetRow.getRow(), i), "", CellDataType.BLANK));
                    firstCell = false;
                }
            }
            // Runs even when the row was truncated, so every processed row ends with exactly one
            // call.
            processEndOfRow(sheetRow);
            return;
        }
    }
    /**
     * Process the start of each row of data.
     * <p>
     * Although the interface allows for the row to be altered, modifications should be avoided where possible.
     * </p>
     *
     * @param sheetRow the row that was found.
     */
    protected void processStartOfRow(SheetRow sheetRow) {
        // Do nothing.
    }
    /**
     * @param columnHandling the columnHandling to set
     */
    protected void setColumnHandling(ColumnHandling columnHandling) {
        // This does not recompute numberOfColumns; the existing count stays in effect for the new
        // mode.
        this.columnHandling = columnHandling;
    }
}
