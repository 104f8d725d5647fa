/*
 * Describes one expected field of an import file and the type its values must match. A DataItem
 * holds the field name, a trimmed upper-case identifier derived from it, a DataType and a
 * mandatory flag. It also holds mutable placement data: where the field sits in the file, and a
 * table column name and number. Each DataType checks data at two levels: getValidationState tests
 * a single cell value and returns the first failure, while getValidationProblems compares a
 * scanned DataColumn summary against the type and collects every mismatch. hasLimit decides
 * whether either check applies bounds at all.
 */
package com.wellenex.datahelper.importer;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class DataItem
{

    /**
     * Marks a field not found in the file; fileFieldIndex starts at this value, and
     * isIncludedInFile is false only while it stays here.
     */
    static final int MISSING_FIELD_INDEX = -1;
    /**
     * Index given to the identity item; because it differs from MISSING_FIELD_INDEX,
     * isIncludedInFile reports true for that item.
     */
    static final int IDENTITY_FIELD_INDEX = -99;

    private String tableColumnName;
    private int fileFieldIndex = MISSING_FIELD_INDEX;
    /**
     * Stays 0 until setTableColumnNumber is called.
     */
    private int tableColumnNumber;

    /**
     * Trims outer whitespace and upper-cases, so " amount " and "Amount" both give "AMOUNT". The
     * name must be non-null, since trim is called on it directly.
     */
    public static String getFieldIdentifierFromName(String fileFieldName)
    {
        return fileFieldName.trim().toUpperCase();
    }

    private final String fileFieldName;
    /**
     * Computed once at construction; equals and hashCode use it, so two names differing only in
     * case or outer spaces give equal items.
     */
    private final String fileFieldIdentifier;
    private final DataType dataType;

    private final boolean mandatory;

    /**
     * Copies name, identifier, mandatory flag, file index and table column name from an existing
     * item but swaps in a new DataType. The createNumericDataItem and createStringDataItem
     * overloads that take a DataItem use it to retype an item that was already placed.
     */
    private DataItem(DataItem dataItem, DataType dataType)
    {
        this.dataType = dataType;
        this.fileFieldIndex = dataItem.fileFieldIndex;
        this.fileFieldName = dataItem.fileFieldName;
        this.fileFieldIdentifier = dataItem.fileFieldIdentifier;
        this.mandatory = dataItem.mandatory;
        this.tableColumnName = dataItem.tableColumnName;
    }

    /**
     * Leaves fileFieldIndex at MISSING_FIELD_INDEX and the table column fields unset, for the
     * setters to fill in later.
     */
    private DataItem(String fileFieldName, DataType dataType, boolean mandatory)
    {
        super();
        this.fileFieldName = fileFieldName;
        this.fileFieldIdentifier = getFieldIdentifierFromName(this.fileFieldName);
        this.dataType = dataType;
        this.mandatory = mandatory;
    }

    static DataItem createBooleanDataItem(String fileFieldName, boolean mandatory)
    {
        return new DataItem(fileFieldName, new BooleanDataType(), mandatory);
    }

    /**
     * Builds the identity item: an optional IdentityDataType field whose index is preset to
     * IDENTITY_FIELD_INDEX, so it is never reported as missing from the file.
     */
    static DataItem createIdentityDataItem()
    {
        DataItem identityDataItem = new DataItem("FileIndex", new IdentityDataType(), false);
        identityDataItem.setFileFieldIndex(IDENTITY_FIELD_INDEX);
        return identityDataItem;
    }

    static DataItem createNumericDataItem(DataItem dataItem, int precision, int scale, BigDecimal min, BigDecimal max)
    {
        return new DataItem(dataItem, new NumericDataType(precision, scale, min, max));
    }

    /**
     * Unbounded numeric type: hasLimit is false, so any string that BigDecimal parses is OK.
     */
    static DataItem createNumericDataItem(String fileFieldName, boolean mandatory)
    {
        return new DataItem(fileFieldName, new NumericDataType(), mandatory);
    }

    /**
     * The explicit min and max must fit the precision and scale, or NumericDataType throws
     * IllegalArgumentException.
     */
    static DataItem createNumericDataItem(String fileFieldName, int precision, int scale, BigDecimal min, BigDecimal max, boolean mandatory)
    {
        return new DataItem(fileFieldName, new NumericDataType(precision, scale, min, max), mandatory);
    }

    /**
     * Bounds come from precision and scale alone; for example, precision 5 with scale 2 allows
     * -999.99 to 999.99.
     */
    static DataItem createNumericDataItem(String fileFieldName, int precision, int scale, boolean mandatory)
    {
        return new DataItem(fileFieldName, new NumericDataType(precision, scale), mandatory);
    }

    static DataItem createStringDataItem(DataItem dataItem, int minLength, int maxLength)
    {
        return new DataItem(dataItem, new StringDataType(minLength, maxLength));
    }

    /**
     * A minLength and maxLength of 0 together mean no length limit; see StringDataType.hasLimit.
     */
    static DataItem createStringDataItem(String fileFieldName, int minLength, int maxLength, boolean mandatory)
    {
        return new DataItem(fileFieldName, new StringDataType(minLength, maxLength), mandatory);
    }

    /**
     * Equality rests only on dataType, fileFieldIdentifier and mandatory. The file index and table
     * column fields are left out, so the setters never change the equality or hash of an item
     * already held in a hash-based collection.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof DataItem))
        {
            return false;
        }
        DataItem other = (DataItem) obj;
        if (dataType == null)
        {
            if (other.dataType != null)
            {
                return false;
            }
        }
        else if (!dataType.equals(other.dataType))
        {
            return false;
        }
        if (fileFieldIdentifier == null)
        {
            if (other.fileFieldIdentifier != null)
            {
                return false;
            }
        }
        else if (!fileFieldIdentifier.equals(other.fileFieldIdentifier))
        {
            return false;
        }
        if (mandatory != other.mandatory)
        {
            return false;
        }
        return true;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    public String getFileFieldIdentifier()
    {
        return fileFieldIdentifier;
    }

    public String getFileFieldName()
    {
        return fileFieldName;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, which keeps the two consistent; 1231
        // and 1237 are the values Boolean.hashCode gives for true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dataType == null) ? 0 : dataType.hashCode());
        result = prime * result + ((fileFieldIdentifier == null) ? 0 : fileFieldIdentifier.hashCode());
        result = prime * result + (mandatory ? 1231 : 1237);
        return result;
    }

    /**
     * These type tests read the DataType's ImportDataType tag, so an IdentityDataType item also
     * reports isNumeric; dataType must be non-null.
     */
    public boolean isAlphaNumeric()
    {
        if (dataType.getDataType() == ImportDataType.ALPHANUMERIC)
        {
            return true;
        }
        return false;
    }

    public boolean isBoolean()
    {
        if (dataType.getDataType() == ImportDataType.BOOLEAN)
        {
            return true;
        }
        return false;
    }

    /**
     * True for any index other than MISSING_FIELD_INDEX, including IDENTITY_FIELD_INDEX.
     */
    public boolean isIncludedInFile()
    {
        if (fileFieldIndex != MISSING_FIELD_INDEX)
        {
            return true;
        }
        return false;
    }

    public boolean isMandatory()
    {
        return mandatory;
    }

    public boolean isNumeric()
    {
        if (dataType.getDataType() == ImportDataType.NUMERIC)
        {
            return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("DataItem [tableColumnName=").append(tableColumnName).append(", fileFieldIndex=").append(fileFieldIndex).append(", tableColumnNumber=").append(tableColumnNumber).append(", fileFieldName=").append(fileFieldName)
                .append(", dataType=").append(dataType).append(", mandatory=").append(mandatory).append("]");
        return builder.toString();
    }

    int getFileFieldIndex()
    {
        return fileFieldIndex;
    }

    String getTableColumnName()
    {
        return tableColumnName;
    }

    int getTableColumnNumber()
    {
        return tableColumnNumber;
    }

    /**
     * Setting MISSING_FIELD_INDEX here marks the field as absent again.
     */
    void setFileFieldIndex(int fileColumnIndex)
    {
        this.fileFieldIndex = fileColumnIndex;
    }

    void setTableColumnName(String columnName)
    {
        this.tableColumnName = columnName;
    }

    void setTableColumnNumber(int tableColumnNumber)
    {
        this.tableColumnNumber = tableColumnNumber;
    }

    /**
     * Base of the value types. Each carries an ImportDataType tag, and subclasses supply the
     * per-value check, the whole-column check and whether any limits apply.
     */
    public static abstract class DataType
    {
        private final ImportDataType dataType;

        public DataType(ImportDataType dataType)
        {
            this.dataType = dataType;
        }

        public ImportDataType getDataType()
        {
            return dataType;
        }

        /**
         * Checks a scanned column's summary against this type and returns the problems found.
         */
        public abstract List<ValidationState> getValidationProblems(DataColumn columnDescription);

        /**
         * Checks one cell value and returns a single state, OK when it passes.
         */
        public abstract ValidationState getValidationState(String value);

        public abstract boolean hasLimit();

        /**
         * Compares only the ImportDataType tag, so two BooleanDataType instances are equal; the
         * subclasses that have settings override this to compare those settings too.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (!(obj instanceof DataType))
            {
                return false;
            }
            DataType other = (DataType) obj;
            if (dataType != other.dataType)
            {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((dataType == null) ? 0 : dataType.hashCode());
            return result;
        }
    }

    /**
     * Numeric type bounded by precision (total digits), scale (fraction digits) and an inclusive
     * min and max, in BigDecimal's sense of precision and scale.
     */
    public static class NumericDataType extends DataType
    {
        private final int scale;
        private final int percision;
        /**
         * Digits allowed before the point, precision minus scale: 3 for precision 5 and scale 2.
         */
        private final int integerLength;

        private final BigDecimal max;
        private final BigDecimal min;
        /**
         * False only after the no-argument constructor; together with the default bounds, that
         * makes hasLimit false.
         */
        private boolean precisionSet;

        /**
         * Default bounds of the unlimited type: the int range, held as BigDecimal values with
         * precision 10 and scale 0.
         */
        private static final BigDecimal NO_MAX = new BigDecimal(Integer.MAX_VALUE);
        private static final BigDecimal NO_MIN = new BigDecimal(Integer.MIN_VALUE);

        private static final BigDecimal MINUS_ONE = new BigDecimal("-1");

        private static final char DECIMAL_SEP;

        /**
         * BigDecimal's own separator, whatever the JVM's locale. getMaxValue places it between the
         * integer nines and the fraction nines.
         */
        static
        {
            DECIMAL_SEP = new DecimalFormatSymbols(Locale.ROOT).getDecimalSeparator();
        }

        /**
         * Takes NO_MIN's precision 10 and scale 0 with the int range as bounds. It then clears
         * precisionSet, which the delegated constructor has just set to true; without this reset,
         * hasLimit would report a limit.
         */
        public NumericDataType()
        {
            this(NO_MIN.precision(), NO_MIN.scale(), NO_MIN, NO_MAX);
            precisionSet = false;
        }

        public NumericDataType(int percision, int scale)
        {
            // min and max default to the widest values this precision and scale allow, built by
            // getMinValue and getMaxValue.
            this(percision, scale, getMinValue(percision, scale), getMaxValue(percision, scale));
            precisionSet = true;
        }

        public NumericDataType(int percision, int scale, BigDecimal min, BigDecimal max)
        {
            super(ImportDataType.NUMERIC);
            // Rejects a negative precision or scale, and a scale above the precision, such as
            // precision 2 with scale 3.
            if (percision < 0 || scale < 0 || percision - scale < 0)
            {
                throw new IllegalArgumentException(String.format("Precision %s with scale %s is invalid ", percision, scale));
            }
            // Each bound must fit the shape. Its integer digits (precision minus scale) may not
            // exceed integerLength, and its scale may not exceed this scale. With precision 5 and
            // scale 2, a min of -1000 has 4 integer digits and is rejected, and 0.001 has scale 3
            // and is rejected.
            if (min.precision() - min.scale() > percision - scale || min.scale() > scale)
            {
                throw new IllegalArgumentException(String.format("Precision %s and scale %s is invalid for min value %s", percision, scale, min));
            }
            if (max.precision() - max.scale() > percision - scale || max.scale() > scale)
            {
                throw new IllegalArgumentException(String.format("Precision %s and scale %s is invalid for max value %s", percision, scale, max));
            }
            this.scale = scale;
            this.percision = percision;
            this.integerLength = percision - scale;
            this.min = min;
            this.max = max;

            this.precisionSet = true;
        }

        /**
         * Compares the bounds, precision and scale but not precisionSet. max and min use
         * BigDecimal.equals, which also compares scale, so 1.0 and 1.00 differ. Because of the
         * instanceof test, an IdentityDataType equals a NumericDataType(9, 0).
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (!(obj instanceof NumericDataType))
            {
                return false;
            }
            NumericDataType other = (NumericDataType) obj;
            if (max == null)
            {
                if (other.max != null)
                {
                    return false;
                }
            }
            else if (!max.equals(other.max))
            {
                return false;
            }
            if (min == null)
            {
                if (other.min != null)
                {
                    return false;
                }
            }
            else if (!min.equals(other.min))
            {
                return false;
            }
            if (percision != other.percision)
            {
                return false;
            }
            if (scale != other.scale)
            {
                return false;
            }
            return true;
        }

        public BigDecimal getMax()
        {
            return max;
        }

        public BigDecimal getMin()
        {
            return min;
        }

        public int getPercision()
        {
            return percision;
        }

        public int getScale()
        {
            return scale;
        }

        /**
         * Column-level check. Any blank, text, boolean or error cell makes the column NOT_NUMERIC.
         * Bound checks run only when this type has limits and the column held numbers. An observed
         * max above this max, an observed min below this min, more fraction digits than scale, or
         * more integer digits than integerLength each add a problem, so several can be reported
         * together. An observed max or min that is null skips that comparison.
         */
        @Override
        public List<ValidationState> getValidationProblems(DataColumn columnDescription)
        {
            List<ValidationState> validationProblems = new ArrayList<ValidationState>();

            if (columnDescription.isBlanks() || columnDescription.isText() || columnDescription.isBooleans() || columnDescription.isErrors())
            {
                validationProblems.add(ValidationState.NOT_NUMERIC);
            }

            if (hasLimit() && columnDescription.isNumerics())
            {
                if (columnDescription.getMax() != null && this.getMax().compareTo(columnDescription.getMax()) < 0)
                {
                    validationProblems.add(ValidationState.NUMERIC_TOO_BIG);
                }

                if (columnDescription.getMin() != null && this.getMin().compareTo(columnDescription.getMin()) > 0)
                {
                    validationProblems.add(ValidationState.NUMERIC_TOO_SMALL);
                }

                if (this.getScale() < columnDescription.getScale())
                {
                    validationProblems.add(ValidationState.NUMERIC_FRACTION_PART_TOO_BIG);
                }

                if (this.integerLength < columnDescription.getPrecision() - columnDescription.getScale())
                {
                    validationProblems.add(ValidationState.NUMERIC_INTEGER_PART_TOO_BIG);
                }
            }
            // Returned read-only, so callers cannot add to it.
            return Collections.unmodifiableList(validationProblems);
        }

        /**
         * Null or blank is NOT_NUMERIC. Only the blank test trims, so " 12" reaches BigDecimal
         * unchanged, fails to parse and is also NOT_NUMERIC.
         */
        @Override
        public ValidationState getValidationState(String value)
        {
            try
            {
                if ((value == null) || value.trim().isEmpty())
                {
                    return ValidationState.NOT_NUMERIC;
                }

                BigDecimal numeric = new BigDecimal(value);
                // Checks run in a fixed order and the first failure wins: integer digits, then
                // fraction digits, then max, then min. For precision 5 and scale 2, "1234" fails
                // on its 4 integer digits; "1.234" fails on scale 3; "1.50" keeps its trailing
                // zero as scale 2 and passes. "1E+3" has precision 1 and scale -3, so it counts as
                // 4 integer digits.
                if (this.hasLimit())
                {
                    if (((numeric.precision() - numeric.scale()) > integerLength))
                    {
                        return ValidationState.NUMERIC_INTEGER_PART_TOO_BIG;
                    }
                    if (numeric.scale() > this.getScale())
                    {
                        return ValidationState.NUMERIC_FRACTION_PART_TOO_BIG;
                    }
                    if (numeric.compareTo(this.getMax()) > 0)
                    {
                        return ValidationState.NUMERIC_TOO_BIG;
                    }
                    if (numeric.compareTo(this.getMin()) < 0)
                    {
                        return ValidationState.NUMERIC_TOO_SMALL;
                    }
                }

            }
            catch (NumberFormatException e)
            {
                return ValidationState.NOT_NUMERIC;
            }
            return ValidationState.OK;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Uses the same fields as equals.
            result = prime * result + ((max == null) ? 0 : max.hashCode());
            result = prime * result + ((min == null) ? 0 : min.hashCode());
            result = prime * result + percision;
            result = prime * result + scale;
            return result;
        }

        @Override
        public boolean hasLimit()
        {
            // Unlimited only when precisionSet is false, scale is 0 and both bounds equal the int
            // range, which is how the no-argument constructor leaves them. precisionSet is true
            // after every other constructor, so those types always have limits.
            if (!precisionSet && scale == 0 && max.compareTo(NO_MAX) == 0 && min.compareTo(NO_MIN) == 0)
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("NumericDataType [scale=").append(scale).append(", percision=").append(percision).append(", max=").append(max).append(", min=").append(min).append("]");
            return builder.toString();
        }

        private static BigDecimal getMaxValue(int percision, int scale)
        {

            // Builds the largest value of this shape as nines. Precision 5 with scale 2 gives
            // "999" + "." + "99", which is 999.99. With scale 0 no separator is added, so
            // precision 9 gives 999999999. When precision equals scale the integer part is empty:
            // precision 2 with scale 2 gives ".99", which BigDecimal reads as 0.99.
            return new BigDecimal(StringUtils.repeat("9", percision - scale) + (scale > 0 ? DECIMAL_SEP + StringUtils.repeat("9", scale) : ""));

        }

        private static BigDecimal getMinValue(int percision, int scale)
        {
            // The negated max makes the range symmetric, for example -999.99 for precision 5 and
            // scale 2.
            return getMaxValue(percision, scale).multiply(MINUS_ONE);
        }

    }

    /**
     * Numeric type with 9 integer digits and no fraction, giving the range -999999999 to
     * 999999999; its tag stays NUMERIC.
     */
    public static class IdentityDataType extends NumericDataType
    {

        public IdentityDataType()
        {
            super(9, 0);
        }

    }

    /**
     * Accepts every value, reports no column problems and has no limit.
     */
    public static class BooleanDataType extends DataType
    {
        public BooleanDataType()
        {
            super(ImportDataType.BOOLEAN);
        }

        @Override
        public List<ValidationState> getValidationProblems(DataColumn columnDescription)
        {
            return Collections.emptyList();
        }

        @Override
        public ValidationState getValidationState(String value)
        {
            return ValidationState.OK;
        }

        @Override
        public boolean hasLimit()
        {
            return false;
        }

        @Override
        public String toString()
        {
            return "BooleanDataType";
        }
    }

    /**
     * Text type with an inclusive length range; a minimum and maximum of 0 together mean
     * unlimited.
     */
    public static class StringDataType extends DataType
    {
        private final int maxLength;
        private final int minLength;

        public StringDataType()
        {
            // Both lengths are 0, so hasLimit is false.
            this(0, 0);
        }

        public StringDataType(int minLength, int maxLength)
        {
            super(ImportDataType.ALPHANUMERIC);
            // Lengths must be non-negative and the max may not be below the min; for example, (5,
            // 3) throws IllegalArgumentException.
            if (minLength < 0)
            {
                throw new IllegalArgumentException(String.format("Minimum length %s cannot be negative", minLength));
            }
            if (maxLength < 0)
            {
                throw new IllegalArgumentException(String.format("Maximum length %s cannot be negative", maxLength));
            }
            if (maxLength < minLength)
            {
                throw new IllegalArgumentException(String.format("Maximum length %s cannot be less than minimum length %s", maxLength, minLength));
            }
            this.minLength = minLength;
            this.maxLength = maxLength;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            // super.equals first requires the same ImportDataType tag; after that, both lengths
            // must match.
            if (!super.equals(obj))
            {
                return false;
            }
            if (!(obj instanceof StringDataType))
            {
                return false;
            }
            StringDataType other = (StringDataType) obj;
            if (maxLength != other.maxLength)
            {
                return false;
            }
            if (minLength != other.minLength)
            {
                return false;
            }
            return true;
        }

        public int getMaxLength()
        {
            return maxLength;
        }

        public int getMinLength()
        {
            return minLength;
        }

        @Override
        public List<ValidationState> getValidationProblems(DataColumn columnDescription)
        {

            // Compares the longest and shortest lengths seen in the column with this range and
            // reports each side that falls outside, so one column can be both too long and too
            // short.
            List<ValidationState> validationProblems = new ArrayList<ValidationState>();
            if (hasLimit())
            {
                if (this.getMaxLength() < columnDescription.getMaxLength())
                {
                    validationProblems.add(ValidationState.STRING_TOO_LONG);
                }
                if (this.getMinLength() > columnDescription.getMinLength())
                {
                    validationProblems.add(ValidationState.STRING_TOO_SHORT);
                }
            }
            return validationProblems;
        }

        @Override
        public ValidationState getValidationState(String value)
        {
            // Longer is tested before shorter. For the range 2 to 4, "abcde" (length 5) is
            // STRING_TOO_LONG and "a" is STRING_TOO_SHORT. The value must be non-null when limits
            // apply, because its length is read directly.
            if (this.hasLimit())
            {
                if (value.length() > maxLength)
                {
                    return ValidationState.STRING_TOO_LONG;
                }
                if (value.length() < minLength)
                {
                    return ValidationState.STRING_TOO_SHORT;
                }
            }
            return ValidationState.OK;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + maxLength;
            result = prime * result + minLength;
            return result;
        }

        @Override
        public boolean hasLimit()
        {
            // The constructor rejects negatives and a max below the min, so this is false exactly
            // when both lengths are 0; a type such as (0, 10) still has a limit.
            if (maxLength <= 0 && minLength <= 0)
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("StringDataType [maxLength=").append(maxLength).append(", minLength=").append(minLength).append("]");
            return builder.toString();
        }
    }

}
