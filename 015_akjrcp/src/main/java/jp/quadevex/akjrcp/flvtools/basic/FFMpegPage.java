/*
 * Defines a workbench preference page that edits the ffmpeg settings in the workbench-wide
 * preference store. The constructor binds the store and the description before the field editors
 * are built. createFieldEditors then adds two executable path pickers, a help link that opens a
 * web page, and three on/off options, all saved under keys starting with "ffmpeg.".
 */
package jp.quadevex.akjrcp.flvtools.basic;

import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class FFMpegPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage{
	
	public FFMpegPage() {
		// GRID lays the controls of all field editors out in one shared grid whose column count
		// follows the editor with the most controls.
		super(GRID);
		// The store has to be set before createFieldEditors runs, because the field editors load
		// from and save to the page's store.
		setPreferenceStore(PlatformUI.getPreferenceStore());
		setDescription(Messages.getString("ffmpeg_description"));
		initializeDefaults();
	}
	
	private void initializeDefaults() {
	}

	@Override
	protected void createFieldEditors() {
		FileFieldEditor edit = new FileFieldEditor("ffmpeg.ffmpeg_path", Messages.getString("ffmpeg_path"), getFieldEditorParent());
		// The extension array is used as the file dialog's filter pattern.
		edit.setFileExtensions(new String[]{"ffmpeg*"});
		addField(edit);
		// The link is a plain SWT control rather than a field editor, so nothing about it is
		// loaded or saved with the preferences.
		Link link = new Link(getFieldEditorParent(), SWT.NONE);
		link.setText(Messages.getString("ffmpeg.how_to_setup"));
		link.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String url = "http://www.ffmpeg-guide.example/pc/ffmpegnew.html";
				// findProgram looks up the program associated with the html extension and returns
				// null when none is registered, which selects the fallback branch.
				Program p = Program.findProgram("html");
				if (p != null) {
					p.execute(url);
				} else {
					// no program registered for html, fall back to the system default
					Program.launch(url);
				}
			}
		});
		GridData data = new GridData();
		// A file field editor takes three cells (label, text and browse button), so a span of 3
		// gives the link a full row to itself instead of pushing the next editor's cells out of
		// line.
		data.horizontalSpan = 3;
		link.setLayoutData(data);
		FileFieldEditor edit2 = new FileFieldEditor("ffmpeg.pure_ffmpeg_path", Messages.getString("pure_ffmpeg_path"), getFieldEditorParent());
		edit2.setFileExtensions(new String[]{"pure_ffmpeg*"});
		addField(edit2);
		BooleanFieldEditor usePureFFMPEG = new BooleanFieldEditor("ffmpeg.use_pure_ffmpeg", Messages.getString("use_pure_ffmpeg"), getFieldEditorParent());
		addField(usePureFFMPEG);
		
		BooleanFieldEditor useThread = new BooleanFieldEditor("ffmpeg.use_thread", Messages.getString("ffmpeg.use_thread"), getFieldEditorParent());
		addField(useThread);
		BooleanFieldEditor demuxDome = new BooleanFieldEditor("ffmpeg.demux_dome_video", Messages.getString("ffmpeg.demux_dome_video"), getFieldEditorParent());
		addField(demuxDome);
	}
	
	public void init(IWorkbench workbench) {
		this.getPreferenceStore();
	}
	
}
