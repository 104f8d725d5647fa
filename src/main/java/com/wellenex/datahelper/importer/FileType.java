package com.wellenex.datahelper.importer;

/**
 * Both constants count for isAnyTypeOfExcel. Only EXCEL counts for isExcel.
 */
public enum FileType {
	/** Identifier for Excel */
	EXCEL, /** Identifier for old style Excel upto Excel 2003 */
	EXCEL_97_2003;

	/**
	 * @param fileType
	 *            file type to check
	 * @return <tt>true</tt> if parameter can be classified as any type of
	 *         Excel.
	 */
	public static boolean isAnyTypeOfExcel(FileType fileType) {
		// A null type is never classed as Excel.
		if (fileType != null && (fileType == EXCEL || fileType == EXCEL_97_2003)) {
			return true;
		}
		return false;
	}
	
	/**
	 * @param fileType
	 *            file type to check
	 * @return <tt>true</tt> if parameter is {@link #EXCEL}.
	 */
	public static boolean isExcel(FileType fileType) {
		if (fileType != null && fileType == EXCEL) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * @param fileType
	 *            file type to check
	 * @return <tt>true</tt> if parameter is {@link #EXCEL_97_2003}.
	 */
	public static boolean isExcel97to2013(FileType fileType) {
		if (fileType != null && fileType == EXCEL_97_2003) {
			return true;
		}
		return false;
	}
}
