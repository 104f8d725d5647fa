package com.wellenex.datahelper.excel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.POIXMLException;
import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.MissingRecordAwareHSSFListener;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.InvalidOperationException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A multi-format Excel file reader that supports both xls and xlsx without exhausting memory if the data set is large.
 * <br>
 * Subclasses override the hook methods to do their work.
 */
public abstract class AbstractExcelFileReader {

	/**
	 * An enum for specifying specific data types later on when checking raw data from reading in an Excel file.
	 */
	private enum XssfDataType {
		/**
		 * Values of the t attribute on a cell element. NUMBER has none, because numeric cells omit
		 * t.
		 */
		BOOL("b"),
		ERROR("e"),
		FORMULA("str"),
		INLINE_STRING("inlineStr"),
		SST_INDEX("s"),
		NUMBER(null);

		private final String attributeValue;

		private XssfDataType(String value) {
			attributeValue = value;
		}

		public String getAttributeValue() {
			return attributeValue;
		}

		/**
		 * Based on the input type, map it to a more appropriate type. Nominally, this will be one of the
		 * predefined enumerated types. Otherwise it will default to XssfDataType.NUMBER.
		 * @param cellType The Excel cell type
		 * @return The XssfDataType
		 */
		private static XssfDataType getDataType(String cellType) {
			// A missing t attribute means the cell is numeric.
			if(cellType == null) {
				return NUMBER;
			}
			if (cellType.equals(BOOL.getAttributeValue())) {
				return BOOL;
			} else if (cellType.equals(INLINE_STRING.getAttributeValue())) {
				return INLINE_STRING;
			} else if (cellType.equals(SST_INDEX.getAttributeValue())) {
				return SST_INDEX;
			} else if (cellType.equals(FORMULA.getAttributeValue())) {
				return FORMULA;
			} else if (cellType.equals(ERROR.getAttributeValue())) {
				return ERROR;
			}
			return NUMBER;
		}
	}

	/**
	 * An exception to break out of processing when the stop flag is enabled.
	 */
	private class BreakParsingException extends RuntimeException {

		private static final long serialVersionUID = -7668654130475610316L;

		/**
		 * Used only to unwind parsing and never logged, so skipping the stack capture keeps each
		 * throw cheap.
		 */
		@Override
		public synchronized Throwable fillInStackTrace() {
			return this;
		}
	}

	/**
	 * An exception to break out of processing when the xlsx processor cannot open the file.
	 */
	private class InvalidFileTypeException extends RuntimeException {

		private static final long serialVersionUID = -2403164614498252531L;

		/**
		 * Only caught to trigger the xls fallback, so no stack trace is needed.
		 */
		@Override
		public synchronized Throwable fillInStackTrace() {
			return this;
		}
	}

	/**
	 * A class to process xls files.
	 */
	private class XlsProcessor implements ExcelProcessor, HSSFListener {
		private FormatTrackingHSSFListener formatTrackingListener;
		private boolean foundFormulaRecord;

		private ExcelCellLocation formulaLocation;

		/**
		 * SSTRecords store a array of unique strings used in Excel.
		 */
		private SSTRecord sstRecord;

		public XlsProcessor() {
		}

		/* (non-Javadoc)
		 * @see com.wellenex.datahelper.excel.AbstractExcelFileReader.ExcelProcessor#process()
		 */
		@Override
		public void process() throws IOException {
			// The format-tracking listener must see the FORMAT and XF records ahead of the cells,
			// so that formatNumberDateCell can apply Excel formats. The missing-record-aware layer
			// adds placeholder records for absent rows and cells. Their sids match no case below
			// and fall to default.
			formatTrackingListener = new FormatTrackingHSSFListener(new MissingRecordAwareHSSFListener(this));

			// create a new events based reader and read the workbook stream from the filesystem
			HSSFEventFactory factory = new HSSFEventFactory();
			HSSFRequest request = new HSSFRequest();
			request.addListenerForAllRecords(formatTrackingListener);
			POIFSFileSystem poifsFileSystem = new POIFSFileSystem(new BufferedInputStream(new FileInputStream(excelFile)));
			factory.processWorkbookEvents(request, poifsFileSystem);

		}

		/**
		 * HSSFListener method for processing Excel records.
		 *
		 * @param record The record to process
		 */
		@Override
		public final void processRecord(Record record) {
			// HSSFEventFactory gives a listener no return value to halt on, so stopping means
			// throwing. The exception unwinds through processWorkbookEvents and is swallowed in
			// the outer process(). A flag set while handling one record takes effect on the next
			// record.
			if(stopProcessing) {
				LOGGER.debug("Stop parsing flag encounterd throwing BreakParsingException to break out");
				throw new BreakParsingException();
			}

			switch (record.getSid()) {
			// the BOFRecord can represent either the beginning of a sheet or the workbook
			case BOFRecord.sid:
				BOFRecord bof = (BOFRecord) record;
				// The workbook-globals BOF is skipped; only worksheets count, so the first
				// worksheet is sheet 1.
				if (bof.getType() == BOFRecord.TYPE_WORKSHEET) {
					sheetNumber++;
					LOGGER.debug("Sheet number: {} ", sheetNumber);

					// The second worksheet's BOF only sets the flag. The throw happens on the
					// record that follows, so newSheet is never called for sheet 2.
					if (sheetNumber > 1 && isStopAfterFirstSheet()) {
						LOGGER.debug("Setting flag to stop parsing.");
						stopProcessing = true;
					} else {
						newSheet(sheetNumber);
					}
				}
				break;

			// The SST is read before any worksheet, so later LabelSST records can resolve their
			// index. Without it, those cells are skipped.
			case SSTRecord.sid:
				sstRecord = (SSTRecord) record;
				break;

			// Process the string values of formulas
			case StringRecord.sid:
				// A string-result formula is paired with the StringRecord that follows it. A
				// StringRecord with no pending formula is ignored.
				if (foundFormulaRecord) {
					StringRecord strRec = (StringRecord) record;
					addTextCell(new ExcelCellLocation(formulaLocation.getRow(), formulaLocation.getColumn()),
							strRec.getString());
					foundFormulaRecord = false;
				}
				break;

			case FormulaRecord.sid:
				FormulaRecord frec = (FormulaRecord) record;
				int resultType = frec.getCachedResultType();
				// Order of checks: errors first, then string results or a NaN cached value, before
				// the numeric branch, so NaN never reaches formatNumber. Any other result type
				// adds no cell.
				if (resultType == Cell.CELL_TYPE_ERROR) {
					// Row and column are 0-based; one is added for the log only.
					LOGGER.warn("Error found in formula in '{}' sheet {} row {} column {} with code {}",
							getExcelFile().getName(), sheetNumber, frec.getRow() + 1, frec.getColumn() + 1,
							frec.getCachedErrorValue());
					addError(new ExcelCellLocation(frec.getRow(), frec.getColumn()));
				} else if (resultType == Cell.CELL_TYPE_STRING || Double.isNaN(frec.getValue())) {
					// When a formula has a string result the value
					// has to be read from the following String Record
					foundFormulaRecord = true;
					formulaLocation = new ExcelCellLocation(frec.getRow(), frec.getColumn());
				} else if (resultType == Cell.CELL_TYPE_NUMERIC) {
					addNumberCell(new ExcelCellLocation(frec.getRow(), frec.getColumn()), formatNumber(frec));
				} else if (resultType == Cell.CELL_TYPE_BOOLEAN) {
					addBooleanCell(new ExcelCellLocation(frec.getRow(), frec.getColumn()),
							Boolean.toString(frec.getCachedBooleanValue()));
				}
				break;

			// Number records
			case NumberRecord.sid:
				NumberRecord numrec = (NumberRecord) record;
				addNumberCell(new ExcelCellLocation(numrec.getRow(), numrec.getColumn()),
						formatNumber(numrec));
				break;

			// SSTRecords gives us strings for string cells
			case LabelSSTRecord.sid:
				LabelSSTRecord lsrec = (LabelSSTRecord) record;
				if (sstRecord != null) {
					addTextCell(new ExcelCellLocation(lsrec.getRow(), lsrec.getColumn()),
							sstRecord.getString(lsrec.getSSTIndex()).toString());
				}
				break;

			case LabelRecord.sid:
				LabelRecord labelRecord = (LabelRecord) record;
				addTextCell(new ExcelCellLocation(labelRecord.getRow(), labelRecord.getColumn()),
						labelRecord.getValue());
				break;

			case BoolErrRecord.sid:
				BoolErrRecord booleanErr = (BoolErrRecord) record;
				if (booleanErr.isBoolean()) {
					addBooleanCell(new ExcelCellLocation(booleanErr.getRow(), booleanErr.getColumn()),
							Boolean.toString(booleanErr.getBooleanValue()));
				} else {
					LOGGER.warn("Error found in formula in '{}' sheet {} cell {} with code {}", getExcelFile().getName(),
							sheetNumber, new ExcelCellLocation(booleanErr.getRow(), booleanErr.getColumn()).getReference(),
							booleanErr.getErrorValue());
					addError(new ExcelCellLocation(booleanErr.getRow(), booleanErr.getColumn()));
				}
				break;

			default:
				break;
			}
		}

		private String formatNumber(CellValueRecordInterface record) {
			String formattedNumber;
			// With excelNumberFormat, the cell is shown using its own Excel format. Otherwise the
			// shared DecimalFormat is applied to the raw double.
			if (excelNumberFormat) {
				formattedNumber = formatTrackingListener.formatNumberDateCell(record);
			} else {
				double value;
				if (record instanceof NumberRecord) {
					value = ((NumberRecord) record).getValue();
				} else if (record instanceof FormulaRecord) {
					value = ((FormulaRecord) record).getValue();
				} else {
					// Only NumberRecord and FormulaRecord values are passed in from processRecord.
					throw new IllegalArgumentException("Unsupported CellValue Record passed in " + record);
				}
				formattedNumber = getNumberFormat().format(value);
			}
			return formattedNumber;
		}
	}

	/**
	 * A class to process xlsx files.
	 */
	private class XlsxProcessor implements ExcelProcessor {
		/**
		 * @see org.xml.sax.helpers.DefaultHandler
		 */
		private class XssfSheetHandler extends DefaultHandler {
			/**
			 * Used to format numeric cell values.
			 */
			private final DataFormatter formatter;

			private short formatIndex;
			private String formatString;
			private final ReadOnlySharedStringsTable sharedStringsTable;
			private final StringBuilder value;
			private final StylesTable stylesTable;
			private XssfDataType nextDataType;
			private ExcelCellLocation cellLocation;
			private static final String CELL_ELEMENT_NAME = "c";
			private static final String CELL_REFERENCE_ATTRIBUTE_NAME = "r";
			private static final String CELL_STYLE_ATTRIBUTE_NAME = "s";
			private static final String CELL_TYPE_ATTRIBUTE_NAME = "t";
			private static final String INLINE_STRING_ELEMENT_NAME = "is";
			private static final String VALUE_ELEMENT_NAME = "v";

			/**
			 * Accepts objects needed while parsing.
			 *
			 * @param aStyles Table of styles
			 * @param aStrings Table of shared strings
			 */
			public XssfSheetHandler(StylesTable aStyles, ReadOnlySharedStringsTable aStrings) {
				stylesTable = aStyles;
				sharedStringsTable = aStrings;
				value = new StringBuilder();
				nextDataType = XssfDataType.NUMBER;
				formatter = new DataFormatter();
			}

			/**
			 * Characters within an element are concatenated.
			 */
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				// The parser may deliver one text node in several chunks. They are joined here,
				// and the buffer is cleared when the next v element starts.
				value.append(ch, start, length);
			}

			/**
			 * Adds the collected value of a cell once its v element, or the is element of an inline
			 * string, ends.
			 */
			@Override
			public void endElement(String uri, String localName, String name) throws SAXException {
				// process v (value of the cell), or is (an inline string, which has no v)

				if (VALUE_ELEMENT_NAME.equals(name) || INLINE_STRING_ELEMENT_NAME.equals(name)) {

					// Process the value contents as required.
					// Do now, as characters() may be called more than once
					switch (nextDataType) {
					case NUMBER:
						String rawNumericValue = value.toString();
						String formattedNumeric;
						if (excelNumberFormat) {
							if (formatString == null) {
								// With no style, the number keeps its text exactly as stored in
								// the sheet XML.
								formattedNumeric = rawNumericValue;
							} else {
								formattedNumeric = formatter.formatRawCellContents(Double.parseDouble(rawNumericValue),
										formatIndex, formatString);
							}
						} else {
							formattedNumeric = getNumberFormat().format(Double.parseDouble(rawNumericValue));
						}
						addNumberCell(cellLocation, formattedNumeric);
						break;

					case BOOL:
						// "0" is false and any other first character is true, so "1" becomes
						// "true".
						addBooleanCell(cellLocation, Boolean.toString(value.charAt(0) != '0'));
						break;

					case ERROR:
						LOGGER.warn("Error found in formula in '{}' sheet {} cell {} with code {}",
								getExcelFile().getName(), sheetNumber, cellLocation.getReference(), value.toString());
						addError(cellLocation);
						break;

					// Type "str" holds the cached string result of a formula in v.
					case FORMULA:
						// A formula with a string result is added as text.
						addTextCell(cellLocation, value.toString());
						break;

					case INLINE_STRING:
						XSSFRichTextString rtsi = new XSSFRichTextString(value.toString());
						addTextCell(cellLocation, rtsi.toString());
						break;

					case SST_INDEX:
						String rawSstIndex = value.toString();
						try {
							// Use sst index to obtain the string from the sst
							int idx = Integer.parseInt(rawSstIndex);
							XSSFRichTextString rtss = new XSSFRichTextString(sharedStringsTable.getEntryAt(idx));
							addTextCell(cellLocation, rtss.toString());
						} catch (NumberFormatException ex) {
							LOGGER.warn("Error found in sst Index in '{}' sheet {} cell {} with value {}",
									getExcelFile().getName(), sheetNumber, cellLocation.getReference(), value.toString());
							addError(cellLocation);
						}
						break;

					default:
						LOGGER.warn("Unexpected data type '{}' in '{}' sheet {} at row {} column {}", nextDataType,
								getExcelFile().getName(), sheetNumber, cellLocation.getRow() + 1,
								cellLocation.getColumn() + 1);
						break;
					}
				}
			}

			/**
			 * Process an element. If it is the start of the v element, which is the raw value of the cell, update the
			 * type of data that is returned.
			 */
			@Override
			public void startElement(String uri, String localName, String name, Attributes attributes)
					throws SAXException {
				if(stopProcessing) {
					LOGGER.debug("Stop parsing flag encounterd throwing BreakParsingException to break out");
					// A ContentHandler may only throw SAXException, so the break signal is
					// wrapped. processSheet unwraps it with getException().
					throw new SAXException(new BreakParsingException());
				}

				if (INLINE_STRING_ELEMENT_NAME.equals(name) || VALUE_ELEMENT_NAME.equals(name)) {
					// Have to discard old value
					value.setLength(0);
				} else if (CELL_ELEMENT_NAME.equals(name)) {
					// The c element sets the location and type that the endElement of its v child
					// depends on.
					cellLocation = new ExcelCellLocation(attributes.getValue(CELL_REFERENCE_ATTRIBUTE_NAME));
					String cellType = attributes.getValue(CELL_TYPE_ATTRIBUTE_NAME);
					String cellStyleStr = attributes.getValue(CELL_STYLE_ATTRIBUTE_NAME);
					nextDataType = XssfDataType.getDataType(cellType);

					// Look up the number format of numeric cells from their style
					if (cellStyleStr != null && nextDataType == XssfDataType.NUMBER) {
						int styleIndex = Integer.parseInt(cellStyleStr);
						XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
						formatIndex = style.getDataFormat();
						formatString = style.getDataFormatString();
						if (formatString == null) {
							formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
						}
					} else {
						// Reset so a later unstyled number does not reuse the previous cell's
						// format.
						formatIndex = -1;
						formatString = null;
					}
				}
			}
		}

		public XlsxProcessor() {

		}

		/* (non-Javadoc)
		 * @see com.wellenex.datahelper.excel.AbstractExcelFileReader.ExcelProcessor#process()
		 */
		@Override
		public void process() throws IOException {
			OPCPackage xlsxPackage = null;
			try {
				xlsxPackage = OPCPackage.open(excelFile.getAbsolutePath());
				ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(xlsxPackage);
				XSSFReader xssfReader = new XSSFReader(xlsxPackage);
				StylesTable styles = xssfReader.getStylesTable();

				Iterator<InputStream> iterStream = xssfReader.getSheetsData();

				while (iterStream.hasNext()) {

					// This checks for a stop between sheets; within a sheet, startElement checks
					// it.
					if (stopProcessing) {
						LOGGER.debug("Stop parsing flag encounterd breaking out");
						break;
					}

					InputStream stream = iterStream.next();
					try {
						sheetNumber++;
						LOGGER.debug("Sheet number: {} ", sheetNumber);
						// Sheet 2 is counted but not parsed when stopping after the first. The
						// loop ends at the next check.
						if (sheetNumber > 1 && isStopAfterFirstSheet()) {
							LOGGER.debug("Setting flag to stop parsing.");
							stopProcessing = true;
						} else {
							processSheet(styles, strings, stream);
						}
					} finally {
						// Each sheet stream is closed even if parsing it throws.
						stream.close();
					}
				}
			} catch (InvalidOperationException e) {
				// These mean the file is not an xlsx package. They are turned into the signal that
				// makes process() try the xls reader.
				throw new InvalidFileTypeException();
			} catch (InvalidFormatException e) {
				throw new InvalidFileTypeException();
			} catch (POIXMLException e) {
				throw new InvalidFileTypeException();
			} catch (ParserConfigurationException e) {
				LOGGER.error("Parser error when parsing file.", e);
				throw new IllegalStateException("Parser error when parsing file", e);
			} catch (SAXException e) {
				LOGGER.error("Failed to parse file.", e);
				throw new IllegalStateException("Failed to open file", e);
			} catch (OpenXML4JException e) {
				LOGGER.error("Critical error when parsing file.", e);
				throw new IllegalStateException("Critical error when parsing file", e);
			} finally {
				// The package is only read: revert closes its file without writing anything back.
				if (xlsxPackage != null) {
					xlsxPackage.revert();
				}
			}
		}

		/**
		 * Parses the content of one sheet using the specified styles and shared-strings tables.
		 *
		 * @param aStyles The table of styles that may be referenced by cells in the sheet
		 * @param aStrings The table of strings that may be referenced by cells in the sheet
		 * @param aSheetInputStream The stream to read the sheet-data from.
		 *
		 * @exception IOException An IO exception from the parser, possibly from a byte stream or character stream
		 *                supplied by the application.
		 * @exception ParserConfigurationException Thrown if a parser with the requested configuration cannot be
		 *                created.
		 * @exception SAXException Any SAX exception, possibly wrapping another exception.
		 */
		private void processSheet(StylesTable aStyles, ReadOnlySharedStringsTable aStrings,
				InputStream aSheetInputStream) throws ParserConfigurationException, SAXException, IOException {
			// newSheet is fired before parsing, so a subclass sees the sheet before any of its
			// rows.
			newSheet(sheetNumber);

			InputSource sheetSource = new InputSource(aSheetInputStream);
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			// Sheet XML never needs a DOCTYPE; refusing it blocks external entities
			saxFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser saxParser = saxFactory.newSAXParser();
			XMLReader sheetParser = saxParser.getXMLReader();
			ContentHandler handler = new XssfSheetHandler(aStyles, aStrings);
			sheetParser.setContentHandler(handler);
			try {
				sheetParser.parse(sheetSource);
			} catch (SAXException e) {
				// A stop request arrives wrapped in a SAXException and only ends this sheet. The
				// loop in process() then sees stopProcessing and breaks. Any other SAX failure is
				// rethrown.
				if (e.getException() instanceof BreakParsingException) {
					LOGGER.trace("BreakPasingException found");
				} else {
					LOGGER.trace("SAX exception isn't BreakPasingException, rethrowing");
					throw e;
				}
			}
		}
	}

	/**
	 * Interface for a class that can process an open Excel file.
	 */
	private interface ExcelProcessor {

		/**
		 * Processes an opened Excel file
		 * @throws IOException If there is an i/o problem during the process
		 */
		public void process() throws IOException;
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractExcelFileReader.class);

	/**
	 * The Excel file to process.
	 */
	private final File excelFile;

	/**
	 * Indicates if we should stop after the first sheet of the Excel file has been processed
	 */
	private boolean stopAfterFirstSheet = true;
	/**
	 * False by default, which means numbers go through numberFormat.
	 */
	private boolean excelNumberFormat;
	/**
	 * Meaningful only after process() has run.
	 */
	private boolean oldStyleExcel;

	/**
	 * Flag indicating if we should stop parsing. Setting this to true will stop parsing at the next record or
	 * element.
	 */
	private boolean stopProcessing;

	/**
	 * No grouping, up to 8 decimals, trailing zeros dropped. For example, 2.0 gives "2", 1234.5
	 * gives "1234.5", 1/3 gives "0.33333333" and -0.25 gives "-0.25", with a point whatever the
	 * JVM's locale, as BigDecimal reads it.
	 */
	private DecimalFormat numberFormat = new DecimalFormat("0.########;-0.########", DecimalFormatSymbols.getInstance(Locale.ROOT));

	/**
	 * The current sheet number we are reading
	 */
	private int sheetNumber;

	private SheetRow currentSheetRow;

	/**
	 * Instantiates a new abstract excel file reader with a specific Excel file.
	 *
	 * @param aExcelFile the excel file
	 */
	public AbstractExcelFileReader(File aExcelFile) {
		// Null and directories are rejected at once. Whether the file exists is only found out
		// when process() opens it.
		if (aExcelFile == null || aExcelFile.isDirectory()) {
			throw new IllegalArgumentException("Excel file is invalid");
		}
		excelFile = aExcelFile;
	}

	/**
	 * Instantiates a new abstract excel file reader with the full path qualified name to the Excel file.
	 *
	 * @param aExcelFile path and name to the Excel file
	 */
	public AbstractExcelFileReader(String aExcelFile) {
		this(new File(aExcelFile));
	}

	/**
	 * Adds a boolean cell value at the specified location.
	 *
	 * @param location The location for the value
	 * @param value the boolean value
	 */
	public void addBooleanCell(ExcelCellLocation location, String value) {
		SheetCell sheetCell = addCell(location, beforeBooleanAdded(value), CellDataType.BOOLEAN);
		if (sheetCell != null) {
			booleanAdded(sheetCell);
		}
	}

	/**
	 * Gets the excel file that is being read.
	 *
	 * @return the excel file
	 */
	public File getExcelFile() {
		return excelFile;
	}

	/**
	 * Gets the number format.
	 *
	 * @return the number format
	 */
	public DecimalFormat getNumberFormat() {
		return numberFormat;
	}

	/**
	 * Checks if the Excel file uses Excel number formatting.
	 *
	 * @return true, if is excel number format
	 */
	public boolean isExcelNumberFormat() {
		return excelNumberFormat;
	}

	/**
	 * Checks if the Excel file is in the old xls file format.
	 *
	 * @return true, if is old style excel
	 */
	public boolean isOldStyleExcel() {
		return oldStyleExcel;
	}

	/**
	 * Checks if parser parsing will stop after the first sheet has been processed.
	 *
	 * @return true, if parsing should stop after the first sheet has been processed
	 */
	public final boolean isStopAfterFirstSheet() {
		return stopAfterFirstSheet;
	}

	/**
	 * Starts processing the Excel file.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void process() throws IOException {
		ExcelProcessor processor;
		// Each read starts from the first sheet, with no row in progress and no stop pending.
		sheetNumber = 0;
		stopProcessing = false;
		currentSheetRow = null;
		// Only the xls path lets BreakParsingException escape; the xlsx path handles its own
		// inside processSheet.
		try {
			// The xlsx reader is tried first. If it cannot open the file as a package, it throws
			// InvalidFileTypeException and the xls reader takes over. The finally blocks run
			// before the catch, so oldStyleExcel ends up describing the last reader tried, even
			// when that reader threw.
			processor = new XlsxProcessor();
			try {
				try {
					processor.process();
				} finally {
					oldStyleExcel = false;
				}
			} catch (InvalidFileTypeException e) {
				// Not an xlsx file, fall back to the xls processor
				processor = new XlsProcessor();
				try {
					processor.process();
				} finally {
					oldStyleExcel = true;
				}
			}
		} catch (BreakParsingException e) {
			// Ignore
		}
		// A row is handed to processRow only when a cell on a different row or sheet arrives, so a
		// sheet's last row comes after the next sheet has started; SheetRow.getSheet() tells its
		// sheet. The last row, or the row in progress when stopped, must be flushed here.
		if (currentSheetRow != null) {
			processRow(currentSheetRow);
		}
	}

	/**
	 * Sets whether Excel's own number formatting is used.
	 *
	 * @param excelNumberFormat true to use Excel number formatting
	 */
	public void setExcelNumberFormat(boolean excelNumberFormat) {
		this.excelNumberFormat = excelNumberFormat;
	}

	public void setNumberFormat(DecimalFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

	/**
	 * Flag should parsing stop after the first sheet has been parsed.
	 *
	 * @param aStopAfterFirstSheet boolean to indicated that it supposed to stop after the first sheet is processed
	 */
	public final void setStopAfterFirstSheet(boolean aStopAfterFirstSheet) {
		stopAfterFirstSheet = aStopAfterFirstSheet;
	}

	/**
	 * Stops the reader from processing the Excel file.
	 */
	public final void stopProcessing() {
		// Read at the next record, element or sheet boundary, not immediately.
		stopProcessing = true;
	}

	/**
	 * Adds a new cell to the data structure. If the cell is on a new row, the current row will be
	 * processed and a new one created
	 *
	 * @param cellLocation The location of the cell to add
	 * @param cellValue The value of the cell
	 * @param cellDataType The data type of the cell
	 * @return the added cell, or null if the value is null or empty
	 */
	private SheetCell addCell(ExcelCellLocation cellLocation, String cellValue, CellDataType cellDataType) {
		// Cells arrive in row order. A change of row number or of sheet flushes the current row,
		// then creates the next through createSheetRow and newRow. The row is started even when
		// the value below is dropped, so an empty cell still opens its row.
		if (currentSheetRow == null || cellLocation.getRow() != currentSheetRow.getRow()
				|| sheetNumber != currentSheetRow.getSheet()) {
			if (currentSheetRow != null) {
				processRow(currentSheetRow);
			}
			currentSheetRow = createSheetRow(cellLocation.getRow());
			newRow(cellLocation.getRow());
		}
		// The before*Added hooks can return null or "" to drop a cell. No SheetCell is created and
		// the matching *Added hook is not called.
		if (cellValue == null || cellValue.isEmpty()) {
			return null;
		} else {
			return currentSheetRow.addValue(cellLocation, cellValue, cellDataType);
		}
	}

	/**
	 * Adds an error cell value at the specified location.
	 *
	 * @param location The location for the value
	 */
	private void addError(ExcelCellLocation location) {
		// Errors bypass the before-hook and the empty-value filter. addCell, given no value, only
		// opens the error's row if it is not the current one; the error then goes into that row.
		addCell(location, null, CellDataType.ERROR);
		SheetCell sheetCell = currentSheetRow.addError(location);
		errorAdded(sheetCell);
	}

	/**
	 * Adds a number cell value at the specified location.
	 *
	 * @param location The location for the value
	 * @param value The number to import
	 */
	private void addNumberCell(ExcelCellLocation location, String value) {
		SheetCell sheetCell = addCell(location, beforeNumberAdded(value), CellDataType.NUMERIC);
		if (sheetCell != null) {
			numberAdded(sheetCell);
		}
	}

	/**
	 * Adds a text cell value at the specified location.
	 *
	 * @param location The location for the value
	 * @param value The String value
	 */
	private void addTextCell(ExcelCellLocation location, String value) {
		SheetCell sheetCell = addCell(location, beforeTextAdded(value), CellDataType.TEXT);
		if (sheetCell != null) {
			textAdded(sheetCell);
		}
	}

	/**
	 * Only triggered if the cell has been added and not filtered out by one of the various add?Cell methods.
	 *
	 * @param sheetCell The newly added boolean cell.
	 */
	protected void booleanAdded(SheetCell sheetCell) {

	}

	/**
	 * Create sheet row.
	 *
	 * @param rowNumber the row number
	 * @return the sheet row
	 */
	protected SheetRow createSheetRow(int rowNumber) {
		// The row takes the sheet number current at creation, tying it to the sheet being read.
		return new SheetRow(sheetNumber, rowNumber);
	}

	/**
	 * Error added.
	 *
	 * @param sheetCell the sheet cell
	 */
	protected void errorAdded(SheetCell sheetCell) {

	}

	/**
	 * Has a stop been requested to stop processing the Excel file/
	 *
	 * @return true, if successful
	 */
	protected boolean hasStopBeenRequested() {
		return stopProcessing;
	}

	protected String beforeBooleanAdded(String value) {
		return value;
	}

	/**
	 * Fired off before a number value is added.
	 * @param value A string representation of the cell value
	 * @return Nominally the original value. However, a subclass can change it and return something different.
	 */
	protected String beforeNumberAdded(String value) {
		return value;
	}

	protected String beforeTextAdded(String value) {
		return value;
	}

	/**
	 * Fired off when a new row has been created.
	 *
	 * @param rowNumber 0-based row number for the new row
	 */
	protected void newRow(int rowNumber) {
	}

	/**
	 * New sheet.
	 *
	 * @param sheetNumber the sheet number
	 */
	protected void newSheet(int sheetNumber) {
	}

	/**
	 * Only triggered if the number has been added and not filtered out by one of the various add?Cell methods.
	 *
	 * @param sheetCell The newly added number cell.
	 */
	protected void numberAdded(SheetCell sheetCell) {

	}

	/**
	 * After all the row values have been added. It is ready for processing.
	 *
	 * @param aSheetRow the a sheet row to process
	 */
	protected void processRow(SheetRow aSheetRow) {

	}

	/**
	 * Only triggered if the text has been added and not filtered out by one of the various add?Cell methods.
	 *
	 * @param sheetCell The newly added text cell.
	 */
	protected void textAdded(SheetCell sheetCell) {

	}

}
