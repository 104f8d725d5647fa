package com.wellenex.datahelper.excel;

/**
 * The possible data types.
 */
public enum CellDataType {
    /** As its name states. */
    BLANK("Blank"),
    /** As its name states. */
    BOOLEAN("Boolean"),
    /** As its name states. */
    ERROR("Error"),
    /** As its name states. This should include any type of number, real integer, big int etc. */
    NUMERIC("Numeric"),
    /** As its name states. */
    TEXT("Text");

    /**
     * The field is package-private, so code in this package can read it directly as well as
     * through getDescription.
     */
    final String description;
    /**
     * The description.
     *
     * @param desc describes the data type.
     */
    private CellDataType(String desc) {
        this.description = desc;
    }
    /**
     * A descriptive name.
     *
     * @return a human readable description.
     */
    public String getDescription() {
        return description;
    }
}
