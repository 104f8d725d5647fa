package com.wellenex.datahelper.excel;

import static com.wellenex.datahelper.TestWorkbooks.values;
import static com.wellenex.datahelper.TestWorkbooks.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleExcelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheFirstSheetAsRows() throws Exception {
        for (String name : Arrays.asList("book.xlsx", "book.xls")) {
            File file = write(folder.newFile(name), new Object[][] {
                { "Name", "Amount", "Active" }, { "alpha", 12.5, true }, { "beta", 3 } });
            SimpleExcel excel = new SimpleExcel(file);
            assertEquals(name, 3, excel.size());
            assertEquals(name, "Name|Amount|Active", values(excel.get(0)));
            assertEquals(name, "alpha|12.5|true", values(excel.get(1)));
            assertEquals(name, "beta|3|", values(excel.get(2)));
        }
    }
}
