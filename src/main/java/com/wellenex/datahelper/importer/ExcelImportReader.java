package com.wellenex.datahelper.importer;

import com.wellenex.datahelper.excel.AbstractExcelFileReader;
import com.wellenex.datahelper.excel.CellDataType;
import com.wellenex.datahelper.excel.ExcelCellLocation;
import com.wellenex.datahelper.excel.SheetCell;
import com.wellenex.datahelper.excel.SheetRow;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Loads one sheet into a TemporaryTable row by row, committing each row once its cells and any
 * padding have been added.
 */
class ExcelImportReader extends AbstractExcelFileReader implements ImportReader {

	private final TemporaryTable table;
	private final int numberOfColumns;
	private final int sheetNumber;
	private final int headerRow;
	private final boolean withIdentity;

	/**
	 * Reader for imports which process everything
	 * 
	 * @param file
	 *            file to process
	 * @param table
	 *            table to add data into
	 * @param sheetNumber
	 *            sheet number to load
	 * @param headerRow
	 *            row where a header can be found; zero means no header.
	 * @param numberOfColumns
	 *            expected number of columns to load; If the data has less then
	 *            the missing columns created have empty values assigned.
	 * @param withIdentity
	 *            If <tt>true</tt> then an identity value containing the row's
	 *            number is added for each row.
	 */
	ExcelImportReader(ImportFile file, TemporaryTable table, int sheetNumber, int headerRow, int numberOfColumns, boolean withIdentity) {
		super(file.getFile());
		this.headerRow = headerRow;
		this.numberOfColumns = numberOfColumns;
		this.sheetNumber = sheetNumber;
		this.table = table;
		this.withIdentity = withIdentity;
		// Only sheet 1 allows reading to end after the first sheet. Any later sheet needs the
		// earlier ones to be read past.
		setStopAfterFirstSheet(sheetNumber == 1);
	}

	@Override
	public void process() throws IOException{
		// The table is cleaned up on both success and failure. On failure the original throwable
		// is rethrown, unless cleanup itself fails, in which case an ImportException replaces it.
		try {
			super.process();
		}
		catch (Throwable t) {
			try {
				table.cleanUp();
			}
			catch (SQLException e1) {
				throw new ImportException("Failed to clean up", e1);
			}
			throw t;
		}
		try {
			table.cleanUp();
		}
		catch (SQLException e) {
			throw new ImportException("Failed to clean up", e);
		}
	}

	private void processCell(SheetCell cell) {
		String value = getCorrectValue(cell);
		try {
			table.addValue(cell.getLocation().getColumn(), value);
		}
		catch (SQLException e) {
			throw new ImportException(String.format("Failed to add value '%s' (%s) from row %s, column %s", value, cell.getValue(),
					cell.getDisplayRow(), cell.getDisplayColumn()), e);
		}
	}

	/**
	 * Hook for subclasses. The base reader stores every value exactly as read.
	 */
	protected String getCorrectValue(SheetCell cell) {
		return cell.getValue();
	}

	protected int getHeaderRow() {
		return headerRow;
	}

	protected int getSheetNumber() {
		return sheetNumber;
	}

	protected TemporaryTable getTable() {
		return table;
	}

	protected boolean isWithIdentity() {
		return withIdentity;
	}

	@Override
	protected void processRow(SheetRow sheetRow) {
		if (sheetRow.getSheet() != sheetNumber || sheetRow.isEmpty()) {
			// Wrong sheet or blank row
			return;
		}
		// Skips every row numbered headerRow or lower. With headerRow 0 only rows numbered 0 or
		// below are skipped.
		if (sheetRow.getRow() <= headerRow) {
			// Currently ignoring column header row
			return;
		}
		if (withIdentity && !sheetRow.isEmpty()) {
			try {
				table.addValue(DataItem.IDENTITY_FIELD_INDEX, String.valueOf(sheetRow.getRow()));
			}
			catch (SQLException e) {
				throw new ImportException("Failed to add identity value", e);
			}
		}
		for (SheetCell cell : sheetRow) {
			processCell(cell);
		}
		// Pads short rows with blank cells. A row of 3 cells with numberOfColumns 5 gets empty
		// values for columns 3 and 4.
		for (int i = sheetRow.size(); i < numberOfColumns; i++) {
			SheetCell cell = new SheetCell(new ExcelCellLocation(sheetRow.getRow(), i), "", CellDataType.BLANK);
			processCell(cell);
		}
		try {
			table.commitRow();
		}
		catch (SQLException e) {
			throw new ImportException(String.format("Failed to add row %s", sheetRow.getRow()), e);
		}
	}
}
