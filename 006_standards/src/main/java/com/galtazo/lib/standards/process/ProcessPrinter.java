/*
 * Receives each line of process output or error, newline included.
 */
package com.galtazo.lib.standards.process;

import java.io.IOException;

public interface ProcessPrinter {
public void printOutput(String text) throws IOException;
public void printError(String text) throws IOException;

}
