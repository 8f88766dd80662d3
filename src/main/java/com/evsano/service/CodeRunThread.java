/*
 * Runs a compiled class's main method as a Callable and turns its console output or its failure
 * into a RunResultModel. call delegates to runCode and maps each kind of exception to a RunFailed
 * result. runCode checks main's signature, swaps System.out and System.err for StreamWrapper
 * instances around the invocation, and builds HTML from the captured output. The saved streams
 * must be put back afterwards: runCode does this on success, and call's last catch does it on
 * failure.
 */
package com.evsano.service;

import com.evsano.model.ResultType;
import com.evsano.model.RunResultModel;
import com.evsano.util.HtmlUtil;
import com.evsano.util.StreamWrapper;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.NoSuchElementException;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

/**
 * 
 * Thread class for running main method. 
 *
 */

public class CodeRunThread implements Callable<RunResultModel> {
	
	/**
	 * The stream restored as System.out after each run; it is supplied by the caller rather than
	 * read from System at run time.
	 */
	PrintStream currentOut;
	/**
	 * This is the stream System.err is restored to; runCode sets it before wrapping.
	 */
	PrintStream currentErr;
	Class mainClass;
	
	public CodeRunThread(PrintStream currentOut, Class mainClass){
		this.currentOut = currentOut;
		this.mainClass = mainClass;
	}
	
	@Override
	public RunResultModel call() throws Exception {
		RunResultModel runResultModel;
		try{
			runResultModel = runCode();
		}catch(TimeoutException timeoutException){
			runResultModel = HtmlUtil.getHTMLOutput(ResultType.RunFailed, "Run timeout occurred.");
		}catch(NoSuchElementException | NoSuchMethodException nsee){
			// getDeclaredMethod throws NoSuchMethodException when the class declares no
			// main(String[]), which produces this hint.
			runResultModel = HtmlUtil.getHTMLOutput(ResultType.RunFailed, "Please add <BR><B>public static void main(String args[])</B><BR> method.");
		}catch(RuntimeException re){
			String message = re.getMessage().trim();
			System.out.println("==>["+message+"]");
			
			runResultModel = HtmlUtil.getHTMLOutput(ResultType.RunFailed, "Please check your code.");
		}catch(Exception e){
			String message = e.getMessage();
			System.out.println("==>["+message+"]");
			
			// Reflective failures arrive here, e.g. an InvocationTargetException wrapping whatever
			// main threw; the stack trace is printed into a capturing stream to obtain its text.
			System.setErr(new StreamWrapper(currentErr));
			
			StreamWrapper.startCapture();
			e.printStackTrace();
			
			String errorOutput = StreamWrapper.stopCapture();
			System.setErr(currentErr);
			
			if(errorOutput.startsWith("java.lang.IllegalAccessException")){
				errorOutput = "java.lang.IllegalAccessException";
			}else if(errorOutput.startsWith("java.lang.IllegalStateException")){
				errorOutput = e.getMessage()+"<BR><BR>Please java path. You are NOT using JDK.<BR> You are now using JRE !!!<BR><BR>If you can't find your problem, please run \"path\" command at \"cmd.exe\" terminal and ask at EvsaNo naver cafe.<BR><BR>현재 JDK가 아닌 JRE가 실행중이므로, 경로를 확인하세요.<BR>만약 원인을 모르시겠다면, cmd.exe 창에서 path 명령을 실행한 결과를 복사하여 자바의 신 카페에 문의하세요.";
			}else{
				String[] errorLines = errorOutput.split("\\n");
				
				StringBuilder sb = new StringBuilder();
				// Lines are kept from the first 'Caused by:' onward, so the wrapper's own frames
				// are dropped and the user's exception is shown; a trace without 'Caused by:'
				// yields empty output.
				boolean addFlag = false;
				for(String temp : errorLines){
					if(temp.startsWith("Caused by:")){
						addFlag = true;
					}
					
					if(addFlag && temp.trim().length() != 0){
						sb.append(temp).append("<br>");
					}
				}
				// Spaces become &nbsp; so indentation survives HTML rendering.
				errorOutput = sb.toString().replaceAll(" ", "&nbsp;");
			}
			// Restores System.out, which runCode replaced and could not restore once invoke threw.
			System.setOut(currentOut);
			runResultModel = HtmlUtil.getHTMLOutput(ResultType.RunFailed, errorOutput);
		}
		
		return runResultModel;
	}
	
	/**
	 * Run main method and get result or exception message.
	 * @return RunResultModel
	 * @throws TimeoutException
	 * @throws IOException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws RuntimeException
	 */
	private RunResultModel runCode()throws TimeoutException, IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, RuntimeException{
		Method mainMethod = mainClass.getDeclaredMethod("main", String[].class);
		int modifiers = mainMethod.getModifiers();
		// Only exactly public static passes, so a non-public or final main fails too, though the
		// message names only static.
		if(modifiers != (Modifier.PUBLIC | Modifier.STATIC)){
			return HtmlUtil.getHTMLOutput(ResultType.SourceCodeProblem, "main method should be <B>'static'</B>");
		}
		
		if(!mainMethod.getReturnType().equals(void.class)){
			return HtmlUtil.getHTMLOutput(ResultType.SourceCodeProblem, "main method return type is <b>'void'</b>.");
		}
		
		String[] parameter = new String[0];
		
		// System.err is saved before it is replaced, so that both the success path and call's
		// catch can restore it.
		currentErr = System.err;
		System.setErr(new StreamWrapper(currentErr));
		System.setOut(new StreamWrapper(currentOut));
		
		StreamWrapper.startCapture();
		
		// The String[] is wrapped in an Object[] so invoke receives it as main's single argument;
		// passed bare, its zero elements would be spread into zero arguments.
		Object result = mainMethod.invoke(null, new Object[]{parameter});
		String standardOutput = StreamWrapper.stopCapture();
		
		System.setErr(currentErr);
		System.setOut(currentOut);
		
		if(result != null && result.toString().length() >0){
			return HtmlUtil.getHTMLOutput(ResultType.RunSuccess, result.toString());
		}
		
		// remove uninterested.
		String[] outputArray = standardOutput.split("(\\r|\\n|\\r\\n)+");

		StringJoiner joiner = new StringJoiner("<BR>");
		for(String tempOutput : outputArray){
			// Output is cut at the first reflection frame, so that frame and every line after it
			// are left out of the shown text.
			if(tempOutput!=null && tempOutput.trim().startsWith("at sun.reflect.NativeMethodAccessorImpl.invoke0")){
				break;
			}
			joiner.add(tempOutput);
		}
		
		standardOutput = joiner.toString().replaceAll(" ", "&nbsp;");
		
		return HtmlUtil.getHTMLOutput(ResultType.RunSuccess,standardOutput);
	}
}
