/*
 * Collects output and error text in arrival order into one buffer, which getLog returns and clear
 * empties.
 */
package com.galtazo.lib.standards.process;

public class SimpleProcessPrinter implements ProcessPrinter{
protected StringBuffer log=new StringBuffer();
	@Override
	public void printOutput(String text){
		log.append(text);
	}

	@Override
	public void printError(String text){
		log.append(text);
	}

	public String getLog() {
		return log.toString();
	}
	
	public void clear(){
		log=new StringBuffer();
	}

}
