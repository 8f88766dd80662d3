/*
 * Shared constants; LINE_SEPERATOR is what StreamWrapper's println methods append, and several
 * fields are not final.
 */
package com.evsano.util;

public class Constant {
	public final static String PACKAGE_STRING = "package";
	public final static String INTERFACE_STRING = "interface";
	public final static String ENUM_STRING = "enum";
	public static String LINE_SEPERATOR = "\n";
	public static String CLASS_STRING = "class";
	public static String BOOK_EDITION = "";
	public final static int SOURCE_TAB_COUNT = 4;
}
