package jp.quadevex.akjrcp.ffmpeg;

import java.io.IOException;

import jp.quadevex.akjrcp.util.ProcessMonitor;
import jp.quadevex.akjrcp.util.SimpleProcessPrinter;

/**
 * make FFMpegJpegPipeReader
 *
 */
public class FFMpegJpegPipeReader implements Runnable {

	// fields  -----------------------------------------------------------
	/**
	 * command
	 */
	private String[] command;
	
	/**
	 * process
	 */
	private Process process;
	
	/**
	 * ProcessLister
	 */
	ProcessListener processListener;
	
	/**
	 * JpegPipeReader
	 */
	JpegPipeReader jpegPipeReader;
	
	/**
	 * @param ffmpegPath ffmpeg path
	 * @param inputPath input path
	 * @param options option
	 */
	public FFMpegJpegPipeReader(String ffmpegPath,String inputPath,String[] options){
		
		// The command is built once here. setCommand replaces it only if called before run.
		command = FFMpegCommandUtil.makeJpegOutputPipeCommand(ffmpegPath, inputPath, options);
		
		
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		Runtime runtime = Runtime.getRuntime();
		try {
			process = runtime.exec(command);
			SimpleProcessPrinter printer = new SimpleProcessPrinter();
			ProcessMonitor monitor = new ProcessMonitor(process,printer);
			// stdout is not monitored because it carries the image stream read by JpegPipeReader.
			monitor.setMonitorInput(false);
			monitor.startMonitor();
			// Created only after the process starts, so started() is the first point where
			// getJpegPipeReader is non-null.
			jpegPipeReader = new JpegPipeReader(process.getInputStream());
			if(processListener != null){
					processListener.started();
			}
			try {
				process.waitFor();
				// Not marked done: the frames still in the pipe are read up to its end.
				if(processListener != null){
					processListener.finished();
					
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
			
		} catch (IOException e) {
			e.printStackTrace();
			if(processListener != null){
				processListener.finished();
			}
		}

	}

	/**
	 * cancel process
	 */
	public void cancel(){
		// Does nothing if run has not yet started the process.
		if(process != null){
			process.destroy();
		}
	}
	
	/**
	 * close stream
	 * @throws IOException
	 */
	public void close() throws IOException{
		if(jpegPipeReader != null){
			jpegPipeReader.close();
		}
	}
	
	/* -getter/setter ---------------------------------------- */
	/**
	 * @return command
	 */
	public String[] getCommand() {
		return command;
	}

	/**
	 * @param command command
	 */
	public void setCommand(String[] command) {
		this.command = command;
	}

	/**
	 * @return process
	 */
	public Process getProcess() {
		return process;
	}

	/**
	 * @param process process
	 */
	public void setProcess(Process process) {
		this.process = process;
	}


	/**
	 * @return
	 */
	public ProcessListener getProcessListener() {
		return processListener;
	}

	/**
	 * @param processListener
	 */
	public void setProcessListener(ProcessListener processListener) {
		this.processListener = processListener;
	}

	/**
	 * @return jpegPipeReader
	 */
	public JpegPipeReader getJpegPipeReader() {
		return jpegPipeReader;
	}

	/**
	 * @param jpegPipeReader jpegPipeReader
	 */
	public void setJpegPipeReader(JpegPipeReader jpegPipeReader) {
		this.jpegPipeReader = jpegPipeReader;
	}
	
}
