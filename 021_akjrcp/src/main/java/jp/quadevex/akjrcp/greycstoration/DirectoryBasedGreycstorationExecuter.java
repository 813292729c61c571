/*
 * Runs an external restoration command over dropped files and directories, walking directories
 * recursively and taking only jpg, bmp, png and flv names. For flv files an effector thread
 * handles the video and calls the command once per effect call. Images go through a BMP copy when
 * needed, and the result is written to a temp file beside the final output and then renamed into
 * place, optionally after backing up the old file or asking the listener. The running process, the
 * effector and the cancelling flag are shared fields: cancel() stops the current work through
 * them, and a completed file resets them. Optional modes step one parameter over repeated runs
 * into a summary image, or write a before/after comparison PNG.
 */
package jp.quadevex.akjrcp.greycstoration;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.dropsomething.DirectoryBasedExecuter;
import jp.quadevex.akjrcp.dropsomething.DropsomethingView;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVFileEffector;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.image.ImageUtil;
import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.util.PathnameUtils;
import jp.quadevex.akjrcp.util.ProcessMonitor;
import jp.quadevex.akjrcp.util.ProcessPrinter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

public class DirectoryBasedGreycstorationExecuter implements DirectoryBasedExecuter {

    public static Log log = LogFactory
            .getLog(DirectoryBasedGreycstorationExecuter.class);

    private DirectryBasedExecuterListener executeListener;

    private String exportDir;
    private boolean sameDirectory;
    private boolean backup;
    
    RestorationSetting restorationSetting;
    private Process process;
    private boolean cancelling;

	private String settingLabel;

    private GFFMpegFLVFileEffector effector;
    
    private boolean createCompareImage;
	public DirectoryBasedGreycstorationExecuter() {
	}

	/**
	 * The listener's beforeConvert and afterConvert calls bracket the whole batch once, and every
	 * file found inside nested directories is handled between them.
	 */
	public void execute(File files[]) {
        if (executeListener != null) {
            executeListener.beforeConvert();
        }
		for (int i = 0; i < files.length; i++) {
			execute(files[i]);
		}
        if (executeListener != null) {
            executeListener.afterConvert();
        }
    }

	/**
	 * Directories only check the cancel flag before listing their entries; each file checks it
	 * again inside the inExecute methods. A null list (for example an unreadable directory) is
	 * skipped. An FLV name always takes the movie path, even when repeat mode is on.
	 */
	private void execute(File file) {
		if (file.isDirectory()) {
            if (cancelling) { 
                log .info("cancel " + file );
                return;
            }
            String list[] = file.list();
            if (list == null) {
                return;
            }

            for (int i = 0; i < list.length; i++) {
                execute(new File(file, list[i]));
            }

        } else {
            if(accept(file.getParentFile(), file.getName())){
                if(isFLV(file)){
					inExecuteMovie(file);
                }else if(repeatImageSetting.isEnabled()){
					inExecuteRepeat(file);
                }else{
					inExecute(file);
                }
			}
        }
	}

	/**
	 * Sets the flag that makes the remaining files and directories return early, kills the command
	 * currently running, and stops a running movie effector.
	 */
	public void cancel() {
		log.info("call cancel");
        cancelling = true;
        if(process != null){
            process.destroy();
        }
        if(effector != null){
            effector.cancel();
        }
    }

	/**
	 * Runs on the SWT display thread, posted there by setStatusValue through asyncExec, because
	 * the workbench status line must be updated from that thread.
	 */
	public class SetMessage implements Runnable{
    	String message;
    	SetMessage(String message){
    		this.message = message;
    	}
    	public void run(){
    		 WorkbenchWindow workbenchWindow = (WorkbenchWindow)DropsomethingView.viewSite.getWorkbenchWindow();
    	        IActionBars actionBars = workbenchWindow.getActionBars();
    	        IStatusLineManager manager = actionBars.getStatusLineManager();
    	        manager.setMessage(message);
    	}
    }
    public void setStatusValue(String value){
    	PlatformUI.getWorkbench().getDisplay().asyncExec(new SetMessage(value));

    }
    /**
     * A single watchdog thread for external processes. Every update call records the time of the
     * newest process. Because the sleep equals the 30 s timeout, a process still registered is
     * destroyed on the first check that falls more than 30 s after its update, so it is destroyed
     * roughly 30 to 60 s after it started.
     */
    private static class ProcessTimeout extends Thread{
    	
    	private Process timeoutProcess;
    	private long lastmodified ;
    	private long timeout = 30*1000;
    	private boolean monitering = true;
    	public void update(Process process) {
    		timeoutProcess = process;
    		
    		 lastmodified = System.currentTimeMillis();
    	}
    	public ProcessTimeout()
    	{
    		
    	}
    	public void run()
    	{
    		while(monitering)
    		{
    			if(timeoutProcess != null)
    			{
    				if(System.currentTimeMillis() > lastmodified + timeout)
    				{
    					log.warn("process destroyed by timeout");
    					timeoutProcess.destroy();
    					monitering = false;
    					// Clearing the static reference lets the next getProcessTimeout call
    					// create and start a new watchdog, since this thread's loop ends after a
    					// kill.
    					processTimeout = null;
    				}
    				else{
    					log.info(timeoutProcess + " is OK");
    				}
    				
    			}
    			try {
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    }
    private static ProcessTimeout processTimeout;
    /**
     * Creates and starts the watchdog thread on first use, then returns the same instance until
     * that watchdog kills a process and clears the field.
     */
    public static final ProcessTimeout getProcessTimeout()
    {
    	if(processTimeout == null)
    	{
    		processTimeout = new ProcessTimeout();
    		processTimeout.start();
    	}
    	
    	return processTimeout;
    }
    /**
     * A movie effector whose effect call runs the restoration command from one input file to one
     * output file. It reports process output through an ErrorCatchProcessPrinter.
     */
    public class GFFMpegFLVFileEffector extends FFMpegFLVFileEffector
    {
    	private ProcessPrinter printer;
		public GFFMpegFLVFileEffector(String ffmpegPath, File input,
				File output) {
			super(ffmpegPath, input, output);
			 printer = new ErrorCatchProcessPrinter();
		}
		private boolean debug_copy_only = false;
        private int maxtrycound = 5;
		@Override
		public void effect(File input, File output) {
			try{
				if(debug_copy_only){
					FileUtils.copyFile(input,output);
					return;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
            // The command is built from the current restorationSetting at every call, so a changed
            // setting applies to the next call.
            String cmd[] = restorationSetting.toCommand(input, output);
        
            Runtime runtime = Runtime.getRuntime();


            // There are up to 5 attempts. Only a zero exit value returns. A non-zero exit, an
            // IOException from exec or an interrupted wait all move on to the next attempt. The
            // process is stored in the outer field before waiting so cancel() can destroy it, and
            // it is registered with the watchdog so a stuck run is killed.
            for (int i = 0; i < maxtrycound ; i++) {
                if(i != 0){
                    log.warn((i+1) + "nd time try convert:"+ ArrayUtils.toString(cmd));
                }
                DirectoryBasedGreycstorationExecuter.this.process = null;
                try {
                    DirectoryBasedGreycstorationExecuter.this.process = runtime.exec(cmd);
                    getProcessTimeout().update(DirectoryBasedGreycstorationExecuter.this.process);
                    ProcessMonitor monitor = new ProcessMonitor(DirectoryBasedGreycstorationExecuter.this.process,printer);
                    monitor.startMonitor();
                    try {
                        DirectoryBasedGreycstorationExecuter.this.process.waitFor();
                        int exitv = DirectoryBasedGreycstorationExecuter.this.process.exitValue();
                        if(exitv != 0){
                            log.warn("exit values is wrong:" + exitv);
                            // a non-zero exit value is retried
                            continue;
                        }
                        return;
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (DirectoryBasedGreycstorationExecuter.this.process != null) {
                        DirectoryBasedGreycstorationExecuter.this.process.destroy();
                    }
                    System.out.println("killed process");
                }
            }
            // Reached only after all attempts fail. The failure is reported, but the effector's
            // caller is not told and continues with the next call.
            if (executeListener != null) {
                executeListener.faildConvert(input, "all time try faild");
            }
		}
    }
    /**
     * Converts one FLV file through the effector into a temp file next to the final output, then
     * moves that temp file into place. It uses the same overwrite and backup rules as inExecute.
     */
    private void inExecuteMovie(File input) {
        if (cancelling) {
            log.info("cancel " + input);
            return;
        }
        if (executeListener != null) {
            executeListener.startConvert(input);
        }
        String outPutDir = input.getParent();
        if (!sameDirectory) {
            outPutDir = exportDir;
        }
        String outputPath = new File(outPutDir, restorationSetting.toFileName(input.getName())).getPath();
        log.info(input.getAbsolutePath());
        log.info(outputPath);
        final File outPutFile = new File(outputPath);
        File tempOutputFile = null;
        try {
            // If creating the temp file fails, tempOutputFile stays null and later steps that use
            // it throw. It is made beside the output, so the final rename stays on one file system.
            tempOutputFile = File.createTempFile("grey",input.getName(),outPutFile.getParentFile());
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        boolean isOverWrited = false;
        if (outPutFile.exists() && outPutFile.canWrite() == false) {
            if (!outPutFile.exists()) {
                if (executeListener != null) {
                    executeListener.faildConvert(input, "file can't overwrite");
                    return;
                }
            }
        }
        // Without backup, an existing output needs the listener's consent; with no listener set,
        // it is overwritten without asking.
        if (backup == false) {
            if (outPutFile.exists()) {
                if (executeListener != null) {
                    isOverWrited = executeListener
                            .askOverwrite(outPutFile);
                    if (isOverWrited == false) {
                        if (executeListener != null) {
                            executeListener
                                    .faildConvert(input, "file don't overwrite");
                        }
                        return;
                    }
                }
            }

        }

        
        String ffmpegPath = FFMpegUI.getFFmpeg();
        // The effector works on its own thread, so this method polls for completion instead of
        // waiting on a call.
        effector = new GFFMpegFLVFileEffector(ffmpegPath,input,tempOutputFile);
        effector.setInputImageType(BufferedImage.TYPE_INT_RGB);
        effector.setOutputImageType(BufferedImage.TYPE_INT_RGB);
        effector.start();
        

        long starttime = System.currentTimeMillis();
        // Polls every 3 s until both reading and writing report done. The status text assumes 30
        // frames per second, so 900 done frames show as "about 30second".
        while(effector.isDoneRead() == false || effector.isDoneWrite() ==false){
    		try {
				Thread.sleep(3000);
				setStatusValue(FFMpegFLVFileEffector.doneFrames +"frames done." + "it's about " + FFMpegFLVFileEffector.doneFrames /30 +"second");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }

        System.out.println("***finally finished***");

        // Milliseconds are divided by 1000 and then by 60, so the logged value is whole minutes.
        // For example, 150000 ms logs as 2.
        long time = System.currentTimeMillis() - starttime;
        time /= 1000;
        time /= 60;
        String sec = time+"";
        log.info("time:"+sec);
        
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
		// With backup, the existing output is renamed to
		// PathnameUtils.getEmptyFileName(outPutFile) before the temp file takes its name. Without
		// backup, the old output is deleted first. A failed rename deletes the temp file and
		// reports only when a listener is set; otherwise the method goes on to endConvert.
		if(outPutFile.exists()){
		    if (backup) {
		        File backuop = PathnameUtils.getEmptyFileName(outPutFile);
				boolean rename_backuped = outPutFile.renameTo(
		                backuop);
				if(rename_backuped){
					boolean rename_to_out = tempOutputFile.renameTo(new File(outputPath));
					if(!rename_to_out){
						if(executeListener != null){
							tempOutputFile.delete();
							executeListener.faildConvert(input, "file can't overwrite");
							return;
						}
					}
				}else{
					if(executeListener != null){
						tempOutputFile.delete();
						executeListener.faildConvert(input, "file can't overwrite");
						return;
					}
				}
		    }else{
		    	outPutFile.delete();
				boolean rename_to_out = tempOutputFile.renameTo(new File(outputPath));
				if(!rename_to_out){
					if(executeListener != null){
						tempOutputFile.delete();
						executeListener.faildConvert(input, "file can't overwrite");
						return;
					}
				}
		    }
		}else{
			boolean rename_to_out = tempOutputFile.renameTo(new File(outputPath));
			if(!rename_to_out){
				if(executeListener != null){
					tempOutputFile.delete();
					executeListener.faildConvert(input, "file can't overwrite");
					return;
				}
			}
		}
        if (executeListener != null) {
            executeListener.endConvert(input);
        }
        // Clears the per-file shared state so a later cancel() does not touch a finished effector
        // or process, and so the next file does not start out cancelled.
        effector = null;
        process = null;
        cancelling = false;

    }

    /**
     * Converts the image repeatTime times, stepping paramName by incrementValue after each run,
     * and writes the results one under another as name_repeat_PARAM.png beside the outputs.
     */
    private void inExecuteRepeat(File input) {
        // The loop works on a copy, so stepping the parameter never changes the caller's setting
        // object. The finally block puts the original back even after an IOException.
        RestorationSetting base = restorationSetting;
        restorationSetting = copySetting(base);
        String paramName = repeatImageSetting.getParamName();
        RepeatBufferedImageMaker maker = new RepeatBufferedImageMaker(repeatImageSetting.getRepeatTime(), settingLabel);
        File dir = null;
        try {
            // Each round runs a normal conversion and then reads back the file at the same path
            // inExecute wrote to. If the parameter starts at 1.0, the increment is 0.5 and
            // repeatTime is 3, the rows are painted for 1.0, 1.5 and 2.0. The loop stops early
            // once cancelling is set.
            for (int i = 0; i < repeatImageSetting.getRepeatTime() && !cancelling; i++) {
                inExecute(input);
                File output = new File(sameDirectory ? input.getParent() : exportDir,
                        restorationSetting.toFileName(input.getName()));
                BufferedImage image = ImageIO.read(output);
                // An output that ImageIO cannot read is left out of the summary. dir is set only
                // after a successful read, so no summary file is written when every round failed.
                if (image != null) {
                    maker.paintImage(image, restorationSetting.getParamLabel(paramName));
                    dir = output.getParentFile();
                }
                restorationSetting.incrementValue(paramName, repeatImageSetting.getIncrementValue());
            }
            if (dir != null) {
                ImageIO.write(maker.getBufferedImage(), "PNG", new File(dir,
                        PathnameUtils.removeExtension(input.getName()) + "_repeat_" + paramName + ".png"));
            }
        } catch (IOException e) {
            log.warn(e);
        } finally {
            maker.dispose();
            restorationSetting = base;
        }
    }

    /**
     * Copies the executable path and the six parameters alpha, sigma, p, a, iter and dt. Any other
     * field of RestorationSetting keeps whatever its constructor sets.
     */
    private static RestorationSetting copySetting(RestorationSetting base) {
        RestorationSetting setting = new RestorationSetting(base.getExePath());
        setting.setAlpha(base.getAlpha());
        setting.setSigma(base.getSigma());
        setting.setP(base.getP());
        setting.setA(base.getA());
        setting.setIter(base.getIter());
        setting.setDt(base.getDt());
        return setting;
    }

    /**
     * Converts one image file: it picks the output path, checks overwrite permission, runs the
     * command, re-encodes if needed, moves the result into place and optionally writes a
     * comparison image.
     */
    private void inExecute(File input) {
        long starttime = System.currentTimeMillis();
        if (cancelling) {
            log.info("cancel " + input);
            return;
        }
        if (executeListener != null) {
            executeListener.startConvert(input);
        }
        String outPutDir = input.getParent();
        if (!sameDirectory) {
            outPutDir = exportDir;
        }
        String outputPath = new File(outPutDir, restorationSetting.toFileName(input.getName())).getPath();
        log.info(input.getAbsolutePath());
        log.info(outputPath);
        final File outPutFile = new File(outputPath);
        File tempOutputFile = null;
        try {
            tempOutputFile = File.createTempFile("grey",input.getName(),outPutFile.getParentFile());
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        boolean isOverWrited = false;
        if (outPutFile.exists() && outPutFile.canWrite() == false) {
            if (!outPutFile.exists()) {
                if (executeListener != null) {
                    executeListener.faildConvert(input, "file can't overwrite");
                    return;
                }
            }
        }
        if (backup == false) {
            if (outPutFile.exists()) {
                if (executeListener != null) {
                    isOverWrited = executeListener
                            .askOverwrite(outPutFile);
                    if (isOverWrited == false) {
                        if (executeListener != null) {
                            executeListener
                                    .faildConvert(input, "file don't overwrite");
                        }
                        return;
                    }
                }
            }

        }

        File tmpIn = null, tmpOut = null;
        boolean using_tmp = false;

        // A BMP input is passed to the command unchanged, and the command writes straight into the
        // temp output. Other formats are loaded with SWT and saved as a BMP in the system temp
        // directory, and the command writes to a second temp BMP there.
        if (isBMP(input)) {

            tmpIn = input;
            tmpOut = tempOutputFile;

        } else {
            try {
                using_tmp = true;
                tmpIn = File.createTempFile("temp", ".bmp");

                Image tswt_image = new Image(null,input.getAbsolutePath());
                ImageLoader imageLoader = new ImageLoader();
                imageLoader.data = new ImageData[]{tswt_image.getImageData()};
                tswt_image.dispose();
                
                imageLoader.save(tmpIn.getAbsolutePath(), SWT.IMAGE_BMP );
                
                log.trace(tmpIn.getAbsolutePath());
                tmpOut = File.createTempFile("temp", ".bmp");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String cmd[] = restorationSetting.toCommand(tmpIn, tmpOut);
        
        log.info(ArrayUtils.toString(cmd));
        Runtime runtime = Runtime.getRuntime();

        // The printer forwards the quoted command line and then every line of process output to
        // the listener's printProcess.
        ProcessPrinter printer = new ErrorCatchProcessPrinter();
        try {
            printer.printOutput(DirectoryBasedGreycstorationExecuter.toDebugArray(cmd));
        } catch (IOException e4) {
            e4.printStackTrace();
        }
        process = null;
        try {
            process = runtime.exec(cmd);

            ProcessMonitor monitor = new ProcessMonitor(process,printer);
            monitor.startMonitor();

            try {
                process.waitFor();
                int exitv = process.exitValue();
                // On a non-zero exit, the temp files are deleted, the failure is reported, and the
                // process and cancel flag are reset before returning.
                if (exitv != 0) {
                    log.warn("exit values is wrong:" + exitv);
                    tempOutputFile.delete();
                    if (using_tmp) {
                        tmpIn.delete();
                        tmpOut.delete();
                    }
                    if (executeListener != null) {
                        executeListener.faildConvert(input, "exit values is wrong:" + exitv);
                    }
                    process = null;
                    cancelling = false;
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (process != null) {
                process.destroy();
            }

            if (executeListener != null) {
                executeListener.faildConvert(input, e.getMessage());
            }

            return;
        }
        // The BMP result is re-encoded into the temp output. tempOutputFile's name ends with the
        // input file name, so its extension matches the input: .jpg is written as JPEG at quality
        // 1.0 and .png as PNG. The two BMP temp files are then deleted.
        if (using_tmp) {
            BufferedImage image;
            try {
                image = ImageIO.read(tmpOut);

                if (image == null) {
                    if (executeListener != null) {
                        tempOutputFile.delete();
                        executeListener.faildConvert(input, "file can't overwrite");
                        tmpIn.delete();
                        tmpOut.delete();
                        return;
                    }
                }

                if (isJPEG(tempOutputFile)) {
                    ImageUtil.writeJpegWithQuality(image, tempOutputFile,
                            1.0f);
                } else if (isPNG(tempOutputFile)) {
                    ImageIO.write(image, "PNG", tempOutputFile);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            tmpIn.delete();
            tmpOut.delete();
        }

        // Same replacement rules as in inExecuteMovie. With backup on, an existing output is
        // renamed aside first; otherwise it is deleted before the rename.
        boolean rename_to_out;
        if(outPutFile.exists()){
		    if (backup) {
		        File backuop = PathnameUtils.getEmptyFileName(outPutFile);
				boolean rename_backuped = outPutFile.renameTo(
		                backuop);
				if(rename_backuped){
					rename_to_out = tempOutputFile.renameTo(new File(outputPath));
					if(!rename_to_out){
						if(executeListener != null){
							tempOutputFile.delete();
							executeListener.faildConvert(input, "file can't overwrite");
							return;
						}
					}
				}else{
					if(executeListener != null){
						tempOutputFile.delete();
						executeListener.faildConvert(input, "file can't overwrite");
						return;
					}
				}
		    }else{
		    	outPutFile.delete();
				rename_to_out = tempOutputFile.renameTo(new File(outputPath));
				if(!rename_to_out){
					if(executeListener != null){
						tempOutputFile.delete();
						executeListener.faildConvert(input, "file can't overwrite");
						return;
					}
				}
		    }
		}else{
			rename_to_out = tempOutputFile.renameTo(new File(outputPath));
			if(!rename_to_out){
				if(executeListener != null){
					tempOutputFile.delete();
					executeListener.faildConvert(input, "file can't overwrite");
					return;
				}
			}
		}
        // The comparison is written beside the output as <input name without
        // extension>_before_after.png, with the original input on the left and the new output on
        // the right. settingLabel becomes the caption line.
        if(createCompareImage){
        	File outputFile = new File(outputPath);
        	File before_after = new File(outputFile.getParentFile(),PathnameUtils.removeExtension(input.getName())+"_before_after.png");
        	try {
				BufferedImage image_before = ImageIO.read(input);
				BufferedImage image_after = ImageIO.read(outputFile);

				BeforeAfterBufferedImageMaker bm = new BeforeAfterBufferedImageMaker();
				bm.setDescription(settingLabel);
				BufferedImage before_after_image = bm.createBufferedImage(image_before, image_after);
				ImageIO.write(before_after_image, "PNG",before_after);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        // Elapsed whole seconds for this one file, logged before the listener hears that the file
        // is done.
        long traintime = System.currentTimeMillis() - starttime;
        traintime /= 1000;
        String sec = traintime+"";
        log.info("time:"+sec+"s");
        if (executeListener != null) {
            executeListener.endConvert(input);
        }
        process = null;
        cancelling = false;
    }

    /**
     * Quotes each argument and joins them with spaces, ending in a newline. For example, {"a", "b
     * c"} becomes "a" "b c" followed by a space and a newline.
     */
    public static String toDebugArray(String[] array) {
        String v = "";
        for (int i = 0; i < array.length; i++) {
            v += "\"" + array[i] + "\"" + " ";
        }
        v += "\n";
        return v;
    }

    public boolean isBackup() {
        return backup;
    }

    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    public DirectryBasedExecuterListener getExecuteListener() {
        return executeListener;
    }

    public void setExecuteListener(DirectryBasedExecuterListener executeListener) {
        this.executeListener = executeListener;
    }
    /**
     * Sends standard output and error lines alike to the listener's printProcess. The lines are
     * dropped when no listener is set.
     */
    public class ErrorCatchProcessPrinter implements ProcessPrinter
    {

        public void printOutput(String line) throws IOException {
            print(line);
        }

        public void printError(String line) throws IOException {
            print(line);
        }
        private void print(String line) throws IOException
        {
            if(executeListener != null)
            {
                executeListener.printProcess(line);
            }
        }
    }

    public String getExportDir() {
        return exportDir;
    }

    public void setExportDir(String exportDir) {
        this.exportDir = exportDir;
    }

    public boolean isSameDirectory() {
        return sameDirectory;
    }

    public void setSameDirectory(boolean sameDirectory) {
        this.sameDirectory = sameDirectory;
    }
	/**
	 * The match is by file-name extension only and ignores case, so "PHOTO.JPG" is accepted, but
	 * "x.jpeg" and "x.gif" are not.
	 */
	public boolean accept(File dir, String name) {
		String supportImages[] = new String[]{
		        "jpg",
		        "bmp",
		        "png",
		        "flv"
		};
		for (int i = 0 ; i < supportImages.length; i++) {
		    if(name.toLowerCase().endsWith("." + supportImages[i])){
		        return true;
		    }
		}
		return false;
	}

	public boolean isFLV(File file) {
	    return file.getName().toLowerCase().endsWith(".flv");
	}
	public boolean isBMP(File file) {
	    return file.getName().toLowerCase().endsWith(".bmp");
	}
	/**
	 * Matches only the ".jpg" spelling, in line with accept().
	 */
	public boolean isJPEG(File file) {
       return file.getName().toLowerCase().endsWith(".jpg");
    }
	public boolean isPNG(File file) {
       return file.getName().toLowerCase().endsWith(".png");
    }
	public RestorationSetting getRestorationSetting() {
		return restorationSetting;
	}

	public void setRestorationSetting(RestorationSetting restorationSetting) {
		this.restorationSetting = restorationSetting;
	}
	public String getSettingLabel() {
		return settingLabel;
	}
	public void setSettingLabel(String settingLabel) {
		this.settingLabel = settingLabel;
	}

	/** the "change value" series the tab asks for */
	public final RepeatImageSetting repeatImageSetting = new RepeatImageSetting();

	/**
	 * When enabled is set, execute sends every non-FLV file to inExecuteRepeat. paramName names
	 * the setting value to step, incrementValue is added after each run, and repeatTime is the
	 * number of runs.
	 */
	public static class RepeatImageSetting {
		private boolean enabled;
		private double incrementValue;
		private int repeatTime;
		private String paramName;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public double getIncrementValue() {
			return incrementValue;
		}

		public void setIncrementValue(double incrementValue) {
			this.incrementValue = incrementValue;
		}

		public int getRepeatTime() {
			return repeatTime;
		}

		public void setRepeatTime(int repeatTime) {
			this.repeatTime = repeatTime;
		}

		public String getParamName() {
			return paramName;
		}

		public void setParamName(String paramName) {
			this.paramName = paramName;
		}
	}

	public boolean isCreateCompareImage() {
		return createCompareImage;
	}

	public void setCreateCompareImage(boolean createCompareImage) {
		this.createCompareImage = createCompareImage;
	}
}
