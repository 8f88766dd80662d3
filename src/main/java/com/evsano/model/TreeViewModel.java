/*
 * Holds one tree node's label and the source texts shown when the node is selected; toString
 * supplies the label the TreeView displays.
 */
package com.evsano.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Source code model.  
 *
 */

public class TreeViewModel {
	String showName;
	int sourceIndex;
	List<String> sourceCodeList = new ArrayList<String>();

	public TreeViewModel(String showName, int sourceIndex){
		this.showName = showName;
		this.sourceIndex = sourceIndex;
	}
	public TreeViewModel(String showName, String sourceCode){
		this.showName = showName;
		sourceCodeList.add(sourceCode);
	}
	
	public void addSourceCode(String sourceCode){
		sourceCodeList.add(sourceCode);
	}
	
	/**
	 * Returns the text only when exactly one source is stored; with zero or several sources it
	 * returns null, which tells CodeReader's listener to use getSourceCodes instead.
	 */
	public String getSourceCode(){
		if(sourceCodeList.size() == 1)
			return sourceCodeList.get(0);
		
		return null;
	}
	
	public String[] getSourceCodes(){
		return sourceCodeList.toArray(new String[0]);
	}
	
	public int getSourceIndex(){
		return sourceIndex;
	}
	
	@Override
	public String toString(){
		return showName;
	}
}
