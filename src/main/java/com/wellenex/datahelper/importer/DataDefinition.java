/*
 * Holds an ordered set of data items keyed by field identifier, together with a flag saying
 * whether the file has a header row. Insertion order gives each item its position, which drives
 * lookups when there is no header. The mandatory adders call checkValid, which refuses a mandatory
 * item after any optional one in a definition without a header; the optional adders skip that
 * check. The no-argument constructor assumes a header.
 */
package com.wellenex.datahelper.importer;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataDefinition implements Iterable<DataItem>
{
	/**
	 * Insertion order is preserved, and that order defines each item's position.
	 */
	private final Map<String, DataItem> dataItems = new LinkedHashMap<String, DataItem>();
	private boolean header;
	/**
	 * Set by every optional adder and never cleared.
	 */
	private boolean optionalItems;
	/**
	 * Maps each identifier to its position at the time it was first added.
	 */
	private final Map<String, Integer> columnNamePosition = new HashMap<String, Integer>();

	public DataDefinition()
	{
		this.header = true;
	}

	public DataDefinition( boolean header )
	{
		this.header = header;
	}

	public DataItem addBooleanDataItem( String fieldName )
	{
		checkValid();
		return addDataItem( DataItem.createBooleanDataItem( fieldName, true ) );
	}

	public DataItem addNumericDataItem( String fieldName )
	{
		checkValid();
		return addDataItem( DataItem.createNumericDataItem( fieldName, true ) );
	}

	public DataItem addNumericDataItem( String fieldName, int precision, int scale )
	{
		checkValid();
		return addDataItem( DataItem.createNumericDataItem( fieldName, precision, scale, true ) );
	}

	public DataItem addNumericDataItem( String fieldName, int precision, int scale, BigDecimal min, BigDecimal max )
	{
		checkValid();
		return addDataItem( DataItem.createNumericDataItem( fieldName, precision, scale, min, max, true ) );
	}

	public DataItem addNumericDataItem( String fieldName, int precision, int scale, double min, double max )
	{
		checkValid();
		// new BigDecimal(double) keeps the exact binary value, so a min of 0.1 becomes
		// 0.1000000000000000055511151231257827021181583404541015625.
		return addDataItem( DataItem.createNumericDataItem( fieldName, precision, scale, new BigDecimal( min ), new BigDecimal( max ), true ) );
	}

	public DataItem addNumericDataItem( String fieldName, int precision, int scale, int min, int max )
	{
		checkValid();
		return addDataItem( DataItem.createNumericDataItem( fieldName, precision, scale, new BigDecimal( min ), new BigDecimal( max ), true ) );
	}

	public DataItem addOptionalBooleanDataItem( String fieldName )
	{
		// Optional adders do not call checkValid; only a later mandatory addition is refused.
		this.optionalItems = true;
		return addDataItem( DataItem.createBooleanDataItem( fieldName, false ) );
	}

	public DataItem addOptionalNumericDataItem( String fieldName )
	{
		this.optionalItems = true;
		return addDataItem( DataItem.createNumericDataItem( fieldName, false ) );
	}

	public DataItem addOptionalNumericDataItem( String fieldName, int precision, int scale )
	{
		this.optionalItems = true;
		return addDataItem( DataItem.createNumericDataItem( fieldName, precision, scale, false ) );
	}

	public DataItem addOptionalNumericDataItem( String fieldName, int precision, int scale, BigDecimal min, BigDecimal max )
	{
		this.optionalItems = true;
		return addDataItem( DataItem.createNumericDataItem( fieldName, precision, scale, min, max, false ) );
	}

	public DataItem addOptionalStringDataItem( String fieldName )
	{
		this.optionalItems = true;
		// With no length given, the item is created with a max length of 0.
		return addDataItem( DataItem.createStringDataItem( fieldName, 0, 0, false ) );
	}

	public DataItem addOptionalStringDataItem( String fieldName, int maxLength )
	{
		this.optionalItems = true;
		return addDataItem( DataItem.createStringDataItem( fieldName, 0, maxLength, false ) );
	}

	public DataItem addOptionalStringDataItem( String fieldName, int minLength, int maxLength )
	{
		this.optionalItems = true;
		return addDataItem( DataItem.createStringDataItem( fieldName, minLength, maxLength, false ) );
	}

	public DataItem addStringDataItem( String fieldName )
	{
		checkValid();
		return addDataItem( DataItem.createStringDataItem( fieldName, 0, 0, true ) );
	}

	public DataItem addStringDataItem( String fieldName, int maxLength )
	{
		checkValid();
		return addDataItem( DataItem.createStringDataItem( fieldName, 0, maxLength, true ) );
	}

	public DataItem addStringDataItem( String fieldName, int minLength, int maxLength )
	{
		checkValid();
		return addDataItem( DataItem.createStringDataItem( fieldName, minLength, maxLength, true ) );
	}

	public DataItem getByFieldName( String fieldName )
	{
		return get( DataItem.getFieldIdentifierFromName( fieldName ) );
	}

	public DataItem getByPositionIndex( int requiredIndex )
	{
		int index = 0;
		// A linear walk in insertion order; a negative or too-large index returns null.
		for ( DataItem dataItem : dataItems.values() )
		{
			if ( index == requiredIndex )
			{
				return dataItem;
			}
			index++;
		}
		return null;
	}

	public Map<String, DataItem> getDataItems()
	{
		return Collections.unmodifiableMap( dataItems );
	}

	public int getIndexPosition( final String fieldName )
	{
		// -1 means the name was never added.
		Integer index = columnNamePosition.get( DataItem.getFieldIdentifierFromName( fieldName ) );
		if ( index == null )
		{
			return -1;
		}
		else
		{
			return index;
		}
	}

	public boolean hasHeader()
	{
		return header;
	}

	@Override
	public Iterator<DataItem> iterator()
	{
		return dataItems.values().iterator();
	}

	public void setHeader( boolean header )
	{
		// Changing the flag after items exist does not re-check the mandatory-after-optional rule,
		// which runs only when an item is added.
		this.header = header;
	}

	public int size()
	{
		return dataItems.size();
	}

	@Override
	public String toString()
	{
		return new StringBuilder("DataDefinition [dataItems=").append(dataItems)
			.append(", header=").append(header)
			.append(", optionalItems=").append(optionalItems)
			.append(", columnNamePosition=").append(columnNamePosition)
			.append("]").toString();
	}

	private void checkValid()
	{
		// For example, with new DataDefinition(false), adding an optional string and then a
		// mandatory string throws here; with a header the same sequence is allowed.
		if ( !header && optionalItems )
		{
			throw new IllegalStateException( "Can't define mandatory data item after an optional item if there is no header" );
		}
	}

	DataItem addDataItem( DataItem dataItem )
	{
		// A duplicate identifier replaces the earlier item and keeps that item's place in
		// iteration order, and so its position.
		if ( dataItems.put( dataItem.getFileFieldIdentifier(), dataItem ) == null )
		{
			// size() - 1 is the zero-based position of the new entry, so the third distinct item
			// gets 2.
			columnNamePosition.put( dataItem.getFileFieldIdentifier(), dataItems.size() - 1 );
		}
		return dataItem;
	}

	DataItem get( String fieldIdentifier )
	{
		return dataItems.get( fieldIdentifier );
	}

	DataItem getByDataColumn( final DataColumn dataColumn )
	{
		// Without a header, the column's index field, not its columnIndex, selects the item by
		// position.
		if ( hasHeader() )
		{
			return get( dataColumn.getIdentifier() );
		}
		else
		{
			return getByPositionIndex( dataColumn.getIndex() );
		}
	}
}
