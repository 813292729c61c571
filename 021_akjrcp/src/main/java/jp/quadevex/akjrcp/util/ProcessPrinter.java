package jp.quadevex.akjrcp.util;

import java.io.IOException;

/**
 * Receives lines from ProcessMonitor's threads, each ending in "\n".
 */
public interface ProcessPrinter extends com.galtazo.lib.standards.process.ProcessPrinter{
	public void printOutput(String str) throws IOException;
	public void printError(String str) throws IOException;
	
}
