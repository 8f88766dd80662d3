/*
 * Prints messages the editor page sends through console.log to standard output.
 */
package com.evsano.view;

public class JavaBridge {
    public void log(String text){
        System.out.println(text);
    }
}
