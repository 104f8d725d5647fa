/*
 * Static entry points that wrap a File or path name and a definition in an ImportFile, then pass
 * it to a single overload that always creates an ExcelDataImporter. Overloads without an event
 * handler pass null, so a missing mandatory column never stops an import started through them.
 */
package com.wellenex.datahelper.importer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;

public class DataImportFactory
{
	public static DataImporter getImporter( final File file, final DataDefinition dataDefinition, final Connection connection ) throws IOException, FileNotFoundException
	{
		return getImporter( new ImportFile( file, dataDefinition ), null, connection );
	}

	public static DataImporter getImporter( final File file, final DataDefinition dataDefinition, final EventHandler eventHandler, final Connection connection ) throws IOException,
	                                                                                                                                                               FileNotFoundException
	{
		return getImporter( new ImportFile( file, dataDefinition ), eventHandler, connection );
	}

	public static DataImporter getImporter( final ImportFile importFile, final Connection connection ) throws IOException, FileNotFoundException
	{
		return getImporter( importFile, null, connection );
	}

	public static DataImporter getImporter( final ImportFile importFile, final EventHandler eventHandler, final Connection connection ) throws IOException, FileNotFoundException
	{
		// Every overload ends here, so every importer returned is built by ExcelDataImporter.
		return ExcelDataImporter.createDataImporter( importFile, eventHandler, connection );
	}

	public static DataImporter getImporter( final String fileName, final DataDefinition dataDefinition, final Connection connection ) throws IOException, FileNotFoundException
	{
		// A relative file name resolves against the JVM's working directory, as java.io.File does.
		return getImporter( new ImportFile( new File( fileName ), dataDefinition ), null, connection );
	}

	public static DataImporter getImporter( final String fileName, final DataDefinition dataDefinition, final EventHandler eventHandler, final Connection connection ) throws IOException,
	                                                                                                                                                                       FileNotFoundException
	{
		return getImporter( new ImportFile( new File( fileName ), dataDefinition ), eventHandler, connection );
	}
}
