/*
 * Five per-field callbacks. Four take a cell's value, row, column and DataItem, and failures also
 * get the ValidationState; stopOnMissingData gets only the item. Three return boolean and two
 * return String.
 */
package com.wellenex.datahelper.importer;

public interface EventHandler
{

    public boolean stopOnFailure(String value, int row, int column, ValidationState validationState, DataItem dataItem);

    public boolean stopOnMissingData(DataItem dataItem);

    public boolean stopOnSuccess(String value, int row, int column, DataItem dataItem);

    public String validationFailure(String value, int row, int column, ValidationState validationState, DataItem dataItem);

    public String validationSuccess(String value, int row, int column, DataItem dataItem);

}
