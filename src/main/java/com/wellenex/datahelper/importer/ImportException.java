package com.wellenex.datahelper.importer;

/**
 * Unchecked failure of a check or an import.
 */
public class ImportException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ImportException( String message )
	{
		super( message );
	}

	public ImportException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
