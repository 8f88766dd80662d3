/*
 * Compiles one to four Java source strings in memory and, unless only compiling, runs the class
 * from the first source on a worker thread with a ten-second limit, returning a RunResultModel
 * with HTML text. Sources are compiled last to first through one CharSequenceCompiler. During each
 * compile, System.out and System.err are swapped for StreamWrapper and the thread's output is
 * captured, escaped and appended to errorOutput, which compileAndRunCode clears first and checks
 * after all compiles.
 */
package com.evsano.service;

import com.evsano.model.ResultType;
import com.evsano.model.RunResultModel;
import com.evsano.util.Constant;
import com.evsano.util.HtmlUtil;
import com.evsano.util.StreamWrapper;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class CodeRunner {

	private static final String CLASS_NAME_REGEX = "[\\p{L}_$][\\p{L}\\p{N}_$]*";
	/**
	 * Matches a package statement with exactly one space after the keyword, such as "package
	 * com.a;", anywhere in the source.
	 */
	private static final Pattern PACKAGE_NAME_PATTERN = Pattern
			.compile("package ([\\p{L}_$][\\p{L}\\p{N}_$]*\\.)*[\\p{L}_$][\\p{L}\\p{N}_$]*;");
	private static final Pattern PACKAGE_NAME_ONLY_PATTERN = Pattern
			.compile("([\\p{L}_$][\\p{L}\\p{N}_$]*\\.)*[\\p{L}_$][\\p{L}\\p{N}_$]*");
	/**
	 * Matches a declaration at the start of the input or of a line, with only public and abstract
	 * allowed before the kind keyword; "public class Foo {" matches as "public class Foo", while
	 * indented declarations don't match.
	 */
	private static final Pattern CLASS_NAME_PATTERN = Pattern.compile("(?<=\\n|\\A)(?:public\\s)?"
			+ "(abstract\\s)?"
			+ "(class|interface|@interface|enum)" + "\\s([^\\n\\s{]*)");

	/**
	 * HTML text of all compile output so far in the current call; any non-empty value makes the
	 * call report CompileFailed.
	 */
	String errorOutput;

	/**
	 * Only the first four sources are read. Compile-only results list names in compile order
	 * joined by <br>, e.g. sources {A, B} give "B<br>A".
	 */
	public RunResultModel compileAndRunCode(boolean compileOnly, String... code) {

		// Saved before any compile swaps the streams, and handed to the run task.
		PrintStream currentOut = System.out;
		Class mainClass = null;
		Future<RunResultModel> resultFuture = null;
		errorOutput = "";
		try {
			StringJoiner classNames = new StringJoiner("<br>");

			ClassLoader classLoader = getClassLoader();

			CharSequenceCompiler charSequenceCompiler = new CharSequenceCompiler(classLoader, null);

			String mainClassName = null;
			String etcClassName1 = null;
			String etcClassName2 = null;
			String etcClassName3 = null;

			if (code.length > 0)
				mainClassName = getClassName(code[0]);
			if (code.length > 1)
				etcClassName1 = getClassName(code[1]);
			if (code.length > 2)
				etcClassName2 = getClassName(code[2]);
			if (code.length > 3)
				etcClassName3 = getClassName(code[3]);

			// Only the main source must yield a name; an extra source without one is skipped
			// without error.
			if (mainClassName == null)
				return HtmlUtil.getHTMLOutput(ResultType.CompileFailed, "Please check class name");

			if (etcClassName3 != null) {
				compileClass(charSequenceCompiler, code[3], etcClassName3);
				classNames.add(etcClassName3);
			}

			if (etcClassName2 != null) {
				compileClass(charSequenceCompiler, code[2], etcClassName2);
				classNames.add(etcClassName2);
			}

			if (etcClassName1 != null) {
				compileClass(charSequenceCompiler, code[1], etcClassName1);
				classNames.add(etcClassName1);
			}

			mainClass = compileClass(charSequenceCompiler, code[0], mainClassName); // code[0] must be a MainClass
			classNames.add(mainClassName);

			// Any captured compile output, not only errors, counts as failure here.
			if (errorOutput.length() != 0)
				return HtmlUtil.getHTMLOutput(ResultType.CompileFailed, errorOutput);
			else if (compileOnly)
				return HtmlUtil.getHTMLOutput(ResultType.CompileSuccess, "Compile success:<br>" + classNames);
			else if (mainClass != null) {
				// 별도 thread에서 실행하고 10초가 지나면 timeout 처리함.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				CodeRunThread thread = new CodeRunThread(currentOut, mainClass);
				resultFuture = executor.submit(thread);
				// lets the worker end once the task is done, so the program can exit
				executor.shutdown();

				// Blocks at most ten seconds; a failure inside the task arrives as an
				// ExecutionException and falls to the generic catch below.
				return resultFuture.get(10, TimeUnit.SECONDS);
			}
			log("CodeRunner.compileAndRunCode: mainClass is null !!!");

		} catch (TimeoutException e) {
			// interrupts the runaway main
			resultFuture.cancel(true);
			return new RunResultModel(ResultType.RunFailed, "Ooooops Timeout Occurred.");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new RunResultModel(ResultType.RunFailed, "Ooooops " + mainClass + " is null.");
	}

	/**
	 * Class loader whose only search path is the current directory; null is returned if building
	 * the URL throws.
	 */
	private URLClassLoader getClassLoader() {
		try {
			File dir = new File(".");
			URL url = dir.toURI().toURL();
			URL[] urls = new URL[] { url };
			return new URLClassLoader(urls);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 지정된 이름의 소스를 Dynamic하게 compile 하여 Class를 생성함.
	 * compile error output은 errorOutput 뒤에 HTML 형태로 덧붙여짐.
	 * 
	 * @param cachedCompiler
	 * @param code
	 * @param className
	 * @return class : compile 된 class
	 */
	@SuppressWarnings("rawtypes")
	private Class compileClass(CharSequenceCompiler cachedCompiler, String code, String className) {

		Class newClass = null;

		// compile 하는 동안 System.out / System.err 을 StreamWrapper로 교체함.
		PrintStream currentOut = System.out;
		System.setOut(new StreamWrapper(currentOut));

		PrintStream currentErr = System.err;
		System.setErr(new StreamWrapper(currentErr));
		
		// compile 중의 출력을 capture 함.
		StreamWrapper.startCapture();
		try {
			newClass = cachedCompiler.compile(className, code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// stopCapture overwrites errorOutput, so text from earlier compiles is kept here and put
		// back in front at the end.
		String earlierOutput = errorOutput;
		errorOutput = StreamWrapper.stopCapture();
		System.setErr(currentErr);
		System.setOut(currentOut);

		if (errorOutput.length() > 0) {
			String[] outputList = errorOutput.split("(\\r|\\n|\\r\\n)");
			StringBuilder tempOutput = new StringBuilder();
			for (String output : outputList) {
				// Output stops at the first preDefineClass stack frame; that line and all after it
				// are dropped.
				if (output.startsWith("\tat java.lang.ClassLoader.preDefineClass")) {
					break;
				}
				// Escaping lets compiler messages containing <, > or & display as text in the HTML
				// result.
				tempOutput.append(StringEscapeUtils.escapeHtml(output)).append("\n");
			}
			errorOutput = tempOutput.toString();

			// Runs of line breaks collapse to one <BR>, then spaces become &nbsp; to keep
			// indentation: "  x\n\ny" becomes "&nbsp;&nbsp;x<BR>y<BR>".
			errorOutput = errorOutput.replaceAll("(\\r|\\n|\\r\\n)+", "<BR>");
			errorOutput = errorOutput.replaceAll(" ", "&nbsp;");
		}
		errorOutput = earlierOutput + errorOutput;
		return newClass;
	}

	/**
	 * code에서 package 이름과 줄 처음에 나오는 첫 번째 class / interface / @interface / enum 이름을 찾아
	 * full class name을 return 함. 찾지 못하면 null.
	 * @param code
	 * @return
	 */
	public static String getClassName(String code) {

		Matcher packageMatcher = PACKAGE_NAME_PATTERN.matcher(code);

		String tempPackageName = "";
		String packageName = "";
		if (packageMatcher.find()) {
			tempPackageName = packageMatcher.group(0);
			// Rematches the text after the keyword, so "package com.a;" yields "com.a" and
			// packageName "com.a.".
			packageMatcher = PACKAGE_NAME_ONLY_PATTERN.matcher(tempPackageName.substring("package".length()).trim());
			if (packageMatcher.find()) {
				packageName = packageMatcher.group(0) + ".";
			}
		}

		Matcher classMatcher = CLASS_NAME_PATTERN.matcher(code);
		if (classMatcher.find()) {
			return getClassName(packageName, classMatcher, Constant.CLASS_STRING);
		}

		return null;
	}

	private static String getClassName(String packageName, Matcher matcher, String type) {
		String className = matcher.group(0);

		className = className.trim();

		// The name is the last space-separated token, e.g. "public abstract class Shape" gives
		// "Shape".
		String[] splitClassName = className.split(" ");

		return packageName + splitClassName[splitClassName.length - 1];
	}

	private void log(Object obj) {
		System.out.println(obj);
	}
}
