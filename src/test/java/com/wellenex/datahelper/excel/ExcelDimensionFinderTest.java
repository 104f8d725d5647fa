/*
 * Writes two-sheet workbooks in both formats and checks the dimensions found for a chosen sheet,
 * numbered from 1, against rows and columns counted from 0.
 */
package com.wellenex.datahelper.excel;

import static com.wellenex.datahelper.TestWorkbooks.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.apache.poi.hssf.record.DimensionsRecord;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelDimensionFinderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsTheRowsAndColumnsOfTheRequiredSheet() throws Exception {
        for (String name : Arrays.asList("book.xlsx", "book.xls")) {
            File file = write(folder.newFile(name), new Object[][] { { "a" }, { "b", "c", "d" } },
                    new Object[][] { null, null, { "x" }, { "y", "z" }, null, { "w" } });
            // Sheet 2 has cells in rows 2, 3 and 5; its widest row, {"y", "z"}, ends at column 1.
            DimensionsRecord second = new ExcelDimensionFinder(file).getDimensions(2);
            assertEquals(name, 2, second.getFirstRow());
            assertEquals(name, 5, second.getLastRow());
            assertEquals(name, 1, second.getLastCol());
            // With no sheet given the first sheet is measured: its rows 0 and 1 give a last row of
            // 1.
            assertEquals(name, 1, new ExcelDimensionFinder(file).getDimensions().getLastRow());
        }
    }

    @Test
    public void measuresFromTheFirstColumnWithCellsOnEveryCall() throws Exception {
        for (String name : Arrays.asList("book.xlsx", "book.xls")) {
            // Row 1 holds only an empty text cell, so it has no columns to measure.
            File file = write(folder.newFile(name), new Object[][] { null, { null, "" }, { null, null, "a", "b" } }, new Object[][] { null, { "x" } });
            ExcelDimensionFinder finder = new ExcelDimensionFinder(file);
            // Asking for sheet 2 first checks that the later call for sheet 1 is measured afresh.
            assertEquals(name, 1, finder.getDimensions(2).getFirstRow());
            DimensionsRecord first = finder.getDimensions(1);
            assertEquals(name, 1, first.getFirstRow());
            // Row 1 still counts as the first row, but the columns come only from "a" and "b" at
            // indexes 2 and 3.
            assertEquals(name, 2, first.getFirstCol());
            assertEquals(name, 3, first.getLastCol());
        }
    }
}
