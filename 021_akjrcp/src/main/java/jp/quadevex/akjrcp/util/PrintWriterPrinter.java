/*
 * Writes both output and error text to the one PrintStream given at construction, each as its own
 * line.
 */
package jp.quadevex.akjrcp.util;

import java.io.PrintStream;

public class PrintWriterPrinter implements ProcessPrinter {

	PrintStream writer;
	
	public PrintWriterPrinter(PrintStream writer)
	{
		this.writer = writer;
	}
	
	public void printOutput(String output)
	{
		writer.println(output);
	}
	
	public void printError(String error)
	{
		writer.println(error);
	}

}
