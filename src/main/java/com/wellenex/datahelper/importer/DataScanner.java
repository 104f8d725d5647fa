/*
 * Reports what a scan of an import file found: column descriptions by index and by field name, the
 * file type, the column count, and whether the scan completed.
 */
package com.wellenex.datahelper.importer;

import java.util.Map;

public interface DataScanner
{

    public Map<Integer, DataColumn> getColumnDescriptionsByColumn();

    public Map<String, DataColumn> getColumnDescriptionsByFieldName();

    public FileType getFileType();

    public int getNumberOfColumns();

    public boolean scanCompleted();

    public void setEventHandler(EventHandler eventHandler);

}
