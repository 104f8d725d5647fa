/*
 * Accumulates statistics for one scanned column: its numeric range, precision and scale, its range
 * of string lengths, and flags for the kinds of values seen. Values arrive through the two adjust
 * overloads, each of which updates both the string and the numeric statistics, and package-private
 * setters let the scanner set the remaining flags and rows. The identifier, the heading trimmed
 * and upper-cased, is the key used to match a column to a definition item when the file has a
 * header.
 */
package com.wellenex.datahelper.importer;

import java.math.BigDecimal;

import org.apache.commons.lang.math.NumberUtils;

public class DataColumn
{
	private BigDecimal max;
	private BigDecimal min;
	private boolean blanks;
	private boolean booleans;
	private boolean errors;
	private boolean numerics;
	private boolean text;
	private final String headingName;
	private final String identifier;
	private final int columnIndex;
	private final int index;
	/**
	 * firstRow starts at Integer.MAX_VALUE so that any real row number is smaller; lastRow starts
	 * at 0.
	 */
	private int firstRow = Integer.MAX_VALUE;
	private int lastRow;
	private int maxLength;
	/**
	 * -1 marks that no string has been seen yet.
	 */
	private int minLength = -1;
	private int precision;
	private int scale;

	DataColumn( String headingName, int columnIndex, int index )
	{
		this.headingName = headingName;
		this.identifier = getIdentifierFromHeadingName( headingName );
		this.columnIndex = columnIndex;
		this.index = index;
	}

	public int getColumnIndex()
	{
		return columnIndex;
	}

	public int getFirstRow()
	{
		return firstRow;
	}

	/**
	 * Possibly not the same as the identifier
	 *
	 * @return Heading name as given, before trimming and upper-casing
	 */
	public String getHeadingName()
	{
		return headingName;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastRow()
	{
		return lastRow;
	}

	public BigDecimal getMax()
	{
		return max;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	public BigDecimal getMin()
	{
		return min;
	}

	public int getMinLength()
	{
		// Before any string is seen this reports the max length, which is 0 when nothing has been
		// added.
		return minLength == -1
			       ? getMaxLength()
			       : minLength;
	}

	public int getPrecision()
	{
		return precision;
	}

	public int getScale()
	{
		return scale;
	}

	public boolean isBlanks()
	{
		return blanks;
	}

	public boolean isBooleans()
	{
		return booleans;
	}

	public boolean isErrors()
	{
		return errors;
	}

	public boolean isNumerics()
	{
		return numerics;
	}

	public boolean isText()
	{
		return text;
	}

	@Override
	public String toString()
	{
		return new StringBuilder("DataColumn [headingName=").append(headingName)
			.append(", identifier=").append(identifier)
			.append(" ,max=").append(max)
			.append(", min=").append(min)
			.append(", blanks=").append(blanks)
			.append(", booleans=").append(booleans)
			.append(", errors=").append(errors)
			.append(", numerics=").append(numerics)
			.append(", text=").append(text)
			.append(", columnIndex=").append(columnIndex)
			.append(", index=").append(index)
			.append(", firstRow=").append(firstRow)
			.append(", lastRow=").append(lastRow)
			.append(", minLength=").append(minLength)
			.append(", maxLength=").append(maxLength)
			.append(", precision=").append(precision)
			.append(", scale=").append(scale)
			.append("]").toString();
	}

	private void adjustAsNumber( BigDecimal value )
	{
		setNumerics( true );

		// A null value still marks the column numeric, but it changes no range, precision or
		// scale.
		if ( value == null )
		{
			return;
		}

		if ( getMin() == null || value.compareTo( getMin() ) < 0 )
		{
			setMin( value );
		}

		if ( getMax() == null || value.compareTo( getMax() ) > 0 )
		{
			setMax( value );
		}

		// The precision is the widest integer part plus the widest fraction, so that every value
		// fits. For example, 123.4 and 0.12345 give precision 8 and scale 5.
		int integerLength = Math.max( getPrecision() - getScale(), value.precision() - value.scale() );
		// Scale only ever grows, so it tracks the widest fraction seen so far.
		if ( value.scale() > getScale() )
		{
			setScale( value.scale() );
		}
		setPrecision( integerLength + getScale() );
	}

	void adjustAsString( String value )
	{
		if ( value == null )
		{
			return;
		}

		int dataSize = value.length();
		// The first string always sets the minimum; for example, "ab" gives min 2 and max 2, and a
		// following "" lowers the min to 0.
		if ( minLength == -1 || dataSize < getMinLength() )
		{
			setMinLength( dataSize );
		}

		if ( getMaxLength() < dataSize )
		{
			setMaxLength( dataSize );
		}
	}

	void adjust( BigDecimal value )
	{
		adjustAsNumber( value );
		// Numbers also feed the length statistics through their plain form, so 1E+3 counts as
		// "1000", length 4. A null value adds no length.
		adjustAsString( value == null ? null : value.toPlainString() );
	}

	void adjust( final String value )
	{
		adjustAsString( value );

		// NumberUtils.isNumber accepts forms BigDecimal rejects, such as "0x1F" or "1L"; those
		// throw here and are counted as text. A null value fails isNumber and marks the column as
		// text.
		if ( NumberUtils.isNumber( value ) )
		{
			try
			{
				adjustAsNumber( new BigDecimal( value ) );
			}
			catch ( NumberFormatException e )
			{
				setText( true );
			}
		}
		else
		{
			setText( true );
		}
	}

	String getIdentifier()
	{
		return identifier;
	}

	void setBlanks( boolean blanks )
	{
		this.blanks = blanks;
	}

	void setBooleans( boolean booleans )
	{
		this.booleans = booleans;
	}

	void setErrors( boolean errors )
	{
		this.errors = errors;
	}

	void setFirstRow( int firstRow )
	{
		this.firstRow = firstRow;
	}

	void setLastRow( int lastRow )
	{
		this.lastRow = lastRow;
	}

	void setMax( BigDecimal max )
	{
		this.max = max;
	}

	void setMaxLength( int maxLength )
	{
		this.maxLength = maxLength;
	}

	void setMin( BigDecimal min )
	{
		this.min = min;
	}

	void setMinLength( int minLength )
	{
		this.minLength = minLength;
	}

	void setNumerics( boolean numerics )
	{
		this.numerics = numerics;
	}

	void setPrecision( int precision )
	{
		this.precision = precision;
	}

	void setScale( int scale )
	{
		this.scale = scale;
	}

	void setText( boolean text )
	{
		this.text = text;
	}

	static String getIdentifierFromHeadingName( final String headingName )
	{
		// A null heading throws NullPointerException, and upper-casing uses the default locale.
		return headingName.trim().toUpperCase();
	}
}
