/*
 * Shows an audio waveform in an SWT canvas through a draw2d figure tree, with a horizontal
 * scrollbar, zoom steps, a current-position marker and a mouse-driven time selection. Times are
 * milliseconds; one waveform byte spans 1000*splitframe ms at zoom 1, and realToCanvasValue and
 * canvasToRealValue convert between that and canvas pixels, both shifting by the inPanel x offset
 * that scrollToX sets to minus the scroll position. Loading builds one WaveFormFigure per byte
 * array, after which resize sets panel sizes and the scrollbar range. Mouse presses, drags and
 * releases update the mouseDown/mouseUp pixels and times, and updateSelect turns them into the
 * selection and listener callbacks. Dragging near an edge starts a background thread that scrolls
 * through syncExec on the UI thread.
 */
package jp.quadevex.akjrcp.ui.draw2d;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.fensafen.xucker.commons.audio.WaveFormUtils;
import org.fensafen.xucker.commons.audio.WaveUtils;

/**
 * All view state lives in fields shared by the inner listener classes, so every handler works
 * against the same scroll offset, zoom and mouse anchors.
 */
public class WaveFormFigureCanvas extends Canvas {
	public static Log log = LogFactory.getLog(WaveFormFigureCanvas.class);
	/** 通常モード */
	public final static int NORMAL=0;
	/** 現在モード */
	private int mode = NORMAL;
	/** 水平倍率 */
	private double hzoom = 1;
	/** 垂直倍率 */
	private double vzoom = 0.5;
	/** 現在位置表示draw2d Figure */
	private LocationFigure locationFigure;
	/** ルートdraw2d Figure */
	private EmptyFigure rootFigure;
	/** Flowで折り返すfigureの管理figure*/
	private ChainedFlowFigure flowFigure;
	/** draw2d Selection-Rect. Figure */
	private DraggableAlaphaLayerFigure selectionFigure;
	/** draw2d Selection-Rect. Figure */
	private AlphaLayerFigure selectionRectangleFigure;
	/** 選択矩形 */
	private Rectangle selectRectangle;
	/**
	 * Selection bounds in milliseconds, kept so the selection figure can be rebuilt in pixels
	 * after a zoom change.
	 */
	private long selectionStart;
	private long selectionEnd;
	/**
	 * Current position in milliseconds; the location marker is placed from this value.
	 */
	private long current;
	/** LightWeight SWTエンジン */
	private LightweightSystem lws;
	/** 時間倍率を管理するコントローラ */
	private DefaultZoom zoom = new DefaultZoom();
	/** 現在位置変更リスナ */
	private WaveFormListener waveFormListener;

	
	public Figure getBackgroundFigure() {
		return backgroundFigure;
	}
	public void setBackgroundFigure(Figure backgroundFigure) {
		this.backgroundFigure = backgroundFigure;
	}
	public Figure getForegroundFigure() {
		return foregroundFigure;
	}
	public void setForegroundFigure(Figure foregroundFigure) {
		this.foregroundFigure = foregroundFigure;
	}
	/** 自動スクロールを開始する端からの幅 */
	private int autoScrollMargin=15;
	/** 波形1byteあたりの秒数 */
	double splitframe = 0.01d;
	/** 親シェル */
	Shell shell;
	/** 処理単位ms */
	private int baseMemoryPixel=100;
	/** 1Figureが含むbyte長 */
	private int perFigure=256 * 8;
	/** 拡大縮小・スクロールwrapper Figure */
	private DoubleScalableFigure resisableFigure;
		/** 音声の高さドット */
	private int waveFormHeight=256;
	/** パネル高さ。 0以下の時はクライアント領域の高さ */
	private int panelHeight;
	/**
	 * Length of the loaded file in milliseconds. It is the upper clamp for canvasToRealValue and
	 * the range used by selectAll, and stays 0 until a file is loaded.
	 */
	private long maxAudioTime;
	/** サンプリング周波数  */
	private int sampleRate;
	/**
	 * Selection figure that follows zoom changes by recomputing its pixels from the stored times.
	 */
	public class SelectionFigure extends DraggableAlaphaLayerFigure {
		public SelectionFigure(Color color, int alpha) {
			super(color, alpha);
		}
		/**
		 * 倍率変更時に選択範囲を再設定
		 */
		@Override
		public void setScale(double w, double h) {
			// Re-placed only while shown, from the stored millisecond bounds, so after rescaling
			// the selection covers the same times.
			if (selectionFigure.isVisible()) {
				setSelectRealValue(selectionStart, selectionEnd);
			}
		}
	}
	/**
	 * Rectangle overlay that is recomputed from its stored coordinates when rescaled.
	 */
	public class SelectionRectangleFigure extends AlphaLayerFigure {
		public SelectionRectangleFigure(Color color, int alpha) {
			super(color, alpha);
		}
		/**
		 * 倍率変更時に選択矩形を再設定
		 */
		@Override
		public void setScale(double w, double h) {
			// Re-placed only while the time-selection figure is shown.
			if (selectionFigure.isVisible()) {
				setRectangleRealValue(selectRectangle);
			}
		}
	}
	public class ScrollHorizontalMove implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			// Scrollbar moves shift the panel to the new scroll position.
			scrollToX(getHorizontalBar().getSelection());
		}
	}
	/**
	 * Zoom steps in pixels per waveform byte; index 5 (zoomDefaultSelection) is 1/4, so at start
	 * four bytes share one pixel.
	 */
	public double[] zoomValues = {1d / 128, 1d / 64, 1d / 32, 1d / 16, 1d / 8,
			1d / 4, 0.5d, 1, 2, 4 };
	public int zoomDefaultSelection = 5;
	/**
	 * 実行中スレッド中断
	 */
	private WaveFormUtils.Canceller canceller;
	/**
	 * Auto-scroll runner started by the latest edge drag, if any; each new drag event stops it
	 * before another may start.
	 */
	private Drugging drugging;
	private TimeSelectionListener timeSelectionListener;
	/** マウス押下 */
	boolean pressed;
	/** マウス押下位置 */
	int mouseDown;
	/** マウス解放位置 */
	int mouseUp;
	/**
	 * Millisecond time for mouseUp, recomputed whenever mouseUp moves.
	 */
	long mouseUpTime;
	/** マウス開始時間 */
	long mouseDownTime;
	/** 背景figure */
	private Figure backgroundFigure;
	/** 前景figure(マウスイベント受付) */
	private Figure foregroundFigure;
	/**
	 * Scrolled panel: scrollToX moves it to x = -scroll, and its x offset enters every pixel/time
	 * conversion. It holds the waveform, selection and marker figures.
	 */
	private DoubleScalableFigure inPanel;
	private MemoryFigure memoryFigure;
	/**
	 * Sum of all loaded byte array lengths, which is the waveform width in pixels at zoom 1.
	 */
	private int byteLength;
	public DragItemControler dragItemControler;
	private MouseDoubleClickListener mouseDoubleClickListener;
	private Menu popUpMenu;
	public WaveFormFigureCanvas(Composite parent) {
		super(parent, SWT.H_SCROLL | SWT.NO_REDRAW_RESIZE);
		shell = getShell();
		zoom.setZooms(zoomValues);
		zoom.setZoomIndex(zoomDefaultSelection);
		// Children added later are painted above earlier ones, so backgroundFigure lies under
		// inPanel and foregroundFigure is on top, where it receives the draw2d mouse events.
		lws = new LightweightSystem(this);
		getHorizontalBar().addSelectionListener(new ScrollHorizontalMove());
		getHorizontalBar().setIncrement(20);
		rootFigure = new EmptyFigure();
		lws.setContents(rootFigure);
		backgroundFigure = new EmptyFigure();
		rootFigure.add(backgroundFigure);
		inPanel = new DoubleScalableFigure(1, 1);
		// No layout manager: the children are placed only by explicit setLocation and setSize
		// calls.
		inPanel.setLayoutManager(null);
		
		resisableFigure = new DoubleScalableFigure(1, 1);
		// StackLayout lays the waveform flow and the memory grid over the same area.
		resisableFigure.setLayoutManager(new StackLayout());
		inPanel.add(resisableFigure);
		rootFigure.add(inPanel);
		flowFigure = new ChainedFlowFigure();	
		resisableFigure.add(flowFigure);
		
		memoryFigure = new MemoryFigure();
		resisableFigure.add(memoryFigure);
		
		selectionFigure = new SelectionFigure(ColorConstants.gray, 128);
		// Hidden until a selection exists; its visibility is what getSelection and
		// getSelectionMoveRect test.
		selectionFigure.setVisible(false);
		inPanel.add(selectionFigure);
		selectionRectangleFigure = new SelectionRectangleFigure(ColorConstants.white, 128);
		selectionRectangleFigure.setVisible(false);
		inPanel.add(selectionRectangleFigure);
		
		locationFigure = new LocationFigure();
		inPanel.add(locationFigure);
		
		foregroundFigure = new EmptyFigure();
		foregroundFigure.setVisible(true);
		rootFigure.add(foregroundFigure);
		// SWT listeners on the canvas handle presses and drags outside the waveform, while draw2d
		// listeners on foregroundFigure handle those over it.
		addMouseListener(new CanvasMouse());
		addMouseMoveListener(new CanvasMouseMotion());
		foregroundFigure.addMouseMotionListener(new FigureMouseMotion());
		addControlListener(new ResizeCheck());
		foregroundFigure.addMouseListener(new FigureMouse());
		popUpMenu = new Menu(shell, SWT.POP_UP);
		setMenu(popUpMenu);

	}
	public Zoom getZoomControler() {
		return zoom;
	}
	public double getZoom() {
		return zoom.getZoom();
	}
	public DoubleScalableFigure getInFigure() {
		return resisableFigure;
	}

	public Figure getRootFigure() {
		return rootFigure;
	}

	public void removeWaveForm() {
		flowFigure.removeAll();
		byteLength=0;
	}
	/**
	 * Skips all work when the value is unchanged unless forceZoom is set.
	 */
	public void setZoom(double targetZoom, boolean forceZoom) {
		double currentZoom=zoom.getZoom();
		if(targetZoom != currentZoom || forceZoom){
			zoom.setZoomValue(targetZoom);
			double value = zoom.getZoom();
			log.info("zoom:" + value);
			inPanel.setScale(value, 1);
			resize();
			int cx = getCurrentMouseValue();
			log.trace("currentV:" + cx + "," + 
					"half-client=" + getClientArea().width/2 + ","
					+ "scroll=" + getHorizontalBar().getSelection());
			// Centres the view on the current position: cx plus the old scroll is the marker's
			// panel x, minus half the client width. Example: marker at panel x 800 with a 600 px
			// client asks for scroll 500, which scrollToX then clamps.
			scrollToX(cx - getClientArea().width/2 + getHorizontalBar().getSelection());
		}
	}
	/**
	 * ズームイン
	 */
	public void zoomUp() {
		int i = getHorizontalBar().getSelection()/(getHorizontalBar().getMaximum()-getHorizontalBar().getThumb());
		// If the step leaves the zoom value unchanged nothing else happens; otherwise the panel is
		// rescaled, resized and centred on the current position as in setZoom.
		double currentZoom=zoom.getZoom();
		zoom.zoomUp();
		if(currentZoom == zoom.getZoom()){
			return;
		}
		double value = zoom.getZoom();
		log.info("zoom:" + value);
		inPanel.setScale(value, 1);
		resize();
		int cx = getCurrentMouseValue();
		log.trace("currentV:" + cx + "," + 
				"half-client=" + getClientArea().width/2 + ","
				+ "scroll=" + getHorizontalBar().getSelection());
		scrollToX(cx - getClientArea().width/2 + getHorizontalBar().getSelection());

	}
	/**
	 * ズームアウト
	 */
	public void zoomDown() {
		double bs = getHorizontalBar().getSelection()/
		(getHorizontalBar().getMaximum()-getHorizontalBar().getThumb());
		// Same early return as zoomUp when the zoom value does not change.
		double currentZoom=zoom.getZoom();
		zoom.zoomDown();
		if(currentZoom == zoom.getZoom()){
			return;
		}
		double value = zoom.getZoom();
		inPanel.setScale(value, 1);
		resize();
		int max = getHorizontalBar().getMaximum();
		int thumb = getHorizontalBar().getThumb();
		// When the zoomed waveform fits in the client area the scrollbar is disabled and the panel
		// returned to x 0; otherwise the view is centred on the current position.
		if(getClientArea().width > getWaveFormSize()){
			log.info("disable-scrollbar:client-size=" + getClientArea().width + 
					",waveformsize=" + getWaveFormSize() +
					",zoom=" + zoom.getZoom() +
					",bytelength=" + byteLength +
					",currentzoom=" + currentZoom);
			getHorizontalBar().setEnabled(false);
			scrollToX(0);
		}else{
			int cx = getCurrentMouseValue();
			log.info("currentV:" + cx + "," + 
					"half-client=" + getClientArea().width/2 + ","
					+ "scroll=" + getHorizontalBar().getSelection());
			scrollToX(cx - getClientArea().width/2 + getHorizontalBar().getSelection());
		}
		
	}

	public class ResizeCheck implements ControlListener {
		public void controlMoved(ControlEvent e) {
			log.trace("moved");
		}

		public void controlResized(ControlEvent e) {
			log.info("client:" + getClientArea());
			// Background and foreground always cover the visible client area, independent of the
			// scroll position.
			backgroundFigure.setBounds(new Rectangle(getClientArea()));
			foregroundFigure.setBounds(new Rectangle(getClientArea()));
			rescrollbar();
		}
	}
	/**
	 * The maximum is the zoomed waveform width and the thumb the visible width, so the selection
	 * ranges over 0..max-thumb. Example: 4000 bytes at zoom 1/4 give 1000; with a 600 px client
	 * the selection runs 0..400.
	 */
	public void rescrollbar(){
		int waveFormSize = getWaveFormSize();
		log.trace("client:" + getClientArea());
		log.trace("before-horizontalbar:" + getHorizontalBar().getMaximum() + "," + getHorizontalBar().getThumb());
		if(getClientArea().width>waveFormSize){
			getHorizontalBar().setEnabled(false);
			scrollToX(0);
		}else{
			getHorizontalBar().setMaximum(waveFormSize);
			getHorizontalBar().setThumb(getClientArea().width);
			getHorizontalBar().setEnabled(true);
		}
		log.trace("after-horizontalbar:" + getHorizontalBar().getMaximum() + "," + getHorizontalBar().getThumb());
		
	}

	/**
	 * Moves the marker to tx ms and scrolls by one autoScroll step when the marker lands within
	 * autoScrollMargin pixels of either client edge.
	 */
	public void moveCurrentPosition(long tx){
		setCurrentRealValue(tx);
		// Removing the inPanel x turns the canvas value into a panel x, and removing the scroll
		// position gives the x inside the visible area.
		int x = getCurrentMouseValue() - inPanel.getBounds().x- getHorizontalBar().getSelection();
		if(x > getClientArea().width - autoScrollMargin){
			log.info("auto-x:tx=" + tx + ",x=" + x + "," + "inPanel.x=" + inPanel.getBounds().x +
					",client-width=" + getClientArea().width + ",scroll=" + getHorizontalBar().getSelection());
			autoScroll(1);
		}else if(x < autoScrollMargin){
			autoScroll(-1);
		}else{
			log.trace("no scroll");
		}
	}

	public long getCurrentRealValue() {
		return current;
	}
	public int getCurrentMouseValue() {
		return realToCanvasValue(current);
	}

	public int getLastPosition(){
		int margin=5;
		log.info("lastPosition:bytelength:" + byteLength + ",baseMemorypixel=" + baseMemoryPixel + 
				",splitframe" + splitframe + ",margin"  + margin);
		// Byte count times 1000*splitframe plus a margin of 5, e.g. 3000 bytes at splitframe 0.01
		// give 30005.
		return (int)(byteLength * ((1000 * splitframe))) + margin;
	}
	/**
	 * Reads the waveform byte at pixel x taking 256 pixels per child figure: x 600 is figure 2,
	 * offset 88. Returns 0 for negative x, a missing figure or an offset past that figure's
	 * length.
	 */
	public int getXByte(int x){
		if(x < 0){
			return 0;
		}
		int figureIndex = x / 256;
		int at = x % 256;
		at = Math.max(0, at);
		if(figureIndex >= flowFigure.getChildren().size()){
			return 0;
		}
		WaveFormFigure figure=(WaveFormFigure)flowFigure.getChildren().get(figureIndex);
		if( figure== null){
			return 0;
		}else{
			if(at < figure.getLength()){
				return figure.getByteAt(at); 
			}else{
				return 0;
			}
		}
	}
	/**
	 * 空の音声をロード
	 * @param ms
	 */
	public void loadEmpty(long ms){
		log.info("ms:" + WaveUtils.toMillisecondLabel(ms));
		// Builds the byte list for ms milliseconds through WaveFormUtils.toWavEmptyValue;
		// maxAudioTime is not changed here.
		List byteList=WaveFormUtils.toWavEmptyValue(splitframe, ms, perFigure);
		log.info("listSize:" + byteList.size());
		setByteData(byteList);
	}
	public List loadByteList(AudioInputStream ais) {
		// A new Canceller per load is kept in the field so other code can reach it through
		// getCanceller while the stream is read.
		canceller = new WaveFormUtils.Canceller();
		List byteList=WaveFormUtils.toWavValue(splitframe, ais, perFigure, canceller);		
		log.trace("listSize:" + byteList.size());
		return byteList;
	}
	public void loadWave(AudioInputStream ais) {
		setByteData(loadByteList(ais));
	}
	public Figure getFlowFigure() {
		return flowFigure;
	}
	public void removeAll(){
		flowFigure.removeAll();
	}
	/**
	 * Replaces the whole waveform: each byte array becomes one WaveFormFigure chained into
	 * flowFigure, byteLength is recomputed from their lengths, and resize refits panel and
	 * scrollbar. An empty list leaves byteLength 0.
	 */
	public void setByteData(List byteList) {
		flowFigure.removeAll();
		log.trace("removeAll");
		byteLength = 0;
		for(int i=0; i<byteList.size(); i++){
			byte[] bt = (byte[])byteList.get(i);
			WaveFormFigure wf = new WaveFormFigure(bt, waveFormHeight);
			flowFigure.addChainedFigure(wf);
			wf.setForegroundColor(ColorConstants.orange);
			byteLength +=bt.length;
		}
		log.warn("bt-length:" + byteLength);
		resize();
	}
	public void loadWave(File file) {
		log.trace("open:" + file);
		try {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
			// Length in ms is frames / sample rate * 1000, e.g. 441000 frames at 44100 Hz give
			// 10000. It and the sample rate are set before the stream is opened, so a later
			// failure still leaves the new values.
			maxAudioTime = (long)(format.getFrameLength() / format.getFormat().getSampleRate() * 1000);
			setSampleRate((int) format.getFormat().getSampleRate());
			loadWave(AudioSystem.getAudioInputStream(file));
		} catch (FileNotFoundException e) {
			log.warn(e);
		} catch (UnsupportedAudioFileException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public int getWaveFormSize(){
		// Zoomed waveform width in pixels, e.g. 4000 bytes at zoom 1/4 give 1000.
		return (int)(byteLength * zoom.getZoom());
	}
	public int toPanelHeight(){
		if(panelHeight > 0){
			return panelHeight;
		}else{
			return getClientArea().height;
		}
	}
	/**
	 * Run after byte data or zoom changes: sizes the panel and waveform to the zoomed width and
	 * panel height, scales the flow figure horizontally only, refits the full-client figures and
	 * recomputes the scrollbar.
	 */
	public void resize() {
		int waveFormSize = getWaveFormSize();
		inPanel.setSize(waveFormSize,toPanelHeight());
		locationFigure.setSize(locationFigure.getSize().width,toPanelHeight());
		resisableFigure.setSize(waveFormSize,toPanelHeight());
		flowFigure.setScale(zoom.getZoom(), 1);
		log.info("zoom:" + zoom.getZoom());
		log.info("waveFormSize:" + waveFormSize);
		inPanel.revalidate();
		log.info("panelSize:" + inPanel.getClientArea());
		backgroundFigure.setBounds(new Rectangle(getClientArea()));
		foregroundFigure.setBounds(new Rectangle(getClientArea()));
		rescrollbar();
		rootFigure.revalidate();
		log.info("root:" + rootFigure.getClientArea());
	}
	
	/**
	 * Vertical line marking the current position; the figure is 1+2*markSize pixels wide and the
	 * line sits markSize pixels from its left edge.
	 */
	public class LocationFigure extends DoubleScalableFigure{
		int markSize=2;
		int value=128;
		int height=256;
		public LocationFigure() {
			super(1, 1);
			setSize(1 + markSize * 2, toPanelHeight());
			setForegroundColor(ColorConstants.gray);
			setBackgroundColor(ColorConstants.gray);
		}
		public void setScale(double w, double h){
			// Rescaling re-places the marker from the stored millisecond value instead of scaling
			// its pixel x.
			wzoom = w;
			setCurrentRealValue(current);
		}
		public int getCurrent() {
			return getLocation().x + markSize;
		}
		public void move(int location){
			// The listener gets current*1000/baseMemoryPixel, e.g. 500 ms with 100 gives 5000, so
			// callers set current before calling move.
			if(waveFormListener != null){
				waveFormListener.changeCurrent((int)( current * 1000L/ baseMemoryPixel));
			}
			// Offsetting by markSize puts the drawn line exactly at the given pixel.
			setLocation( new Point(location - markSize , 0));
			setValue(getXByte(location));
		}
		public void paintFigure(Graphics g){
			g.drawLine(markSize + getClientArea().x, getClientArea().y,
					   markSize + getClientArea().x, getClientArea().height);
		}
		public void setValue(int v) {
			// Stores the byte value around mid height, e.g. byte -20 gives 108.
			value=height/2+v;
		}
	}
	/**
	 * Clamps tx to 0..max-thumb, moves the scrollbar there and shifts inPanel to minus that value,
	 * which every pixel/time conversion then uses.
	 */
	public void scrollToX(int tx) {
		int x = Math.max(tx, 0);
		x = Math.min(x, getHorizontalBar().getMaximum() - getHorizontalBar().getThumb());
		getHorizontalBar().setSelection(x);
		log.trace("scrollToX:" + x + ",size" + getHorizontalBar().getMaximum() + ",thumb=" + getHorizontalBar().getThumb());
		inPanel.setLocation(new Point(-x, 0));
		log.trace("location:" + locationFigure.getClientArea());
		log.info("bound:" + inPanel.getBounds());
	}
	/**
	 * The step is the scrollbar increment (20 as set in the constructor), doubled at zoom 1 and
	 * multiplied by 2*zoom above 1, e.g. 80 at zoom 2; below 1 it stays 20. duration gives the
	 * direction.
	 */
	public void autoScroll(int duration){
		log.info("autoScroll:" + duration);
		int v = getHorizontalBar().getIncrement();

		if(zoom.getZoom() == 1){
			v *= 2;
		}else if(zoom.getZoom() > 1){
			// The compound assignment casts the product back to int.
			v *=  2 * zoom.getZoom();
		}
		log.info(zoom.getZoom() + "," + v);
		scrollToX(getHorizontalBar().getSelection() + v * duration);
	}

	/** ローカルスレッド用runnable  */
	public class CallScroll implements Runnable {
		int duration;
		/**
		 *
		 * @param duration
		 */
		public CallScroll(int duration) {
			this.duration = duration;
		}
		/**
		 * Runs on the UI thread. mouseUp moves by one increment per tick, not by the scroll step,
		 * and is kept at 0 or more before the selection and marker follow it.
		 */
		public void run() {
			WaveFormFigureCanvas.this.autoScroll(duration);
			mouseUp = mouseUp + duration * getHorizontalBar().getIncrement();
			mouseUp = Math.max(0, mouseUp);
			mouseUpTime = canvasToRealValue(mouseUp);
			updateSelect();
			setCurrentMouseValue(mouseUp);
		}
	}

	/** ローカルスレッド用runnable */
	public class Drugging implements Runnable {

		private boolean stopped;
		private int duration;

		public Drugging(int duration) {
			this.duration = duration;
		}

		public void setStopped(boolean bool) {
			stopped = bool;
		}

		/**
		 * Background loop: every 30 ms it runs one CallScroll synchronously on the UI thread,
		 * until the button is released (pressed false) or a newer drag event calls setStopped.
		 */
		public void run() {
			while (pressed && !stopped) {
				log.trace("drugging:" + duration);
				shell.getDisplay().syncExec(new CallScroll(duration));
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			log.trace("druggin-finish");
		}
	}

	public class CanvasMouseMotion implements MouseMoveListener {

		public void mouseMove(MouseEvent e) {
			// if inner is draw2d figure, catch figure mouse motion
			int maxwidth = resisableFigure.getBounds().x + resisableFigure.getBounds().width;
			// Positions between 0 and the waveform's right edge belong to the draw2d listeners;
			// this handler only takes drags left of or beyond the waveform.
			if(e.x < maxwidth && e.x > 0){
				return;
			}
			// Acts only when the state mask equals button 1 alone, so a drag with a modifier key
			// held is ignored.
			if(e.stateMask == SWT.BUTTON1){
				log.info("canvas-mosue-dragged");
				if(drugging != null){
					drugging.setStopped(true);
				}
				mouseUp = e.x;
				mouseUpTime = canvasToRealValue(mouseUp);
				log.info("mosue-up:" + mouseUp);
				if(mode == NORMAL){
					setCurrentMouseValue(e.x);
				}
				updateSelect();
				// auto-scroll
				if (getHorizontalBar().isEnabled()) {
					// Scrolling right starts only when dragging rightwards within autoScrollMargin
					// of the right edge, and scrolling left likewise at the left edge.
					if(mouseUp>mouseDown && e.x > getClientArea().width - autoScrollMargin){
						drugging = new Drugging(1);
						Thread t = new Thread(drugging);
						t.start();
					}else if(mouseUp < mouseDown && e.x < autoScrollMargin){
						drugging = new Drugging(-1);
						Thread t = new Thread(drugging);
						t.start();						
					}
				}
			}
		}
	}

	public class FigureMouseMotion implements MouseMotionListener {

		public void mouseDragged(org.eclipse.draw2d.MouseEvent e) {
			log.trace("figure-mouse-dragged");
			if(drugging != null){
				drugging.setStopped(true);
			}
			// Without a press anchor the drag goes to the drag item controller, which gets panel
			// coordinates (canvas minus the inPanel offset).
			if(!pressed){
				if(dragItemControler != null && dragItemControler.isSelected()){
					int realX= - inPanel.getBounds().x + e.x;
					int realY= - inPanel.getBounds().y + e.y;
					dragItemControler.dragged(realX, realY);
				}
				return;
			}
			// Same selection and auto-scroll steps as the canvas handler, for drags over the
			// waveform.
			mouseUp = e.x;
			mouseUpTime = canvasToRealValue(mouseUp);
			if(mode == NORMAL){
				setCurrentMouseValue(e.x);
			}
			updateSelect();
			// auto-scroll
			if (getHorizontalBar().isEnabled()) {
				if(mouseUp>mouseDown && e.x > getClientArea().width - autoScrollMargin){
					drugging = new Drugging(1);
					Thread t = new Thread(drugging);
					t.start();
				}else if(mouseUp < mouseDown && e.x < autoScrollMargin){
					drugging = new Drugging(-1);
					Thread t = new Thread(drugging);
					t.start();						
				}
			}

		}

		public void mouseEntered(org.eclipse.draw2d.MouseEvent me) {
		}

		public void mouseExited(org.eclipse.draw2d.MouseEvent me) {
		}

		public void mouseHover(org.eclipse.draw2d.MouseEvent me) {
		}

		public void mouseMoved(org.eclipse.draw2d.MouseEvent me) {
		}

	}

	/**
	 * 選択区間更新
	 *
	 */
	public void updateSelect(){
		// Orders the two anchors; pixels at most one apart count as a click and clear the
		// selection, e.g. down 100 and up 101 unselect while up 102 selects.
		int p1=mouseUp;
		int p2=mouseDown;
		if(mouseUp > mouseDown){
			p1 = mouseDown;
			p2 = mouseUp;
		}
		if(p2 > p1 + 1){
			// Times are ordered on their own because they are clamped conversions of the pixels;
			// listeners then get the new range.
			long start=mouseUpTime;
			long end=mouseDownTime;
			if(mouseUpTime > mouseDownTime){
				start=mouseDownTime;
				end=mouseUpTime;
			}
			setSelectRealValue(start, end);
			if(timeSelectionListener != null){
				timeSelectionListener.timeSelectionChanged(new TimeSelection(selectionStart, selectionEnd));
			}
		}else{
			unselect();
		}
	}
	public void unselect(){
		// Hides only the time selection; the rectangle figure keeps its state. Listeners receive a
		// 0..0 selection.
		selectionFigure.setVisible(false);
		if(timeSelectionListener != null){
			timeSelectionListener.timeSelectionChanged(new TimeSelection(0, 0));
		}
	}

	private void select(int p1, int p2) {
		setSelectMouseValue(p1, p2);
		log.trace("select:" + selectionFigure.getClientArea());
	}
	/**
	 * Millisecond range handed to listeners; equality compares start and end.
	 */
	public static class TimeSelection{
		private long start;
		private long end;
		public long getEnd() {
			return end;
		}
		public void setEnd(long end) {
			this.end = end;
		}
		public long getStart() {
			return start;
		}
		public void setStart(long start) {
			this.start = start;
		}
		public TimeSelection(long start, long end) {
			super();
			this.start = start;
			this.end = end;
		}
		public boolean equals(Object object) {
			if(object instanceof TimeSelection){
				TimeSelection ts=(TimeSelection)object;
				if(ts.getStart() == getStart() &&
					ts.getEnd() == getEnd()){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}
		public String toString(){
			return "" + start + "," + end;
		}
		/**
		 * 選択区間比較
		 * @param targetStart 比較対象selectionstart
		 * @param targetEnd 比較対象selectionend
		 * @return 重複する場合true
		 */
	public boolean intersect(long targetStart, long targetEnd) {
			// First tests whether either target end lies in start..end inclusive, then whether
			// this range's ends lie in the target with an exclusive target end, which catches a
			// target enclosing this range. Example: this 100..200 and target 50..300 match only
			// through the second test.
			boolean ret = false;
			ret = (targetStart >= start && targetStart <= end) ||
					(targetEnd >= start && targetEnd <= end);
			if(ret){
				return true;
			}
			return ((start >= targetStart && start <  targetEnd) ||
					(end   >= targetStart && end   <  targetEnd));
		}
	}
	/**
	 * 選択区間移動用矩形取得
	 * @return 移動用矩形設定
	 */
	public Rectangle getSelectionMoveRect() {
		if(selectionFigure.isVisible()){
			return selectionFigure.getMovableRect();
		}else{
			return null;
		}
	}

	public TimeSelection getSelection() {
		// Returns null when nothing is selected, so callers must check.
		if(selectionFigure.isVisible()){
			log.info("selectionFigure:" + selectionFigure.getClientArea());
			return new TimeSelection(selectionStart, selectionEnd);
		}else{
			return null;
		}
	}
	/**
	 * 一切何も表示しないFigure
	 */
	public static class EmptyFigure extends Figure{
		public void paintFigure(Graphics g){
		}
	}
	/**
	 * Draws the grid and labels across the flow figure's full width through the painter; label
	 * text comes from LabelProvider.
	 */
	public class MemoryFigure extends Figure{
		private SimpleGraphMemoryPainterDraw2D painter =new SimpleGraphMemoryPainterDraw2D();
		public MemoryFigure() {
			painter.setVerticalGraph(false);
			painter.setGraphPlus(true);
			painter.setGridPlus(true);
			painter.setLabelProvider(new LabelProvider());
			painter.setLineColor(ColorConstants.darkGray);
		}
		public void paintFigure(Graphics g){
			log.trace("memoryfigure:" + g.getClip(getClientArea()));
			painter.draw(g, getClientArea().x, getClientArea().y, flowFigure.getSize().width );
		}
		public SimpleGraphMemoryPainterDraw2D getPainter() {
			return painter;
		}
		public void setPainter(
				SimpleGraphMemoryPainterDraw2D painter) {
			this.painter = painter;
		}
	}
	/**
	 * Pixel-based selection: equal ends move the marker and clear the selection. Otherwise both
	 * pixels become clamped ms, the figure is placed at start and listeners are told; start must
	 * be left of end, since the width is end-start.
	 */
	public void setSelectMouseValue(int start, int end) {
		if(start == end){
			setCurrentMouseValue(start);
			unselect();
			return;
		}
		this.selectionStart=canvasToRealValue(start);
		selectionEnd   =canvasToRealValue(end);
		selectionFigure.setLocation(new Point(start, 0));
		selectionFigure.setSize(end-start, toPanelHeight());
		selectionFigure.setVisible(true);
		if(timeSelectionListener != null){
			timeSelectionListener.timeSelectionChanged(new TimeSelection(selectionStart, selectionEnd));
		}

	}
	/**
	 * Millisecond counterpart that does not notify listeners; updateSelect and selectAll notify
	 * after calling it, and the selection figure calls it after rescaling.
	 */
	public void setSelectRealValue(long start, long end) {
		if(start == end){
			setCurrentRealValue(start);
			unselect();
			return;
		}
		this.selectionStart=start;
		selectionEnd   =end;
		int ms=realToCanvasValue(start);
		int me=realToCanvasValue(end);
		selectionFigure.setLocation(new Point(ms, 0));
		selectionFigure.setSize(me-ms, toPanelHeight());
		selectionFigure.setVisible(true);
	}
	/**
	 * Returns the rectangle figure's pixel bounds, or null when no rectangle has been set.
	 */
	public Rectangle setRectangleRealValue() {
		if(selectRectangle != null){
			return selectionRectangleFigure.getBounds();
		}else{
			return null;
		}
	}
	/**
	 * Only x and width are converted from ms to pixels; y and height are used as pixels. Passing
	 * null hides the figure but keeps the stored rectangle.
	 */
	public void setRectangleRealValue(Rectangle rectangle) {
		if(rectangle != null){
			this.selectRectangle=rectangle;
			final int dx=realToCanvasValue(rectangle.x);
			final int dwidth=realToCanvasValue(rectangle.x + rectangle.width);
			selectionRectangleFigure.setLocation(new Point(dx, rectangle.y));
			selectionRectangleFigure.setSize(dwidth - dx, rectangle.height);
			selectionRectangleFigure.setVisible(true);
		}else{
			selectionRectangleFigure.setVisible(false);
		}
	}

	public void setCurrentRealValue(long value) {
		if(log.isTraceEnabled()){
			log.trace("value:" + value);
			log.trace("zoom:" + zoom.getZoom());
			log.trace("bound:" + inPanel.getBounds().x);
			log.trace("location:" + ((int) (value * zoom.getZoom())
				+ inPanel.getBounds().x));
		}
		// current is set before move so the listener called from move sees the new value.
		this.current = value;
		locationFigure.move(realToCanvasValue(value));
	}
	public void setCurrentMouseValue(int value) {
		// The pixel is converted with clamping to 0..maxAudioTime, but the marker is placed at the
		// unclamped pixel.
		current = canvasToRealValue(value);
		locationFigure.move(value);
		log.info("current-time:" + current);

		log.trace("location:" + locationFigure.getClientArea());

	}
	public int realToCanvasValue(long value) {
		// ms to canvas pixel: ms*zoom/(1000*splitframe) plus inPanel x. Example: 5000 ms at zoom
		// 1/4 with splitframe 0.01 is panel x 125; scrolled by 100 (inPanel x -100) it is canvas
		// 25.
		int x=(int) (value * zoom.getZoom() / (1000 * splitframe)) + inPanel.getBounds().x;
		log.info("value=" + value + ",x=" + x);
		return x;
	}
	/**
	 * スクロール量
	 * @return スクロール量
	 */
	public int getScrolledCanvasSize(){
		return - inPanel.getBounds().x;
	}

	public long canvasToRealValue(int value) {
		// Inverse of realToCanvasValue, clamped to 0..maxAudioTime: canvas 25 with inPanel x -100
		// at zoom 1/4 gives 5000 ms. While maxAudioTime is 0 every result is 0.
		long ms=(int)((value - inPanel.getBounds().x) / zoom.getZoom() * (1000 * splitframe));
		if(ms < 0){
			ms = 0;
		}
		if(ms > maxAudioTime){
			ms = maxAudioTime;
		}
		return ms;
	}

	/** PIXEL->ミリ秒 */
	public long pixelToMillisecond(int value) {
		// Converts a pixel width, not a position: no scroll offset and no clamp, e.g. 40 px at
		// zoom 1/4 give 1600 ms.
		long ms = (int) (value / zoom.getZoom() * (1000 * splitframe));
		return ms;
	}

	public class LabelProvider implements GraphLabelProvider {

		private int digit=6;
		public String getLabel(SimpleGraphMemoryPainterDraw2D painter, int index) {
			// Label value is index / zoom * the painter's perMain * splitframe, rounded half up to
			// 6 decimals; e.g. index 2 at zoom 1/4 with perMain 100 gives 8.0.
			double ms = (index / zoom.getZoom()) * memoryFigure.getPainter().getPerMain() * splitframe;
			BigDecimal bd = new BigDecimal(ms);
			double v = bd.setScale(digit, BigDecimal.ROUND_HALF_UP).doubleValue();
			return "" + v;
		}

	}
	
	/**
	 * Hook for items dragged on the waveform; when it reports isSelected after mouseDown, presses
	 * and drags go to it instead of changing the time selection. It receives panel pixel
	 * coordinates.
	 */
	public abstract static class DragItemControler{
		/** draggableがドラッグ移動中かどうか */
		protected boolean selected;
		protected int clickX;
		protected int clickY;
		public boolean isSelected() {
			return selected;
		}
		public abstract void dragged(int realX, int realY);
		public abstract void mouseDown(int realX, int realY);
		public abstract void mouseUp(int realX, int realY);

	}

	public class FigureMouse implements org.eclipse.draw2d.MouseListener {

		public void mousePressed(org.eclipse.draw2d.MouseEvent me) {
			// Button 1 only. The controller sees the press first; if it claims it, no selection
			// anchor is set.
			if(me.button != 1){
				return;
			}
			if(dragItemControler != null){
				int realX=- inPanel.getBounds().x + me.x;
				int realY=- inPanel.getBounds().y + me.y;
				dragItemControler.mouseDown(realX, realY);
			}
			if(dragItemControler != null && dragItemControler.isSelected()){
				return;
			}
			setCurrentMouseValue(me.x);
			// Anchor pixel and its time; pressed lets later drags extend the selection.
			mouseDown = me.x;
			mouseDownTime = canvasToRealValue(mouseDown);
			pressed = true;
			
		}

		public void mouseReleased(org.eclipse.draw2d.MouseEvent me) {
			if(me.button != 1){
				return;
			}
			if(dragItemControler != null){
				int realX=- inPanel.getBounds().x + me.x;
				int realY=- inPanel.getBounds().y + me.y;
				dragItemControler.mouseUp(realX, realY);
			}
			log.trace("figure-mouse-release");
			// Only a press that set an anchor finishes a selection; after a button 1 release
			// pressed is cleared, which also ends a running Drugging loop.
			if(pressed){
				mouseUp = me.x;
				mouseUpTime = canvasToRealValue(mouseUp);
				log.trace("mouseReleased");
				updateSelect();
			}
			pressed = false;
		}

		public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent mouseevent) {
			log.trace("figure double clicked");
		}
	}
	public class CanvasMouse implements MouseListener {
		public void mouseDoubleClick(MouseEvent e) {
			log.trace("canvas double clicked");
			// The double-click pixel is passed on as clamped milliseconds.
			long ms = canvasToRealValue(e.x);
			if(mouseDoubleClickListener != null){
				mouseDoubleClickListener.mouseDoubleClicked(ms);
			}
		}

		public void mouseDown(MouseEvent e) {
			log.trace("canvas-mouse-release");
			int maxwidth = resisableFigure.getBounds().x + resisableFigure.getBounds().width;
			// A press right of the waveform snaps the anchor and marker to the waveform's right
			// edge.
			if(e.x > maxwidth){
				setCurrentMouseValue(maxwidth);
				mouseDown = maxwidth;
				pressed = true;
			}

		}

		public void mouseUp(MouseEvent e) {
			log.trace("canvas-mouse-release");
			// Clearing pressed here also ends Drugging loops started from canvas drags.
			pressed = false;
		}

	}
	public WaveFormListener getWaveFormListener() {
		return waveFormListener;
	}
	public void setWaveFormListener(WaveFormListener waveFormListener) {
		this.waveFormListener = waveFormListener;
	}
	public double getSplitFrame() {
		return splitframe;
	}
	public void setSplitFrame(double splitframe) {
		this.splitframe = splitframe;
	}
	public int getBaseMemoryPixel() {
		return baseMemoryPixel;
	}
	public void setBaseMemoryPixel(int baseMemoryPixel) {
		this.baseMemoryPixel = baseMemoryPixel;
	}
	public WaveFormUtils.Canceller getCanceller() {
		return canceller;
	}
	public MouseDoubleClickListener getMouseDoubleClickListener() {
		return mouseDoubleClickListener;
	}
	public void setMouseDoubleClickListener(MouseDoubleClickListener mouseDoubleClickListener) {
		this.mouseDoubleClickListener = mouseDoubleClickListener;
	}
	public static interface MouseDoubleClickListener{
		public void mouseDoubleClicked(long currentMillisecond);
	}
	public static interface TimeSelectionListener{
		public void timeSelectionChanged(TimeSelection selection);
	}
	/**
	 * 時間選択が変化した場合に呼ばれるリスナ
	 */
	public TimeSelectionListener getTimeSelectionListener() {
		return timeSelectionListener;
	}
	public void setTimeSelectionListener(TimeSelectionListener timeSelectionListener) {
		this.timeSelectionListener = timeSelectionListener;
	}
	public void selectAll() {
		// Selects 0..maxAudioTime and notifies with getSelection; nothing happens while
		// maxAudioTime is 0.
		if(maxAudioTime > 0){
			setSelectRealValue(0, maxAudioTime);
			if(timeSelectionListener != null){
				timeSelectionListener.timeSelectionChanged(getSelection());
			}
		}else{
			log.info("zero audio");
		}

	}
	public Menu getPopUpMenu() {
		return popUpMenu;
	}
	public int getSampleRate() {
		return sampleRate;
	}
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	public DragItemControler getDragItemControler() {
		return dragItemControler;
	}
	public void setDragItemControler(DragItemControler dragItemControler) {
		this.dragItemControler = dragItemControler;
	}
	public long getMaxAudioTime() {
		return maxAudioTime;
	}


}
