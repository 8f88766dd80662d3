package com.evsano.model;

/**
 * 
 * Result type  enum class.
 *
 */

public enum ResultType {
	/**
	 * The constant name is printed as-is in the result label.
	 */
	CompileSuccess, 
    CompileFailed, 
    RunSuccess, 
    RunFailed, 
    SourceCodeProblem
    ;
}
