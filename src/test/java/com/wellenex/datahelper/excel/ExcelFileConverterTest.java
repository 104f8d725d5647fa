/*
 * Converts workbooks written in both formats to text files and compares the output with the
 * expected tab-separated lines, each ending with the platform's line separator.
 */
package com.wellenex.datahelper.excel;

import static com.wellenex.datahelper.TestWorkbooks.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import com.wellenex.datahelper.TestWorkbooks;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelFileConverterTest {

    private static final String EOL = System.getProperty("line.separator");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertsTheFirstSheetToTabSeparatedText() throws Exception {
        for (String name : Arrays.asList("book.xlsx", "book.xls")) {
            File file = write(folder.newFile(name), new Object[][] { { "Name", "Amount" }, { "alpha", 12.5 }, { "beta", -3 } });
            File out = folder.newFile(name + ".tsv");
            new ExcelFileConverter(file, out).convert();
            // Numbers are stored as doubles, yet -3 comes out as "-3", not "-3.0", while 12.5
            // keeps its fraction.
            assertEquals(name, "Name\tAmount" + EOL + "alpha\t12.5" + EOL + "beta\t-3" + EOL, FileUtils.readFileToString(out, "UTF-8"));
        }
    }

    @Test
    public void writesTheFirstSheetWholeWhenMoreSheetsFollow() throws Exception {
        for (String name : Arrays.asList("book.xlsx", "book.xls")) {
            File file = write(folder.newFile(name), TestWorkbooks.SAMPLE, new Object[][] { { "other", 42 } });
            File out = folder.newFile(name + ".tsv");
            // The expected text has no line for SAMPLE's missing fourth row and nothing from the
            // second sheet, whose "other" row must not appear.
            new ExcelFileConverter(file, out).convert(false, false);
            assertEquals(name, "Name\tAmount\tActive" + EOL + "alpha\t12.5\ttrue" + EOL + "beta\t3\tfalse" + EOL + "gamma\t-7.25\ttrue" + EOL,
                    FileUtils.readFileToString(out, "UTF-8"));
        }
    }

    @Test
    public void reportsOutputThatCannotBeWritten() throws Exception {
        // Linux's /dev/full refuses every write with "No space left on device".
        File full = new File("/dev/full");
        // Where the device is absent the test is skipped rather than failed.
        Assume.assumeTrue(full.exists());
        try {
            // The conversion must pass the write failure on as an IOException; returning normally
            // fails the test.
            new ExcelFileConverter(write(folder.newFile("book.xlsx"), TestWorkbooks.SAMPLE), full).convert();
            fail("the conversion reported no failure");
        } catch (IOException expected) {
            // the buffered text could not be written
        }
    }
}
