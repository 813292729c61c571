/*
 * Shows a WAV file as a zoomable waveform with spectrogram, pitch, formant and subtitle layers
 * drawn on one canvas, and lets the user build and edit SRT subtitles over time selections.
 * openFile clears the views and loads the waveform and any matching .srt on the UI thread. It then
 * starts BackgroundOpen, which runs an external pitch tool, splits the audio into one-minute
 * chunks, renders spectrogram images and parses formants, handing each result back through
 * Display.syncExec runnables. The canvas selection listener picks one of three control modes
 * (range, point, subtitle), with lastSubtitle as the shared selected subtitle. Every edit goes
 * through setSubtitleModified, which also rewrites an autobackup file.
 */
package jp.quadevex.akjrcp.audiotools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.audio.AudioProgressListener;
import jp.quadevex.akjrcp.audiotools.spectrogram.SpectrogramListFigure;
import jp.quadevex.akjrcp.ffmpeg.FFMpegCommandUtil;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUtils;
import com.galtazo.lib.standards.process.SimpleCommandExecuter;
import jp.quadevex.akjrcp.snack.ESPS;
import jp.quadevex.akjrcp.snack.Formant;
import jp.quadevex.akjrcp.snack.FormantExecuter;
import jp.quadevex.akjrcp.snack.FormantFigure;
import jp.quadevex.akjrcp.snack.PitchExecuter;
import jp.quadevex.akjrcp.snack.PitchViewFigure;
import jp.quadevex.akjrcp.snack.SmallFormant;
import jp.quadevex.akjrcp.snack.SpectrogramExecuter;
import jp.quadevex.akjrcp.snack.SpectrogramListener;
import jp.quadevex.akjrcp.subtitle.StandardSubObject;
import jp.quadevex.akjrcp.subtitle.SubUtils;
import jp.quadevex.akjrcp.subtitle.srt.SRTList;
import jp.quadevex.akjrcp.subtitle.srt.SRTParser;
import jp.quadevex.akjrcp.commons.ui.widget.LayoutBuilder;
import jp.quadevex.akjrcp.ui.ProgressMonitor;
import jp.quadevex.akjrcp.commons.ui.widget.WidgetBuilder;
import com.galtazo.lib.swt.images.cashe.FileImageCache;
import jp.quadevex.akjrcp.ui.draw2d.SubtitleListFigure;
import jp.quadevex.akjrcp.ui.draw2d.WaveFormFigureCanvas;
import com.galtazo.lib.swt.util.ClipboardUtil;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.commons.util.JapaneseUtils;
import jp.quadevex.akjrcp.util.ProgressMonitorUtils;
import jp.quadevex.akjrcp.util.StatusBarUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.fensafen.xucker.commons.audio.WaveUtils;

/**
 * Eclipse view part. createPartControl stores the instance in the static self field, so other code
 * can reach the single open view. Most fields are plain UI handles that are filled in by
 * createPartControl and used afterwards.
 */
public class WaveFormViewer extends ViewPart {
	/* カテゴリ記述用ロガー */
	public static Log log = LogFactory.getLog(WaveFormViewer.class);
	/**
	 * View id, taken from the fully qualified class name.
	 */
	public static final String ID = WaveFormViewer.class.getName();

	/**
	 * Main canvas. The subtitle, pitch, spectrogram and formant figures are added to its inner
	 * figure, and the pitch memory figure to its foreground figure, so they all scroll and zoom
	 * with the waveform.
	 */
	public WaveFormFigureCanvas waveInfoCanvas;

	// 既定ズーム(1/m)
	// 100/1.0の場合に1ピクセルが何秒を表すか
	private double splitFrame = 1.0 / 1000;
	private FormantFigure formantFigure;
	private WaveFormFigureCanvasAudioPlayer waveFormFigureCanvasAudioPlayer;
	// ファイル読み込み中true
	private boolean opening;

	/**
	 * Subtitle currently being edited. When it is non-null the expand, shrink and move actions,
	 * the key pad and the Delete key act on this object rather than on the bare canvas selection;
	 * range selection, split, mix, normalize and delete set it back to null.
	 */
	public StandardSubObject lastSubtitle;

	/**
	 * Wall-clock time of the last double click that hit a subtitle; the selection listener
	 * compares it with the current time to decide whether a following empty selection means
	 * "select this subtitle".
	 */
	private long lastSelectSubTime;

	private StatusLineContributionItem fileInfo;

	/** 字幕を変更したか */
	private boolean subtitleModified = false;

	/** This view's singleton instance */
	public static WaveFormViewer self;

	private Button decrese_leftButton;

	private Button decrese_rightButton;

	private Button move_leftButton;

	private Button move_rightButton;

	/**
	 * Popup menu items indexed by their localized label; the three selectionChanged* methods
	 * enable and disable items through it.
	 */
	MenuControler popUpMenuControler;

	/**
	 * Zoom up.
	 */
	public void zoomUp() {
		waveInfoCanvas.zoomUp();
		syncZoom();
	}

	/**
	 * Zoom down.
	 */
	public void zoomDown() {
		waveInfoCanvas.zoomDown();
		syncZoom();
	}

	/**
	 * Pushes the canvas zoom to every layer, so that subtitles, pitch, spectrogram and formants
	 * stay aligned with the waveform after zoomUp or zoomDown.
	 */
	public void syncZoom() {
		zoomLabel.setText("x " + waveInfoCanvas.getZoom());
		srtFigure.setScale(waveInfoCanvas.getZoom(), 1.0);
		pitchViewFigure.setScale(waveInfoCanvas.getZoom(), 1.0);

		// Spectrogram images use imageWidth * howManyImagesMakePer1sec pixels per second of audio,
		// so their scale has to be converted to the canvas scale. With 80 and 2 this is 160 px per
		// second, so pixelSecond = 1/160 = 0.00625 s. Dividing by splitFrame (0.001 s) gives
		// baseZoom = 6.25, and the spectrogram zoom becomes 6.25 times the canvas zoom.
		int totalsizelof1sec = imageWidth * howManyImagesMakePer1sec;
		double pixelSecond = 1.0 / totalsizelof1sec;
		// 通常ズーム時に何*pixelSecondを表すか？
		double baseZoom = pixelSecond / splitFrame;

		spectrogramListFigure.setZoom(baseZoom * waveInfoCanvas.getZoom(), 1.0);
		// The formant figure takes the spectrogram's resulting horizontal zoom, so formant points
		// line up with the spectrogram images.
		formantFigure.setWzoom(spectrogramListFigure.getWzoom());
		// 再描画
		waveInfoCanvas.redraw();
	}

	/**
	 * Merges every subtitle inside the canvas selection into one subtitle. The merged subtitle
	 * runs from the earliest start to the latest end, and its text is the concatenation of the
	 * texts in sorted order. When no subtitle lies in the selection, the loop does nothing and a
	 * subtitle with empty text and times 0 to 0 is still added.
	 */
	protected void subtitleMix() {
		WaveFormFigureCanvas.TimeSelection select = waveInfoCanvas
				.getSelection();
		StandardSubObject[] subs = srtFigure
				.containSubtitles(select);
		// Sorting with the natural order of StandardSubObject fixes the order in which the texts
		// are joined.
		Arrays.sort(subs);
		long min=0, max=0; 
		String text = "";
		for (int i = 0; i < subs.length; i++) {
			if(i==0){
				min=subs[i].getStartTime();
				max=subs[i].getEndTime();
			}else{
				min=Math.min(min,subs[i].getStartTime());
				max=Math.max(max,subs[i].getEndTime());
			}
			text+=subs[i].getText();
			// Removing while looping is allowed here because the loop walks the separate array
			// that containSubtitles returned, not the figure's list.
			srtFigure.getStandardSubObjectList().remove(subs[i]);
		}
		StandardSubObject mixed = new StandardSubObject();
		mixed.setText(text);
		mixed.setStartTime(min);
		mixed.setEndTime(max);
		// rerect has to run after the list changes so the figure lays out the rectangle of the new
		// subtitle; the old ones are already gone from the list.
		srtFigure.getStandardSubObjectList().add(mixed);
		srtFigure.rerect();
		// The removed subtitles may include lastSubtitle, so the reference is dropped to keep
		// later edits from touching an object that is no longer in the list.
		lastSubtitle=null;
		srtFigure.repaint();
		setSubtitleModified(true);
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 * @param parent
	 */
	public void createPartControl(Composite parent) {
		// The static reference is set first, so anything reaching the view through self during the
		// build already sees this instance.
		self = this;
		// set layout
		parent.setLayout(new GridLayout());
		Composite panels = new Composite(parent, SWT.NONE);
		{
			panels.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			panels.setLayout(new GridLayout(6, false));
			{
				Group controlPanel = new Group(panels, SWT.NONE);
				controlPanel.setText(Messages.getString("waveformview.control"));
				controlPanel.setLayout(new GridLayout());
				{
					openWavButton = new Button(controlPanel, SWT.NONE);
					openWavButton.setText(Messages
							.getString("waveformview.open"));
					openWavButton.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							// The same button opens a file or, while opening is true (openFile
							// sets it and FinishedOpenedFile clears it), cancels the background
							// load; openFile also switches its text to the cancel label.
							if(opening){
								cancelOpenFile();
							}else{
								openFile();
							}
							setFocus();
						}
					});
				}
				{
					Button zoomUp = new Button(controlPanel, SWT.NONE);
					zoomUp
							.setText(Messages.getString("waveformview.zoomUp"));
					zoomUp.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							// zoom up wave.
							zoomUp();
							setFocus();
						}
					});
				}
				{
					zoomLabel = new Label(controlPanel, SWT.NONE);
					GridData labelData = new GridData();
					labelData.widthHint = 65;
					zoomLabel.setLayoutData(labelData);
				}
				{
					Button zoomDown = new Button(controlPanel, SWT.NONE);
					zoomDown.setText(Messages
							.getString("waveformview.zoomDown"));
					zoomDown.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							// zoom down wave.
							zoomDown();
							setFocus();
						}
					});
				}
			}
			{
				Group playerPanel = new Group(panels, SWT.NONE);
				playerPanel.setText(Messages.getString("waveformview.player"));
				playerPanel.setLayout(new GridLayout(1, false));
				{
					Button playAudio = new Button(playerPanel, SWT.NONE);
					playAudio.setText(Messages.getString("waveformview.play"));
					playAudio
							.setToolTipText(Messages.getString("waveformview.play_tooltip"));
					playAudio.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							waveFormFigureCanvasAudioPlayer.play();
							setFocus();
						}
					});
				}
				{
					Button stopAudio = new Button(playerPanel, SWT.NONE);
					stopAudio.setText(Messages.getString("waveformview.stop"));
					stopAudio.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							waveFormFigureCanvasAudioPlayer.stop();
							setFocus();
						}
					});
				}
			}

			{
				Group showPanel = new Group(panels, SWT.NONE);
				showPanel.setText(Messages.getString("waveformview.show"));
				showPanel.setLayout(new GridLayout(2, false));
				{
					// Each show toggle starts selected, because every layer figure starts visible;
					// each toggle only flips setVisible on its own figure.
					Button visibleWave = new Button(showPanel, SWT.TOGGLE);
					visibleWave.setText(Messages
							.getString("waveformview.wave"));
					visibleWave.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							waveInfoCanvas.getFlowFigure().setVisible(
									((Button) e.getSource()).getSelection());
							setFocus();
						}
					});
					visibleWave.setSelection(true);
				}
				{
					Button visibleSpectram = new Button(showPanel, SWT.TOGGLE);
					visibleSpectram.setText(Messages
							.getString("waveformview.spectram"));
					visibleSpectram.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							spectrogramListFigure.setVisible(((Button) e
									.getSource()).getSelection());
							setFocus();
						}
					});
					visibleSpectram.setSelection(true);
				}
				{
					Button visiblePitch = new Button(showPanel, SWT.TOGGLE);
					visiblePitch.setText(Messages
							.getString("waveformview.pitch"));
					visiblePitch.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							pitchViewFigure.setVisible(((Button) e.getSource())
									.getSelection());
							setFocus();
						}
					});
					visiblePitch.setSelection(true);
				}
				{
					Button visibleFormant = new Button(showPanel, SWT.TOGGLE);
					visibleFormant.setText(Messages
							.getString("waveformview.formant"));
					visibleFormant
							.addSelectionListener(new SelectionListener() {
								public void widgetDefaultSelected(
										SelectionEvent e) {
								}

								public void widgetSelected(SelectionEvent e) {
									formantFigure
											.setVisible(((Button) e.getSource())
													.getSelection());
									setFocus();
								}
							});
					visibleFormant.setSelection(true);
				}
				{
					Button visibleSrt = new Button(showPanel, SWT.TOGGLE);
					visibleSrt
							.setText(Messages.getString("waveformview.srt"));
					visibleSrt.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							srtFigure.setVisible(((Button) e.getSource())
									.getSelection());
							setFocus();
						}
					});
					visibleSrt.setSelection(true);
				}
			}
			{
				srtPanel = new Group(panels, SWT.NONE);
				srtPanel.setText(Messages.getString("waveformview.srt"));
				srtPanel.setLayout(new GridLayout(4, false));
				{
					Composite srtActions = new Composite(srtPanel, SWT.NONE);
					srtActions.setLayout(new GridLayout());
					newSrtButton = new Button(srtActions, SWT.NONE);
					// New, edit and delete start disabled; the selectionChanged* methods enable
					// them once there is a range selection or a selected subtitle.
					newSrtButton.setEnabled(false);
					newSrtButton
							.setText(Messages.getString("waveformview.new"));
					newSrtButton.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							// 字幕作成
							subtitleNewSelection(srtText.getText());
							setFocus();
						}
					});
					editSrtButton = new Button(srtActions, SWT.NONE);
					editSrtButton
					.setEnabled(false);
					editSrtButton
							.setText(Messages.getString("waveformview.edit"));
					editSrtButton.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							// 現在の字幕に変更を適用
							subtitleTextUpdate();
							setFocus();
						}
					});
					deleteSrtButton = new Button(srtActions, SWT.NONE);
					deleteSrtButton
							.setEnabled(false);
					deleteSrtButton.setText(Messages
							.getString("waveformview.delete"));
					deleteSrtButton
							.addSelectionListener(new SelectionListener() {
								public void widgetDefaultSelected(
										SelectionEvent e) {
								}

								public void widgetSelected(SelectionEvent e) {
									//字幕削除
									subtitleDelete();
									setFocus();
								}
							});
				}
				{
					// Multi-line text box holding the subtitle text. The new button and Ctrl with
					// key code 100 create a subtitle from it, the edit button writes it into
					// lastSubtitle, and selecting a subtitle fills it.
					srtText = new Text(srtPanel, SWT.MULTI | SWT.V_SCROLL
							| SWT.H_SCROLL);
					srtText.setLayoutData(new GridData(GridData.FILL_BOTH));
				}
				{
					Composite srtActions2 = new Composite(srtPanel, SWT.NONE);
					srtActions2.setLayout(new GridLayout());
					Button loadSRT = new Button(srtActions2, SWT.NONE);
					loadSRT.setText(Messages.getString("waveformview.load"));
					loadSRT.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							//srt読み込み
							loadSRT();
							setFocus();
						}
					});
					saveSrt = new Button(srtActions2, SWT.NONE);
					saveSrt.setText(Messages.getString("waveformview.save"));
					saveSrt.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							//srt保存
							saveSRT();
							setFocus();
						}
					});
					// Save stays disabled until setSubtitleModified(true) enables it.
					saveSrt.setEnabled(false);
					Button saveAsSrt = new Button(srtActions2, SWT.NONE);
					saveAsSrt.setText(Messages
							.getString("waveformview.save_as"));
					saveAsSrt.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						public void widgetSelected(SelectionEvent e) {
							saveAsSRT();
							setFocus();
						}
					});
				}
				{
					Composite srtMoves = WidgetBuilder
							.createGridLayoutComposite(srtPanel, SWT.NONE, 3,
									false);
					WidgetBuilder.createLabel(srtMoves, Messages.getString("waveformview.action_expand"));
					expand_leftButton = WidgetBuilder.createButton(srtMoves,
							Messages.getString("waveformview.arrow_left"));
					expand_leftButton
							.setToolTipText(Messages.getString("waveformview.action_expand_tooltip_left"));
					expand_leftButton.addMouseListener(new MouseAdapter() {
						public void mouseUp(MouseEvent e) {
							// One click changes times by 1 ms; holding Shift multiplies the step
							// by 10. The sign of v chooses the edge: negative acts on the start,
							// positive on the end.
							int v = -1;
							if ((e.stateMask & SWT.SHIFT) > 0) {
								v *= 10;
							}
							selectionExpand(v);
							setFocus();
						}
					});
					expand_leftButton.setEnabled(false);
					expand_rightButton = WidgetBuilder.createButton(srtMoves,
							Messages.getString("waveformview.arrow_right"));
					expand_rightButton
							.setToolTipText(Messages.getString("waveformview.action_expand_tooltip_right"));
					expand_rightButton.addMouseListener(new MouseAdapter() {
						public void mouseUp(MouseEvent e) {
							int v = 1;
							if ((e.stateMask & SWT.SHIFT) > 0) {
								v *= 10;
							}
							selectionExpand(v);
							setFocus();
						}

					});
					expand_rightButton.setEnabled(false);
					WidgetBuilder.createLabel(srtMoves, Messages.getString("waveformview.action_decrese"));
					// The shrink buttons show arrows in the direction the edge moves.
					// selectionDecrese(-1) adds 1 to the start, moving it right, so the left-edge
					// button is labeled with the right arrow, and the right-edge one the other
					// way.
					decrese_leftButton = WidgetBuilder.createButton(srtMoves,
							Messages.getString("waveformview.arrow_right"));
					decrese_leftButton
							.setToolTipText(Messages.getString("waveformview.action_decrese_tooltip_left"));
					decrese_leftButton.addMouseListener(new MouseAdapter() {
						public void mouseUp(MouseEvent e) {
							int v = -1;
							if ((e.stateMask & SWT.SHIFT) > 0) {
								v *= 10;
							}
							selectionDecrese(v);
							setFocus();
						}
					});
					decrese_leftButton.setEnabled(false);
					decrese_rightButton = WidgetBuilder.createButton(srtMoves,
							Messages.getString("waveformview.arrow_left"));
					decrese_rightButton
							.setToolTipText(Messages.getString("waveformview.action_decrese_tooltip_right"));
					decrese_rightButton.addMouseListener(new MouseAdapter() {
						public void mouseUp(MouseEvent e) {
							int v = 1;
							if ((e.stateMask & SWT.SHIFT) > 0) {
								v *= 10;
							}
							selectionDecrese(v);
							setFocus();
						}

					});
					decrese_rightButton.setEnabled(false);
					WidgetBuilder.createLabel(srtMoves, Messages.getString("waveformview.action_move"));
					move_leftButton = WidgetBuilder.createButton(srtMoves,
							Messages.getString("waveformview.arrow_left"));
					move_leftButton
							.setToolTipText(Messages.getString("waveformview.action_move_tooltip_left"));
					move_leftButton.addMouseListener(new MouseAdapter() {
						public void mouseUp(MouseEvent e) {
							int v = -1;
							if ((e.stateMask & SWT.SHIFT) > 0) {
								v *= 10;
							}
							selectionMove(v);
							setFocus();
						}
					});
					move_leftButton.setEnabled(false);
					move_rightButton = WidgetBuilder.createButton(srtMoves,
							Messages.getString("waveformview.arrow_right"));
					move_rightButton
							.setToolTipText(Messages.getString("waveformview.action_move_tooltip_right"));

					move_rightButton.addMouseListener(new MouseAdapter() {
						public void mouseUp(MouseEvent e) {
							int v = 1;
							if ((e.stateMask & SWT.SHIFT) > 0) {
								v *= 10;
							}
							selectionMove(v);
							setFocus();
						}

					});
					move_rightButton.setEnabled(false);
				}
			}
		}
		Composite base = new Composite(parent, SWT.NONE);
		base.setLayoutData(new GridData(GridData.FILL_BOTH));
		base.setLayout(new FillLayout());
		// The canvas fills all the space below the control row; the layer figures are created
		// after it because they need its split frame and zoom.
		waveInfoCanvas = new WaveFormFigureCanvas(base);
		waveInfoCanvas.setSplitFrame(splitFrame);
		waveInfoCanvas.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
			}

			public void controlResized(ControlEvent e) {
				// On resize the canvas recomputes its layout and takes keyboard focus back, so the
				// key shortcuts keep working.
				waveInfoCanvas.resize();
				setFocus();
			}
		});
		/*
		 * デフォルトメインfigure準備
		 */
		// default zoom(scale) set.
		waveInfoCanvas.zoomUp();
		// zoomLabel already exists because the control panel was built above; the canvas zoom is
		// set first so the label and the figures start at the same default scale.
		zoomLabel.setText("x " + waveInfoCanvas.getZoom());
		List<StandardSubObject> list = new ArrayList<StandardSubObject>();
		// The subtitle figure gets the canvas split frame and zoom, so a subtitle time maps to the
		// same x position as the waveform. It starts with an empty list that openFile or loadSRT
		// replaces later.
		srtFigure = new SubtitleListFigure(getSite().getShell(), 100, 100,
				waveInfoCanvas.getSplitFrame());
		srtFigure.setScale(waveInfoCanvas.getZoom(), 1.0);
		srtFigure.setStandardSubObjectList(list);
		srtFigure.rerect();
		waveInfoCanvas.getInFigure().add(srtFigure);
		pitchViewFigure = new PitchViewFigure(0, 0, waveInfoCanvas
				.getSplitFrame());
		pitchViewFigure.setScale(waveInfoCanvas.getZoom(), 1.0);
		// The pitch figure gets the same frame step (pitchTime) that loadESPS later passes to the
		// pitch tool, so each ESPS value lands at the right time.
		pitchViewFigure.setEspsTime(pitchTime);
		waveInfoCanvas.getInFigure().add(pitchViewFigure);
		// ControlKeypad
		{
			// The key pad group is placed in the top control row next to the other groups, even
			// though it is created after the canvas.
			Group keyPadGroup = new Group(panels, SWT.NONE);
			GridLayout layout = LayoutBuilder.makeGridLayoutNoMargin(1, false);
			layout.horizontalSpacing = 0;
			layout.verticalSpacing = 0;
			keyPadGroup.setLayout(layout);
			createKeyPads(keyPadGroup);
		}
		// Image Cache
		imageCache = new FileImageCache();
		// The cache of spectrogram image files is handed to the spectrogram figure in
		// InitializeSpectramFigure and emptied by initializeViews when a new file opens.
		imageCache.setMaxSize(300);
		// Spectragram
		{
			spectrogramListFigure = new SpectrogramListFigure();
			// Inserting at index 0 makes the spectrogram the first child, so draw2d paints it
			// beneath the subtitle and pitch layers.
			waveInfoCanvas.getInFigure().add(spectrogramListFigure, 0);
		}
		// Formant Figure
		{
			// The formant layer is also added to the canvas inner figure; its horizontal scale
			// comes from the spectrogram zoom in syncZoom and setFormantData.
			formantFigure = new FormantFigure();
			WaveFormFigureCanvas.EmptyFigure em = new WaveFormFigureCanvas.EmptyFigure();
			em.setLayoutManager(new FlowLayout());
			em.add(formantFigure);
			
			waveInfoCanvas.getInFigure().add(formantFigure);
		}

		// foreground overred
		waveInfoCanvas.getForegroundFigure().setLayoutManager(
				new StackLayout());
		// memoryfigure
		{
			// The pitch memory figure sits on the canvas foreground, which has a StackLayout, so
			// it spans the whole canvas above the layers; parseWaveFormView later sets its maximum
			// pitch.
			pitchMemoryFigure = new PitchViewFigure.PitchMemoryFigure();
			waveInfoCanvas.getForegroundFigure().add(pitchMemoryFigure);
		}
		waveInfoCanvas
				.setMouseDoubleClickListener(new WaveFormFigureCanvas.MouseDoubleClickListener() {
					// A double click only records which subtitle lies under the clicked time and
					// when. The selection listener below turns this into an actual subtitle
					// selection.
					public void mouseDoubleClicked(long millisecond) {
						StandardSubObject srt = srtFigure
								.intersectItem(millisecond);
						if(srt!=null){
							lastSubtitle=srt;
							lastSelectSubTime=System.currentTimeMillis();
						}
					}
				});
		
		waveInfoCanvas
		.setTimeSelectionListener(new WaveFormFigureCanvas.TimeSelectionListener() {
			public void timeSelectionChanged(
					WaveFormFigureCanvas.TimeSelection selection) {
				// A selection from 0 to 0 means a plain click rather than a dragged range. If a
				// subtitle was double-clicked less than 110 ms earlier, the canvas selection is
				// set to that subtitle's span and subtitle mode is entered. Otherwise the stale
				// lastSubtitle is dropped and point mode is used. Example: double click at
				// 12:00.000 on a subtitle from 11800 to 12500 ms, then the empty selection event
				// 40 ms later selects 11800 to 12500.
				if(selection.getStart()==0 && selection.getEnd()==0){
					boolean selectSubtitle=false;
					if(lastSubtitle!=null){
						long time=System.currentTimeMillis()-lastSelectSubTime;
						if(time<110){
							waveInfoCanvas.setSelectRealValue(lastSubtitle.getStartTime(), lastSubtitle.getEndTime());
							selectSubtitle=true;
						}else{
							lastSubtitle=null;
						}
					}
					if(selectSubtitle){
						selectionChangedSubtitle();
					}else{
						selectionChangedNone();
					}
					
				}else{
					selectionChangedSelection();
				}
				// The status line is refreshed in every branch, after the mode has been chosen.
				selectionChanged();
			}
		});

		waveInfoCanvas.addKeyListener(new KeyActions());
		IViewSite viewSite = getViewSite();
		IActionBars actionBars = viewSite.getActionBars();
		IStatusLineManager manager = actionBars.getStatusLineManager();
		// Two status line entries: selectionInfo shows the selection length and bounds, and
		// fileInfo shows the name of the open audio file.
		selectionInfo = new StatusLineContributionItem("selectionInfo");
		manager.add(selectionInfo);
		fileInfo = new StatusLineContributionItem("fileInfo");
		manager.add(fileInfo);
		// ポップアップメニュー設定
		createPopupMenu();
		// 音声管理
		waveFormFigureCanvasAudioPlayer = new WaveFormFigureCanvasAudioPlayer(
				getSite().getShell(), waveInfoCanvas);
		// Drag and drop is registered on the whole view parent, so a file dropped anywhere in the
		// view opens it.
		new DropMonitor(parent);
	}
	/**
	 * ファイルドロップ機能設定
	 */
	public class DropMonitor extends DropTargetAdapter {

		/**
		 * Accepts only file-list transfers, as a copy or a move, on the given control; the adapter
		 * itself is the drop listener.
		 */
		public DropMonitor(Composite controler) {
			Transfer[] types = new Transfer[] { FileTransfer.getInstance() };
			int operations = DND.DROP_COPY | DND.DROP_MOVE;
			DropTarget target = new DropTarget(controler, operations);
			target.setTransfer(types);
			target.addDropListener(this);

		}
		public void dragEnter(DropTargetEvent event) {
		}
		public void dragOver(DropTargetEvent event) {
		}
		public void drop(DropTargetEvent event) {
			// Opens only the first entry that is an existing regular file with a .wav extension
			// (any letter case); all other dropped entries are ignored.
			String[] files = (String[]) event.data;
			for (int i = 0; i < files.length; i++) {
				File file = new File(files[i]);
				if (file.isFile() && file.getName().toLowerCase().endsWith(".wav")) {
					openFile(file);
					break;
				}
			}
		}
	}

	/**
	 * Builds two grids of kana buttons that share one InputKey listener: basic, voiced and
	 * semi-voiced syllables in 25 columns, and contracted syllables plus the long vowel mark in 19
	 * columns. Each button's text is one element returned by JapaneseUtils.splitSmallCharacter.
	 */
	private void createKeyPads(Composite parent) {
		InputKey inputKey = new InputKey();
		{
			// 五十音、濁音、半濁音グループ
			Composite group1 = new Composite(parent, SWT.NONE);
			{
				GridLayout layout = LayoutBuilder.makeGridLayoutNoMargin(25,
						false);
				layout.horizontalSpacing = 0;
				layout.verticalSpacing = 0;
				group1.setLayout(layout);
			}
			// Buttons whose text matches one of the startKeys entries get a red background, to
			// mark them among the keys.
			final Color startColor = ColorConstants.red;
			final String[] startKeys = JapaneseUtils
					.splitSmallCharacter("あかさたなはまやらわがざだばぱきゃぎゃしゃじゃちゃぢゃひゃびゃちゃじゃひゃびゃぴゃみゃりゃふぁにゃーぁ");
			for (int i = 0; i < startKeys.length; i++) {
			}
			String keys1 = "あいうえお"
					+ "かきくけこ" + "さしすせそ" + "たちつてと"
					+ "なにぬねの" + "はひふへほ" + "まみむめも" + "や ゆ よ"
					+ "らりるれろ" + "わ を ん" + "がぎぐげご" + "ざじずぜぞ" + "だちずでど"
					+ "ばびぶべぼ" + "ぱぴぷべぽ";
			String[] keys = JapaneseUtils.splitSmallCharacter(keys1);
			for (int i = 0; i < keys.length; i++) {
				// Each button's label is the text it inserts, because InputKey reads the clicked
				// button's text.
				final Button bt = new Button(group1, SWT.NONE);
				bt.setText(keys[i]);
				for (int j = 0; j < startKeys.length; j++) {
					if (startKeys[j].equals(keys[i])) {
						bt.setBackground(startColor);
					}
				}
				bt.addSelectionListener(inputKey);
			}
		}
		{
			// 拗音
			String key2 = "きゃきゅきょ"
					+ "ぎゃぎゅぎょ" + "しゃしゅしょ" + "じゃじゅじょ" + "ちゃちゅちょ" + "ぢゃぢゅぢょ"
					+ "にゃにゅにょ" + "ふぁふぃふゅ"
					+ "ひゃひゅひょ" + "びゃびゅびょ" + "ぴゃぴゅぴょ"
					+ "みゃみゅみょ" + "りゃりゅりょ" + "ー";
			Composite group2 = new Composite(parent, SWT.NONE);
			{
				GridLayout layout = LayoutBuilder.makeGridLayoutNoMargin(19,
						false);
				layout.horizontalSpacing = 0;
				layout.verticalSpacing = 0;
				group2.setLayout(layout);
			}
			String[] keys2 = JapaneseUtils.splitSmallCharacter(key2);
			for (int i = 0; i < keys2.length; i++) {
				Button bt = new Button(group2, SWT.NONE);
				bt.setText(keys2[i]);
				bt.addSelectionListener(inputKey);
				// The same highlight rule as the first grid, with the start list rebuilt for each
				// button of the second grid.
				final String[] startKeys = JapaneseUtils
						.splitSmallCharacter("あかさたなはまやらわがざだばぱきゃぎゃしゃじゃちゃぢゃひゃびゃちゃじゃひゃびゃぴゃみゃりゃふぁにゃーぁ");
				for (int j = 0; j < startKeys.length; j++) {
					if (startKeys[j].equals(keys2[i])) {
						bt.setBackground(ColorConstants.red);
					}
				}
			}
		}
	}

	/**
	 * Key pad handler: a kana button either replaces the text of the selected subtitle or creates
	 * a new subtitle over the current range.
	 */
	public class InputKey implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			String text = ((Button) e.getSource()).getText();
			// The key text replaces the whole subtitle text rather than being appended, and the
			// text box is updated to match.
			if (lastSubtitle != null) {
				lastSubtitle.setText(text);
				srtText.setText(text);
				setSubtitleModified(true);
				srtFigure.repaint();
			} else {
				if (waveInfoCanvas.getSelection() != null) {
					subtitleNewSelection(text);
					setSubtitleModified(true);
				}
			}
			setFocus();
		}
	}

	/**
	 * Keeps popup menu items by key so that they can be enabled later without holding a field for
	 * each item.
	 */
	public class MenuControler {
		private Map<String, MenuItem> itemMap = new HashMap<String, MenuItem>();

		public MenuItem createPushMenu(Menu parent, String label) {
			return createPushMenu(parent, label, label);
		}

		public MenuItem createPushMenu(Menu parent, String label, String key) {
			MenuItem item = WidgetBuilder.createPushMenu(parent, label);
			// The key defaults to the label, so callers enable items by passing the same Messages
			// string used to create them; a second item with the same key replaces the first one
			// in the map.
			itemMap.put(key, item);
			return item;
		}

		public MenuItem createSeparateMenu(Menu parent) {
			return WidgetBuilder.createSeparateMenu(parent);
		}

		public MenuItem getMenuItem(String key) {
			return itemMap.get(key);
		}

		/**
		 * Unknown keys are ignored, so a label with no item only leaves the menu unchanged.
		 */
		public void setEnabled(String key, boolean bool) {
			MenuItem item = getMenuItem(key);
			if (item != null) {
				item.setEnabled(bool);
			}
		}
	}

	private void createPopupMenu() {
		// Every item except select-all starts disabled; the selectionChanged* methods turn them on
		// to match the current mode.
		popUpMenuControler = new MenuControler();
		popUpMenuControler.createPushMenu(waveInfoCanvas.getPopUpMenu(),
				Messages.getString("waveformview.mix_subtitle")).addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						subtitleMix();
					}
				});
		// Enabling uses the label string as the key, matching the two-argument createPushMenu
		// default.
		popUpMenuControler.setEnabled(Messages.getString("waveformview.mix_subtitle"), false);
		popUpMenuControler.createSeparateMenu(waveInfoCanvas.getPopUpMenu());
		popUpMenuControler.createPushMenu(waveInfoCanvas.getPopUpMenu(),
				Messages.getString("waveformview.split_subtitle"))
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						subtitleSplit();
					}
				});
		popUpMenuControler.setEnabled(Messages.getString("waveformview.split_subtitle"), false);
		popUpMenuControler.createSeparateMenu(waveInfoCanvas.getPopUpMenu());
		popUpMenuControler.createPushMenu(waveInfoCanvas.getPopUpMenu(),
				Messages.getString("waveformview.select_before"))
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						subtitleSelectBefore();
					}
				});
		popUpMenuControler.setEnabled(Messages.getString("waveformview.select_before"), false);
		popUpMenuControler.createPushMenu(waveInfoCanvas.getPopUpMenu(),
				Messages.getString("waveformview.select_about"))
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						subtitleSelectAbout();
					}
				});
		popUpMenuControler.setEnabled(Messages.getString("waveformview.select_about"), false);
		popUpMenuControler.createPushMenu(waveInfoCanvas.getPopUpMenu(),
				Messages.getString("waveformview.select_after"))
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						subtitleSelectAfter();
					}
				});
		popUpMenuControler.setEnabled(Messages.getString("waveformview.select_after"), false);
		popUpMenuControler.createSeparateMenu(waveInfoCanvas.getPopUpMenu());
		popUpMenuControler.createPushMenu(waveInfoCanvas.getPopUpMenu(),
				Messages.getString("waveformview.select_all"))
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						selectAll();
					}
				});
		popUpMenuControler.createSeparateMenu(waveInfoCanvas.getPopUpMenu());
		popUpMenuControler.createPushMenu(waveInfoCanvas.getPopUpMenu(),
				Messages.getString("waveformview.normalize_subtitle"))
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						subtitleNormalize();
					}
				});
		popUpMenuControler.setEnabled(Messages.getString("waveformview.normalize_subtitle"), false);

		popUpMenuControler.createSeparateMenu(waveInfoCanvas.getPopUpMenu());
		popUpMenuControler.createPushMenu(waveInfoCanvas.getPopUpMenu(),
				Messages.getString("waveformview.subtitle_copy_text"))
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						subtitleCopyText();
					}
				});
		popUpMenuControler.setEnabled(Messages.getString("waveformview.subtitle_copy_text"), false);

	}

	/**
	 * 選択中の字幕、または選択範囲内の字幕を、他の字幕と重ならないよう正規化
	 */
	protected void subtitleNormalize() {
		//選択中の字幕
		if (lastSubtitle != null) {
			// Locates the selected subtitle in a sorted copy of the list by identity, so a
			// different subtitle with equal times is never picked.
			int index = -1;
			StandardSubObject[] subs = srtFigure
					.getStandardSubObjectList().toArray(
							new StandardSubObject[0]);
			// Sorting gives the passes below a stable order; index is the position of lastSubtitle
			// in that copy.
			Arrays.sort(subs);
			for (int i = 0; i < subs.length; i++) {
				if (subs[i] == lastSubtitle) {
					index = i;
				}
			}
			if (index != -1) {
				// 開始側正規化
				long start = subs[index].getStartTime();
				// Start pass: among the other subtitles that overlap this one and begin earlier,
				// start is raised to the latest end that is later than the current start. Example:
				// this one runs from 1000 to 3000, another from 500 to 1500, a third from 800 to
				// 1200. start becomes 1500, and 1200 does not lower it, giving 1500 to 3000.
				for (int j = 0; j < subs.length; j++) {
					if (j != index
							&& subs[index].intersect(subs[j].getStartTime(),
									subs[j].getEndTime())) {
						System.out.println("intersect");
						// The end > start test lets start only move forward, so the order of the
						// overlapping subtitles does not change the result.
						if (subs[j].getStartTime() < subs[index].getStartTime() && subs[j].getEndTime() > start) {
							if (start <= subs[index].getEndTime()) {
								start = subs[j].getEndTime();
								System.out.println("start-changed");
								setSubtitleModified(true);
							} else {
								log.warn("cant normalized subs:");
							}
						}else{
							System.out.println(subs[index]);
							System.out.println(subs[j]);
						}
					}
				}
				// The new start is written back before the end pass, so the end pass tests overlap
				// against the already trimmed start.
				subs[index].setStartTime(start);

				// 終了側正規化
				long end = subs[index].getEndTime();
				// End pass: for later-starting subtitles that overlap and start before the current
				// end, end is pulled back to the earliest such start. Example: 1500 to 3000 with
				// another from 2500 to 3500 becomes 1500 to 2500.
				for (int j = 0; j < subs.length; j++) {
					if (index != j
							&& subs[j].getStartTime() > subs[index]
									.getStartTime()
							&& subs[index].intersect(subs[j].getStartTime(),
									subs[j].getEndTime())&&subs[j].getStartTime()<end) {
							if(end>=subs[index]
									.getStartTime()){
						end = subs[j].getStartTime();
						System.out.println("end-changed");
						setSubtitleModified(true);
					}else {
						log.warn("cant normalized subs:");
					}
				}
						}
				// The end is written once after the loop; rerect then recomputes the subtitle
				// rectangles from the new times.
				subs[index].setEndTime(end);

				srtFigure.rerect();
				srtFigure.repaint();

			}
		} else {
			// Without a selected subtitle, each subtitle inside the canvas range is normalized
			// against the whole list; only start times are adjusted in this branch.
			WaveFormFigureCanvas.TimeSelection select = waveInfoCanvas
					.getSelection();
			StandardSubObject[] contains = srtFigure
					.containSubtitles(select);
			Arrays.sort(contains);
			StandardSubObject[] subs = srtFigure
					.getStandardSubObjectList().toArray(
							new StandardSubObject[0]);
			Arrays.sort(subs);
			// Each contained subtitle is compared against all subtitles except itself (by
			// identity), with the same start rule as the single-subtitle pass.
			for (int i = 0; i < contains.length; i++) {
				// 開始側正規化
				long start = contains[i].getStartTime();
				for (int j = 0; j < subs.length; j++) {
					if (contains[i] != subs[j]
							&& contains[i].intersect(
									subs[j].getStartTime(), subs[j]
											.getEndTime())
							&& subs[j].getStartTime() < contains[i]
									.getStartTime() && subs[j].getEndTime() > start) {
						if (start <= contains[i].getEndTime()) {
							start = subs[j].getEndTime();
							setSubtitleModified(true);
						} else {
							log.warn("cant normalized subs:");
						}
					}
				}
				// Start times are written one subtitle at a time, so a later subtitle in contains
				// is compared against the starts already moved.
				contains[i].setStartTime(start);
			}
			srtFigure.rerect();
			lastSubtitle=null;
			srtFigure.repaint();
		}
	}

	/**
	 * 現在位置の直前の字幕の終了時刻から現在位置までを選択
	 */
	protected void subtitleSelectBefore() {
		// Selects the gap from the end of the nearest earlier subtitle to the current position.
		// Subtitles ending 10 minutes (600000 ms) or more before the position are not considered.
		// Example: position 5000 with subtitles ending at 1000 and 4000 selects 4000 to 5000.
		long current = waveInfoCanvas.getCurrentRealValue();
		StandardSubObject[] subs = srtFigure
				.getStandardSubObjectList().toArray(
						new StandardSubObject[0]);
		StandardSubObject before = null;
		// The initial minimum is the search window; a subtitle ending exactly at the position is
		// skipped because the test is strictly less than.
		long min=60*10*1000;
		for (int i = 0; i < subs.length; i++) {
			if (subs[i].getEndTime() < current) {
				if((current-subs[i].getEndTime())<min){
					before = subs[i];
					min=current-subs[i].getEndTime();
				}
				
			}
		}
		// When nothing qualifies the selection is left as it is; otherwise creating a subtitle
		// over the new range is allowed.
		if (before != null) {
			waveInfoCanvas.setSelectRealValue(before.getEndTime(),
					current);
			newSrtButton.setEnabled(true);
		}

	}

	/**
	 * Selects the whole gap around the current position, from the end of the nearest earlier
	 * subtitle to the start of the nearest later one, searching one hour (3600000 ms) each way.
	 * Example: position 5000, one subtitle ending at 4000, another starting at 7000, selects 4000
	 * to 7000.
	 */
	protected void subtitleSelectAbout() {
		long current = waveInfoCanvas.getCurrentRealValue();
		StandardSubObject[] subs = srtFigure
				.getStandardSubObjectList().toArray(
						new StandardSubObject[0]);
		StandardSubObject before = null;
		// Both searches use one hour as their window, unlike subtitleSelectBefore.
		long min=60*60*1000;
		for (int i = 0; i < subs.length; i++) {
			if (subs[i].getEndTime() < current) {
				if((current-subs[i].getEndTime())<min){
					before = subs[i];
					min=current-subs[i].getEndTime();
				}
			}
		}
		StandardSubObject after = null;
		long min2=60*60*1000;
		for (int i = 0; i < subs.length; i++) {
			if (subs[i].getStartTime() > current) {
				if((subs[i].getStartTime()-current)<min2){
					after = subs[i];
					min2 = subs[i].getStartTime()-current;
				}
				
			}
		}
		// Both neighbours must exist; a missing side leaves the selection unchanged. The distances
		// are always positive once a neighbour is found, because the comparisons are strict.
		if (min != 0 && before != null&&min2 != 0&&after != null) {
			waveInfoCanvas.setSelectRealValue(before.getEndTime(),
					after.getStartTime());
			newSrtButton.setEnabled(true);
		}
	}

	/**
	 * 現在位置から直後の字幕の開始時刻までを選択
	 */
	protected void subtitleSelectAfter() {
		// Selects from the current position to the start of the nearest later subtitle within one
		// hour. Example: position 5000 and a subtitle starting at 6200 selects 5000 to 6200.
		long current = waveInfoCanvas.getCurrentRealValue();
		StandardSubObject[] subs = srtFigure
				.getStandardSubObjectList().toArray(
						new StandardSubObject[0]);
		StandardSubObject after = null;
		long min=60*60*1000;
		for (int i = 0; i < subs.length; i++) {
			if (subs[i].getStartTime() > current) {
				if((subs[i].getStartTime()-current)<min){
					after = subs[i];
					min = subs[i].getStartTime()-current;
				}
			}
		}
		// A subtitle starting exactly at the position is never found, so min is nonzero whenever
		// after is set.
		if (min != 0&&after != null) {
			waveInfoCanvas.setSelectRealValue(current, after
					.getStartTime());
			newSrtButton.setEnabled(true);
		}
	}

	protected void subtitleNewTime() {

	}

	protected void subtitleInsertText() {

	}

	/**
	 * Copies the concatenated texts of the subtitles inside the canvas range, in sorted order,
	 * with no separator; an empty range copies an empty string.
	 */
	protected void subtitleCopyText() {
		WaveFormFigureCanvas.TimeSelection select = waveInfoCanvas
				.getSelection();
		StandardSubObject[] subs = srtFigure
				.containSubtitles(select);
		Arrays.sort(subs);
		String text = "";
		for (int i = 0; i < subs.length; i++) {
			text += subs[i].getText();
		}
		ClipboardUtil.setClipboard(null, text);
	}

	protected void subtitleExpandBack() {
	}

	protected void subtitleExpandForward() {
	}

	protected void subtitleNoOverwrap() {

	}

	protected void subtitleCutArea() {
	}

	protected void subtitleSplit(int i) {

	}

	/**
	 * 1文字単位に字幕を分割
	 */
	protected void subtitleSplit() {
		// Splits the selected subtitle into one subtitle per element returned by
		// splitSmallCharacter, dividing its duration evenly. Texts shorter than two UTF-16 chars
		// are left alone.
		if (lastSubtitle == null) {
			return;
		}
		String text = lastSubtitle.getText();
		if (text.length() < 2) {
			return;
		}
		String[] chars = JapaneseUtils.splitSmallCharacter(text);
		// The subtraction and division are long arithmetic, so perTime is whole milliseconds
		// before it becomes a double. Example: 1000 to 2000 with 3 pieces gives 333 each, so the
		// pieces run 1000 to 1333, 1333 to 1666 and 1666 to 1999.
		double perTime = (lastSubtitle.getEndTime() - lastSubtitle
				.getStartTime())
				/ chars.length;
		double current = lastSubtitle.getStartTime();
		for (int i = 0; i < chars.length; i++) {
			StandardSubObject sub = new StandardSubObject();
			sub.setText(chars[i] + "");
			sub.setStartTime((long) current);
			sub.setEndTime((long) (current + perTime));
			srtFigure.getStandardSubObjectList().add(sub);
			current += perTime;
		}
		// The original is removed only after the pieces are added; rerect then lays out the new
		// set, and lastSubtitle is cleared because it points to the removed object.
		srtFigure.getStandardSubObjectList().remove(lastSubtitle);
		srtFigure.rerect();
		lastSubtitle=null;
		srtFigure.repaint();
		setSubtitleModified(true);
	}
	
	/**
	 * Keyboard shortcuts on the canvas. Space or the ideographic space plays audio, and the arrow
	 * keys with modifiers move, expand or shrink by 1 ms. Key code 127 deletes the selected
	 * subtitle, Ctrl with key code 97 selects all, and Ctrl+D creates a subtitle from the text
	 * box.
	 */
	public class KeyActions implements KeyListener {

		public void keyPressed(KeyEvent e) {
			char character = e.character;
			// The space test comes first, so space plays audio whatever modifiers are held.
			if(e.keyCode==32||e.character=='\u3000'){
				waveFormFigureCanvasAudioPlayer.play();
			}else {
				if (e.keyCode == SWT.ARROW_LEFT) {
					// Ctrl+Shift is tested before Ctrl alone and Shift alone, because the
					// single-modifier tests would also match it.
					if ((e.stateMask & SWT.CTRL) != 0 && (e.stateMask & SWT.SHIFT) != 0) {
						selectionDecrese(-1);
					} else if ((e.stateMask & SWT.CTRL) != 0) {
						selectionMove(-1);
					} else if ((e.stateMask & SWT.SHIFT) != 0) {
						selectionExpand(-1);
					}
				} else if (e.keyCode == SWT.ARROW_RIGHT) {
					if ((e.stateMask & SWT.CTRL) != 0 && (e.stateMask & SWT.SHIFT) != 0) {
						selectionDecrese(1);
					} else if ((e.stateMask & SWT.CTRL) != 0) {
						selectionMove(1);
					} else if ((e.stateMask & SWT.SHIFT) != 0) {
						selectionExpand(1);
					}
				} else if (e.keyCode == 127) {
					// Delete only acts in subtitle mode; a bare range is never removed by this
					// key.
					if (lastSubtitle != null) {
						subtitleDelete();
					}
				} else if ((e.stateMask & SWT.CTRL) != 0) {
					// The Ctrl key codes are tested only when the key was not space, an arrow, or
					// key code 127.
					if (e.keyCode == 97) {
						selectAll();
					} else if (e.keyCode == 100) { // ctrl+d
						subtitleNewSelection(srtText.getText());
					}
				}
			}
		}

		public void keyReleased(KeyEvent e) {
		}
	}

	/**
	 * selectAll switches to range mode directly after selecting, so the range controls and menu
	 * items are enabled.
	 */
	private void selectAll() {
		waveInfoCanvas.selectAll();
		selectionChangedSelection();
	}

	/**
	 * A positive value moves the end later and a negative value moves the start earlier, so the
	 * span always grows by the step. In subtitle mode the subtitle is edited and the canvas
	 * selection is set to its new span; otherwise only the canvas selection changes. Both branches
	 * set the modified flag.
	 */
	private void selectionExpand(int increse) {
		if (lastSubtitle != null) {
			// Example: with a 1000 to 2000 subtitle, increse=10 gives 1000 to 2010 and increse=-10
			// gives 990 to 2000.
			if (increse > 0) {
				lastSubtitle.setEndTime(lastSubtitle.getEndTime() + increse);
			} else {
				lastSubtitle
						.setStartTime(lastSubtitle.getStartTime() + increse);
			}
			selectionChanged();
			waveInfoCanvas.setSelectRealValue(lastSubtitle.getStartTime(),
					lastSubtitle.getEndTime());
			srtFigure.rerect(lastSubtitle);
			srtFigure.repaint();
			setSubtitleModified(true);
		} else {
			// With no subtitle and no selection nothing happens; the range path uses the canvas
			// selection bounds directly.
			WaveFormFigureCanvas.TimeSelection selection = waveInfoCanvas.getSelection();
			if (selection != null) {
				if (increse > 0) {
					waveInfoCanvas.setSelectRealValue(selection.getStart(),
							selection.getEnd() + increse);
				} else {
					waveInfoCanvas.setSelectRealValue(selection.getStart()
							+ increse, selection.getEnd());
				}
				selectionChanged();
				setSubtitleModified(true);
			}
		}
	}

	/**
	 * The opposite of selectionExpand: a positive value pulls the end earlier, and a negative
	 * value pushes the start later by its magnitude. Example: 1000 to 2000 with reduce=-10 becomes
	 * 1010 to 2000, and with reduce=10 becomes 1000 to 1990.
	 */
	private void selectionDecrese(int reduce) {
		if (lastSubtitle != null) {
			// Start and end are not checked against each other, so repeated shrinking is bounded
			// only by what the caller chooses to do.
			if (reduce>0) {
				lastSubtitle.setEndTime(lastSubtitle.getEndTime() - reduce);
			} else {
				lastSubtitle
						.setStartTime(lastSubtitle.getStartTime() - reduce);
			}
			selectionChanged();
			waveInfoCanvas.setSelectRealValue(lastSubtitle.getStartTime(),
					lastSubtitle.getEndTime());
			srtFigure.rerect(lastSubtitle);
			srtFigure.repaint();
			setSubtitleModified(true);
		} else {
			WaveFormFigureCanvas.TimeSelection selection = waveInfoCanvas.getSelection();
			if (selection != null) {
				if (reduce > 0) {
					waveInfoCanvas.setSelectRealValue(selection.getStart(),
							selection.getEnd() - reduce);
				} else {
					waveInfoCanvas.setSelectRealValue(selection.getStart()
							- reduce, selection.getEnd());
				}
				selectionChanged();
				setSubtitleModified(true);
			}
		}

	}

	/**
	 * Shifts both edges by the same signed amount, keeping the duration. Both sign branches do the
	 * same thing; example: 1000 to 2000 with move=-10 becomes 990 to 1990.
	 */
	private void selectionMove(int move) {
		if (lastSubtitle != null) {
			if (move > 0) {
				lastSubtitle.setStartTime(lastSubtitle.getStartTime() + move);
				lastSubtitle.setEndTime(lastSubtitle.getEndTime() + move);
			} else {
				lastSubtitle.setStartTime(lastSubtitle.getStartTime() + move);
				lastSubtitle.setEndTime(lastSubtitle.getEndTime() + move);
			}
			selectionChanged();
			waveInfoCanvas.setSelectRealValue(lastSubtitle.getStartTime(),
					lastSubtitle.getEndTime());
			srtFigure.rerect(lastSubtitle);
			srtFigure.repaint();
			setSubtitleModified(true);
		} else {
			WaveFormFigureCanvas.TimeSelection selection = waveInfoCanvas.getSelection();
			if (selection != null) {
				waveInfoCanvas.setSelectRealValue(selection.getStart() + move,
						selection.getEnd() + move);
				selectionChanged();
				setSubtitleModified(true);
			}
		}

	}

	/**
	 * Writes the selection to the status line as "length (start - end)" in millisecond labels, or,
	 * when there is no selection, "* (current position - *)".
	 */
	public void selectionChanged() {
		WaveFormFigureCanvas.TimeSelection selection = waveInfoCanvas.getSelection();
		if (selection == null) {
			// The current position of the canvas cursor is shown when no range exists.
			long value = waveInfoCanvas.getCurrentRealValue();
			selectionInfo.setText("* ("
					+ FFMpegUtils.toMillisecondLabel(value) + " - *)");
		} else {
			long diff = selection.getEnd() - selection.getStart();
			String label = "";
			label += FFMpegUtils.toMillisecondLabel(diff) + " ("
					+ FFMpegUtils.toMillisecondLabel(selection.getStart())
					+ " - " + FFMpegUtils.toMillisecondLabel(selection.getEnd())
					+ ")";
			selectionInfo.setText(label);
		}
	}

	/**
	 * Removes the selected subtitle and returns the controls to range mode: creating stays
	 * possible because the canvas selection is untouched, while edit, delete and all edge buttons
	 * are disabled.
	 */
	protected void subtitleDelete() {
		if (lastSubtitle != null) {
			srtFigure.remove(lastSubtitle);
			lastSubtitle=null;
			newSrtButton.setEnabled(true);
			editSrtButton.setEnabled(false);
			deleteSrtButton.setEnabled(false);
			expand_leftButton.setEnabled(false);
			expand_rightButton.setEnabled(false);
			decrese_leftButton.setEnabled(false);
			decrese_rightButton.setEnabled(false);
			move_leftButton.setEnabled(false);
			move_rightButton.setEnabled(false);
			setSubtitleModified(true);
		}

	}

	/**
	 * Writes the text box into the selected subtitle; its times stay unchanged.
	 */
	protected void subtitleTextUpdate() {
		if (lastSubtitle != null) {
			lastSubtitle.setText(srtText.getText());
			srtFigure.repaint();
			setSubtitleModified(true);
		}
	}

	/**
	 * Creates a subtitle spanning the canvas selection and makes it the selected one, so the
	 * controls switch to subtitle mode at once. Nothing happens without a selection.
	 */
	protected void subtitleNewSelection(String newText) {
		WaveFormFigureCanvas.TimeSelection selection = waveInfoCanvas.getSelection();
		if (selection != null) {
			StandardSubObject srt = new StandardSubObject();
			srt.setText(newText);
			srt.setStartTime(selection.getStart());
			srt.setEndTime(selection.getEnd());
			srtFigure.add(srt);
			this.lastSubtitle = srt;
			selectionChangedSubtitle();
			setSubtitleModified(true);
		}
	}

	/**
	 * Asks for a target .srt path and saves the whole subtitle list. On success the path is
	 * remembered for saveSRT, the panel title shows the file name and the modified flag is
	 * cleared; on an I/O error only a log entry is written.
	 */
	protected void saveAsSRT() {
		FileDialog fileDialog = new FileDialog(getSite().getShell(),
				SWT.SAVE);
		fileDialog.setFilterExtensions(new String[] { "*.srt" });
		// The audio file's .srt name is suggested only when that file does not exist yet.
		if(audioFile!=null){
			File srt=new File(FileNameUtils.getChangedExtensionName(audioFile,"srt",true));
			if(!srt.exists()){
				fileDialog.setFileName(srt.getAbsolutePath());
			}
		}
		String path = fileDialog.open();
		if (path != null) {
			try {
				SubUtils.saveAsSrt(srtFigure
						.getStandardSubObjectList(), new File(path));
				subtitlePath = path;
				srtPanel.setText(Messages
						.getString("waveformview.srt")
						+ ":"
						+ FileNameUtils.getRemovedExtensionName(new File(path)
								.getName()));
				setSubtitleModified(false);
			} catch (IOException e) {
				log.warn(e.getMessage());
				e.printStackTrace();
			}

		}
	}

	/**
	 * With no remembered path this falls through to the save-as dialog.
	 */
	protected void saveSRT() {
		if (subtitlePath == null) {
			saveAsSRT();
		} else {
			try {
				SubUtils.saveAsSrt(srtFigure
						.getStandardSubObjectList(), new File(subtitlePath));
				setSubtitleModified(false);
			} catch (IOException e) {
				log.warn(e.getMessage());
				e.printStackTrace();
			}

		}
	}

	protected void saveImage() {

	}

	private String subtitlePath = null;
	IProgressMonitor monitor;

	protected void loadSRT() {
		FileDialog fileDialog = new FileDialog(getSite().getShell());
		fileDialog.setFilterExtensions(new String[] { "*.srt" });
		String path = fileDialog.open();
		if (path != null) {
			loadSRT(new File(path));
		}
	}

	/**
	 * Parses the file as UTF-8 SRT and replaces the whole subtitle list with the result. The path
	 * is remembered so that a later save writes back to the same file; parse or read errors leave
	 * the old list.
	 */
	protected void loadSRT(File file) {
		SRTParser parser = new SRTParser();
		try {
			SRTList list = parser.parse(new FileReader(file, StandardCharsets.UTF_8));
			List<StandardSubObject> subList = list.convertStandardSubtitleDataList();
			srtFigure.setStandardSubObjectList(subList);
			srtFigure.repaint();
			subtitlePath = file.getAbsolutePath();
			srtPanel.setText(Messages
					.getString("waveformview.srt")
					+ ":"
					+ FileNameUtils.getRemovedExtensionName(file.getName()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the chosen path directly when FileNameUtils accepts it as a wave file. Otherwise, if
	 * that path does not exist but the same path with ".wav" appended does, that file is opened
	 * instead.
	 */
	public void openFile() {
		FileDialog fileDialog = new FileDialog(getSite().getShell());
		fileDialog.setFilterExtensions(new String[] { "*.wav" });
		String path = fileDialog.open();
		if (path != null) {
			if(FileNameUtils.isWaveFile(path)){
				openFile(new File(path));
			}else{
				if(!(new File(path).exists())&&(new File(path+".wav").exists())){
					openFile(new File(path+".wav"));
				}
			}
		}
	}
	
	/**
	 * Sets the shared cancel flag read by openFile and BackgroundOpen, then cancels each helper
	 * that has been created: the canvas loader, the pitch, spectrogram and formant executers, and
	 * the progress monitor.
	 */
	public void cancelOpenFile() {
		cancelOpenFile=true;
		if(waveInfoCanvas.getCanceller()!=null){
			waveInfoCanvas.getCanceller().setCanceld(true);
		}
		if(pitchExecuter!=null){
			pitchExecuter.cancel();
		}
		// monitor is assigned inside openFile, and the open button routes here only while opening
		// is true, so a file open has already reached that point.
		monitor.setCanceled(true);
		if(spectrogramExecuter!=null){
			spectrogramExecuter.cancel();
		}
		if(formantExecuter!=null){
			formantExecuter.cancel();
		}
	}

	
	/**
	 * Posted by BackgroundOpen with syncExec after every load, cancelled or not, so the button
	 * text and the opening flag are always restored on the UI thread.
	 */
	public class FinishedOpenedFile implements Runnable {
		public void run() {
			openWavButton.setText(Messages.getString("waveformview.open"));
			opening = false;
			monitor.done();
			if(cancelOpenFile){
				StatusBarUtils.showStatusBar(Messages.getString("waveformview.cancelled"));
			}
		}
	}

	
	private boolean cancelOpenFile;
	
	/**
	 * Computes the ESPS pitch data and hands it to the pitch figure; when loadESPS returns null,
	 * the pitch figure keeps the null set by initializeViews.
	 */
	private void parsePitchView(File file) {
		ESPS[] espses = loadESPS(file);
		if (espses != null) {
			pitchViewFigure.setEspses(espses);
		}
	}

	/**
	 * Loads the waveform and derives the pitch display range from its sample rate.
	 */
	private void parseWaveFormView(File file) {
		waveInfoCanvas.loadWave(file);
		//ピッチ範囲をサンプルレートにより変更
		int sampleRate=waveInfoCanvas.getSampleRate();
		System.out.println("samplerate:"+sampleRate);
		// The maximum pitch shown is one twentieth of the sample rate, for example 48000 Hz gives
		// 2400 and 44100 Hz gives 2205.
		int maxPitch=sampleRate/20;
		pitchViewFigure.setMaxPitch(maxPitch);
		pitchMemoryFigure.setMaxPitch(maxPitch);
		pitchMemoryFigure.repaint();
		formantFigure.setSampleRate(sampleRate);
	}
	private File audioFile;
	
	/**
	 * Clears every layer before a new file: the selection, the subtitles, the waveform, pitch,
	 * spectrogram figures, the image cache and the formants, then redraws once.
	 */
	public void initializeViews(){
		// 選択を除去
		waveInfoCanvas.setSelectRealValue(0,0);
		// 字幕を空に
		srtFigure.setStandardSubObjectList(new ArrayList<StandardSubObject>());
		waveInfoCanvas.removeAll();
		// pitch
		pitchViewFigure.setEspses(null);
		// Spectragram
		spectrogramListFigure.removeAll();
		// Image Cache
		imageCache.removeAll();
		// Formant Figure
		formantFigure.setFormants(null);
		waveInfoCanvas.redraw();
	}
	
	/**
	 * The UI-thread part of opening: reset state and views, load the waveform, attach the player,
	 * load a matching .srt if there is one, and then hand the slow pitch, spectrogram and formant
	 * work to BackgroundOpen.
	 */
	public void openFile(File file) {
		subtitlePath = null;
		lastSubtitle=null;
		audioFile = file;
		StatusBarUtils.showStatusBar("open");
		opening = true;
		cancelOpenFile=false;
		// The open button turns into a cancel button until FinishedOpenedFile restores it.
		openWavButton.setText(Messages.getString("waveformview.cancel"));
		initializeViews();
		fileInfo.setText(Messages
				.getString("waveformview.audio_file")
				+ ":"
				+ FileNameUtils.getRemovedExtensionName(file.getName()));
		if(!cancelOpenFile){
			parseWaveFormView(file);
			if(cancelOpenFile){
				return;
			}
			waveFormFigureCanvasAudioPlayer.setAudioFile(file);
			// An .srt with the same base name next to the audio file is loaded automatically.
			File srt=new File(FileNameUtils.getChangedExtensionName(file,"srt",true));
			if(srt.exists()){
				loadSRT(srt);
			}
			
			// A fresh monitor is taken for each open and uncancelled before the background thread
			// starts, so cancelOpenFile and the worker share the same instance.
			monitor = ProgressMonitorUtils.getProgressMonitor();
			monitor.setCanceled(false);
			(new BackgroundOpen(file)).start();
		}
	}

	/**
	 * Each spectrogram image is imageWidth pixels wide and imageHeight tall, and
	 * howManyImagesMakePer1sec images cover one second, so the spectrogram has 160 pixels per
	 * second of audio.
	 */
	int imageWidth = 80;
	int imageHeight = 512;
	
	int howManyImagesMakePer1sec=2;//1秒何枚を作成するか
	/**
	 * Runnables for Display.syncExec, so the background thread can repaint, revalidate or add
	 * figures on the UI thread, where SWT and draw2d work must happen.
	 */
	public class RepaintFigure implements Runnable {
		private IFigure figure;

		public RepaintFigure(IFigure figure) {
			this.figure = figure;
		}

		public void run() {
			figure.repaint();
		}
	}
	
	public class ReValidateFigure implements Runnable {
		private IFigure figure;

		public ReValidateFigure(IFigure figure) {
			this.figure = figure;
		}

		public void run() {
			figure.revalidate();
		}
	}
	
	public class AddFigure implements Runnable {
		private Figure targetFigure;
		private Figure addFigure;
		public AddFigure(Figure targetFigure,Figure addFigure) {
			this.targetFigure=targetFigure;
			this.addFigure = addFigure;
		}
		public void run() {
			targetFigure.add(addFigure);
		}
	}

	/**
	 * Called for each saved spectrogram image; the figure is revalidated on the UI thread so the
	 * new image appears, and syncExec blocks the worker until that is done.
	 */
	public class SpectramImageSaved implements SpectrogramListener {

		public void imageSaved(String path) {
			getSite().getShell().getDisplay().syncExec(
					new ReValidateFigure(spectrogramListFigure));
		}
		
	}
	
	/**
	 * Worker thread for the slow part of opening: pitch first, then spectrogram and formants, each
	 * skipped once the cancel flag is set.
	 */
	public class BackgroundOpen extends Thread {
		private File file;

		public BackgroundOpen(File file) {
			this.file = file;
		}

		public void run() {
			if(!cancelOpenFile){
				parsePitchView(file);
				getSite().getShell().getDisplay().syncExec(
						new RepaintFigure(pitchViewFigure));
			}
			if(!cancelOpenFile)
			parseSpectramAndFormant(file);
			// Posted whatever happened above, so the opening state always ends.
			getSite().getShell().getDisplay().syncExec(
					new FinishedOpenedFile());
		}

	}

	/**
	 * Progress sink for the spectrogram executer: it forwards work to the shared monitor but never
	 * reports cancellation, which instead goes through spectrogramExecuter.cancel.
	 */
	public class SpectragramMonitor implements ProgressMonitor {

		public boolean isCanceled() {
			return false;
		}

		public void worked(int v) {
			ProgressMonitorUtils.workedMonitor(monitor, v);
		}
	}
	
	/**
	 * Builds the spectrogram and formant layers for a file. It needs a temp dir with an ASCII
	 * name, an existing image folder and a spectrogram tool path, all from the preferences, and
	 * returns early if any is missing. The audio is split into one-minute chunks that are used
	 * both for spectrogram images and for formant extraction; the chunks are deleted at the end.
	 */
	private void parseSpectramAndFormant(File file) {
		log.trace("parseSpectramAndFormant");
		String tmpdirPath = Akj_betasPlugin.getDefault().getPreferenceStore()
		.getString("videotools.tmpdir");
		// An empty preference string means the setting was never made, so the spectrogram is
		// skipped with an error on the process printer.
		if(tmpdirPath.equals("")){
			Akj_betasPlugin.getDefault().getProcessPrinter().printError("spectram:tmpdir not found\n");
			log.warn("spectramfolder not found");
			return;
		}
		if(!FileNameUtils.isAsciiFileName(tmpdirPath)){
			Akj_betasPlugin.getDefault().getProcessPrinter().printError("spectram:tmpdir is invalid\n");
			log.warn("spectramfolder not found");
			return;
		}
		File tmpdir=new File(tmpdirPath);
		
		Shell shell = getSite().getShell();
		String spectramImageDir = Akj_betasPlugin.getDefault()
				.getPreferenceStore().getString(
						"audiotools.path_spectram_images");
		if (spectramImageDir.equals("") || !(new File(spectramImageDir).exists())) {
			Akj_betasPlugin.getDefault().getProcessPrinter().printError("spectram:spectramfolder not found\n");
			log.warn("spectramfolder not found");
			return;
		}
		//展開ファイル群削除
		try {
			// Images from a previous file are removed so the figure does not load stale images
			// from the same folder.
			FileUtils.cleanDirectory(new File(spectramImageDir));
		} catch (IOException e1) {
			log.warn(e1.getMessage());
			e1.printStackTrace();
		}
		String spectramPath = Akj_betasPlugin.getDefault()
				.getPreferenceStore().getString(
						"audiotools.path_spectram");
		if (spectramPath.equals("")) {
			log.warn("spectramPath not found");
			return;
		}
		File baseFolder = new File(spectramImageDir);
		double persampleBy1Pixel = 0;
		int spectrogramLength = 0;
		//1ピクセルあたりの秒数
		int totalsizelof1sec=imageWidth*howManyImagesMakePer1sec;
		// Pixels per second are 80 times 2, which is 160, so pixelSecond is 0.00625 seconds per
		// pixel.
		double pixelSecond=1.0/totalsizelof1sec;
		System.out.println("pixelSecond:"+pixelSecond);
		AudioFormat format=null;
		int samplerate=0;
		try {
			AudioInputStream input=AudioSystem.getAudioInputStream(file);
			format=input.getFormat();
			spectrogramLength=(int)input.getFrameLength();
			
			samplerate=(int)format.getSampleRate();
			// Samples per pixel come from the sample rate: 48000 Hz gives 48000 / 160 = 300
			// samples per pixel, 44100 Hz gives 275.625. If the file cannot be read these stay 0.
			persampleBy1Pixel=(double)samplerate/totalsizelof1sec;
		} catch (UnsupportedAudioFileException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 通常ズーム時に何*pixelSecondを表すか？
		double baseZoom = pixelSecond / splitFrame;
		System.out.println("baseZoom "+baseZoom+",wavezoom="+waveInfoCanvas.getZoom()+"persampleBy1Pixel "+persampleBy1Pixel);
		int basicSplitDuration = 60000;//1分分割
		SplitMonitor spMonitor=new SplitMonitor(monitor);
		File[] splits=null;
		try {
			// Splits the file into 60000 ms chunks inside the temp dir, reporting through
			// SplitMonitor so that cancelling stops the split; every chunk is also marked to be
			// deleted when the JVM exits.
			splits = WaveUtils.splitFile(file,basicSplitDuration,imageHeight,true,spMonitor,tmpdir);
			for (int i = 0; i < splits.length; i++) {
				splits[i].deleteOnExit();//念の為ＪＶＭ終了時削除
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		// Without chunks or after a cancel there is nothing to render, so the method returns
		// before touching the figures.
		if(splits==null||monitor.isCanceled()){
			log.warn("splits==null or cancelde");
			return;
		}
		// offset is the image height divided by samples per pixel, rounded up, for example 512 /
		// 300 rounds up to 2; it is only logged.
		double offset=imageHeight/persampleBy1Pixel;
		if(offset%1>0){
			offset=(int)offset+1;
		}
		log.trace("offset:"+offset);
		getSite().getShell().getDisplay().syncExec(
				new SpectroGramZoomChange(baseZoom
						* waveInfoCanvas.getZoom()));
		// The total width is frames divided by samples per pixel: 90 s at 48000 Hz is 4320000
		// frames / 300 = 14400 px, which equals 90 s times 160 px.
		getSite().getShell().getDisplay().syncExec(
				new InitializeSpectramFigure(imageWidth, imageHeight,
						(int)(spectrogramLength/persampleBy1Pixel), imageCache,
						baseFolder));
		getSite().getShell().getDisplay().syncExec(new ReValidateFigure(spectrogramListFigure));
		if(cancelOpenFile){
			return;
		}
		
		//Spectorgram画像作成
		int imageCount=(spectrogramLength/samplerate)*howManyImagesMakePer1sec;
		// The progress total counts whole seconds times two images: 90.5 s gives 90 * 2 = 180
		// images, because the division is integer.
		ProgressMonitorUtils.beginMonitor(monitor,
				Messages.getString("waveformview.making_spectragram")+file.getName(), imageCount, true);
		spectrogramExecuter = new SpectrogramExecuter();
		spectrogramExecuter.setSpectrogramExePath(spectramPath);
		
		
		try {
			spectrogramExecuter.createSpectrogramImage(splits, spectramImageDir, samplerate,imageWidth,imageHeight,persampleBy1Pixel,0,0,new SpectragramMonitor(),new SpectramImageSaved());
		} catch (IOException e) {
			e.printStackTrace();
		}
		ProgressMonitorUtils.doneMonitor(monitor, true);
			

		// load formant
		int perFormant=10;

		long audioLength=WaveUtils.countAudioMillisecond(file);
		int lastSplitDuration=(int)(audioLength%basicSplitDuration);
		// The chunk count is the length in minutes rounded up, and the last chunk's length is the
		// remainder: 90000 ms gives 2 chunks, the last lasting 30000 ms.
		int splitSize=(int)audioLength/basicSplitDuration;
		if((audioLength%basicSplitDuration)>0){
			splitSize++;
		}
		int works = splitSize;
		List<SmallFormant> formantList=new ArrayList<SmallFormant>();
		
		formantExecuter = new FormantExecuter();
		String formantPath = Akj_betasPlugin.getDefault()
				.getPreferenceStore().getString(
						"audiotools.path_formant");
		formantExecuter.setFormantExePath(formantPath);
		formantFigure.setOffsetX(-6);
		ProgressMonitorUtils.beginMonitor(monitor,
				"Open File "+ file.getName(), works, true);
		long formantStart = System.currentTimeMillis();
		formantList.removeAll(formantList);

		if (!formantPath.equals("")) {
			try {
				for (int i = 0; i < splits.length; i++) {
					int splitDuration=basicSplitDuration;
					if(i==(splits.length-1)){
						splitDuration=lastSplitDuration;
					}
					log.trace("splitDuration:"+splitDuration+"ms");
					ProgressMonitorUtils.subtaskMonitor(monitor, 
							"parse formant "+ (i + 1) + "/" + splits.length, true);
					if (monitor.isCanceled()) {
						return;
					}

					Formant[] formants = formantExecuter.getFormants(splits[i]
							.getAbsolutePath(), 0, -imageHeight);
					log.trace("formant-length:" + formants.length);
					log.trace("formant-parse-time:"+ (System.currentTimeMillis() - formantStart));
					int collectSize=splitDuration/perFormant;
					log.trace("collect-size:" + collectSize);
					
					int length=formants.length;
					if(formants.length>0){
						//フォルマント数が期待数と異なる場合の調整
						int diff=formants.length-collectSize;
						// One formant is expected every 10 ms, so a full chunk should give 6000.
						// With diff extra entries the first diff are skipped: 6003 found gives
						// indices 3 to 6002. With fewer entries, a negative index is replaced by
						// min(-diff, length-1): 5998 found gives indices 2, 2, 0, 1, 2 and so on
						// up to 5997.
						for (int j = 0; j < collectSize; j++) {
							int index=j+diff;
							if(index<0){
								index=Math.min(diff*-1, formants.length-1);
								log.warn("lack-formant:copy one");
							}
						SmallFormant smallFormant=new SmallFormant(formants[index]);
						formantList.add(smallFormant);
						}						
					}
					
					formants=null;
					System.gc();
					// One unit of progress per chunk, matching the works total; a cancel returns
					// here, leaving the chunks to the JVM-exit deletion.
					ProgressMonitorUtils.workedMonitor(monitor, 1, true);
					if (monitor.isCanceled()) {
						return;
					}
				}
				ProgressMonitorUtils.doneMonitor(monitor, true);

				if (formantList.size() > 0) {
					log.trace("formant-size:" + formantList.size());
					// Formants from all chunks are handed to the UI thread together, only when at
					// least one was collected.
					shell.getDisplay().syncExec(
							new SetFormantData(formantList.toArray(new SmallFormant[formantList.size()]),
									spectrogramLength));
				} else {
					log.debug("SetAudioData:something null");
				}
			} catch (IOException e) {
				log.warn("parse formant faild");
			}
		} else {
			log.warn("formantPath not found");
		}
		
		//分割ファイル削除
		for (int i = 0; i < splits.length; i++) {
			// Chunk files are removed once both the spectrogram and the formant passes are done.
			splits[i].delete();
		}
	}
	
	/**
	 * Adapter that lets the WAV splitter report progress to the Eclipse monitor and stop when it
	 * is cancelled.
	 */
	public class SplitMonitor implements AudioProgressListener{
		IProgressMonitor monitor;
		public SplitMonitor(IProgressMonitor monitor){
			this.monitor=monitor;
		}
		public void worked(int arg0) {
			// Each callback advances the monitor by exactly one unit, whatever value the splitter
			// passes.
			ProgressMonitorUtils.workedMonitor(monitor, 1, true);
		}
		public boolean isStopped() {
			return monitor.isCanceled();
		}

		public void setStopped(boolean arg0) {
		}
		
	}

	/**
	 * Applies the spectrogram zoom on the UI thread from the background worker.
	 */
	public class SpectroGramZoomChange implements Runnable {
		private double zoom;

		public SpectroGramZoomChange(double zoom) {
			this.zoom = zoom;
		}

		public void run() {
			spectrogramListFigure.setZoom(zoom, 1.0);
		}
	}

	/**
	 * Carries the image size, total pixel width, cache and image folder to the UI thread so the
	 * spectrogram figure can be set up there.
	 */
	public class InitializeSpectramFigure implements Runnable {
		private int imageWidth;
		private int compositeHeight;
		private int totalPixelSize;

		private FileImageCache imageCache;

		private File baseFolder;

		public InitializeSpectramFigure(int imageWidth, int compositeHeight,
				int totalPixelSize, FileImageCache imageCache, File baseFolder) {
			this.imageWidth = imageWidth;
			this.compositeHeight = compositeHeight;
			this.totalPixelSize = totalPixelSize;

			this.imageCache = imageCache;
			this.baseFolder = baseFolder;
		}

		public void run() {
			spectrogramListFigure.init(imageWidth, compositeHeight,
					totalPixelSize, imageCache, baseFolder);
		}
	}

	/**
	 * Although it extends Thread, it is passed to syncExec, so run executes on the UI thread and
	 * the thread itself is never started.
	 */
	public class SetFormantData extends Thread {
		private SmallFormant[] formants;

		private long spectrogramLength;

		public SetFormantData(SmallFormant[] formants, long spectrogramLength) {
			this.spectrogramLength = spectrogramLength;
			this.formants = formants;
		}

		public void run() {
			setFormantData(formants, spectrogramLength);
		}
	}

	/**
	 * Installs formants on the UI thread, matches the formant figure's horizontal zoom to the
	 * spectrogram and resizes it, converts the formant times with SmallFormant.toMillisecond, then
	 * brings this view to the front.
	 */
	public void setFormantData(SmallFormant[] formants, long spectrogramLength) {
		formantFigure.setFormants(formants);
		formantFigure.setWzoom(spectrogramListFigure
				.getWzoom());
		log.trace("formant-resize:");
		formantFigure.resize();
		
		double pixelMillisecond = 2.5;
		
		SmallFormant.toMillisecond(formants);
		
		// The view is activated so the finished result is visible even if another part had focus.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.activate(this);
		updateDraw();
	}

	/**
	 * Only writes a log line; no redraw happens here.
	 */
	public void updateDraw() {
		log.warn("repaint");
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		// Keyboard focus goes to the canvas, where KeyActions listens, so each button handler
		// calls this to keep the shortcuts working.
		waveInfoCanvas.setFocus();
	}

	private Button openWavButton;
	private Label zoomLabel;
	public SubtitleListFigure srtFigure;
	private PitchExecuter pitchExecuter;
	/**
	 * Pitch search range in Hz and frame step in seconds passed to the pitch tool; pitchTime is
	 * also given to the pitch figure so the two agree.
	 */
	private int minPitch = 60;
	private int maxPitch = 1000;
	private double pitchTime = 0.015625;
	public PitchViewFigure pitchViewFigure;
	private SpectrogramListFigure spectrogramListFigure;
	private FileImageCache imageCache;
	private SpectrogramExecuter spectrogramExecuter;
	private FormantExecuter formantExecuter;
	private Button newSrtButton;
	private Button editSrtButton;
	private Button deleteSrtButton;
	private Text srtText;
	private StatusLineContributionItem selectionInfo;
	private Group srtPanel;
	private Button expand_rightButton;
	private Button expand_leftButton;
	private Button saveSrt;
	private PitchViewFigure.PitchMemoryFigure pitchMemoryFigure;

	/**
	 * pitch取得 (48000Hzのwaveを使用)
	 * 
	 * @param waveFile
	 */
	public ESPS[] loadESPS(File waveFile) {
		// Runs the external pitch tool on a 48000 Hz copy of the file and returns its ESPS frames,
		// or null when the tool path, a valid temp dir or a readable wave format is missing, or
		// when the tool fails.
		String pitch2ExePath = Akj_betasPlugin.getDefault()
				.getPreferenceStore().getString(
						"othertools.path_pitch2");
		if (pitch2ExePath.equals("")) {
			Akj_betasPlugin.getDefault().getProcessPrinter().printError(
					"pitch2.exe is not setted in OtherTools setting\n");
			StatusBarUtils.showStatusBar("pitch2.exe is not setted in OtherTools setting");
			return null;
		}
		String tmpDirChooser_value = Akj_betasPlugin.getDefault()
				.getPreferenceStore().getString(
						"videotools.tmpdir");
		// The temp dir must be set and have an ASCII name, because converted copies are written
		// there.
		if (tmpDirChooser_value.equals("")
				|| !FileNameUtils.isAsciiFileName(tmpDirChooser_value)) {
			Akj_betasPlugin.getDefault().getProcessPrinter().printError(
					"load pitch:tmpdir wrong\n");
			return null;
		}

		AudioFileFormat format = null;
		try {
			format = AudioSystem.getAudioFileFormat(waveFile);
		} catch (UnsupportedAudioFileException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(format==null){
			log.warn("wrong wave");
			return null;
		}

		File input;
		File tmp = null;
		// The original file is used only when its path is ASCII and it is already 48000 Hz; every
		// other case works on a temporary copy.
		if (FileNameUtils.isAsciiFileName(waveFile.getAbsolutePath())
				&& (int) format.getFormat().getSampleRate() == 48000) {
			input = waveFile;
		} else {
			if (!new File(tmpDirChooser_value).exists()) {
				log.warn("tmp dir not found");
				return null;
			}
			// The temporary file name is the current time in milliseconds with ".wav", and it is
			// also marked for deletion when the JVM exits.
			input = new File(tmpDirChooser_value, System.currentTimeMillis()
					+ ".wav");
			tmp = input;
			input.deleteOnExit();
			try {
				if ((int) format.getFormat().getSampleRate() == 48000) {
					FileUtils.copyFile(waveFile, input);
				} else {
					// A file at another sample rate is resampled to 48000 Hz with ffmpeg; when no
					// ffmpeg is found it is copied unchanged.
					String ffmpeg = FFMpegUI.getFFmpegOrPureFFMpeg();
					if (ffmpeg == null) {
						log.warn("no ffmpeg and copy");
						FileUtils.copyFile(waveFile, input);
					}else{
						SimpleCommandExecuter executer=new SimpleCommandExecuter(FFMpegCommandUtil.makeWaveSampleRateChangeCommand(
								ffmpeg, waveFile.getAbsolutePath(),
								input.getAbsolutePath(), 48000));
						executer.setPrinter(Akj_betasPlugin.getDefault()
								.getProcessPrinter());
						executer.execute();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				log.warn("faild");
				return null;
			}

		}
		pitchExecuter = new PitchExecuter();
		pitchExecuter.setPitch2ExePath(pitch2ExePath);
		ESPS[] esps=null;
		try {
			String[] commands = pitchExecuter.getCommands(input.getAbsolutePath(), 0,
					0, minPitch, maxPitch,
					pitchTime);
			log.info(FFMpegUtils.toPrintCommand(commands));
			Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(
					"###\n" + FFMpegUtils.toPrintCommand(commands)
							+ "\n");
			esps = pitchExecuter.getESPS(input.getAbsolutePath(),
					0, 0, minPitch, maxPitch,
					pitchTime);
			// The temporary copy is deleted only after the pitch data has been read; on failure
			// the JVM-exit deletion is left to remove it.
			if (tmp != null) {
				tmp.delete();
			}
		} catch (IOException e) {
			StatusBarUtils.showStatusBar("faild:" + waveFile.getName());
			Akj_betasPlugin.getDefault().getProcessPrinter().printOutput(
					e.getMessage() + "\n");
			e.printStackTrace();
		}
		Akj_betasPlugin.getDefault().getProcessPrinter().printOutput("###\n");
		return esps;
	}

	/** subtitle file path; the srt panel shows its name */
	public void setSubtitlePath(String path) {
		subtitlePath = path;
		// The panel title is the plain SRT label for a null path, or the label, a colon and the
		// base file name without its extension.
		srtPanel.setText(Messages.getString("waveformview.srt")
				+ (path == null ? "" : ":" + FileNameUtils.getRemovedExtensionName(new File(path).getName())));
	}

	public double getPitchTime() {
		return pitchTime;
	}

	/** lowest ESPS rms counted as sound (AutoSelectSubtitleOperation) */
	private int minVolume = 300;
	/** shortest sound run in ms (AutoSelectSubtitleOperation) */
	private int minContinueSound = 100;

	/**
	 * Thresholds read by other code through these getters; the values are fixed here.
	 */
	public int getMinVolumeScaleValue() {
		return minVolume;
	}

	public int getMinContinueSoundScaleValue() {
		return minContinueSound;
	}

	public boolean isSubtitleModified() {
		return subtitleModified;
	}

	/**
	 * Also enables or disables the Save button. Every change marked as modified rewrites the full
	 * subtitle list to workspace/autobackup.srt under the user's home directory, creating the
	 * folder if needed; I/O errors are printed and otherwise ignored.
	 */
	public void setSubtitleModified(boolean subtitleModified) {
		this.subtitleModified = subtitleModified;
		saveSrt.setEnabled(subtitleModified);
		// 自動保存
		if(subtitleModified){
			File f=new File(new File(System.getProperty("user.home"), "workspace"), "autobackup.srt");
			f.getParentFile().mkdirs();
			try {
				SubUtils.saveAsSrt(srtFigure.getStandardSubObjectList(),f);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Range mode, entered after a dragged selection or select-all: lastSubtitle is cleared and the
	 * text box emptied, creating is allowed, edit and delete are off, and mix, copy and normalize
	 * are enabled while split and the neighbour selections are disabled.
	 */
	private void selectionChangedSelection(){
		lastSubtitle = null;
		// 選択文字列クリア
		srtText.setText("");
		//新規字幕有効
		newSrtButton.setEnabled(true);
		//既存字幕無効
		editSrtButton.setEnabled(false);
		deleteSrtButton.setEnabled(false);

		// 結合有効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.mix_subtitle"), true);
		// 分割無効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.split_subtitle"), false);
		// コピー有効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.subtitle_copy_text"), true);
		// 前後選択無効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.select_before"), false);
		popUpMenuControler.setEnabled(Messages.getString("waveformview.select_about"), false);
		popUpMenuControler.setEnabled(Messages.getString("waveformview.select_after"), false);
		
		//正規化有効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.normalize_subtitle"), true);
	}
	/**
	 * Point mode, entered after a plain click with no subtitle selected: every editing button and
	 * the edge buttons are off, and only the neighbour-selection menu items are enabled.
	 */
	public void selectionChangedNone(){
		// 選択文字列クリア
		srtText.setText("");
		//新規字幕無効
		newSrtButton.setEnabled(false);
		//既存字幕無効
		editSrtButton.setEnabled(false);
		deleteSrtButton.setEnabled(false);
		//選択系無効
		expand_leftButton.setEnabled(false);
		expand_rightButton.setEnabled(false);
		decrese_leftButton.setEnabled(false);
		decrese_rightButton.setEnabled(false);
		move_leftButton.setEnabled(false);
		move_rightButton.setEnabled(false);

		// 結合無効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.mix_subtitle"), false);
		// 分割無効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.split_subtitle"), false);
		// コピー無効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.subtitle_copy_text"), false);
		// 前後選択有効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.select_before"), true);
		popUpMenuControler.setEnabled(Messages.getString("waveformview.select_about"), true);
		popUpMenuControler.setEnabled(Messages.getString("waveformview.select_after"), true);

		//正規化無効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.normalize_subtitle"), false);
	}
	/**
	 * Subtitle mode: lastSubtitle must be non-null because its text is read at once. Edit, delete
	 * and all edge buttons are enabled, and split and normalize are the menu actions allowed.
	 */
	public void selectionChangedSubtitle(){
		// 字幕文字列表示
		srtText.setText(lastSubtitle.getText());
		//新規字幕無効
		newSrtButton.setEnabled(false);
		//既存字幕有効
		editSrtButton.setEnabled(true);
		deleteSrtButton.setEnabled(true);
		//選択系有効
		expand_leftButton.setEnabled(true);
		expand_rightButton.setEnabled(true);
		decrese_leftButton.setEnabled(true);
		decrese_rightButton.setEnabled(true);
		move_leftButton.setEnabled(true);
		move_rightButton.setEnabled(true);

		// 結合無効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.mix_subtitle"), false);
		// 分割有効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.split_subtitle"), true);
		// コピー無効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.subtitle_copy_text"), false);
		// 前後選択無効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.select_before"), false);
		popUpMenuControler.setEnabled(Messages.getString("waveformview.select_about"), false);
		popUpMenuControler.setEnabled(Messages.getString("waveformview.select_after"), false);

		//正規化有効
		popUpMenuControler.setEnabled(Messages.getString("waveformview.normalize_subtitle"), true);
	}
}
