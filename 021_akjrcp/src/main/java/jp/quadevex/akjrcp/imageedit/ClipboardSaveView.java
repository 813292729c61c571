/*
 * Eclipse view with two mutually exclusive toggle buttons that start and stop an
 * AutoClipboardSave, plus a text field for a folder name that defaults to today's date as
 * yyyyMMdd. Turning monitoring on creates that folder under saveFolder and starts a new saver that
 * writes into it with the folder name as file prefix. Turning it off stops the current saver.
 * ToggleGroupComposite clears the other toggles whenever one is selected.
 */
package jp.quadevex.akjrcp.imageedit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.quadevex.akjrcp.imageedit.clipboard.AutoClipboardSave;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class ClipboardSaveView extends ViewPart {

	public static Log log = LogFactory.getLog(ClipboardSaveView.class);


	
	/**
	 * The ID of the view.
	 */
	public static final String ID = ClipboardSaveView.class.getName();
	
	/**
	 * Base path under the user's home directory. The folder-name text is appended each time saving
	 * starts.
	 */
	private String saveFolder = System.getProperty("user.home") + "/" + "My Documents/captures/";

	/**
	 * The constructor.
	 */
	public ClipboardSaveView() {
	}

	/**
	 * Creates the view's controls.
	 */
	public void createPartControl(Composite parent) {
					
		// Four columns, of which the toggle group and the folder text take the first two cells.
		GridLayout layout = new GridLayout(4, /*numEqualSize*/false);
		parent.setLayout(layout);
		
		ToggleGroupComposite toggleOnOff = new ToggleGroupComposite(this, parent, SWT.NONE);
		toggleOnOff.setLayout(new GridLayout(2, true));
		
		Button toggleOn = new Button(toggleOnOff, SWT.TOGGLE);
		toggleOn.setText("monitorOn");
		// addButton makes the group deselect the other toggle. SaveOnAction is registered after
		// it.
		toggleOnOff.addButton(toggleOn);
		toggleOn.addSelectionListener(new SaveOnAction());
		
		Button toggleOff = new Button(toggleOnOff, SWT.TOGGLE);
		toggleOff.setText("monitorOff");
		toggleOnOff.addButton(toggleOff);
		toggleOff.addSelectionListener(new SaveOffAction());
		
		// The text is read again at each start, so an edit takes effect the next time monitoring
		// is turned on.
		folderName = new Text(parent,  SWT.NONE);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		folderName.setText(format.format(new Date()));
		
		
	}

	private Text folderName;
	
	public void setFocus() {
	}
	
	
	
	public class SaveOnAction implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent arg0) {
		}

		public void widgetSelected(SelectionEvent arg0) {
            // A saver is created only when none exists or the last one has stopped. Pressing on
            // again while saving leaves the running saver alone.
            if (autoSave == null || ! autoSave.isSaving()) {
            	autoSave = new AutoClipboardSave();
        		File f = new File(saveFolder + folderName.getText() + "/");
        		
        		// Missing parent directories are created as well, before the saver is pointed at
        		// the folder.
        		f.mkdirs();
        		
            	autoSave.setSaveDirectory(saveFolder + folderName.getText() + "/");
            	// For example, the folder text "shots" gives the prefix "shots_".
            	autoSave.setPrefix(folderName.getText() + "_");
            	autoSave.startSave();
            }
		}
		
	}

	AutoClipboardSave autoSave;
	
	public class SaveOffAction implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent arg0) {
		}

		public void widgetSelected(SelectionEvent arg0) {
			// Pressing off before any on does nothing.
			if (autoSave != null) {
				autoSave.stopSave();
			}
		}
	}
	
	public static class ToggleGroupComposite extends Composite 
	implements SelectionListener {

		final ClipboardSaveView owner;
		
		public ToggleGroupComposite(ClipboardSaveView owner, Composite parent, int style) {
			super(parent, style);
			this.owner = owner;
		}

		public void widgetDefaultSelected(SelectionEvent arg0) {
		}

		public void widgetSelected(SelectionEvent arg0) {
			Control[] children = this.getChildren();
			for(int i = 0; i < children.length; i++) {
				// Every other child that is a toggle button is deselected, so at most one stays
				// pressed.
				if (children[i] != arg0.getSource() && children[i] instanceof Button) {
					if ((children[i].getStyle() & SWT.TOGGLE) != 0) {
						((Button)children[i]).setSelection(false);
					}
				}
			}
		}
		
		public void addButton(Button button) {
			button.addSelectionListener(this);
		}
		
	}

}
