/*
 * Launches an external pitch program on a wav file and parses the frame lines it prints into ESPS
 * objects. getCommands builds the argument vector that getESPS executes. The running Process is
 * kept for cancel. The static toAverage then merges frames in fixed-size groups.
 */
package jp.quadevex.akjrcp.snack;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PitchExecuter {
	public static Log log = LogFactory.getLog(PitchExecuter.class);
	public PitchExecuter() {

	}

	private String pitch2ExePath;
	public static double SKIPPED_TIME = 0.025;
	private Process process;
	/**
	 * 
	 * @param wavePath -- 解析するwavファイルのパスです。
	 * @param start -- 解析の開始位置です。
	 * @param end -- 解析の終了位置です。
	 * @param min -- 最低のピッチです。
	 * @param max -- 最大のピッチです。
	 * @param framelength -- フレームの大きさ（秒）です。
	 * @return 解析で実行するコマンドライン文字配列です。
	 */
	public String[] getCommands(String wavePath, int start, int end, int min,
			int max, double framelength) {
		// 解析で実行するコマンドラインを構築する。
		String[] argv = new String[] { pitch2ExePath , wavePath, start + "", end + "", min + "",
				max + "", framelength + "", };
		// Numbers become strings by concatenation, so a framelength of 0.01 is passed as "0.01"
		// and a min of 60 as "60".
		return argv;
	}
	public void cancel() {
		if (process != null) {
			process.destroy();
		}
	}
	public ESPS[] getESPS(String wavePath, int start, int end, int min, int max, double framelength) throws IOException {

		ESPSParser parser = new ESPSParser();
		String[] argv = getCommands(wavePath, start, end, min, max, framelength);
		process = Runtime.getRuntime().exec(argv);
    	InputStream input;
    	synchronized(this) {
	    	if (process != null) {
	    		// プロセスの標準出力を取得します。
	    		input = process.getInputStream();
		    	if (input != null) {
		    		long starttime = System.currentTimeMillis();
		    		log.trace("start-parse-esps:");
		    		Vector vector = (Vector) parser.parse(input);
		    		log.trace("end-parse-esps:" + (System.currentTimeMillis() - starttime) + "ms");
		    		// The parser returns a Vector, which is copied into an ESPS array of exactly
		    		// its size.
		    		return (ESPS[])vector.toArray(new ESPS[vector.size()]);
		    	} else {
		    		throw new IOException("input null");
		    	}
	    	} else {
	    		return null;
	    	}
    	}
	}
	
	public static ESPS[] toAverage(ESPS[] espses, int averageSize) {

		if (espses.length == 0) {
			return espses;
		}
		// Frames are grouped in consecutive blocks of averageSize, and a trailing partial block is
		// dropped. For example, 10 frames with averageSize 4 give 2 results. An averageSize of 0
		// throws ArithmeticException here.
		int arraySize = espses.length / averageSize;
		if (arraySize == 0) {
			return new ESPS[0];
		}
		ESPS[] retData = new ESPS[arraySize];
		for (int i=0;i < retData.length;i++) {
			retData[i] = new ESPS();
			int count=0;
			int error=0;
			for (int j=0;j < averageSize;j++) {
				ESPS baseData = espses[i * averageSize + j];
				retData[i].setCorrelation(retData[i].getCorrelation() + baseData.getCorrelation());
				retData[i].setMeasurements(retData[i].getMeasurements() + baseData.getMeasurements());
				// Frames with a pitch of 0 or less are left out of the pitch sum and counted as
				// errors.
				if (baseData.getPitch() >  0) {
					retData[i].setPitch(retData[i].getPitch() + baseData.getPitch());
				} else {
					error++;
				}
				if (baseData.isVoicing()) {
					count++;
				}
			}
			// Pitch is averaged over the valid frames only while errors stay below half the block.
			// For averageSize 4, pitches 100, 110, 0 and 120 give 330/3 = 110, while two zeros
			// give 0.
			if (error == 0 || error < (averageSize / 2)) {
				retData[i].setPitch(retData[i].getPitch() / (averageSize - error));
			} else {
				retData[i].setPitch(0);
			}
			retData[i].setCorrelation(retData[i].getCorrelation() / averageSize);
			retData[i].setMeasurements(retData[i].getMeasurements() / averageSize);
			// Voicing is set when at least half the block, rounded down, is voiced, such as 2 of
			// 4. Otherwise it stays false.
			if (count >= (averageSize / 2)) {
				retData[i].setVoicing(true);
			}
			
		}
		return retData;
	}

	public String getPitch2ExePath() {
		return pitch2ExePath;
	}

	public void setPitch2ExePath(String pitch2ExePath) {
		this.pitch2ExePath = pitch2ExePath;
	}
}
