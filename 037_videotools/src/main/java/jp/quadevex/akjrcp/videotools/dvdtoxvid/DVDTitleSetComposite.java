/*
 * Builds one row of a DVD title-set picker: a check box that joins a CheckToRadio group, a
 * scrollable list of the set's files with check boxes, a combo of the audio tracks ffmpeg finds in
 * one chosen file, and a strip of up to nine thumbnails. Toggling a file runs ChainSelect.
 * Checking a file also checks every file from index 1 up to it, and unchecking one unchecks every
 * file after it. updateCheck then greys out the thumbnails of unchecked files. getEncodingFile
 * returns the checked files in list order.
 */
package jp.quadevex.akjrcp.videotools.dvdtoxvid;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFileInfomation;
import jp.quadevex.akjrcp.flvtools.explorer.ThumbnailManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

public class DVDTitleSetComposite extends Composite {
	/**
	 * Thumbnail labels in file order, read by updateCheck to grey out the label for file i.
	 */
	private List labels = new ArrayList();
	private Button checkbox;
	private DVDTitleSet titleSet;
	private DVDFileList fileList;
	
	/**
	 * Reports this title set's own check box, not the per-file boxes.
	 */
	public boolean getSlected(){
		return checkbox.getSelection();
	}
	public DVDTitleSetComposite(Composite parent, int style,
			DVDTitleSet titleSet, CheckToRadio checkToRadio) {
		super(parent, style);
		this.titleSet = titleSet;
		GridLayout layout = new GridLayout(4, false);
		this.setLayout(layout);
		checkbox = new Button(this, SWT.CHECK);
		checkbox.addSelectionListener(checkToRadio);
		checkToRadio.addButton(checkbox);

		GridData g = new GridData();
		g.grabExcessVerticalSpace = true;
		g.minimumHeight = 100;
		checkbox.setLayoutData(g);

		File[] files = titleSet.getFiles();
		fileList = new  DVDFileList(this, SWT.BORDER | SWT.V_SCROLL, files, 120);

		Composite panel = new Composite(this, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));
		
		String ffmpegPath = PlatformUI.getPreferenceStore().getString(
				"ffmpeg.ffmpeg_path");

		// Only one file is probed for audio tracks; see getParseFile for which one.
		File file = fileList.getParseFile();
		FFMpegFLVParser parser = new FFMpegFLVParser(ffmpegPath);
		FFMpegFileInfomation info = parser.parseFile(file);
		
		CCombo audio = new CCombo(panel, SWT.READ_ONLY);
		GridData gd = new GridData();
		gd.minimumWidth = 100;
		gd.grabExcessHorizontalSpace = true;
		audio.setLayoutData(gd);
		
		// One combo entry per audio track, in track order; with no tracks nothing is selected.
		int asize = info.countAudioTracks();
		System.out.println("asize:"+asize);
		for(int i = 0; i < asize; i++){
			audio.add(info.getAudioCodec(i));
		}
		if(audio.getItemCount() > 0){
			audio.select(0);
		}
		
		// empty filler cell
		new Label(panel, SWT.NONE);
		
		ScrolledComposite  scroll = new ScrolledComposite(this, SWT.BORDER | SWT.H_SCROLL);
		scroll.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		
		Composite labelList = new Composite(scroll, SWT.NONE);
		labelList.setLayout(new GridLayout(9,false));

		
		scroll.setContent(labelList);
		scroll.setMinSize(-1, 100);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		
		// At most nine thumbnails, matching the nine columns of labelList, so they sit in a single
		// row.
		for (int i = 0; i < files.length && i < 9; i++) {
			
			try {
				File tmp = File.createTempFile("tmpdvd",".jpg");
				tmp.deleteOnExit();
				// ffmpeg would stop to ask before overwriting the empty file
				tmp.delete();
				
				// Files under 20 MiB (20 * 1024 * 1024 = 20,971,520 bytes) pass 0 to
				// makeThumbnail, larger ones pass 3.
				if (files[i].length() < 20 * 1024 * 1024) {
					// 20MB
					ThumbnailManager.makeThumbnail(files[i], 0, tmp);
				} else {
					ThumbnailManager.makeThumbnail(files[i],  3, tmp);
				}
				
				Label label = new Label(labelList, SWT.NONE);
				// If no thumbnail was written, the label stays empty but is still added.
				if (tmp.length() > 0) {
					label.setImage(new Image(null,tmp
						.getAbsolutePath()));
				}
				labels.add(label);
				// Starts greyed out to match the file's initial check state.
				label.setEnabled(fileList.getButtonSelection(i));
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 168 pixels per thumbnail, e.g. nine labels need a minimum width of 1512.
		scroll.setMinWidth(labels.size() * 168);
		
		
		scroll.pack();
		scroll.getParent().layout(true);
	}

	public class DVDFileList extends ScrolledComposite {

		private File[] files;

		private Button[] buttons;

		private int listHeight;
		
		public boolean getButtonSelection(int index){
			return buttons[index].getSelection();
		}
		
		public DVDFileList(Composite parent, int style ,File[] files, int height) {
			super(parent, style);
			
			listHeight = height;
			FillLayout layout = new FillLayout();

			this.setLayout(layout);
			Composite compo = new Composite(this, SWT.NONE);


			compo.setLayout(new GridLayout(1, false));
			this.files = files;
			buttons = new Button[files.length];
			
			DVDToXvidView.log.info("files:"+files.length);

			ChainSelect chainSelect = new ChainSelect();

			for (int i = 0; i < files.length; i++) {

				buttons[i] = new Button(compo, SWT.CHECK);

				// Drops the last four characters, e.g. "VTS_01_1.VOB" shows as "VTS_01_1".
				buttons[i].setText(files[i].getName().substring(0,
						files[i].getName().length() - 4));
				buttons[i].addSelectionListener(chainSelect);

				// Names ending in "0.VOB" start unchecked; every other file starts checked.
				if (!files[i].getName().toUpperCase().endsWith("0.VOB")) {
					buttons[i].setSelection(true);
				}
			}

			this.setContent(compo);
			// Allows 22 pixels per check box row.
			this.setMinSize(100, buttons.length * 22);
			this.setExpandHorizontal(true);
			this.setExpandVertical(true);

			this.pack();
		}

		public class ChainSelect implements SelectionListener {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// If the source is not found, index stays 0 and only updateCheck runs.
				int index = 0;

				for (int i = 0; i < buttons.length; i++) {
					if (e.getSource() == buttons[i]) {
						index = i;
						break;
					}
				}
				// The first file never changes the others.
				if (index > 0) {
					boolean selection = buttons[index].getSelection();
					if (selection) {
						// Starts at 1, so checking a later file leaves file 0 as it was.
						for (int i = 1; i < index; i++) {
							if (buttons[i].getSelection() != selection) {
								buttons[i].setSelection(selection);
							}
						}
					} else {
						for (int i = index + 1; i < buttons.length; i++) {
							if (buttons[i].getSelection() != selection) {
								buttons[i].setSelection(selection);
							}
						}
					}
				}
				updateCheck();
			}
		}
		
		public void updateCheck(){
			for(int i = 0; i < buttons.length; i++){
				// Files beyond the ninth have no thumbnail, so the loop is bounded by the label
				// count.
				if(i < labels.size()){
					((Label)labels.get(i)).setEnabled(buttons[i].getSelection());
				}
			}
		}
		
		/**
		 * With [VTS_01_0.VOB, VTS_01_1.VOB] this returns the second file; with a single file, that
		 * file is returned whatever its name.
		 */
		public File getParseFile(){
			if(files.length == 1){
				return files[0];
			}
			if(files[0].getName().toUpperCase().endsWith("0.VOB")){
				return files[1];
			} else {
				return files[0];
			}
		}
		public Point computeSize(int wHint, int hHint, boolean changed){
			Point p = super.computeSize (wHint, hHint, changed);
			// The height is always the fixed listHeight (120 here), whatever the file count, so
			// longer lists scroll instead of growing the row.
			p.y = listHeight;
			return p;
		}
		public File[] getSelectedFiles() {
			List array = new ArrayList();
			for (int i = 0; i < buttons.length; i++) {
				if(buttons[i].getSelection()){
					array.add(files[i]);
				}
			}
			return (File[]) array.toArray(new File[array.size()]);
		}
	}

	public File[] getEncodingFile() {
		return fileList.getSelectedFiles();
	}

	private long getTotalSize() {
		return 0;
	}
	public int getAudioTrack(){
		
		return 0;
	}

}
