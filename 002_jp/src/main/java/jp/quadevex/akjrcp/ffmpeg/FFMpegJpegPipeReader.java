/*
 * Runs an ffmpeg command that writes JPEG data to stdout and hands that stream to a
 * JpegPipeReader, reporting start and end through an optional ProcessListener. run is meant for
 * its own thread and blocks until ffmpeg exits. Meanwhile another thread reads through
 * getJpegPipeReader, and cancel and close stop the process and the reader.
 */
package jp.quadevex.akjrcp.ffmpeg;

import com.galtazo.lib.standards.process.ProcessMonitor;
import com.galtazo.lib.standards.process.ProcessPrinter;
import com.galtazo.lib.standards.process.SimpleProcessPrinter;

import java.io.IOException;

public class FFMpegJpegPipeReader implements Runnable {

	JpegPipeReader jpegPipeReader;
	private String[] command;

	private Process process;

	public FFMpegJpegPipeReader(String ffmpegPath,String inputPath,String[] options) {
		command=FFMpegCommandUtil.makeJpegOutputPipeCommand(ffmpegPath,inputPath, options);
		jpegPipeReader=new JpegPipeReader();
	}

	ProcessPrinter processPrinter=new SimpleProcessPrinter();

	public ProcessPrinter getProcessPrinter() {
		return processPrinter;
	}

	public void setProcessPrinter(ProcessPrinter processPrinter) {
		this.processPrinter = processPrinter;
	}

	ProcessListener processListener;

	public void run() {
		Runtime runtime=Runtime.getRuntime();

		try {
			process=runtime.exec(command);

			ProcessMonitor mon=new ProcessMonitor(process, processPrinter);
			// stdout goes to jpegPipeReader, so the monitor handles stderr only and the two never
			// read the same stream.
			mon.setMonitorInput(false);
			mon.startMonitor();

			// Set before started() so a listener can start reading as soon as it is told.
			jpegPipeReader.setInputStream(process.getInputStream());

			if(processListener!=null){
				processListener.started();
			}

				try {
					process.waitFor();
					synchronized(this){
					jpegPipeReader.setDone(true);
					}

					if(processListener!=null){
						processListener.finished();
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}


		} catch (IOException e1) {
			e1.printStackTrace();
			// Marking done here as well lets the reader learn of the end when ffmpeg could not be
			// started.
			synchronized(this){
			jpegPipeReader.setDone(true);
			}
			if(processListener!=null){
				processListener.finished();
			}
		}

	}

	/**
	 * Does nothing before run has started the process.
	 */
	public void cancel(){
		if(process!=null){
			process.destroy();
		}
	}

	public void close(  ) throws IOException {
		if(jpegPipeReader!=null){
			jpegPipeReader.close();
		}
	}

	public String[] getCommand() {
		return command;
	}

	public void setCommand(String[] command) {
		this.command = command;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public ProcessListener getProcessListener() {
		return processListener;
	}

	public void setProcessListener(ProcessListener processListener) {
		this.processListener = processListener;
	}

	public JpegPipeReader getJpegPipeReader() {
		return jpegPipeReader;
	}

	public void setJpegPipeReader(JpegPipeReader jpegPipeReader) {
		this.jpegPipeReader = jpegPipeReader;
	}
}
