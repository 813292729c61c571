/*
 * Shows a list of ExecuteLog entries in a four-column table: title, task name, a result icon and
 * start time. The list passed to setInput becomes parameterList through the content provider.
 * Selection lookups and the move methods then work on that same list and refresh the table
 * afterward. The three status icons are loaded once into static fields shared by every viewer.
 */
package com.galtazo.lib.swt.log;

import com.galtazo.lib.swt.images.SWTImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ExecuteLogTableViewer extends TableViewer {

	class ViewContentProvider implements IStructuredContentProvider {

		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			// Keeping the input list here lets getListArray and the move methods edit the same
			// list the table displays.
			parameterList = (List) newInput;
		}

		@Override
		public void dispose() {

		}

		@Override
		public Object[] getElements(Object parent) {
			return ((List) parent).toArray();
		}
	}

	public int getCurrentSelectionIndex() {
		return getTable().getSelectionIndex();
	}

	public ExecuteLog getCurrentSelection() {
		int selection = getTable().getSelectionIndex();
		if (selection > -1) {
			// The table row index is used directly as the list index, which relies on rows
			// appearing in list order.
			return (ExecuteLog) getListArray().get(selection);
		} else {
			return null;
		}
	}

	class ViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		@Override
		public String getColumnText(Object obj, int index) {

			ExecuteLog elog=(ExecuteLog) obj;
			// Column 2 is the result column, which shows only an icon, so its text is empty.
			if(index==2){
				return "";
			}else if(index==1){
				return elog.getExecName();
			}else if(index==0){
				return elog.getTitle();
			}else if(index==3){
				return toTimeLabel(elog.getExecTime());
			}else{
			return "";
			}
		}
		@Override
		public Image getColumnImage(Object obj, int index) {
			// STATUS_NONE and any other code fall through to null, which leaves the cell blank.
			if(index==2){
				ExecuteLog elog=(ExecuteLog) obj;
				if(elog.getResult()==ExecuteLog.STATUS_OK){
				return okIcon;
				}else if(elog.getResult()==ExecuteLog.STATUS_NG){
					return ngIcon;
				}else if(elog.getResult()==ExecuteLog.STATUS_CANCEL){
					return cancelIcon;
				}
			}
			return null;
		}
	}

	public String toTimeLabel(long t){
	   // The pattern uses a 12-hour clock with no AM/PM marker; e.g. 14:05:09 on 7 March shows as
	   // 02:05:09 03/07.
	   SimpleDateFormat  format = new SimpleDateFormat  ("hh:mm:ss MM/dd");
		return format.format(new Date(t));

	}

	private List<ExecuteLog> parameterList = new ArrayList<ExecuteLog>();
	private Menu popUpMenu;
	private static Image okIcon,ngIcon,cancelIcon;

	public ExecuteLogTableViewer(Composite parent) {
		super(parent,SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL
				| SWT.V_SCROLL);
		setLabelProvider(new ViewLabelProvider());
		setContentProvider(new ViewContentProvider());
		// The menu starts empty, and callers add items through getPopUpMenu.
		popUpMenu = new Menu(getTable());
		getTable().setMenu(popUpMenu);


		Table table=getTable();
		{
			// Each column is inserted at an explicit index that matches the index checks in
			// ViewLabelProvider.
			TableColumn column3 = new TableColumn(table, SWT.LEFT, 0);
			column3.setText(Messages.getString("title"));
			column3.setWidth(400);
		}
		{
			TableColumn column2 = new TableColumn(table, SWT.LEFT, 1);
			column2.setText(Messages.getString("execName"));
			column2.setWidth(100);
		}
		{
			TableColumn column = new TableColumn(table, SWT.LEFT, 2);
			column.setText(Messages.getString("result"));
			column.setWidth(40);
		}
		{
			TableColumn column4 = new TableColumn(table, SWT.LEFT, 3);
			column4.setText(Messages.getString("execTime"));
			column4.setWidth(120);
		}
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Only the first viewer constructed loads the icons, through Display.getCurrent, so that
		// construction must run on the UI thread.
		if(okIcon==null){
			okIcon=SWTImageUtils.loadImage(this.getClass(), "/com/galtazo/lib/swt/resources/ok.png");
			ngIcon=SWTImageUtils.loadImage(this.getClass(), "/com/galtazo/lib/swt/resources/ng.png");
			cancelIcon=SWTImageUtils.loadImage(this.getClass(), "/com/galtazo/lib/swt/resources/cancel.png");
		}
	}


	public List<ExecuteLog> getListArray() {
		return parameterList;
	}

	public Menu getPopUpMenu() {
		return popUpMenu;
	}

	public void setPopUpMenu(Menu popUpMenu) {
		this.popUpMenu = popUpMenu;
	}

	/**
	 * Each move method looks up the entry, removes it by identity and reinserts it; e.g. moveUp(2)
	 * on [a,b,c] gives [a,c,b].
	 */
	public void moveTop(int index) {
		ExecuteLog setting = (ExecuteLog) getListArray().get(index);
		getListArray().remove(setting);
		getListArray().add(0, setting);
		refresh();
	}


	public void moveUp(int index) {
		ExecuteLog setting = (ExecuteLog) getListArray().get(index);
		getListArray().remove(setting);
		// index - 1 is clamped at 0, so moving the top row leaves it in place.
		getListArray().add(Math.max(0, index - 1), setting);
		refresh();
	}



	public void moveDown(int index) {
		ExecuteLog setting = (ExecuteLog) getListArray().get(index);
		getListArray().remove(setting);
		// After the removal the list is one shorter, so index + 1 is clamped to its size; e.g.
		// moveDown(0) on [a,b,c] gives [b,a,c].
		getListArray().add(Math.min(getListArray().size(), index + 1), setting);
		refresh();
	}



	public void moveBottom(int index) {
		ExecuteLog setting = (ExecuteLog) getListArray().get(index);
		getListArray().remove(setting);
		// Adding at size() appends the entry as the last row.
		getListArray().add(getListArray().size(), setting);
		refresh();
	}


}
