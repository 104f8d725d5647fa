/*
 * Defines the fixed set of outcomes a value check can produce. Each outcome pairs a readable
 * description with a boolean flag, both set once per constant and only read back through the two
 * getters.
 */
package com.wellenex.datahelper.importer;

public enum ValidationState {
    OK("OK", false),
    COLUMN_MISSING("data not found in file", false),
    STRING_TOO_LONG("data defined as text and value is too long", true),
    STRING_TOO_SHORT("data defined as text and value is too short", false),
    NOT_NUMERIC("data defined as numeric and value is non-numeric", true),
    NUMERIC_INTEGER_PART_TOO_BIG("data defined as numeric and value is too large to be imported", true),
    NUMERIC_FRACTION_PART_TOO_BIG("data defined as numeric and value has too many decimal places", true),
    /**
     * Unlike NUMERIC_INTEGER_PART_TOO_BIG, this constant is created with the flag set to false.
     */
    NUMERIC_TOO_BIG("data defined as numeric and value is too large", false),
    NUMERIC_TOO_SMALL("data defined as numeric and value is too small", false),
    PROCESS_FAILED("the processing has failed", true);

    private final String description;
    /**
     * Set to true for five constants and false for the other five, OK among them.
     */
    private final boolean databaseRelevant;
    
    private ValidationState(String description, boolean databaseRelevant) {
        this.description = description;
        this.databaseRelevant = databaseRelevant;
    }
    public String getDescription() {
        return this.description;
    }
    public boolean isDatabaseRelevant() {
        return this.databaseRelevant;
    }

}
