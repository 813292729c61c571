/*
 * A ProcessPrinter whose output and error callbacks both discard their text, for runs that need no
 * log.
 */
package jp.quadevex.akjrcp.util;

public class DoNothingProcessPrinter implements ProcessPrinter{

	/* (non-Javadoc)
	 * @see jp.quadevex.akjrcp.util.ProcessPrinter#printOutput(java.lang.String)
	 */
	public void printOutput(String output)
	{
	}
	
	/* (non-Javadoc)
	 * @see jp.quadevex.akjrcp.util.ProcessPrinter#printError(java.lang.String)
	 */
	public void printError(String error)
	{
	}
}
