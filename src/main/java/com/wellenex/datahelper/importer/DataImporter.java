/*
 * Contract for checking an import file against its definition and loading it into a temporary
 * table. In AbstractDataImporter, the table-name and data-item lookups throw IllegalStateException
 * until importData has built the table.
 */
package com.wellenex.datahelper.importer;

import java.io.IOException;
import java.util.List;

public interface DataImporter
{
	boolean dataExists( DataItem dataItem );

	boolean dataExists( String fieldName );

	DataColumn getColumnDetails( DataItem dataItem );

	DataColumn getColumnDetails( String fieldName );

	DataItem getDataItem( int fieldIndex );

	DataItem getDataItem( String fieldName );

	List<ValidationState> getDataProblems( DataItem dataItem );

	FileType getFileType();

	String getTableColumnName( DataItem dataItem );

	String getTableColumnName( int fieldIndex );

	String getTableColumnName( String fieldName );

	String getTableIdentityColumnName();

	String getTableName();

	/**
	 * The no-argument form imports without an identity column.
	 */
	void importData() throws IOException;

	void importData( boolean withIdentity ) throws IOException;

	boolean isDataOkToImport();

	boolean isDataValid();

	boolean isDataValid( DataItem dataItem );

	void removeData();
}
