/*
 * Builds an importer for spreadsheet files and picks the plain or the event-reporting scanner and
 * reader depending on whether an event handler is supplied. createDataImporter runs the scan
 * before it constructs the importer, and getImportReader later reads the header row that scan
 * found.
 */
package com.wellenex.datahelper.importer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;

class ExcelDataImporter extends AbstractDataImporter
{

    private ExcelDataImporter(ImportFile importFile, DataScanner scanner, EventHandler eventHandler, Connection connection) throws IOException, FileNotFoundException
    {
        super(importFile, scanner, eventHandler, connection);
    }

    @Override
    public ImportReader getImportReader(ImportFile definition, TemporaryTable temporaryTable, EventHandler eventHandler, int numberOfColumns, boolean withIdentity)
    {
        // The constructor is private and createDataImporter passes only an ExcelDataScanner or its
        // ExcelEventDataScanner subclass, so this cast holds.
        ExcelDataScanner excelScanner = (ExcelDataScanner) getScanner();
        if (eventHandler == null)
        {
            return new ExcelImportReader(definition, temporaryTable, 1, excelScanner.getHeaderRow(), numberOfColumns, withIdentity);
        }
        return new ExcelEventImportReader(definition, temporaryTable, eventHandler, 1, excelScanner.getHeaderRow(), numberOfColumns, withIdentity);

    }

    static ExcelDataImporter createDataImporter(ImportFile file, EventHandler eventHandler, Connection conn) throws FileNotFoundException, IOException
    {
        // Fails before any scanner is created when the definition lists no data items.
        if (file.getDataDefinition().getDataItems().isEmpty())
        {
            throw new IllegalStateException("No data items have been added to definition");
        }
        ExcelDataScanner scanner;
        if (eventHandler == null)
        {
            scanner = new ExcelDataScanner(file.getFile(), file.getDataDefinition().hasHeader());
        }
        else
        {
            scanner = new ExcelEventDataScanner(file.getFile(), file.getDataDefinition(), eventHandler, file.getDataDefinition().hasHeader());
        }
        // Scans here, so the header row and the column descriptions are filled before the importer
        // uses them.
        scanner.process();
        return new ExcelDataImporter(file, scanner, eventHandler, conn);
    }

}
