/*
 * Wraps text in a font tag colored by result type: blue for RunSuccess, green for CompileSuccess,
 * red otherwise; the text is not escaped here.
 */
package com.evsano.util;

import com.evsano.model.ResultType;
import com.evsano.model.RunResultModel;

public class HtmlUtil {

	public static RunResultModel getHTMLOutput(ResultType resultType, String text) {
		String result;

		if (resultType == ResultType.RunSuccess)
			result = "<font color=blue>" + text + "</font>";
		else if (resultType == ResultType.CompileSuccess)
			result = "<font color=green>" + text + "</font>";
		else
			result = "<font color=red>" + text + "</font>";

		return new RunResultModel(resultType, result);
	}

}
