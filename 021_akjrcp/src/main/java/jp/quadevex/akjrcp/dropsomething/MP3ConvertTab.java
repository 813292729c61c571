/*
 * Adds a tab titled "MP3" whose control is an empty Composite; nothing is built or converted here.
 */
package jp.quadevex.akjrcp.dropsomething;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class MP3ConvertTab implements IDropSomething {
  public void createTab(ViewPart part, CTabFolder tab) {
    CTabItem item = new CTabItem(tab, SWT.NONE);
    item.setText("MP3");
    item.setControl(new Composite(tab, SWT.NONE));
  }
}
