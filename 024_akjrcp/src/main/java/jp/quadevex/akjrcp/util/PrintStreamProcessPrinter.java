/*
 * Sends both output and error text to the same PrintWriter through println, so the two streams are
 * interleaved without any marker.
 */
package jp.quadevex.akjrcp.util;

import java.io.PrintWriter;

public class PrintStreamProcessPrinter implements ProcessPrinter {
	
	PrintWriter writer;
	
	public PrintStreamProcessPrinter(PrintWriter writer) {
		this.writer = writer;
	}
	
	public void printOutput(String output) {
		this.writer.println(output);
	}

	public void printError(String error) {
		this.writer.println(error);
	}

}
