/*
 * Lets the user mark subtitle text on a strip of one-second video thumbnails and save it as an SRT
 * file. Choosing a video reads its length through ffmpeg, builds one ThumbnailFigure per started
 * second (its data is the slot time in ms) and starts background thumbnail creation. Choosing or
 * finding an .srt spreads each entry's text over the slots it covers. Selecting slots loads their
 * text and times into the edit row, Update writes text and a millisecond offset back to the
 * selected slots, and toSubtitle rebuilds an SRTList by merging runs of slots with equal text. The
 * SRT path, encoding and modified flag live in a FileModifiedControler shared by load, save and
 * reload, while lastSubtitle keeps the text of the last load so edits can be compared against it.
 */
package jp.quadevex.akjrcp.videotools.subtitlemaker;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.quadevex.akjrcp.akj_betas.Akj_betasPlugin;
import jp.quadevex.akjrcp.akj_betas.Messages;
import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.widget.LayoutBuilder;
import jp.quadevex.akjrcp.commons.ui.widget.WidgetBuilder;
import com.galtazo.lib.swt.util.ClipboardUtil;
import jp.quadevex.akjrcp.util.FileNameUtils;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFileInfomation;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.flvtools.explorer.ExplorerView;
import jp.quadevex.akjrcp.subtitle.SubtitleUtils;
import jp.quadevex.akjrcp.subtitle.srt.SRTList;
import jp.quadevex.akjrcp.subtitle.srt.SRTObject;
import jp.quadevex.akjrcp.subtitle.srt.SRTParser;
import com.galtazo.lib.swt.images.cashe.FileImageCache;
import jp.quadevex.akjrcp.ui.param.ParamSpinnerAndScale;
import jp.quadevex.akjrcp.ui.param.ParamTime;
import jp.quadevex.akjrcp.util.TimeUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * A view that sets the video subtitle information.
 */
public class SubtitleMakerView extends ViewPart {
    public static Log log = LogFactory.getLog(SubtitleMakerView.class);


    /**
     * ID of this view.
     */
    public static final String ID = SubtitleMakerView.class.getName(); //$NON-NLS-1$

    private FigureCanvas canvas;
    /**
     * The slot list currently shown; createNewFiguresExplorer replaces it on every video load, so
     * code must read it through this field. Its children are ThumbnailFigures added in time order,
     * child i standing for second i.
     */
    private SelectableFigureList childrenFiguresExplorer;

    private FileDirChoicer inputVideoFileChooser;
    /**
     * Millisecond offset within one second, 0 to 999: updateData adds it to each selected slot's
     * whole second and loadTime fills it from the first selected slot.
     */
    private ParamSpinnerAndScale minVolumeScale;

    /**
     * Display only: both time fields are disabled and are filled by loadTime and clearSrtData.
     */
    private ParamTime endTimeParam;
    private ParamTime startTimeParam;

    private Text subtitleText;

    /**
     * Current selection as last reported by the figure list; starts empty so newSelections treats
     * the first selection as a fresh one.
     */
    private Figure[] selectionFigures = new Figure[0];
    /**
     * Holds the SRT path, its encoding and the modified flag; a null path means the subtitles
     * exist only in memory, and saveSrt then asks for a name.
     */
    private FileModifiedControler srtFileModifiedControler;
    /**
     * SRT text produced by toSubtitle right after the last load; checkModified compares against
     * it.
     */
    private String lastSubtitle = ""; //$NON-NLS-1$
    private FileImageCache fileImageCache;
    /**
     * The image checker and the thumbnail creator run in the background; cancelLoadVideo stops
     * both before a new video loads and when the view closes.
     */
    private SimpleImageChecker imageChecker;
    private VideoThumbsCreater videoThumbs;
    /**
     * Stack-layout root that holds exactly one figure list at a time.
     */
    private Figure rootFigure;
    private FileDirChoicer inputSrtFileChooser;

    /**
     * {@inheritDoc}
     */
    public void createPartControl(Composite parent) {
        // Only partClosed acts; the other callbacks are required by IPartListener and left empty.
        this.getSite().getPage().addPartListener(new IPartListener() {
            public void partActivated(IWorkbenchPart part) {
            }

            public void partBroughtToTop(IWorkbenchPart part) {
            }

            // IPartListener is called for every part on the page; only closing this view stops
            // thumbnail loading.
            public void partClosed(IWorkbenchPart part) {
                if (part == SubtitleMakerView.this)
                    cancelLoadVideo();
            }

            public void partDeactivated(IWorkbenchPart part) {
            }

            public void partOpened(IWorkbenchPart part) {
            }

        });

        // One image cache shared by all thumbnail figures; it is emptied when a new video is
        // loaded.
        fileImageCache = new FileImageCache();
        fileImageCache.setMaxSize(720);

        parent.setLayout(new GridLayout(1, false));
        // Created first so the SRT row sits at the top of the one-column grid, but its layout and
        // contents are set further down.
        Composite srtButtons = new Composite(parent, SWT.NONE);

        Composite two = new Composite(parent, SWT.NONE);
        two.setLayout(LayoutBuilder.makeGridLayoutNoMargin(2, false));
        two.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Composite fileButtons = new Composite(two, SWT.NONE);
        fileButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fileButtons.setLayout(LayoutBuilder.makeGridLayoutNoMargin(4, false));

        FileSelected selectedListener = new FileSelected();

        inputVideoFileChooser = new FileDirChoicer(fileButtons, SWT.BORDER, SWT.NONE, Messages.getString("subtitlemaker.video")); //$NON-NLS-1$
        inputVideoFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        inputVideoFileChooser.addFileListChangeListener(selectedListener);
        inputVideoFileChooser.setFilterExtensions(new String[] {
            "*.mp4;*.mpg;*.avi;*.flv;*.vob;*.wmv", "*.mp4", "*.mpg", "*.avi", "*.flv", "*.vob", "*.wmv" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        // Adding a video path opens it; removing the path leaves the current slots in place.
        inputVideoFileChooser.addFileListChangeListener(new AbstractFileDirChoicer.FileStatusChangeListener() {
            public void addList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
                openVideo(event.getFilePath());
            }

            public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
            }
        });

        // Stops thumbnail loading without clearing the slots or their subtitles.
        Button cancelVideo = new Button(fileButtons, SWT.NONE);
        cancelVideo.setText(Messages.getString("subtitlemaker.cancelLoad")); //$NON-NLS-1$
        cancelVideo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                cancelLoadVideo();
            }
        });

        minVolumeScale = new ParamSpinnerAndScale(two, SWT.NONE, "min_volume", Messages.getString("subtitlemaker.millisec")); //$NON-NLS-1$ //$NON-NLS-2$
        minVolumeScale.setMinimum(0.0D);
        minVolumeScale.setMaximum(999.0D);
        minVolumeScale.setValue("0"); //$NON-NLS-1$
        minVolumeScale.getSpinnerAndScale().getSpinner().setPageIncrement(10);

        srtButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        srtButtons.setLayout(LayoutBuilder.makeGridLayoutNoMargin(4, false));

        inputSrtFileChooser = new FileDirChoicer(srtButtons, SWT.BORDER, SWT.NONE, Messages.getString("subtitlemaker.srt"), true); //$NON-NLS-1$
        inputSrtFileChooser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        inputSrtFileChooser.addFileListChangeListener(selectedListener);
        inputSrtFileChooser.setFilterExtensions(new String[] {
            "*.srt" }); //$NON-NLS-1$

        // Adding an .srt loads it onto the slots; clearing the chooser drops the path, encoding
        // and all slot text through resetSrt.
        inputSrtFileChooser.addFileListChangeListener(new AbstractFileDirChoicer.FileStatusChangeListener() {
            public void addList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
                loadSrt(event.getFilePath());
            }

            public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
                resetSrt();
            }
        });
        srtFileModifiedControler = new FileModifiedControler();

        Button saveSrt = new Button(srtButtons, SWT.NONE);
        saveSrt.setText(Messages.getString("subtitlemaker.save_srt")); //$NON-NLS-1$
        saveSrt.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                saveSrt();
            }
        });
        // Starts disabled and is registered with srtFileModifiedControler through addControl.
        saveSrt.setEnabled(false);

        srtFileModifiedControler.addControl(saveSrt);

        Button saveasSrt = new Button(srtButtons, SWT.NONE);
        saveasSrt.setText(Messages.getString("subtitlemaker.saveas_srt")); //$NON-NLS-1$
        saveasSrt.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                saveAsSrt();
            }
        });
        srtFileModifiedControler.addControl(saveSrt);

        Button reloadSrt = new Button(srtButtons, SWT.NONE);
        reloadSrt.setText(Messages.getString("subtitlemaker.reload")); //$NON-NLS-1$
        reloadSrt.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Rereads the file at the controller's path; unsaved edits are lost because
                // loadSrt clears every slot first.
                loadSrt(srtFileModifiedControler.getFilePath());
            }
        });

        Composite edits = new Composite(parent, SWT.NONE);

        edits.setLayout(LayoutBuilder.makeGridLayoutNoMargin(4, false));
        Composite times = WidgetBuilder.createTwoGridLayoutComposite(edits, SWT.NONE);

        startTimeParam = new ParamTime(times, SWT.NONE, "time", Messages.getString("subtitlemaker.startTime"), false, true, true, false); //$NON-NLS-1$
        startTimeParam.setEnabled(false);

        endTimeParam = new ParamTime(times, SWT.NONE, "time", Messages.getString("subtitlemaker.endTime"), false, true, true, false); //$NON-NLS-1$
        endTimeParam.setEnabled(false);

        // Multi-line entry; on Update its CRLF breaks are stored as "\0" in slot labels.
        subtitleText = new Text(edits, SWT.MULTI);

        GridData textData = new GridData();
        textData.heightHint = 40;
        textData.grabExcessVerticalSpace = true;
        textData.widthHint = 400;

        subtitleText.setLayoutData(textData);

        Composite buttons = WidgetBuilder.createTwoGridLayoutComposite(edits, SWT.NONE);

        Button update = new Button(buttons, SWT.NONE);
        update.setText(Messages.getString("subtitlemaker.update")); //$NON-NLS-1$
        update.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                updateData();
            }
        });

        GridData data = new GridData();
        data.heightHint = 400;
        data.grabExcessVerticalSpace = true;
        data.widthHint = 680;
        data.grabExcessHorizontalSpace = true;

        canvas = new FigureCanvas(parent);
        canvas.setLayoutData(new GridData(GridData.FILL_BOTH));

        rootFigure = new Figure();
        rootFigure.setLayoutManager(new StackLayout());
        canvas.setContents(rootFigure);
        canvas.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
                // Ctrl+A selects every slot; stateMask must equal CTRL exactly, so Ctrl+Shift+A
                // does nothing.
                if ((e.stateMask == SWT.CTRL) && (e.keyCode == 'a'))
                    childrenFiguresExplorer.selectAll();
            }

        });

        this.createPopupMenu(canvas);
        // an empty list until a video is loaded, so an .srt can be chosen first
        createNewFiguresExplorer();
    }

    /**
     * Builds the canvas context menu: Select All, and Copy Time, which puts the first selected
     * slot's time on the clipboard.
     */
    private void createPopupMenu(Control control) {
        Menu canvasPopup = new Menu (control);
        canvas.setMenu(canvasPopup);

        MenuItem selectAll = new MenuItem (canvasPopup, SWT.PUSH);
        selectAll.setText (Messages.getString("explorer.select_all")); //$NON-NLS-1$
        selectAll.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                childrenFiguresExplorer.selectAll();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        MenuItem copyTime = new MenuItem (canvasPopup, SWT.PUSH);
        copyTime.setText (Messages.getString("explorer.copy_time")); //$NON-NLS-1$
        copyTime.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                Figure[] fs = childrenFiguresExplorer.getSelectionFigures();
                if (fs.length > 0) {
                    // Slot data is its time in ms, e.g. 3450 for the slot at second 3 with a 450
                    // ms offset; only the first selected slot is copied.
                    long time = ((Long)((ThumbnailFigure)fs[0]).getData());

                    String label = TimeUtils.toTimeText(time, true, true, true, false);

                    ClipboardUtil.setClipboard(getSite().getShell().getDisplay(), label);
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }

    /**
     * Discards the current list and installs an empty one whose selection events go to
     * newSelections; callers fill it afterwards.
     */
    private void createNewFiguresExplorer() {
        rootFigure.removeAll();
        childrenFiguresExplorer = new SelectableFigureList();
        childrenFiguresExplorer.setBackgroundColor(ColorConstants.white);
        childrenFiguresExplorer.setLayoutManager(new ExplorerView.CustomFlowLayout(canvas, rootFigure));
        rootFigure.add(childrenFiguresExplorer);
        childrenFiguresExplorer.addSelectionChangeListener(new SelectionChangeListener() {
            public void selectionChanged(SelectableFigureList parent, Figure[] oldSelections, Figure[] newSelections) {
                newSelections(newSelections);
            }

        });
    }

    /**
     * 動画を開きます。
     * @param path 動画のパス
     */
    protected void openVideo(String path) {
        // Thumbnails go first because resetSrt and loadSrt both walk the slots this load creates.
        loadVideo(path);

        resetSrt();

        // With the path just cleared by resetSrt, this looks for an .srt beside the video, named
        // by FileNameUtils.getChangedExtensionName, and loads it only if the file exists.
        if ((srtFileModifiedControler.getFilePath() == null) || srtFileModifiedControler.getFilePath().equals("")) { //$NON-NLS-1$
            String srtPath = FileNameUtils.getChangedExtensionName(path, "srt"); //$NON-NLS-1$
            if (new File(srtPath).exists()) {
                loadSrt(srtPath);
            }
        }
    }

    /**
     * Wipes all subtitle data: every label becomes empty, slot i's time returns to i*1000 (slot 7
     * to 7000), and the edit row goes back to zero.
     */
    private void clearSrtData() {
        startTimeParam.setValue("00:00:00.000"); //$NON-NLS-1$
        endTimeParam.setValue("00:00:00.000"); //$NON-NLS-1$
        minVolumeScale.setValue("0"); //$NON-NLS-1$
        subtitleText.setText(""); //$NON-NLS-1$

        List flists = childrenFiguresExplorer.getChildren();

        for (int i = 0; i < flists.size(); i++) {
            ThumbnailFigure figure = (ThumbnailFigure)flists.get(i);
            figure.setLabel(""); //$NON-NLS-1$
            setFigureTime(figure, i * 1000);
        }
    }

    /**
     * Forgets the SRT file (chooser path, controller path, encoding and modified flag) and clears
     * the slots.
     */
    private void resetSrt() {
        this.inputSrtFileChooser.setFilePath(null);
        this.srtFileModifiedControler.setFilePath(null);
        this.srtFileModifiedControler.setModified(false);
        this.srtFileModifiedControler.setEncoding(null);
        clearSrtData();
    }

    /**
     * srtファイルを開きます。
     * @param srtPath srtファイルのパス
     */
    protected void loadSrt(String srtPath) {
        // Starts from clean slots so text from a previous file cannot linger; unsaved edits are
        // dropped as well.
        clearSrtData();

        List flists = childrenFiguresExplorer.getChildren();
        // the chooser calls back here when its path changes
        if (!new File(srtPath).getAbsolutePath().equals(inputSrtFileChooser.getAbsoluteFilePath()))
            inputSrtFileChooser.setFilePath(srtPath);
        srtFileModifiedControler.setFilePath(srtPath);

        new SRTParser();

        try {
            SRTList list = null;
            // MS932 is handed to SubtitleUtils.loadSrt; the encoding the returned list reports is
            // kept for saving.
            list = SubtitleUtils.loadSrt(new File(srtPath), "MS932"); //$NON-NLS-1$

            srtFileModifiedControler.setEncoding(list.getEncoding());
            // Entries are placed in list order after the sort; where two cover the same slot, the
            // one placed later wins.
            list.sort();

            for (int i = 0; i < list.size(); i++) {
                long start = list.getSRTObjectAt(i).getStart().getTime();
                long end = list.getSRTObjectAt(i).getEnd().getTime();

                // Slots covered are [startIndex, endIndex), slot n standing for second n. E.g.
                // start 2500 and end 5200 give startIndex 2 and endIndex 6, so slots 2 to 5 get
                // the text, slot 2 the time 2500 and slot 5 the time 5200.
                int startIndex = (int)(start / 1000L);
                int endIndex = (int)(end / 1000L);

                // 秒の途中で終わる場合は、その秒の枠まで含める
                if ((end % 1000L) > 0) {
                    endIndex++;
                } else {
                    // 1つ前の枠を指しておく。
                    end -= 1000L;
                }

                log.trace("sindex=" + startIndex + //$NON-NLS-1$
                          ",eIndex=" + endIndex); //$NON-NLS-1$

                // With the end exactly on a second, e.g. 5000, endIndex is 5 and end becomes 4000,
                // the last slot's plain base time; toSubtitle then reads the end 5000 from the
                // following empty slot.
                for (int j = startIndex; j < endIndex; j++) {
                    // Indices outside the slots are skipped, so text past the video's length, or
                    // every entry when no video is loaded, is dropped.
                    if ((j >= 0) && (j < flists.size())) {
                        ThumbnailFigure figure = (ThumbnailFigure)flists.get(j);
                        figure.setLabel(list.getSRTObjectAt(i).getText());
                        log.trace(j + "," + list.getSRTObjectAt(i).getText()); //$NON-NLS-1$
                        // A one-slot entry only gets its start time: 2500 to 3000 covers slot 2
                        // alone, and toSubtitle recovers the end from the next slot.
                        if (j == startIndex) {
                            setFigureTime(figure, start);
                        } else if (j == (endIndex - 1)) {
                            setFigureTime(figure, end);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            log.error("failed to load srt: " + srtPath, e); //$NON-NLS-1$
            // the file was not read, so saving must not write over it
            srtFileModifiedControler.setFilePath(null);
            srtFileModifiedControler.setEncoding(null);
        }

        // The baseline is taken after placement, so text that fell outside the slots does not
        // count as a later change.
        lastSubtitle = toSubtitle().toString();

        srtFileModifiedControler.setModified(false);
    }

    /**
     * 新しいファイル名でsrtファイルを保存します。
     */
    protected void saveAsSrt() {
        FileDialog fileDialog = new FileDialog(this.getSite().getShell(), SWT.SAVE);
        fileDialog.setFilterExtensions(new String[] {
            "*.srt" }); //$NON-NLS-1$
        // Proposes the video's name with an srt extension: a new file is offered by full path,
        // while for an existing one the dialog only opens in its folder.
        if (!inputVideoFileChooser.getAbsoluteFilePath().equals("")) //$NON-NLS-1$
        {
            File videoFile = new File(inputVideoFileChooser.getAbsoluteFilePath());
            if (videoFile != null) {
                File srt = new File(FileNameUtils.getChangedExtensionName(videoFile, "srt", true)); //$NON-NLS-1$
                if (!srt.exists()) {
                    fileDialog.setFileName(srt.getAbsolutePath());
                } else
                    fileDialog.setFilterPath(srt.getParent());
            }
        }

        String path = fileDialog.open();

        // Cancelling the dialog leaves the path and the modified flag unchanged.
        if (path != null) {
            srtFileModifiedControler.setFilePath(path);
            // write first: the chooser reloads (clears) the subtitles from the new path
            this.writeSrt();
            inputSrtFileChooser.setFilePath(path);
        }
    }

    /**
     * srtファイルを保存します。
     */
    protected void saveSrt() {
        // No path means the subtitles are memory-only, so the user is asked for a file name first.
        if (srtFileModifiedControler.getFilePath() == null) {
            this.saveAsSrt();
        } else {
            this.writeSrt();
        }
    }

    /**
     * 内部的に保持された字幕をsrtファイルに保存します。
     */
    protected void writeSrt() {
        if (srtFileModifiedControler.getFilePath() == null) // メモリ上のみ
        {
            return;
        }
        SRTList srt = toSubtitle();

        // On failure the modified flag stays as it was, so the data still counts as unsaved.
        try {

            FileUtils.writeStringToFile(new File(srtFileModifiedControler.getFilePath()),
                                        srt.toString().replace("\0", "\r\n"), // labels hold CRLF as "\0"
                                        getSrtEncoding());
            srtFileModifiedControler.setModified(false);
        } catch (IOException e) {
            e.printStackTrace();
            log.error("failed to write srt: " + srtFileModifiedControler.getFilePath(), e); //$NON-NLS-1$
        }
    }

    /**
     * Encoding for writing: the one read with the file, else the plugin preference stored under
     * the key "UTF-8", and MS932 whenever the chosen value is empty.
     */
    private String getSrtEncoding() {
        String encoding = srtFileModifiedControler.getEncoding();
        if (encoding == null) {
            encoding = Akj_betasPlugin.getDefault().getPreferenceStore().getString("UTF-8"); //$NON-NLS-1$
            if (encoding.equals("")) //$NON-NLS-1$
                encoding = "MS932"; //$NON-NLS-1$
        } else if (encoding.equals("")) //$NON-NLS-1$
        {
            encoding = "MS932"; //$NON-NLS-1$
        }
        return encoding;
    }

    /**
     * srtファイルを開きます。
     */
    protected void openSrt() {
        // The open dialog starts in the video's folder when a video is chosen; cancelling does
        // nothing.
        FileDialog fileDialog = new FileDialog(this.getSite().getShell());
        fileDialog.setFilterExtensions(new String[] {
            "*.srt" }); //$NON-NLS-1$
        if (!inputVideoFileChooser.getAbsoluteFilePath().equals("")) //$NON-NLS-1$
        {
            fileDialog.setFilterPath(new File(inputVideoFileChooser.getAbsoluteFilePath()).getParent());
        }
        String path = fileDialog.open();

        if (path != null) {
            loadSrt(path);
        }
    }

    /**
     * 入力された字幕テキストとミリ秒で、選択中の字幕データを更新します。
     */
    protected void updateData() {
        // Every selected slot gets the same text and the same offset on top of its own whole
        // second: slot data 3200 with offset 450 becomes 3450.
        for (int i = 0; i < selectionFigures.length; i++) {
            ThumbnailFigure figure = (ThumbnailFigure)selectionFigures[i];

            String text = subtitleText.getText();
            // Line breaks are kept as "\0" inside labels; loadText and writeSrt turn them back
            // into CRLF.
            text = text.replace("\r\n", "\0"); //$NON-NLS-1$ //$NON-NLS-2$
            figure.setLabel(text);

            long time = (Long)figure.getData();
            long start = time / 1000L;
            long newTime = (long)((start * 1000L) + Double.parseDouble(minVolumeScale.getValue()));
            setFigureTime(figure, newTime);
        }
        // Only ever raises the modified flag; an edit that restores the loaded text leaves the
        // flag set.
        checkModified();
    }

    /**
     * 指定した字幕に時間情報をセットします。
     * @param figure 字幕
     * @param time 時間
     */
    public void setFigureTime(ThumbnailFigure figure, long time) {
        figure.setData(time);
        // The third child is taken as the time label; figures with fewer children only get the new
        // data.
        if (figure.getChildren().size() > 2) {
            Label l = (Label)figure.getChildren().get(2);

            String newLabel = TimeUtils.toTimeText(time, false, true, true, true);
            l.setText(newLabel);
        }
    }

    private void checkModified() {
        String newSrt = toSubtitle().toString();
        log.trace(newSrt);
        if (!newSrt.equals(lastSubtitle)) {
            srtFileModifiedControler.setModified(true);
        }
    }

    /**
     * Rebuilds SRT entries from the slots: each run of consecutive slots with the same non-empty
     * text becomes one entry, so two adjacent entries with equal text come back merged.
     */
    private SRTList toSubtitle() {
        List list = childrenFiguresExplorer.getChildren();
        SRTList srtList = new SRTList();
        SRTObject lastObject = null;

        long lastTime = 0;

        for (int i = 0; i < list.size(); i++) {
            ThumbnailFigure figure = (ThumbnailFigure)list.get(i);

            long time = (Long)figure.getData();
            if (figure.getLabel().equals("")) { //$NON-NLS-1$
                if (lastObject != null) {
                    long endTime = (Long)figure.getData();
                    // An entry ends at the time of the slot that closes it, unless the previous
                    // slot carries a sub-second time, which then becomes the end; if that time
                    // equals the entry's own start, the closing slot's time is used. E.g. slots 2
                    // (2500) and 3 (3200) labelled and slot 4 (4000) empty give 2500 to 3200,
                    // while slot 2 (2500) alone followed by slot 3 (3000) gives 2500 to 3000.
                    if (lastTime % 1000 != 0) {
                        endTime = lastTime;
                        if (lastObject.getStart().getTime() == endTime) {
                            endTime = (Long)figure.getData();
                        }
                    }
                    lastObject.setEndTime(endTime);
                    srtList.add(lastObject);
                    lastObject = null;
                }
            } else if (lastObject == null) {
                lastObject = new SRTObject();
                lastObject.setStartTime(time);
                lastObject.setText(figure.getLabel());
            } else if (!lastObject.getText().equals(figure.getLabel())) {
                // The same end rule closes the previous entry, then the new text opens an entry at
                // this slot's time.
                long endTime = (Long)figure.getData();
                if (lastTime % 1000 != 0) {
                    endTime = lastTime;
                    if (lastObject.getStart().getTime() == endTime) {
                        endTime = (Long)figure.getData();
                    }
                }
                lastObject.setEndTime(endTime);
                srtList.add(lastObject);
                lastObject = new SRTObject();
                lastObject.setStartTime(time);
                lastObject.setText(figure.getLabel());
            }
            // lastTime holds the previous slot's time when the next slot is examined.
            lastTime = time;
        }

        // An entry still open at the last slot ends one second after that slot's time, e.g. 65000
        // for a last slot at 64000.
        if (lastObject != null) {
            ThumbnailFigure figure = (ThumbnailFigure)list.get(list.size() - 1);
            long endTime = (Long)figure.getData() + 1000;
            lastObject.setEndTime(endTime);
            srtList.add(lastObject);
        }
        srtList.reindex();
        return srtList;
    }

    /**
     * 字幕テキストをロードします。
     */
    protected void loadText() {
        // Shows the first selected slot's text with "\0" turned back into CRLF; an empty selection
        // clears the box.
        if (selectionFigures.length > 0) {
            ThumbnailFigure figure = (ThumbnailFigure)selectionFigures[0];

            String text = figure.getLabel();
            text = text.replace("\0", "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
            subtitleText.setText(text);
        } else {
            subtitleText.setText(""); //$NON-NLS-1$
        }
    }

    /**
     * 選択中の字幕の時間を入力欄に設定します。
     */
    protected void loadTime() {
        // Start shows the first selected slot's time, end shows the last one's time plus one
        // second, and the offset shows the first's milliseconds: slots at 3450 and 5000 give start
        // 3450 ms, end 6000 ms and offset 450.
        if (selectionFigures.length > 0) {
            ThumbnailFigure figure = (ThumbnailFigure)selectionFigures[0];
            long time = (Long)figure.getData();
            long l = time / 1000;
            int ms = (int)(time % 1000);
            startTimeParam.setValue(TimeUtils.toTimeText(time));

            ThumbnailFigure figure2 = (ThumbnailFigure)selectionFigures[selectionFigures.length - 1];
            long time2 = (Long)figure2.getData();
            endTimeParam.setValue(TimeUtils.toTimeText(time2 + 1000));

            minVolumeScale.setValue(Integer.toString(ms));
        } else {
            startTimeParam.setValue("00:00:00.000"); //$NON-NLS-1$
            endTimeParam.setValue("00:00:00.000"); //$NON-NLS-1$
            minVolumeScale.setValue("0"); //$NON-NLS-1$
        }
    }

    private void newSelections(Figure[] newFigures) {
        boolean doload = false;
        // Text is reloaded only for a first selection or a single-slot one, so growing a selection
        // to several slots keeps the typed text for Update to apply to all of them; times are
        // always reloaded.
        if ((selectionFigures.length == 0) || (newFigures.length == 1)) {
            doload = true;
        }

        selectionFigures = newFigures;

        if (doload) {
            loadText();
        }
        loadTime();
    }

    public class FileSelected implements AbstractFileDirChoicer.FileStatusChangeListener {
        public void addList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
        }

        public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setFocus() {
    }

    /**
     * 動画をロードします。
     * @param path 動画のファイルパス
     */
    public void loadVideo(String path) {
        createThumbnails(path);
    }

    /**
     * サムネイルの作成
     * @param path 動画パス
     */
    public void createThumbnails(String path) {
        // Nothing happens without a chosen video or an ffmpeg executable, and the old slots then
        // stay.
        if (this.inputVideoFileChooser.getAbsoluteFilePath().equals("")) //$NON-NLS-1$
        {
            return;
        }

        String ffmpeg = FFMpegUI.getFFmpegOrPureFFMpeg();
        if (ffmpeg == null)
        {
            return;
        }

        FFMpegFileInfomation videoInfo = new FFMpegFLVParser(ffmpeg).parseFile(new File(path));

        String duration = videoInfo.getDuration();
        log.trace(duration);

        // Slot count is the duration rounded up to whole seconds: 65400 ms gives 66 slots, an
        // exact 65000 gives 65.
        long dms = TimeUtils.toMillisecond(duration);
        int index = (int)(dms / 1000L);
        if ((dms % 1000L) != 0) {
            index++;
        }

        // The list is replaced and the previous loading cancelled before a new VideoThumbsCreater
        // is assigned, so cancelLoadVideo still reaches the old one.
        createNewFiguresExplorer();

        fileImageCache.removeAll();
        cancelLoadVideo();

        ThumbnailPreference preference = new ThumbnailPreference();
        preference.clearOldFiles();
        preference.setWidth(240);

        // Thumbnails are 240 wide, and 134 high for 16:9 sources or 180 otherwise.
        if ((videoInfo.getAspectRatio() != null) && videoInfo.getAspectRatio().equals("16:9")) //$NON-NLS-1$
        {
            preference.setHeight(134);
        } else {
            preference.setHeight(180);
        }

        preference.setVideoPath(path);
        videoThumbs = new VideoThumbsCreater(preference);
        videoThumbs.start();

        childrenFiguresExplorer.removeAll();

        for (int i = 0; i < index; i++)
        {
            createThumbnailFigures(preference, i);
        }
        // The checker is created once all slots exist, gets the shell and the slot list, and is
        // handed to the creator before it starts.
        imageChecker = new SimpleImageChecker(preference, this.getSite().getShell(), childrenFiguresExplorer);
        videoThumbs.setImageChecker(imageChecker);
        imageChecker.start();
    }

    private void createThumbnailFigures(ThumbnailPreference preference, int index) {

        // Slot index 0 maps to image number 1; the name built with FileNameUtils.digited(index +
        // 1, 5) points into the preference's base directory.
        String numStr = FileNameUtils.digited(index + 1, 5);

        String fileName = preference.getBaseName() + numStr + "." + preference.getExtension(); //$NON-NLS-1$

        File file = new File(preference.getBaseDir(), fileName);

        // A slot's time starts at its whole second, e.g. index 12 gives 12000.
        long millisecond = index * 1000;

        ThumbnailFigure figure = new ThumbnailFigure(file.getAbsolutePath(), fileImageCache, preference.getWidth(), preference.getHeight());
        figure.setData(millisecond);

        String label = TimeUtils.toTimeText(millisecond, false, true, true, true);

        Label l = new Label(label);
        l.setOpaque(true);
        // Time label at the figure's top-left; setFigureTime later rewrites the child at index 2.
        figure.add(l, new Rectangle(2, 2, 100, 10));

        childrenFiguresExplorer.add(figure);
    }

    /**
     * ビデオの読み取りをキャンセルします。
     */
    public void cancelLoadVideo() {
        // Either part may be absent; the creator object is kept after its executer is cancelled,
        // while the checker reference is dropped.
        if (videoThumbs != null) {
            if (videoThumbs.getExecuter() != null) {
                videoThumbs.getExecuter().cancel();
            }

        }

        if (imageChecker != null) {
            imageChecker.setCancelled(true);
            imageChecker = null;
        }
    }

}
