/*
 * Walks the first sheet's rows once, printing each with its Excel row number and keeping the first
 * row with data as the heading. The heading's non-empty texts become string items of a definition,
 * so the import expects those column names in the file. The converter then writes the .tsv, the
 * importer loads the sheet into an in-memory table, and that table's rows are printed as
 * column=value pairs before the table is removed and the connection closed.
 */
package com.wellenex.datahelper.example;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import com.wellenex.datahelper.excel.ExcelFileConverter;
import com.wellenex.datahelper.excel.SheetCell;
import com.wellenex.datahelper.excel.SheetRow;
import com.wellenex.datahelper.excel.SimpleExcel;
import com.wellenex.datahelper.importer.DataDefinition;
import com.wellenex.datahelper.importer.DataImportFactory;
import com.wellenex.datahelper.importer.DataImporter;

/**
 * Reads the first sheet of the workbook named on the command line, prints its rows, writes it as
 * tab-separated text beside the workbook, and imports it into H2 in DB2 mode, which stands in for
 * DB2 here.
 */
public class ImportExample {

    public static void main(String[] args) throws Exception {
        // The workbook path is the only argument, and it must be given.
        File workbook = new File(args[0]);

        SheetRow headingRow = null;
        for (SheetRow row : new SimpleExcel(workbook)) {
            StringBuilder line = new StringBuilder();
            String separator = "";
            for (SheetCell cell : row) {
                line.append(separator).append(cell.getValue());
                separator = " | ";
            }
            System.out.println((row.getRow() + 1) + ": " + line);
            // Only the first row with data is kept; rows without data before it are printed but
            // never used as the heading.
            if (headingRow == null && row.hasData()) {
                headingRow = row;
            }
        }

        // Replaces the last extension, so "data/book.xlsx" gives "data/book.tsv".
        File tsv = new File(workbook.getPath().replaceFirst("\\.[^.]*$", "") + ".tsv");
        new ExcelFileConverter(workbook, tsv).convert();
        System.out.println("Written " + tsv);

        DataDefinition definition = new DataDefinition();
        for (SheetCell cell : headingRow) {
            if (!cell.getValue().isEmpty()) {
                definition.addStringDataItem(cell.getValue());
            }
        }
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:example;MODE=DB2");
        try {
            DataImporter importer = DataImportFactory.getImporter(workbook, definition, connection);
            importer.importData();
            Statement statement = connection.createStatement();
            ResultSet rows = statement.executeQuery("SELECT * FROM " + importer.getTableName());
            ResultSetMetaData columns = rows.getMetaData();
            System.out.println("Imported into " + importer.getTableName() + ":");
            while (rows.next()) {
                StringBuilder line = new StringBuilder();
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    // JDBC column indexes start at 1, so column 1 is written without the ", "
                    // separator.
                    line.append(i == 1 ? "" : ", ").append(columns.getColumnName(i)).append('=').append(rows.getString(i));
                }
                System.out.println(line);
            }
            statement.close();
            importer.removeData();
        } finally {
            connection.close();
        }
    }
}
