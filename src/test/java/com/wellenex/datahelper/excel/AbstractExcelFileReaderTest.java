/*
 * Checks, in both the .xlsx and the .xls format, that a subclass of the reader hears of each text
 * cell through textAdded in row and column order, and that process returns once stopProcessing is
 * called.
 */
package com.wellenex.datahelper.excel;

import static com.wellenex.datahelper.TestWorkbooks.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractExcelFileReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSubclassHearsOfCellsUntilItStops() throws Exception {
        for (String name : Arrays.asList("book.xlsx", "book.xls")) {
            File file = write(folder.newFile(name), new Object[][] { { "a", "b" }, { "c", "d" } });
            final List<String> texts = new ArrayList<String>();
            new AbstractExcelFileReader(file) {
                @Override
                protected void textAdded(SheetCell sheetCell) {
                    texts.add(sheetCell.getValue());
                    if ("b".equals(sheetCell.getValue())) {
                        // Stopping at "b" must keep "c" and "d", in the second row, from ever
                        // arriving.
                        stopProcessing();
                    }
                }
            }.process();
            assertEquals(name, Arrays.asList("a", "b"), texts);
        }
    }
}
