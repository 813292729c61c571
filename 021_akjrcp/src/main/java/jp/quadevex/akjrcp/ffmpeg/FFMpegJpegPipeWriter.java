/*
 * Runs an ffmpeg encoder that takes JPEG frames on its standard input and writes an output file.
 * The constructor builds the command, and run starts the process, wraps its stdin in a
 * JpegPipeWriter and calls the listener's started. Callers must wait for started before calling
 * getJpegPipeWriter, since the writer exists only after that point. finished is called once the
 * process has exited, or right away if it fails to start; close ends the frame input and cancel
 * destroys the process.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.util.DoNothingProcessPrinter;
import jp.quadevex.akjrcp.util.ProcessMonitor;

/**
 * ffmpeg JPEG writer
 *
 */
public class FFMpegJpegPipeWriter implements Runnable {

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
	 * JpegPipeWriter
	 */
	JpegPipeWriter jpegPipeWriter;
	
	/**
	 * コンストラクタ
	 * @param ffmpegPath ffmpeg path
	 * @param overwrite 上書きするなら true
	 * @param pipeInputOption pipe input option
	 * @param outputOption output option
	 * @param outputPath output
	 */
	public FFMpegJpegPipeWriter(String ffmpegPath, boolean overwrite,
			String[] pipeInputOption, String[] outputOption,String outputPath){
		// Output options come first and the output path last, so
		// ["-b","2000k","-vcodec","flv","-an"] plus "out.flv" yields [..., "-an", "out.flv"].
		List list = new ArrayList();
		
		for(int i=0 ; i<outputOption.length ; i++){
			list.add(outputOption[i]);
		}
		list.add(outputPath);
		String[]  options = (String[]) list.toArray( new String[0]);
		command = FFMpegCommandUtil.makeInputPipeCommand(ffmpegPath, overwrite,
				pipeInputOption, options);
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		Runtime runtime = Runtime.getRuntime();
		try {
			process = runtime.exec(command);
			
			// The process's output streams are handed to DoNothingProcessPrinter through the
			// monitor.
			DoNothingProcessPrinter printer = new DoNothingProcessPrinter();
			ProcessMonitor monitor = new ProcessMonitor(process,printer);
			// startMonitor
			monitor.startMonitor();
			// ここで初期化
			jpegPipeWriter = new JpegPipeWriter(process.getOutputStream());
			if(processListener != null){
					processListener.started();
			}
			
			try {
				// finished cannot fire earlier than 13 seconds after started, even if ffmpeg exits
				// sooner.
				Thread.sleep(13*1000L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				// Returns when ffmpeg exits, after its input is closed or after cancel destroys
				// it.
				process.waitFor();
				if(processListener != null){
					processListener.finished();
					
				}
				System.out.println("write process finished");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
			
		} catch (IOException e) {
			e.printStackTrace();
			// On this path started is never called, so a caller waiting for it will not be
			// released.
			if(processListener != null){
				processListener.finished();
			}
		}

	}
	
	/**
	 * Does nothing if run has not yet created the process.
	 */
	public void closeError() {
		if(process != null){
			InputStream input = process.getErrorStream();
			if(input != null){
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Closes the stream carrying ffmpeg's standard output; does nothing before run.
	 */
	public void closeInput() {
		if(process != null){
			InputStream input = process.getInputStream();
			if(input != null){
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}


	/**
	 * destory process
	 */
	public void cancel(){
		// Before run there is no process, so this does nothing.
		if(process != null){
			process.destroy();
		}
	}
	
	/**
	 * close write stream
	 * @throws IOException
	 */
	public void close() throws IOException{
		// Closing the frame stream ends ffmpeg's input.
		if(jpegPipeWriter != null){
			jpegPipeWriter.close();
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
	 * @return jpegPipeWriter
	 */
	public JpegPipeWriter getJpegPipeWriter() {
		return jpegPipeWriter;
	}

	/**
	 * @param jpegPipeWriter
	 */
	public void setJpegPipeWriter(JpegPipeWriter jpegPipeWriter) {
		this.jpegPipeWriter = jpegPipeWriter;
	}

	/**
	 * @return process
	 */
	public Process getProcess() {
		return process;
	}

	/**
	 * @param process プロセス
	 */
	public void setProcess(Process process) {
		this.process = process;
	}

	/**
	 * @return processListener
	 */
	public ProcessListener getProcessListener() {
		return processListener;
	}

	/**
	 * @param processListener processListener
	 */
	public void setProcessListener(ProcessListener processListener) {
		this.processListener = processListener;
	}

	
}
