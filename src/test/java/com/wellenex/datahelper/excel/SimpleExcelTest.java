/*
 * Writes small workbooks in both formats, reads them back through SimpleExcel and compares each
 * row's values joined by '|'. The tests pin down how short rows are padded, how missing rows and
 * error cells appear, how a sheet other than the first is chosen, and that reading leaves no
 * handle on the file.
 */
package com.wellenex.datahelper.excel;

import static com.wellenex.datahelper.TestWorkbooks.values;
import static com.wellenex.datahelper.TestWorkbooks.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import com.wellenex.datahelper.TestWorkbooks;

import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleExcelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheFirstSheetAsRows() throws Exception {
        for (String name : Arrays.asList("book.xlsx", "book.xls")) {
            // The last row has only two cells, so the read row is padded to the widest row's
            // three, giving "beta|3|".
            File file = write(folder.newFile(name), new Object[][] {
                { "Name", "Amount", "Active" }, { "alpha", 12.5, true }, { "beta", 3 } });
            SimpleExcel excel = new SimpleExcel(file);
            assertEquals(name, 3, excel.size());
            assertEquals(name, "Name|Amount|Active", values(excel.get(0)));
            assertEquals(name, "alpha|12.5|true", values(excel.get(1)));
            assertEquals(name, "beta|3|", values(excel.get(2)));
        }
    }

    @Test
    public void readsInlineStrings() throws Exception {
        // POI's streaming writer stores text as inline strings, not shared ones.
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        // A single cell at A1 is enough to check that inline text is read.
        workbook.createSheet().createRow(0).createCell(0).setCellValue("inline");
        File file = folder.newFile("inline.xlsx");
        OutputStream out = new FileOutputStream(file);
        workbook.write(out);
        out.close();
        // Disposing removes the temporary files the streaming workbook keeps while writing.
        workbook.dispose();
        assertEquals("inline", values(new SimpleExcel(file).get(0)));
    }

    @Test
    public void anErrorCellStaysInItsOwnRow() throws Exception {
        for (String name : Arrays.asList("book.xlsx", "book.xls")) {
            File file = write(folder.newFile(name), new Object[][] { { FormulaError.NA, "a" }, { FormulaError.DIV0, "b" } });
            SimpleExcel excel = new SimpleExcel(file);
            assertEquals(name, CellDataType.ERROR, excel.get(0).getCell(0).getCellDataType());
            assertEquals(name, CellDataType.ERROR, excel.get(1).getCell(0).getCellDataType());
            // An error cell reads as the empty string, and "b" must stay in the second row rather
            // than moving up beside the first error.
            assertEquals(name, "|b", values(excel.get(1)));
        }
    }

    @Test
    public void rowsAfterMissingRowsKeepTheirValues() throws Exception {
        for (String name : Arrays.asList("book.xlsx", "book.xls")) {
            File file = write(folder.newFile(name), new Object[][] {
                null, { "Name", "Amount", "Active" }, { "alpha", 12.5, true }, { "beta", 3, false }, null, { "gamma", -7.25, true } });
            SimpleExcel excel = new SimpleExcel(file);
            // Missing rows are not dropped: the leading and the fifth null rows both count, giving
            // 6 rows.
            assertEquals(name, 6, excel.size());
            // A missing row reads as three empty cells, the width of the widest row, hence two
            // separators.
            assertEquals(name, "||", values(excel.get(0)));
            assertEquals(name, "Name|Amount|Active", values(excel.get(1)));
            assertEquals(name, "beta|3|false", values(excel.get(3)));
            assertEquals(name, "||", values(excel.get(4)));
            assertEquals(name, "gamma|-7.25|true", values(excel.get(5)));
        }
    }

    @Test
    public void readsOnlyTheRowsOfTheRequiredSheet() throws Exception {
        for (String name : Arrays.asList("book.xlsx", "book.xls")) {
            File file = write(folder.newFile(name), TestWorkbooks.SAMPLE, new Object[][] { { "other", 42 } });
            // Sheets are numbered from 1 here, and a row's getSheet reports the same number.
            SimpleExcel second = new SimpleExcel(file, 2);
            assertEquals(name, 1, second.size());
            assertEquals(name, "other|42", values(second.get(0)));
            assertEquals(name, 2, second.get(0).getSheet());

            // The second sheet starts on the row number the first one ends on.
            file = write(folder.newFile("same-" + name), new Object[][] { { "a" } }, new Object[][] { { "b" } }, new Object[][] { { "c" } });
            second = new SimpleExcel(file, 2);
            assertEquals(name, 1, second.size());
            assertEquals(name, "b", values(second.get(0)));
        }
    }

    @Test
    public void leavesNoHandleOpenOnAReadWorkbook() throws Exception {
        File file = write(folder.newFile("book.xlsx"), TestWorkbooks.SAMPLE);
        // Constructing the reader reads the sheet; the check below expects no descriptor for the
        // file to remain open afterwards.
        new SimpleExcel(file);
        // Linux lists this process's open files in /proc/self/fd.
        File[] handles = new File("/proc/self/fd").listFiles();
        // The cast passes the array as one argument to the varargs assumeNotNull, so a null
        // listing itself is what is checked and skips the test.
        Assume.assumeNotNull((Object) handles);
        for (File handle : handles) {
            try {
                assertFalse(handle.toString(), Files.isSameFile(handle.toPath(), file.toPath()));
            } catch (IOException closed) {
                // gone since the listing
            }
        }
    }
}
