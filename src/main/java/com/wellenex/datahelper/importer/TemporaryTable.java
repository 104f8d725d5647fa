package com.wellenex.datahelper.importer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared global temporary table with one column per DataItem, filled through one prepared insert
 * executed in batches.
 */
class TemporaryTable {

	private static final Logger LOGGER = LoggerFactory.getLogger(TemporaryTable.class);
	private static final short MAX_COLUMN_SIZE = 10;
	/**
	 * Shared by all instances, so each table gets its own name: SESSION.T0, SESSION.T1 and so on.
	 */
	private static final AtomicInteger NEXT_ID = new AtomicInteger(0);
	private final Map<Integer, DataItem> dataItemsByFileColumnIndex;
	private final Map<String, DataItem> dataItemsByFileColumnName;
	private final Set<Integer> usedColumns = new HashSet<Integer>();
	private final Connection connection;
	private final DataDefinition dataDefinition;
	private final PreparedStatement insertStatement;
	private final String tableName = new StringBuilder("SESSION.T").append(NEXT_ID.getAndIncrement()).toString();
	private int batchCount;

	/**
	 * A temporary table fronts a DataDefinition's contents, each column
	 * represents a DataItem. By default data is added with the column named
	 * after the data item.
	 * 
	 * @param dataDefinition
	 *            rules for the data
	 * @param connection
	 *            connection to use
	 */
	TemporaryTable(DataDefinition dataDefinition, Connection connection) {
		LOGGER.debug("Temporary table name will be {}", tableName);
		this.connection = connection;
		this.dataDefinition = dataDefinition;
		// Order matters. createTable assigns table column names, and the insert statement needs
		// them and the items mapped below. Building the insert then sets the column numbers that
		// addValue relies on.
		createTable();

		this.dataItemsByFileColumnIndex = new TreeMap<Integer, DataItem>();
		this.dataItemsByFileColumnName = new LinkedHashMap<String, DataItem>(this.dataDefinition.size() + 1);

		for (DataItem item : dataDefinition) {
			if (item.isIncludedInFile()) {
				// Only items included in the file are mapped. Two items with the same file index
				// leave only the last one mapped.
				this.dataItemsByFileColumnIndex.put(item.getFileFieldIndex(), item);
				this.dataItemsByFileColumnName.put(item.getFileFieldIdentifier(), item);
			}
		}
		this.insertStatement = createInsertStatement();
	}

	/**
	 * Names must be unique within 10 characters. "Order Date" and "Order-Date" both give
	 * ORDERDATE, so the second becomes ORDERDATE1 and a third ORDERDATE2. For CUSTOMERNA, a
	 * duplicate becomes CUSTOMERN1.
	 */
	private void allocateDatabaseColumns() {
		Set<String> existingNames = new HashSet<String>(dataDefinition.size());
		for (DataItem dataItem : dataDefinition) {
			String columnName = createColumnName(dataItem.getFileFieldIdentifier());
			int number = 1;
			while (existingNames.contains(columnName)) {
				// Ensure uniqueness
				columnName = new StringBuilder(StringUtils.left(columnName, MAX_COLUMN_SIZE - String.valueOf(number).length())).append(
						number++).toString();
			}
			dataItem.setTableColumnName(columnName);
			existingNames.add(columnName);
		}
	}
	
	private void closeStatement(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			}
			catch (SQLException e) {
			}
		}
	}

	private PreparedStatement createInsertStatement() {
		// Create statement
		String[] columns = getTableColumnNamesByFileOrder();
		// A definition with no items in the file cannot build an insert.
		if (columns.length == 0) {
			throw new IllegalStateException("No columns with data");
		}
		String sql = new StringBuilder("INSERT INTO ").append(tableName).append("(").append(StringUtils.join(columns, ", ")).append(
				") VALUES (").append(StringUtils.repeat("?", ", ", columns.length)).append(")").toString();
		try {
			LOGGER.debug("Insert statement: '{}'", sql);
			return connection.prepareStatement(sql);
		}
		catch (SQLException e) {
			throw new ImportException(String.format("Failed to create insert statement '%s'", sql), e);
		}
	}

	private void createTable() {
		allocateDatabaseColumns();

		StringBuilder sql = new StringBuilder(500);
		sql.append("DECLARE GLOBAL TEMPORARY TABLE ");
		sql.append(tableName);
		sql.append(" (");

		int processedItems = 0;
		int numberOfItems = dataDefinition.size();

		for (DataItem dataItem : dataDefinition) {
			processedItems++;
			sql.append(dataItem.getTableColumnName());
			sql.append(' ');
			sql.append(getColumnDataType(dataItem));
			if (processedItems < numberOfItems) {
				sql.append(", ");
			}
		}
		// WITH REPLACE lets a declaration replace an existing temporary table of the same name.
		sql.append(") WITH REPLACE");

		Statement statement = null;
		try {
			statement = connection.createStatement();
			LOGGER.debug("Creating table using '{}'", sql);
			statement.execute(sql.toString());
		}
		catch (SQLException e) {
			throw new ImportException(String.format("Failed to create temporary table '%s'", sql.toString()), e);
		}
		finally {
			closeStatement(statement);
		}
	}

	/**
	 * Sizes of zero or less become 1, so a max length of 0 yields CHAR(1).
	 */
	private int ensureMin(int value) {
		if (value < 1) {
			return 1;
		}
		else {
			return value;
		}
	}

	private String getColumnDataType(DataItem dataItem) {
		String fieldType;
		DataItem.DataType dataType = dataItem.getDataType();
		if (dataType instanceof DataItem.BooleanDataType) {
			fieldType = "CHAR(1)";
		}
		else {
			if (dataType instanceof DataItem.NumericDataType) {
				DataItem.NumericDataType numericDataType = (DataItem.NumericDataType) dataType;
				fieldType = new StringBuilder("DECIMAL (").append(ensureMin(numericDataType.getPercision())).append(", ").append(
						numericDataType.getScale()).append(")").toString();
			}
			else {
				// Any type that is neither boolean nor numeric is cast to StringDataType; any
				// other type throws ClassCastException.
				DataItem.StringDataType stringDataType = (DataItem.StringDataType) dataType;
				fieldType = new StringBuilder("CHAR(").append(ensureMin(stringDataType.getMaxLength())).append(")").toString();
			}
		}
		return fieldType;
	}

	/**
	 * Columns are numbered from 1 in file order, matching JDBC parameter indexes. Only the items
	 * mapped by file index get a column in the insert, so every parameter is set for each row;
	 * the other columns are left null.
	 */
	private String[] getTableColumnNamesByFileOrder() {
		List<DataItem> itemsWithData = new ArrayList<DataItem>(dataItemsByFileColumnIndex.values());
		sortByFileColumn(itemsWithData);
		String[] columns = new String[itemsWithData.size()];
		int colIndex = 0;
		for (DataItem dataItem : itemsWithData) {
			columns[colIndex++] = dataItem.getTableColumnName();
			dataItem.setTableColumnNumber(colIndex);
		}
		return columns;
	}

	/**
	 * Add a value to a line
	 * 
	 * @param fileColumn
	 *            file column the value comes from
	 * @param value
	 *            value to add
	 * @throws SQLException
	 *             if the value cannot be set
	 */
	void addValue(int fileColumn, String value) throws SQLException {
		final DataItem dataItem = dataItemsByFileColumnIndex.get(fileColumn);
		if (dataItem == null) {
			LOGGER.debug("Unexpected data '{}' in file column {} ignored", value, fileColumn);
			return;
		}
		if (dataItem.isNumeric()) {
			try {
				// A value BigDecimal cannot parse, including the empty string, is raised as an
				// ImportException.
				insertStatement.setBigDecimal(dataItem.getTableColumnNumber(), new BigDecimal(value));
			}
			catch (NumberFormatException nfe) {
				throw new ImportException(String.format("Value of '%s' cannot be added to numeric column '%s' for data item '%s'", value,
						dataItem.getTableColumnName(), dataItem.getFileFieldName()), nfe);
			}
		}
		else if (dataItem.isAlphaNumeric()) {
			insertStatement.setString(dataItem.getTableColumnNumber(), value);
		}
		else if (dataItem.isBoolean()) {
			// Only "true", in any case, stores Y. Anything else, null included, stores N.
			insertStatement.setString(dataItem.getTableColumnNumber(), Boolean.valueOf(value) ? "Y" : "N");
		}
		// Records the column so commitRow does not overwrite it with a default.
		usedColumns.add(fileColumn);
	}

	void cleanUp() throws SQLException {
		try {
			// Flushes the remaining batch. The statement is closed even if that execution fails.
			if (batchCount > 0) {
				LOGGER.trace("Executing batch...");
				insertStatement.executeBatch();
				batchCount = 0;
			}
		}
		finally {
			closeStatement(insertStatement);
		}
	}

	/**
	 * Flag that a row has been completed, in other words all columns have data.
	 * Any remaining columns are populated with default values.
	 * 
	 * @throws SQLException
	 *             if the row cannot be added
	 */
	void commitRow() throws SQLException {
		// Unset columns get defaults of 0, "" or false. A row is batched only if at least one file
		// column was set by a caller, not by these defaults.
		boolean rowWithSignificantData = false;

		for (Map.Entry<Integer, DataItem> entry : dataItemsByFileColumnIndex.entrySet()) {
			int columnIndex = entry.getKey();
			if (columnIndex == DataItem.IDENTITY_FIELD_INDEX) {
				continue;
			}
			if (usedColumns.contains(columnIndex)) {
				rowWithSignificantData = true;
			}
			else {
				DataItem item = entry.getValue();
				if (item.isNumeric()) {
					addValue(columnIndex, "0");
				}
				else if (item.isAlphaNumeric()) {
					addValue(columnIndex, "");
				}
				else if (item.isBoolean()) {
					addValue(columnIndex, "false");
				}
			}
		}
		usedColumns.clear();

		if (rowWithSignificantData) {
			insertStatement.addBatch();
			batchCount++;
			// The batch runs on its 1001st row. Rows left over are executed by cleanUp.
			if (batchCount > 1000) {
				LOGGER.trace("Executing batch...");
				insertStatement.executeBatch();
				batchCount = 0;
			}
		}
		else {
			LOGGER.debug("Row with no relavent data found");
		}
	}

	Connection getConnection() {
		return connection;
	}

	DataDefinition getDataDefinition() {
		return dataDefinition;
	}

	Map<Integer, DataItem> getDataItemsByFileColumnIndex() {
		// Callers get read-only views of the maps.
		return Collections.unmodifiableMap(dataItemsByFileColumnIndex);
	}

	Map<String, DataItem> getDataItemsByFileColumnName() {
		return Collections.unmodifiableMap(dataItemsByFileColumnName);
	}

	String getTableName() {
		return tableName;
	}

	void removeTable() {
		Statement statement = null;
		try {
			statement = connection.createStatement();
			LOGGER.debug("About to drop table {}", tableName);
			statement.execute(new StringBuilder("DROP TABLE ").append(tableName).toString());
		}
		catch (SQLException e) {
			// A failed drop is logged and not thrown.
			LOGGER.error("Failed to drop table {}", tableName, e);
		}
		finally {
			closeStatement(statement);
		}
	}

	private static List<DataItem> sortByFileColumn(List<DataItem> dataItems) {
		// Ensure created columns are ordered by the file columns
		Collections.sort(dataItems, new Comparator<DataItem>() {
			@Override
			public int compare(DataItem item1, DataItem item2) {
				return item1.getFileFieldIndex() - item2.getFileFieldIndex();
			}
		});
		return dataItems;
	}

	static String createColumnName(String title) {
		// Strips every character that is not a letter or digit, truncates to 10 and upper-cases.
		// "Order Date #2" gives ORDERDATE2.
		final String valid = title.replaceAll("[^a-zA-Z0-9]+", "");
		return StringUtils.left(valid, MAX_COLUMN_SIZE).toUpperCase();
	}
}
