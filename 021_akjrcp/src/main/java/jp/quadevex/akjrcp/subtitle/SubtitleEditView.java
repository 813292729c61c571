/*
 * Eclipse view that lays out the subtitle editing screen as a two-column grid. The left column
 * stacks a fixed 326x326 browser above a time-entry spinner. The right column is an empty
 * composite that takes the remaining space.
 */
package jp.quadevex.akjrcp.subtitle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * View Class
 * 
 */
public class SubtitleEditView extends ViewPart {

	public SubtitleEditView() {
	}

	public static Log log = LogFactory.getLog(SubtitleEditView.class);
	
	public static final String ID = SubtitleEditView.class.getName();

	@Override
	public void setFocus() {
	}

	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(2, false));
		Composite composite = new Composite(parent, 0);
		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		// Keeps the left column at least 364 pixels wide while the right column grows to fill the
		// rest.
		gridData.minimumWidth = 364;
		composite.setLayoutData(gridData);
		Composite composite2 = new Composite(parent, 0);
		GridData gridData2 = new GridData(GridData.FILL_BOTH);
		composite2.setLayoutData(gridData2);
		composite.setLayout(new GridLayout(1, false));
		Composite composite3 = new Composite(composite, 0);
		composite3.setLayout(new RowLayout());
		Browser browser = new Browser(composite3, 0);
		browser.setSize(326, 326);
		// The RowData fixes the browser's size under the RowLayout, and the minimumHeight below
		// reserves the same height in the grid.
		browser.setLayoutData(new RowData(326, 326));
		GridData gridData3 = new GridData(GridData.FILL_HORIZONTAL);
		gridData3.minimumHeight = 326;
		composite3.setLayoutData(gridData3);
		new TimeSpinner(composite, 0);
	}

}
