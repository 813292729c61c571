/*
 * Contract for builders that each add one tab to a view's CTabFolder.
 */
package jp.quadevex.akjrcp.dropsomething;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.ui.part.ViewPart;

public interface IDropSomething {
  public void createTab(ViewPart part, CTabFolder tab);
}
