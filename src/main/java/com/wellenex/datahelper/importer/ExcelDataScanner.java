/*
 * Scans the first sheet of a spreadsheet and builds one DataColumn per sheet column, held in two
 * maps: one keyed by column index and one keyed by the column's identifier. The first cell passed
 * to processCell fixes which row is the header. Header cells name their columns, and cells below
 * the header widen the matching column's summary: kinds of value seen, text lengths, numeric
 * range, and first and last row. Columns without a header cell are created on demand, named "Col"
 * plus their index.
 */
package com.wellenex.datahelper.importer;

import com.wellenex.datahelper.excel.AbstractSimpleExcelFileReader;
import com.wellenex.datahelper.excel.CellDataType;
import com.wellenex.datahelper.excel.SheetCell;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ExcelDataScanner extends AbstractSimpleExcelFileReader implements DataScanner
{

    protected static final int NO_HEADER_ROW = -1;
    /**
     * Kept distinct from NO_HEADER_ROW, so processCell can tell that the header row has not been
     * decided yet.
     */
    protected static final int HEADER_ROW_UNKNOWN = -2;
    protected final Map<Integer, DataColumn> columnDescByIndex = new HashMap<Integer, DataColumn>();
    protected final Map<String, DataColumn> columnDescByName = new HashMap<String, DataColumn>();
    private final boolean header;
    private int headerRow = HEADER_ROW_UNKNOWN;

    ExcelDataScanner(File excelFile, boolean header) throws IOException, FileNotFoundException
    {
        super(excelFile, 1);
        this.header = header;
        super.setStopAfterFirstSheet(true);
        super.setColumnHandling(ColumnHandling.MAXIMUM);
    }

    @Override
    public Map<Integer, DataColumn> getColumnDescriptionsByColumn()
    {
        return Collections.unmodifiableMap(columnDescByIndex);
    }

    @Override
    public Map<String, DataColumn> getColumnDescriptionsByFieldName()
    {
        return Collections.unmodifiableMap(columnDescByName);
    }

    @Override
    public FileType getFileType()
    {
        return isOldStyleExcel() ? FileType.EXCEL_97_2003 : FileType.EXCEL;
    }

    @Override
    public boolean scanCompleted()
    {
        return true;
    }

    /**
     * Does nothing: this scanner raises no events, and ExcelEventDataScanner receives its handler
     * through its constructor instead.
     */
    @Override
    public void setEventHandler(EventHandler eventHandler)
    {
    }

    private void addColumn(int columnIndex)
    {
        addColumn("Col" + columnIndex, columnIndex);
    }

    /**
     * The third argument is the number of columns added before this one, which is its zero-based
     * order of creation. A later column whose identifier matches an earlier one replaces it in
     * columnDescByName, while columnDescByIndex keeps both.
     */
    private void addColumn(String columnName, int columnIndex)
    {
        DataColumn colDesc = new DataColumn(columnName, columnIndex, this.columnDescByIndex.size());
        this.columnDescByIndex.put(columnIndex, colDesc);
        this.columnDescByName.put(colDesc.getIdentifier(), colDesc);
    }

    /**
     * Boolean cells set a flag and are also measured as text; error and blank cells only set
     * flags. Numeric cells must parse as BigDecimal, and a parse failure is rethrown as
     * IllegalStateException. Every cell widens its column's first and last row to include the
     * cell's row.
     */
    protected void adjustColumnDetails(SheetCell sheetCell)
    {
        int currentRow = sheetCell.getLocation().getRow();
        DataColumn colDesc = getColumnForCell(sheetCell);
        if (sheetCell.getCellDataType() == CellDataType.BOOLEAN)
        {
            colDesc.setBooleans(true);
            colDesc.adjustAsString(sheetCell.getValue());
        }
        else if (sheetCell.getCellDataType() == CellDataType.ERROR)
        {
            colDesc.setErrors(true);
        }
        else if (sheetCell.getCellDataType() == CellDataType.BLANK)
        {
            colDesc.setBlanks(true);
        }
        else if (sheetCell.getCellDataType() == CellDataType.NUMERIC)
        {
            try
            {
                BigDecimal numeric = new BigDecimal(sheetCell.getValue());
                colDesc.adjust(numeric);
            }
            catch (NumberFormatException nfe)
            {
                throw new IllegalStateException(String.format("Numeric cell %s doesn't convert to BigDecimal", sheetCell.toString()), nfe);
            }
        }
        else if (sheetCell.getCellDataType() == CellDataType.TEXT)
        {
            colDesc.adjust(sheetCell.getValue());
        }

        if (colDesc.getFirstRow() > currentRow)
        {
            colDesc.setFirstRow(currentRow);
        }

        if (colDesc.getLastRow() < currentRow)
        {
            colDesc.setLastRow(currentRow);
        }
    }

    /**
     * Creates the column the first time its index is seen and looks it up again; the second lookup
     * finds it, so the recursion is only one level deep.
     */
    protected DataColumn getColumnForCell(SheetCell sheetCell)
    {
        DataColumn colDesc = this.columnDescByIndex.get(sheetCell.getLocation().getColumn());
        if (colDesc == null)
        {
            addColumn(sheetCell.getLocation().getColumn());
            return getColumnForCell(sheetCell);
        }
        return colDesc;
    }

    @Override
    protected void processCell(SheetCell sheetCell)
    {
        int currentRow = sheetCell.getLocation().getRow();
        // Decided once, on the first cell. With a header, it is getFirstRowIndex(); without one,
        // it is NO_HEADER_ROW, and the first cell's column is added if that cell has data.
        if (headerRow == HEADER_ROW_UNKNOWN)
        {
            if (header)
            {
                headerRow = getFirstRowIndex();
            }
            else
            {
                headerRow = NO_HEADER_ROW;
                if(sheetCell.hasData()){
                    addColumn(sheetCell.getLocation().getColumn());
                }
            }
        }
        if (headerRow == currentRow)
        {
            addColumn(sheetCell.getValue(), sheetCell.getLocation().getColumn());
        }
        else
        {
            // Rows above the header are skipped; with NO_HEADER_ROW (-1), every row index is
            // greater, so all rows count as data.
            if (sheetCell.getLocation().getRow() > headerRow)
            {
                adjustColumnDetails(sheetCell);
            }
        }
    }

    int getHeaderRow()
    {
        return headerRow;
    }

}
