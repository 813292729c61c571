/*
 * Adds a tab to the folder, labelled from the Messages key FLV_Convert. The second setControl
 * replaces the first, so the tab's control is an FLVConvertTab built on the folder.
 */
package jp.quadevex.akjrcp.dropsomething;

import jp.quadevex.akjrcp.akj_betas.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class FLVConvertTabBuilder implements IDropSomething {

  public void createTab(ViewPart part, CTabFolder tab) {
    CTabItem item = new CTabItem(tab, SWT.NONE);
    item.setText(Messages.getString("FLV_Convert"));
    item.setControl(new Composite(tab, SWT.NONE));
    item.setControl(new FLVConvertTab(part, tab, SWT.NONE));
  }
}
