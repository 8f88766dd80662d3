/*
 * Byte buffer behind one capture: writes to getStream accumulate, getString decodes them with the
 * default charset, reset empties it for reuse.
 */
package com.evsano.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class CurrentLog {
	
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private PrintStream ps = new PrintStream (baos);
	protected PrintStream getStream() { return ps; }
	protected void reset(){
		baos.reset();
	}
	public String getString() { return baos.toString(); }

}
