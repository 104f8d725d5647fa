package com.wellenex.datahelper.importer;

import com.wellenex.datahelper.excel.SheetCell;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reader that passes each cell value through the EventHandler before it is stored. After a stop,
 * values pass through unchanged and the handler is no longer called.
 */
class ExcelEventImportReader extends ExcelImportReader {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExcelEventImportReader.class);
	final DataDefinition dataDefinition;
	final EventHandler eventHandler;
	private boolean eventCausedStop;

	/**
	 * Reader for imports where an event handler is told about each validated
	 * value and can replace it or stop processing.
	 * 
	 * @param file
	 *            file to process
	 * @param table
	 *            table to add data into
	 * @param eventHandler
	 *            to be notified of various events and asked if processing
	 *            should exit or continue.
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
	ExcelEventImportReader(ImportFile file, TemporaryTable table, EventHandler eventHandler, int sheetNumber, int headerRow,
			int numberOfColumns, boolean withIdentity) {
		super(file, table, sheetNumber, headerRow, numberOfColumns, withIdentity);
		this.eventHandler = eventHandler;

		// The data definition always comes from the import file, not from the table.
		this.dataDefinition = file.getDataDefinition();
	}

	private void stopFurtherProcessing() {
		super.stopProcessing();
		this.eventCausedStop = true;
	}
	
	@Override
	protected String getCorrectValue(SheetCell cell) {
		if (hasEventCausedStop()) {
			return cell.getValue();
		}
		String newValue;
		// The table maps the file column to its item, and the import file's definition gives that
		// item as the caller defined it, as the scan did. A cell in an unmapped column is kept as
		// read and logged.
		DataItem tableItem = super.getTable().getDataItemsByFileColumnIndex().get(cell.getLocation().getColumn());
		DataItem dataItem = tableItem == null ? null : dataDefinition.get(tableItem.getFileFieldIdentifier());
		ValidationState state = dataItem == null ? null : dataItem.getDataType().getValidationState(cell.getValue());

		if (dataItem == null) {
			newValue = cell.getValue();
			LOGGER.warn("No data definition found for cell {}", cell);
		}
		else if (state == ValidationState.OK) {
			if (eventHandler.stopOnSuccess(cell.getValue(), cell.getLocation().getRow(), cell.getLocation().getColumn(), dataItem)) {
				stopFurtherProcessing();
				// On a stop the current cell's own value is still returned, so it is stored like
				// any other.
				newValue = cell.getValue();
			}
			else {
				String value = eventHandler.validationSuccess(cell.getValue(), cell.getLocation().getRow(), cell.getLocation().getColumn(),
						dataItem);
				newValue = getUpdateValue(value, cell, dataItem);
			}
		}
		else {
			if (eventHandler.stopOnFailure(cell.getValue(), cell.getLocation().getRow(), cell.getLocation().getColumn(), state, dataItem)) {
				stopFurtherProcessing();
				newValue = cell.getValue();
			}
			else {
				String value = eventHandler.validationFailure(cell.getValue(), cell.getLocation().getRow(), cell.getLocation().getColumn(),
						state, dataItem);
				newValue = getUpdateValue(value, cell, dataItem);
			}
		}
		return newValue;
	}

	boolean hasEventCausedStop() {
		return eventCausedStop;
	}

	/**
	 * Applies the same rules as the scanner's replacement. A null value throws. An unchanged value
	 * is returned without revalidation. A changed invalid value is allowed only when its state is
	 * not database relevant.
	 */
	private static String getUpdateValue(String value, SheetCell cell, DataItem dataItem) {
		if (value == null) {
			throw new ImportException(String.format("Value '%s' for row %s column %s cannot be changed to null", cell.getValue(),
					cell.getDisplayRow(), cell.getDisplayColumn()));
		}
		String newValue;
		if (!value.equals(cell.getValue())) {
			ValidationState state = dataItem.getDataType().getValidationState(value);
			if (state != ValidationState.OK) {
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
			newValue = value;
		}
		else {
			newValue = cell.getValue();
		}
		return newValue;
	}
}
