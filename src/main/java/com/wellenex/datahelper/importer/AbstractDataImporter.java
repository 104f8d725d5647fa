/*
 * Checks a scanned import file against its data definition and, if it passes, loads it into a
 * temporary database table through a reader that the subclass supplies. The scanner supplies
 * statistics for each column. They are looked up by trimmed, upper-cased heading when the
 * definition has a header, and by position in the definition when it has none. Validity is worked
 * out once, lazily, on the first call to isDataOkToImport or isDataValid, and that same pass
 * writes each item's file field index; the cached verdicts are never reset. importData must build
 * the table before the table-name and data-item lookups, which otherwise throw
 * IllegalStateException, and removeData returns the importer to that unimported state.
 */
package com.wellenex.datahelper.importer;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractDataImporter implements DataImporter
{
	private static final Logger LOGGER = LoggerFactory.getLogger( AbstractDataImporter.class );

	private final Connection connection;
	private final DataScanner scanner;
	private final EventHandler eventHandler;
	private final ImportFile importFile;
	/**
	 * Both stay null until workOutValidity runs, then hold the cached verdicts that the boolean
	 * getters unbox.
	 */
	private Boolean okToImport;
	private Boolean dataValid;
	/**
	 * Null before importData and again after removeData; assertDataImported throws while it is
	 * null.
	 */
	private TemporaryTable table;
	/**
	 * Assigned only by importData, and only when no missing mandatory column stops the import.
	 */
	protected ImportReader importReader;

	public AbstractDataImporter( ImportFile importFile, DataScanner scanner, EventHandler eventHandler, Connection connection )
	{
		this.eventHandler = eventHandler;
		this.importFile = importFile;
		this.scanner = scanner;
		// The handler may be null, as the factory overloads without one pass null;
		// stopForMissingColumn then never stops.
		this.scanner.setEventHandler( eventHandler );
		this.connection = connection;
	}

	@Override
	public boolean dataExists( final DataItem dataItem )
	{
		return getColumnDetails( dataItem ) != null;
	}

	@Override
	public boolean dataExists( final String fieldName )
	{
		return getColumnDetails( fieldName ) != null;
	}

	@Override
	public DataColumn getColumnDetails( final DataItem dataItem )
	{
		// With a header the item is matched by its identifier; without one, by its position in the
		// definition.
		return importFile.getDataDefinition().hasHeader()
			       ? getColumnDetails( dataItem.getFileFieldIdentifier() )
			       : getColumnDetailsByPosition( dataItem.getFileFieldName() );
	}

	@Override
	public DataColumn getColumnDetails( final String fieldName )
	{
		// The heading lookup trims and upper-cases the name first, so " amount " and "AMOUNT" find
		// the same column.
		return importFile.getDataDefinition().hasHeader()
			       ? getScanner().getColumnDescriptionsByFieldName().get( DataColumn.getIdentifierFromHeadingName( fieldName ) )
			       : getColumnDetailsByPosition( fieldName );
	}

	public Connection getConnection()
	{
		return connection;
	}

	@Override
	public DataItem getDataItem( final int fieldIndex )
	{
		assertDataImported();
		// Returns null when the table holds no item under that file column index.
		return table.getDataItemsByFileColumnIndex().get( fieldIndex );
	}

	@Override
	public DataItem getDataItem( final String fieldName )
	{
		assertDataImported();
		return table.getDataItemsByFileColumnName().get( DataItem.getFieldIdentifierFromName( fieldName ) );
	}

	@Override
	public List<ValidationState> getDataProblems( final DataItem dataItem )
	{
		List<ValidationState> problems = new ArrayList<ValidationState>();
		// A scan that did not complete is reported, and the column is still checked, so the list
		// can hold several states.
		if ( !scanner.scanCompleted() )
		{
			problems.add( ValidationState.PROCESS_FAILED );
		}

		DataColumn column = getColumnDetails( dataItem );
		// A missing column is a problem only for mandatory items; a missing optional item yields
		// an empty list.
		if ( column == null )
		{
			if ( dataItem.isMandatory() )
			{
				problems.add( ValidationState.COLUMN_MISSING );
			}
		}
		else
		{
			problems.addAll( dataItem.getDataType().getValidationProblems( column ) );
		}

		return Collections.unmodifiableList( problems );
	}

	public EventHandler getEventHandler()
	{
		return eventHandler;
	}

	@Override
	public FileType getFileType()
	{
		return scanner.getFileType();
	}

	public ImportFile getImportFile()
	{
		return importFile;
	}

	public DataScanner getScanner()
	{
		return scanner;
	}

	@Override
	public String getTableColumnName( final DataItem dataItem )
	{
		// Passes the item's identifier into the String overload, which derives an identifier from
		// it again before the lookup.
		return getTableColumnName( dataItem.getFileFieldIdentifier() );
	}

	@Override
	public String getTableColumnName( final int fieldIndex )
	{
		assertDataImported();
		DataItem dataItem = getDataItem( fieldIndex );
		return dataItem == null ? null : dataItem.getTableColumnName();
	}

	@Override
	public String getTableColumnName( final String fieldName )
	{
		assertDataImported();
		DataItem dataItem = getDataItem( fieldName );
		return dataItem == null ? null : dataItem.getTableColumnName();
	}

	@Override
	public String getTableIdentityColumnName()
	{
		assertDataImported();
		// The identity column is registered under a reserved field index
		DataItem dataItem = getDataItem( DataItem.IDENTITY_FIELD_INDEX );
		// Null here means the data was imported with importData(false), so no identity item was
		// added.
		if ( dataItem == null )
		{
			throw new IllegalStateException( "Identity Column was not requested" );
		}
		return dataItem.getTableColumnName();
	}

	@Override
	public String getTableName()
	{
		assertDataImported();
		return table.getTableName();
	}

	@Override
	public void importData() throws IOException
	{
		importData( false );
	}

	@Override
	public void importData( boolean withIdentity ) throws IOException
	{
		// This call also runs the lazy validation and column mapping, so importData needs no
		// earlier validity call.
		if ( isDataOkToImport() )
		{
			// The table is created and assigned before the missing-column check, so if the import
			// stops there the table still exists, getTableName works, and removeData can drop it.
			table = new TemporaryTable( getCompleteDefinition( withIdentity ), connection );

			if ( continueWithMissingColumns() )
			{
				// The reader receives the column count the scanner found, which can differ from
				// the number of definition items.
				int numberOfColumns = scanner.getNumberOfColumns();
				importReader = getImportReader( importFile, table, eventHandler, numberOfColumns, withIdentity );
				importReader.process();
			}
		}
		else
		{
			throw new ImportException( "Data doesn't match supplied definition" );
		}
	}

	@Override
	public boolean isDataOkToImport()
	{
		workOutValidity();
		return okToImport;
	}

	@Override
	public boolean isDataValid()
	{
		workOutValidity();
		return dataValid;
	}

	@Override
	public boolean isDataValid( final DataItem dataItem )
	{
		return getDataProblems( dataItem ).isEmpty();
	}

	@Override
	public void removeData()
	{
		// A second call after removal does nothing.
		if ( table == null )
		{
			return;
		}
		table.removeTable();
		table = null;
	}

	private void assertDataImported()
	{
		if ( table == null )
		{
			throw new IllegalStateException( "Data has not been imported" );
		}
	}

	private boolean continueWithMissingColumns()
	{
		DataDefinition dataDefinition = importFile.getDataDefinition();
		boolean continueWithMissingColumns = true;
		// The loop uses &= rather than a short-circuit, so the handler is asked about every
		// missing mandatory item; for example, if the first reply is stop and the second is not,
		// both are asked and the result is still false.
		for ( DataItem dataItem : dataDefinition )
		{
			if ( !dataItem.isIncludedInFile() && dataItem.isMandatory() )
			{
				continueWithMissingColumns &= !stopForMissingColumn( dataItem );
			}
		}
		return continueWithMissingColumns;
	}

	private DataColumn getColumnDetailsByPosition( final String fieldName )
	{
		DataDefinition dataDefinition = importFile.getDataDefinition();

		// -1 means the field name is not in the definition, so no column details exist.
		int index = dataDefinition.getIndexPosition( fieldName );
		if ( index == -1 )
		{
			return null;
		}

		// The item's position in the definition is used as the key into the scanner's column map.
		return getScanner().getColumnDescriptionsByColumn().get( index );
	}

	private DataDefinition getCompleteDefinition( boolean withIdentity )
	{
		DataDefinition completeDefinition = new DataDefinition();
		DataDefinition dataDefinition = importFile.getDataDefinition();
		Map<String, DataColumn> columnsByName = scanner.getColumnDescriptionsByFieldName();
		Map<Integer, DataColumn> columnsByIndex = scanner.getColumnDescriptionsByColumn();

		// The identity item is added first, so it comes before every file item in the complete
		// definition.
		if ( withIdentity )
		{
			DataItem identityDataItem = DataItem.createIdentityDataItem();
			completeDefinition.addDataItem( identityDataItem );
		}

		// The index advances for every definition item, including those absent from the file, so
		// it stays equal to the definition position used by the no-header lookup.
		int index = 0;
		for ( DataItem dataItem : dataDefinition )
		{
			if ( dataItem.isIncludedInFile() )
			{
				// Types with a limit keep their declared sizes; the others are sized from the
				// scanned column, and an item whose column is not found is left out of the table
				// definition.
				if ( dataItem.getDataType().hasLimit() )
				{
					completeDefinition.addDataItem( dataItem );
				}
				else
				{
					DataColumn column;
					if ( dataDefinition.hasHeader() )
					{
						column = columnsByName.get( dataItem.getFileFieldIdentifier() );
					}
					else
					{
						column = columnsByIndex.get( index );
					}
					if ( column != null )
					{
						completeDefinition.addDataItem( updatedDataItem( dataItem, column ) );
					}
				}
			}
			else
			{
				LOGGER.trace( "No data found for {}", dataItem );
			}
			index++;
		}
		return completeDefinition;
	}

	private void mapColumnsToDefinition()
	{
		DataDefinition dataDefinition = importFile.getDataDefinition();

		// Each item found in the file gets the scanner's column index; a missing mandatory item
		// gets -1; a missing optional item is left unchanged.
		if ( dataDefinition.hasHeader() )
		{
			Map<String, DataColumn> columns = scanner.getColumnDescriptionsByFieldName();
			for ( DataItem dataItem : dataDefinition )
			{
				DataColumn column = columns.get( dataItem.getFileFieldIdentifier() );
				if ( column == null )
				{
					if ( dataItem.isMandatory() )
					{
						dataItem.setFileFieldIndex( -1 );
					}
				}
				else
				{
					dataItem.setFileFieldIndex( column.getColumnIndex() );
				}
			}
		}
		else
		{
			Map<Integer, DataColumn> columns = scanner.getColumnDescriptionsByColumn();
			int index = 0;
			for ( DataItem dataItem : dataDefinition )
			{
				// The nth definition item is paired with the column stored under key n.
				DataColumn column = columns.get( index++ );
				if ( column == null )
				{
					if ( dataItem.isMandatory() )
					{
						dataItem.setFileFieldIndex( -1 );
					}
				}
				else
				{
					dataItem.setFileFieldIndex( column.getColumnIndex() );
				}
			}
		}
	}

	/**
	 * A numeric item is narrowed only if the column held numbers. A string item is resized to the
	 * longest value seen, with minimum 0. A boolean item is kept as defined. Any other type throws.
	 */
	private DataItem updatedDataItem( final DataItem dataItem, final DataColumn column )
	{
		DataItem newDataItem;
		if ( dataItem.getDataType() instanceof DataItem.NumericDataType )
		{
			if ( column.isNumerics() )
			{
				// The min and max may be null when the column saw only null numbers, because
				// adjustAsNumber sets the numeric flag before its null check.
				newDataItem = DataItem.createNumericDataItem( dataItem, column.getPrecision(), column.getScale(), column.getMin(), column.getMax() );
			}
			else
			{
				newDataItem = dataItem;
			}
		}
		else if ( dataItem.getDataType() instanceof DataItem.StringDataType )
		{
			newDataItem = DataItem.createStringDataItem( dataItem, 0, column.getMaxLength() );
		}
		else if ( dataItem.isBoolean() )
		{
			newDataItem = dataItem;
		}
		else
		{
			throw new IllegalStateException( "Unexpected data type" );
		}
		return newDataItem;
	}

	private void workOutValidity()
	{
		// Runs only on the first call; later calls reuse the cached verdicts even if the
		// definition or scan has changed.
		if ( okToImport == null )
		{
			// Mapping runs first so that every item's file field index is set before the items are
			// checked.
			mapColumnsToDefinition();
			DataDefinition dataDefinition = importFile.getDataDefinition();
			boolean ok = true;
			boolean valid = true;
			boolean hasSomeData = false;
			for ( DataItem dataItem : dataDefinition )
			{
				List<ValidationState> problems = getDataProblems( dataItem );
				if ( !problems.isEmpty() )
				{
					valid = false;
				}

				if ( hasDatabaseRelevantProblem( problems ) )
				{
					ok = false;
					// The first database-relevant problem ends the loop, and later items are not
					// examined; both verdicts then come out false.
					break;
				}

				if ( dataItem.isIncludedInFile() )
				{
					hasSomeData = true;
				}
			}
			// Data with no problems is still not importable when no item is in the file, as with a
			// definition whose only items are optional and all absent; dataValid can be true only
			// when okToImport is.
			this.okToImport = ok && hasSomeData;
			this.dataValid = okToImport && valid;
		}
	}

	/**
	 * Subclasses supply the reader that reads the file's rows into the table.
	 */
	abstract ImportReader getImportReader( ImportFile importFile, TemporaryTable table, EventHandler eventHandler, int numberOfColumns, boolean withIdentity );

	/**
	 * Subclasses may override this; with no event handler, a missing mandatory column never stops
	 * the import.
	 */
	protected boolean stopForMissingColumn( final DataItem dataItem )
	{
		if ( eventHandler != null )
		{
			return eventHandler.stopOnMissingData( dataItem );
		}
		else
		{
			return false;
		}
	}

	/**
	 * An empty list gives false; any single database-relevant state gives true.
	 */
	private static boolean hasDatabaseRelevantProblem( List<ValidationState> dataProblems )
	{
		for ( ValidationState state : dataProblems )
		{
			if ( state.isDatabaseRelevant() )
			{
				return true;
			}
		}
		return false;
	}
}
