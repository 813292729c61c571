/*
 * Runs ffmpeg with piped input and an output file. run starts the process, wraps its stdin in a
 * JpegPipeWriter, signals started(), then blocks until the process exits and its output has
 * drained before signalling finished(). Frames are written, and the writer closed, from another
 * thread through getJpegPipeWriter. That writer is null until run has created it.
 */
package jp.quadevex.akjrcp.ffmpeg;

import com.galtazo.lib.standards.process.ProcessMonitor;
import com.galtazo.lib.standards.process.ProcessPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.util.DoNothingProcessPrinter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FFMpegJpegPipeWriter implements Runnable{

	public static  Log log=LogFactory.getLog(FFMpegJpegPipeWriter.class);
	JpegPipeWriter jpegPipeWriter;
	private String[] command;

	private Process process;

	public FFMpegJpegPipeWriter(String ffmpegPath,boolean overwrite,String []pipeInputOption, String []outputOption,String outputPath) {
		// outputPath goes last, after every output option: options {"-vcodec","mpeg4"} with
		// "out.avi" give {"-vcodec","mpeg4","out.avi"} as the output part of the command.
		List<String> outs=new ArrayList<String>();
		for(int i=0;i<outputOption.length;i++){
			outs.add(outputOption[i]);
		}
		outs.add(outputPath);
		String [] option=outs.toArray(new String[]{});
		command=FFMpegCommandUtil.makeInputPipeCommand(ffmpegPath, overwrite, pipeInputOption, option);
		log.info(FFMpegUtils.toPrintCommand(command));
	}
	/**
	 * Upper bound in ms for the post-exit wait on the monitor's streams.
	 */
	private long maxoverwait=10000;//10s

	/**
	 * By default the monitor reads ffmpeg's console output and discards it; set another printer
	 * before run to see it.
	 */
	private ProcessPrinter processPrinter=new DoNothingProcessPrinter();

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
			mon.startMonitor();

			jpegPipeWriter=new JpegPipeWriter(process.getOutputStream());

			if(processListener!=null){
				processListener.started();
			}


			try {
				// Pauses half a second after started() before waiting on the process. An interrupt
				// here is printed and ignored.
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				process.waitFor();

				long c=System.currentTimeMillis();
				// Polls every 100 ms, logging a warning each round, until stdout and stderr are
				// closed or maxoverwait ms pass. finished() is called in either case.
				while(System.currentTimeMillis()<c+maxoverwait){
					if(mon.isErrorClosed() && mon.isInputClosed()){
						//ok now its done
						break;
					}
					log.warn("wait:input reading");

						Thread.sleep(100);
				}
				if(processListener!=null){
					processListener.finished();
				}

				log.info("write process finished:"+process.exitValue());

			} catch (InterruptedException e) {
				e.printStackTrace();
			}


		} catch (IOException e1) {
			e1.printStackTrace();
			if(processListener!=null){
				processListener.finished();
			}
		}

	}

	/**
	 * Closes the process's stderr; does nothing before run has started it.
	 */
	public void closeError(){
		if(process!=null){
		InputStream in=process.getErrorStream();
		if(in!=null){
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	}

	/**
	 * Closes the process's stdout; does nothing before run has started it.
	 */
	public void closeInput(){
		if(process!=null){
		InputStream in=process.getInputStream();
		if(in!=null){
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	}

	public void cancel(){
		if(process!=null){
			process.destroy();
		}
	}

	public void close(  ) throws IOException {
		if(jpegPipeWriter!=null){
			jpegPipeWriter.close();
		}
	}

	public String[] getCommand() {
		return command;
	}

	public void setCommand(String[] command) {
		this.command = command;
	}

	public JpegPipeWriter getJpegPipeWriter() {
		return jpegPipeWriter;
	}

	public void setJpegPipeWriter(JpegPipeWriter jpegPipeWriter) {
		this.jpegPipeWriter = jpegPipeWriter;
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
}
