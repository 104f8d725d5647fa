package com.wellenex.datahelper.excel;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

/**
 * A row in the Excel spreadsheet.
 *
 * <p>
 * As a cell could be <em>missing</em> i.e. the natural succeeding cell isn't where you think it would be e.g. A1 and B1 then D1 (this is
 * a missing C1 cell), the iterator returns a blank cell containing an empty string for this missing cell.
 * </p>
 */
public class SheetRow implements Iterable<SheetCell> {

    /**
     * An inner class used when creating an iterator of all of the cells in the row.
     * <p>
     * Returns blank cells when no cell is found so the sheet appears as an array of items with no missing cells.
     */
    public class SheetRowIterator implements Iterator<SheetCell> {

        private int iterPos = 0;
        private final Iterator<SheetCell> cellIter;
        private final int lastCell;
        private SheetCell currentCell;

        /**
         * Create an iterator that returns values 'between' cells.
         *
         * @param cells the cells of the row.
         * @param lastCell the last column to return.
         */
        public SheetRowIterator(Set<SheetCell> cells, int lastCell) {
            this.cellIter = cells.iterator();
            this.lastCell = lastCell;
        }

        /**
         * {@inheritDoc}
         *
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            // Columns 0 to lastCell inclusive are returned, so leading gaps come back as blanks
            // too. Cells at A and C give A, blank, C.
            if (iterPos <= lastCell) {
                return true;
            }
            return false;
        }

        /**
         * {@inheritDoc}
         *
         * @see java.util.Iterator#next()
         */
        @Override
        public SheetCell next() {
            // Callers check isEmpty first. On a row with no cells, hasNext is true for column 0
            // and cellIter.next() would throw NoSuchElementException.
            if (currentCell == null) {
                currentCell = cellIter.next();
            }
            ExcelCellLocation nextLocation = new ExcelCellLocation(row, iterPos);
            SheetCell sheetCell;
            // If the same location as next try to return this cell, else return a blank position (empty string)
            if (currentCell.getLocation().equals(nextLocation)) {
                sheetCell = currentCell;
                // After the last real cell, currentCell stays on it. No later position matches it
                // again, because lastCell is its column.
                if (cellIter.hasNext()) {
                    currentCell = cellIter.next();
                }
            } else {
                sheetCell = new SheetCell(nextLocation, "", CellDataType.BLANK);
            }
            iterPos++;
            return sheetCell;
        }

        /**
         * {@inheritDoc}
         *
         * @see java.util.Iterator#remove()
         */
        @Override
        public void remove() {
            throw new NotImplementedException("Removal is not possible.");
        }
    }

    private static final int UNKNOWN_FIRST_COLUMN = -1;
    /**
     * firstColumn is the column of the first cell added, not the smallest column, if cells arrive
     * out of order.
     */
    private int firstColumn = UNKNOWN_FIRST_COLUMN;
    private boolean data;
    /**
     * Starting at 0 means an empty row reports lastColumn 0 and size 1.
     */
    private int lastColumn;
    private final int row;
    private final int sheet;
    protected final Set<SheetCell> rowContents;

    /**
     * @param sheet the sheet number in the workbook.
     * @param row the 0-base row of the spreadsheet.
     */
    public SheetRow(int sheet, int row) {
        this.row = row;
        this.sheet = sheet;
        this.rowContents = new TreeSet<SheetCell>();
    }

    /**
     * Copies the given row.
     *
     * @param sourceRow the row to copy.
     */
    public SheetRow(SheetRow sourceRow) {
        this.row = sourceRow.row;
        this.sheet = sourceRow.sheet;
        this.data = sourceRow.data;
        this.firstColumn = sourceRow.firstColumn;
        this.lastColumn = sourceRow.lastColumn;
        // The copy gets its own set, but the SheetCell objects are shared with the source row.
        this.rowContents = new TreeSet<SheetCell>(sourceRow.rowContents);
    }

    /**
     * Return the first cell of the row at or after the given column.
     * <p>
     * Note: If no cell is found at or after the column an exception will occur.
     * </p>
     *
     * @param column the 0-base column index.
     * @return the cell found.
     */
    public SheetCell getCell(int column) {
        // A blank probe cell at the column marks where the tail starts. The cast holds because
        // both constructors create a TreeSet.
        final SortedSet<SheetCell> tail = ((TreeSet<SheetCell>) rowContents).tailSet(createSheetCell(new ExcelCellLocation(row, column), "", CellDataType.BLANK));
        if (tail == null) {
            return null;
        }
        // first() throws NoSuchElementException when no cell sits at or after the column.
        return tail.first();
    }

    /**
     *
     * @return the first column in the row or -1 if no columns in the row.
     */
    public int getFirstColumn() {
        return firstColumn;
    }

    /**
     * @return the last column within the row or 0 if 'empty'.
     */
    public int getLastColumn() {
        return lastColumn;
    }

    /**
     * @return the row
     */
    public int getRow() {
        return row;
    }

    /**
     * @return the sheet
     */
    public int getSheet() {
        return sheet;
    }

    /**
     * Returns <code>true</code> if any non-blank cell is present in the row.
     *
     * @return <code>true</code> if there's any non-blank data in any of the cells.
     */
    public boolean hasData() {
        return data;
    }

    /**
     * @return <code>true</code> if there are no cells in the row.
     */
    public boolean isEmpty() {
        if (rowContents == null || rowContents.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<SheetCell> iterator() {
        return new SheetRowIterator(rowContents, lastColumn);
    }

    /**
     * Return the constant span for the row i.e. 'last column' + 1.
     *
     * @return the number of cells in the row.
     */
    public int size() {
        // This is the span, not the cell count. Cells at B and E give lastColumn 4 and size 5.
        return rowContents == null ? 0 : lastColumn + 1;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "SheetRow [row=" + row + ", sheet=" + sheet + ", firstColumn=" + firstColumn + ", lastColumn=" + lastColumn + ", rowContents=" + StringUtils.join(rowContents, ",") + "]";
    }

    private void setupFirstLastColumns(ExcelCellLocation location) {
        if (location.getColumn() > lastColumn) {
            lastColumn = location.getColumn();
        }
        if (firstColumn == UNKNOWN_FIRST_COLUMN) {
            firstColumn = location.getColumn();
        }
    }

    /**
     * @param location the location of the cell.
     * @return the appropriate cell that was added.
     */
    protected SheetCell addError(ExcelCellLocation location) {
        SheetCell cell = createSheetCell(location);
        this.rowContents.add(cell);
        // Error cells count as data even though they have no value.
        this.data = true;
        setupFirstLastColumns(location);
        return cell;
    }

    /**
     * @param location the location of the cell.
     * @param value the contents of the cell.
     * @param cellType the data type of the cell.
     * @return the appropriate cell that was added.
     */
    protected SheetCell addValue(ExcelCellLocation location, String value, CellDataType cellType) {
        SheetCell cell = createSheetCell(location, value, cellType);
        // If the set already holds a cell that compares equal, add leaves the set unchanged, yet
        // the new cell is still returned.
        this.rowContents.add(cell);
        // Blank cells leave the data flag alone but still widen the row.
        if (cellType != CellDataType.BLANK) {
            this.data = true;
        }
        setupFirstLastColumns(location);
        return cell;
    }

    /**
     * @param location the location of the cell.
     * @return the created cell.
     */
    protected SheetCell createSheetCell(ExcelCellLocation location) {
        return new SheetCell(location);
    }

    /**
     * @param location the location of the cell.
     * @param value the contents of the cell.
     * @param cellType the data type of the cell.
     * @return the created cell.
     */
    protected SheetCell createSheetCell(ExcelCellLocation location, String value, CellDataType cellType) {
        return new SheetCell(location, value, cellType);
    }
}
