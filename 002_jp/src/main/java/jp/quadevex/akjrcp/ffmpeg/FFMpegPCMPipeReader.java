/*
 * Runs an ffmpeg command built from the input path, sample rate and channel count, and hands its
 * stdout to a PCMPipeReader. run blocks until ffmpeg exits, then marks the reader done and
 * notifies the optional ProcessListener. getPCMPipeReader returns null until run has created the
 * reader, and it stays null if the process could not be started.
 */
package jp.quadevex.akjrcp.ffmpeg;

import jp.quadevex.akjrcp.util.ProcessMonitor;

import java.io.IOException;
import java.io.PrintWriter;

import jp.quadevex.akjrcp.util.PrintStreamProcessPrinter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FFMpegPCMPipeReader implements Runnable {

	public static  Log log=LogFactory.getLog(FFMpegPCMPipeReader.class);


	PCMPipeReader wavPipeReader;

	private String[] command;

	private Process process;

	public FFMpegPCMPipeReader(String ffmpegPath,String inputPath,int rate,int channel) {
		command=FFMpegCommandUtil.makePCMOutputPipeCommand(ffmpegPath,inputPath,rate,channel);
	}

	ProcessListener processListener;

	public void run() {
		Runtime runtime=Runtime.getRuntime();

		try {
			process=runtime.exec(command);
			// Each argument is wrapped in double quotes and followed by a space, e.g. "ffmpeg"
			// "-i" ..., for the log only; the process already got the array.
			String c="";
			for(int i=0;i<command.length;i++){
				c+="\""+command[i]+"\""+" ";
			}
			log.info("command:"+c);

			// ffmpeg's stderr is echoed to System.out, while stdout is left for wavPipeReader.
			PrintStreamProcessPrinter print=new PrintStreamProcessPrinter(new PrintWriter(System.out));
			ProcessMonitor mon=new ProcessMonitor(process, print);


			mon.setMonitorInput(false);
			mon.startMonitor();

			wavPipeReader=new PCMPipeReader(process.getInputStream());


			if(processListener!=null){
				processListener.started();
			}


				try {
					process.waitFor();
					// Done is set under this object's lock only after a normal exit. On a failed
					// start the reader does not exist, and listeners get finished() alone.
					synchronized(this){
						wavPipeReader.setDone(true);				}

					if(processListener!=null){
						processListener.finished();
					}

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

	public void cancel(){
		if(process!=null){
			process.destroy();
		}
	}

	public void close(  ) throws IOException {
		if(wavPipeReader!=null){
			wavPipeReader.close();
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

	public PCMPipeReader getPCMPipeReader() {
		return wavPipeReader;
	}



}
