package com.wellenex.datahelper.excel;

/**
 * A representation of a cell's location in a spreadsheet file.
 * <p>
 * The row and column must be a positive number or <code>0</code>.
 * </p>
 */
public final class ExcelCellLocation {
    private final int column;
    private int row = -1;
    private String reference;
    /**
     *
     * @param row the 0-base row within the spreadsheet.
     * @param column the 0-base column within the spreadsheet.
     */
    public ExcelCellLocation(int row, int column) {
        if (row < 0) {
            throw new IllegalArgumentException("Row " + row + " is invalid");
        }
        if (column < 0) {
            throw new IllegalArgumentException("Column " + column + " is invalid");
        }
        this.row = row;
        this.column = column;
    }
    /**
     * This constructor derives the cell's row and column values from the string reference used in Excel.
     * @param reference the string spreadsheet reference (e.g. A5).
     */
    public ExcelCellLocation(String reference) {
        this.reference = reference;
        // A reference needs at least one letter and one digit, so anything shorter than 2
        // characters is rejected.
        if (reference == null || reference.length() < 2) {
            throw new IllegalArgumentException("Reference '" + reference + "' is invalid");
        }
        // If no digit is found this stays -1, and the substring calls then throw
        // StringIndexOutOfBoundsException.
        int firstDigitIndex = -1;
        for (int index = 0; index < this.reference.length(); index++) {
            if (Character.isDigit(this.reference.charAt(index))) {
                firstDigitIndex = index;
                break;
            }
        }
        // The row value.
        row = Integer.parseInt(this.reference.substring(firstDigitIndex)) - 1;
        // The column value.
        String columnName = this.reference.substring(0, firstDigitIndex);
        int column = -1;
        for (int i = 0; i < columnName.length(); i++) {
            int c = columnName.charAt(i);
            // This is bijective base 26 over uppercase letters. "A" gives 0, and "AB" gives
            // (0+1)*26+1 = 27.
            column = (column + 1) * 26 + c - 'A';
        }
        this.column = column;
    }
    /**
     * {@inheritDoc}
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ExcelCellLocation)) {
            return false;
        }
        ExcelCellLocation other = (ExcelCellLocation) obj;
        if (column != other.column) {
            return false;
        }
        // The reference text is not compared, so "A5" equals the location built from (4, 0);
        // hashCode uses the same two fields.
        if (row != other.row) {
            return false;
        }
        return true;
    }
    /**
     * @return the column
     */
    public int getColumn() {
        return column;
    }
    /**
     * The reference used in the spreadsheet, e.g. A1.
     * @return the string spreadsheet reference.
     */
    public String getReference() {
        // The reference is built once and cached. The string constructor keeps the text exactly as
        // given.
        if (reference == null) {
            // The string reference.  First, column:
            int dividend = column + 1;
            StringBuilder columnName = new StringBuilder();
            // For example, column 27 gives dividend 28. Modulo 1 gives 'B', dividend 1; modulo 0
            // gives 'A', dividend 0. Reversed, that is "AB".
            for (int modulo; dividend > 0; dividend = (dividend - modulo) / 26) {
                modulo = (dividend - 1) % 26;
                columnName = columnName.append((char) (65 + modulo));
            }
            reference = columnName.reverse().toString() + Integer.toString(row + 1);
        }
        return reference;
    }
    /**
     * @return the row
     */
    public int getRow() {
        return row;
    }
    /**
     * {@inheritDoc}
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + column;
        result = prime * result + row;
        return result;
    }
    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ExcelCellLocation [getColumn()=" + getColumn() + ", getReference()=" + getReference() + ", getRow()="
                + getRow() + "]";
    }
}
