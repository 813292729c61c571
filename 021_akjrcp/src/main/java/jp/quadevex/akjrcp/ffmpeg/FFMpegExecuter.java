/*
 * Converts every file in the given files and directories, recursing into subdirectories, by
 * running ffmpeg once per file with the command that FFMpegPreference builds. execute(File[])
 * resets the cancel flag, wraps the batch in the listener's beforeConvert and afterConvert calls,
 * and walks the tree. For each file, inExecute works out the output path, handles overwriting or
 * backup, and may wrap the input in a temporary AviSynth script before it starts the process and
 * waits for it. cancel() sets a shared flag and destroys the process held in a field, so no
 * further file starts. The listener may be null.
 */
package jp.quadevex.akjrcp.ffmpeg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jp.quadevex.akjrcp.ui.DirectryBasedExecuterListener;
import jp.quadevex.akjrcp.util.PathnameUtils;
import jp.quadevex.akjrcp.util.ProcessMonitor;
import jp.quadevex.akjrcp.util.ProcessPrinter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ディレクトリ以下のファイルをすべてffmpeg形式に変換するクラスです。
 * ファイル・オブジェクトから再帰的に変換していきます。
 * 
 *
 */
public class FFMpegExecuter
{
	
	public static Log log = LogFactory.getLog(FFMpegExecuter.class);
	
	/**
	 * 変換ログを取得するリスナー
	 */
	private DirectryBasedExecuterListener executeListener;
	
	/**
	 * 出力先のディレクトリ
	 */
	private String exportDir;
	
	/**
	 * 出力先が同じディレクトリかどうか
	 */
	private boolean sameDirectory;
	
	/**
	 * ffmpegの指定
	 */
	private FFMpegPreference ffmpegPreference = new FFMpegPreference();
	
	/**
	 * AVISynthを使用するかどうか
	 */
	private boolean useAvisynth;
	
	/**
	 * Files are converted one after another on the calling thread, so this call blocks until the
	 * last process ends.
	 */
	public void execute(File[] files)
	{
		cancelling = false;
		if (executeListener != null)
		{
			executeListener.beforeConvert();
		}
		for (int i=0; i < files.length; i++)
		{
			execute(files[i]);
		}
		if (executeListener != null)
		{
			executeListener.afterConvert();
		}
	}
	
	private void execute(File child)
	{
		if (child.isDirectory())
		{
			if (cancelling)
			{
				log.info(new StringBuffer().append("cancel ").append(child).toString());
				return ;
			}
			// list() returns null for an unreadable directory, and such a directory is skipped
			// without any listener event.
			String[] files = child.list();
			if (files != null)
			{
				for (int i=0;i< files.length; i++)
				{
					execute(new File(child, files[i]));
				}
			}
		}
		else
		{
			inExecute(child);
		}
	}
	
	/**
	 * The ffmpeg process that is currently running, or null between files. It is stored before
	 * waitFor so that cancel() can destroy it.
	 */
	private Process process;
	
	private boolean cancelling;
	
	/**
	 * Destroying the process makes waitFor in inExecute return normally, so the interrupted file
	 * is still reported through endConvert.
	 */
	public void cancel()
	{
		log.info("call cancel");
		this.cancelling = true;
		if (this.process != null)
		{
			this.process.destroy();
		}
	}
	
	/**
	 * ディレクトリ以外の実行
	 * 出力ファイルが上書きできないなどの場合にエラーとします。
	 * 
	 * @param inputFile
	 */
	private void inExecute(File inputFile)
	{
		// Set by cancel(); it is cleared only when a new batch starts in execute(File[]).
		if (cancelling)
		{
			log.info(new StringBuffer().append("cancel ").append(inputFile).toString());
			return ;
		}
		//開始ログを出力
		if (executeListener != null)
		{
			executeListener.startConvert(inputFile);
		}
		
		// Outputs go beside the input when sameDirectory is set, otherwise under exportDir.
		String output = inputFile.getParent();
		if (!sameDirectory)
		{
			output = exportDir;
		}
		
		String pathRemain = PathnameUtils.getRemainPath(
		inputFile.getParent(),
		PathnameUtils.changeExtension(inputFile.getAbsolutePath(), ffmpegPreference.getExtension()));
		//⇒"\\*.flv"
		
		String outputAbsolutePath = PathnameUtils.createPath(output + "\\", pathRemain);
		
		//アウトプットとインプットが同じ
		if (inputFile.getAbsolutePath().equals(outputAbsolutePath))
		{
			if (executeListener != null)
			{
				executeListener.faildConvert(inputFile, "input and output is same");
				//エラーログ出力を行う
				return ;
			}
		}
		
		boolean isOverWrite = false;
		
		File outputFile = new File(outputAbsolutePath);
		//アウトプットが存在しているはずだが、上書きできない
		if (outputFile.exists() && !outputFile.canWrite() && executeListener != null)
		{
			//エラーであることをログ表示に記述する
			executeListener.faildConvert(inputFile, "file can't overwrite");
			return ;
		}
		//バックアップ（上書き保存）しない
		if (!this.isBackup())
		{
			//上書きの確認
			if (outputFile.exists() && executeListener != null)
			{
				isOverWrite = executeListener.askOverwrite(outputFile);
				if (!isOverWrite)
				{
					//エラーログ出力を行う
					if (executeListener != null)
					{
						executeListener.faildConvert(inputFile, "file don't overwrite");
					}
					
					return ;
				}
			}
		}
		else
		{//上書き保存
			// Example: an output named movie.flv is backed up as movie.flv.bk in the same
			// directory. An older .bk file is deleted first so that the rename can succeed.
			File backupFile = new File(outputFile.getParent(), new StringBuffer(outputFile.getName()).append(".bk").toString());
			//既にバックアップが存在する場合
			if (backupFile.exists())
			{
				boolean delete = backupFile.delete();
				if (!delete)
				{
					log.warn(new StringBuffer().append("delete faild ").append(backupFile).toString());
					//削除できないのでエラーログ出力を行う
					if (executeListener != null)
					{
						executeListener.faildConvert(inputFile, new StringBuffer().append("can't make backupfile ")
								.append(backupFile).toString());
					}
					return ;
				}
				else
				{
					log.info(new StringBuffer().append("delete success ").append(backupFile).toString());
				}
			}
			//既にファイルが存在する場合
			if (outputFile.exists())
			{
				boolean renameTo = outputFile.renameTo(backupFile);
				if (!renameTo)
				{
					log.warn(new StringBuffer().append("backup faild ").append(outputFile).toString());
					//リネームできないのでエラーログ出力を行う
					if (executeListener != null)
					{
						executeListener.faildConvert(inputFile, new StringBuffer().append("can't make backupfile ")
								.append(outputFile).toString());
					}
					return ;
				}
				else
				{
					log.info(new StringBuffer().append("backup success ").append(outputFile).toString());
				}
			}
		}
		
		
		
		//実行コマンドの作成
		File execFile = null;
		File tmpFile = null;
		//AVISynthが導入されている場合は使用します。
		boolean isWindows = ffmpegPreference != null ?
				FFMpegUtils.isAvisynthAvailable(new File(ffmpegPreference.getFfmpegPath())) : false;
		boolean avisynthForFile = useAvisynth;
		{
			// This clears a local copy only, so the setting still applies to later files.
			// Matching is a case-sensitive endsWith against the
			// lowercase table.
			for (int i = 0; i < ignoreAvisynthExtensions.length; i++)
			{
				if (inputFile.getName().endsWith( ignoreAvisynthExtensions[i]))
				{
					avisynthForFile = false;
					
					log.info(new StringBuffer().append("dont use avisynth for ").append(
							ignoreAvisynthExtensions[i]).toString());
					break;
				}
			}
		}
		//AVISynthが使われる場合は一時的にファイルを使用します。
		if (avisynthForFile && isWindows)
		{
			try
			{
				// ffmpeg is then given the generated .avs script instead of the input file, and
				// the finally block below deletes it.
				tmpFile = File.createTempFile("avs", ".avs");
				FileWriter writer = new FileWriter(tmpFile);
				String script = FFMpegUtils.toAVSScript(inputFile.getAbsolutePath());
				writer.write(script);
				writer.close();
				execFile = tmpFile;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{//そうではないなら使用しない
			execFile = inputFile;
		}
		//コマンドラインの作成
		String[] commands = ffmpegPreference.toCommand(execFile.getAbsolutePath(), outputFile.getAbsolutePath());
		
		Runtime runtime = Runtime.getRuntime();
		// All process output and the quoted debug command line pass through this printer to the
		// listener and the log.
		ProcessPrinter printer = new ErrorCatchProcessPrinter();
		try
		{
			//デバッグのためにコマンドラインを出力する
			printer.printOutput(toDebugArray(commands));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		this.process = null;
		try
		{
			this.process = runtime.exec(commands);
			//印刷を開始する。
			ProcessMonitor monitor = new ProcessMonitor(this.process, printer);
			monitor.startMonitor();
			try
			{
				process.waitFor();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		catch (IOException e)
		{
			// Failure to start ffmpeg is reported to the listener, and endConvert is not called
			// for this file.
			e.printStackTrace();
			if (process != null)
			{
				process.destroy();
			}
			if (executeListener != null)
			{
				executeListener.faildConvert(inputFile, e.getMessage());
			}
			return;
		}
		finally
		{
			// The temporary script is deleted whether the run succeeded, failed or was cancelled.
			if (tmpFile != null)
			{
				tmpFile.delete();
			}
		}
		
		
		
		//終了ログを出力
		if (executeListener != null)
		{
			executeListener.endConvert(inputFile);
		}
		
		//処理が終わっていることを示します。
		this.process = null;
	}
	
	/**
	 * Listener that declines every overwrite and prints each failure to standard output while
	 * ignoring the other events. As an inner class, it needs an FFMpegExecuter instance.
	 */
	public class TestMonitor implements DirectryBasedExecuterListener
	{

		public boolean askOverwrite(File file)
		{
			return false;
		}

		public void afterConvert()
		{}

		public void beforeConvert()
		{}

		public void endConvert(File output)
		{}

		public void faildConvert(File input, String message)
		{
			System.out.println(new StringBuffer().append("faild:").append(input).toString());
		}

		public void startConvert(File output)
		{}

		public void printProcess(String line)
		{}
		
	}
	
	/**
	 * Example: {"ffmpeg", "-i", "a b.avi"} gives "\"ffmpeg\" \"-i\" \"a b.avi\" \n", with each
	 * argument quoted and followed by a space.
	 */
	public static String toDebugArray(String[] strings)
	{
		String result = "";
		for (int i = 0; i < strings.length; i++)
		{
			result += new StringBuffer().append("\"").append(strings[i]).append("\"").append(" ").toString();
		}
		return result + "\n";
	}
	
	
	//以下のテーブルはすべて小文字です。
	private String[] ignoreAvisynthExtensions = { "mp3", "flv" };
	

	/**
	 * Sends stdout and stderr lines alike to the listener and to the debug log. A line containing
	 * "Unsupported video codec" throws IOException back to whoever called printOutput or
	 * printError.
	 */
	public class ErrorCatchProcessPrinter implements ProcessPrinter
	{

		public void printOutput(String content) throws IOException
		{
			print(content);
		}

		public void printError(String content) throws IOException
		{
			print(content);
		}
		
		private void print(String content) throws IOException
		{
			if (executeListener != null)
			{
				executeListener.printProcess(content);
			}
			
			log.debug(content);
			
			if (content.indexOf("Unsupported video codec") != -1)
			{
				throw new IOException("Unsupported video codec");
			}
		}

	}
	
	/**
	 * When true, an existing output is renamed to a .bk file instead of prompting the listener
	 * about overwriting.
	 */
	private boolean backup;
	public boolean isBackup()
	{
		return backup;
	}

	public void setBackup(boolean backup)
	{
		this.backup = backup;
	}

	public DirectryBasedExecuterListener getExecuteListener()
	{
		return executeListener;
	}
	public void setExecuteListener(DirectryBasedExecuterListener executeListener)
	{
		this.executeListener = executeListener;
	}
	public String getExportDir()
	{
		return exportDir;
	}
	public void setExportDir(String exportDir)
	{
		this.exportDir = exportDir;
	}

	public FFMpegPreference getFfmpegPreference()
	{
		return ffmpegPreference;
	}

	public void setFfmpegPreference(FFMpegPreference ffmpegPreference)
	{
		this.ffmpegPreference = ffmpegPreference;
	}

	public String[] getIgnoreAvisynthExtensions()
	{
		return ignoreAvisynthExtensions;
	}

	/**
	 * The match is case-sensitive, so entries follow the lowercase convention of the default
	 * table.
	 */
	public void setIgnoreAvisynthExtensions(String[] ignoreAvisynthExtensions)
	{
		this.ignoreAvisynthExtensions = ignoreAvisynthExtensions;
	}

	public boolean isSameDirectory() {
		return sameDirectory;
	}

	public void setSameDirectory(boolean sameDirectory) {
		this.sameDirectory = sameDirectory;
	}

	public boolean isUseAvisynth() {
		return useAvisynth;
	}

	public void setUseAvisynth(boolean useAvisynth) {
		this.useAvisynth = useAvisynth;
	}
}
