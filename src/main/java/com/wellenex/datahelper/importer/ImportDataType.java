/*
 * Lists the three kinds of imported value, each carrying a display description that getDescription
 * returns.
 */
package com.wellenex.datahelper.importer;

/**
 * Data type of an imported value.
 */
public enum ImportDataType {
	BOOLEAN("Boolean"), //
	NUMERIC("Numeric"), //
	/**
	 * ALPHANUMERIC is described as "Text", unlike its constant name.
	 */
	ALPHANUMERIC("Text");

	final String description;

	private ImportDataType(String desc) {
		description = desc;
	}
	
	public String getDescription() {
		return description;
	}
}
