/*
 * Builds one row of a DVD-to-Xvid chooser for a single title set. The row holds a check box joined
 * to a CheckToRadio group, a scrollable list of the set's files with a check box per file, a
 * read-only combo of audio codecs and a strip of up to nine thumbnails. The constructor probes one
 * file with ffmpeg to fill the combo and renders each thumbnail into a temporary JPEG. The inner
 * file list keeps its checked boxes contiguous and mirrors each box onto the matching thumbnail's
 * enabled state. getEncodingFile returns the checked files in list order.
 */
package jp.quadevex.akjrcp.videotools.dvdtoxvid;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.akjrcp.ffmpeg.FFMpegFLVParser;
import jp.quadevex.akjrcp.ffmpeg.FFMpegFileInfomation;
import jp.quadevex.akjrcp.ffmpeg.FFMpegUI;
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

public class DVDTitleSetComposite extends Composite {
	/**
	 * Holds the thumbnail labels in file order, so label i matches file check box i, which
	 * updateCheck relies on.
	 */
	private List labels = new ArrayList();
	private Button checkbox;
	private DVDTitleSet titleSet;
	private DVDFileList fileList;

	public boolean getSlected() {
		return checkbox.getSelection();
	}

	public DVDTitleSetComposite(Composite parent, int style, DVDTitleSet titleSet, CheckToRadio checkToRadio) {
		super(parent, style);
		this.titleSet = titleSet;
		setLayout(new GridLayout(4, false));

		checkbox = new Button(this, SWT.CHECK);
		checkbox.addSelectionListener(checkToRadio);
		checkToRadio.addButton(checkbox);
		GridData gd = new GridData();
		gd.grabExcessVerticalSpace = true;
		gd.minimumHeight = 100;
		checkbox.setLayoutData(gd);

		File[] files = titleSet.getFiles();
		fileList = new DVDFileList(this, SWT.BORDER | SWT.V_SCROLL, files, 120);

		/* audio tracks */
		Composite panel = new Composite(this, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));

		String ffmpegPath = FFMpegUI.getFFmpeg();
		// The file probed for audio tracks comes from getParseFile, so a set whose first file name
		// ends in 0.VOB is probed through its second file.
		File file = fileList.getParseFile();
		FFMpegFLVParser parser = new FFMpegFLVParser(ffmpegPath);
		FFMpegFileInfomation info = parser.parseFile(file);
		CCombo audio = new CCombo(panel, SWT.READ_ONLY);
		GridData gd2 = new GridData();
		gd2.minimumWidth = 100;
		gd2.grabExcessHorizontalSpace = true;
		audio.setLayoutData(gd2);
		// Each audio track adds its codec string, and the first entry is preselected only when at
		// least one exists.
		int asize = info.countAudioTracks();
		System.out.println("asize:" + asize);
		for (int i = 0; i < asize; i++) {
			audio.add(info.getAudioCodec(i));
		}
		if (audio.getItemCount() > 0) {
			audio.select(0);
		}

		new Label(panel, SWT.NONE);

		/* thumbnail */
		ScrolledComposite scroll = new ScrolledComposite(this, SWT.BORDER | SWT.H_SCROLL);
		scroll.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite labelList = new Composite(scroll, SWT.NONE);
		labelList.setLayout(new GridLayout(9, false));
		scroll.setContent(labelList);
		scroll.setMinSize(SWT.DEFAULT, 100);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		// Creates at most nine thumbnails, matching the nine columns of labelList.
		for (int i = 0; i < files.length && i < 9; i++) {
			try {
				File tmp = File.createTempFile("tmpdvd", ".jpg");
				tmp.deleteOnExit();
				// Files under 20 MiB (20,971,520 bytes) pass 0 to makeThumbnail, and larger ones
				// pass 3.
				if (files[i].length() < 20 * 1024 * 1024) {
					ThumbnailManager.makeThumbnail(files[i], 0, tmp);
				} else {
					ThumbnailManager.makeThumbnail(files[i], 3, tmp);
				}
				Label l = new Label(labelList, SWT.NONE);
				l.setImage(new Image(null, tmp.getAbsolutePath()));
				labels.add(l);
				// A thumbnail starts disabled when its file's check box was left unchecked.
				l.setEnabled(fileList.getButtonSelection(i));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Width grows by 168 pixels per thumbnail actually created, so a file whose thumbnail
		// threw an IOException adds no width.
		scroll.setMinWidth(168 * labels.size());
		scroll.pack();
		scroll.getParent().layout(true);

	}

	public class DVDFileList extends ScrolledComposite {
		private File[] files;
		private Button[] buttons;
		private int listHeight;

		public boolean getButtonSelection(int index) {
			return buttons[index].getSelection();
		}

		public DVDFileList(Composite parent, int style, File[] files, int height) {
			super(parent, style);
			listHeight = height;
			setLayout(new FillLayout());
			Composite compo = new Composite(this, SWT.NONE);
			compo.setLayout(new GridLayout(1, false));
			this.files = files;
			buttons = new Button[files.length];
			DVDToXvidView.log.info("files:" + files.length);

			ChainSelect chainSelect = new ChainSelect();
			// Each file gets a check box labelled with its name minus the last four characters.
			// All boxes start checked except names ending in 0.VOB, compared case-insensitively.
			for (int i = 0; i < files.length; i++) {
				buttons[i] = new Button(compo, SWT.CHECK);
				buttons[i].setText(files[i].getName().substring(0, files[i].getName().length() - 4));
				buttons[i].addSelectionListener(chainSelect);
				if (!files[i].getName().toUpperCase().endsWith("0.VOB")) {
					buttons[i].setSelection(true);
				}
			}

			setContent(compo);
			// Content is at least 22 pixels tall per file, so the list scrolls once that exceeds
			// the fixed height from computeSize.
			setMinSize(100, 22 * files.length);
			setExpandHorizontal(true);
			setExpandVertical(true);
			pack();
		}

		/**
		 * Keeps the checked buttons contiguous: checking a button also checks
		 * the ones before it (except the first), unchecking a button also
		 * unchecks the ones after it.
		 */
		public class ChainSelect implements SelectionListener {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// If the event source is not in buttons, index stays 0 and nothing chains. With
				// five boxes, checking box 3 also checks boxes 1 and 2 but leaves box 0;
				// unchecking box 2 also unchecks boxes 3 and 4.
				int index = 0;
				for (int i = 0; i < buttons.length; i++) {
					if (e.getSource() == buttons[i]) {
						index = i;
						break;
					}
				}

				if (index > 0) {
					boolean selection = buttons[index].getSelection();
					if (selection) {
						for (int j = 1; j < index; j++) {
							if (buttons[j].getSelection() != selection) {
								buttons[j].setSelection(selection);
							}
						}
					} else {
						for (int j = index + 1; j < buttons.length; j++) {
							if (buttons[j].getSelection() != selection) {
								buttons[j].setSelection(selection);
							}
						}
					}
				}

				// Runs after every click, including on box 0, so the thumbnails always follow the
				// boxes.
				updateCheck();
			}
		}

		public void updateCheck() {
			for (int i = 0; i < buttons.length; i++) {
				// Only the first labels.size() boxes have a thumbnail to update.
				if (i < labels.size()) {
					((Label) labels.get(i)).setEnabled(buttons[i].getSelection());
				}
			}
		}

		public File getParseFile() {
			// For files {A_0.VOB, A_1.VOB} this returns A_1.VOB. A set of one file returns that
			// file whatever its name.
			if (files.length == 1) {
				return files[0];
			} else if (files[0].getName().toUpperCase().endsWith("0.VOB")) {
				return files[1];
			} else {
				return files[0];
			}
		}

		public Point computeSize(int wHint, int hHint, boolean changed) {
			Point p = super.computeSize(wHint, hHint, changed);
			// Height is always reported as listHeight, whatever hHint or the content height is.
			p.y = listHeight;
			return p;
		}

		public File[] getSelectedFiles() {
			List array = new ArrayList();
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].getSelection()) {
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

	public int getAudioTrack() {
		return 0;
	}
}
