/*
 * A PrintStream that routes output per thread: while a thread has an open capture, writes go to
 * the CurrentLog on top of that thread's stack, otherwise to the wrapped stream. startCapture and
 * stopCapture must be paired on the same thread; captures nest, and the innermost one receives
 * output. Finished buffers are reset and pooled in a static stack shared by all threads, to be
 * reused by later startCapture calls. println writes Constant.LINE_SEPERATOR, not the system line
 * separator.
 */
package com.evsano.util;

import java.io.IOException;
import java.io.PrintStream;
import java.util.EmptyStackException;
import java.util.Stack;

public class StreamWrapper extends PrintStream {
	/**
	 * Destination for output whenever the current thread has no open capture.
	 */
	protected PrintStream wrapperOut = null;
	public StreamWrapper(PrintStream out) {
		super(out);
		wrapperOut = out;
	}
	
	/**
	 * Each thread's capture stack is created on its first startCapture.
	 */
	protected static ThreadLocal<Stack<CurrentLog>> threadLocal = new ThreadLocal<Stack<CurrentLog>>();
	/**
	 * Pool shared by all threads; Stack's methods are synchronized one by one, but isEmpty and pop
	 * together are not atomic.
	 */
	protected static Stack<CurrentLog> logStack = new Stack<CurrentLog>();
	
	public static void startCapture() {
		CurrentLog log = null;
		if (!logStack.isEmpty()) {
			// Another thread can empty the pool between isEmpty and pop, so that case falls back
			// to a new buffer.
			try { log = logStack.pop(); }
			catch (EmptyStackException e) { log = new CurrentLog(); }
		} else {
			log = new CurrentLog();
		}
		
		Stack<CurrentLog> stack = threadLocal.get();
		if (stack == null) {
			stack = new Stack<CurrentLog>();
			threadLocal.set(stack);
		}
		stack.push(log);
	}
	public static String stopCapture() {
		Stack<CurrentLog> stack = threadLocal.get();
		// Returns null when this thread has no open capture.
		if (stack == null || stack.isEmpty()) return null;
		
		CurrentLog log = stack.pop();
		if (log == null) return null;
		
		String capture = log.getString();
		
		// Text is already copied, so the buffer is emptied before pooling and the next capture
		// starts blank.
		log.reset();
		logStack.push(log);
		
		return capture;
	}
	
	/**
	 * 현재 thread가 capture 중이면 capture 용 stream을, 아니면 원래 stream을 return 함.
	 */
	protected PrintStream getCurrentStream() {
		Stack<CurrentLog> tempStack = threadLocal.get();
		if (tempStack == null || tempStack.isEmpty())
			return wrapperOut;
		CurrentLog log = tempStack.peek();
		if (log == null)
			return wrapperOut;
		PrintStream ps = log.getStream();
		if (ps == null)
			return wrapperOut;
		return ps;
	}
	
	@Override
	public void flush() {
		getCurrentStream().flush();
	}

	@Override
	public void close() {
		getCurrentStream().close();
	}

	@Override
	public boolean checkError() {
		// Reports the error state of the current target, not of this wrapper.
		return getCurrentStream().checkError();
	}

	@Override
	protected void setError() {
	}

	@Override
	public void write(int b) {
		// Every write and print overload delegates to the current target, so nothing goes through
		// the superclass's own stream.
		getCurrentStream().write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		getCurrentStream().write(b);
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		getCurrentStream().write(buf, off, len);
	}

	@Override
	public void print(boolean b) {
		getCurrentStream().print(b);
	}

	@Override
	public void print(char c) {
		getCurrentStream().print(c);
	}

	@Override
	public void print(int i) {
		getCurrentStream().print(i);
	}

	@Override
	public void print(long l) {
		getCurrentStream().print(l);
	}

	@Override
	public void print(float f) {
		getCurrentStream().print(f);
	}

	@Override
	public void print(double d) {
		getCurrentStream().print(d);
	}

	@Override
	public void print(char[] s) {
		getCurrentStream().print(s);
	}

	@Override
	public void print(String s) {
		getCurrentStream().print(s);
	}

	@Override
	public void print(Object obj) {
		getCurrentStream().print(obj);
	}

	@Override
	public void println() {
		// println(5) thus writes "5\n" on every platform, as a print followed by a separate
		// append.
		getCurrentStream().append(Constant.LINE_SEPERATOR);
	}

	@Override
	public void println(boolean x) {
		getCurrentStream().print(x);
		getCurrentStream().append(Constant.LINE_SEPERATOR);
	}

	@Override
	public void println(char x) {
		getCurrentStream().print(x);
		getCurrentStream().append(Constant.LINE_SEPERATOR);
	}

	@Override
	public void println(int x) {
		getCurrentStream().print(x);
		getCurrentStream().append(Constant.LINE_SEPERATOR);
	}

	@Override
	public void println(long x) {
		getCurrentStream().print(x);
		getCurrentStream().append(Constant.LINE_SEPERATOR);
	}

	@Override
	public void println(float x) {
		getCurrentStream().print(x);
		getCurrentStream().append(Constant.LINE_SEPERATOR);
	}

	@Override
	public void println(double x) {
		getCurrentStream().print(x);
		getCurrentStream().append(Constant.LINE_SEPERATOR);
	}

	@Override
	public void println(char[] x) {
		getCurrentStream().print(x);
		getCurrentStream().append(Constant.LINE_SEPERATOR);
	}

	@Override
	public void println(String x) {
		getCurrentStream().print(x);
		getCurrentStream().append(Constant.LINE_SEPERATOR);
	}

	@Override
	public void println(Object x) {
		getCurrentStream().print(x);
		getCurrentStream().append(Constant.LINE_SEPERATOR);
	}

	
}
