/*
 * Runs the importer against an in-memory database opened in DB2 mode, with workbooks written in
 * both formats by TestWorkbooks. Each test builds a DataDefinition, gets an importer from
 * DataImportFactory, which scans the sheet against the definition, and then checks the problems
 * found per item, the validity flags, or the rows importData leaves in the temporary table. The
 * Handler class records the items an EventHandler is told about and rewrites chosen values,
 * letting the tests see what the importer hands on and what it imports.
 */
package com.wellenex.datahelper.importer;

import static com.wellenex.datahelper.TestWorkbooks.SAMPLE;
import static com.wellenex.datahelper.TestWorkbooks.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataImporterTest {

    private static final List<String> FORMATS = Arrays.asList("book.xlsx", "book.xls");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Connection connection;

    /** Replaces the values it is given pairs for, hears of missing items and may stop on them. */
    private static class Handler implements EventHandler {
        /**
         * Maps a cell's text to the text to import instead; filled in pairs by the constructor.
         */
        private final Map<String, String> replacements = new HashMap<String, String>();
        private final boolean stopOnMissing;
        private final List<String> missing = new ArrayList<String>();
        /**
         * Every item passed to either validation callback, kept so a test can check they are the
         * definition's own objects.
         */
        private final List<DataItem> checked = new ArrayList<DataItem>();

        /**
         * fromTo holds from/to pairs, so ("beta", "delta") imports "delta" for "beta"; it needs an
         * even length, since i + 1 is read for each pair.
         */
        Handler(boolean stopOnMissing, String... fromTo) {
            this.stopOnMissing = stopOnMissing;
            for (int i = 0; i < fromTo.length; i += 2) {
                replacements.put(fromTo[i], fromTo[i + 1]);
            }
        }

        @Override
        public boolean stopOnFailure(String value, int row, int column, ValidationState state, DataItem item) {
            // Returning false on every failed check lets the scan carry on past it; only a missing
            // item can stop this handler.
            return false;
        }

        @Override
        public boolean stopOnMissingData(DataItem item) {
            missing.add(item.getFileFieldName());
            // The answer follows the constructor's flag; with true, a test below expects the
            // item's problems to include PROCESS_FAILED.
            return stopOnMissing;
        }

        @Override
        public boolean stopOnSuccess(String value, int row, int column, DataItem item) {
            return false;
        }

        @Override
        public String validationFailure(String value, int row, int column, ValidationState state, DataItem item) {
            checked.add(item);
            // The returned text is what gets imported, whether the check passed or failed, so
            // "12.5" can become "9.5".
            return replacements.containsKey(value) ? replacements.get(value) : value;
        }

        @Override
        public String validationSuccess(String value, int row, int column, DataItem item) {
            checked.add(item);
            return replacements.containsKey(value) ? replacements.get(value) : value;
        }
    }

    @Before
    public void connect() throws SQLException {
        // Each test gets a new connection, closed after it, so with nothing else holding the
        // in-memory database, tables from one test don't reach the next.
        connection = DriverManager.getConnection("jdbc:h2:mem:import;MODE=DB2");
    }

    @After
    public void disconnect() throws SQLException {
        connection.close();
    }

    private static DataDefinition sampleDefinition(boolean header) {
        DataDefinition definition = new DataDefinition(header);
        definition.addStringDataItem("Name");
        definition.addNumericDataItem("Amount");
        definition.addBooleanDataItem("Active");
        return definition;
    }

    /** The table's rows, each as its columns' trimmed values joined by '|'. */
    private List<String> rows(String table) throws SQLException {
        List<String> rows = new ArrayList<String>();
        Statement statement = connection.createStatement();
        try {
            // table may also be a parenthesised subquery, as the last test passes.
            ResultSet resultSet = statement.executeQuery("SELECT * FROM " + table);
            while (resultSet.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    // Every value read must be non-null, since trim is called on it.
                    row.append(i == 1 ? "" : "|").append(resultSet.getString(i).trim());
                }
                rows.add(row.toString());
            }
        } finally {
            statement.close();
        }
        return rows;
    }

    @Test
    public void importsTheSheetWithItsIdentityColumnAndRemovesIt() throws Exception {
        for (String name : FORMATS) {
            DataImporter importer = DataImportFactory.getImporter(write(folder.newFile(name), SAMPLE), sampleDefinition(true), connection);
            assertTrue(name, importer.isDataOkToImport());
            assertTrue(name, importer.isDataValid());
            // The test expects the table to gain an identity column named FILEINDEX when
            // importData is called with true.
            importer.importData(true);
            assertEquals(name, "FILEINDEX", importer.getTableIdentityColumnName());
            String table = importer.getTableName();
            // The identity values 1, 2 and 4 are the zero-based sheet rows of the three data rows,
            // skipping SAMPLE's missing row 3; amounts show two decimals, as in -7.25, and
            // booleans are stored as Y and N.
            assertEquals(name, Arrays.asList("1|alpha|12.50|Y", "2|beta|3.00|N", "4|gamma|-7.25|Y"), rows(table));
            importer.removeData();
            try {
                rows(table);
                // removeData must drop the table, so reading it again has to fail with an
                // SQLException.
                fail(name + ": the table was not dropped");
            } catch (SQLException expected) {
                // dropped
            }
        }
    }

    @Test
    public void matchesColumnsByPositionWithoutAHeader() throws Exception {
        for (String name : FORMATS) {
            // Drops the heading row, so the sheet starts with alpha at row 0 and is matched to the
            // items by position.
            File file = write(folder.newFile(name), Arrays.copyOfRange(SAMPLE, 1, SAMPLE.length));
            DataDefinition definition = new DataDefinition(false);
            definition.addStringDataItem("Name");
            // Precision 4 and scale 2, with values from -10 to 10 allowed.
            DataItem amount = definition.addNumericDataItem("Amount", 4, 2, -10, 10);
            definition.addBooleanDataItem("Active");
            DataImporter importer = DataImportFactory.getImporter(file, definition, connection);
            // 12.5 is above the item's maximum, yet the table can hold it.
            assertEquals(name, Collections.singletonList(ValidationState.NUMERIC_TOO_BIG), importer.getDataProblems(amount));
            assertTrue(name, importer.isDataOkToImport());
            // A value outside the item's range makes the data invalid while the import is still
            // allowed.
            assertFalse(name, importer.isDataValid());
            importer.importData();
            // Called without an argument, importData gives rows with no identity value.
            assertEquals(name, Arrays.asList("alpha|12.50|Y", "beta|3.00|N", "gamma|-7.25|Y"), rows(importer.getTableName()));
        }
    }

    @Test
    public void refusesADefinitionTheSheetBreaks() throws Exception {
        for (String name : FORMATS) {
            DataDefinition definition = new DataDefinition();
            // A maximum length of 3, which "alpha" and the other names exceed.
            DataItem nameItem = definition.addStringDataItem("Name", 3);
            DataItem amount = definition.addNumericDataItem("Amount", 4, 2, -10, 10);
            DataItem lacking = definition.addStringDataItem("Lacking");
            DataImporter importer = DataImportFactory.getImporter(write(folder.newFile(name), SAMPLE), definition, connection);
            // Each item gets exactly one problem, and together they leave the data not OK to
            // import.
            assertFalse(name, importer.isDataOkToImport());
            assertFalse(name, importer.isDataValid());
            assertEquals(name, Collections.singletonList(ValidationState.STRING_TOO_LONG), importer.getDataProblems(nameItem));
            assertEquals(name, Collections.singletonList(ValidationState.NUMERIC_TOO_BIG), importer.getDataProblems(amount));
            assertEquals(name, Collections.singletonList(ValidationState.COLUMN_MISSING), importer.getDataProblems(lacking));
            try {
                // importData refuses with ImportException when the data is not OK to import.
                importer.importData();
                fail(name + ": imported");
            } catch (ImportException expected) {
                // refused
            }
        }
    }

    @Test
    public void importsBooleanCellsUnderAStringItem() throws Exception {
        for (String name : FORMATS) {
            DataDefinition definition = new DataDefinition();
            // The Active column holds boolean cells, which arrive as the text "true" and "false".
            definition.addStringDataItem("Active");
            DataImporter importer = DataImportFactory.getImporter(write(folder.newFile(name), SAMPLE), definition, connection);
            importer.importData();
            assertEquals(name, Arrays.asList("true", "false", "true"), rows(importer.getTableName()));
        }
    }

    @Test(expected = IllegalStateException.class)
    public void refusesAnEmptyDefinition() throws Exception {
        // getImporter itself rejects a definition with no items.
        DataImportFactory.getImporter(write(folder.newFile("book.xlsx"), SAMPLE), new DataDefinition(), connection);
    }

    @Test
    public void importsTheValuesAnEventHandlerGives() throws Exception {
        for (String name : FORMATS) {
            DataDefinition definition = new DataDefinition();
            definition.addStringDataItem("Name");
            definition.addNumericDataItem("Amount", 4, 2, -10, 10);
            definition.addBooleanDataItem("Active");
            definition.addStringDataItem("Lacking");
            // "beta" passes its check and 12.5, above the maximum, fails it.
            Handler handler = new Handler(false, "beta", "delta", "12.5", "9.5");
            DataImporter importer = DataImportFactory.getImporter(write(folder.newFile(name), SAMPLE), definition, handler, connection);
            // The test expects Amount to count as valid with this handler, although 12.5 is above
            // its maximum.
            assertTrue(name, importer.isDataValid(definition.getByFieldName("Amount")));
            assertTrue(name, importer.isDataOkToImport());
            importer.importData();
            assertEquals(name, Arrays.asList("alpha|9.50|Y", "delta|3.00|N", "gamma|-7.25|Y"), rows(importer.getTableName()));
            // Lacking is reported to the handler, whose false answer lets the import go on.
            assertTrue(name, handler.missing.contains("Lacking"));
            // The scan and the import both hand on the items as defined.
            for (DataItem item : handler.checked) {
                // assertSame checks identity: the items handed on must be the definition's own
                // objects.
                assertSame(name, definition.getByFieldName(item.getFileFieldName()), item);
            }
        }
    }

    @Test
    public void anEventHandlerStopsOnAMissingItem() throws Exception {
        for (String name : FORMATS) {
            DataDefinition definition = sampleDefinition(true);
            DataItem lacking = definition.addStringDataItem("Lacking");
            Handler handler = new Handler(true);
            DataImporter importer = DataImportFactory.getImporter(write(folder.newFile(name), SAMPLE), definition, handler, connection);
            // The missing item is reported once, while getImporter scans the sheet, and the
            // handler asks to stop there.
            assertEquals(name, Collections.singletonList("Lacking"), handler.missing);
            assertTrue(name, importer.getDataProblems(lacking).contains(ValidationState.PROCESS_FAILED));
            // Stopping leaves the data not OK to import, so importData must throw.
            assertFalse(name, importer.isDataOkToImport());
            try {
                importer.importData();
                fail(name + ": imported");
            } catch (ImportException expected) {
                // refused
            }
        }
    }

    @Test
    public void anEventHandlerHearsOfColumnsMissingByPosition() throws Exception {
        for (String name : FORMATS) {
            // No heading row: three columns that the four items meet by position, so Lacking, the
            // fourth, finds no column.
            File file = write(folder.newFile(name), new Object[][] { { "x", "alpha", 12.5 }, { "y", "beta", 3 } });
            DataDefinition definition = new DataDefinition();
            // Note takes column 0, "x", leaving Name and Amount to meet "alpha" and 12.5.
            definition.addOptionalStringDataItem("Note");
            definition.addStringDataItem("Name");
            definition.addNumericDataItem("Amount");
            definition.addStringDataItem("Lacking");
            definition.setHeader(false);
            Handler handler = new Handler(false);
            DataImportFactory.getImporter(file, definition, handler, connection);
            assertEquals(name, Collections.singletonList("Lacking"), handler.missing);
        }
    }

    @Test
    public void importsAScaledNumericItem() throws Exception {
        // The build runs the tests in a locale whose decimal separator is a comma.
        for (String name : FORMATS) {
            DataDefinition definition = new DataDefinition();
            // Precision 5 and scale 2, so each amount is stored with two decimals.
            DataItem amount = definition.addNumericDataItem("Amount", 5, 2);
            DataImporter importer = DataImportFactory.getImporter(write(folder.newFile(name), SAMPLE), definition, connection);
            assertTrue(name, importer.isDataValid(amount));
            importer.importData();
            // The values read back carry a dot as the decimal separator, whatever the locale.
            assertEquals(name, Arrays.asList("12.50", "3.00", "-7.25"), rows(importer.getTableName()));
        }
    }

    @Test
    public void aTableLeavesColumnsTheFileLacksEmpty() throws Exception {
        DataDefinition definition = new DataDefinition();
        // setFileFieldIndex(0) ties Name to file column 0; Lacking is given no file column index.
        definition.addStringDataItem("Name", 10).setFileFieldIndex(0);
        definition.addStringDataItem("Lacking");
        TemporaryTable table = new TemporaryTable(definition, connection);
        // The value goes to the item whose file column index is 0, and commitRow then stores the
        // row.
        table.addValue(0, "alpha");
        table.commitRow();
        // The query below runs after cleanUp and still expects the committed row.
        table.cleanUp();
        // Only NAME is selected, so the helper never trims the null LACKING value the WHERE clause
        // requires.
        assertEquals(Collections.singletonList("alpha"), rows("(SELECT NAME FROM " + table.getTableName() + " WHERE LACKING IS NULL)"));
    }
}
