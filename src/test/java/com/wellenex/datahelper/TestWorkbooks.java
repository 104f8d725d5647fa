package com.wellenex.datahelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.wellenex.datahelper.excel.SheetCell;
import com.wellenex.datahelper.excel.SheetRow;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the workbooks the tests read, with POI's user model.
 */
public final class TestWorkbooks {

    /** The sample sheet: a heading row, then text, numbers and booleans, with row 3 missing. */
    public static final Object[][] SAMPLE = {
        { "Name", "Amount", "Active" },
        { "alpha", 12.5, true },
        { "beta", 3, false },
        null,
        { "gamma", -7.25, true } };

    private TestWorkbooks() {
    }

    /**
     * Writes one sheet for each array of rows; a null row is left out of the sheet, and a
     * FormulaError value makes an error cell. The name's
     * ending picks the format: .xls or xlsx.
     */
    public static File write(File file, Object[][]... sheets) throws IOException {
        Workbook workbook = file.getName().endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
        for (Object[][] rows : sheets) {
            Sheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.length; r++) {
                if (rows[r] == null) {
                    continue;
                }
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    Cell cell = row.createCell(c);
                    Object value = rows[r][c];
                    if (value instanceof Number) {
                        cell.setCellValue(((Number) value).doubleValue());
                    } else if (value instanceof Boolean) {
                        cell.setCellValue((Boolean) value);
                    } else if (value instanceof FormulaError) {
                        cell.setCellErrorValue(((FormulaError) value).getCode());
                    } else {
                        cell.setCellValue((String) value);
                    }
                }
            }
        }
        OutputStream out = new FileOutputStream(file);
        try {
            workbook.write(out);
        } finally {
            out.close();
        }
        return file;
    }

    /** A row's values joined by '|', blanks included. */
    public static String values(SheetRow row) {
        StringBuilder values = new StringBuilder();
        for (SheetCell cell : row) {
            values.append('|').append(cell.getValue());
        }
        return values.substring(Math.min(1, values.length()));
    }
}
