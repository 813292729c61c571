/*
 * Decodes a video through ffmpeg on a background thread and hands the frames, as JPEG bytes, to a
 * JpegKeeper. The frames are resampled to fps and width × height, and only those inside the start
 * and duration window are kept. startInput launches an FFMpegJpegPipeReader thread with this
 * object as its ProcessListener. The started callback runs the reading loop: it drops frames up to
 * startTime, keeps up to duration's worth, marks the keeper finished and finally destroys the
 * ffmpeg process. Consumers can poll copying and set canceling to stop early. fps, width and
 * height must be set before startInput, because its ffmpeg arguments are built from them.
 */
package jp.quadevex.akjrcp.text_douga.video;

import java.io.IOException;
import java.math.BigDecimal;

import jp.quadevex.akjrcp.ffmpeg.FFMpegJpegPipeReader;
import jp.quadevex.akjrcp.ffmpeg.JpegPipeReader;
import jp.quadevex.akjrcp.ffmpeg.ProcessListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ffmpegを呼び出し、動画を読み込んでデコードして、
 * 逐次画像データを返すクラス。
 */
public class VideoImageInput implements ProcessListener {
    public static Log log = LogFactory.getLog(VideoImageInput.class);
	private double fps = 30d;
	private int width = 640;
	private int height = 480;
	public static final int NOT_SPECIFIED = -1;
	private String ffmpegPath;
	private String inputPath;
	private double startTime;
	/**
	 * A value of -1, or any value of 0 or less, leaves the frame limit at 0, and that limit is
	 * never reached, so the whole rest of the stream is kept.
	 */
	private double duration = -1d;
	private boolean copying;
	private boolean canceling;
	private FFMpegJpegPipeReader ffreader;
	private JpegPipeReader pipeReader;
	private JpegKeeper jpegKeeper;

	/**
	 * @param ffmpegPath  ffmpeg.exeのパス
	 * @param inputPath   動画ファイルのパス
	 */
	public VideoImageInput(String ffmpegPath, String inputPath) throws IOException{
		// The defaults, start 0 and duration -1, read the entire file.
		this(ffmpegPath,inputPath,0d,-1d);
	}
	/**
	 * @param ffmpegPath      ffmpeg.exeのパス
	 * @param inputPath       動画ファイルのパス
	 * @param start           開始位置
	 * @param duration        取り出す動画の時間
	 */
	public VideoImageInput(String ffmpegPath, String inputPath, double start,double duration) throws IOException{
		this.ffmpegPath = ffmpegPath;
		this.inputPath = inputPath;
		this.startTime = start;
		this.duration = duration;
		pipeReader = new JpegPipeReader();
		jpegKeeper = new JpegKeeper();
	}
	
	/**
	 * 動画を開始する。
	 */
	public void startInput(){
		ffreader 
			= new FFMpegJpegPipeReader(ffmpegPath,inputPath,
					new String[]{"-r",""+fps,"-s",""+width+"x"+height});
		ffreader.setJpegPipeReader(pipeReader);
		Thread t = new Thread(ffreader);
		// The listener is registered before t.start(), so the reader thread can report back from
		// its first callback.
		ffreader.setProcessListener(this);
		t.start();
		copying = true;
	}
	/**
	 * The reader's end-of-process callback; it clears copying again even if started already did.
	 */
	public void finished() {
		copying = false;
		log.info("done");
	}
	public void started() {
		int index = 1;
		log.info("started");
		byte[] jpegData;
		int skipFrame = 0;
		// The number of frames to skip is rounded half-up from fps × startTime. For example, 30
		// fps and 1.25 s give 37.5, rounded to 38.
		if(startTime > 0){
			double fps_time = fps * startTime;
			BigDecimal dec = new BigDecimal(fps_time);
			skipFrame = dec.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
			log.info("fps_time=" + fps_time + " skipFrame=" + skipFrame);
		}
		for(int i = 0;i < skipFrame;i++){
			jpegData = pipeReader.nextImage();
			// If the stream ends during the skip, the keeper is marked finished and the method
			// returns early, without closing the pipe or destroying the process.
			if(jpegData == null){
				jpegKeeper.setFinished(true);
				copying = false;
				return;
			}
		}
		log.info("skipped:"+ skipFrame);
		int durationFrame = 0;
		// Same rounding as the skip count: 2 s at 30 fps keeps 60 frames.
		if(duration > 0){
			double duration_time = fps * duration;
			BigDecimal dec = new BigDecimal(duration_time);
			durationFrame = dec.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
			log.info("fps_time=" + duration_time + " skipFrame=" + durationFrame);
		}
		int writeFrame = 0;
		while ((jpegData = pipeReader.nextImage()) != null) {
			if(canceling){
				break;
			}
			log.trace("add");
			jpegKeeper.addImage(jpegData);
			index++;
			writeFrame++;
			// Once the requested number of frames is stored, the pipe is closed and reading stops,
			// even though ffmpeg may still be producing frames.
			if(writeFrame == durationFrame){
				try {
					pipeReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		// A cancel leaves the loop without closing the pipe, so it is closed here instead.
		if(canceling){
			try {
				pipeReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The keeper's finished flag and copying are cleared before the one-second wait, so
		// consumers are released before ffmpeg is force-killed.
		jpegKeeper.setFinished(true);
		copying = false;
    	try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	// Destroys the ffmpeg process on the normal, length-limited and cancelled paths, but not
    	// after an early return during the skip.
    	ffreader.getProcess().destroy();

	}
	public boolean isCanceling() {
		return canceling;
	}
	public void setCanceling(boolean canceling) {
		this.canceling = canceling;
	}
	public boolean isCopying() {
		return copying;
	}
	public void setCopying(boolean copying) {
		this.copying = copying;
	}
	/**
	 * 取り出す動画の時間
	 */
	public double getDuration() {
		return duration;
	}
	public void setDuration(double duration) {
		this.duration = duration;
	}
	public String getFfmpegPath() {
		return ffmpegPath;
	}
	public void setFfmpegPath(String ffmpegPath) {
		this.ffmpegPath = ffmpegPath;
	}
	public String getInputPath() {
		return inputPath;
	}
	public void setInputPath(String inputPath) {
		this.inputPath = inputPath;
	}
	/**
	 * 取り出す開始位置
	 */
	public double getStartTime() {
		return startTime;
	}
	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}
	public JpegKeeper getJpegKeeper() {
		return jpegKeeper;
	}
	public void setJpegKeeper(JpegKeeper jpegKeeper) {
		this.jpegKeeper = jpegKeeper;
	}
	/**
	 * 出力するデータのFPS
	 */
	public double getFps() {
		return fps;
	}
	public void setFps(double fps) {
		this.fps = fps;
	}
	/**
	 * 出力するデータの縦ピクセル数
	 */
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	/**
	 * 出力するデータの横ピクセル数
	 */
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
}
