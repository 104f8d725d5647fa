package com.wellenex.datahelper.excel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.commons.io.IOUtils;

/**
 * Converts Excel files to other file formats more prevalent in the open source arena.
 * <p>
 * The standard non-option version of the various convert methods outputs the contents of an Excel workbook using TAB delimiters and
 * only the first sheet in the workbook is processed. Newlines within a cell are not escaped.
 * </p>
 * <p>
 * The following features aren't supported
 * <ul>
 * <li>Outputting multi-sheet workbooks.</li>
 * <li>Escaping of delimiters.</li>
 * <li>Escaping of newlines.</li>
 * <li>Reading a delimited file.</li>
 * <li>Can only handle a single sheet (the 1st).</li>
 * </ul>
 * </p>
 * <p>
 * The methods in this class will read an input Excel file and write it to the output file location specified. This Excel file
 * converter class is not thread-safe and should not be re-used. To convert another file you should create a new instance of this converter.
 * </p>
 */
public class ExcelFileConverter extends AbstractSimpleExcelFileReader {
    /**
     * The writer is closed at the end of convert(), so each instance converts only once.
     */
    private final BufferedWriter fileWriter;
    private IOException writeException;
    private String delimiter = "\t";
    /**
     * @param excelFile   the Excel document.
     * @param outputFile the name of the output file.
     * @throws IOException           a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public ExcelFileConverter(File excelFile, File outputFile) throws IOException, FileNotFoundException {
        // FOUND writes each row at its own width, with no padding or truncation.
        this(excelFile, outputFile, ColumnHandling.FOUND);
    }
    /**
     * @param excelFile   the Excel document.
     * @param outputFile the name of the output file.
     * @param columnHandling the handling of columns within the output file.
     * @throws IOException           a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public ExcelFileConverter(File excelFile, File outputFile, ColumnHandling columnHandling) throws IOException, FileNotFoundException {
        // Every converter reads sheet 1 only.
        super(excelFile, 1, columnHandling);
        this.fileWriter = new BufferedWriter(new FileWriter(outputFile));
    }
    /**
     * @param excelFile   the Excel document.
     * @param outputFileName the name of the output file.
     * @throws IOException           a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public ExcelFileConverter(File excelFile, String outputFileName) throws IOException, FileNotFoundException {
        this(excelFile, outputFileName, ColumnHandling.FOUND);
    }
    /**
     * @param excelFile      the Excel document.
     * @param outputFileName the name of the output file.
     * @param columnHandling the handling of columns within the output file.
     * @throws IOException           a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public ExcelFileConverter(File excelFile, String outputFileName, ColumnHandling columnHandling) throws IOException, FileNotFoundException {
        super(excelFile, 1, columnHandling);
        this.fileWriter = new BufferedWriter(new FileWriter(outputFileName));
    }
    /**
     * @param excelFileName the name of the Excel workbook (xls format only).
     * @param outputFileName the name of the output file.
     * @throws IOException           a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public ExcelFileConverter(String excelFileName, String outputFileName) throws IOException, FileNotFoundException {
        this(excelFileName, outputFileName, ColumnHandling.FOUND);
    }
    /**
     * @param excelFileName the name of the Excel workbook (xls format only).
     * @param outputFileName the name of the output file.
     * @param columnHandling the handling of columns within the output file.
     * @throws IOException           a problem occurred.
     * @throws FileNotFoundException the file doesn't exist or cannot be read.
     */
    public ExcelFileConverter(String excelFileName, String outputFileName, ColumnHandling columnHandling) throws IOException, FileNotFoundException {
        // This ends in the same state as the other constructors; the handling is simply applied
        // after construction.
        super(excelFileName, 1);
        this.fileWriter = new BufferedWriter(new FileWriter(outputFileName));
        setColumnHandling(columnHandling);
    }
    /**
     * Convert the file using currently selected options.
     *
     * @throws IOException a problem occurred.
     */
    public void convert() throws IOException {
        try {
            process();
            // The callbacks cannot throw IOException, so write failures are stored and rethrown
            // here once the read has ended.
            if (writeException != null) {
                throw writeException;
            }
            // Closing also flushes the buffer, so a failure there is reported too.
            fileWriter.close();
        } finally {
            // After an earlier failure the close is quiet, so that failure is the one reported.
            IOUtils.closeQuietly(fileWriter);
        }
    }
    /**
     * Multi-sheet workbooks have their first sheet processed by default.
     *
     * @param excelNumberFormat <code>true</code> for using the number format as defined in Excel or <code>false</code> if using the Java default.
     * @param stopAfterFirstSheet <code>true</code> to stop processing after the first sheet.
     * @throws IOException a problem occurred.
     */
    public void convert(boolean excelNumberFormat, boolean stopAfterFirstSheet) throws IOException {
        setExcelNumberFormat(excelNumberFormat);
        // Even with false, no rows from later sheets are written, because newSheet stops
        // processing after sheet 1.
        setStopAfterFirstSheet(stopAfterFirstSheet);
        convert();
    }
    /**
     * If the number of columns is zero no columns are output. This will corrupt the file output.
     *
     * @param excelNumberFormat <code>true</code> for using the number format as defined in Excel or <code>false</code> if using Java default.
     * @param stopAfterFirstSheet <code>true</code> to stop processing after the first sheet.
     * @param columns the number of columns to output.
     * @throws IOException a problem occurred.
     */
    public void convert(boolean excelNumberFormat, boolean stopAfterFirstSheet, int columns) throws IOException {
        // The mode must be DEFINED before setNumberOfColumns, or that call throws.
        setColumnHandling(ColumnHandling.DEFINED);
        setNumberOfColumns(columns);
        convert(excelNumberFormat, stopAfterFirstSheet);
    }
    /**
     * @param stopAfterFirstSheet <code>true</code> to stop processing after the first sheet.
     * @param format the number formatter to use.
     * @throws IOException a problem occurred.
     */
    public void convert(boolean stopAfterFirstSheet, DecimalFormat format) throws IOException {
        if (format == null) {
            throw new IllegalArgumentException("Format has not been specified");
        }
        setExcelNumberFormat(false);
        setNumberFormat(format);
        setStopAfterFirstSheet(stopAfterFirstSheet);
        convert();
    }
    /**
     * Convert the file using the given column handling.
     *
     * @param columnHandling the handling of columns within the output file.
     * @throws IOException a problem occurred.
     */
    public void convert(ColumnHandling columnHandling) throws IOException {
        // With DEFINED, numberOfColumns keeps whatever was set before; it is 0 if never set.
        setColumnHandling(columnHandling);
        convert();
    }
    /**
     * If the number of columns is zero no columns are output. This will corrupt the file output.
     *
     * @param columns the number of columns to output.
     * @throws IOException a problem occurred.
     */
    public void convert(int columns) throws IOException {
        setColumnHandling(ColumnHandling.DEFINED);
        setNumberOfColumns(columns);
        convert();
    }
    /**
     * For CSV files this would be set to "," and for TSV files it would be "\t".
     *
     * @return the delimiter used in processing.
     */
    public String getDelimiter() {
        return delimiter;
    }
    /**
     * For CSV files this would be set to "," and for TSV files it would be "\t".
     *
     * @param delimiter the delimiter to use in processing.
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
    /**
     * Handle I/O exceptions.
     *
     * @param exception the exception raised while writing, rethrown when the conversion ends.
     */
    protected void handleInOutException(IOException exception) {
        // Only the most recent failure is kept. Stopping ends the read so convert() can report it.
        writeException = exception;
        stopProcessing();
    }
    /**
     * {@inheritDoc}
     * @see com.wellenex.datahelper.excel.AbstractSimpleExcelFileReader#processBetweenCells(com.wellenex.datahelper.excel.SheetCell)
     */
    @Override
    protected void processBetweenCells(SheetCell nextCell) {
        try {
            // The delimiter is written before every cell except the first, including padding
            // cells.
            fileWriter.write(getDelimiter());
        } catch (IOException e) {
            handleInOutException(e);
        }
    }
    /**
     * {@inheritDoc}
     * @see com.wellenex.datahelper.excel.AbstractSimpleExcelFileReader#processCell(com.wellenex.datahelper.excel.SheetCell)
     */
    @Override
    protected void processCell(SheetCell cell) {
        try {
            if (cell == null) {
                // The base class always passes a cell here, so this branch only matters for
                // overriding subclasses.
                fileWriter.write("");
            } else {
                fileWriter.write(cell.getValue());
            }
        } catch (IOException e) {
            handleInOutException(e);
        }
    }
    /**
     * {@inheritDoc}
     * @see com.wellenex.datahelper.excel.AbstractSimpleExcelFileReader#processEndOfRow(com.wellenex.datahelper.excel.SheetRow)
     */
    @Override
    protected void processEndOfRow(SheetRow sheetRow) {
        try {
            // The line separator is the platform's, so line endings depend on the system running
            // the conversion.
            fileWriter.write(System.getProperty("line.separator"));
        } catch (IOException e) {
            handleInOutException(e);
        }
    }
}
