package com.wellenex.datahelper.importer;

import java.io.IOException;

/**
 * Implementations read the whole file in a single call to process.
 */
public interface ImportReader {

	/**
	 * Process the file
	 * @throws IOException if the file cannot be read
	 */
	public void process() throws IOException;
}
