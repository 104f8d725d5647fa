package com.wellenex.datahelper.excel;

/**
 * A cell of a {@link SheetRow}: its location, its value as text and its data type.
 * <p>
 * Cells are ordered by row and then by column, which is the order a row's cells are walked in.
 * </p>
 */
public class SheetCell implements Comparable<SheetCell> {
    private final ExcelCellLocation location;
    private final String value;
    private final CellDataType cellDataType;
    /**
     * An error cell: it has no value, so its value is the empty string.
     *
     * @param location the location of the cell.
     */
    public SheetCell(ExcelCellLocation location) {
        this(location, "", CellDataType.ERROR);
    }
    /**
     * @param location the location of the cell.
     * @param value the contents of the cell.
     * @param cellDataType the data type of the cell.
     */
    public SheetCell(ExcelCellLocation location, String value, CellDataType cellDataType) {
        this.location = location;
        this.value = value;
        this.cellDataType = cellDataType;
    }
    /**
     * @return the location of the cell.
     */
    public ExcelCellLocation getLocation() {
        return location;
    }
    /**
     * @return the contents of the cell.
     */
    public String getValue() {
        return value;
    }
    /**
     * @return the data type of the cell.
     */
    public CellDataType getCellDataType() {
        return cellDataType;
    }
    /**
     * @return the row as shown in Excel, counting from 1.
     */
    public int getDisplayRow() {
        return location.getRow() + 1;
    }
    /**
     * @return the column as shown in Excel, counting from 1.
     */
    public int getDisplayColumn() {
        return location.getColumn() + 1;
    }
    /**
     * As for the row, error cells count as data.
     *
     * @return <code>true</code> if the cell is not blank.
     */
    public boolean hasData() {
        return cellDataType != CellDataType.BLANK;
    }
    /**
     * {@inheritDoc}
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(SheetCell other) {
        int byRow = Integer.compare(location.getRow(), other.location.getRow());
        return byRow != 0 ? byRow : Integer.compare(location.getColumn(), other.location.getColumn());
    }
    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "SheetCell [reference=" + location.getReference() + ", value=" + value + ", cellDataType=" + cellDataType + "]";
    }
}
