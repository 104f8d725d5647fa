package com.wellenex.datahelper.importer;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class DataColumnTest {

    private static DataColumn scan(String... values) {
        DataColumn column = new DataColumn("Amount", 0, 0);
        for (String value : values) {
            column.adjust(new BigDecimal(value));
        }
        // The importer sizes the column's item from these; the type refuses values they can't hold.
        new DataItem.NumericDataType(column.getPrecision(), column.getScale(), column.getMin(), column.getMax());
        return column;
    }

    @Test
    public void aNumericColumnHoldsItsWidestIntegerAndFractionParts() {
        DataColumn mixed = scan("12.5", "3", "-7.25");
        assertEquals(4, mixed.getPrecision());
        assertEquals(2, mixed.getScale());

        DataColumn fraction = scan("0.05");
        assertEquals(2, fraction.getPrecision());
        assertEquals(2, fraction.getScale());

        // A null number marks the column numeric and leaves its sizes alone.
        fraction.adjust((BigDecimal) null);
        assertEquals(2, fraction.getPrecision());
    }
}
