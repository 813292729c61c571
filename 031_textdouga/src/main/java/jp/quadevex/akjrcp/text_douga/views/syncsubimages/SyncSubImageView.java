/*
 * Builds an Eclipse view that turns a subtitle file and image lists into script text. Choosing an
 * .srt file creates one SubtitleData row per cue, and each row holds an inside list and an after
 * list of images. A separate before list sits above the rows, and an optional audio file and start
 * offset can be chosen. Any change to an image list re-runs updateStatus, which enables exec, and
 * refreshes a preview label through a cache shared by all lists. exec sends export headers,
 * SyncSubBuilder output and a ;#syncsub save block to TextDougaView. loadText reads that block
 * back from the clipboard.
 */
package jp.quadevex.akjrcp.text_douga.views.syncsubimages;

import com.galtazo.lib.swt.images.cashe.ResizedImageCache;
import jp.quadevex.akjrcp.ui.param.ParamTime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quadevex.akjrcp.commons.ui.AbstractFileDirChoicer;
import jp.quadevex.akjrcp.commons.ui.EditableFileList;
import jp.quadevex.akjrcp.commons.ui.FileDirChoicer;
import jp.quadevex.akjrcp.ui.param.LayoutDataBuilder;
import jp.quadevex.akjrcp.commons.ui.widget.WidgetBuilder;
import com.galtazo.lib.swt.util.ClipboardUtil;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
import jp.quadevex.akjrcp.subtitle.StandardSubObject;
import jp.quadevex.akjrcp.subtitle.SubtitleUtils;
import jp.quadevex.akjrcp.subtitle.srt.SRTList;
import jp.quadevex.akjrcp.text_douga.parser.ParserUtils;
import jp.quadevex.akjrcp.text_douga.parser.PropertyUtils;
import jp.quadevex.akjrcp.text_douga.rcp.Messages;
import jp.quadevex.akjrcp.text_douga.rcp.TextDougaView;
import jp.quadevex.akjrcp.util.TimeUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Rows are rebuilt inside composite on each .srt load, and updateStatus, toTextDougaText,
 * toSaveText and loadText all cast composite's children to SubtitleData, so composite must hold
 * nothing else.
 */
public class SyncSubImageView extends ViewPart {
	public static Log log=LogFactory.getLog(SyncSubImageView.class);
	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = SyncSubImageView.class.getName();
	/**
	 * Text is read raw by getSize in WIDTHxHEIGHT form; empty text means no size was picked.
	 */
	private CCombo size;
	public String getSize(){
		return size.getText();
	}
	/**
	 * Empty text makes exec write #export_fps=15.
	 */
	private CCombo fps;
	public String getFps(){
		return fps.getText();
	}
	private int imageIndex;
	private FileDirChoicer inputSubtitle;
	private ScrolledComposite scroll;
	private Composite composite;
	private Composite baseComposite;
	private EditableFileList beforeFiles;
	private FileDirChoicer inputAudio;
	private Button execButton;

	/**
	 * One cache serves the before preview and every row preview, resizing each loaded image to
	 * imgWidth by imgHeight.
	 */
	private ResizedImageCache imageCache;
	/**
	 * Preview size in pixels, used both as the cache's resize target and as the size hint of every
	 * preview label.
	 */
	private int imgWidth=240;
	private int imgHeight=135;
	private Menu popUpMenu;
	private double audioOffset;
	/**
	 * getTime is divided by 1000.0 wherever it is written as start, so a value of 1500 becomes
	 * start=1.5.
	 */
	private ParamTime offsetTime;
	/**
	 * The constructor.
	 */
	public SyncSubImageView() {
	}

	public void createPartControl(Composite parent) {
		// The cache must exist before any list listener can fire, because UpdateLabelListener
		// loads through it.
		imageCache=new ResizedImageCache();
		imageCache.setWidth(imgWidth);
		imageCache.setHeight(imgHeight);
		imageCache.setMaxSize(100);

		Composite base=new Composite(parent, SWT.NONE);
		base.setLayout(new GridLayout());
		
		Composite fields=WidgetBuilder.createTwoGridLayoutComposite(base, SWT.NONE);
		// The blank entries give an empty choice, which leads to the 1280x736 export default and
		// to no width/height in the default line.
		size=createCCombo(fields, Messages.getString("exportimg.size"),new String[]{"", "160x120", "320x240", "640x480","","720x480","","320x180","720x405","1280x720","","320x176","640x352"}, 0);
		size.setText("320x176");
		fps=createCCombo(fields, Messages.getString("exportimg.fps"),new String[]{"","1","5","10","12","14.895","15","20","24","25","29.97","30"}, 0);
		fps.setText("5");
		
		
		inputSubtitle=new FileDirChoicer(base, SWT.NONE, 0, Messages.getString("syncsub.subtitle"));
		inputSubtitle.setLayoutData(LayoutDataBuilder.fillHorizontalGridData());
		inputSubtitle.setFilterExtensions(ParserUtils.toMixFilterExtensions(new String[]{"srt","txt"}));
		// Only adding a file rebuilds the rows; removing the subtitle file leaves the existing
		// rows in place.
		inputSubtitle.addFileListChangeListener(new AbstractFileDirChoicer.FileStatusChangeListener() {
			@Override
			public void addList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
				loadSubtitleFile();
			}
			@Override
			public void removeList(AbstractFileDirChoicer.FileStatusChangeEvent event) {
				
			}
		});
		
		inputAudio=new FileDirChoicer(base, SWT.NONE, 0, Messages.getString("syncsub.audio"));
		inputAudio.setLayoutData(LayoutDataBuilder.fillHorizontalGridData());
		inputAudio.setFilterExtensions(ParserUtils.toMixFilterExtensions(ParserUtils.audios));
		
		baseComposite=new Composite(base, SWT.NONE);
		baseComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		baseComposite.setLayout(new GridLayout(2,true));
		
		WidgetBuilder.createLabel(baseComposite, Messages.getString("syncsub.before"));
		Composite otherControler=WidgetBuilder.createGridLayoutComposite(baseComposite, SWT.NONE,2,false);
	
		Composite files=WidgetBuilder.createGridLayoutComposite(baseComposite, SWT.NONE,2,false);
		files.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label  imgLabel=new Label(files, SWT.BORDER);
		beforeFiles=WidgetBuilder.createFileList(files, SWT.NONE, "*.gif;*.png;*.jpg;*.bmp");
		
		beforeFiles.setLayoutData(LayoutDataBuilder.hintGridData(-1, -1));
		beforeFiles.setShowNameOnly(true);
		// Every change to the before list re-checks whether exec can run.
		beforeFiles.addPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				updateStatus();
			}
		});
		
		offsetTime=new ParamTime(otherControler, SWT.BORDER, "time",Messages.getString("syncsub.offsettime"));
		
		
		imgLabel.setLayoutData(LayoutDataBuilder.hintGridData(imgWidth, imgHeight));
		
		// One listener handles both property and selection changes, so the preview follows either
		// edits or clicks in the list.
		UpdateLabelListener  labelListener=new UpdateLabelListener(beforeFiles,imgLabel);
		beforeFiles.addPropertyChangeListener(labelListener);
		beforeFiles.addSelectionChangedListener(labelListener);
		
		scroll=new ScrolledComposite(base, SWT.V_SCROLL|SWT.BORDER);
		GridData gdata=new GridData(GridData.FILL_BOTH);
		gdata.grabExcessVerticalSpace=true;
		scroll.setLayoutData(gdata);
		
		composite=new Composite(scroll, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout(1, false));
		
		scroll.setContent(composite);
		// A starting height of 250 applies until loadSubtitleFile recomputes it from the real row
		// heights.
		scroll.setMinSize(-1, 250);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		
		execButton=WidgetBuilder.createButton(base, "exec");
		// Stays disabled until updateStatus finds at least one image in any list.
		execButton.setEnabled(false);
		execButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exec();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		createPopupMenus(base);
	}
	private void createPopupMenus(Composite base){
		
		popUpMenu = new Menu(this.getSite().getShell(), SWT.POP_UP);
		base.setMenu(popUpMenu);
		MenuItem loadData = WidgetBuilder.createPushMenu(popUpMenu, "load from clipboard");
		loadData.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				String text=ClipboardUtil.getCurrentText(getSite().getShell().getDisplay());
				// loadText splits on "\n" only, so without this each line from a Windows clipboard
				// would keep a trailing carriage return inside its file paths.
				text=text.replace("\r\n", "\n");
				loadText(text);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});

	}
	/**
	 * Reads the chosen file as SRT with MS932 encoding and replaces all rows with one per cue; the
	 * before list is emptied even if the read then fails, while the old rows stay.
	 */
	public void loadSubtitleFile(){
		File file=inputSubtitle.getFile();
		
		// A .txt choice passes the file filter but is ignored here.
		if(file.getName().toLowerCase().endsWith(".srt")){
			try {
				beforeFiles.clear();
				SRTList list=SubtitleUtils.loadSrt(file, "MS932");
				List<StandardSubObject> subs=list.convertStandardSubtitleDataList();
				//remove all
				Control[] controls = composite.getChildren();
				// Old rows are disposed before new ones are added, so their image lists are lost
				// on every reload.
				for(int i=0;i<controls.length;i++){
					controls[i].dispose();
				}
				log.info("disposed all");
				
				// Rows are created in cue order, and toSaveText and loadText rely on that order to
				// match save lines to rows by index.
				for(int i=0;i<subs.size();i++){
					SubtitleData data=new SubtitleData(composite, SWT.BORDER);
					data.setData(subs.get(i));
				}
				
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// layout must run first so getBounds reports real heights; three rows of 80 px give
			// 240 + 3*6 = 258 as the minimum scroll height.
			composite.layout();
			Control[] controls = composite.getChildren();
			int total=0;
			for(int i=0;i<controls.length;i++){
				total+=controls[i].getBounds().height;
			}
			total+=6*controls.length;
			scroll.setMinSize(-1, total);
		}
	}
	/**
	 * Shows one image from fileList in target: the first selected file, or the last file in the
	 * list when nothing is selected.
	 */
	public class UpdateLabelListener implements IPropertyChangeListener,ISelectionChangedListener {
		
		private Label target;
		private EditableFileList fileList;

		public UpdateLabelListener(EditableFileList fileList,Label target) {
			this.target=target;
			this.fileList=fileList;
		}

		public void updateImage(){
			if(fileList.getFileList()!=null && fileList.getFileList().length!=0){
				log.info("property change:"+fileList.getFileList().length);
				Image img;
				File[] selections = fileList.getSelectionFiles();
				if(selections.length==0){
					// With no selection the most recently listed file is previewed.
					img=imageCache.loadImage(fileList.getFileList()[fileList.getFileList().length-1]);
				}else{
					img=imageCache.loadImage(selections[0]);
				}
				if(img!=null){
					log.trace(img.getBounds());
				}
				// A null image clears the label.
				target.setImage(img);
			}else{
				log.trace("no image");
				target.setImage(null);
			}
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			updateImage();
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			updateImage();
		}
	}
	
	/**
	 * Fills TextDougaView with the generated script and brings that view to the front; export type
	 * and mode are both set to 0 first.
	 */
	public void exec(){
		TextDougaView view;
		view = (TextDougaView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(TextDougaView.ID);
		view.setExportType(0);
		view.setExportMode(0);
		String text="";
		
		
		// An empty size writes 1280x736 here, while toTextDougaText then omits width and height.
		if(getSize().length()>0){
			text+="#export_size="+getSize();
		}else{
			text+="#export_size=1280x736";
		}
		text+="\n";
		if(getFps().length()>0){
			text+="#export_fps="+getFps();
		}else{
			text+="#export_fps=15";
		}
		text+="\n";
		
		text+=toTextDougaText();
		
		
		
		view.setText(text);
		// Called after setText so the target view's undo/redo state reflects the replaced text.
		view.updateUndoRedo();
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(view);
	}
	/**
	 * Enables exec when the before list or any row's inside or after list holds a file, and
	 * disables it otherwise; the loop stops at the first row with a file.
	 */
	protected void updateStatus() {
		boolean hasfile=false;
		if(beforeFiles.getFileList()!=null && beforeFiles.getFileList().length>0){
			hasfile=true;
		}
		
		if(!hasfile){
			Control[] controls = composite.getChildren();
			for(int i=0;i<controls.length;i++){
				SubtitleData sdata=(SubtitleData)controls[i];
				if( (sdata.getInsideFiles().getFileList()!=null && sdata.getInsideFiles().getFileList().length>0)|| (sdata.getAfterFiles().getFileList()!=null && sdata.getAfterFiles().getFileList().length>0)){
					hasfile=true;
					break;
				}
			}
		}
		
		if(hasfile){
			execButton.setEnabled(true);
		}else{
			execButton.setEnabled(false);
		}
	}

	/**
	 * Builds the script body: an optional audio block, a default line, the builder's result lines
	 * in order, then the save block.
	 */
	public String toTextDougaText(){
		SyncSubBuilder builder=new SyncSubBuilder();
		// The offset goes to the builder even when no audio path is set, but the #start line is
		// written only alongside an audio path.
		builder.setAudioOffset(offsetTime.getTime());
		
		builder.setFfmpegPath(FFMpegUI.getFFmpegOrPureFFMpeg());
		
		String text="";
		if(!inputAudio.getAbsoluteFilePath().equals("")){
			if(offsetTime.getTime()!=0){
				// An offset of 2500 writes #start=2.5 just above the audio path.
				text+="#start="+(offsetTime.getTime()/1000.0)+"\n";
			}
			text+=inputAudio.getAbsoluteFilePath()+"\n";
			builder.setAudioPath(inputAudio.getAbsoluteFilePath());
		}else{
			builder.setAudioPath(null);
		}
		text+="#default,fadein=0,fadeout=0";
		
		if(getSize().length()>0){
			// "320x176" splits into 320 and 176 and adds ",width=320,height=176"; text without an
			// x adds nothing.
			String[] wh=getSize().split("x");
			if(wh.length>1){
				text+=",width="+wh[0]+",height="+wh[1];
			}
			
		}
		text+="\n";
		builder.setBeforeFiles(beforeFiles.getFileList());
		
		Control[] controls = composite.getChildren();
		List<SyncSubBuilder.SyncImageData> syncImageDataList=new ArrayList<SyncSubBuilder.SyncImageData>();
		// One SyncImageData per row, in row order, pairing the cue with its inside and after
		// files.
		for(int i=0;i<controls.length;i++){
			SubtitleData sdata=(SubtitleData)controls[i];
			syncImageDataList.add(new SyncSubBuilder.SyncImageData(sdata.getData(),sdata.getInsideFiles().getFileList(), sdata.getAfterFiles().getFileList()));
		}
			
		builder.setSyncImageDatas(syncImageDataList);
		List<SyncSubBuilder.ResultData> resultDatas = builder.buildText();
		for(int i=0;i<resultDatas.size();i++){
			text+=resultDatas.get(i).toString();
		}
			
		// The save block is appended last so the generated text carries its own state; loadText
		// skips every line before the ;#syncsub header.
		text+=toSaveText();
		
		return text;
	}
	/**
	 * One row per cue: a text label on top, then two equal columns, each with a time label, a
	 * preview and an image list (inside under the start time, after under the end time).
	 */
	public class SubtitleData extends Composite{
		public EditableFileList getInsideFiles() {
			return insideFiles;
		}
		public EditableFileList getAfterFiles() {
			return afterFiles;
		}
		private EditableFileList insideFiles;
		private EditableFileList afterFiles;
		private Label startTime;
		private Label text;
		private Label endTime;
		StandardSubObject data;
		public SubtitleData(Composite parent, int style) {
			super(parent, style);
			setLayout(new GridLayout());
			setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			text=new Label(this, SWT.BORDER);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			
			Composite centerSplit=WidgetBuilder.createGridLayoutComposite(this, SWT.NONE,2,true);
			centerSplit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			Composite files1=WidgetBuilder.createGridLayoutComposite(centerSplit, SWT.NONE,2,false);
			Composite files2=WidgetBuilder.createGridLayoutComposite(centerSplit, SWT.NONE,2,false);
			files1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			files2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			Composite timeAndImage=WidgetBuilder.createGridLayoutComposite(files1, SWT.NONE);
			startTime=new Label(timeAndImage, SWT.NONE);
			Label imgLabel=new Label(timeAndImage, SWT.BORDER);
			
			insideFiles=WidgetBuilder.createFileList(files1, SWT.NONE, "*.gif;*.png;*.jpg;*.bmp");
			insideFiles.setShowNameOnly(true);
			insideFiles.setLayoutData(LayoutDataBuilder.hintGridData(-1, -1));
			// Like the before list, each row list re-runs the outer updateStatus so exec reflects
			// images anywhere in the view.
			insideFiles.addPropertyChangeListener(new IPropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					updateStatus();
				}
			});
			
			imgLabel.setLayoutData(LayoutDataBuilder.hintGridData(imgWidth, imgHeight));
			
			UpdateLabelListener  labelListener=new UpdateLabelListener(insideFiles,imgLabel);
			insideFiles.addPropertyChangeListener(labelListener);
			insideFiles.addSelectionChangedListener(labelListener);
			
			
			Composite timeAndImage2=WidgetBuilder.createGridLayoutComposite(files2, SWT.NONE);
			endTime=new Label(timeAndImage2, SWT.NONE);
			Label imgLabel2=new Label(timeAndImage2, SWT.BORDER);
			
			afterFiles=WidgetBuilder.createFileList(files2, SWT.NONE, "*.gif;*.png;*.jpg;*.bmp");
			
			afterFiles.setLayoutData(LayoutDataBuilder.hintGridData(-1, -1));
			afterFiles.setShowNameOnly(true);
			
			afterFiles.addPropertyChangeListener(new IPropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					updateStatus();
				}
			});
			
			imgLabel2.setLayoutData(LayoutDataBuilder.hintGridData(imgWidth, imgHeight));
			
			UpdateLabelListener  labelListener2=new UpdateLabelListener(afterFiles,imgLabel2);
			afterFiles.addPropertyChangeListener(labelListener2);
			afterFiles.addSelectionChangedListener(labelListener2);
			
		}
		/**
		 * This overloads Widget.setData(Object) rather than overriding it, so only calls made with
		 * a StandardSubObject fill the labels and the data field.
		 */
		public void setData(StandardSubObject subObject) {
			text.setText(subObject.getText());
			startTime.setText(TimeUtils.toTimeText(subObject.getStartTime()	));
			endTime.setText(TimeUtils.toTimeText(subObject.getEndTime()	));
			this.data=subObject;
		}
		/**
		 * Covariant override of Widget.getData(), so any caller of getData on this row gets the
		 * cue rather than SWT's application data.
		 */
		@Override
		public StandardSubObject getData() {
			return data;
		}
		
	}
	
	/**
	 * Returns defaultValue for null or unparsable text, e.g. "abc" with default 0 gives 0.0, and
	 * prints the result to standard output.
	 */
	public double toDouble(String num,double defaultValue){
		if(num==null){
			return defaultValue;
		}
		double ret=defaultValue;
		try{
			ret=Double.parseDouble(num);
		}catch(Exception e){
			
		}
		System.out.println(ret);
		return ret;
	}
	/**
	 * Wraps a label and a combo in a two-column composite, with a width hint of 100 on the combo;
	 * values are added in order, blanks included.
	 */
	private CCombo createCCombo(Composite parent, String label, String[] values,int style){
		Composite p2 = WidgetBuilder.createTwoGridLayoutComposite(parent, SWT.NONE);
		
		WidgetBuilder.createLabel(p2, label);
		CCombo combo = new CCombo(p2, style);
		combo.setLayoutData(LayoutDataBuilder.hintGridData(100, 0));
		for(int i = 0;i < values.length;i++){
			combo.add(values[i]);
		}

		return  combo;
	}
	public void setFocus() {
	}
	/**
	 * Parses a save block from toSaveText: the header sets audio, subtitle and offset, the next
	 * line fills the before list, and each later line starting with ; fills the row at the same
	 * index.
	 */
	public void loadText(String text){
		String[] lines = text.split("\n");
		boolean header=false;
		int index=0;
		Control[] controls=null;
		for(int i=0;i<lines.length;i++){
			if(!header){
				if(lines[i].startsWith(";#syncsub")){
					header=true;
					String[] paths = lines[i].split(",");
					inputAudio.setFilePath(paths[1]);
					// trailing empty fields are dropped by split, so the subtitle path may be absent
					if(paths.length>2 && paths[2].length()>0){
						inputSubtitle.setFilePath(paths[2]);
						// The subtitle is loaded before the rows are read, because
						// loadSubtitleFile creates the rows the later lines fill.
						loadSubtitleFile();
					}
					
					if(paths.length>2){
						// For ";#syncsub1.0,a.wav,b.srt,start=1.5" this skips 12 + 5 + 2
						// characters and yields "b.srt,start=1.5" for lineToMap.
						String last = lines[i].substring(paths[0].length()+paths[1].length()+2);
						Map<String, String> map = ParserUtils.lineToMap(last, "");
						if(map.get("start")!=null){
							double startTime=PropertyUtils.getDoubleValue( map.get("start"), 0);
							// The start value is passed back as seconds text, e.g. "1.5".
							offsetTime.setValue(""+startTime);
						}else{
							offsetTime.setValue("0");
						}
						
					}
					// The line after the header is always taken as the before list, whatever it
					// holds.
					i++;//skip
					// Captured after loadSubtitleFile, so these are the freshly created rows.
					controls=composite.getChildren();
					beforeFiles.clear();
					// The before line starts with ;, so ";a.png;b.png" splits into "", a.png and
					// b.png, and the empty piece is skipped.
					String[] befores = lines[i].split(";");
					for(int j=0;j<befores.length;j++){
						if(befores[j].length()>0){
							beforeFiles.addFilePath(befores[j]);
						}
					}
				}
			}else{
				if(lines[i].startsWith(";")){
					String tmp = lines[i].substring(1);
					// ";a.png," gives only the inside part, ",b.png" gives an empty inside part,
					// and "," splits to an empty array, so such a row gets no files.
					String[] in_af = tmp.split(",");
					// Lines beyond the number of rows are read but change nothing.
					if(controls!=null && controls.length>index){
						if(in_af.length>0){
							String[] insides = in_af[0].split(";");
							for(int j=0;j<insides.length;j++){
								SubtitleData sdata=(SubtitleData)controls[index];
								if(insides[j].length()>0){
									sdata.getInsideFiles().addFilePath(insides[j]);
									sdata.layout();
								}
							}
							if(in_af.length>1){
								String[] afters = in_af[1].split(";");
								for(int j=0;j<afters.length;j++){
									SubtitleData sdata=(SubtitleData)controls[index];
									if(afters[j].length()>0){
										sdata.getAfterFiles().addFilePath(afters[j]);
										sdata.layout();
									}
								}
							}
						}
					}
						
					// The index advances for every ; line, including empty ones, so each line
					// stays matched to its row.
					index++;
				}
			}
		}
	}
	/**
	 * Writes the header with the audio and subtitle paths plus an optional ",start=seconds", one
	 * ;-joined line of before paths, then one ";inside,after" line per row in row order.
	 */
	public String toSaveText(){
		String text=";#syncsub1.0,";
		String options="";
		if(offsetTime.getTime()!=0){
			options+=",start="+(offsetTime.getTime()/1000.0);
		}
		
		text+=inputAudio.getAbsoluteFilePath()+","+inputSubtitle.getAbsoluteFilePath()+options+"\n";

		
		String befores="";
		File[] file = beforeFiles.getFileList();
		for(int j=0;j<file.length;j++){
			befores+=file[j].getAbsolutePath();
			if(j!=file.length-1){
				befores+=";";
			}
		}
		// A leading ; marks the line; an empty before list writes just ";".
		text+=";"+befores+"\n";
		Control[] controls = composite.getChildren();
		
		for(int i=0;i<controls.length;i++){
			
			SubtitleData sdata=(SubtitleData)controls[i];
			
			String insides="";
			if(sdata.getInsideFiles().getFileList()!=null){
				
				File[] files = sdata.getInsideFiles().getFileList();
				for(int j=0;j<files.length;j++){
					insides+=files[j].getAbsolutePath();
					if(j!=files.length-1){
						insides+=";";
					}
				}
			}
			
			String afters="";
			if(sdata.getAfterFiles().getFileList()!=null){
				
				File[] files = sdata.getAfterFiles().getFileList();
				for(int j=0;j<files.length;j++){
					afters+=files[j].getAbsolutePath();
					if(j!=files.length-1){
						afters+=";";
					}
				}
			}
			// Two inside files and one after file give ";C:\a.png;C:\b.png,C:\c.png".
			text+=";"+insides+","+afters+"\n";
			
		}
		return text;
	}
}
