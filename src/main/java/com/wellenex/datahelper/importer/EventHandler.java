package com.wellenex.datahelper.importer;

/**
 * Told about validation outcomes and missing data items. The stop methods answer whether the
 * import stops.
 */
public interface EventHandler
{

    public boolean stopOnFailure(String message, int quoteRow, int quoteColumn, ValidationState validationState, DataItem column);

    public boolean stopOnMissingData(DataItem column);

    public boolean stopOnSuccess(String message, int quoteRow, int quoteColumn, DataItem column);

    public String validationFailure(String message, int quoteRow, int quoteColumn, ValidationState validationState, DataItem column);

    public String validationSuccess(String message, int quoteRow, int quoteColumn, DataItem column);

}
