package com.wellenex.datahelper.importer;

import java.io.File;

/**
 * Holds the file and definition exactly as given, with no null checks.
 */
public class ImportFile {

	private final File file;
	private final DataDefinition dataDefinition;
	
	/**
	 * Combination of a file to load and details of the data definition.
	 * @param file file to load
	 * @param dataDefinition details of the definition
	 */
	public ImportFile(File file, DataDefinition dataDefinition) {
		this.file = file;
		this.dataDefinition = dataDefinition;
	}

	/**
	 * Combination of a file to load and details of the data definition.
	 * @param fileName name of file to load
	 * @param dataDefinition details of the definition
	 */
	public ImportFile(String fileName, DataDefinition dataDefinition) {
		// The name is turned into a File path, so a relative name resolves against the working
		// directory.
		this(new File(fileName),dataDefinition);
	}

	public DataDefinition getDataDefinition() {
		return dataDefinition;
	}

	public File getFile() {
		return file;
	}
}
