/*
 * Appends output and error text to one buffer in arrival order; getLog returns all of it.
 */
package jp.quadevex.akjrcp.util;

public class SimpleProcessPrinter implements ProcessPrinter{
	StringBuffer log = new StringBuffer();
	public void printOutput(String str){
		log.append(str);
	}

	public void printError(String str){
		log.append(str);
	}

	public String getLog(){
		return log.toString();
	}

}
