package com.wellenex.datahelper.importer;

import com.wellenex.datahelper.excel.CellDataType;
import com.wellenex.datahelper.excel.SheetCell;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scanner that passes each validated cell through the EventHandler, which may replace its value or
 * stop the scan. Once stopped, later cells are not passed on to the superclass.
 */
class ExcelEventDataScanner extends ExcelDataScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExcelEventDataScanner.class);
	private final EventHandler eventHandler;
	private final DataDefinition dataDefinition;
	private boolean eventCausedStop;
	private boolean columnCheckDone;

	/**
	 * A scanner with an {@link EventHandler}
	 * 
	 * @param excelFile
	 *            excel file to open
	 * @param dataDefinition
	 *            details about data rules
	 * @param eventHandler
	 *            to be informed of events
	 * @param skipFirstRow
	 *            <tt>true</tt> if the first row should be ignored
	 * @throws IOException
	 *             if the file cannot be opened
	 * @throws FileNotFoundException
	 *             if a suitable excel file cannot be found
	 */
	ExcelEventDataScanner(File excelFile, DataDefinition dataDefinition, EventHandler eventHandler, boolean skipFirstRow) throws IOException,
			FileNotFoundException {
		super(excelFile, skipFirstRow);
		this.dataDefinition = dataDefinition;
		this.eventHandler = eventHandler;
	}

	@Override
	public boolean scanCompleted() {
		// A scan counts as complete only if neither a handler decision nor a missing mandatory
		// column stopped it.
		return !hasEventCausedStop();
	}

	private void stopFurtherProcessing() {
		super.stopProcessing();
		// Checked at the top of adjustColumnDetails so that every later cell returns early.
		this.eventCausedStop = true;
	}
	
	/**
	 * Returns true if the handler asks to stop for any missing mandatory column. Without a header,
	 * every item advances the position, as the importer matches them. For optional A, then
	 * mandatory B and C, B is matched to column 1 and C to column 2. As this runs on the first
	 * cell, before later columns are seen, such a column is there if the sheet is wide enough.
	 */
	private boolean stopOnMissingColumns() {
		boolean stop = false;
		int columnNumber = 0;
		for (DataItem data : this.dataDefinition) {
			if (data.isMandatory()) {
				boolean missing;
				if (dataDefinition.hasHeader()) {
					missing = columnDescByName.get(data.getFileFieldIdentifier()) == null;
				}
				else {
					missing = columnNumber >= getNumberOfColumns();
				}
				if (missing) {
					// The handler is called before the OR, so every missing column is reported
					// even after one has asked to stop.
					stop = eventHandler.stopOnMissingData(data) || stop;
				}
			}
			columnNumber++;
		}
		return stop;
	}
	
	@Override
	protected void adjustColumnDetails(SheetCell cell) {
		// The column check runs once, on the first cell. The finally block marks it done even if
		// the handler throws, so it is never retried.
		if (!columnCheckDone) {
			try {
				if (stopOnMissingColumns()) {
					stopFurtherProcessing();
				}
			}
			finally {
				columnCheckDone = true;
			}
		}
		if (eventCausedStop) {
			// Either explicitly asked to stop, or a mandatory column is missing
			return;
		}

		SheetCell processCell;
		DataColumn dataColumn = getColumnForCell(cell);
		DataItem dataItem = this.dataDefinition.getByDataColumn(dataColumn);
		ValidationState state = dataItem == null ? null : dataItem.getDataType().getValidationState(cell.getValue());

		if (dataItem == null) {
			processCell = cell;
			LOGGER.warn("No date definition found for {}", dataColumn);
		}
		else if (state == ValidationState.OK) {
			// Returning here drops the current cell: it never reaches the superclass.
			if (eventHandler.stopOnSuccess(cell.getValue(), cell.getLocation().getRow(), cell.getLocation().getColumn(), dataItem)) {
				stopFurtherProcessing();
				return;
			}
			String newValue = eventHandler.validationSuccess(cell.getValue(), cell.getLocation().getRow(), cell.getLocation().getColumn(),
					dataItem);
			processCell = createReplacementCell(cell, newValue, dataItem);
		}
		else {
			if (eventHandler.stopOnFailure(cell.getValue(), cell.getLocation().getRow(), cell.getLocation().getColumn(), state, dataItem)) {
				stopFurtherProcessing();
				return;
			}
			String newValue = eventHandler.validationFailure(cell.getValue(), cell.getLocation().getRow(), cell.getLocation().getColumn(),
					state, dataItem);
			processCell = createReplacementCell(cell, newValue, dataItem);
		}
		super.adjustColumnDetails(processCell);
	}

	boolean hasEventCausedStop() {
		return eventCausedStop;
	}

	/**
	 * Create a replacement cell with a new value. If this is the same as the
	 * current cell value then the current cell is returned.
	 * 
	 * @param cell
	 *            current cell
	 * @param value
	 *            requested replacement value
	 * @param dataItem
	 *            dataItem matching the cell's column
	 * @return new cell or the current cell
	 */
	private static SheetCell createReplacementCell(SheetCell cell, String value, DataItem dataItem) {
		if (value == null) {
			throw new ImportException(String.format("Value '%s' for row %s column %s cannot be changed to null", cell.getValue(),
					cell.getDisplayRow(), cell.getDisplayColumn()));
		}
		SheetCell newCell;
		// An unchanged value returns the same cell without validating it again.
		if (!value.equals(cell.getValue())) {
			ValidationState state = dataItem.getDataType().getValidationState(value);
			if (state != ValidationState.OK) {
				// A changed value that fails validation is accepted only when its state is not
				// database relevant.
				if (state.isDatabaseRelevant()) {
					throw new ImportException(String.format(
							"Value '%s' for row %s column %s cannot be changed to '%s' as this is invalid for database load (%s)",
							cell.getValue(), cell.getDisplayRow(), cell.getDisplayColumn(), value, state.getDescription()));
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Value '{}' for row {} column {} has been changed to {} and is invalid but suitable for database load ({})",
							cell.getValue(), cell.getDisplayRow(), cell.getDisplayColumn(), value, state.getDescription());
				}
			}
			// The cell type comes from whether the value parses as a BigDecimal: "12.5" gives
			// NUMERIC and "12a" gives TEXT.
			try {
				new BigDecimal(value);
				newCell = new SheetCell(cell.getLocation(), value, CellDataType.NUMERIC);
			}
			catch (NumberFormatException nfe) {
				newCell = new SheetCell(cell.getLocation(), value, CellDataType.TEXT);
			}
		}
		else {
			newCell = cell;
		}
		return newCell;
	}
}
