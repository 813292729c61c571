/*
 * Appends every output and error string to one StringBuffer with no separators; clear starts a new
 * empty buffer.
 */
package jp.quadevex.akjrcp.util;

public class SimpleProcessPrinter implements ProcessPrinter {
	
	StringBuffer log = new StringBuffer();
	
	public void printOutput(String output) {
		log.append(output);
	}

	public void printError(String error) {
		log.append(error);
	}

	public String getLog(){
		return log.toString();
	}

	public void clear(){
		log = new StringBuffer();
	}
}
