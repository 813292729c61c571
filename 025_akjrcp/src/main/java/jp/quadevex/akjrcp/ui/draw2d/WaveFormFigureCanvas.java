/*
 * Shows an audio waveform in an SWT canvas through a draw2d LightweightSystem, with a horizontal
 * scroll bar, stepped zoom, a position marker and a mouse-drawn time selection. Loading turns
 * audio into byte arrays, each wrapped in a WaveFormFigure chained into flowFigure, and the summed
 * byte count times the zoom sets the panel width that resize and rescrollbar fit to the canvas.
 * Positions are kept as milliseconds (current, selectionStart, selectionEnd, maxAudioTime) and
 * turned into canvas x by realToCanvasValue and canvasToRealValue, which depend on zoom,
 * splitframe and the panel offset that scrollToX sets. A drag near an edge starts a background
 * thread that scrolls on the UI thread until the button is released or a newer drag stops it.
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
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.fensafen.xucker.commons.audio.WaveFormUtils;
import org.fensafen.xucker.commons.audio.WaveFormUtils.Canceller;
import org.fensafen.xucker.commons.audio.WaveUtils;

/**
 * 波形描画ウィジェット(SWT用)。
 * ズーム時は中央基準で行われる(固定)。
 */
public class WaveFormFigureCanvas extends Canvas
{
	public static Log log = LogFactory.getLog(WaveFormFigureCanvas.class);
	/**
	 * The mode field starts at this value, and the drag handlers move the current position only
	 * while mode equals it.
	 */
	public static final int NORMAL = 0;

	private int mode = NORMAL;

	private double hzoom = 1.0;
	private double vzoom = 0.5;
	private LocationFigure locationFigure;
	private EmptyFigure rootFigure;
	private WaveFormFigure waveFormFigure;

	/**
	 * Y軸にはズームさせない図形。
	 */
	private ChainedFlowFigure flowFigure;

	/**
	 * 背景などに使用。
	 */
	private Figure backgroundFigure;

	/**
	 * 前景などに使用。
	 */
	private Figure foregroundFigure;

	/**
	 * ズーム等移動時に使用するfigure。
	 */
	private DoubleScalableFigure inPanel;

	/**
	 * Its visibility is the flag for whether a time selection exists: getSelection returns null
	 * while it is hidden.
	 */
	private AlphaLayerFigure selectionFigure;
	private AlphaLayerFigure selectionRectangleFigure;
	/**
	 * ミリ秒値。
	 */
	private long selectionStart;
	private long selectionEnd;
	/**
	 * Marker position in milliseconds; LocationFigure is placed from this value and recomputes its
	 * x from it when rescaled.
	 */
	private long current;
	private LightweightSystem lws;

	/**
	 * Holds the zoomValues list and the selected index; getZoom is the horizontal factor applied
	 * to the byte count.
	 */
	private DefaultZoom zoom = new DefaultZoom();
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


	/**
	 * figure自動スクロールを起す幅。
	 */
	private int autoScrollMargin = 30;

	/**
	 * wave-viewで使うframe。
	 * MemoryPixelのframe。
	 */
	double splitframe = 0.01;

	Shell shell;

	/**
	 * Divisor for the value LocationFigure.move passes to the WaveFormListener: current * 1000 /
	 * baseMemoryPixel.
	 */
	private int baseMemoryPixel = 100;

	/**
	 * １つのfigureが保持するデータ量。
	 * (byte単位)
	 */
	private int perFigure = 2048;

	/**
	 * 今のところ時刻も追従するのでタイムライン兼リサイズ可能なfigure。
	 */
	private DoubleScalableFigure resisableFigure;

	/**
	 * Shares resisableFigure with flowFigure under a StackLayout, so both cover the same area; it
	 * paints over the width of flowFigure.
	 */
	private MemoryFigure memoryFigure;

	/**
	 * 扱う波形の高さ。
	 */
	private int waveFormHeight = 256;

	/**
	 * パネルの高さ。
	 */
	private int panelHeight;

	/** 最大データ時間 ms。
	 */
	private long maxAudioTime;

	/**
	 * 波形データのバイト数。
	 */
	private int byteLength;

	/**
	 * 最後に開いたサンプリングレート。
	 */
	private int sampleRate;

	/**
	 * Builds the layer tree: rootFigure holds backgroundFigure, inPanel and foregroundFigure in
	 * that order, and inPanel holds the wave stack, both selection overlays and the marker.
	 */
	public WaveFormFigureCanvas(Composite parent) {
		super(parent, SWT.NO_REDRAW_RESIZE | SWT.H_SCROLL);

		shell = getShell();

		// zoomValues and zoomDefaultSelection are declared further down, but Java runs field
		// initializers before the constructor body, so both are already set here.
		zoom.setZooms(zoomValues);
		zoom.setZoomIndex(zoomDefaultSelection);

		lws = new LightweightSystem(this);

		getHorizontalBar().addSelectionListener(new ScrollHorizontalMove());
		getHorizontalBar().setIncrement(100);

		// 背景などのfigure（水平方向にスクロールさせない）

		rootFigure = new EmptyFigure();
		lws.setContents(rootFigure);

		backgroundFigure = new EmptyFigure();
		rootFigure.add(backgroundFigure);

		/*
		 * リサイズ可能なパネル。
		 */
		inPanel = new DoubleScalableFigure(1, 1);
		// With no layout manager, every child of inPanel keeps the location and size set
		// explicitly by this class.
		inPanel.setLayoutManager(null);
		resisableFigure = new DoubleScalableFigure(1, 1);
		// StackLayout makes flowFigure and memoryFigure each fill resisableFigure, so the graph is
		// drawn over the waveform.
		resisableFigure.setLayoutManager(new StackLayout());
		inPanel.add(resisableFigure);
		rootFigure.add(inPanel);

		flowFigure = new ChainedFlowFigure();
		resisableFigure.add(flowFigure);

		memoryFigure = new MemoryFigure();
		resisableFigure.add(memoryFigure);

		// Half-transparent gray overlay for the time range; hidden until the first select or
		// setSelectRealValue.
		selectionFigure = new SelectionFigure(ColorConstants.gray, 128);
		selectionFigure.setVisible(false);
		inPanel.add(selectionFigure);

		selectionRectangleFigure = new SelectionRectangleFigure(ColorConstants.white, 128);
		selectionRectangleFigure.setVisible(false);
		inPanel.add(selectionRectangleFigure);

		locationFigure = new LocationFigure();
		inPanel.add(locationFigure);

		foregroundFigure = new EmptyFigure();
		foregroundFigure.setVisible(true);
		// Added last, so it lies over every other layer; its draw2d listeners receive the press,
		// drag and release over the wave area.
		rootFigure.add(foregroundFigure);
		// SWT listeners on the canvas itself handle the events the figure listeners do not cover,
		// such as clicks right of the waveform end.
		addMouseListener(new CanvasMouse());
		addMouseMoveListener(new CanvasMouseMotion());
		foregroundFigure.addMouseMotionListener(new FigureMouseMotion());
		addControlListener(new ResizeCheck());
		foregroundFigure.addMouseListener(new FigureMouse());

		// The menu starts empty; callers add items through getPopUpMenu.
		popUpMenu = new Menu(shell, SWT.POP_UP);

		setMenu(popUpMenu);

	}

	public Zoom getZoomControler() {
		return zoom;
	}

	public double getZoom() {
		return zoom.getZoom();
	}


	/**
	 * ズーム可能なデータが配置されているFigure。
	 * locationFigureはズームしないので。
	 */
	public DoubleScalableFigure getInFigure() {
		// Returns the zoomable stack, not inPanel, so the selection overlays and marker are not
		// part of it.
		return resisableFigure;
	}

	/**
	 * byteLength drops to 0, yet resize is not called, so panel and scroll bar keep their size
	 * until the next resize.
	 */
	public void removeWaveForm() {
		flowFigure.removeAll();
		byteLength = 0;
	}

	/**
	 * ズームアップ。
	 */
	public void zoomUp() {
		int i = getHorizontalBar().getSelection()
				/ ( getHorizontalBar().getMaximum()
				- getHorizontalBar().getThumb() );
		// Saves the old factor: at the last entry of zoomValues zoomUp leaves it unchanged and
		// nothing else is done.
		double currentZoom = zoom.getZoom();

		zoom.zoomUp();
		if(currentZoom != zoom.getZoom()) {
			double value = zoom.getZoom();
			log.info("zoom:" + value);
			inPanel.setScale(value, 1.0);
			resize();
			int cx = getCurrentMouseValue();
			log.trace("currentV:" + cx + ",half-client=" + (getClientArea().width/2) + ",scroll=" + getHorizontalBar().getSelection());
			// Centers the marker. With current 20000 ms at zoom 0.5 the marker sits at panel x
			// 1000, and cx + selection gives that value, so with a client width of 400 the scroll
			// becomes 800 and the marker shows at canvas x 200.
			scrollToX(cx - (getClientArea().width / 2) + getHorizontalBar().getSelection());
		}

	}

	public void zoomDown() {
		double bs = getHorizontalBar().getSelection()
		/ ( getHorizontalBar().getMaximum()
		- getHorizontalBar().getThumb() );
		double currentZoom = zoom.getZoom();

		zoom.zoomDown();
		if(currentZoom != zoom.getZoom()) {
			double value = zoom.getZoom();
			inPanel.setScale(value, 1.0);
			resize();
			int s = getHorizontalBar().getMaximum();
			int t = getHorizontalBar().getThumb();
			// Once the wave is narrower than the canvas there is nothing to scroll, so the bar is
			// disabled and the panel pinned at 0.
			if(getClientArea().width > getWaveFormSize()) {
				log.info("disable-scrollbar:client-size=" + getClientArea().width
						+ ",waveformsize=" + getWaveFormSize()
						+ ",zoom=" + zoom.getZoom()
						+ ",bytelength=" + byteLength
						+ ",currentzoom=" + currentZoom
						);
				getHorizontalBar().setEnabled(false);
				scrollToX(0);
			} else {
				int cx = getCurrentMouseValue();
				log.info("currentV:" + cx + ",half-client=" + (getClientArea().width/2) + ",scroll=" + getHorizontalBar().getSelection());
				scrollToX(cx - (getClientArea().width / 2) + getHorizontalBar().getSelection());
			}
		}
	}


	/**
	 * On each canvas resize the two full-size layers are refitted to the client area and the
	 * scroll range recomputed.
	 */
	public class ResizeCheck implements ControlListener
	{

		public void controlMoved(ControlEvent e) {
			log.trace("moved");
		}

		public void controlResized(ControlEvent e) {
			log.info("client:" + getClientArea());
			backgroundFigure.setBounds(new Rectangle(getClientArea()));
			foregroundFigure.setBounds(new Rectangle(getClientArea()));
			rescrollbar();
		}

	}

	/**
	 * Fits the scroll bar to the zoomed wave width, and scrollToX clamps to the maximum and thumb
	 * set here.
	 */
	public void rescrollbar() {
		int waveFormSize = getWaveFormSize();

		log.trace("client:" + getClientArea());
		log.trace("before-horizontalbar:" + getHorizontalBar().getMaximum()
				+ "," + getHorizontalBar().getThumb());
		// With 6144 bytes at zoom 0.25 the wave is 1536 px: a 400 px client gets maximum 1536 and
		// thumb 400, while a 1600 px client disables the bar and scrolls to 0.
		if(getClientArea().width > waveFormSize) {
			getHorizontalBar().setEnabled(false);
			scrollToX(0);
		} else {
			getHorizontalBar().setMaximum(waveFormSize);
			getHorizontalBar().setThumb(getClientArea().width);
			getHorizontalBar().setEnabled(true);
		}

		log.trace("after-horizontalbar:" + getHorizontalBar().getMaximum()
				+ "," + getHorizontalBar().getThumb());
	}

	/**
	 * 現在位置を移動。
	 * @param tx
	 */
	public void moveCurrentPosition(long tx) {
		setCurrentRealValue(tx);
		// getCurrentMouseValue includes inPanel.x, so removing it and the scroll gives the
		// on-screen x. Current 30000 ms at zoom 0.5 is panel x 1500, and with scroll 1200 that is
		// 300; on a 320 px client with margin 30 this exceeds 290 and scrolls right.
		int x = getCurrentMouseValue() - inPanel.getBounds().x - getHorizontalBar().getSelection();
		if(x > getClientArea().width - autoScrollMargin) {
			log.info("auto-x:tx=" + tx + ",x=" + x + ",inPanel.x=" + inPanel.getBounds().x + ",client-width=" + getClientArea().width + ",scroll=" + getHorizontalBar().getSelection());
			autoScroll(2);
		}
		else if (x < autoScrollMargin) {
			autoScroll(-2);
		}
		else {
			log.trace("no scroll");
		}
	}

	public long getCurrentRealValue() {
		return current;
	}

	public int getCurrentMouseValue() {
		return realToCanvasValue(current);
	}

	public int getLastPosition() {
		int margin = 5;
		log.info("lastPosition:bytelength:" + byteLength + ",baseMemorypixel="
				+ baseMemoryPixel + ",splitframe" + splitframe + ",margin" + margin);
		// Multiplies bytes by the milliseconds per byte and adds the margin: 600 bytes with
		// splitframe 0.01 give 600 * 10 + 5 = 6005.
		return (int) (byteLength * (1000.0 * splitframe)) + margin;
	}

	/**
	 * 指定座標からデータを取得。
	 * ０未満の値の場合は０を返す。
	 * @param x データ取得の位置(figureLocation*256が引数xにはなる。)
	 * @return データ取得されたbyte。
	 */
	public int getXByte(int x) {
		// x is split into a child index and an offset of 256 each: x 600 gives child 2, offset 88.
		// A negative x, a child index past the end or an offset past that child's length all give
		// 0.
		if(x < 0) return 0;
		int figureIndex = x / 256;
		int at = x % 256;
		if(at < 0) at = 0;
		if(figureIndex >= flowFigure.getChildren().size())
			return 0;
		WaveFormFigure wf = (WaveFormFigure) flowFigure.getChildren().get(figureIndex);

		if(wf != null ) {
			if( at < wf.getLength()) {
				return wf.getByteAt(at);
			}
		}
		return 0;
	}

	/**
	 * 無音の波形を生成。
	 * @param durationMillisecond 長さ(ms)。
	 */
	public void loadEmpty(long durationMillisecond) {
		log.info("ms:" + WaveUtils.toMillisecondLabel(durationMillisecond));
		List byteList = WaveFormUtils.toWavEmptyValue(splitframe,
				durationMillisecond, perFigure);
		log.info("listSize:" + byteList.size());
		// Set before setByteData so that canvasToRealValue clamps to the new duration as soon as
		// the figures exist.
		maxAudioTime = durationMillisecond;
		setByteData(byteList);
	}

	/**
	 * キャンセル可能なロード。
	 * @param input
	 */
	public List loadByteList(AudioInputStream input) {
		// Each load replaces the canceller, so getCanceller returns the one of the most recent
		// load.
		canceller = new Canceller();
		List byteList = WaveFormUtils.toWavValue(splitframe, input, perFigure
				, canceller);
		log.trace("listSize:" + byteList.size());
		return byteList;
	}

	/**
	 * 波形読み込み。
	 * @param input
	 */
	public void loadWave(AudioInputStream input) {
		// Unlike the File overload this sets neither maxAudioTime nor sampleRate; the previous
		// values stay in force for clamping.
		setByteData(loadByteList(input));

	}

	public Figure getFlowFigure() {
		return flowFigure;
	}

	public void removeAll() {
		flowFigure.removeAll();
	}

	/**
	 * Replaces all wave figures with one per byte array and recomputes byteLength as the sum of
	 * their lengths; an empty list leaves byteLength 0 and a zero-width panel.
	 */
	public void setByteData(List byteList) {
		flowFigure.removeAll();
		log.trace("removeAll");

		byteLength = 0;
		for(int i = 0; i < byteList.size(); i++) {
			byte[] bt = (byte[]) byteList.get(i);
			WaveFormFigure wf = new WaveFormFigure(bt, waveFormHeight);
			flowFigure.addChainedFigure(wf);

			wf.setForegroundColor(ColorConstants.orange);
			byteLength += bt.length;
		}

		log.warn("bt-length:" + byteLength);
		resize();
	}

	public void loadWave(File file) {
		log.trace("open:" + file);
		AudioFileFormat format;
		try {
			format = AudioSystem.getAudioFileFormat(file);
			// Frames over frames per second gives seconds: 441000 frames at 44100 Hz give 10.0 s,
			// stored as 10000 ms.
			maxAudioTime = (long) (format.getFrameLength() / format.getFormat().getSampleRate() * 1000);
			setSampleRate((int) format.getFormat().getSampleRate());
			// maxAudioTime and sampleRate are already updated when the stream opens; a failure
			// here is only logged or printed, and the old waveform stays.
			loadWave(AudioSystem.getAudioInputStream(file));
		} catch (FileNotFoundException e) {
			log.warn(e);
		} catch (UnsupportedAudioFileException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

	public int getWaveFormSize() {
		// One byte maps to one pixel at zoom 1.0: 2048 bytes at zoom 0.25 give 512 px.
		return (int) (byteLength * zoom.getZoom());
	}

	public int toPanelHeight() {
		// panelHeight wins when positive; at its default of 0 the height follows the canvas client
		// area.
		if(panelHeight > 0) return panelHeight;

		return getClientArea().height;
	}

	/**
	 * Resizes inPanel, the marker and the wave stack to the zoomed width and panel height, then
	 * refits the layers and the scroll bar before the root is laid out again.
	 */
	public void resize() {
		int waveFormSize = getWaveFormSize();
		inPanel.setSize(waveFormSize, toPanelHeight());
		locationFigure.setSize(locationFigure.getSize().width, toPanelHeight());
		resisableFigure.setSize(waveFormSize, toPanelHeight());
		flowFigure.setScale(zoom.getZoom(), 1.0);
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
	 * Vertical marker for the current position; it sits in inPanel and is moved explicitly rather
	 * than scaled with the stack.
	 */
	public class LocationFigure extends DoubleScalableFigure
	{
		int markSize = 2;
		int value = 128;

		/**
		 * つまみの上下幅。
		 * 上下についていますが広がりません。
		 */
		int height = 256;
		public LocationFigure() {
			super(1, 1);
			// Width 1 + 2 * markSize gives 5 px, wide enough to center a 1 px line with markSize
			// pixels on each side.
			setSize(1 + markSize * 2, toPanelHeight());
			setForegroundColor(ColorConstants.gray);
			setBackgroundColor(ColorConstants.gray);
		}

		/**
		 * Stores the new horizontal factor and re-places the marker from the millisecond value, so
		 * it stays on the same time after a zoom.
		 */
		public void setScale(double w, double h) {
			wzoom = w;
			setCurrentRealValue(current);
		}



		public int getCurrent() {
			return getLocation().x + markSize;
		}

		/**
		 * The listener receives the current field, so callers set current before calling move. The
		 * figure is shifted left by markSize so its drawn line falls on location, and the byte at
		 * that x is stored through setValue.
		 */
		public void move(int location) {
			if(waveFormListener != null)
			waveFormListener.changeCurrent((int) (current * 1000L / baseMemoryPixel));
			setLocation(new Point(location - markSize, 0));
			setValue(getXByte(location));
		}

		/**
		 * Draws the single line markSize pixels into the figure, from the top of the client area
		 * down.
		 */
		public void paintFigure(Graphics g) {
			g.drawLine(markSize + getClientArea().x, getClientArea().y
					, markSize + getClientArea().x, getClientArea().height);
		}

		/**
		 * Offsets the byte by half the height: a byte of -20 gives 128 - 20 = 108.
		 */
		public void setValue(int v) {
			value = height / 2 + v;
		}
	}


	/**
	 * Moving the bar moves inPanel to the chosen offset through scrollToX.
	 */
	public class ScrollHorizontalMove implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			scrollToX(getHorizontalBar().getSelection());
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	/**
	 * Clamps to the scroll range and moves inPanel left by that amount: with maximum 2000 and
	 * thumb 500 a request of 1800 becomes 1500 and inPanel goes to (-1500, 0).
	 */
	public void scrollToX(int tx) {
		int x = Math.max(tx, 0);
		x = Math.min(x, getHorizontalBar().getMaximum()
				- getHorizontalBar().getThumb() );
		getHorizontalBar().setSelection(x);
		log.info("scrollToX:" + x + ",size" + getHorizontalBar().getMaximum()
				+ ",thumb=" + getHorizontalBar().getThumb());

		inPanel.setLocation(new Point(-x,
				0));
		log.trace("location:" + locationFigure.getClientArea());
		log.info("bound:" + inPanel.getBounds());
	}

	/**
	 * 自動的にスクロール。
	 * @param duration スクロール量。（インクリメントの量。）
	 */
	public void autoScroll(int duration) {
		log.info("autoScroll:" + duration);

		// The step grows with the zoom: with increment 100 it is 100 below zoom 1.0, 200 at 1.0
		// and 100 * 2 * 2 = 400 at zoom 2, and it is then multiplied by duration.
		int v = getHorizontalBar().getIncrement();
		if(zoom.getZoom() == 1.0) {
			v = 2 * v;
		}
		else if (zoom.getZoom() > 1.0) {
			v = (int) (v * (2 * zoom.getZoom()));
		}

		System.out.println(zoom.getZoom() + "," + v);
		scrollToX(getHorizontalBar().getSelection() + v * duration);
	}

	/**
	 * Run on the UI thread by Drugging; it scrolls, extends the drag end and refreshes the
	 * selection and marker.
	 */
	public class CallScroll implements Runnable {
		int duration;

		public CallScroll(int duration) {
			this.duration = duration;
		}

		public void run() {
			autoScroll(duration);
			// The drag end moves by duration times the bar increment (100 px per tick for duration
			// 1), independent of the zoomed scroll step; clamping at 0 keeps it off the left edge.
			mouseUp += duration * getHorizontalBar().getIncrement();
			mouseUp = Math.max(0, mouseUp);
			updateSelect();
			setCurrentMouseValue(mouseUp);
		}

	}

	/**
	 * Scroll loop for an edge drag, run on its own thread; stopped lets a later drag end it, and
	 * pressed ends it on release.
	 */
	public class Drugging implements Runnable {
		/**
		 * 中断用。
		 */
		private boolean stopped;
		private int duration;

		public Drugging(int duration) {
			this.duration = duration;
		}

		public void setStopped(boolean bool) {
			this.stopped = bool;
		}

		public void run() {
			// Each pass hands one CallScroll to the UI thread with syncExec and waits 30 ms, so
			// scrolling repeats about every 30 ms while the button stays down.
			while( pressed && !stopped) {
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

	/**
	 * Powers of two from 1/128 up to 4.
	 */
	public double[] zoomValues = new double[] {0.0078125, 0.015625, 0.03125,
			0.0625, 0.125, 0.25, 0.5, 1, 2, 4 };

	/**
	 * Index 5 selects 0.25 at start.
	 */
	public int zoomDefaultSelection = 5;
	/**
	 * キャンセル用。
	 */
	private Canceller canceller;
	/**
	 * ドラッグ用。
	 */
	private Drugging drugging;

	public class CanvasMouseMotion implements MouseMoveListener
	{

		public void mouseMove(MouseEvent e) {
			int maxwidth = resisableFigure.getBounds().x + resisableFigure.getBounds().width;
			// Moves inside the wave area are left to the figure listener; this handler acts only
			// left of the canvas edge or past the waveform end.
			if(e.x < maxwidth && e.x > 0) return;

			// The state mask must equal BUTTON1 exactly, so a drag with any modifier key held is
			// ignored.
			if(e.stateMask == SWT.BUTTON1) {
				log.info("canvas-mosue-dragged");
				// Stops the running scroll thread before a new one may start, so at most one loop
				// keeps going after each event.
				if(drugging != null)
					drugging.setStopped(true);

				mouseUp = e.x;
				log.info("mosue-up:" + mouseUp);
				if(mode == NORMAL) {

					setCurrentMouseValue(e.x);
				}
				updateSelect();

				if(!getHorizontalBar().isEnabled()) return;

				// A new loop starts only when the drag heads toward the edge it is near: rightward
				// within autoScrollMargin of the right side, or leftward within it of the left
				// side.
				if(mouseUp > mouseDown
						&& e.x > getClientArea().width - autoScrollMargin
						) {
					drugging = new Drugging(1);
					Thread s = new Thread(drugging);
					s.start();
				}
				else if (mouseUp < mouseDown
						&& e.x < autoScrollMargin
						) {
					drugging = new Drugging(-1);
					Thread s = new Thread(drugging);
					s.start();
				}
			}
		}
	}

	public class FigureMouseMotion implements MouseMotionListener
	{

		/**
		 * Same drag handling as CanvasMouseMotion, for drags over the foreground layer.
		 */
		public void mouseDragged(org.eclipse.draw2d.MouseEvent e) {
			log.trace("figure-mouse-dragged");
			if(drugging != null)
				drugging.setStopped(true);


			// Without a preceding button-1 press from FigureMouse there is no anchor in mouseDown,
			// so the drag is dropped.
			if(!pressed) {
				log.info("maybe wrong select");
				return;
			}

			mouseUp = e.x;
			if(mode == NORMAL) {
				setCurrentMouseValue(e.x);
			}
			updateSelect();
			if(!getHorizontalBar().isEnabled()) return;

			if(mouseUp > mouseDown
					&& e.x > getClientArea().width - autoScrollMargin
					) {
				drugging = new Drugging(1);
				Thread s = new Thread(drugging);
				s.start();
			}
			else if (mouseUp < mouseDown
					&& e.x < autoScrollMargin
					) {
				drugging = new Drugging(-1);
				Thread s = new Thread(drugging);
				s.start();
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
	 * 範囲選択された時通知を受けます。
	 *
	 */
	public interface TimeSelectionListener
	{
		/**
		 * @param timeSelection
		 * @see TimeSelection
		 */
		void timeSelectionChanged(TimeSelection timeSelection);
	}


	boolean pressed;
	int mouseDown;
	int mouseUp;


	/**
	 * Orders the anchors and selects only when they are at least 2 px apart: down 100, up 101
	 * clears the selection, while up 102 selects 100 to 102.
	 */
	public void updateSelect() {
		int lower = mouseUp;
		int upper = mouseDown;
		if(mouseUp > mouseDown) {
			lower = mouseDown;
			upper = mouseUp;
		}
		if(upper > lower + 1) {
			select(lower, upper);
		}
		else
			unselect();
	}

	/**
	 * Listeners get a 0-to-0 TimeSelection to signal that nothing is selected.
	 */
	private void unselect() {
		selectionFigure.setVisible(false);
		if(timeSelectionListener != null)
			timeSelectionListener.timeSelectionChanged(new TimeSelection(0, 0));


	}

	private void select(int start, int end) {
		setSelectMouseValue(start, end);
		log.trace("select:" + selectionFigure.getClientArea());
	}

	/**
	 * 時間選択範囲を現すクラス。
	 *
	 */
	public static class TimeSelection
	{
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
			this.start = start;
			this.end = end;
		}

		/**
		 * Two selections are equal when start and end match.
		 */
		public boolean equals(Object object) {
			if(object instanceof TimeSelection) {
				TimeSelection ts = (TimeSelection)object;
				if(ts.getStart() == getStart() && ts.getEnd() == getEnd())
					return true;
				else
					return false;
			} else {
				return false;
			}
		}
	}

	/**
	 * 時間選択状態を取得する。
	 * @return 時間選択状態。選択されていない場合はnull。
	 */
	public TimeSelection getSelection() {
		// Returns a new object each call built from the stored milliseconds, not from the figure
		// bounds.
		if(selectionFigure.isVisible()) {
			log.info("selectionFigure:" + selectionFigure.getClientArea());
			return new TimeSelection(selectionStart, selectionEnd);
		}

		return null;
	}

	private TimeSelectionListener timeSelectionListener;

	public class SelectionFigure extends AlphaLayerFigure
	{
		public SelectionFigure(Color color, int alpha) {
			super(color, alpha);
		}

		/**
		 * After a zoom the overlay is rebuilt from the stored milliseconds, so it keeps covering
		 * the same time range.
		 */
		public void setScale(double w, double h) {
			if(selectionFigure.isVisible())
				setSelectRealValue(selectionStart, selectionEnd);
		}

	}

	public class SelectionRectangleFigure extends AlphaLayerFigure
	{
		public SelectionRectangleFigure(Color color, int alpha) {
			super(color, alpha);
		}

		public void setScale(double w, double h) {
			if(selectionFigure.isVisible())
				setRectangleRealValue(selectRectangle);
		}

	}
	/**
	 * Paints nothing; used as a transparent container and event layer.
	 */
	public static class EmptyFigure extends Figure
	{
		public void paintFigure(Graphics g) {
		}
	}

	/**
	 * wave-labelをも描くMemoryFigure。
	 *
	 */
	public class MemoryFigure extends Figure
	{
		private SimpleGraphMemoryPainterDraw2D painter =
			new SimpleGraphMemoryPainterDraw2D();

		{
			// Runs in the instance initializer, before the constructor body, so the painter is
			// configured before any paint.
			painter.setVerticalGraph(false);
			painter.setGraphPlus(true);
			painter.setGridPlus(true);
			painter.setLabelProvider(new LabelProvider());
			painter.setLineColor(ColorConstants.darkGray);
	}
		public MemoryFigure() {

		}

		public void paintFigure(Graphics g) {
			log.trace("memoryfigure:" + g.getClip(getClientArea()));

			// Uses the width of flowFigure, so the graph spans the whole waveform.
			painter.draw(g, getClientArea().x, getClientArea().y
					, flowFigure.getSize().width);
		}
		public SimpleGraphMemoryPainterDraw2D getPainter() {
			return painter;
		}
		public void setPainter(SimpleGraphMemoryPainterDraw2D painter) {
			this.painter = painter;
		}
	}

	/**
	 * Stores both ends as clamped milliseconds, places the overlay at the raw canvas x and
	 * notifies the listener.
	 */
	public void setSelectMouseValue(int start, int end) {
		selectionStart = canvasToRealValue(start);
		selectionEnd = canvasToRealValue(end);

		selectionFigure.setLocation(new Point(start, 0));
		selectionFigure.setSize(end - start, toPanelHeight());
		selectionFigure.setVisible(true);

		if(timeSelectionListener != null)
			timeSelectionListener.timeSelectionChanged(new TimeSelection(
					selectionStart, selectionEnd));

	}

	/**
	 * Unlike setSelectMouseValue this does not notify timeSelectionListener, so selectAll and
	 * rescaling stay silent.
	 */
	public void setSelectRealValue(long start, long end) {
		selectionStart = start;
		selectionEnd = end;
		int ms = realToCanvasValue(start);
		int me = realToCanvasValue(end);

		selectionFigure.setLocation(new Point(ms, 0));
		selectionFigure.setSize(me - ms, toPanelHeight());
		selectionFigure.setVisible(true);

	}


	/**
	 * 矩形選択
	 */
	private Rectangle selectRectangle;
	/**
	 * Returns the rectangle overlay's bounds in canvas terms once a rectangle has been set,
	 * otherwise null.
	 */
	public Rectangle setRectangleRealValue() {
		if(selectRectangle != null)
			return selectionRectangleFigure.getBounds();
		else
			return null;
	}

	/**
	 * Only x and width are turned from milliseconds into canvas x; y and height are used
	 * unchanged. Null hides the overlay but keeps the stored rectangle.
	 */
	public void setRectangleRealValue(Rectangle rectangle) {
		if(rectangle != null) {
			selectRectangle = rectangle;
			int dx = realToCanvasValue(rectangle.x);
			int dwidth = realToCanvasValue(rectangle.x + rectangle.width);

			selectionRectangleFigure.setLocation(new Point(dx, rectangle.y));

			selectionRectangleFigure.setSize(dwidth - dx, rectangle.height);

			selectionRectangleFigure.setVisible(true);
		} else {
			selectionRectangleFigure.setVisible(false);

		}
	}

	public void setCurrentRealValue(long value) {
		if(log.isTraceEnabled()) {
			log.trace("value:" + value);
			log.trace("zoom:" + zoom.getZoom());
			log.trace("bound:" + inPanel.getBounds().x);
			log.trace("location:" + ((int)(value * zoom.getZoom()) + inPanel.getBounds().x));
		}

		current = value;
		locationFigure.move(realToCanvasValue(value));

	}

	/**
	 * current is clamped to 0 through maxAudioTime, while the marker is placed at the given canvas
	 * x unchanged.
	 */
	public void setCurrentMouseValue(int value) {
		current = canvasToRealValue(value);
		locationFigure.move(value);
		log.info("current-time:" + current);
		log.trace("location:" + locationFigure.getClientArea());
	}

	/**
	 * 実時間値を表示位置に変換。
	 * @param value
	 */
	public int realToCanvasValue(long value) {
		// With splitframe 0.01 one unit at zoom 1.0 is 10 ms: 20000 ms at zoom 0.25 give 20000 *
		// 0.25 / 10 = 500, plus inPanel.x.
		int x = (int) (value * zoom.getZoom() / (1000.0 * splitframe)) + inPanel.getBounds().x;
		log.info("value=" + value + ",x=" + x);
		return x;
	}

	/**
	 * 実時間値に変換。
	 * @param value
	 */
	public long canvasToRealValue(int value) {
		// Inverse of realToCanvasValue. Canvas 300 with inPanel at -200 and zoom 0.25 gives 500 /
		// 0.25 * 10 = 20000 ms. The result is clamped to 0..maxAudioTime, and maxAudioTime is set
		// by loadWave(File) and loadEmpty, so before either every result is 0.
		long ms = (int) ((value - inPanel.getBounds().x) /  zoom.getZoom() * (1000.0 * splitframe));
		if(ms < 0) ms = 0;
		if(ms > maxAudioTime) ms = maxAudioTime;
		return ms;
	}

	public class LabelProvider implements GraphLabelProvider
	{
		/**
		 * 表示桁数。
		 */
		private int digit = 6;
		/**
		 * Turns a graph index into a time label: if getPerMain returned 100, index 3 at zoom 0.5
		 * would give 3 / 0.5 * 100 * 0.01 = 6.0.
		 */
		public String getLabel(SimpleGraphMemoryPainterDraw2D painter, int index) {
			double ms = (index / zoom.getZoom()) * memoryFigure.getPainter().getPerMain()
					* splitframe;
			// 桁数制限。

			BigDecimal bd = new BigDecimal(ms);
			// Rounds half up to digit places so labels do not show long binary fractions.
			double v = bd.setScale(digit, BigDecimal.ROUND_HALF_UP).doubleValue();

			return new Double(v).toString();
		}

	}

	public class FigureMouse implements MouseListener
	{

		/**
		 * A press sets the anchor and marker and arms dragging; other buttons are ignored.
		 */
		public void mousePressed(org.eclipse.draw2d.MouseEvent me) {
			if(me.button != 1) return;

			log.trace("figure-mouse-press");
			setCurrentMouseValue(me.x);
			mouseDown = me.x;
			pressed = true;
		}

		/**
		 * The release fixes the selection end; clearing pressed also ends any running Drugging
		 * loop.
		 */
		public void mouseReleased(org.eclipse.draw2d.MouseEvent me) {
			if(me.button != 1) return;
			log.trace("figure-mouse-release");
			if(pressed) {
				mouseUp = me.x;
				updateSelect();
			}
			pressed = false;
		}

		public void mouseDoubleClicked(org.eclipse.draw2d.MouseEvent me) {

		}

	}

	public class CanvasMouse implements org.eclipse.swt.events.MouseListener
	{

		/**
		 * The double-click x is turned into clamped milliseconds before it is forwarded.
		 */
		public void mouseDoubleClick(MouseEvent e) {
			long ms = canvasToRealValue(e.x);
			if(mouseDoubleClickListener != null) {
				mouseDoubleClickListener.mouseDoubleClicked(ms);
			}
		}

		public void mouseDown(MouseEvent e) {
			log.trace("canvas-mouse-release");

			// A press right of the waveform end is pulled back to that end, so the marker and
			// anchor never lie past it.
			int maxwidth = resisableFigure.getBounds().x + resisableFigure.getBounds().width;
			if(e.x > maxwidth) {
				setCurrentMouseValue(maxwidth);
				mouseDown = maxwidth;
				pressed = true;
			}

		}

		public void mouseUp(MouseEvent e) {
			log.trace("canvas-mouse-release");
			// Clears pressed for presses started anywhere, ending a scroll loop.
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

	/**
	 * Changes the milliseconds per byte for later conversions; nothing is rescaled or resized
	 * here.
	 */
	public void setSplitFrame(double splitframe) {
		this.splitframe = splitframe;
	}

	public int getBaseMemoryPixel() {
		return baseMemoryPixel;
	}

	public void setBaseMemoryPixel(int baseMemoryPixel) {
		this.baseMemoryPixel = baseMemoryPixel;
	}


	public Canceller getCanceller() {
		return canceller;
	}

	/**
	 * キャンバスをダブルクリックした時。
	 */
	public interface MouseDoubleClickListener
	{
		void mouseDoubleClicked(long time);
	}

	private MouseDoubleClickListener mouseDoubleClickListener;

	/**
	 * @see MouseDoubleClickListener
	 */
	public MouseDoubleClickListener getMouseDoubleClickListener() {
		return mouseDoubleClickListener;
	}

	public void setMouseDoubleClickListener(
			MouseDoubleClickListener mouseDoubleClickListener) {
		this.mouseDoubleClickListener = mouseDoubleClickListener;
	}

	public TimeSelectionListener getTimeSelectionListener() {
		return timeSelectionListener;
	}

	public void setTimeSelectionListener(TimeSelectionListener timeSelectionListener) {
		this.timeSelectionListener = timeSelectionListener;
	}

	/**
	 * Covers 0 to maxAudioTime without notifying timeSelectionListener.
	 */
	public void selectAll() {
		setSelectRealValue(0, maxAudioTime);

	}

	private Menu popUpMenu;

	public Menu getPopUpMenu() {
		return popUpMenu;
	}


	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * loadWave(File) sets it from the file format; the stream and empty loads leave it unchanged.
	 */
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}


}
