/*
 * Pairs a ResultType with the result text the controller shows; both are set only in the
 * constructor and read through getters.
 */
package com.evsano.model;

/**
 * 
 * Result model for UI. 
 *
 */

public class RunResultModel {
	String resultText;
	ResultType resultType;
	
	public RunResultModel(ResultType resultType, String resultText){
		this.resultType = resultType;
		this.resultText = resultText;
	}
	
	public String getResultText(){
		return resultText;
	}
	public ResultType getResultType(){
		return resultType;
	}

}
