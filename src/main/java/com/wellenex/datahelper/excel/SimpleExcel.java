package com.wellenex.datahelper.excel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A minimal Excel file reader of XLS files that performs as a list of Excel rows. Row zero is 'row one'
 * within the spreadsheet. Rows not present in the file are filled in with blank rows.
 * <p>
 * The methods that return a view of the lists are unmodifiable that is any attempt to modify them leads to an {@link UnsupportedOperationException} exception.
 * </p>
 * <p>
 * The reading of the file occurs on construction of the object.
 * </p>
 */
public class SimpleExcel extends AbstractSimpleExcelFileReader implements Iterable<SheetRow>{
    /**
     * This stays null until the first row is added; every accessor treats null as no rows.
     */
    private List<SheetRow> rows;
    private int currentRow = 0;
    /**
     * This is a working copy of the current row, built in processStartOfRow and filled by
     * processCell.
     */
    private transient SheetRow sheetRow;
    /**
     * By default the first sheet is processed with this method.
     *
     * @param excelFile the excel file to be processed.
     * @throws IOException a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public SimpleExcel(File excelFile) throws IOException, FileNotFoundException {
        this(excelFile, 1);
    }
    /**
     * Processes the given sheet of the file.
     *
     * @param excelFile the excel file to be processed.
     * @param sheetNumber the sheet number which will be processed.
     * @throws IOException a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public SimpleExcel(File excelFile, int sheetNumber) throws IOException, FileNotFoundException {
        super(excelFile, sheetNumber);
        // The whole file is read here, always under MAXIMUM, so the row list is complete once
        // construction returns.
        doProcessing();
    }
    /**
     * By default the first sheet is processed with this method.
     *
     * @param filename the filename to be processed.
     * @throws IOException a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public SimpleExcel(String filename) throws IOException, FileNotFoundException {
        this(filename, 1);
    }
    /**
     * Processes the given sheet of the file.
     * @param filename the filename to be processed.
     * @param sheetNumber the sheet number which will be processed.
     * @throws IOException a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public SimpleExcel(String filename, int sheetNumber) throws IOException, FileNotFoundException {
        super(filename, sheetNumber);
        doProcessing();
    }
    /**
     * @param index row position in the spreadsheet (zero-based).
     * @return the required row or <code>null</code> if no rows were read.
     */
    public SheetRow get(int index) {
        if (rows == null) {
            return null;
        }
        // An index at or past size() throws IndexOutOfBoundsException.
        return rows.get(index);
    }
    /**
     * @return an unmodifiable list of the rows.
     */
    public List<SheetRow> getList() {
        if (rows == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(rows);
    }
    /**
     * @param fromIndex starting row for the sublist (inclusive). 0 based numbering.
     * @param toIndex the ending row for the sublist (exclusive). 0 based numbering.
     * @return an unmodifiable sub-list of rows.
     * @see java.util.List#subList(int, int)
     */
    public List<SheetRow> getSubList(int fromIndex, int toIndex) {
        if (rows == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(rows.subList(fromIndex, toIndex));
    }
    /**
     * @return <code>true</code> if no rows found or <code>false</code> if rows present.
     */
    public boolean isEmpty() {
        if (rows == null) {
            return true;
        }
        return rows.isEmpty();
    }
    /**
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<SheetRow> iterator() {
        if (rows == null) {
            return Collections.<SheetRow>emptyList().iterator();
        }
        return rows.iterator();
    }
    /**
     * @return number of rows in the spreadsheet.
     */
    public int size() {
        if (rows == null) {
            return 0;
        }
        return rows.size();
    }
    /**
     * Fills in a row that is missing from the file.
     *
     * @param sheet the sheet of the row that follows the missing one.
     */
    private void addBlankRow(int sheet) {
        SheetRow sheetRow = new SheetRow(sheet, currentRow);
        // Under any mode but FOUND, a filler row gets numberOfColumns blank cells, so it has the
        // same width as real rows.
        if (getColumnHandling() != ColumnHandling.FOUND) {
            // Ensure a constant space is used for a blank row.
            for (int column = 0; column < getNumberOfColumns(); column++) {
                sheetRow.addValue(new ExcelCellLocation(currentRow, column), "", CellDataType.BLANK);
            }
        }
        rows.add(sheetRow);
        currentRow++;
    }
    /**
     * Adds the row, preceded by blank rows for any rows missing before it.
     *
     * @param sheetRow the row to add.
     */
    private void addRow(SheetRow sheetRow) {
        if (rows == null) {
            // Calculate once as the row properties are not available at the start of processing.
            rows = new ArrayList<SheetRow>(getExpectedRows() == 0 ? 100 : getExpectedRows());
        }
        // Gaps are filled so that list index equals row number. For example, currentRow 2 and row
        // 5 add blank rows 2, 3 and 4. An earlier row number is simply appended.
        while (sheetRow.getRow() > currentRow) {
            addBlankRow(sheetRow.getSheet());
        }
        rows.add(sheetRow);
        currentRow++;
    }
    /**
     * Reads the file using the maximum column handling.
     */
    private void doProcessing() throws IOException {
        setColumnHandling(ColumnHandling.MAXIMUM);
        // Only a sheet 1 read can stop after the first sheet; other sheets rely on newSheet to
        // stop.
        setStopAfterFirstSheet(getRequiredSheet() == 1);
        process();
    }
    /**
     * @see com.wellenex.datahelper.excel.AbstractSimpleExcelFileReader#processCell(com.wellenex.datahelper.excel.SheetCell)
     */
    @Override
    protected void processCell(SheetCell cell) {
        // getDisplayColumn is one-based, so subtracting 1 gives the zero-based column. The blank
        // takes the row's own number, so it fills only a column the row lacks.
        sheetRow.addValue(new ExcelCellLocation(sheetRow.getRow(), cell.getDisplayColumn() - 1), "", CellDataType.BLANK);
    }
    /**
     * @see com.wellenex.datahelper.excel.AbstractSimpleExcelFileReader#processEndOfRow(com.wellenex.datahelper.excel.SheetRow)
     */
    @Override
    protected void processEndOfRow(SheetRow sheetRow) {
        // The rebuilt copy is added, not the row the reader passed in.
        addRow(this.sheetRow);
    }
    /**
     * {@inheritDoc}
     * @see com.wellenex.datahelper.excel.AbstractExcelFileReader#processRow(com.wellenex.datahelper.excel.SheetRow)
     */
    @Override
    protected void processRow(SheetRow sheetRow) {
        // FOUND bypasses the base class, so rows from every sheet, including empty ones, are added
        // as read.
        if (getColumnHandling() == ColumnHandling.FOUND) {
            addRow(sheetRow); // No re-constructing of cells takes place.
        } else {
            super.processRow(sheetRow);
        }
    }
    /**
     * @see com.wellenex.datahelper.excel.AbstractSimpleExcelFileReader#processStartOfRow(com.wellenex.datahelper.excel.SheetRow)
     */
    @Override
    protected void processStartOfRow(SheetRow sheetRow) {
        // Copying keeps cells added while rebuilding this row out of the row the reader supplied.
        this.sheetRow = new SheetRow(sheetRow);
    }
}
