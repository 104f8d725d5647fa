package com.wellenex.datahelper.excel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.poi.hssf.record.DimensionsRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the dimensions of an Excel workbook by looking at the cells in the Excel file.
 */
public class ExcelDimensionFinder extends AbstractExcelFileReader {
    private DimensionsRecord dimensions;
    private boolean firstRowFound;
    private boolean firstColumnFound;
    private boolean sheetFound;
    private final int rowsToCheck;
    /** The required sheet number. Sheet numbers start at 1. */
    private int sheet;
    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelDimensionFinder.class);
    /**
     * @param excelFile the Excel document.
     * @throws IOException a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public ExcelDimensionFinder(File excelFile) throws IOException, FileNotFoundException {
        this(excelFile, 0);
    }
    /**
     * Limiting the analysis to X number of rows can speed up processing considerably.
     *
     * @param excelFile the Excel document.
     * @param rowsToCheck the maximum number of file rows to check (0 checks all rows).
     * @throws IOException a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public ExcelDimensionFinder(File excelFile, int rowsToCheck) throws IOException, FileNotFoundException {
        super(excelFile);
        this.rowsToCheck = rowsToCheck;
    }
    /**
     * @param excelFileName the name of the Excel workbook (xls format only).
     * @throws IOException a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public ExcelDimensionFinder(String excelFileName) throws IOException, FileNotFoundException {
        this(excelFileName, 0);
    }
    /**
     * Limiting the analysis to X number of rows can speed up processing considerably.
     *
     * @param excelFileName the name of the Excel workbook (xls format only).
     * @param rowsToCheck the maximum number of file rows to check (0 checks all rows).
     * @throws IOException a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public ExcelDimensionFinder(String excelFileName, int rowsToCheck) throws IOException, FileNotFoundException {
        super(excelFileName);
        this.rowsToCheck = rowsToCheck;
    }
    /**
     * Finds the dimensions of the first sheet.
     *
     * @return the dimensions of the Excel workbook.
     * @throws IOException a problem occurred.
     */
    public DimensionsRecord getDimensions() throws IOException {
        return getDimensions(1);
    }
    /**
     * Note that if the sheet isn't found no cells are analysed.
     *
     * @param sheet the required sheet number (starting at 1).
     * @return the dimensions of the Excel workbook.
     * @throws IOException a problem occurred.
     */
    public DimensionsRecord getDimensions(int sheet) throws IOException {
        this.sheet = sheet;
        // For sheet 1 the base reader stops after it. For later sheets, newSheet stops once a
        // higher sheet starts.
        setStopAfterFirstSheet(this.sheet <= 1);
        // Each call starts a fresh record and finds its first row, first column and sheet anew.
        dimensions = new DimensionsRecord();
        firstRowFound = false;
        firstColumnFound = false;
        sheetFound = false;
        process();
        if (!sheetFound) {
            LOGGER.warn("Sheet specified {} was not found", this.sheet);
        }
        return dimensions;
    }
    /**
     * @see com.wellenex.datahelper.excel.AbstractExcelFileReader#newSheet(int)
     */
    @Override
    protected void newSheet(int sheetNumber) {
        if (sheetNumber == sheet) {
            sheetFound = true;
        } else if (sheetNumber > sheet) {
            stopProcessing();
        }
    }
    /**
     * {@inheritDoc}
     * @see com.wellenex.datahelper.excel.AbstractExcelFileReader#processRow(com.wellenex.datahelper.excel.SheetRow)
     */
    @Override
    protected final void processRow(SheetRow sheetRow) {
        if (sheetRow.getSheet() != sheet || (this.rowsToCheck != 0 && sheetRow.getRow() >= this.rowsToCheck)) {
            return;
        }
        if (!firstRowFound) {
            // The first row delivered for the sheet becomes firstRow; it is not compared against
            // later rows.
            dimensions.setFirstRow(sheetRow.getRow());
            firstRowFound = true;
        }
        // DimensionsRecord holds columns as short. The first row with cells sets the first column;
        // a row with no cells reports firstColumn -1 and is left out.
        if (sheetRow.getFirstColumn() >= 0 && (!firstColumnFound || dimensions.getFirstCol() > (short) sheetRow.getFirstColumn())) {
            dimensions.setFirstCol((short) sheetRow.getFirstColumn());
            firstColumnFound = true;
        }
        if (dimensions.getLastCol() < (short) sheetRow.getLastColumn()) {
            dimensions.setLastCol((short) sheetRow.getLastColumn());
        }
        if (dimensions.getLastRow() < sheetRow.getRow()) {
            dimensions.setLastRow(sheetRow.getRow());
        }
        // The limit counts file rows from the first: with rowsToCheck 10, rows 0 to 9 are measured,
        // processing stops after row 9, and the row in progress at the stop is left out above.
        if (this.rowsToCheck != 0 && sheetRow.getRow() + 1 >= this.rowsToCheck) {
            stopProcessing();
        }
    }
}
